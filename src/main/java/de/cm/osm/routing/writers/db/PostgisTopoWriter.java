/*
 * Loads routing edges straight into a PostGIS table over JDBC. doInit opens the connection with
 * autocommit off, then either recreates the table or, for a nonzero pid, drops its key and indexes
 * so more rows can be appended, and finally prepares one insert statement. doWrite binds and
 * executes one row per edge. doFinal rebuilds the key and indexes, commits and closes the
 * connection, so the three must be called in that order. With oneTransaction false each statement
 * commits at once; otherwise all work commits together in doFinal.
 */
package de.cm.osm.routing.writers.db;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.converter.TopoWriter;
import de.cm.osm.routing.converter.VertexIdTracker;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class PostgisTopoWriter implements TopoWriter {

	private String t_topo;
	private Connection con;
	private PreparedStatement pstm;
	private Config config;
	boolean oneTransaction;

	@Override
	public void doInit(BoundingBox bbox, Config config) {

		try {
			this.config = config;
			// Only a case-insensitive "true" keeps the single transaction; any other value turns
			// on per-statement commits.
			oneTransaction = Boolean.parseBoolean(config.getProps().getProperty("oneTransaction", "true"));
			t_topo = config.getPrefix() + "_topo";
			con = Utils.openDbConnection(config);
			con.setAutoCommit(false);
			createTable();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void createTable() {

		String SQL = null;

		// A nonzero pid appends to a table made by an earlier run with pid 0, so its key and
		// indexes are dropped and the rows load without them; doFinal builds them again.
		if (config.getPid() != 0) {

			SQL = "ALTER TABLE " + t_topo + " " +
					"DROP CONSTRAINT pkey_" + t_topo + ";\n" +
					"DROP INDEX idx_" + t_topo + "_priority;\n" +
					"DROP INDEX idx_" + t_topo + "_source;\n" +
					"DROP INDEX idx_" + t_topo + "_target;\n" +
					"DROP INDEX idx_" + t_topo + "_geom_way;\n" +
					"DROP INDEX idx_" + t_topo + "_geom_source;\n" +
					"DROP INDEX idx_" + t_topo + "_geom_target;\n" +
					"DROP INDEX idx_" + t_topo + "_type_name;\n" +
					"DROP INDEX idx_" + t_topo + "_osm_name;\n";

		} else {
			// Pid 0 starts over: the table is dropped if present and recreated, and its three
			// geometry columns are added by AddGeometryColumn with SRID 4326 and two dimensions.
			SQL = "DROP TABLE IF EXISTS " + t_topo + ";\n" +
					"CREATE TABLE " + t_topo + "(" +
					"id integer, pid integer, type_name character varying, type_flags integer, " +
					"osm_id integer, osm_name character varying, " +
					"osm_source_id bigint, osm_target_id bigint, " +
					"is_oneway boolean, priority integer, " +
					"source integer, target integer, target_angle integer, " +
					"x1 double precision, y1 double precision, x2 double precision, y2 double precision, " +
					"km double precision, kmh double precision, cost double precision, reverse_cost double precision);\n" +
					"SELECT AddGeometryColumn('" + t_topo + "', 'geom_way', 4326, 'MULTILINESTRING', 2);\n" +
					"SELECT AddGeometryColumn('" + t_topo + "', 'geom_source', 4326, 'POINT', 2);\n" +
					"SELECT AddGeometryColumn('" + t_topo + "', 'geom_target', 4326, 'POINT', 2);";

		}

		System.out.println(SQL);
		try {
			con.createStatement().execute(SQL);
			if (!oneTransaction) {
				con.commit();
			}
			// The 24 placeholders follow this column list, not the table's column order, and the
			// indexes bound in doWrite must match it.
			SQL = "INSERT INTO " + t_topo + " " +
					"(id, pid, type_name, type_flags, osm_id, osm_name, " +
					"osm_source_id, osm_target_id, priority, " +
					"source, target, target_angle, x1, y1, x2, y2, " +
					"is_oneway, km, kmh, cost, reverse_cost, " +
					"geom_way, geom_source, geom_target) VALUES " +
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";


			pstm = con.prepareStatement(SQL);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public void doWrite(Way way, int wayId, Node fromNode, Node toNode) {

		double kmh = way.getSpeed();
		double len = Math.round(way.getLengthKm() * 1000000) / 1000000.0;
		// Cost is travel time in hours rounded to six decimals, e.g. 2.5 km at 50 km/h gives 0.05;
		// a zero or negative speed gets 1000000 in place of a division.
		double cost = kmh <= 0 ? 1000000 : Math.round(len / kmh * 1000000) / 1000000.0;
		// One-way edges get 1000000 as reverse cost, the same value used for a non-positive speed.
		double reverseCost = way.isOneWay() ? 1000000 : cost;
		Node firstNode = way.getNodeList().get(0);
		Node lastNode = way.getNodeList().get(way.getNodeList().size() - 1);
		// The angle comes from the last segment, second-to-last node to last node, so the node
		// list needs at least two entries.
		int targetAngle = Utils.angleClockwise(way.getNodeList().get(way.getNodeList().size() - 2), lastNode);

		try {
			pstm.setInt(1, wayId);
			pstm.setInt(2, config.getPid());
			pstm.setString(3, way.getType());
			pstm.setInt(4, way.getFlags());
			pstm.setInt(5, way.getId());
			pstm.setString(6, way.getName());

			// The osm ids are taken from the way's own end nodes and go through Utils.uint2Long
			// into bigint columns, while source and target below use the ids of the passed from
			// and to nodes.
			pstm.setLong(7, Utils.uint2Long(firstNode.getId()));
			pstm.setLong(8, Utils.uint2Long(lastNode.getId()));

			pstm.setInt(9, way.getPriority());
			pstm.setInt(10, fromNode.getId());
			pstm.setInt(11, toNode.getId());
			pstm.setInt(12, targetAngle);
			pstm.setDouble(13, fromNode.getLon());
			pstm.setDouble(14, fromNode.getLat());
			pstm.setDouble(15, toNode.getLon());

			pstm.setDouble(16, toNode.getLat());
			pstm.setBoolean(17, way.isOneWay());
			pstm.setDouble(18, len);
			pstm.setDouble(19, kmh);
			pstm.setDouble(20, cost);
			pstm.setDouble(21, reverseCost);

			pstm.setBytes(22, GeomConverter.way2Wkb(way, true));
			pstm.setBytes(23, GeomConverter.node2Wkb(fromNode));
			pstm.setBytes(24, GeomConverter.node2Wkb(toNode));
			pstm.execute();

			if (!oneTransaction) {
				con.commit();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	@Override
	public void doFinal() {

		// Builds, after all rows are in, the key and indexes that createTable dropped for a
		// nonzero pid or never made for pid 0.
		String SQL = "ALTER TABLE " + t_topo + " ADD CONSTRAINT pkey_" + t_topo + " PRIMARY KEY(id);\n" +
				"CREATE INDEX idx_" + t_topo + "_priority ON " + t_topo + "(priority);\n" +
				"CREATE INDEX idx_" + t_topo + "_source ON " + t_topo + "(source);\n" +
				"CREATE INDEX idx_" + t_topo + "_target ON " + t_topo + "(target);\n" +
				"CREATE INDEX idx_" + t_topo + "_geom_way  ON " + t_topo + " USING GIST (geom_way GIST_GEOMETRY_OPS);\n" +
				"CREATE INDEX idx_" + t_topo + "_geom_source  ON " + t_topo + " USING GIST (geom_source GIST_GEOMETRY_OPS);\n" +
				"CREATE INDEX idx_" + t_topo + "_geom_target  ON " + t_topo + " USING GIST (geom_target GIST_GEOMETRY_OPS);\n" +
				"CREATE INDEX idx_" + t_topo + "_type_name ON " + t_topo + " (type_name);\n" +
				"CREATE INDEX idx_" + t_topo + "_osm_name ON " + t_topo + " (osm_name);";

		try {
			System.out.println(SQL);
			con.createStatement().execute(SQL);
			// This commit runs in both modes, so with oneTransaction true it is the only one and
			// makes the table, the rows and the indexes visible together.
			con.commit();
			con.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}




	/**
	 * The tile and shared hooks do nothing here; rows reach the table only through doWrite.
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
