package de.cm.osm.routing.natives;

import static de.cm.osm.routing.Jobs.build;
import static de.cm.osm.routing.Jobs.convert;
import static de.cm.osm.routing.Jobs.resource;
import static de.cm.osm.routing.Jobs.route;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeBuilderTest {

	@TempDir
	static Path dir;
	static File graph;

	@BeforeAll
	static void convertAndBuildGrid() {
		// Static, so the grid is converted and built once for all tests.
		convert(dir, "prefix=hh", resource("grid.osm"));
		graph = build(dir, "hh");
	}

	@Test
	void buildsSortedGraphThatRoutesAroundTheRestriction() throws Exception {
		// 18 records and the sentinel
		assertEquals(NativeBuilder.HEADER_SIZE + 19 * NativeWayRecord.RECORD_SIZE, graph.length());
		// The builder's temporary directory must be gone after the build.
		assertEquals(false, new File(dir.toFile(), "nb_tmp").exists());

		// 1-4-5-6 on the faster primary row B is a right turn from way 104 into 102 at node 4
		assertEquals(Arrays.asList(1, 17, 7), route(graph, 1, 6));
	}

	@Test
	void targetWithoutOutgoingWaysIsNoVertexToContinueFrom() throws Exception {
		NativeCursor nc = new NativeMemoryCursor();
		nc.open(NativeWayRecord.class, graph, false, NativeBuilder.HEADER_SIZE);
		// Only the 18 real records are read; the end record at index 18 is not.
		for (int i = 0; i < 18; i++) {
			NativeWayRecord rec = (NativeWayRecord) nc.read(i);
			// way 11 is 8-9 of oneway row C, and no car way leaves vertex 9
			assertEquals(rec.wayId == 11, rec.targetWayIdx == -1, rec.toString());
		}
		// From vertex 7 the route must use ways 16 and 5.
		assertEquals(Arrays.asList(16, 5), route(graph, 7, 5));
	}
}
