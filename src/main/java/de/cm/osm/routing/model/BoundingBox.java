/*
 * Axis-aligned lon/lat rectangle in which lon1/lat1 is meant to be the lower corner and lon2/lat2
 * the upper one. The corner-taking constructors sort their input through setBoxDirected. The
 * String constructor and the setters store values as given, so directBox must be called afterwards
 * to restore that order. combine, grow and snapToTilesGrid change the box in place, clone returns
 * a sorted copy, and bbox2Way turns the box into a closed boundary Way.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

public class BoundingBox {

	//rectangle
	private double lon1;
	private double lat1;
	private double lon2;
	private double lat2;

	public BoundingBox() {
	}
	
	/**
	 * Parses "lat1,lon1,lat2,lon2" (latitude first, the same order toString writes) without
	 * sorting the corners. Fewer than four parts throws ArrayIndexOutOfBoundsException, and a
	 * non-numeric part throws NumberFormatException.
	 */
	public BoundingBox(String s) {
		String[] ls = s.split(",");
		setLat1( Double.parseDouble(ls[0]) );
		setLon1( Double.parseDouble(ls[1]) );
		setLat2( Double.parseDouble(ls[2]) );
		setLon2( Double.parseDouble(ls[3]) );
	}
	
	public BoundingBox(double lon1, double lat1, double lon2, double lat2) {
		setBoxDirected(lon1, lat1, lon2, lat2);
	}

	public BoundingBox(Node swn, Node nen) {
		setBoxDirected(swn.getLon(),swn.getLat(), nen.getLon(),nen.getLat());
	}

	/**
	 * The parameters shadow the fields, so every line reads the inputs and the order of assignment
	 * does not matter; e.g. (5,1,2,3) gives lon1=2, lat1=1, lon2=5, lat2=3.
	 */
	protected void setBoxDirected(double lon1, double lat1, double lon2, double lat2) {
		this.lon1 = (lon1 < lon2) ? lon1 : lon2;
		this.lat1 = (lat1 < lat2) ? lat1 : lat2;
		this.lon2 = (lon2 > lon1) ? lon2 : lon1;
		this.lat2 = (lat2 > lat1) ? lat2 : lat1;
	}

	/**
	 * Widens this box so it also covers other; both boxes are assumed to be already sorted.
	 */
	public void combine(BoundingBox other) {
		if (other.lon1 < lon1) lon1 = other.lon1;
		if (other.lat1 < lat1) lat1 = other.lat1;
		if (other.lon2 > lon2) lon2 = other.lon2;
		if (other.lat2 > lat2) lat2 = other.lat2;
		
	}
	
	public void directBox() {
		setBoxDirected(lon1,lat1,lon2,lat2);
	}
	
	public double getLon1() {
		return lon1;
	}

	public void setLon1(double lon1) {
		this.lon1 = lon1;
	}

	public double getLat1() {
		return lat1;
	}

	public void setLat1(double lat1) {
		this.lat1 = lat1;
	}

	public double getLon2() {
		return lon2;
	}

	public void setLon2(double lon2) {
		this.lon2 = lon2;
	}

	public double getLat2() {
		return lat2;
	}

	public void setLat2(double lat2) {
		this.lat2 = lat2;
	}

	/**
	 * True when the point lies on any of the four edge lines, compared with exact double equality;
	 * it does not check that the point is within the box along the other axis.
	 */
	public boolean borders(double lon, double lat) {
		if (lon == lon1) return true;
		if (lon == lon2) return true;
		if (lat == lat1) return true;
		if (lat == lat2) return true;
		return false;
	}
	
	/**
	 * Every edge is inclusive, so a point on the border counts as inside.
	 */
	public boolean contains(double lon, double lat) {
		if (lon < lon1) return false;
		if (lat < lat1) return false;
		if (lon > lon2) return false;
		if (lat > lat2) return false;
		return true;		
	}
	
	public boolean contains(Node n) {
		return contains(n.getLon(), n.getLat());
	}
	
	
	/**
	 * Other must lie wholly inside this box; shared edges are allowed.
	 */
	public boolean contains(BoundingBox other) {
		if (other.lon1 < lon1) return false;
		if (other.lon2 > lon2) return false;
		if (other.lat1 < lat1) return false;
		if (other.lat2 > lat2) return false;
		return true;
	}
	
	/**
	 * Subtracts or adds margin degrees on each side and returns this for chaining. With
	 * scaleLonToLat, the longitude margin is divided by cos(lat2) and truncated to 7 decimals, so
	 * at lat2 = 60 it becomes about twice the margin.
	 */
	public BoundingBox grow(double margin, boolean scaleLonToLat) {
		double dLon = margin;
		double dLat = margin;
		if (scaleLonToLat) dLon = (int)(dLon / Math.cos(Math.toRadians(lat2)) * 10000000) / 10000000.0;
		
		lat1 -= dLat;
		lon1 -= dLon;
		lon2 += dLon;
		lat2 += dLat;
		return this;
	}

	/**
	 * Goes through the sorting constructor, so the copy is sorted even when this box is not.
	 */
	public BoundingBox clone() {
		return new BoundingBox(lon1, lat1, lon2, lat2);
	}
	
	/**
	 * snaps boundingBox out to bounds of a grid
	 */
	public void snapToTilesGrid(int width, int height) {

		// Latitudes use height and longitudes use width; the lower corner goes through roundDown
		// and the upper corner through roundUp.
		lat1 = Utils.roundDown(lat1, height);
		lon1 = Utils.roundDown(lon1, width);
		lat2 = Utils.roundUp(lat2, height);
		lon2 = Utils.roundUp(lon2, width);
	}

	/**
	 * Uses the same latitude-first format that the String constructor parses, so the two
	 * round-trip.
	 */
	public String toString() {
		return lat1 + "," + lon1 + "," + lat2 + "," + lon2;
	}
	
	public String toOsmXmlElement() {
		return "<bound box='" + lat1 + "," + lon1 + "," + lat2 + "," + lon2 +"' />";
	}
	
	/**
	 * creates a way element usable for a .osm
	 * @return
	 */
	public Way bbox2Way() {
		Way way = new Way();
		way.setId(0); // way has no ID - it is representive for the cut :)
		way.setOneWay(false);
		way.setName(this.toString());
		way.setType("boundary");
		// Corners are added in the order SW, SE, NE, NW, then the ring returns near the start.
		way.addNode(new Node(this.getLon1(), this.getLat1()), false, false);
		way.addNode(new Node(this.getLon2(), this.getLat1()), false, false);
		way.addNode(new Node(this.getLon2(), this.getLat2()), false, false);
		way.addNode(new Node(this.getLon1(), this.getLat2()), false, false);
		// The last node is shifted by 0.0000001 degrees of latitude, one unit of LatLon's
		// 7-decimal fixed point, so its packed position differs from the first node's.
		way.addNode(new Node(this.getLon1(), this.getLat1()+0.0000001), false, false); // it's walking around
		return way;
	
	} 
}
