/*
 * Writes tiny sorted graphs record by record and routes on them with Jobs.route. One test checks
 * that turn restrictions follow the arrival that is actually chosen; the other routes on a graph
 * larger than one read buffer.
 */
package de.cm.osm.routing.sp;

import static de.cm.osm.routing.Jobs.route;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeFileCursor;
import de.cm.osm.routing.natives.NativeWayRecord;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RoutingTest {

	@TempDir
	Path dir;

	/** A sorted graph of way i+1 from vertex sources[i] to record targets[i], 1 km at 50 km/h, with the sentinel. */
	private File graph(int[] sources, int[] targets, byte[] ruleBits) throws Exception {
		File f = dir.resolve("g.2po").toFile();
		NativeCursor nc = new NativeFileCursor();
		nc.open(NativeWayRecord.class, f, true, NativeBuilder.HEADER_SIZE);
		nc.writeHeader(new byte[NativeBuilder.HEADER_SIZE]);
		for (int i = 0; i < sources.length; i++) {
			// The first record gets 10 where all others get 1, which makes way 1 the expensive
			// edge in cheaperArrivalBringsItsOwnTurnRestrictions.
			nc.write(new NativeWayRecord(i + 1, sources[i], 0, 0, targets[i], ruleBits[i], i == 0 ? 10f : 1f, (byte) 50));
		}
		// A record whose sourceId is Integer.MAX_VALUE ends the sorted graph.
		nc.write(new NativeWayRecord(0, Integer.MAX_VALUE, 0, 0, 0, (byte) 0, 0f, (byte) 0));
		nc.close();
		return f;
	}

	@Test
	void cheaperArrivalBringsItsOwnTurnRestrictions() throws Exception {
		// 1 -> 3 is long and forbids 3 -> 4; the shorter 1 -> 2 -> 3 does not
		File g = graph(new int[] { 1, 1, 2, 3, 4 }, new int[] { 3, 2, 3, 4, 0 }, new byte[] { 1, 0, 0, 0, 0 });

		// Ways 2, 3 and 4 cost 1 + 1 + 1 = 3 against 10 for way 1. Arriving at 3 by way 3
		// therefore brings no ban on 3 -> 4.
		assertEquals(Arrays.asList(2, 3, 4), route(g, 1, 4));
	}

	@Test
	void routesOnGraphLargerThanOneReadBuffer() throws Exception {
		// a ring of 200 vertices, 4,486 bytes
		int[] sources = new int[200];
		int[] targets = new int[200];
		for (int i = 0; i < 200; i++) {
			sources[i] = i + 1;
			targets[i] = (i + 1) % 200;
		}

		// Record i leads to record index i + 1, whose source is i + 2. From vertex 1 to 200 this
		// takes records 0 to 198: 199 ways.
		assertEquals(199, route(graph(sources, targets, new byte[200]), 1, 200).size());
	}
}
