/*
 * Encodes a vertex entry as ten bytes, vertex id at offset 0, a short count at 4 and a way index
 * at 6, using the same order in read and write.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Bits;

public class NativeVertexRecord implements NativeRecord {
	public static final short RECORD_SIZE = 10;
	public int vertexId, wayIdx;
	public short count;

	@Override
	public short getRecordSizeInBytes() {
		return RECORD_SIZE;
	}

	public NativeVertexRecord() {
	}

	public NativeVertexRecord(int vertexId, short count, int wayIdx) {
		this.vertexId = vertexId;
		this.count = count;
		this.wayIdx = wayIdx;
	}

	@Override
	public int compareTo(NativeRecord nr) {
		// Every pair of vertex records compares equal, so this type defines no sort order.
		return 0;
	}

	@Override
	public NativeRecord copy() {
		NativeVertexRecord nr = new NativeVertexRecord();
		nr.vertexId = this.vertexId;
		nr.count = this.count;
		nr.wayIdx = this.wayIdx;
		return nr;
	}

	@Override
	public String toString() {
		return "V" + vertexId + " -> 1W[" + wayIdx + "] #" + count;
	}

	@Override
	public NativeRecord read(byte[] buf, int ptr) {
		vertexId = Bits.getInt(buf, ptr);
		ptr += 4;
		// The two-byte count sits between the two ints, so the byte layout differs from the field
		// declaration order.
		count = Bits.getShort(buf, ptr);
		ptr += 2;
		wayIdx = Bits.getInt(buf, ptr);
		return this;
	}

	@Override
	public void write(byte[] buf, int ptr) throws Exception {
		Bits.putInt(buf, ptr, vertexId);
		ptr += 4;
		Bits.putShort(buf, ptr, count);
		ptr += 2;
		Bits.putInt(buf, ptr, wayIdx);
	}
}
