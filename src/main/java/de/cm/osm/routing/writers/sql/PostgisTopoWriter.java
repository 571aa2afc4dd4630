/*
 * Turns each way segment into one SQL INSERT for a PostGIS table named prefix plus "_topo" and
 * streams the statements to a .sql file for each pid. doInit must run first: it reads rescueAfter,
 * createIndex and oneTransaction from the config properties, opens the output file and writes the
 * header. doWrite then appends rows, and doFinal writes the footer, closes the stream and prints
 * psql command templates. Pid 0 creates the table, while other pids drop the key and indexes that
 * the footer adds again. A nonzero rescueAfter switches to a separate rescue file that skips ways
 * up to that id.
 */
package de.cm.osm.routing.writers.sql;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.converter.TopoWriter;
import de.cm.osm.routing.converter.VertexIdTracker;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.Utils;
import de.cm.osm.routing.statics.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

public class PostgisTopoWriter implements TopoWriter {
  private String tableName;
  private File of;
  private OutputStream os;
  private Config config;
  private BoundingBox bbCrop;
  /**
   * Way id threshold read from the properties. 0 means a normal run; any other value changes the
   * file name, header, footer and which rows doWrite emits.
   */
  private int rescueAfter;
  /**
   * When false, the index statements go to a separate file and the console instead of the main
   * file.
   */
  private boolean createIndex;
  /**
   * Only changes the printed psql templates, where it adds the single-transaction flag -1.
   */
  private boolean oneTransaction;

  public void doInit(final BoundingBox pBbCrop, final Config pConfig) {
    try {
      config = pConfig;
      bbCrop = pBbCrop;
      // A missing property defaults to "0". A non-numeric value makes parseInt throw, which
      // surfaces as the RuntimeException below.
      rescueAfter = Integer.parseInt(config.getProps().getProperty("rescueAfter", "0"));
      createIndex = Boolean.parseBoolean(config.getProps().getProperty("createIndex", "true"));
      oneTransaction = Boolean.parseBoolean(config.getProps().getProperty("oneTransaction", "true"));
      tableName = config.getPrefix() + "_topo";
      if (rescueAfter == 0) {
        of = getSqlPhase3File(config.getDir(), config.getPrefix(), config.getPid());
      } else {
        of = getSqlPhase3RescueFile(config.getDir(), config.getPrefix(), config.getPid(), rescueAfter);
      }
      // FileOutputStream truncates any file of the same name, so rerunning with the same pid
      // overwrites the earlier output.
      os = new FileOutputStream(of);
      writeSqlHeader();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void doBeforeWriteShared() {
  }

  public void doAfterWriteShared(final VertexIdTracker pVertexIdTracker) {
  }

  public void doBeforeWriteTile(final BoundingBox pBbExt) {
  }

  public void doAfterWriteTile(final VertexIdTracker pVertexIdTracker) {
  }

  public void doWrite(final Way pW, final int pWayId, final Node pSourceNode, final Node pTargetNode) {
    // Rescue mode only emits ways with an id above the threshold; in a normal run 0 lets every
    // positive id through.
    if (pWayId <= rescueAfter) {
      return;
    }
    double km;
    double speed = pW.getSpeed();
    // Rounds to six decimals, e.g. 1.2345678 km becomes 1.234568.
    km = Math.round(pW.getLengthKm() * 1000000.0) / 1000000.0;
    // A speed of zero or below gets the fixed cost 1000000.0. Otherwise cost is km divided by kmh,
    // rounded to six decimals, e.g. 1.234568 / 50 = 0.02469136 becomes 0.024691.
    double cost = (speed <= 0) ? 1000000.0 : Math.round((km / speed) * 1000000.0) / 1000000.0;
    // The reverse direction of a one-way gets the same fixed cost of 1000000.0 as a zero-speed
    // way.
    double costReverse = (pW.isOneWay()) ? 1000000.0 : cost;
    Node n0 = pW.getNodeList().get(0);
    Node nx = pW.getNodeList().get(pW.getNodeList().size() - 1);
    // The node list needs at least two entries; with fewer, get(size - 2) throws
    // IndexOutOfBoundsException.
    Node n2 = pW.getNodeList().get(pW.getNodeList().size() - 2);
    // target_angle is computed from the way's second-to-last and last nodes.
    int angle = Utils.angleClockwise(n2, nx);
    String sqlTemplate = "INSERT INTO " + tableName + " " +
        "(id, pid, type_name, type_flags, osm_id, osm_name, " +
        "osm_source_id, osm_target_id, priority, " +
        "source, target, target_angle, x1, y1, x2, y2, " +
        "is_oneway, km, kmh, cost, reverse_cost, " +
        "geom_way, geom_source, geom_target) VALUES ";
    // Values must follow the column order of sqlTemplate. osm_source_id and osm_target_id come
    // from the way's first and last nodes through uint2Long, while source and target are the ids
    // of the passed-in vertex nodes.
    String sql = sqlTemplate + "(" + pWayId + ", " + config.getPid() + ", " +
        "'" + pW.getType() + "', " + pW.getFlags() + ", " +
        pW.getId() + ", " +
        "'" + escapeSQL(pW.getName()) + "', " +
        Utils.uint2Long(n0.getId()) + ", " + Utils.uint2Long(nx.getId()) + ", " +
        pW.getPriority() + ", " +
        pSourceNode.getId() + ", " + pTargetNode.getId() + ", " + angle + ", " +
        pSourceNode.getLon() + ", " + pSourceNode.getLat() + ", " + pTargetNode.getLon() + ", " + pTargetNode.getLat() + ", " +
        ((pW.isOneWay()) ? "true" : "false") + ", " +
        km + ", " +
        speed + ", " +
        cost + ", " + costReverse + ", " +
        "'" + GeomConverter.way2WkbHex(pW, true) + "', " +
        "'" + GeomConverter.node2WkbHex(pSourceNode) + "', " +
        "'" + GeomConverter.node2WkbHex(pTargetNode) + "'" +
        ");\n";
    try {
      os.write(sql.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void doFinal() {
    // Must be the last call, because writeSqlFooter closes the stream that doWrite uses.
    writeSqlFooter();
  }

  private void writeSqlHeader() {
    try {
      String header =
          "-- Created by  : " + VersionInfo.getName() + "\n" +
              "-- Version     : " + VersionInfo.getVersion() + "\n" +
              "-- Author (c)  : Jan Example - info@routing-tool.example\n" +
              "-- Date        : " + new Date().toString() + "\n" +
              "-- BoundingBox : " + bbCrop.toString() + "\n" +
              "\n";
      String sql;
      // Only a normal run writes table setup. The rescue header is just a marker comment, because
      // the table already exists from the earlier run.
      if (rescueAfter == 0) {
        if (config.getPid() == 0) {
          sql = header +
              "-- SELECT DropGeometryTable('" + tableName + "');\n\n" +
              "CREATE TABLE " + tableName + "(" +
              "id integer, pid integer, type_name character varying, type_flags integer, " +
              "osm_id integer, osm_name character varying, " +
              "osm_source_id bigint, osm_target_id bigint, " +
              "is_oneway boolean, priority integer, " +
              "source integer, target integer, " +
              "target_angle integer, " +
              "x1 double precision, y1 double precision, x2 double precision, y2 double precision, " +
              "km double precision, kmh double precision, cost double precision, reverse_cost double precision" +
              ");\n" +
              "SELECT AddGeometryColumn('" + tableName + "', 'geom_way', 4326, 'MULTILINESTRING', 2);\n" +
              "SELECT AddGeometryColumn('" + tableName + "', 'geom_source', 4326, 'POINT', 2);\n" +
              "SELECT AddGeometryColumn('" + tableName + "', 'geom_target', 4326, 'POINT', 2);\n" +
              "\n";
        } else {
          // Non-zero pids append to the table that pid 0 created. They drop the primary key and
          // every index here, and the footer of this file adds them back after the inserts.
          sql = header +
              "ALTER TABLE " + tableName + " DROP CONSTRAINT pkey_" + tableName + ";\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_priority;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_source;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_target;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_geom_way;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_geom_source;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_geom_target;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_type_name;\n" +
              "DROP INDEX IF EXISTS idx_" + tableName + "_osm_name;\n" +
              "\n";
        }
      } else {
        sql = header + "-- RESCUE AFTER WAY ID " + rescueAfter + "\n\n";
      }
      os.write(sql.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void writeSqlFooter() {
    final String LF = "\n";
    final String constraints =
        LF +
            "ALTER TABLE " + tableName + " ADD CONSTRAINT pkey_" + tableName + " PRIMARY KEY(id);" + LF;
    final String index =
        "CREATE INDEX idx_" + tableName + "_priority ON " + tableName + "(priority);" + LF +
            "CREATE INDEX idx_" + tableName + "_source ON " + tableName + "(source);" + LF +
            "CREATE INDEX idx_" + tableName + "_target ON " + tableName + "(target);" + LF +
            "CREATE INDEX idx_" + tableName + "_geom_way  ON " + tableName + " USING GIST (geom_way GIST_GEOMETRY_OPS);" + LF +
            "CREATE INDEX idx_" + tableName + "_geom_source  ON " + tableName + " USING GIST (geom_source GIST_GEOMETRY_OPS);" + LF +
            "CREATE INDEX idx_" + tableName + "_geom_target  ON " + tableName + " USING GIST (geom_target GIST_GEOMETRY_OPS);" + LF +
            "CREATE INDEX idx_" + tableName + "_type_name ON " + tableName + " (type_name);" + LF +
            "CREATE INDEX idx_" + tableName + "_osm_name ON " + tableName + " (osm_name);" + LF;
    try {
      String sql0 = constraints;
      // The index statements are always built. They are either appended to the footer text or
      // written to the index file.
      if (createIndex) {
        sql0 += index;
      } else {
        // The index file name has no pid, so every run with createIndex false overwrites the same
        // file.
        File sqlIndex = getSqlPhase3IndexFile(config.getDir(), config.getPrefix());
        OutputStream osIndex = new FileOutputStream(sqlIndex);
        osIndex.write(index.getBytes("UTF-8"));
        osIndex.close();
        System.out.println("SKIPPING Index Creation. Here are the missing parts:");
        System.out.println(index);
        System.out.println("Hint: These lines are also written to " + sqlIndex.getName());
      }
      // A rescue file gets neither the constraint nor the index statements, although the index
      // file above is still written when createIndex is false.
      if (rescueAfter == 0) {
        os.write(sql0.getBytes("UTF-8"));
      }
      os.close();
      // psql's -1 option runs the whole file as a single transaction.
      String oneT = (oneTransaction) ? "-1 " : "";
      System.out.println("PSQL-COMMANDLINE-TEMPLATES:");
      String drop = "SELECT DropGeometryTable('" + tableName + "');";
      System.out.println("psql -U postgres -q " + oneT + "-c \"" + drop + "\" -d [dbname]");
      System.out.println("psql -U postgres -q " + oneT + "-f \"" + of.getAbsolutePath() + "\" -d [dbname]");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private String escapeSQL(String str) {
    // Doubles single quotes so they stay inside the SQL literal, and turns each backslash into a
    // slash. A null name throws NullPointerException.
    return str.replaceAll("'", "''").replaceAll("\\\\", "/");
  }

  public static File getSqlPhase3File(final File pDir, final String pPrefix, final int pPid) {
    // For example, prefix "de" and pid 3 give de_p3_topo_3.sql.
    return new File(pDir, pPrefix + "_p3_topo_" + pPid + ".sql");
  }

  public static File getSqlPhase3RescueFile(final File pDir, final String pPrefix, final int pPid, final int pRescueAfter) {
    // For example, prefix "de", pid 3 and rescueAfter 500 give de_p3_topo_rescue_500_3.sql.
    return new File(pDir, pPrefix + "_p3_topo_rescue_" + pRescueAfter + "_" + pPid + ".sql");
  }

  public static File getSqlPhase3IndexFile(final File pDir, final String pPrefix) {
    return new File(pDir, pPrefix + "_p3_topo_index.sql");
  }

}
