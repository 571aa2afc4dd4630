package de.cm.osm.routing.model;

import de.cm.osm.routing.natives.NativeLongIntMap;
import de.cm.osm.routing.natives.NativeLongLongMap;
import de.cm.osm.routing.statics.Utils;

/**
 * Map like container to store Nodes with its optional Restrictions
 * and LatLon object with less memory requirements. It is accessible by keys.
 * This map like container maps a non negative 64bit long to a LatLon.
 * The IDs shall be optimized in some way, because there are 2 identity
 * maps used - LatLons vs Nodes an the keys based on node IDs. Also it is not
 * really fast in most cases, but it is storage efficient.   
 * 
 * Do not forget to call optimize to get more storage efficiency.
 * 
 */

public class NodeCache {
	/**
	 * Sentinels for absent keys, so a stored value equal to one of these reads back as missing.
	 */
	private static final long LONG_NULL_VALUE = Long.MAX_VALUE;
	private static final int INT_NULL_VALUE = Integer.MAX_VALUE;
	private byte[] memory;
	private int memSize;

	private final NativeLongIntMap lim;
	private NativeLongLongMap llm;

	// shared holders, the object returned by get is overwritten by the next call
	private final LatLon latLonHolder = new LatLon();
	private final Node nodeHolder = new Node();

	public NodeCache() {
		lim = new NativeLongIntMap(10000, 1000, INT_NULL_VALUE);
		llm = new NativeLongLongMap(1000000, 100000, LONG_NULL_VALUE);
		memory = new byte[1];
	}

	/**
	 * Nodes are serialized into memory and lim keeps their offset; plain LatLons store only the
	 * packed long in llm.
	 */
	public void put(long nodeIndex, LatLon geoPos) {
		if (geoPos instanceof Node) {
			growMemIfNecessary();
			int size = geoPos.writeTo(memory, memSize);
			lim.put(nodeIndex, memSize);
			memSize += size;
		} else if (geoPos instanceof LatLon) {
			llm.put(nodeIndex, geoPos.getLatLon());			
		} else {
			throw new ClassCastException(geoPos.getClass().getName() + " not supported");
		}		
	}

	private void growMemIfNecessary() {
		// Keeps at least 1000 bytes free, well above one 15-byte node record.
		if (memory.length - memSize < 1000) {
			byte[] newMem = new byte[memSize + 10000];
			System.arraycopy(memory, 0, newMem, 0, memSize);
			memory = newMem;
		}
	}

	public void optimize() {
		lim.optimize();
		llm.optimize();
		
		// trim the array if there is enough heap left for the copy
		if (Utils.getMemoryAvailable() > memSize) {
			byte[] trimmedMem = new byte[memSize];
			System.arraycopy(memory, 0, trimmedMem, 0, memSize);
			memory = trimmedMem;
		}
	}

	/**
	 * llm is searched first, then lim; the returned holder is shared and overwritten by the next
	 * get.
	 */
	public LatLon get(long nodeIndex) {
		long latLon = llm.get(nodeIndex);
		if (latLon == LONG_NULL_VALUE) {
			int res = lim.get(nodeIndex);
			if (res == INT_NULL_VALUE) {
				return null;
			} else {
				nodeHolder.readFrom(memory, res);
				return nodeHolder;
			}
		} else {
			latLonHolder.setLatLon(latLon);
			return latLonHolder;
		}
	}

}
