/*
 * Loads turn restrictions from the phase-one relations file into memory, grouped by the id of each
 * restriction's via node, and reads the file's bound element as a bounding box. readRestrictions
 * drives one SAX pass. The callbacks fill currentRelation and, at the end of each relation, merge
 * its restriction into the node for its via id. Callers then read the map and the box through the
 * getters.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P2RestrictionsReader extends DefaultHandler {
	private SAXParser		saxParser;
	/**
	 * Keyed by via node id; each node holds only its id and the restrictions that pass through it,
	 * with no coordinates.
	 */
	private Map<Integer, Node>	viaNodes	= new HashMap<Integer, Node>();
	private Relation		currentRelation	= new Relation();
	private BoundingBox		bbParsed;
	private boolean			isRelation;
	private int				relationCounter;

	private Config			config;

	public P2RestrictionsReader(Config config) {
		this.config = config;
		SAXParserFactory spfac;
		try {
			spfac = SAXParserFactory.newInstance();
			spfac.setValidating(false);
			spfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser = spfac.newSAXParser();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public BoundingBox getParsedBoundingBox() {
		return bbParsed;
	}

	/**
	 * Returns the live map, not a copy, so clear empties it for every holder.
	 */
	public Map<Integer, Node> getRestrictedNodes() {
		return viaNodes;
	}

	public void clear() {
		viaNodes.clear();
		bbParsed = null;
		currentRelation = null;
		relationCounter = 0;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (isRelation) {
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
		} else {
			// A bound element is read only outside relations. Its box attribute is parsed by
			// BoundingBox, and a later bound replaces an earlier one.
			if ("relation".equals(qName)) {
				isRelation = true;
				currentRelation.clear();
				currentRelation.setId(Integer.parseInt(attributes.getValue("id")));
				relationCounter++;
			} else if ("bound".equals(qName)) {
				bbParsed = new BoundingBox(attributes.getValue("box"));
				System.out.println("Parsed BoundingBox : " + bbParsed.toString());
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if ("relation".equals(qName)) {
				// Relations that toRestriction maps to null are skipped, though they are still
				// counted. A further restriction on the same via node is merged into that node
				// through addOrMerge instead of creating a new node.
				Restriction restriction = currentRelation.toRestriction();
				if (restriction != null) {
					// collect restrictions per via node
					Node node = viaNodes.get(restriction.getViaRef());
					if (node != null) {
						node.getRestrictions().addOrMerge(restriction);
					} else {
						node = new Node();
						node.setId(restriction.getViaRef());
						node.getRestrictions().addOrMerge(restriction);
						viaNodes.put(node.getId(), node);
					}
				}
				isRelation = false;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void readRestrictions() {
		try {
			File relationsFile = FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid());
			// For a pid above zero with no relations file of its own, the pid 0 relations file is
			// read instead.
			if (config.getPid() > 0 && !relationsFile.exists()) {
				System.out.println("WARNING " + relationsFile.getName() + " not found!");
				relationsFile = FileNames.getRelationsFile(config.getDir(), config.getPrefix(), 0);
				System.out.println("        Falling back to " + relationsFile.getName());
			}
			System.out.println("Caching relations from " + relationsFile.getName());

			saxParser.reset();
			System.gc();
			saxParser.parse(relationsFile, this);
			// The counts printed are all relations parsed and the distinct via nodes, not the
			// individual restrictions.
			System.out.println(Utils.DECIMAL_FORMAT.format(relationCounter) + " relations processed. - "
					+ Utils.DECIMAL_FORMAT.format(viaNodes.size()) + " restrictions cached.");

			saxParser.reset();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
}
