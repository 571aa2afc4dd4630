/*
 * Converts nodes and ways to well-known binary geometry and back, and that binary to and from hex
 * text. Writers and readers share a cursor held in a one-element int array that each low-level
 * call advances, so the order of calls fixes the byte layout. Records written here are
 * little-endian, set the SRID flag 0x20000000 in the type int followed by SRID 4326, and store lon
 * before lat; the readers reject any other byte order or SRID. Multilinestrings can also be built
 * step by step: create an empty one, then append whole linestring records such as those from
 * way2Wkb or wkbMultiLine2FirstLineString.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;

import java.util.Vector;

public class GeomConverter {

    /**
     * Upper-case digits, so hex output uses A to F.
     */
    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();

    // simple wkb 2d
    // POINT 25 bytes
    // LINESTRING 13 + 16 * n bytes (n= number of points)
    // MULTILINESTRING 13 + n* (13 + 16 * n) bytes (n= number of lines)

    // single point
    public static String node2WkbHex(Node node) {
        return byteArray2HexString(node2Wkb(node));
    }

    // single point
    public static byte[] node2Wkb(Node node) {
        int spatialRefId = 4326;
        // One byte order, a 4-byte type, a 4-byte SRID and two 8-byte doubles make the 25 bytes of
        // a point.
        byte[] b = new byte[1 + 4 + 4 + 8 + 8];
        int[] i = new int[]{0};
        writeByte(b, (byte) 1, i);
        writeInt(b, 1 | 0x20000000, i);
        writeInt(b, spatialRefId, i);
        writeDouble(b, node.getLon(), i);
        writeDouble(b, node.getLat(), i);
        return b;
    }

    // only one line at once, (plain way) or multi, (tiled way)
    public static String way2WkbHex(Way way, boolean asMulti) {
        return byteArray2HexString(way2Wkb(way, asMulti));
    }

    // only one line at once, (plain way) or multi, (tiled way)
    public static byte[] way2Wkb(Way way, boolean asMulti) {
        // calc length
        int length = 16 * way.getNodeList().size();
        // Each header is 13 bytes: order byte, type int, SRID int and a count int; a 3-node way
        // written as multi takes 48 + 13 + 13 = 74 bytes.
        length += 13;
        if (asMulti) {
            length += 13;
        }

        byte[] b = new byte[length];
        int[] i = new int[]{0};

        // add multi header
        if (asMulti) {
            int spatialRefId = 4326;
            // The multi wrapper always declares exactly one line, the linestring written below it.
            writeByte(b, (byte) 1, i);
            writeInt(b, 5 | 0x20000000, i);
            writeInt(b, spatialRefId, i);
            // add number of lines
            writeInt(b, 1, i);
        }

        // add linestring header
        int spatialRefId = 4326;
        writeByte(b, (byte) 1, i);
        writeInt(b, 2 | 0x20000000, i);
        writeInt(b, spatialRefId, i);
        // add number of points
        writeInt(b, way.getNodeList().size(), i);

        // add points
        for (Node node : way.getNodeList()) {
            // 16 bytes for (lon,lat) double
            writeDouble(b, node.getLon(), i);
            writeDouble(b, node.getLat(), i);
        }
        return b;
    }

    /**
     * Dispatches on the header's type code: 1 yields a Node, 2 a Way and 5 a Vector of Ways; any
     * other code throws.
     */
    public static Object wkb2Object(byte[] b) {
        int[] i = new int[]{0};
        int geomType = readWkbHeader(b, i);
        Object result;
        switch (geomType) {
            case 1:
                result = readWkbPoint(b, i);
                break;
            case 2:
                result = readWkbLineString(b, i);
                break;
            case 5:
                result = readWkbMultiLineString(b, i);
                break;
            default:
                throw new RuntimeException("Unsupported type " + geomType);
        }
        return result;
    }

    /**
     * Typed variants of wkb2Object that throw unless the record holds the expected type.
     */
    public static Node wkbPoint2Node(byte[] b) {
        int[] i = new int[]{0};
        int geomType = readWkbHeader(b, i);
        if (geomType != 1) {
            throw new RuntimeException("Wrong Type. POINT expected");
        }
        return readWkbPoint(b, i);
    }

    public static Way wkbLineString2Way(byte[] b) {
        int[] i = new int[]{0};
        int geomType = readWkbHeader(b, i);
        if (geomType != 2) {
            throw new RuntimeException("Wrong Type. LINESTRING expected");
        }
        return readWkbLineString(b, i);
    }

    public static Vector<Way> wkbMultiLineString2Ways(byte[] b) {
        int[] i = new int[]{0};
        int geomType = readWkbHeader(b, i);
        if (geomType != 5) {
            throw new RuntimeException("Wrong Type. MULTILINESTRING expected");
        }
        return readWkbMultiLineString(b, i);
    }

    public static byte[] wkbMultiLine2FirstLineString(byte[] b) {
        int[] i = new int[]{0};
        int geomType = readWkbHeader(b, i);
        if (geomType != 5) {
            throw new RuntimeException("Wrong Type. MULTILINESTRING expected");
        }
        // The line count is only checked for zero; lines after the first are never read.
        if (readInt(b, i) == 0) {
            throw new RuntimeException("MULTILINESTRING is empty");
        }
        // Offset of the inner linestring, so the copy includes its own header.
        int lineStringStart = i[0];
        geomType = readWkbHeader(b, i);
        if (geomType != 2) {
            throw new RuntimeException("Wrong SubType. LINESTRING expected");
        }
        int pointCount = readInt(b, i);
        // Header and count bytes already read, plus 16 per point; with an SRID header and 2 points
        // this is 13 + 32 = 45.
        int lineStringLen = (i[0] - lineStringStart) + (pointCount * 16);
        byte[] lineString = new byte[lineStringLen];
        System.arraycopy(b, lineStringStart, lineString, 0, lineStringLen);
        return lineString;
    }

    /**
     * Returns the 13-byte start of a multilinestring with count 0, ready for
     * wkbAddLineToMultiLineString.
     */
    public static byte[] wkbCreateEmptyMultiLineString() {
        int spatialRefId = 4326;
        int geomType = 5;// MULTILINESTRING
        int lineCount = 0;
        int[] i = new int[]{0};
        byte[] b = new byte[1 + 4 + 4 + 4];
        writeByte(b, (byte) 1, new int[]{i[0]});
        // Each write gets a fresh cursor array seeded from the running offset i, which is bumped
        // by hand to 1, 5 and 9 to match the bytes already written.
        writeInt(b, geomType | 0x20000000, new int[]{i[0] += 1});
        writeInt(b, spatialRefId, new int[]{i[0] += 4});
        writeInt(b, lineCount, new int[]{i[0] += 4});
        return b;
    }

    /**
     * Returns a new array and changes neither input. The line bytes are appended unchanged, so
     * they must form a complete linestring record with its own header for the multi reader to
     * accept them.
     */
    public static byte[] wkbAddLineToMultiLineString(byte[] multiLine, byte[] lineString) {
        // read
        int[] i = new int[]{0};
        int geomType = readWkbHeader(multiLine, i);
        if (geomType != 5) {
            throw new RuntimeException("Wrong Type. MULTILINESTRING expected");
        }
        // Position of the count int, where the header reader leaves the cursor; it is rewritten
        // after the copy.
        int lineCountPos = i[0];
        int lineCount = readInt(multiLine, i);

        // write
        int mlen = multiLine.length;
        int llen = lineString.length;
        int len = mlen + llen;

        byte[] result = new byte[len];
        System.arraycopy(multiLine, 0, result, 0, mlen);
        System.arraycopy(lineString, 0, result, mlen, llen);

        // update counter
        i[0] = lineCountPos;
        lineCount++;
        writeInt(result, lineCount, i);
        return result;
    }

    /**
     * Reads byte order, type and optional SRID, returns the type from the low 8 bits and leaves
     * the cursor on the first body byte. Byte order 0 is rejected, and so is any SRID other than
     * 4326 when the 0x20000000 flag is set; without the flag no SRID is read.
     */
    private static int readWkbHeader(byte[] b, int[] i) {
        byte order = readByte(b, i);
        if (order != 1) {
            throw new RuntimeException("Endian XDR not supported");
        }
        int subtype = readInt(b, i);
        boolean hasSRID = (subtype & 0x20000000) != 0;
        subtype &= 0xff;
        int srid = -1;

        if (hasSRID) {
            srid = readInt(b, i);
            if (srid != 4326) {
                throw new RuntimeException("SRID " + srid + " not supported");
            }
        }
        return subtype;
    }

    /**
     * Reads lon before lat, the order the writers use.
     */
    private static Node readWkbPoint(byte[] b, int[] i) {
        double lon = readDouble(b, i);
        double lat = readDouble(b, i);
        return new Node(lon, lat);
    }

    /**
     * The count int comes first, then 16 bytes per point.
     */
    private static Way readWkbLineString(byte[] b, int[] i) {
        int size = readInt(b, i);
        Way way = new Way();
        for (int j = 0; j < size; j++) {
            Node node = readWkbPoint(b, i);
            way.getNodeList().add(node);
        }
        return way;
    }

    /**
     * Each inner line starts with its own header, checked for type 2 before its points are read.
     */
    private static Vector<Way> readWkbMultiLineString(byte[] b, int[] i) {
        int size = readInt(b, i);
        Vector<Way> ways = new Vector<Way>();
        for (int j = 0; j < size; j++) {
            int subtype = readWkbHeader(b, i);
            // check
            if (subtype != 2) {
                throw new RuntimeException("Wrong inner Type. LINESTRING expected");
            }
            Way way = readWkbLineString(b, i);
            ways.add(way);
        }
        return ways;
    }

    // ----------------------------------------------------------------------------
    // low level byte encoders
    // ----------------------------------------------------------------------------

    private static void writeByte(byte[] data, byte value, int[] i) {
        data[i[0]++] = value;
    }

    /**
     * Least significant byte first, the reverse of Bits.putInt, to match byte order 1 in the
     * headers.
     */
    private static void writeInt(byte[] data, int value, int[] i) {
        writeByte(data, (byte) (value), i);
        writeByte(data, (byte) (value >>> 8), i);
        writeByte(data, (byte) (value >>> 16), i);
        writeByte(data, (byte) (value >>> 24), i);
    }

    private static void writeLong(byte[] data, long value, int[] i) {
        writeByte(data, (byte) (value), i);
        writeByte(data, (byte) (value >>> 8), i);
        writeByte(data, (byte) (value >>> 16), i);
        writeByte(data, (byte) (value >>> 24), i);
        writeByte(data, (byte) (value >>> 32), i);
        writeByte(data, (byte) (value >>> 40), i);
        writeByte(data, (byte) (value >>> 48), i);
        writeByte(data, (byte) (value >>> 56), i);
    }

    private static void writeDouble(byte[] data, double value, int[] i) {
        writeLong(data, Double.doubleToLongBits(value), i);
    }

    private static byte readByte(byte[] data, int[] i) {
        return data[i[0]++];
    }

    /**
     * Every byte is masked to 0..255 before shifting, so the sum rebuilds the exact bits, negative
     * values included.
     */
    private static int readInt(byte[] data, int[] i) {
        return 0
                + ((readByte(data, i) & 0xff) << 0)
                + ((readByte(data, i) & 0xff) << 8)
                + ((readByte(data, i) & 0xff) << 16)
                + ((readByte(data, i) & 0xff) << 24);
    }


    /**
     * Masks with a long so that shifts of 32 and above keep their bits.
     */
    private static long readLong(byte[] data, int[] i) {
        return 0L
                + ((readByte(data, i) & 0xffL) << 0)
                + ((readByte(data, i) & 0xffL) << 8)
                + ((readByte(data, i) & 0xffL) << 16)
                + ((readByte(data, i) & 0xffL) << 24)
                + ((readByte(data, i) & 0xffL) << 32)
                + ((readByte(data, i) & 0xffL) << 40)
                + ((readByte(data, i) & 0xffL) << 48)
                + ((readByte(data, i) & 0xffL) << 56);
    }

    private static double readDouble(byte[] data, int[] i) {
        return Double.longBitsToDouble(readLong(data, i));
    }

    // ----------------------------------------------------------------------------
    // Hex converter
    // ----------------------------------------------------------------------------

    public static String byteArray2HexString(byte[] bin) {
        int len = bin.length;
        char[] hexChar = new char[len * 2];
        for (int i = 0; i < len; i++) {
            // Two characters per byte, high nibble first; masking after the shift handles negative
            // bytes, so byte -1 gives F and F.
            hexChar[i * 2] = hexChars[(bin[i] >>> 4) & 0xf];
            hexChar[i * 2 + 1] = hexChars[bin[i] & 0xf];
        }
        return new String(hexChar);
    }

    /**
     * Decodes pairs of characters; an odd trailing character is dropped because the length is
     * halved by integer division.
     */
    public static byte[] hexString2ByteArray(String hex) {
        char[] hexChars = hex.toCharArray();
        byte[] bin = new byte[hexChars.length / 2];
        for (int i = 0; i < bin.length; i++) {
            int c1 = hexChars[i * 2];
            int c2 = hexChars[i * 2 + 1];
            // Letters are moved down by 7 so their low nibble gives the digit value: 'A' (0x41)
            // becomes 0x3A with low nibble 10, and 'a' (0x61) becomes 0x5A, also 10, so both cases
            // decode.
            if (c1 > 0x39) {
                c1 -= 7;
            }
            if (c2 > 0x39) {
                c2 -= 7;
            }
            bin[i] = (byte) (((c1 & 0xf) << 4) | (c2 & 0xf));
        }
        return bin;
    }

}
