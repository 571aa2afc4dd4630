package de.cm.osm.routing.model;

/**
 * Key and value of an OSM tag.
 */
public class Tag {

	private String k;
	private String v;

	/**
	 * Both values are kept as given, and there are no setters, so a tag never changes after
	 * construction.
	 */
	public Tag(String k, String v) {
		this.k = k;
		this.v = v;
	}

	public String getK() {
		return k;
	}

	public String getV() {
		return v;
	}
}
