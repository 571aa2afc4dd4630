/*
 * Converts small OSM files in a fresh temp directory per test and checks the written SQL rows,
 * native files and side files. Further tests cover tile sizes that snap below zero, partitions
 * that share border vertices, reuse of the phase 1 processor, and speed resolution from tags. Rows
 * come from sqlRows and are read by column index.
 */
package de.cm.osm.routing.converter;

import static de.cm.osm.routing.Jobs.config;
import static de.cm.osm.routing.Jobs.convert;
import static de.cm.osm.routing.Jobs.resource;
import static de.cm.osm.routing.Jobs.sqlRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConverterTest {

	@TempDir
	Path dir;

	@Test
	void convertsGridIntoDirectedTopologyWithOneways() throws Exception {
		convert(dir, "prefix=hh", resource("grid.osm"));

		// Column 4 must never be 106, and exactly two rows carry 103. In those two rows column 9
		// is below column 10 and column 20 is 1000000.0.
		List<String[]> rows = sqlRows(dir.resolve("hh_p3_topo_0.sql"));
		// 10 segments both ways, less the two reverse edges of oneway row C; the footway is dropped
		assertEquals(18, rows.size());
		int rowC = 0;
		for (String[] row : rows) {
			assertTrue(!"106".equals(row[4]));
			if ("103".equals(row[4])) {
				rowC++;
				assertTrue(Integer.parseInt(row[9]) < Integer.parseInt(row[10]), "row C only forward");
				assertEquals("1000000.0", row[20]);
			}
		}
		assertEquals(2, rowC);
		assertTrue(dir.resolve("hh_p3_topo_0.nat").toFile().length() > 6);
		assertEquals(1 + 9, dir.resolve("hh_p3_rules_0.nat").toFile().length());
	}

	@Test
	void convertsFileWithoutRelations() throws Exception {
		convert(dir, "prefix=st", resource("streets.osm"));

		assertEquals(8, sqlRows(dir.resolve("st_p3_topo_0.sql")).size());
	}

	@Test
	void partitionedConversionKeepsPositionOfBorderVertices() throws Exception {
		// Both runs share the prefix and directory. The second, with pid 1 and merge=0, runs after
		// pid 0 has written its output, and all its rows must lie east of lon 10 and north of lat
		// 53.5.
		convert(dir, "prefix=pa", "crop=53,9,54,10", "pid=0", resource("streets.osm"));
		convert(dir, "prefix=pa", "crop=53,10,54,11", "pid=1", "merge=0", resource("streets.osm"));

		List<String[]> rows = sqlRows(dir.resolve("pa_p3_topo_1.sql"));
		assertEquals(6, rows.size());
		for (String[] row : rows) {
			// x1, y1, x2, y2 of edges east of lon 10, some starting at a border vertex of pid 0
			assertTrue(Double.parseDouble(row[12]) >= 10.0 && Double.parseDouble(row[14]) >= 10.0, String.join(", ", row));
			assertTrue(Double.parseDouble(row[13]) >= 53.5 && Double.parseDouble(row[15]) >= 53.5, String.join(", ", row));
		}
	}

	@Test
	void partitionWithTopBitSetPublishesItsBorderVertices() throws Exception {
		convert(dir, "prefix=pa", "crop=53,9,54,10", "pid=8", resource("streets.osm"));

		// The merge info of pid 8 must list a vertex whose id starts with -2147483, that is, a
		// negative id near Integer.MIN_VALUE.
		assertTrue(Files.readString(dir.resolve("pa_p3_merge_info_8.xml")).contains("<vertex id='-2147483"));
	}

	@Test
	void tilesAreTileSizeWideAndSnapDownBelowZero() throws Exception {
		// tiles one degree high and two wide
		convert(dir, "prefix=hx", "tileSize=1x2", resource("grid.osm"));
		assertEquals(18, sqlRows(dir.resolve("hx_p3_topo_0.sql")).size());

		// node 1 on the corner -3,-3 lies in the tile -4..-2, and the crop snaps to that tile alone
		Path south = dir.resolve("south.osm");
		Files.writeString(south, "<osm>"
				+ "<node id='1' lat='-3' lon='-3'/><node id='2' lat='-3.01' lon='-3'/><node id='3' lat='-3.01' lon='-3.01'/>"
				+ "<node id='4' lat='-1.5' lon='-1.5'/><node id='5' lat='-1.5' lon='-1.49'/>"
				+ "<way id='11'><nd ref='1'/><nd ref='2'/><nd ref='3'/><tag k='highway' v='residential'/></way>"
				+ "<way id='12'><nd ref='4'/><nd ref='5'/><tag k='highway' v='residential'/></way></osm>");
		// Way 12 at -1.5 lies outside the snapped tile -4..-2, so only nodes of way 11 can give
		// the two rows.
		convert(dir, "prefix=so", "tileSize=2x2", "tileBuffer=0", "crop=-4,-4,-3,-3", south.toString());
		assertEquals(2, sqlRows(dir.resolve("so_p3_topo_0.sql")).size());
		assertEquals(false, dir.resolve("so_p1_nodes_S002_W002.xml").toFile().exists());
	}

	@Test
	void reusedPhaseOneProcessorParsesAgain() throws Exception {
		// reset is called between the two runs. The second run must still write a complete ways
		// file ending in </osm>.
		P1Processor p1 = new P1Processor(config(dir, "prefix=hh", resource("grid.osm")));
		p1.run();
		p1.reset();
		p1.run();

		assertTrue(Files.readString(dir.resolve("hh_p1_ways_unresolved_0.xml")).contains("</osm>"));
	}

	@Test
	void speedFollowsTheBetterMainTagUnlessMaxspeedIsGiven() throws Exception {
		// The resolver comes from a config with default settings, and onReset clears it before
		// each set of tags. Of two highway tags, primary wins over residential, giving 70. When
		// maxspeed 50 is given, it overrides the speed of the type.
		TagResolver resolver = config(dir).getTagResolverClass();
		resolver.onReset();
		resolver.onTag("highway", "residential");
		resolver.onTag("highway", "primary");
		assertEquals("primary", resolver.getType());
		assertEquals(70, resolver.getSpeed());

		resolver.onReset();
		resolver.onTag("maxspeed", "50");
		resolver.onTag("highway", "residential");
		resolver.onTag("highway", "primary");
		assertEquals(50, resolver.getSpeed());
	}
}
