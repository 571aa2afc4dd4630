/*
 * Writes the vertices gathered by a VertexIdTracker as INSERT statements for a PostGIS table named
 * prefix plus "_vtx", into a .sql file for each pid. doInit opens the file and writes the header,
 * which creates the table for pid 0 and otherwise drops its key and geometry index. After each
 * tile, the tracker's current map is written as non-boundary rows. doAfterWriteShared then writes
 * the boundary map, the footer that adds the key and index back and, for nonzero pids, numways
 * updates. doFinal closes the stream, so it must come last; doWrite ignores ways.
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
import java.util.Iterator;
import java.util.Map;

public class PostgisVertexWriter implements TopoWriter {
  private String tableName;
  private File of;
  private OutputStream os;
  private Config config;
  private BoundingBox bbCrop;

  public static File getSqlPhase3File(final File pDir, final String pPrefix, final int pPid) {
    return new File(pDir, pPrefix + "_p3_vtx_" + pPid + ".sql");
  }

  public void doInit(final BoundingBox pBbCrop, final Config pConfig) {
    try {
      bbCrop = pBbCrop;
      config = pConfig;
      tableName = config.getPrefix() + "_vtx";
      of = getSqlPhase3File(config.getDir(), config.getPrefix(), config.getPid());
      os = new FileOutputStream(of);
      writeSqlHeader();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void doBeforeWriteShared() {
  }

  public void doFinal() {
    try {
      os.close();
      System.out.println("PSQL-COMMANDLINE-TEMPLATES:");
      String drop = "SELECT DropGeometryTable('" + tableName + "');";
      // Unlike the topo writer, these templates always include the single-transaction flag -1.
      System.out.println("psql -U postgres -q -1 -c \"" + drop + "\" -d [dbname]");
      System.out.println("psql -U postgres -q -1 -f \"" + of.getAbsolutePath() + "\" -d [dbname]");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void doBeforeWriteTile(final BoundingBox pBbExt) {
  }

  public void doAfterWriteTile(final VertexIdTracker pVertexIdTracker) {
    // Runs once per tile, so each tile's current-map vertices are written as soon as the tile is
    // done.
    writeSqlVertices(pVertexIdTracker.getCurrentMap(), false);
  }

  public void doAfterWriteShared(final VertexIdTracker pVertexIdTracker) {
    // Boundary vertices are inserted before the footer, so every INSERT in this file precedes the
    // primary key and index statements, and the UPDATEs follow them.
    writeSqlVertices(pVertexIdTracker.getBoundaryMap(), true);
    writeSqlFooter();
    if (config.getPid() != 0) {
      updateCropVertices(pVertexIdTracker.getBoundaryMap());
    }
  }

  private void writeSqlVertices(final Map<Long, Node> pMap, final boolean pIsBoundary) {
    try {
      String sqlTemplate = "INSERT INTO " + tableName + " " +
          "(id, pid, is_boundary, lat, lon, numways, restrictions, geom_vtx) VALUES ";
      for (Iterator<Map.Entry<Long, Node>> it = pMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Long, Node> entry = it.next();
        Node n = entry.getValue();
        // Entries whose node id is 0 are skipped in both the insert and the update pass.
        if (n.getId() != 0) {
          String restrictions = "null";
          if (n.hasRestrictions()) {
            // Restrictions are stored as the quoted toString text of the object; vertices without
            // restrictions get SQL null.
            restrictions = "'" + n.getRestrictions().toString() + "'";
          }
          // write only vertices with own PID
          if (n.getId() >>> 28 == config.getPid()) {
            // numways is taken from the node's counter.
            String sql = sqlTemplate + "(" +
                n.getId() + ", " +
                config.getPid() + ", " +
                ((pIsBoundary) ? "true " : false) + ", " +
                n.getLat() + ", " + n.getLon() + ", " + n.getCounter() + ", " +
                restrictions + ", " +
                "'" + GeomConverter.node2WkbHex(n) + "'" +
                ");\n";
            os.write(sql.getBytes("UTF-8"));
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Covers boundary vertices cropped in this run whose id, shifted right by 28 bits, differs from
   * this pid. Those rows are inserted only by the run whose pid matches, so each UPDATE affects a
   * row only once that pid's file has been loaded.
   */
  private void updateCropVertices(final Map<Long, Node> pMap) {
    try {
      String sqlTemplate = "UPDATE " + tableName + " SET numways = ";
      for (Iterator<Map.Entry<Long, Node>> it = pMap.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry<Long, Node> entry = it.next();
        Node n = entry.getValue();
        if (n.getId() != 0 && n.getId() >>> 28 != config.getPid()) {
          if (n.isCroppedHere()) {
            String sql = sqlTemplate + n.getCounter() + " WHERE id = " + n.getId() + ";\n";
            os.write(sql.getBytes("UTF-8"));
          }
        }
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Adds back the primary key and the GIST index that the header of a nonzero pid dropped.
   */
  private void writeSqlFooter() {
    final String LF = "\n";
    try {
      String sql =
          LF +
              "ALTER TABLE " + tableName + " ADD CONSTRAINT pkey_" + tableName + " PRIMARY KEY(id);" + LF +
              "CREATE INDEX idx_" + tableName + "_geom_vtx  ON " + tableName + " USING GIST (geom_vtx GIST_GEOMETRY_OPS);" + LF +
              LF;
      os.write(sql.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void writeSqlHeader() {
    try {
      String header =
          "-- Created by  : " + VersionInfo.getName() + "\n" +
              "-- Version     : " + VersionInfo.getVersion() + "\n" +
              "-- Author (c)  : Jan Example - info@routing-tool.example\n" +
              "-- Date        : " + new Date().toString() + "\n" +
              "-- BoundingBox : " + bbCrop.toString() + "\n" +
              "\n" +
              "-- SELECT DropGeometryTable('" + tableName + "');\n" +
              "\n";
      String sql;
      // Every pid other than 0 expects the table that the pid 0 file creates.
      if (config.getPid() != 0) {
        sql = header +
            "ALTER TABLE " + tableName + " DROP CONSTRAINT pkey_" + tableName + ";\n" +
            "DROP INDEX idx_" + tableName + "_geom_vtx;\n" +
            "\n";
      } else {
        sql = header +
            "CREATE TABLE " + tableName + "(" +
            "id integer, pid integer, is_boundary boolean, " +
            "lat double precision, lon double precision, numways integer, " +
            "restrictions character varying" +
            ");" + "\n" +
            "SELECT AddGeometryColumn('" + tableName + "', 'geom_vtx', 4326, 'POINT', 2);" + "\n" +
            "\n";
      }
      os.write(sql.getBytes("UTF-8"));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void doWrite(final Way pWay, final int pWayId, final Node pSourceNode, final Node pTargetNode) {
  }
}
