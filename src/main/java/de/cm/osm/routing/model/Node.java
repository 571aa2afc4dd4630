/*
 * Routing vertex that adds an id, a visit counter, a byte of flag bits and an optional
 * Restrictions list to the packed coordinate. increaseCounter marks a node as a segment point once
 * it has been counted more than once. The segmentize, crop and level-crossing flags live in
 * attribs. The stream form is LatLon's 8 bytes followed by the id, the counter, attribs and a
 * restriction count byte.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.Utils;

import java.io.OutputStream;

public final class Node extends LatLon {

	/**
	 * Has the lowest bit of each 32-bit half set.
	 */
	private static final long LONG_ALIEN_MASK = 0x100000001L;

	private static final byte MASK_SEGMENTIZE = 0x01;
	private static final byte MASK_CROPBOX = 0x02;
	private static final byte MASK_LEVELCROSSING = 0x04;

	//used for vertex detection
	private int id;

	//used for vertex detection
	private byte counter;

	// a single byte as attribute holder ^^
	private byte attribs;

	private Restrictions restrictions;

	public Node(double lon, double lat) {
		super(lon, lat);
	}

	public Node() {
	}

	public Node(int id, LatLon loc) {
		this.id = id;
		latLon = loc.latLon;
	}

	// creates an empty container on first access
	public Restrictions getRestrictions() {
		if (null == restrictions) {
			restrictions = new Restrictions();
		}
		return restrictions;
	}

	public void setRestrictions(Restrictions restrictions) {
		this.restrictions = restrictions;
	}

	/**
	 * XOR flips the lowest bit of both latitude and longitude, moving the point by 1e-7 degrees on
	 * each axis so it no longer spatiallyEquals the original. A second call restores it.
	 */
	public void alienate() {
		latLon ^= LONG_ALIEN_MASK;
	}

	public boolean hasRestrictions() {
		return restrictions != null && restrictions.getSize() > 0;
	}

	/**
	 * Resets every field so one instance can be reused.
	 */
	public void clear() {
		id = 0;
		latLon = 0;
		attribs = 0;
		counter = 0;
		restrictions = null;
	}

	public byte getAttribs() {
		return attribs;
	}

	public void setAttribs(byte attribs) {
		this.attribs = attribs;
	}

	/**
	 * The counter is not copied, so the clone starts at 0. Restrictions are deep-copied only when
	 * non-empty; otherwise the clone's field stays null.
	 */
	public Node clone() {
		Node n = new Node();
		n.id = id;
		n.latLon = latLon;
		n.attribs = attribs;
		if (hasRestrictions()) {
			n.restrictions = restrictions.clone();
		}

		return n;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isLevelCrossing() {
		return (attribs & MASK_LEVELCROSSING) > 0;
	}

	public void setLevelCrossing(boolean b) {
		// Clearing before setting means passing false also removes an earlier true.
		attribs &= ~MASK_LEVELCROSSING;
		if (b) {
			attribs |= MASK_LEVELCROSSING;
		}
	}

	public String toString() {
		String s = "ID:" + id;
		// The coordinates are left out when the packed value is 0.
		if (latLon != 0) {
			s += " LatLon: " + getLat() + ", " + getLon();
		}
		if (counter > 0) {
			s += " Counter: " + counter;
		}
		if (hasRestrictions()) {
			s += " Restrictions: [" + restrictions.toString() + "]";
		}
		return s;
	}

	public void writelnOsmXmlElement(OutputStream os) {
		// The id passes through Utils.uint2Long before printing, and any write failure is rethrown
		// as an unchecked exception.
		String s = "<node id='" + Utils.uint2Long(id) + "' lat='" + getLat() + "' lon='" + getLon() + "' " + 
				(isLevelCrossing() ? "level_crossing='yes' " : "")+
				"/>\n";
		try {
			os.write(s.getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public boolean spatiallyEquals(Node otherNode) {
		return latLon == otherNode.latLon;
	}

	public boolean isSegmentizedHere() {
		return (attribs & MASK_SEGMENTIZE) > 0;
	}

	public Node setSegmentizedHere(boolean b) {
		attribs &= ~MASK_SEGMENTIZE;
		if (b) {
			attribs |= MASK_SEGMENTIZE;
		}
		return this;
	}

	public boolean isCroppedHere() {
		return (attribs & MASK_CROPBOX) > 0;
	}

	public Node setCroppedHere(boolean b) {
		attribs &= ~MASK_CROPBOX;
		if (b) {
			attribs |= MASK_CROPBOX;
		}
		return this;
	}

	public Node increaseCounter() {
		// Pre-increment: the second call makes the counter 2 and sets the segmentize flag. The
		// counter is a byte, so after 127 it wraps to negative and later calls stop re-setting the
		// flag, though the flag stays set.
		if (++counter > 1) {
			setSegmentizedHere(true);
		}
		return this;
	}

	public byte getCounter() {
		return counter;
	}

	public Node setCounter(byte counter) {
		this.counter = counter;
		return this;
	}

	/**
	 * After LatLon's 8 bytes come the id at +0..3, the counter at +4, attribs at +5 and the
	 * restriction count, cast to byte, at +6; 15 bytes are returned in all.
	 */
	public int writeTo(byte[] bb, int ofs) { 
		int r = super.writeTo(bb, ofs);
		ofs += r;
		Bits.putInt(bb, ofs, id);
		bb[ofs+4] = counter;
		bb[ofs+5] = attribs;
		if (null == restrictions || restrictions.getSize() == 0) {
			bb[ofs+6] = 0;
		} else {
			bb[ofs+6] = (byte) restrictions.getSize();
			System.err.println("Restrictions Serialization not yet implemented");
		}
		return 7 + r; 
	}
	
	public int readFrom(byte[] bb, int ofs) { 
		int r = super.readFrom(bb, ofs);
		ofs += r;
		// Mirrors writeTo's layout; the restrictions field itself is left unchanged.
		id = Bits.getInt(bb, ofs);
		counter = bb[ofs+4];
		attribs = bb[ofs+5];
		if (bb[ofs+6] > 0) {
			System.err.println("Restrictions Deserialization not yet implemented");
		}
		return 7 + r;
	}
}
