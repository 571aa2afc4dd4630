/*
 * Writes a directed graph as two record files, one of way records and one of rule records, named
 * from the configured directory, prefix and pid. doInit opens both streams and writes placeholder
 * headers of the final size; doWrite appends one way record per call; doAfterWriteTile and
 * doAfterWriteShared append resolved restrictions from a node map and count unresolved ones.
 * doFinal moves each stream back to offset 0, overwrites the headers with the file type, pid and
 * vertex count, and closes both streams, so doInit must come first and doFinal last.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.converter.TopoWriter;
import de.cm.osm.routing.converter.VertexIdTracker;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * stores two files, for ways and restrictions each
 */
public class NativeWriter implements TopoWriter {
	public static final byte HEADER_FILE_TYPE_WAYS = 1;
	public static final byte HEADER_FILE_TYPE_RULES = 2;
	/**
	 * Way header layout: file type byte, pid byte, then a 4-byte vertex count.
	 */
	public static final int HEADER_SIZE_WAYS = 1 + 1 + 4;
	public static final int HEADER_SIZE_RULES = 1;
	private Config config;
	// Ways
	private File fileTopo;
	private FileOutputStream fosTopo;
	private NativeWayRecord nwr = new NativeWayRecord();
	private byte[] nwrBuf = new byte[nwr.getRecordSizeInBytes()];
	private byte[] nwrHeader = new byte[HEADER_SIZE_WAYS];
	// Restrictions
	private File fileRules;
	private FileOutputStream fosRules;
	private NativeRuleRecord nrr = new NativeRuleRecord();
	private byte[] nrrBuf = new byte[nrr.getRecordSizeInBytes()];
	private byte[] nrrHeader = new byte[HEADER_SIZE_RULES];
	// Both
	private int vertexCounter;
	private int restrictionsResolvedCounter;
	private int restrictionsUnresolvedCounter;

	public static File getFileTopoUnsorted(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_p3_topo_" + pid + ".nat");
	}

	public static File getFileRulesUnsorted(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_p3_rules_" + pid + ".nat");
	}

	@Override
	public void doInit(BoundingBox bbox, Config config) {
		try {
			this.config = config;
			if (!this.config.isDirectedGraph()) {
				// Checked before any file is created, so an undirected configuration leaves no
				// output files behind.
				throw new RuntimeException("This writer only works with directed graphs!");
			}
			// Ways
			this.fileTopo = getFileTopoUnsorted(this.config.getDir(), this.config.getPrefix(), this.config.getPid());
			this.fosTopo = new FileOutputStream(this.fileTopo);
			// A header of the right length is reserved here so records start after it and doFinal
			// can later fill it in place.
			this.fosTopo.write(nwrHeader);
			// Restrictions
			this.fileRules = getFileRulesUnsorted(this.config.getDir(), this.config.getPrefix(), this.config.getPid());
			this.fosRules = new FileOutputStream(this.fileRules);
			this.fosRules.write(nrrHeader);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doFinal() {
		try {
			// Both
			byte pid = (byte) config.getPid();

			// Ways
			nwrHeader[0] = HEADER_FILE_TYPE_WAYS;
			// Only the low 8 bits of the pid fit in this byte.
			nwrHeader[1] = pid;
			// vertexCounter is only set in doAfterWriteShared, so without that call the header
			// count stays 0.
			Bits.putInt(nwrHeader, 2, vertexCounter);
			// Moving the channel back to 0 lets the real header overwrite the placeholder without
			// touching the records after it.
			fosTopo.getChannel().position(0);
			fosTopo.write(nwrHeader);
			fosTopo.close();

			// Restrictions
			nrrHeader[0] = HEADER_FILE_TYPE_RULES;
			fosRules.getChannel().position(0);
			fosRules.write(nrrHeader);
			fosRules.close();
			System.out.println("Restrictions resolved: " + (restrictionsResolvedCounter) + " unresolved: "
					+ restrictionsUnresolvedCounter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doWrite(Way way, int wayId, Node source, Node target) {
		try {
			// Ways
			nwr.wayId = wayId;
			nwr.sourceId = source.getId();
			// Rounds to six decimals before storing as float, e.g. 1.23456789 km becomes 1.234568.
			nwr.km = Math.round(way.getLengthKm() * 1000000) / 1000000f;
			nwr.kmh = (byte) way.getSpeed();
			int ruleBits = 0;
			if (target.hasRestrictions())
				ruleBits = 1;
			nwr.ruleBits = (byte) ruleBits;
			// Priority 1 maps to index 0, and priorities of 0 or below are clamped to 0 too.
			int prioIdx = way.getPriority() - 1;
			if (prioIdx < 0)
				prioIdx = 0;
			// Only one-way ways with an even wayId are marked right-hand.
			boolean rightHand = way.isOneWay() && wayId % 2 == 0;
			nwr.zeroOne = ZeroOne.create((float) target.getLat(), (float) target.getLon(), prioIdx, rightHand,
					way.getFlags());
			nwr.targetWayIdx = target.getId();
			nwr.write(nwrBuf, 0);
			fosTopo.write(nwrBuf);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doAfterWriteTile(VertexIdTracker vit) {
		doAfterWriteInternal(vit.getCurrentMap());
	}

	@Override
	public void doAfterWriteShared(VertexIdTracker vit) {
		doAfterWriteInternal(vit.getBoundaryMap());
		// Read after the shared pass so doFinal writes the tracker's serial count into the way
		// header.
		vertexCounter = vit.getSerialIdWithoutPid();
	}

	private void doAfterWriteInternal(Map<Long, Node> osmId2Node) {
		try {
			// Restrictions
			for (Map.Entry<Long, Node> entry : osmId2Node.entrySet()) {
				Node node = entry.getValue();
				if (node.hasRestrictions()) {
					for (Restriction restriction : node.getRestrictions()) {
						// Unresolved restrictions are never written; they only add to the count
						// printed in doFinal.
						if (restriction.isResolved()) {
							nrr.fromWayId = restriction.getFromRef();
							nrr.toWayId = restriction.getToRef();
							// Masking keeps only the low 8 bits of the type for the one-byte
							// field.
							nrr.type = (byte) (restriction.getType() & 0xFF);
							nrr.write(nrrBuf, 0);
							fosRules.write(nrrBuf);
							restrictionsResolvedCounter++;
						} else
							restrictionsUnresolvedCounter++;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doBeforeWriteShared() {
	}

	@Override
	public void doBeforeWriteTile(BoundingBox bbox) {
	}
}
