/*
 * Converts a grid file with two extra PostGIS writers, loads their SQL files into a local
 * database, builds the graph and starts the routing service on a free port, once for the whole
 * class. The tests then query the tables and the service over HTTP. The static directory and
 * service address are set in convertLoadBuildAndServe and read by every test, so that method must
 * finish first.
 */
package de.cm.osm.routing;

import static de.cm.osm.routing.Jobs.build;
import static de.cm.osm.routing.Jobs.config;
import static de.cm.osm.routing.Jobs.convert;
import static de.cm.osm.routing.Jobs.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cm.osm.routing.sp.Osm2poService;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the PostGIS database of scripts/setup-postgis.sh on localhost:5432.
 */
class PostgisTest {

	static final String DB = "db.connect=jdbc:postgresql://localhost:5432/routing";

	@TempDir
	static Path dir;
	static String service;

	@BeforeAll
	static void convertLoadBuildAndServe() throws Exception {
		convert(dir, "prefix=pg", resource("grid.osm"),
				"writer.3.class=de.cm.osm.routing.writers.sql.PostgisVertexWriter",
				"writer.4.class=de.cm.osm.routing.writers.sql.PostgisSimpleWriter");
		// Dropping the tables first lets the SQL files create them again on a database left over
		// from an earlier run.
		sql("DROP TABLE IF EXISTS pg_topo, pg_vtx, pg_simple_ways, pg_simple_ids");
		for (String file : new String[] { "pg_p3_topo_0.sql", "pg_p3_vtx_0.sql", "pg_p3_simple_0.sql" }) {
			sql(Files.readString(dir.resolve(file)));
		}
		File graph = build(dir, "pg");

		// Port 0 asks the system for any free port. The socket is closed at once so that the
		// service can bind the same port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		new Osm2poService().startService(config(dir, "cmd=serve", "prefix=pg", DB, "sp.service.port=" + port, graph.getPath()));
		service = "http://localhost:" + port + "/Osm2poService";
	}

	/**
	 * Each helper opens and closes its own connection, built from a config holding only the
	 * database setting.
	 */
	static void sql(String sql) throws Exception {
		Connection con = Utils.openDbConnection(config(dir, DB));
		con.createStatement().execute(sql);
		con.close();
	}

	/**
	 * Reads the first column of the first row, so the query must return a row, as count(*) always
	 * does.
	 */
	static int count(String sql) throws Exception {
		Connection con = Utils.openDbConnection(config(dir, DB));
		ResultSet rs = con.createStatement().executeQuery(sql);
		rs.next();
		int count = rs.getInt(1);
		con.close();
		return count;
	}

	/**
	 * Returns the whole response body as one string decoded with the platform default charset.
	 */
	static String get(String query) throws Exception {
		return new String(new URL(service + query).openStream().readAllBytes());
	}

	@Test
	void sqlFilesOfTheWritersLoad() throws Exception {
		assertEquals(18, count("SELECT count(*) FROM pg_topo WHERE ST_IsValid(geom_way)"));
		assertEquals(1, count("SELECT count(*) FROM pg_topo WHERE is_oneway AND source = 8 AND target = 9 AND reverse_cost = 1000000"));
		assertEquals(9, count("SELECT count(*) FROM pg_vtx WHERE numways > 0"));
		// directed pairs share the geometry of their odd id
		assertEquals(10, count("SELECT count(*) FROM pg_simple_ways"));
		assertEquals(18, count("SELECT count(*) FROM pg_simple_ids i JOIN pg_simple_ways w ON w.id = i.ref"));
	}

	@Test
	void databaseWriterFillsItsTable() throws Exception {
		// The prefix pd keeps this table apart from the pg tables loaded once for the class.
		convert(dir, "prefix=pd", "directed=false", DB, resource("grid.osm"),
				"writer.1.class=de.cm.osm.routing.writers.db.PostgisTopoWriter", "writer.2.class=");

		assertEquals(10, count("SELECT count(*) FROM pd_topo WHERE ST_SRID(geom_way) = 4326"));
		assertEquals(9, count("SELECT count(*) FROM pg_indexes WHERE tablename = 'pd_topo'"));
	}

	@Test
	void findsNearestVertices() throws Exception {
		assertEquals("{\"id\":1, \"lon\":9.9, \"lat\":53.5}", get("?cmd=fs&lat=53.5001&lon=9.9001"));
		assertEquals("{\"id\":8, \"lon\":9.91, \"lat\":53.52}", get("?cmd=ft&lat=53.5201&lon=9.9101"));
	}

	@Test
	void routesWithEveryStrategyAroundTheRestriction() throws Exception {
		// Strategies 1 to 3 must all yield the same coordinates; strategy 4 is answered as not
		// found in answersInvalidRequests.
		for (int strategy = 1; strategy <= 3; strategy++) {
			assertEquals("53.5,9.9, 53.51,9.9, 53.52,9.9, 53.52,9.91", get("?cmd=fr&source=1&target=8&strategy=" + strategy));
			assertEquals("53.5,9.9, 53.5,9.91, 53.51,9.91, 53.51,9.92", get("?cmd=fr&source=1&target=6&strategy=" + strategy));
		}
	}

	@Test
	void answersInvalidRequests() throws Exception {
		// Error answers start with '#' instead of carrying coordinates.
		assertEquals("#SourceVertexID and TargetVertexID must not be identical", get("?cmd=fr&source=1&target=1&strategy=1"));
		assertEquals("#Invalid Parameters", get("?cmd=fr&source=1&strategy=1"));
		assertEquals("#Strategy not found", get("?cmd=fr&source=1&target=8&strategy=4"));
	}

	@Test
	void servesThePage() throws Exception {
		String page = get("");
		assertTrue(page.contains("cmd=fs&lat=") && page.contains("cmd=ft&lat=") && page.contains("cmd=fr&source="), page);
	}
}
