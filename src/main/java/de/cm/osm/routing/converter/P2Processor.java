/*
 * Builds the shared ways file in batches of tiles. Restrictions are first read from the relations
 * file, then the phase-one ways file is parsed in full once for each batch that the tile cache
 * resolver hands out. The SAX callbacks only extract each way's attributes and node refs and pass
 * them to the resolver, which decides what is written. The resolver and the isWay flag are the
 * state shared between run and the callbacks, so run creates the resolver before any parse starts.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Phase 2 - SAX Parser Processor.
 * 
 * - Restrictions are read into memory, keyed by their via nodes.
 * - The ways file from phase 1 is parsed once per batch of cached tiles and
 *   the resolved ways are written into the shared ways file.
 */
public class P2Processor extends DefaultHandler {

    private SAXParser saxParser;
    private boolean isWay = false;
    private Set<Integer> tileCrossingWaySet = new HashSet<Integer>();

    private Config config;
    private P2TileCacheResolver resolver;
    private int wayCounter;

    public P2Processor(Config config) {
        this.config = config;

        // Create a "parser factory" for creating SAX parsers
        SAXParserFactory spfac;
        try {
            spfac = SAXParserFactory.newInstance();

            // Now use the parser factory to create a SAXParser object
            // Then use the SAXParser to parse an xml file using the specified handler
            spfac.setValidating(false);
            spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParser = spfac.newSAXParser();

        } catch (Exception e1) {
            throw new RuntimeException(e1);
        }

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // While a way is open, each nd ref goes to the resolver. A false return closes the way
        // early, so its remaining refs are ignored and the end callback skips
        // onParseWayCompleteWrite for that way.
        if (isWay) {
            if ("nd".equals(qName)) {
                int nodeRef = Utils.parseUnsignedInt(attributes.getValue("ref"));
                isWay = resolver.onParseWayNdRef(nodeRef);
            }
        } else {
            if ("way".equals(qName)) {
                isWay = true;
                wayCounter++;
                if (wayCounter % 1000 == 0) {
                    System.out.print("\rProcessing way " + Utils.DECIMAL_FORMAT.format(wayCounter));
                }

                // Each way element needs numeric id, flags, priority and speed attributes, since
                // Integer.parseInt throws on a missing value. Oneway and autozug count as set only
                // for the exact string yes.
                int wayId = Integer.parseInt(attributes.getValue("id"));
                int flags = Integer.parseInt(attributes.getValue("flags"));
                int priority = Integer.parseInt(attributes.getValue("priority"));
                int speed = Integer.parseInt(attributes.getValue("speed"));
                boolean onewayFlag = "yes".equals(attributes.getValue("oneway"));
                boolean autozugFlag = "yes".equals(attributes.getValue("autozug"));
                String name = attributes.getValue("name");
                String type = attributes.getValue("type");

                resolver.onParseWayNew(wayId, name, type, flags, speed, priority, onewayFlag, autozugFlag);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (isWay) {
            if ("way".equals(qName)) {
                isWay = false;
                resolver.onParseWayCompleteWrite();
            }
        }
    }

    public void run() {
        try {

            System.out.println("\nStarting Phase 2 at " + new Date().toString());

            // read restrictions and bounding box from the relations file
            P2RestrictionsReader prr = new P2RestrictionsReader(config);
            prr.readRestrictions();

            // Without a configured crop, the box from the relations file's bound element is used,
            // cloned so that it is not shared with the reader.
            BoundingBox crop = config.getCrop();
            if (null == crop) {
                System.out.println("Using parsed bounding box from Restrictions.");
                crop = prr.getParsedBoundingBox().clone();
            } else {
                System.out.println("Using passed bounding box " + crop.toString());
            }

            File waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid());
            // For a pid above zero with no ways file of its own, the pid 0 ways file is read
            // instead.
            if (config.getPid() > 0 && !waysFile.exists()) {
                System.out.println("WARNING " + waysFile.getName() + " not found!");
                waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), 0);
                System.out.println("        Falling back to " + waysFile.getName());
            }

            // write initial single shared ways file
            OutputStream stream = new FileOutputStream(FileNames.getSharedWaysFile(config.getPrefix(), config.getDir(), config.getPid()));
            Utils.writelnXmlHeader(stream, crop);

            resolver = new P2TileCacheResolver(config, crop, prr.getRestrictedNodes(), stream);

            // iterate over tiles of ways file
            while (resolver.hasMoreTiles()) {

                // cache the next tiles and open their way output streams
                resolver.cacheTiles();
                resolver.openWayOutputStreams(true);

                System.out.println("Resolving " + waysFile.getName());
                System.out.print("Processing way ...");

                // The parser is reset and the way counter zeroed on every pass, so the printed
                // count covers one pass only.
                saxParser.reset();
                wayCounter = 0;
                saxParser.parse(waysFile, this);

                System.out.println("\r" + Utils.DECIMAL_FORMAT.format(wayCounter) + " ways processed, "
                        + Utils.DECIMAL_FORMAT.format(resolver.getWayCounter()) + " ways written.");

                resolver.closeWayOutputStreams();
            }

            // close shared ways file
            Utils.writelnXmlFooter(stream);
            stream.close();

            System.out.println("Phase 2 finished at " + new Date().toString());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Clears the resolver, which exists only after run has created it.
     */
    public void reset() {
        tileCrossingWaySet.clear();
        resolver.clear();
    }
}
