/*
 * Encodes one directed edge as 22 bytes and orders edges by source vertex, then by length. The
 * byte layout puts km at offset 8, before zeroOne and targetWayIdx, which differs from the field
 * declaration order, so read and write must change together to keep existing files readable.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Bits;

public class NativeWayRecord implements NativeRecord {
	public static final short RECORD_SIZE = 22;
	public int wayId, sourceId, zeroOne, targetWayIdx;
	public byte ruleBits, kmh;
	public float km;

	@Override
	public short getRecordSizeInBytes() {
		return RECORD_SIZE;
	}

	public NativeWayRecord() {
	}

	public NativeWayRecord(int wayId, int sourceId, int targetId, int zeroOne, int targetWayIdx, byte ruleBits,
			float km, byte kmh) {
		this.wayId = wayId;
		this.sourceId = sourceId;
		this.zeroOne = zeroOne;
		this.targetWayIdx = targetWayIdx;
		this.ruleBits = ruleBits;
		this.km = km;
		this.kmh = kmh;
	}

	@Override
	public NativeRecord copy() {
		NativeWayRecord nr = new NativeWayRecord();
		nr.wayId = this.wayId;
		nr.sourceId = this.sourceId;
		nr.zeroOne = this.zeroOne;
		nr.targetWayIdx = this.targetWayIdx;
		nr.ruleBits = this.ruleBits;
		nr.km = this.km;
		nr.kmh = this.kmh;
		return nr;

	}

	@Override
	public int compareTo(NativeRecord nr) {
		NativeWayRecord nwr = (NativeWayRecord) nr;
		// Sorting by this order groups the edges of each source together, shortest first; e.g.
		// (source 5, 2.0 km), (5, 0.5), (3, 9.0) sort as (3, 9.0), (5, 0.5), (5, 2.0).
		if (sourceId > nwr.sourceId)
			return 1;
		else if (sourceId < nwr.sourceId)
			return -1;
		else if (km > nwr.km)
			return 1;
		else if (km < nwr.km)
			return -1;
		else
			return 0;
	}

	@Override
	public String toString() {
		return "W" + wayId + "  S" + sourceId + " -> TW1[" + targetWayIdx + "] $" + km + "|" + kmh;
	}

	@Override
	public NativeRecord read(byte[] buf, int ptr) {
		wayId = Bits.getInt(buf, ptr);
		sourceId = Bits.getInt(buf, ptr + 4);
		// Offsets: wayId 0, sourceId 4, km 8, zeroOne 12, targetWayIdx 16, ruleBits 20, kmh 21,
		// ending at 22, which equals RECORD_SIZE.
		km = Bits.getFloat(buf, ptr + 8);
		zeroOne = Bits.getInt(buf, ptr + 12);
		targetWayIdx = Bits.getInt(buf, ptr + 16);
		ruleBits = buf[ptr + 20];
		kmh = buf[ptr + 21];
		return this;
	}

	@Override
	public void write(byte[] buf, int ptr) throws Exception {
		Bits.putInt(buf, ptr, wayId);
		Bits.putInt(buf, ptr + 4, sourceId);
		Bits.putFloat(buf, ptr + 8, km);
		Bits.putInt(buf, ptr + 12, zeroOne);
		Bits.putInt(buf, ptr + 16, targetWayIdx);
		buf[ptr + 20] = ruleBits;
		buf[ptr + 21] = kmh;
	}

}
