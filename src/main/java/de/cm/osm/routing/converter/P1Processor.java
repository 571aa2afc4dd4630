/*
 * Streams an OSM XML file through a SAX handler and splits it into the phase-one outputs. Every
 * node is copied into each tile file that its buffered position reaches, ways with usable tags go
 * to one ways file, and relations accepted by the config go to one relations file. The element
 * counters drive the switch between outputs: the first node sets up cropping, the first way closes
 * all node tiles and opens the ways file, the first relation closes the ways file and opens the
 * relations file, and the closing osm element finishes the relations file. The input must
 * therefore list nodes before ways and ways before relations. The parser, the streams, the
 * counters and the reused node, way and relation objects are shared by all callbacks of one run.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Phase 1 - SAX Parser Processor.
 * 
 * Reads the osm input file and writes one tiled nodes file per tile (with a
 * buffer around each tile), one ways file with the valid ways and one
 * relations file with the relevant relations.
 */
public class P1Processor extends DefaultHandler {
	private SAXParser saxParser;
	/**
	 * Each flag tells startElement which open element a child tag belongs to; the element's start
	 * sets it and the element's end clears it.
	 */
	private boolean isWay = false;
	private boolean isNode = false;
	private boolean isRelation = false;

	/**
	 * These objects are reused for every element of their kind and cleared at each start, so a
	 * reference kept past an element's end would see the next element's data.
	 */
	private Relation currentRelation = new Relation();
	private Way currentWay = new Way();
	private Node currentNode = new Node();

	/**
	 * The crop box is snapped to the tile grid, or is null when the config gives no crop; with
	 * null, every tile is accepted.
	 */
	private BoundingBox bbCropWithoutBuffer;
	private BoundingBox bbCropWithBuffer;
	/**
	 * Union of the tiles that actually contain a node, with buffer tiles left out. It stays null
	 * until the first such node and is written as the bounds header of the ways and relations
	 * files.
	 */
	private BoundingBox bbMaxWithoutBuffer;

	private int tileSnapY;
	private int tileSnapX;
	/**
	 * Tile size in whole degrees on each axis, and the margin in degrees by which a node is also
	 * copied into neighbouring tiles.
	 */
	private double tileBuffer;

	// one output stream and bounding box per node tile
	private Map<String, OutputStream> nodesOutputStreamMap;
	/**
	 * Both maps are keyed by Utils.getLonLatMapKey of the tile's lower-left corner. A box is
	 * stored only for a tile that contains a node itself, but a stream is opened for every
	 * accepted tile the buffer reaches, so a tile can have a stream and no stored box.
	 */
	private Map<String, BoundingBox> nodesBoundingBoxMap;

	private OutputStream waysOutputStream;
	private OutputStream relationsOutputStream;

	/**
	 * The counters double as phase switches: a zero nodeCounter, wayCounter or relationCounter
	 * marks the first element of that kind.
	 */
	private int nodeCounter;
	private int wayCounter;
	private int onlyOneNodeWayCounter;
	private int relationCounter;
	private int oneWayReverseCounter;
	private int oneWayUnkownCounter;

	private Config config;
	private File	osmFile;

	private TagResolver tagResolver;

	public P1Processor(Config config) {
		this.config = config;
		// Only the first configured file is read.
		osmFile = config.getFiles().get(0);
		tagResolver = config.getTagResolverClass();
		tileBuffer = config.getSortBuffer();
		tileSnapX = config.getSnapTileGridX();
		tileSnapY = config.getSnapTileGridY();
		
		
		// Create a "parser factory" for creating SAX parsers
		SAXParserFactory spfac;
		try {
			spfac = SAXParserFactory.newInstance();
			// Now use the parser factory to create a SAXParser object
			// Then use the SAXParser to parse an xml file using the
			// specified handler
			spfac.setValidating(false);
			// External general and parameter entities are not resolved, so entity references
			// cannot pull in content from outside the input file.
			spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = spfac.newSAXParser();

			nodesOutputStreamMap = new HashMap<String, OutputStream>();
			nodesBoundingBoxMap = new HashMap<String, BoundingBox>();

		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}

	}

	/**
	 * Prepares the handler for another run by emptying the tile maps, the bounds union and all
	 * counters, so the phase switches fire again. Streams are not closed here; closeNodeParsing
	 * and the close methods of the later phases close them during the parse.
	 */
	public void reset() {
		saxParser.reset();
		nodesOutputStreamMap.clear();
		nodesBoundingBoxMap.clear();
		bbMaxWithoutBuffer = null;
		nodeCounter = wayCounter = onlyOneNodeWayCounter = relationCounter = 0;
		oneWayReverseCounter = oneWayUnkownCounter = 0;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		// Child elements are routed by the open-element flags; only top-level node, way and
		// relation starts reach the last branch.
		if (isNode) {
			// only details for dangerous level crossings
			if ("tag".equals(qName)) {
				String key = attributes.getValue("k");
				String val = attributes.getValue("v");
                // Of the node tags, only railway=level_crossing is kept; all others are dropped.
                if("railway".equals(key) && "level_crossing".equals(val))
                	currentNode.setLevelCrossing(true);
			}
		} else if (isWay) {
			if ("nd".equals(qName)) {
				// Way nodes carry only their id here, while their coordinates go into the tiled
				// node files.
				int wayNodeId = Utils.parseUnsignedInt(attributes.getValue("ref"));
				Node node = new Node();
				node.setId(wayNodeId);
				currentWay.addNode(node, true, false);
			} else if ("tag".equals(qName)) {
				String key = attributes.getValue("k");
				String val = attributes.getValue("v");
				// Way tags go to the resolver, which gathers them between onReset at the way start
				// and onTagsComplete at the way end.
				tagResolver.onTag(key, val);
			}
		} else {
			if ("node".equals(qName)) {
				isNode = true;
				currentNode.clear();
				// On the first node of the file, the grid is logged and the crop is set up before
				// any tile is chosen.
				if (0 == nodeCounter)
					initNodeParsing();
				currentNode.setId(Utils
						.parseUnsignedInt(attributes.getValue("id")));
				currentNode.setLon(Double.parseDouble(attributes
						.getValue("lon")));
				currentNode.setLat(Double.parseDouble(attributes
						.getValue("lat")));
				// Progress is printed every 10000 nodes with a carriage return, so it overwrites
				// the same console line.
				nodeCounter++;
				if (nodeCounter % 10000 == 0)
					System.out.print("\rProcessing node "
							+ Utils.DECIMAL_FORMAT.format(nodeCounter));
			} else if ("way".equals(qName)) {
				// At the first way all node tiles are complete, so their files are closed and the
				// ways file is opened.
				if (0 == wayCounter) {
					closeNodeParsing();
					initWayParsing();
				}
				isWay = true;
				currentWay.clear();
				tagResolver.onReset();
				// Way ids go through Integer.parseInt, unlike node ids, which use
				// Utils.parseUnsignedInt.
				int wayId = Integer.parseInt(attributes.getValue("id"));
				currentWay.setId(wayId);

				wayCounter++;
				if (wayCounter % 1000 == 0)
					System.out.print("\rProcessing way "
							+ Utils.DECIMAL_FORMAT.format(wayCounter));
			} else if (isRelation) {
				if ("member".equals(qName)) {
					String type = attributes.getValue("type");
					String ref = attributes.getValue("ref");
					String role = attributes.getValue("role");
					currentRelation.addMember(type, ref, role);
				} else if ("tag".equals(qName)) {
					String key = attributes.getValue("k");
					String val = attributes.getValue("v");
					currentRelation.addTag(key, val);
				}
			} else if ("relation".equals(qName)) {
				isRelation = true;
				currentRelation.clear();
				currentRelation.setId(Integer.parseInt(attributes
						.getValue("id")));

				// Relation output is switched on by the first relation, or at the osm end if the
				// file has no relations.
				if (0 == relationCounter) {
					closeWayParsing();
					initRelationParsing();
				}
				relationCounter++;
				if (relationCounter % 1000 == 0) {
					System.out.print("\rProcessing relation "
							+ Utils.DECIMAL_FORMAT.format(relationCounter));
				}
			}
		}

	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		try {
			if ("node".equals(qName)) {

				isNode = false;

				// Each node goes to every tile that its coordinate reaches when moved by plus or
				// minus tileBuffer. The outer edges are snapped down to the grid and both loops
				// step one tile at a time. With a buffer smaller than a tile, a node near a corner
				// lands in up to four tiles; if min and max snap to the same value, only its home
				// tile is used.
				double lat = currentNode.getLat();
				double lon = currentNode.getLon();

				// find out which tiles and bounding Boxes are needed
				int latTileMax = Utils.roundDown(lat + tileBuffer, tileSnapY);
				int latTileMin = Utils.roundDown(lat - tileBuffer, tileSnapY);
				int lonTileMin = Utils.roundDown(lon - tileBuffer, tileSnapX);
				int lonTileMax = Utils.roundDown(lon + tileBuffer, tileSnapX);
				for (int tileLat = latTileMin; tileLat <= latTileMax; tileLat += tileSnapY) {
					for (int tileLon = lonTileMin; tileLon <= lonTileMax; tileLon += tileSnapX) {

						String lonLatMapKey = Utils.getLonLatMapKey(tileLon,
								tileLat);

						// Load / init Boundingbox
						BoundingBox box = nodesBoundingBoxMap
								.get(lonLatMapKey);
						// A box is stored only for the tile that contains the node and lies inside
						// the crop, and bbMaxWithoutBuffer grows from these home tiles alone.
						if (null == box) {
							box = new BoundingBox(tileLon, tileLat, tileLon
									+ tileSnapX, tileLat + tileSnapY);
							if ((null == bbCropWithoutBuffer)
									|| (bbCropWithoutBuffer.contains(box))) {
								if (box.contains(lon, lat)) {
									nodesBoundingBoxMap.put(lonLatMapKey, box);
									if (null == bbMaxWithoutBuffer)
										bbMaxWithoutBuffer = box.clone();
									else
										bbMaxWithoutBuffer.combine(box);
								}
							}
						}

						OutputStream stream = nodesOutputStreamMap
								.get(lonLatMapKey);
						// The box is never null here, since a missing one was just built. A stream
						// is opened for any tile inside the crop, even one reached only through
						// the buffer.
						if ((null == stream)
								&& ((null == bbCropWithoutBuffer) || (bbCropWithoutBuffer
										.contains(box)))) {

							File tiledNodesFile = FileNames.getTiledNodesFile(
									tileLon, tileLat, config.getPrefix(), config.getDir());

							System.out.println("\rOpening "
									+ tiledNodesFile.getName() + " ["
									+ (nodesOutputStreamMap.size() + 1) + "]");

							// open this osm file and write xml header
							stream = new FileOutputStream(tiledNodesFile);
							nodesOutputStreamMap.put(lonLatMapKey, stream);

							Utils.writelnXmlHeader(
									stream,
									new BoundingBox(tileLon, tileLat, tileLon
											+ tileSnapX, tileLat + tileSnapY));
						}

						if (stream != null) {
							// Two spaces indent each node element inside the tile file's root
							// element.
							stream.write("  ".getBytes());
							currentNode.writelnOsmXmlElement(stream);
						}
					}
				}

			} else if ("way".equals(qName)) {

				// write way with min 2 nodes
				if (currentWay.getNodeList().size() < 2) {
					onlyOneNodeWayCounter++;
				} else {

					tagResolver.onTagsComplete();
					if (tagResolver.isValid()) {
						currentWay.setName(tagResolver.getName());
						currentWay.setType(tagResolver.getType());
						currentWay.setFlags(tagResolver.getFlags());
						currentWay.setSpeed(tagResolver.getSpeed());
						currentWay.setPriority(tagResolver.getPriority());
						currentWay.setAutoZug(tagResolver.isAutoZug());

						// route only oneway if defined, but always flag
						// underlying way with oneway
						int oneWay = tagResolver.getOneWay();

						// Any oneway value other than ONEWAY_NO flags the way as oneway. A
						// reverted oneway has its node order flipped so that the stored direction
						// is the allowed one. An unknown direction keeps its order but gets speed
						// 1.
						currentWay.setOneWay(TagResolver.ONEWAY_NO != oneWay);
						if (TagResolver.ONEWAY_YES_REVERTED == oneWay) {
							oneWayReverseCounter++;
							currentWay.reverse();
						}
						if (TagResolver.ONEWAY_YES_UNKNOWN == oneWay) {
							oneWayUnkownCounter++;
							currentWay.setSpeed(1);
						}

						currentWay.writelnOsmXmlWay(waysOutputStream);
					}

				}

				isWay = false;
			} else if ("relation".equals(qName)) {
				isRelation = false;

				// Only relations accepted by config.isRelevantRelation are written, but all
				// relations are counted.
				if (config.isRelevantRelation(currentRelation)) {
					currentRelation.writelnOsmXmlRelation(relationsOutputStream);
				}
			} else if ("osm".equals(qName)) {
				// osm document end
				if (0 == relationCounter) {
					closeWayParsing();
					initRelationParsing();
				}
				closeRelationParsing();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs the tiling parameters and initializes the crop boxes.
	 */
	private void initNodeParsing() {

		System.out.println("Tiling node files into " + tileSnapY + "x"
				+ tileSnapX + " (LatLon) degrees with a buffer of "
				+ tileBuffer + " degrees");

		// init crop
		bbCropWithoutBuffer = config.getCrop();

		// The crop box is snapped to the tile grid, and a copy grown by tileBuffer is kept as
		// bbCropWithBuffer.
		if (bbCropWithoutBuffer != null) {
			bbCropWithoutBuffer.snapToTilesGrid(tileSnapX, tileSnapY);
			System.out.println("Using CropBox " + bbCropWithoutBuffer);
			bbCropWithBuffer = bbCropWithoutBuffer.clone().grow(tileBuffer,
					true);
			System.out.println("Adding Buffer " + bbCropWithBuffer);
		}

		System.out.println("Sorting nodes into tiled node files from "
				+ osmFile.getName());

	}

	/**
	 * Closes all opened tile node osm xml files and write footer info.
	 */
	private void closeNodeParsing() {

		System.out.println("\r"
				+ Utils.DECIMAL_FORMAT.format(nodeCounter)
				+ " nodes processed.");

		try {
			// Each tile file gets its footer and is closed; the map still holds the closed streams
			// until reset clears it.
			for (Map.Entry<String, OutputStream> stream : nodesOutputStreamMap
					.entrySet()) {
				OutputStream s = stream.getValue();
				Utils.writelnXmlFooter(s);
				s.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	private void initWayParsing() {
		System.out.println("Filtering ways from " + osmFile.getName()
				+ " into "
				+ FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid()).getName());

		File waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid());
		try {
			waysOutputStream = new FileOutputStream(waysFile);
			// The header bounds are the union of the home tiles seen while tiling nodes, or null
			// if no node fell in an accepted tile.
			Utils.writelnXmlHeader(waysOutputStream, bbMaxWithoutBuffer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Logs the way statistics, then ends and closes the ways file, so it must run only after
	 * initWayParsing has opened it.
	 */
	private void closeWayParsing() {

		System.out.println("\r" + Utils.DECIMAL_FORMAT.format(wayCounter)
				+ " ways processed.");
		if (onlyOneNodeWayCounter > 0)
			System.out
					.println("WARNING "
							+ Utils.DECIMAL_FORMAT
									.format(onlyOneNodeWayCounter)
							+ " ways ignored because only one node found.");
		if (oneWayReverseCounter > 0)
			System.out.println("INFO "
					+ Utils.DECIMAL_FORMAT.format(oneWayReverseCounter)
					+ " oneways reverted.");
		if (oneWayUnkownCounter > 0)
			System.out
					.println("INFO "
							+ Utils.DECIMAL_FORMAT.format(oneWayUnkownCounter)
							+ " oneways unknown and hence marked with kmh=0 and high costs");

		Utils.writelnXmlFooter(waysOutputStream);
		try {
			waysOutputStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void initRelationParsing() {

		System.out.println("Filtering relations from " + osmFile.getName()
				+ " into "
				+ FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid()).getName());

		File relationsFile = FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid());
		try {
			relationsOutputStream = new FileOutputStream(relationsFile);
			// Uses the same node-tile union as the ways file for its header.
			Utils.writelnXmlHeader(relationsOutputStream, bbMaxWithoutBuffer);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void closeRelationParsing() {
		System.out.println("\r"
				+ Utils.DECIMAL_FORMAT.format(relationCounter)
				+ " relations processed.");
		Utils.writelnXmlFooter(relationsOutputStream);
		try {
			relationsOutputStream.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses the whole input in one pass, and the callbacks write all the output files. The input
	 * stream is closed in finally even when parsing fails, and any failure is rethrown unchecked.
	 */
	public void run() {
		try {

			
			System.out
					.println("\nStarting Phase 1 at " + new Date().toString());

			FileInputStream in = new FileInputStream(osmFile);
			try {
				saxParser.parse(in, this);
			} finally {
				in.close();
			}

			System.out.println("Phase 1 finished at " + new Date().toString());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

}
