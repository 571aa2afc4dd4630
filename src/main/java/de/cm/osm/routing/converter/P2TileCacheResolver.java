/*
 * Splits a bounding box into a grid of tiles and handles them in batches sized to the estimated
 * free heap. Each cacheTiles call takes the largest remaining tiles that fit, parses their node
 * files through this SAX handler into per-tile node maps, and sets aside tiles with too few nodes.
 * For each way, onParseWayNew, then onParseWayNdRef for each node reference, then
 * onParseWayCompleteWrite build the way in every cached tile at once and write it to that tile's
 * stream, or once to a shared stream when it crosses a tile border. openWayOutputStreams and
 * closeWayOutputStreams must bracket these way callbacks for each batch.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.LatLon;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P2TileCacheResolver extends DefaultHandler
{

	private SAXParser saxParser;
	/**
	 * Tiles not yet cached; each batch removes the tiles it takes, so this list only shrinks.
	 */
	private List<P2TileResolver> remainingTiles;
	/**
	 * Tiles of the current batch whose node maps are loaded; the way callbacks loop only over
	 * these.
	 */
	private List<P2TileResolver> cachedTiles;
	/**
	 * Tiles of the current batch with fewer than the configured minimum node count; they keep a
	 * way stream only when openWayOutputStreams is asked to resolve such tiles.
	 */
	private List<P2TileResolver> ignoredTiles;
	/**
	 * Tile whose node file the parser is reading; startElement writes into it.
	 */
	private P2TileResolver currentTile;
	private Config config;
	/**
	 * Nodes shared by id; one found here is updated in place, so every tile that contains it holds
	 * the same object.
	 */
	private Map<Integer, Node> viaNodes;
	private OutputStream sharedWaysOutputStream;
	/**
	 * Ids of ways already written to the shared stream; never cleared, so a border-crossing way is
	 * written once across all tiles and batches.
	 */
	private Set<Integer> sharedWaysIdSet;
	private int wayCounter;
	/**
	 * Cached tiles that can still resolve the current way; reset per way and lowered on the first
	 * missing node in a tile.
	 */
	private int wayResolvableCounter;

	public P2TileCacheResolver(Config config, BoundingBox boundingBox, Map<Integer, Node> viaNodes,
			OutputStream sharedWaysOutputStream)
	{
		this.viaNodes = viaNodes;
		// A null map becomes an empty one so startElement can look up ids without a null check.
		if (null == this.viaNodes)
			this.viaNodes = new HashMap<Integer, Node>();

		this.config = config;
		this.sharedWaysOutputStream = sharedWaysOutputStream;
		this.sharedWaysIdSet = new HashSet<Integer>();
		this.remainingTiles = new ArrayList<P2TileResolver>();
		this.cachedTiles = new ArrayList<P2TileResolver>();
		this.ignoredTiles = new ArrayList<P2TileResolver>();

		/**
		 * create all remaining tiles
		 */
		for (int lat = (int) boundingBox.getLat1(); lat < (int) boundingBox.getLat2(); lat += this.config
				.getSnapTileGridY())
		{
			// Bounds are cast to int, which truncates them, and the upper bound is exclusive: with
			// lat 47.3 to 49.0 and a grid step of 1, rows start at 47 and 48.
			for (int lon = (int) boundingBox.getLon1(); lon < (int) boundingBox.getLon2(); lon += this.config
					.getSnapTileGridX())
			{
				File tiledNodesFile = FileNames.getTiledNodesFile(lon, lat, this.config.getPrefix(),
						this.config.getDir());
				File tiledWaysFile = FileNames.getTiledWaysFile(lon, lat, this.config.getPrefix(),
						this.config.getDir());
				BoundingBox boundingBoxTile = new BoundingBox(lon, lat, lon + this.config.getSnapTileGridX(), lat
						+ this.config.getSnapTileGridY());
				// Cells without a node file get no tile, so they are never cached or written.
				if (tiledNodesFile.exists())
					this.remainingTiles.add(new P2TileResolver(boundingBoxTile, tiledNodesFile, tiledWaysFile));
				else
					System.out.println("INFO " + tiledNodesFile.getName() + " does not exist.");
			}
		}

		/**
		 * create sax parser
		 */
		try
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setValidating(false);
			// do not resolve external entities or DTDs
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.saxParser = saxParserFactory.newSAXParser();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if ("node".equals(qName))
		{
			double lon = Double.parseDouble(atts.getValue("lon"));
			double lat = Double.parseDouble(atts.getValue("lat"));
			int id = Utils.parseUnsignedInt(atts.getValue("id"));
			boolean isLevelCrossing = "yes".equals(atts.getValue("level_crossing"));

			this.currentTile.nodeCounter++;
			if (this.currentTile.nodeCounter % 10000 == 0)
			{
				System.out.print("\rCaching " + this.currentTile.toString());
			}

			// A via node is reused and takes the coordinates read here, so its id and any
			// level-crossing flag reach every tile holding it.
			LatLon latLon = this.viaNodes.get(id);
			if (null != latLon)
			{
				latLon.setLat(lat);
				latLon.setLon(lon);
			}
			else
			{
				// Only level crossings need a full Node with id here; other points are stored as
				// LatLon and wrapped into Nodes when a way references them.
				if (isLevelCrossing)
				{
					latLon = new Node(lon, lat);
					((Node) latLon).setId(id);
				}
				else
					latLon = new LatLon(lon, lat);
			}

			// Both via nodes and new level-crossing nodes are Node instances, so the cast holds.
			if (isLevelCrossing)
			{
				((Node) latLon).setLevelCrossing(true);
			}

			this.currentTile.nodes.put(id, latLon);
		}
		else if ("bound".equals(qName))
		{
			// Box read from the file itself, kept apart from the grid-derived bbox.
			this.currentTile.bboxParsed = new BoundingBox(atts.getValue("box"));
		}
	}

	public boolean hasMoreTiles()
	{
		return this.remainingTiles.size() > 0;
	}

	public void clear()
	{
		// Drops the previous batch's node maps so their memory counts as free in the next
		// estimate.
		this.wayCounter = 0;
		if (null != this.cachedTiles)
			for (P2TileResolver tile : this.cachedTiles)
				tile.clear();
	}

	public void cacheTiles()
	{
		try
		{
			clear();
			// Requests a collection so the free memory read by the estimate reflects the maps just
			// cleared.
			System.gc();
			int countNodesInRam = estimateCountNodesInRam();
			System.out.println("TILESET Estimated maximum number of nodes in RAM : "
					+ Utils.DECIMAL_FORMAT.format(countNodesInRam));
			cacheGreedy(countNodesInRam);
			System.out.println("        " + this.cachedTiles.size() + " tiles to cache, "
					+ this.remainingTiles.size() + " tiles remaining");

			for (P2TileResolver tile : this.cachedTiles)
			{
				System.out.print("\rCaching " + tile.toString());
				this.currentTile = tile;
				this.saxParser.reset();
				// reset lets one parser be reused for every tile file.
				this.saxParser.parse(tile.tiledNodesFile, this);

				int minNodeCount = this.config.getMinNodeCount();
				if (tile.nodeCounter < minNodeCount)
				{
					this.ignoredTiles.add(tile);
					System.out.println("\rSKIPPED " + tile.toString() + " - Less than " + minNodeCount + " nodes.");
				}
				else
				{
					System.out.println("\rOK      " + tile.toString());
				}
			}

			// Ignored tiles are removed after the loop, since removing them inside the for-each
			// would throw.
			this.cachedTiles.removeAll(ignoredTiles);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private int estimateCountNodesInRam()
	{
		// Assumes about 75 bytes per cached node.
		long estimatedNodeSize = 75;
		long freeMemory = Runtime.getRuntime().freeMemory();
		long totalMemory = Runtime.getRuntime().totalMemory();
		// Headroom is maximum heap minus heap in use, divided by node size, then scaled by the
		// cache factor: 800 MiB, or 838,860,800 bytes, gives 11,184,810 nodes before scaling.
		return (int) (((Runtime.getRuntime().maxMemory() - (totalMemory - freeMemory)) / estimatedNodeSize) * this.config
				.getCacheFactor());
	}

	private void cacheGreedy(int maxNodeCount)
	{
		this.cachedTiles.clear();
		this.ignoredTiles.clear();
		// Largest estimate first, per compareTo.
		Collections.sort(this.remainingTiles);

		int cachedNodes = 0;
		for (P2TileResolver tile : this.remainingTiles)
		{
			// The first tile is always taken even if it alone exceeds the budget, so each batch
			// makes progress; later tiles are taken only if they fit, and skipping one does not
			// stop smaller ones: with a budget of 1000 and estimates 800, 300, 150, the 800 and
			// 150 tiles are cached and the 300 tile waits.
			if (this.cachedTiles.size() == 0 || cachedNodes + tile.estimatedNodeCount < maxNodeCount)
			{
				cachedNodes += tile.estimatedNodeCount;
				this.cachedTiles.add(tile);
			}
		}
		// Cached tiles leave the remaining list so no later batch picks them again.
		this.remainingTiles.removeAll(this.cachedTiles);
	}

	public void openWayOutputStreams(boolean resolveNotXmlValidPoints)
	{
		try
		{
			for (P2TileResolver tile : this.cachedTiles)
			{
				tile.tiledWaysOutputStream = new FileOutputStream(tile.tiledWaysFile);
				// Each stream starts with an XML header carrying the tile's grid box.
				Utils.writelnXmlHeader(tile.tiledWaysOutputStream, tile.bbox);
			}

			if (resolveNotXmlValidPoints)
			{
				for (P2TileResolver tile : this.ignoredTiles)
				{
					tile.tiledWaysOutputStream = new FileOutputStream(tile.tiledWaysFile);
					Utils.writelnXmlHeader(tile.tiledWaysOutputStream, tile.bbox);
				}
			}
			else
			{
				// Without resolveNotXmlValidPoints the ignored tiles are dropped, so
				// closeWayOutputStreams touches only streams that were opened.
				this.ignoredTiles.clear();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void closeWayOutputStreams()
	{
		try
		{
			for (P2TileResolver tile : this.cachedTiles)
			{
				Utils.writelnXmlFooter(tile.tiledWaysOutputStream);
				tile.tiledWaysOutputStream.close();
			}

			for (P2TileResolver tile : this.ignoredTiles)
			{
				Utils.writelnXmlFooter(tile.tiledWaysOutputStream);
				tile.tiledWaysOutputStream.close();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public void onParseWayNew(int id, String name, String type, int flags, int speed, int priority, boolean oneWay,
			boolean autoZug)
	{
		// Every cached tile starts out able to resolve the new way.
		this.wayResolvableCounter = this.cachedTiles.size();
		for (P2TileResolver tile : this.cachedTiles)
		{
			tile.wayNotResolvable = false;
			// Each tile reuses its own way object; clear plus the setters give every tile the same
			// way header.
			tile.way.clear();
			tile.way.setId(id);
			tile.way.setOneWay(oneWay);
			tile.way.setPriority(priority);
			tile.way.setSpeed(speed);
			tile.way.setFlags(flags);
			tile.way.setName(name);
			tile.way.setType(type);
			tile.way.setAutoZug(autoZug);
		}
	}

	public void onParseWayCompleteWrite()
	{
		for (P2TileResolver tile : this.cachedTiles)
		{
			// Counts each write; a shared way counts only for the first tile that claims it.
			if (!tile.wayNotResolvable && tile.writeWayToOutputStream(this.sharedWaysIdSet, this.sharedWaysOutputStream))
				this.wayCounter++;
		}
	}

	public boolean onParseWayNdRef(int id)
	{
		for (P2TileResolver tile : this.cachedTiles)
		{
			if (!tile.wayNotResolvable)
			{
				LatLon latLon = tile.nodes.get(id);
				if (null == latLon)
				{
					// That tile then skips the rest of the way's references, so the counter drops
					// only once per tile.
					tile.wayNotResolvable = true;
					this.wayResolvableCounter--;
					continue;
				}
				Node node = null;
				// Level crossings and via nodes are already Nodes and are added as they are; plain
				// points are wrapped with their id.
				if (latLon instanceof Node)
					node = (Node) latLon;
				else
					node = new Node(id, latLon);
				tile.way.addNode(node, false, true);
			}
		}
		// False once no cached tile can still resolve the way.
		return this.wayResolvableCounter > 0;
	}

	public int getWayCounter()
	{
		return this.wayCounter;
	}
}
