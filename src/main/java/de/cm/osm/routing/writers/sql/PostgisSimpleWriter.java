/*
 * Writes routing edges as a PostGIS SQL script file instead of touching a database. doInit opens
 * the file named by getSqlPhase3File and writes a header that creates the tables for pid 0, or
 * drops their keys and indexes for any other pid. doWrite appends INSERT statements carrying hex
 * WKB geometry. doFinal adds keys and indexes, closes the file and prints psql command templates.
 * In directed-graph mode a second ids table maps each edge id to the id whose row holds its
 * geometry.
 */
package de.cm.osm.routing.writers.sql;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.converter.TopoWriter;
import de.cm.osm.routing.converter.VertexIdTracker;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class PostgisSimpleWriter implements TopoWriter {

	private String t_simple_ways;
	private String t_simple_ids;
	private File sqlFile;
	private OutputStream out;
	private Config config;
	private BoundingBox bbox;

	@Override
	public void doInit(BoundingBox bbox, Config config) {

		try {
			this.config = config;
			this.bbox = bbox;

			t_simple_ways = this.config.getPrefix() + "_simple_ways";
			t_simple_ids = this.config.getPrefix() + "_simple_ids";

			sqlFile = getSqlPhase3File(this.config.getDir(), this.config.getPrefix(), this.config.getPid());

			out = new FileOutputStream(sqlFile);
			writeSqlHeader();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public void doFinal() {

		writeSqlFooter();
	}


	@Override
	public void doWrite(Way way, int wayId, Node fromNode, Node toNode) {

		String sql = "INSERT INTO " + t_simple_ways + " " +
				"(id, priority, geom_way) VALUES (" +
				wayId + ", " + way.getPriority() + ", " +
				"'" + GeomConverter.way2WkbHex(way, true) + "'" +
				");\n";

		try {

			if (config.isDirectedGraph()) {

				// odd ids carry the geometry, even ids refer to their odd predecessor
				int ref = wayId;

				// Directed edges come in pairs: an odd id writes the geometry row and the
				// following even id only points back to it, e.g. 7 gives ways row 7 and ids row
				// (7,7), while 8 gives only ids row (8,7).
				if (wayId % 2 == 1) {
					out.write(sql.getBytes("UTF-8"));
				} else {
					ref -= 1;
				}

				sql = "INSERT INTO " + t_simple_ids + " " +
						"(id, ref) VALUES (" +
						wayId + ", " + ref + ");\n";

				out.write(sql.getBytes("UTF-8"));


			} else {
				out.write(sql.getBytes("UTF-8"));
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	private void writeSqlHeader() {

		try {
			String sql = "-- Created by  : " + VersionInfo.getName() + "\n" +
					"-- Version     : " + VersionInfo.getVersion() + "\n" +
					"-- Author (c)  : Jane Doe - info@maker.example\n" +
					"-- Date        : " + new Date().toString() + "\n" +
					"-- BoundingBox : " + bbox.toString() + "\n" +
					"\n";


			// For a nonzero pid the script appends to tables made by the pid 0 script, so it only
			// drops the key and indexes that the footer adds again.
			if (config.getPid() != 0) {

				sql += "ALTER TABLE " + t_simple_ways + " DROP CONSTRAINT pkey_" + t_simple_ways + ";\n" +
						"DROP INDEX idx_" + t_simple_ways + "_geom_way;\n" +
						"\n";

				if (config.isDirectedGraph()) {
					sql += "ALTER TABLE " + t_simple_ids + " DROP CONSTRAINT pkey_" + t_simple_ids + ";\n" +
							"DROP INDEX idx_" + t_simple_ids + "_ref;\n" +
							"\n";
				}

			} else {

				// The drop stays a SQL comment in the script; the footer prints DropGeometryTable
				// commands to run separately.
				sql += "-- SELECT DropGeometryTable('" + t_simple_ways + "');\n" +
						"\n" +
						"CREATE TABLE " + t_simple_ways + "(" +
						"id integer, priority integer" +
						");\n" +
						"SELECT AddGeometryColumn('" + t_simple_ways + "', 'geom_way', 4326, " +
						"'MULTILINESTRING', 2);\n" +

						"\n";


				if (config.isDirectedGraph()) {
					sql += "-- SELECT DropGeometryTable('" + t_simple_ids + "');\n" +
							"\n" +
							"CREATE TABLE " + t_simple_ids + "(" +
							"id integer, ref integer" +
							");\n" +
							"\n";
				}

			}

			out.write(sql.getBytes("UTF-8"));

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	private void writeSqlFooter() {

		String sql =
				"\nALTER TABLE " + t_simple_ways + " ADD CONSTRAINT pkey_" + t_simple_ways + " PRIMARY KEY(id);\n" +
						"CREATE INDEX idx_" + t_simple_ways + "_geom_way  ON " + t_simple_ways + " USING GIST (geom_way GIST_GEOMETRY_OPS);\n" +
						"\n";

		if (config.isDirectedGraph()) {

			sql +=
					"ALTER TABLE " + t_simple_ids + " ADD CONSTRAINT pkey_" + t_simple_ids + " PRIMARY KEY(id);\n" +
							"CREATE INDEX idx_" + t_simple_ids + "_ref ON " + t_simple_ids + "(ref);\n" +
							"\n";
		}

		try {
			out.write(sql.getBytes("UTF-8"));
			// The stream is closed here, so no doWrite may follow doFinal.
			out.close();

			System.out.println("PSQL-COMMANDLINE-TEMPLATES:");

			if (config.isDirectedGraph()) {
				sql = "SELECT DropGeometryTable('" + t_simple_ids + "');";
				System.out.println("psql -U postgres -q -1 -c \"" + sql + "\" -d [dbname]");
			}

			sql = "SELECT DropGeometryTable('" + t_simple_ways + "');";
			System.out.println("psql -U postgres -q -1 -c \"" + sql + "\" -d [dbname]");
			System.out.println("psql -U postgres -q -1 -f \"" + sqlFile.getAbsolutePath() + "\" -d [dbname]");

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}



	/**
	 * E.g. prefix "osm" and pid 2 give osm_p3_simple_2.sql inside dir.
	 */
	public static File getSqlPhase3File(File dir, String tableNamePrefix, int pid) {

		return new File(dir, tableNamePrefix + "_p3_simple_" + pid + ".sql");
	}


	/**
	 * The tile and shared hooks are empty; the script depends only on doInit, doWrite and doFinal.
	 */
	@Override
	public void doAfterWriteShared(VertexIdTracker vTracker) {


	}

	@Override
	public void doAfterWriteTile(VertexIdTracker vTracker) {


	}

	@Override
	public void doBeforeWriteShared() {


	}

	@Override
	public void doBeforeWriteTile(BoundingBox bbox) {


	}

}
