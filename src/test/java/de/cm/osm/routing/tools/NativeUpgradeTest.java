/*
 * Writes graphs in the older layout, with a 64-byte header holding 7 at offset 4, and runs the two
 * upgrade tools on them. It reads the produced files back and checks the header, the record count
 * and the zeroOne fields. Missing input must make both tools throw.
 */
package de.cm.osm.routing.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeFileCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeUpgradeTest {

	@TempDir
	Path dir;

	/** A 2.4/2.5 graph: header with one pid offset, and records with the given zeroOnes. */
	private File graph(int... zeroOnes) throws Exception {
		File f = dir.resolve("old.2po").toFile();
		NativeCursor nc = new NativeFileCursor();
		nc.open(NativeWayRecord.class, f, true, 64);
		byte[] header = new byte[64];
		Bits.putInt(header, 4, 7);
		nc.writeHeader(header);
		for (int i = 0; i < zeroOnes.length; i++) {
			nc.write(new NativeWayRecord(i + 1, 1, 0, zeroOnes[i], -1, (byte) 0, 0.5f, (byte) 30));
		}
		nc.close();
		return f;
	}

	private NativeCursor open(File f) throws Exception {
		NativeCursor nc = new NativeFileCursor();
		nc.open(NativeWayRecord.class, f, false, 64);
		return nc;
	}

	@Test
	void upgrade24To25MovesFlagsAboveTheInverseOnewayBit() throws Exception {
		int cell = ZeroOne.create(53.5f, 9.9f, 2);
		// The first record carries flag bits and the second none. After the upgrade the first
		// reads back flags 0b0101 with the inverse-oneway bit clear, and its lat, lon and priority
		// still equal cell; the second is unchanged.
		NativeUpgrade_2_4_to_2_5.main(new String[] { graph(cell | (0b00101 << 27), cell).getPath() });

		NativeCursor nc = open(dir.resolve("old.2po_2.5_upgrade.2po").toFile());
		assertEquals(7, Bits.getInt(nc.readHeader(), 4));
		assertEquals(2, nc.getRecordCount());
		// read() with no index moves on to the next record, so the two reads here return records 0
		// and 1.
		int zo = ((NativeWayRecord) nc.read()).zeroOne;
		assertEquals(0b0101, ZeroOne.getFlags(zo));
		assertEquals(false, ZeroOne.getInverseOneWayFlag(zo));
		assertEquals(cell, ZeroOne.getLatLonPrio(zo));
		assertEquals(cell, ((NativeWayRecord) nc.read()).zeroOne);
		nc.close();
	}

	@Test
	void upgrade25To26AppendsTerminatingRecord() throws Exception {
		int cell = ZeroOne.create(53.5f, 9.9f, 2);
		NativeUpgrade_2_5_to_2_6.main(new String[] { graph(cell, cell).getPath() });

		NativeCursor nc = open(dir.resolve("old.2po_2.6_upgrade.2po").toFile());
		assertEquals(7, Bits.getInt(nc.readHeader(), 4));
		// Two written records plus the appended terminating record give 3. After read(1), read()
		// returns index 2, that terminating record.
		assertEquals(3, nc.getRecordCount());
		assertEquals(2, ((NativeWayRecord) nc.read(1)).wayId);
		assertEquals(Integer.MAX_VALUE, ((NativeWayRecord) nc.read()).sourceId);
		nc.close();
	}

	@Test
	void upgradesFailOnMissingInput() {
		String missing = dir.resolve("missing.2po").toString();
		// Each tool must throw a RuntimeException rather than write an output file for the missing
		// input.
		assertThrows(RuntimeException.class, () -> NativeUpgrade_2_4_to_2_5.main(new String[] { missing }));
		assertThrows(RuntimeException.class, () -> NativeUpgrade_2_5_to_2_6.main(new String[] { missing }));
	}
}
