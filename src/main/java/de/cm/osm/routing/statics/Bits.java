/*
 * Reads and writes shorts, ints, floats and longs at offset i of a byte array, with the most
 * significant byte at d[i]; each get reverses the matching put, and floats are carried as their
 * raw int bits.
 */
package de.cm.osm.routing.statics;

/**
 * Big-endian encoding of primitive values into byte arrays.
 */
public class Bits {

    private Bits() {
    }


    public static short getShort(byte[] d, int i) {
        // Only the low byte is masked, so the sign comes from d[i]: bytes FF FE give 254 + (-1 <<
        // 8) = -2.
        return (short) (((d[i + 1] & 0xff) << 0) + (d[i + 0] << 8));
    }

    public static int getInt(byte[] d, int i) {
        return ((d[i + 3] & 0xff) << 0) + ((d[i + 2] & 0xff) << 8) + ((d[i + 1] & 0xff) << 16) + (d[i + 0] << 24);
    }

    public static float getFloat(byte[] d, int i) {
        return Float.intBitsToFloat(getInt(d, i));
    }

    public static long getLong(byte[] d, int i) {
        // Every byte is widened to long before shifting, because an int shift by 32 or more would
        // wrap its distance.
        return ((d[i + 7] & 0xffL) << 0) + ((d[i + 6] & 0xffL) << 8) + ((d[i + 5] & 0xffL) << 16) + ((d[i + 4] & 0xffL) << 24)
                + ((d[i + 3] & 0xffL) << 32) + ((d[i + 2] & 0xffL) << 40) + ((d[i + 1] & 0xffL) << 48) + ((long) d[i + 0] << 56);
    }

    public static void putShort(byte[] d, int i, short v) {
        // An unsigned shift followed by a byte cast keeps only the low 8 bits of each shifted
        // value.
        d[i + 1] = (byte) (v >>> 0);
        d[i + 0] = (byte) (v >>> 8);
    }

    public static void putInt(byte[] d, int i, int v) {
        d[i + 3] = (byte) (v >>> 0);
        d[i + 2] = (byte) (v >>> 8);
        d[i + 1] = (byte) (v >>> 16);
        d[i + 0] = (byte) (v >>> 24);
    }

    public static void putFloat(byte[] d, int i, float v) {
        putInt(d, i, Float.floatToIntBits(v));
    }

    public static void putLong(byte[] d, int i, long v) {
        d[i + 7] = (byte) (v >>> 0);
        d[i + 6] = (byte) (v >>> 8);
        d[i + 5] = (byte) (v >>> 16);
        d[i + 4] = (byte) (v >>> 24);
        d[i + 3] = (byte) (v >>> 32);
        d[i + 2] = (byte) (v >>> 40);
        d[i + 1] = (byte) (v >>> 48);
        d[i + 0] = (byte) (v >>> 56);
    }
}
