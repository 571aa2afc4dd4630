/*
 * Packs a coordinate rounded to a 0.1-degree grid, a priority and flag bits into one int, and
 * reads them back. All methods share one layout: bits 0-11 hold lon*10+1800, bits 12-23
 * lat*10+900, bits 24-26 priority, bit 27 the reverse-oneway flag and bits 28-31 four more flags.
 * createNode and createWay build model objects from decoded values.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;

public class ZeroOne {
	private ZeroOne() {
	}

	/**
	 * Flagbits
	 */

	public final static int REVERSE_ONEWAY_MASK = (1 << 27);

	/*
	 * Creator / Setter
	 */

	public static int create(float lat, float lon, int prio) {
		return create(lat, lon, prio, false, 0);
	}

	public static int create(float lat, float lon, int prio, boolean reversedirectedInverse, int flags) {
		int ilat = Math.round(lat * 10);
		int ilon = Math.round(lon * 10);

		// The offsets make the indices non-negative, mapping lon -180..180 to 0..3600 and lat
		// -90..90 to 0..1800, both within 12 bits. For example lat 52.5, lon 13.4 give 1425 and
		// 1934, and getLat returns (1425-900)/10 = 52.5.
		ilat += 900;
		ilon += 1800;

		int ret = 0;

		// Each field is masked to its width before shifting, so oversized prio or flags lose their
		// high bits instead of spilling into neighbouring fields.
		ret |= ((flags & 0xF) << 28);
		ret |= (reversedirectedInverse ? REVERSE_ONEWAY_MASK : 0);
		ret |= ((prio & 0x7) << 24);
		ret |= ((ilat & 0xFFF) << 12);
		ret |= (ilon & 0xFFF);

		return ret;
	}

	public static double calcZoDistance(int m, int n) {
		// Euclidean distance in 0.1-degree grid steps, using only the lon and lat fields.
		double x1 = (m & 0x00000FFF);
		double x2 = (n & 0x00000FFF);

		double y1 = (m & 0x00FFF000) >> 12;
		double y2 = (n & 0x00FFF000) >> 12;

		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	/*
	 * GETTER / SETTER
	 */

	public static int getLatLon(int zo) {
		// NOFLAGS & ANYPRIO
		return zo & (0xFFF_FFF);
	}

	public static int getLatLonPrio(int zo) {
		// NOFLAGS & PRIO
		return zo & (0x7FF_FFFF);
	}

	public static int incLat(int zo) {
		// Adds one to the lat field, moving the cell 0.1 degrees north.
		return zo + 0x0000_1000;
	}

	public static int incLon(int zo) {
		return zo + 0x0000_0001;
	}

	public static boolean getFlag(int zo, int fl) {
		// fl is 0..3 and selects one of bits 28..31.
		return (zo & (1 << (28 + fl))) != 0;
	}

	public static int setFlag(int zo, int fl, boolean on) {
		int c = (1 << (28 + fl));
		if (on)
			return zo | c;
		else
			return zo & ~c;
	}

	public static int setInverseOneWayFlag(int zo, boolean on) {
		if (on)
			return zo | REVERSE_ONEWAY_MASK;
		else
			return zo & (~REVERSE_ONEWAY_MASK);
	}

	public static boolean getInverseOneWayFlag(int zo) {
		return (zo & REVERSE_ONEWAY_MASK) != 0;
	}

	public static int getFlags(int zo) {
		// wg Vorzeichen: >>>
		return (zo >>> 28);
	}

	public static int setFlags(int zo, int flags) {
		// clear:
		zo &= ~(0xF << 28);
		// set:
		return zo |= ((flags & 0xF) << 28);
	}

	public static int getPriority(int zo) {
		return (zo >> 24) & 7;
	}

	public static int setPriority(int zo, int prio) {
		// clear:
		zo &= ~(0x7 << 24);
		// set:
		return zo |= ((prio & 0x7) << 24);
	}

	public static float getLon(int zo) {
		return (float) ((zo & 0xFFF) - 1800) / 10;
	}

	public static float getLat(int zo) {
		return (float) (((zo & 0xFFF000) >> 12) - 900) / 10;
	}

	public static Node createNode(int zo, int id) {
		double lat = ZeroOne.getLat(zo);
		double lon = ZeroOne.getLon(zo);
		int prio = ZeroOne.getPriority(zo);

		// Node takes lon first, and the priority is kept as the node's attribs byte.
		Node n = new Node(lon, lat);
		n.setAttribs((byte) prio);
		n.setId(id);
		return n;
	}

	public static Way createWay(int id, Node n1, Node n2) {
		Way way = new Way();
		way.setId(id);
		way.addNode(n1, false, false);
		way.addNode(n2, false, false);
		return way;
	}

}
