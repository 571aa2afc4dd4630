package de.cm.osm.routing.model;

/**
 * Member of an OSM relation: element type, referenced id and role.
 */
public class Member {

	/**
	 * All three fields stay null until their setter is called; nothing here checks the values.
	 */
	private String type;
	private String ref;
	private String role;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}
}
