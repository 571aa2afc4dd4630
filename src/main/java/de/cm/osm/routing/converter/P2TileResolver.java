/*
 * Holds one grid tile's state: the node map loaded from its node file, the way currently being
 * built for it, and its way output stream. A size estimate taken from the node file's length
 * drives batch ordering and the progress text, and writeWayToOutputStream sends a finished way
 * either to this tile's stream or, once across all tiles, to a shared stream.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.LatLon;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class P2TileResolver implements Comparable<P2TileResolver>
{

	public Map<Integer, LatLon> nodes;

	public Way way;

	public BoundingBox bbox;
	public BoundingBox bboxParsed;
	public int nodeCounter;
	public int estimatedNodeCount;
	public boolean wayNotResolvable;
	public File tiledNodesFile;
	public File tiledWaysFile;
	public OutputStream tiledWaysOutputStream;

	public P2TileResolver(BoundingBox boundingBox, File tiledNodesFile, File tiledWaysFile)
	{
		this.nodes = new HashMap<Integer, LatLon>();
		this.way = new Way();

		this.bbox = boundingBox;
		this.tiledNodesFile = tiledNodesFile;
		this.tiledWaysFile = tiledWaysFile;
		// Computed once here from the file length, so parsing the file does not change it.
		this.estimatedNodeCount = estimateNodeCount();
	}

	public void clear()
	{
		this.nodes.clear();
		this.way.clear();
		this.wayNotResolvable = false;
	}

	@Override
	public String toString()
	{
		String out = this.tiledNodesFile.getName() + " "
				+ Utils.DECIMAL_FORMAT.format(this.nodeCounter);
		// The estimate is shown only once parsing has counted some nodes.
		if (this.nodeCounter > 0)
			out += " of " + Utils.DECIMAL_FORMAT.format(this.estimatedNodeCount) + " (estimated)";
		return out;
	}

	private int estimateNodeCount()
	{
		long fileLength = this.tiledNodesFile.length();
		// Assumes about 59 bytes per node line: a 5,900,000-byte file is estimated at 100,000
		// nodes.
		long estimatedLineSize = 59;
		return (int) (fileLength / estimatedLineSize);
	}

	@Override
	public int compareTo(P2TileResolver o)
	{
		// Descending order, so sorting puts the largest tiles first.
		if (this.estimatedNodeCount > o.estimatedNodeCount)
			return -1;
		if (this.estimatedNodeCount < o.estimatedNodeCount)
			return 1;
		return 0;
	}

	public boolean writeWayToOutputStream(Set<Integer> sharedWaysIdSet, OutputStream sharedWaysOutputStream)
	{
		boolean out = false;

		if (this.way.isValid())
		{
			// The converted way replaces the field and is the object reused for the next way.
			this.way = this.way.modifyLevelCrossings();

			// RESOLVED_NONE skips the way, RESOLVED_SOME sends it to the shared stream, and
			// RESOLVED_ALL sends it to this tile's stream.
			int sharedWay = this.way.resolveTargetBox(this.bbox);
			if (Way.RESOLVED_NONE != sharedWay)
			{
				boolean isShared = Way.RESOLVED_SOME == sharedWay;

				boolean okay = true;
				if (isShared)
				{
					// The first tile to resolve a shared way claims its id and writes it; later
					// tiles return false for it.
					if (sharedWaysIdSet.contains(this.way.getId()))
						okay = false;
					else
						sharedWaysIdSet.add(this.way.getId());
				}

				if (okay)
				{
					out = true;
					if (isShared)
						this.way.writelnOsmXmlWayResolved(sharedWaysOutputStream);
					else
						this.way.writelnOsmXmlWayResolved(this.tiledWaysOutputStream);
				}
			}
		}

		return out;
	}
}
