/*
 * Packs a coordinate into one long as two signed 32-bit fixed-point integers with 7 decimal
 * places: latitude in the high half, longitude in the low half. Cloning, spatial equality and the
 * 8-byte stream form all work on that single long.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Bits;

public class LatLon implements Streamable {

	private static final long LONG_LOW_INT_MASK = 0xFFFFFFFFL;
	private static final long LONG_HIGH_INT_MASK = 0xFFFFFFFF00000000L;

	@Override
	public LatLon clone() {
		LatLon retval = new LatLon();
		retval.latLon = latLon;
		return retval;
	}
	
	protected long latLon;

	public LatLon(double lon, double lat) {
		setLon(lon);
		setLat(lat);
	}

	public LatLon() {
	}

	public long getLatLon() {
		return latLon;
	}

	public static void main(String[] args) {
		LatLon ll = new LatLon();
		ll.setLon(-0.1691);
		ll.setLat(51.530098);
		System.out.println(ll);
	}

	public void setLatLon(long latLon) {
		this.latLon = latLon;
	}

	public void setLat(double lat) {
		latLon &= LONG_LOW_INT_MASK;
		// Clears the high half, then ORs in lat*1e7 truncated toward zero, e.g. 1.5 becomes
		// 15000000.
		latLon |= ((long) (int) (lat * 10000000)) << 32L;
	}

	public double getLat() {
		// The arithmetic shift followed by the int cast recovers the signed latitude.
		return ((int) (latLon >> 32) ) / 10000000.0d;
	}

	public void setLon(double lon) {
		latLon &= LONG_HIGH_INT_MASK;
		// Masking the int to 32 bits stops a negative longitude's sign extension from overwriting
		// the latitude half.
		latLon |= ((int) (lon * 10000000)) & LONG_LOW_INT_MASK;
	}

	public double getLon() {
		return ((int) (latLon & LONG_LOW_INT_MASK)) / 10000000.0d;
	}

	public String toString() {
		return "LatLon: " + getLat() + ", " + getLon();
	}
	
	public boolean spatiallyEquals(LatLon otherNode) {
		return latLon == otherNode.latLon;
	}

	@Override
	public int readFrom(byte[] bb, int ofs) {
		// Returns the number of bytes consumed, always 8.
		latLon = Bits.getLong(bb, ofs);
		return 8;
	}

	@Override
	public int writeTo(byte[] bb, int ofs) {
		Bits.putLong(bb, ofs, latLon);
		return 8;
	}

}
