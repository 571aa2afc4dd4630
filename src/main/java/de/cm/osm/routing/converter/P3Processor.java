/*
 * Turns the shared-ways file and a grid of tiled-ways files into graph edges by parsing them with
 * one SAX handler several times, switching behaviour through the currentParseMode bit flags. run()
 * first caches shared-file vertices in the tracker's boundary map. Each tile's vertices then go
 * into the current map, and a second parse of the tile segments its ways and hands each edge to
 * every configured TopoWriter. The shared file is written last, followed by a merge-info file of
 * outer vertices and the writers' final hooks. The node and way holders are reused across
 * elements, and the tracker maps carry state between passes.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Restrictions;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P3Processor extends DefaultHandler {

	// Constants ----------------------------------------------------------
	private static int PARSE_MODE_NONE = 0;
	/**
	 * Bit flags: each mode pairs an action (1 cache, 2 write) with a source (4 shared, 8 tiled),
	 * and the callbacks test them with & > 0; because every value is a distinct bit, combining
	 * with + gives the same mode as |.
	 */
	private static int PARSE_MODE_CACHE_VERTEX = 1;
	private static int PARSE_MODE_WRITE = 2;
	private static int PARSE_MODE_SHARED_WAYS_FILE = 4;
	private static int PARSE_MODE_TILED_WAYS_FILE = 8;

	/**
	 * Set by run() before each parse; the callbacks read it to choose between caching and writing,
	 * and to pick which map to fill.
	 */
	private int currentParseMode = PARSE_MODE_NONE;

	// Attributes ---------------------------------------------------------
	private SAXParser saxParser;
	private boolean isWay = false;
	/**
	 * Reused holders: currentWay is cleared at each way start and currentNode at each nd end, so
	 * any node kept beyond that point must be a clone.
	 */
	private Way currentWay = new Way();
	private Node currentNode = new Node();

	/**
	 * When null, this is replaced after the first shared pass by the parsed bound box; from then
	 * on it drives the tile grid, segmentation and the merge-info output.
	 */
	private BoundingBox bbCrop;
	private BoundingBox parsedBoundingBox;

	/**
	 * Reset before the later parses; wayCounter drives the progress and summary lines.
	 */
	private int wayCounter;
	private int nodeCounter;
	
	private VertexIdTracker vertexIdTracker;
	private WayIdTracker wayIdTracker;
	
	/**
	 * Seed for Way.addBoundingNodes, replaced by its return value after each shared way so that
	 * all shared ways continue one sequence.
	 */
	private int nextCropNodeId = -0x7FFFFFFF;
	private Config config;

	
	public void reset() {
		this.wayCounter = 0;
		this.nodeCounter = 0;
	}
	
	
    /**
     * Null trackers are replaced by new ones for the config's pid, which must lie in 0 to 15; any
     * failure here surfaces as a RuntimeException.
     */
    public P3Processor(Config config, VertexIdTracker vertexIdTracker, WayIdTracker wayIdTracker) {
		this.config = config;
		this.bbCrop = config.getCrop();

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			saxParser = factory.newSAXParser();

			this.vertexIdTracker = null == vertexIdTracker ? new VertexIdTracker(config.getPid()) : vertexIdTracker;
			this.wayIdTracker = null == wayIdTracker ? new WayIdTracker(config.getPid()) : wayIdTracker;
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Overrides ----------------------------------------------------------
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (this.isWay) {
            if ("nd".equals(qName)) {
            	++nodeCounter;
                
                this.currentNode.setId(Utils.parseUnsignedInt(attributes.getValue("ref")));
                this.currentNode.setLon(Double.parseDouble(attributes.getValue("lon")));
                this.currentNode.setLat(Double.parseDouble(attributes.getValue("lat")));
                this.currentNode.setLevelCrossing("yes".equals(attributes.getValue("level_crossing")));

            } else if ("restriction".equals(qName)) {
                // Restrictions are attached only in cache passes and must come before the end of
                // their nd, where the node is registered; write passes read them from the cached
                // vertex instead.
                if ((PARSE_MODE_CACHE_VERTEX & currentParseMode) > 0) {
                	Restriction r = new Restriction();
                	r.setType(Integer.parseInt(attributes.getValue("type")));
                	r.setFromRef(Integer.parseInt(attributes.getValue("from")));
                	r.setToRef(Integer.parseInt(attributes.getValue("to")));
                    currentNode.getRestrictions().addOrMerge(r);
			    }
            }
        } else if ("way".equals(qName)) {
            this.isWay = true;
            this.currentWay.clear();
            ++wayCounter;
            
            // Way attributes are read only in write passes; cache passes need nothing but node
            // positions.
            if ((PARSE_MODE_WRITE & currentParseMode) > 0) {
            
	            if (wayCounter % 1000 == 0) System.out.print("\rProcessing way " + Utils.DECIMAL_FORMAT.format(wayCounter));
	            
	            int id = Integer.parseInt(attributes.getValue("id"));
	            int flags = Integer.parseInt(attributes.getValue("flags"));
	            int priority = Integer.parseInt(attributes.getValue("priority"));
	            int speed = Integer.parseInt(attributes.getValue("speed"));

	            boolean oneWay = "yes".equals(attributes.getValue("oneway"));
	            boolean autoZug = "yes".equals(attributes.getValue("autozug")); 

	            String name = attributes.getValue("name");
	            String type = attributes.getValue("type");
	
	            this.currentWay.setId(id);
	            this.currentWay.setOneWay(oneWay);
	            this.currentWay.setAutoZug(autoZug);
	            this.currentWay.setPriority(priority);
	            this.currentWay.setSpeed(speed);
	            this.currentWay.setFlags(flags);
	            this.currentWay.setName(name);
	            this.currentWay.setType(type);
            }
        	
        	

        } else if ("bound".equals(qName)) {
          // A later bound element overwrites the box taken from an earlier one.
          this.parsedBoundingBox = new BoundingBox(attributes.getValue("box"));
          System.out.println("Parsed BoundingBox : " + this.parsedBoundingBox.toString());
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	try {
	        if ("nd".equals(qName)) {
		            // In a cache pass, tiled files fill the current map and the shared file fills
		            // the boundary map. In a write pass, the node is appended as a clone because
		            // currentNode is cleared next.
		            if ((PARSE_MODE_CACHE_VERTEX & this.currentParseMode) > 0) {
		            	
		                if ((PARSE_MODE_TILED_WAYS_FILE & this.currentParseMode) > 0) {
		                	vertexIdTracker.registerTileWayNode(this.currentNode);
		                } else {
		                	vertexIdTracker.registerBoundaryWayNode(this.currentNode);
		                }
		            } else {
		                this.currentWay.addNode(this.currentNode.clone(), false, false);
		            }
            	
	            this.currentNode.clear();
	            
	        } else if ("way".equals(qName)) {
	            this.isWay = false;
	            
	            if ((PARSE_MODE_WRITE & this.currentParseMode) > 0) {
		            // -> Jetzt ist eine Way fertig aggregiert.	            	
		
		            
		            boolean isSharedWayFile = ((PARSE_MODE_SHARED_WAYS_FILE & this.currentParseMode) > 0);
		            // Only shared ways go through addBoundingNodes with the crop box before
		            // segmentation.
		            if (isSharedWayFile) {
		            	nextCropNodeId = this.currentWay.addBoundingNodes(this.bbCrop, nextCropNodeId, vertexIdTracker);
		            }
		            List<Way> ways = this.currentWay.segmentize(vertexIdTracker, bbCrop);
		
		            Way.deNooseWays(ways, vertexIdTracker);
		            
		            for (Way e : ways) {
		            	// Each segment gets a fresh serial id. Resolving both ends assigns vertex
		            	// ids and rewrites restriction refs to this id before each writer sees
		            	// them; an uncached end is passed as null.
		            	int way_id = wayIdTracker.getNextSerialId();
		            	
		            	for (TopoWriter writer : config.getWriters()) {
		                    writer.doWrite(e, way_id, resolveVertex(e, way_id, false), resolveVertex(e, way_id, true));
		            	}

		                // reverse() flips e in place, so the same calls now yield the former last
		                // node first, and the reversed edge gets its own id, e.g. A to B as id 5,
		                // then B to A as id 6. Its end vertices get their counters raised for the
		                // extra edge.
		                if (config.isDirectedGraph()) {
		                    e.reverse();
		                    way_id = wayIdTracker.getNextSerialId();
		                    
			            	if (e.isOneWay() && config.isIgnoreOneWays()) continue;

		                    vertexIdTracker.getVertex(e.getNodeList().get(0).getLatLon()).increaseCounter();
		                    vertexIdTracker.getVertex(e.getNodeList().get(e.getNodeList().size() - 1).getLatLon()).increaseCounter();


		                    for (TopoWriter writer : config.getWriters()) {
			                    writer.doWrite(e, way_id, resolveVertex(e, way_id, false), resolveVertex(e, way_id, true));
			            	}
		                }
		            }
	            }
	        }
	
    	} catch (Exception e) {
			throw new RuntimeException(e);
        }
    }

	

    public void run() {
    	try {
	        System.out.println("\nStarting Phase 3 at " + new Date().toString());
	
	        /*
	         * Cache Verticies of the shared way file
	         */

	        this.currentParseMode = PARSE_MODE_CACHE_VERTEX | PARSE_MODE_SHARED_WAYS_FILE; 
			/*
			 * Using HashMap vertexBoundaryMap
	         */
	        File sharedWaysFile = FileNames.getSharedWaysFile(config.getPrefix(), config.getDir(), config.getPid());
	        System.out.println("Resolving vertex ids for nodes from " + sharedWaysFile.getName());
	        // Pass 1 caches every shared-way node in the boundary map, counting uses per position,
	        // before any tile is read.
	        this.saxParser.parse(sharedWaysFile, this);
	        System.out.println(Utils.DECIMAL_FORMAT.format(wayCounter)+" ways processed "+ Utils.DECIMAL_FORMAT.format(vertexIdTracker.getBoundaryMap().size()) + " Vertices cached.");

	        
	        // Without a configured crop box, the shared file must contain a bound element.
	        if (null == bbCrop) {
	            System.out.println("Using parsed bounding box for subsequent calls.");
	            bbCrop = parsedBoundingBox.clone();
	        } else {
	            System.out.println("Using BoundingBox "+bbCrop.toString());
	        }

	        for (TopoWriter writer : config.getWriters()) {
	            System.out.println("Initializing " + writer.getClass().getName() );
	            writer.doInit(bbCrop, config);
	        }
			
	        int i = 0;
	        
	        // Tile origins are the crop corners truncated to int and stepped by the snap grid: lat
	        // 47.3 to 49.0 with step 1 gives rows 47 and 48. Both steps must be positive for the
	        // loops to end.
	        for (int bb_y = (int) this.bbCrop.getLat1(); bb_y < (int) this.bbCrop.getLat2(); bb_y += config.getSnapTileGridY()) {
	            for (int bb_x = (int) this.bbCrop.getLon1(); bb_x < (int) this.bbCrop.getLon2(); bb_x += config.getSnapTileGridX()) {
	            	System.out.println("File No."+(++i));

	            	File tiledWaysFile = FileNames.getTiledWaysFile(bb_x, bb_y, config.getPrefix(), config.getDir());
	
			        // Emptied for every tile, even a missing one, so no vertex carries over from
			        // one tile to the next; the boundary map is kept.
			        vertexIdTracker.getCurrentMap().clear();
			        
			        if (!tiledWaysFile.exists()) {
		        		System.out.println("INFO " + tiledWaysFile.getName() + " does not exist.");
			        	continue;
		            } 
	
			        /*
					 * Cache Verticies of a way quadrant
			         */
			        System.out.println("Resolving vertex ids for nodes from " + tiledWaysFile.getName());
			        // Each tile is parsed twice. This pass registers its nodes, counting shared
			        // positions on the boundary vertices, so the write pass sees complete
			        // counters.
			        currentParseMode = PARSE_MODE_CACHE_VERTEX + PARSE_MODE_TILED_WAYS_FILE;
			        this.reset();
			        this.saxParser.reset();
			        this.saxParser.parse(tiledWaysFile, this);
			        
					System.out.println("\r"+Utils.DECIMAL_FORMAT.format(wayCounter)+" ways processed "+ Utils.DECIMAL_FORMAT.format(vertexIdTracker.getCurrentMap().size())+ " Vertices cached.");

			        System.out.println(Utils.getMemoryInfo());
	
					/*
					 * doBeforeWriteTile
					 */
			        
					for (TopoWriter writer : config.getWriters()) {
			            writer.doBeforeWriteTile(this.parsedBoundingBox);
					}
			        
			        
			        /*
					 * Write vertex graph
			         */
			        System.out.println("Writing result from " + tiledWaysFile.getName());
			        // resolveVertex assigns vertex ids during this pass as edge ends are written.
			        currentParseMode = PARSE_MODE_WRITE + PARSE_MODE_TILED_WAYS_FILE;
			        this.reset();
			        this.saxParser.reset();

			        System.gc();

			        this.saxParser.parse(tiledWaysFile, this);
			        
					System.out.println("\r"+Utils.DECIMAL_FORMAT.format(wayCounter)+" ways processed ");
					System.out.println(Utils.getMemoryInfo());
					
					/*
					 * doAfterWriteTile
					 */
					
					for (TopoWriter writer : config.getWriters()) {
			            writer.doAfterWriteTile(vertexIdTracker);
					}
			        
			        
	            }
	        }
			
	        /*
			 * doBeforeWriteShared
	         */
	        
			for (TopoWriter writer : config.getWriters()) {
					writer.doBeforeWriteShared();
			}
	        
	        // write shared way change    
	        System.out.println("File No."+(++i));
	        System.out.println("Writing result from " + sharedWaysFile.getName());
	        // Shared ways are written last, after every tile has run both of its passes.
	        currentParseMode = PARSE_MODE_WRITE | PARSE_MODE_SHARED_WAYS_FILE;
	        this.reset();
	        this.saxParser.reset();
	        System.gc();
	        this.saxParser.parse(sharedWaysFile, this);	        
	        
			System.out.println("\r"+Utils.DECIMAL_FORMAT.format(wayCounter)+" shared ways processed ");
	        System.out.println(Utils.getMemoryInfo());

			/*
			 * Write outer vertices with ids
	         */
	        
	        File fOuterXmlVertices = FileNames.getMergeInfoFile(config.getDir(), config.getPrefix(), this.config.getPid());
	        System.out.println("Writing data for subsequent merges in " + fOuterXmlVertices.getPath());
	        
	        // The finally block closes the merge-info stream even when writing fails.
	        FileOutputStream fos = new FileOutputStream(fOuterXmlVertices);
	        try {
	        	Utils.writelnXmlHeader(fos, this.bbCrop);
	        	vertexIdTracker.writelnOsmXmlOuterVertices(fos, this.bbCrop);
	        	Utils.writelnXmlFooter(fos);
	        } finally {
	        	fos.close();
	        }
	
	        /*
			 * doAfterWriteShared
	         */
	        
			
			for (TopoWriter writer : config.getWriters()) {
					writer.doAfterWriteShared(vertexIdTracker);
			}

	        /*
			 * Finalize process
	         */

	        clear();

	        System.out.println("Calling finalize for each writer");
	        for (TopoWriter writer : config.getWriters()) {
	            System.out.println("---------------------------------------------------");
	            System.out.println("Finalizing " + writer.getClass().getName() + " at " + new Date().toString());
	            writer.doFinal();
	        }
	        System.out.println("---------------------------------------------------");
	        
	        System.out.println("Phase 3 finished at " + new Date().toString());
	        
    	} catch (Exception e) {
			throw new RuntimeException(e);
        }
    }


    /**
     * Empties both tracker maps, even when the caller supplied the tracker, and nulls the parser,
     * tracker and holders, so an instance serves only one run.
     */
    private void clear() {
        this.vertexIdTracker.getCurrentMap().clear();
        this.vertexIdTracker.getBoundaryMap().clear();

        vertexIdTracker = null;
        saxParser.reset();
        this.saxParser = null;

        this.currentNode.clear();
        this.currentNode = null;

        this.currentWay.clear();
        this.currentWay = null;

        System.gc();
    }

    
    /**
     * isLastVertex true picks the last node of the way, false the first. Vertex ids are handed out
     * lazily, only when a vertex is first written. The method returns null for a position that is
     * not cached.
     */
    private Node resolveVertex(Way e, int way_id, boolean isLastVertex) {
    	// A way without nodes throws here.
    	Node n = isLastVertex ? e.getNodeList().get(e.getNodeList().size() -1) : e.getNodeList().get(0); 
    	Node v = vertexIdTracker.getVertex(n.getLatLon());
        if (null != v) {
        	// Registration stores id 0, so a vertex gets its serial id when it is first written.
        	if (v.getId() == 0) {
        		v.setId(vertexIdTracker.getNextSerialId());
        	}
        	
			if (v.hasRestrictions()) {
                Boolean vertexMeetsFirst = null;
                
                // In a directed graph a way arrives at its last vertex and leaves from its first.
                // So only the from side is rewritten at the last vertex and only the to side at
                // the first; an undirected graph passes null and checks both sides.
                if (this.config.isDirectedGraph()) {
                    vertexMeetsFirst = Boolean.valueOf(isLastVertex);
                }
                
                this.updateRestrictionIds(v.getRestrictions(), e.getId(), way_id, vertexMeetsFirst);
			}
        }
        
        return v;		
	}
    
    
    /**
     * Rewrites refs that equal the original way id to the new id, once per side; the resolved
     * flags stop a later segment or a reversed edge from overwriting them. E.g. from=100 at vertex
     * V: the segment of way 100 that ends at V, written as id 7, sets from to 7.
     */
    private void updateRestrictionIds(Restrictions restrictions, int native_way_id, int new_way_id, Boolean vertexMeetsFirst) {
        for (Restriction r : restrictions) {
            if ((null == vertexMeetsFirst || Boolean.TRUE.equals(vertexMeetsFirst)) && r.getFromRef() == native_way_id && !r.isResolvedFrom()) {
                r.setFromRef(new_way_id);
                r.setResolvedFrom();
            }
            if ((null == vertexMeetsFirst || Boolean.FALSE.equals(vertexMeetsFirst)) && r.getToRef() == native_way_id && !r.isResolvedTo()) {
                r.setToRef(new_way_id);
                r.setResolvedTo();
            }
        }
    }
}
