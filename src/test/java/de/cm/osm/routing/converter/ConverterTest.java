package de.cm.osm.routing.converter;

import static de.cm.osm.routing.Jobs.convert;
import static de.cm.osm.routing.Jobs.resource;
import static de.cm.osm.routing.Jobs.sqlRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
}
