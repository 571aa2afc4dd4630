package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.converter.TopoWriter;
import de.cm.osm.routing.converter.VertexIdTracker;
import de.cm.osm.routing.converter.WayIdTracker;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.VersionInfo;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds the 0.1-degree overview of a sorted .2po graph: each ZeroOne cell becomes one vertex, and
 * each pair of different cells joined by a record becomes one way, handed to the configured
 * writers like the shared pass of phase 3.
 */
public class NativeZoBuilder {

	/**
	 * Only the first file of the config is read; any further files are ignored.
	 */
	public static void build(Config config) {
		try {
			// With no file, this message and the usage text go to stderr, and no writer is
			// initialised, so no output file is created.
			if (config.getFiles().size() == 0) {
				throw new Exception("No files found!");
			}
			NativeCursor nc = new NativeMemoryCursor();
			nc.open(NativeWayRecord.class, config.getFiles().get(0), false, NativeBuilder.HEADER_SIZE);
			int count = nc.getRecordCount();

			// A vertex is known by the index of its first record; targetWayIdx points there and
			// zeroOne holds the cell of that target.
			int[] cells = new int[count];
			// -1 marks record indices that no record targets; sources at such an index are skipped
			// in the second pass.
			Arrays.fill(cells, -1);
			BoundingBox bbox = null;
			for (int idx = 0; idx < count; idx++) {
				NativeWayRecord nwr = (NativeWayRecord) nc.read(idx);
				// A sourceId of Integer.MAX_VALUE marks the end of the records; nothing after it
				// is read.
				if (nwr.sourceId == Integer.MAX_VALUE) break;
				// A negative targetWayIdx means the target has no outgoing record, so it gets no
				// cell and can never be a source here.
				if (nwr.targetWayIdx < 0) continue;
				int cell = ZeroOne.getLatLon(nwr.zeroOne);
				cells[nwr.targetWayIdx] = cell;
				BoundingBox cellBox = new BoundingBox(ZeroOne.getLon(cell), ZeroOne.getLat(cell), ZeroOne.getLon(cell), ZeroOne.getLat(cell));
				// The box spans cell corners only and stays null if no record has a target.
				if (null == bbox) bbox = cellBox; else bbox.combine(cellBox);
			}

			config.getDir().mkdirs();
			VertexIdTracker vertexIdTracker = new VertexIdTracker(config.getPid());
			WayIdTracker wayIdTracker = new WayIdTracker(config.getPid());
			for (TopoWriter writer : config.getWriters()) {
				writer.doInit(bbox, config);
			}
			for (TopoWriter writer : config.getWriters()) {
				writer.doBeforeWriteShared();
			}

			// Holds one entry per directed cell pair, so A to B and B to A are each written once.
			Set<Long> cellPairs = new HashSet<Long>();
			int firstIdx = 0;
			int sourceId = 0;
			for (int idx = 0; idx < count; idx++) {
				NativeWayRecord nwr = (NativeWayRecord) nc.read(idx);
				if (nwr.sourceId == Integer.MAX_VALUE) break;
				// Records of one source follow each other, so firstIdx is the index that
				// targetWayIdx values of other records point at.
				if (idx == 0 || nwr.sourceId != sourceId) {
					firstIdx = idx;
					sourceId = nwr.sourceId;
				}
				int sourceCell = cells[firstIdx];
				int targetCell = ZeroOne.getLatLon(nwr.zeroOne);
				// This skips unknown sources, records inside one cell and pairs already seen. The
				// first record of a pair sets its speed and priority.
				if (sourceCell == -1 || sourceCell == targetCell || !cellPairs.add(((long) sourceCell << 32) | targetCell)) {
					continue;
				}
				Way way = ZeroOne.createWay(wayIdTracker.getNextSerialId(), resolveVertex(vertexIdTracker, sourceCell), resolveVertex(vertexIdTracker, targetCell));
				// The km/h byte is read as unsigned, e.g. (byte) -126 becomes 130.
				way.setSpeed(nwr.kmh & 255);
				way.setPriority(ZeroOne.getPriority(nwr.zeroOne) + 1);
				for (TopoWriter writer : config.getWriters()) {
					writer.doWrite(way, way.getId(), way.getNodeList().get(0), way.getNodeList().get(1));
				}
			}
			nc.close();

			for (TopoWriter writer : config.getWriters()) {
				writer.doAfterWriteShared(vertexIdTracker);
			}
			for (TopoWriter writer : config.getWriters()) {
				writer.doFinal();
			}
		} catch (Exception ex) {
			// Every failure ends here and is not rethrown, so callers only see the stderr output.
			System.err.println(ex.getMessage());
			System.err.println();
			System.err.println("USAGE EXAMPLE:");
			System.err.println("java -Xmx512m -jar " + VersionInfo.getName() + ".jar cmd=buildzo [prefix=...] <path/*.2po>");
		}
	}

	/**
	 * One vertex per cell; its id is handed out on first use.
	 */
	private static Node resolveVertex(VertexIdTracker vertexIdTracker, int cell) {
		// A new node is created with id 0. An id still at 0 means this cell has no vertex id yet.
		Node v = vertexIdTracker.registerBoundaryWayNode(ZeroOne.createNode(cell, 0));
		if (v.getId() == 0) {
			v.setId(vertexIdTracker.getNextSerialId());
		}
		return v;
	}
}
