/*
 * Static helpers shared across the routing code: heap reporting, keys for integer degree cells,
 * OSM-XML header and footer writing, XML and JSON escaping, planar angles and line crossings on
 * raw lon/lat, great-circle distance, spherical Mercator projection, file copying and loading,
 * JDBC connection setup and unsigned-int parsing. The methods keep no state between calls, and
 * DECIMAL_FORMAT is the only shared instance. writelnXmlHeader must come before and
 * writelnXmlFooter after any elements written to the same stream, because the header leaves the
 * osm element open.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Driver;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;

public class Utils {
	/**
	 * Default-locale DecimalFormat, so the memory figures use that locale's grouping separators.
	 */
	public final static NumberFormat DECIMAL_FORMAT = new DecimalFormat();

	private Utils() {
	}

	public static String getMemoryInfo() {
		String f = DECIMAL_FORMAT.format(Runtime.getRuntime().freeMemory());
		String t = DECIMAL_FORMAT.format(Runtime.getRuntime().totalMemory());
		String m = DECIMAL_FORMAT.format(Runtime.getRuntime().maxMemory());
		return "Memory: Free: " + f + " Total: " + t + " Max: " + m;
	}

	public static long getMemoryAvailable() {
		long f = Runtime.getRuntime().freeMemory();
		long t = Runtime.getRuntime().totalMemory();
		long m = Runtime.getRuntime().maxMemory();
		// Heap the JVM may still grow into (max minus total) plus the free space inside the heap
		// it has already allocated.
		long rest = (m - t);
		return rest + f;
	}

	public static String getLonLatFileKey(int lon, int lat) {
		// Adding 1000 and keeping the last three digits zero-pads the absolute value to three
		// digits, e.g. lon=-7, lat=51 gives N051_W007. The sign goes into the hemisphere letter,
		// so zero counts as N and E.
		String slon = String.valueOf(Math.abs(lon) + 1000);
		slon = slon.substring(slon.length() - 3);

		String slat = String.valueOf(Math.abs(lat) + 1000);
		slat = slat.substring(slat.length() - 3);

		return (lat < 0 ? "S" : "N") + slat + "_" + (lon < 0 ? "W" : "E") + slon;
	}

	public static String getLonLatMapKey(int lon, int lat) {
		// Signed values are joined with '|', e.g. -7|51, so unlike the file key the sign stays in
		// the number.
		return lon + "|" + lat;
	}

	
	/**
	 * Writes the XML declaration, a warning comment, the opening osm tag with name and version
	 * from VersionInfo, and the bounding box element. The osm element stays open until
	 * writelnXmlFooter, and I/O failures are rethrown unchecked.
	 */
	public static void writelnXmlHeader(OutputStream out, BoundingBox bbox) {
		try {
			String wrn = "<!-- !!! THIS IS A NON STANDARD OSM-XML !!! -->\n";
			out.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes());
			out.write(wrn.getBytes());
			out.write(("<osm creator='" + VersionInfo.getName() + "' version='" + VersionInfo.getVersion() + "' >\n").getBytes());
			out.write(("  " + bbox.toOsmXmlElement() + "\n").getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void writelnXmlFooter(OutputStream out) {
		try {
			out.write("</osm>\n".getBytes());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String escapeXml(String s) {
		if (s == null) {
			s = "";
		} else {
			// Ampersands are replaced first so that the '&' in entities added by the later steps
			// is not escaped again. A null input yields an empty string.
			s = s.replaceAll("&", "&amp;");
			s = s.replaceAll("\"", "&quot;");
			s = s.replaceAll("'", "&apos;");
			s = s.replaceAll("<", "&lt;");
			s = s.replaceAll(">", "&gt;");
		}
		return s;
	}

	public static int angleMathwise(Node n1, Node n2) {
		double dx = n2.getLon() - n1.getLon();
		double dy = n2.getLat() - n1.getLat();
		// atan2 returns -180..180 with 0 pointing toward positive lon and counter-clockwise
		// positive, so shifting negatives by 360 gives 0..359 after truncation; e.g. a step due
		// south gives -90, which becomes 270. Raw degree differences are used, with no latitude
		// scaling of longitude.
		double angle = Math.toDegrees(Math.atan2(dy, dx));
		if (angle < 0) {
			angle += 360;
		}
		return (int) angle;
	}

	public static int angleClockwise(Node n1, Node n2) {
		double dx = n2.getLon() - n1.getLon();
		double dy = n2.getLat() - n1.getLat();
		// Turns the mathematical angle into a compass bearing, where 0 is north and angles grow
		// clockwise. For example dx=1, dy=0 gives 90, and dx=-1, dy=0 gives 90-180=-90, which
		// becomes 270.
		double ret = 90 - Math.toDegrees(Math.atan2(dy, dx));
		if (ret < 0) {
			ret += 360;
		}
		return (int) ret;
	}

	/**
	 * Snaps num down to a multiple of gitter. Integer division truncates toward zero, so adj
	 * subtracts one step for a negative fractional part of num / gitter, e.g. num=-2.5, gitter=1
	 * gives -2 + -1 = -3.
	 */
	public static int roundDown(double num, int gitter) {
		int adj = (int) Math.floor((num / gitter) % 1); // negative Nachkommastellen -> -1, sonst 0

		int ret = (int) (num / gitter);
		ret = ret + adj;
		ret = ret * gitter;

		return ret;
	}

	public static int roundUp(double num, int gitter) {
		// Adds a step only when num is not a multiple of gitter and the fraction is positive.
		// num=2.5, gitter=1 gives adj 0+1, so 2+1=3. For num=-2.5, floor(-0.5)+1 is 0, and
		// truncation toward zero already gives -2.
		int adj = (num % gitter != 0 ? (int) Math.floor((num / gitter) % 1) + 1 : 0);

		int ret = (int) (num / gitter);
		ret = ret + adj;
		ret = ret * gitter;

		return ret;
	}

	/**
	 * True only if d2 lies strictly between d1 and d3 in either order, so equal bounds always give
	 * false.
	 */
	private static boolean between(double d1, double d2, double d3) {
		if (d1 < d3) {
			return d1 < d2 && d2 < d3;
		} else {
			return d3 < d2 && d2 < d1;
		}
	}

	public static double crossesX(Node n1, Node n2, double y) {
		double x1 = n1.getLon();
		double x2 = n2.getLon();
		double y1 = n1.getLat();
		double y2 = n2.getLat();
		// Finds the lon where segment n1-n2 meets the line at latitude y. Because between is
		// strict, a line through an endpoint gives NaN, and so does a horizontal segment (y1 ==
		// y2), which also rules out the division by zero below.
		if (!between(y1, y, y2)) {
			return Double.NaN;
		}
		if (x1 == x2) {
			return x1;
		}
		// Linear interpolation; e.g. n1=(0,0), n2=(4,2) as (lon,lat) with y=1 gives 4/2*1+0 = 2.
		double x = (((x2 - x1) / (y2 - y1)) * (y - y1)) + x1;
		if (!between(x1, x, x2)) {
			return Double.NaN;
		}
		return x;
	}

	public static double crossesY(Node n1, Node n2, double x) {
		double x1 = n1.getLon();
		double x2 = n2.getLon();
		double y1 = n1.getLat();
		double y2 = n2.getLat();
		// Mirror of crossesX: finds the lat where the segment meets the vertical line at longitude
		// x, or NaN if x is not strictly inside the segment's lon span.
		if (!between(x1, x, x2)) {
			return Double.NaN;
		}
		if (y1 == y2) {
			return y1;
		}
		double y = (((y2 - y1) / (x2 - x1)) * (x - x1)) + y1;
		if (!between(y1, y, y2)) {
			return Double.NaN;
		}
		return y;
	}

	public final static double RADIUS_EARTH_KM = 6371;
	public final static double RAD_PI = Math.PI / 180;

	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		// Spherical law of cosines on radius 6371, so the result is in kilometres. Degree inputs
		// are turned into radians with RAD_PI.
		double ret = Math.acos(Math.sin(lat1 * RAD_PI) * Math.sin(lat2 * RAD_PI) + Math.cos(lat1 * RAD_PI) * Math.cos(lat2 * RAD_PI) * Math.cos((lon2 - lon1) * RAD_PI))
				* RADIUS_EARTH_KM;
		//
		// Die obere Berechnung kann NaN liefern (z.B. bei gleichen Coords).
		// Daher mache ich ein return 0.0 bei NaN-Faellen..
		//

		if (Double.isNaN(ret)) {
			return 0.0;
		} else {
			return ret;
		}
	}

	public static double distance(Node p1, Node p2) {
		return distance(p1.getLat(), p1.getLon(), p2.getLat(), p2.getLon());
	}

	public final static double EPSG_900913_CONST = 20037508.34;

	public static double EPSG_4326_TO_900913_Lon(double lon) {
		// Linear scaling; e.g. lon=180 maps to 20037508.34, the edge of the spherical Mercator
		// square.
		return (lon * EPSG_900913_CONST) / 180;
	}

	public static double EPSG_4326_TO_900913_Lat(double lat) {
		// Spherical Mercator latitude. Dividing by RAD_PI converts radians to degrees, then it is scaled
		// to metres like the longitude.
		return Math.log(Math.tan(((90 + (lat)) * Math.PI) / 360)) / RAD_PI * EPSG_900913_CONST / 180;
	}

	public static void copyFile(File from, File to) {
		// Try-with-resources closes both streams. Copying stops when read returns 0 or -1, and any
		// failure is rethrown unchecked.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] loadFileIntoByteArray(File file) throws Exception {
		long tmp = file.length();

		// The array is sized from File.length() before any reading, and files of Integer.MAX_VALUE
		// bytes or more are rejected.
		if (tmp > (Integer.MAX_VALUE - 1)) {
			throw new Exception("File too large!");
		}
		byte[] ret = new byte[(int) tmp];

		FileInputStream in = new FileInputStream(file);
		byte[] buf = new byte[4096];
		int p = 0;
		int ln = in.read(buf);
		// Reads 4096-byte chunks and appends each one at offset p until the stream ends with -1.
		while (ln > -1) {
			System.arraycopy(buf, 0, ret, p, ln);
			p += ln;
			ln = in.read(buf);
		}

		in.close();

		return ret;
	}

	public static void beep(int quant) {
		try {
			Toolkit tk = Toolkit.getDefaultToolkit();
			for (int i = 0; i < quant; i++) {
				tk.beep();
				// Half-second pause between beeps. Any exception, such as a headless toolkit or an
				// interrupted sleep, ends the loop with a warning on stderr instead of being
				// thrown.
				Thread.sleep(500);
			}
		} catch (Exception e) {
			System.err.println("WARNING " + e.getMessage());
		}
	}

	public static Connection openDbConnection(Config cfg) {
		try {
			// If the config leaves them unset, the driver class and JDBC URL default to PostgreSQL
			// on localhost.
			String drivername = cfg.getProps().getProperty("db.driver", "org.postgresql.Driver");
			String connectString = cfg.getProps().getProperty("db.connect", "jdbc:postgresql://localhost:5432/osm2po");
			Properties connProps = new Properties();

			/**
			 * Verwende "db.property.foo=bar" um nach "foo=bar" zu transformieren.
			 */
			connProps.put("user", "postgres");
			connProps.put("password", "postgres");
			// This loop runs after the defaults are put, so db.property.user and
			// db.property.password override them; substring(12) strips the 12-character
			// db.property. prefix. Keys and values are cast to String, so a non-string entry fails
			// and is rethrown unchecked.
			for (Map.Entry<Object, Object> e : cfg.getProps().entrySet()) {
				String key = (String) e.getKey();
				String val = (String) e.getValue();
				if (key.startsWith("db.property.")) {
					connProps.put(key.substring(12), val);
				}
			}

			// The driver is loaded through the config's class loader without static
			// initialisation, then instantiated and called directly instead of being looked up via
			// DriverManager.
			Driver drv = (Driver) Class.forName(drivername, false, cfg.getClassLoader()).newInstance();
			return drv.connect(connectString, connProps);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String escapeJSON(String s) {
		if (s != null && s.length() != 0) {
			int len = s.length();
			char b = 0;
			// default capacity of 16 way too small
			StringBuffer sb = new StringBuffer(len + 4);
			for (int i = 0; i < len; i++) {
				char before = b;
				b = s.charAt(i);
				switch (b) {
					// escape double quote
					case '"':
						sb.append('\\');
						sb.append(b);
						break;
					case '\\':
						sb.append('\\');
						sb.append(b);
						break;
					// escape forward slash
					case '/':
						// A slash is escaped only right after '<', which turns "</" into "<\/" so
						// the output cannot end an HTML script element.
						if (before == '<')
							sb.append('\\');
						sb.append(b);
						break;
					// escape backspace
					case '\b':
						sb.append("\\b");
						break;
					// escape formfeed
					case '\f':
						sb.append("\\f");
						break;
					// escape newline
					case '\n':
						sb.append("\\n");
						break;
					// escape carridge return
					case '\r':
						sb.append("\\r");
						break;
					// escape horizontal tab
					case '\t':
						sb.append("\\t");
						break;
					default:
						// escape 'special' characters
						if (b < ' ' || b >= (char) (1 << 7)) {
							String hexval = "000" + Integer.toHexString(b);
							sb.append("\\u" + hexval.substring(hexval.length() - 4));
						} else
							sb.append(b);
				}
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	public static int parseUnsignedInt(String v) {
		// Accepts decimal 0..4294967294 and stores its 32 bits in an int, so values above
		// Integer.MAX_VALUE come back negative. For example "4000000000" gives -294967296, which
		// uint2Long turns back into 4000000000.
		long l = Long.parseLong(v);
		if (l > MAX_UNSIGNED_INT || l < 0) {
			throw new RuntimeException("Unsigned int out of range " + l);
		}
		return (int) l;
	}

	private static final long MAX_UNSIGNED_INT = 4294967294L;

	public static long uint2Long(int n) {
		// Masking after widening removes the sign extension, so the int's bits are read as
		// unsigned.
		return (n & 0xFFFFFFFFL);
	}

}
