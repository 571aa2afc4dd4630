/*
 * Encodes one turn rule as nine bytes, from-way id at offset 0, to-way id at 4 and the type byte
 * at 8, and orders rules by from-way id.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.statics.Bits;

public class NativeRuleRecord implements NativeRecord {
	public static final short RECORD_SIZE = 9;
	public int fromWayId, toWayId;
	public byte type;

	@Override
	public short getRecordSizeInBytes() {
		return RECORD_SIZE;
	}

	@Override
	public int compareTo(NativeRecord nr) {
		// Only fromWayId is compared, so rules with the same from-way but different targets or
		// types compare equal; another record type here throws ClassCastException.
		NativeRuleRecord nrr = (NativeRuleRecord) nr;
		if (fromWayId > nrr.fromWayId)
			return 1;
		else if (fromWayId < nrr.fromWayId)
			return -1;
		else
			return 0;
	}

	@Override
	public NativeRecord copy() {
		NativeRuleRecord nr = new NativeRuleRecord();
		nr.fromWayId = this.fromWayId;
		nr.toWayId = this.toWayId;
		nr.type = this.type;
		return nr;
	}

	@Override
	public NativeRecord read(byte[] buf, int ptr) {
		fromWayId = Bits.getInt(buf, ptr);
		ptr += 4;
		toWayId = Bits.getInt(buf, ptr);
		ptr += 4;
		type = buf[ptr];
		return this;
	}

	@Override
	public void write(byte[] buf, int ptr) throws Exception {
		Bits.putInt(buf, ptr, fromWayId);
		ptr += 4;
		Bits.putInt(buf, ptr, toWayId);
		ptr += 4;
		buf[ptr] = type;
	}

	@Override
	public String toString() {
		return fromWayId + "->" + toWayId + "=" + Restriction.type2String(type);
	}
}
