/*
 * Converts and builds a 7x7 street grid, runs NativeZoBuilder on the result and checks the
 * overview written under prefix Q. It must have 16 cell vertices and 48 ways, with no loops or
 * repeated pairs, and must be routable once built itself. A second test checks that a missing
 * graph file prints the usage text and writes nothing.
 */
package de.cm.osm.routing.natives;

import static de.cm.osm.routing.Jobs.build;
import static de.cm.osm.routing.Jobs.config;
import static de.cm.osm.routing.Jobs.convert;
import static de.cm.osm.routing.Jobs.resource;
import static de.cm.osm.routing.Jobs.route;
import static de.cm.osm.routing.Jobs.sqlRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeZoBuilderTest {

	@TempDir
	Path dir;

	@Test
	void buildsRoutableOverviewOfGrid() throws Exception {
		// 7x7 streets 0.05 degrees apart fall into 4x4 cells of 0.1 degrees
		convert(dir, "prefix=g7", resource("grid7.osm"));
		build(dir, "g7");
		NativeZoBuilder.build(config(dir, "cmd=buildzo", "prefix=Q", dir.resolve("g7.2po").toString()));

		List<String[]> rows = sqlRows(dir.resolve("Q_p3_topo_0.sql"));
		// In a 4x4 grid of cells, 12 horizontal and 12 vertical neighbour pairs give 24, and each
		// is written in both directions: 48.
		assertEquals(48, rows.size());
		Set<String> vertices = new HashSet<String>();
		Set<String> pairs = new HashSet<String>();
		for (String[] row : rows) {
			vertices.add(row[9]);
			assertTrue(pairs.add(row[9] + "-" + row[10]));
			assertFalse(row[9].equals(row[10]));
		}
		assertEquals(16, vertices.size());

		// the overview is itself a routable graph: corner cell to corner cell in 6 steps
		assertEquals(6, route(build(dir, "Q"), 1, 16).size());
	}

	@Test
	void reportsUsageWithoutGraphFile() {
		// System.err is restored in finally so later tests keep the real stream even if build
		// throws.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out));
		try {
			NativeZoBuilder.build(config(dir, "cmd=buildzo", "prefix=Q"));
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString().contains("cmd=buildzo [prefix=...] <path/*.2po>"));
		// The empty file list throws before any writer is initialised, so no SQL file is created.
		assertFalse(dir.resolve("Q_p3_topo_0.sql").toFile().exists());
	}
}
