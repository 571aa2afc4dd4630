/*
 * Hands out vertex ids and keeps two maps from a Node.getLatLon key to a vertex: a boundary map
 * filled from the shared file and a current map for one tile. Tile registration and lookup try the
 * current map first, then the boundary map, and registration raises a per-vertex counter. Ids put
 * the pid in the top four bits over a 28-bit serial, e.g. pid 3 and serial 5 give 0x30000005.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class VertexIdTracker {

	private int pid = 0;
	private int serialId = 0;
	private Map<Long, Node> boundaryMap;
	private Map<Long, Node> currentMap;
	private Node nodeHolder = new Node();

	/**
	 * The serial must fit in 28 bits so it never reaches the pid bits; because the increment
	 * happens first, the counter stays past the limit after a throw.
	 */
	private void checkOverflowId() {
		if (serialId > 0x0FFFFFFF) {
			throw new RuntimeException("Vertex Counter overflow");
		}
	}

	public VertexIdTracker(int pid) {
		boundaryMap = new HashMap<Long, Node>();
		currentMap = new HashMap<Long, Node>();

		// pid << 28 keeps only its low 4 bits, so the pid must fit into them.
		if (pid < 0 || pid > 15)
			throw new RuntimeException("BoundingBox-ID out of range");
		this.pid = pid;
		this.serialId = 0;
	}
	
	
	public int getNextSerialId() {
		serialId++;
		checkOverflowId();
		return (serialId) | (pid << 28);
	}

	public int getSerialIdWithoutPid() {
		return serialId;
	}

	public Map<Long, Node> getBoundaryMap() {
		return this.boundaryMap;
	}

	public Map<Long, Node> getCurrentMap() {
		return this.currentMap;
	}

	public Node registerBoundaryWayNode(Node n) {
		Long latLonId = n.getLatLon();
		Node v = boundaryMap.get(latLonId);

		if (null == v) {
			v = n.clone();
			v.setId(0);
			boundaryMap.put(latLonId, v);
		}

		v.increaseCounter();
		return v;
	}

	/**
	 * A position already in the boundary map is counted there and not copied into the current map;
	 * only new positions are stored, as clones with id 0.
	 */
	public Node registerTileWayNode(Node n) {
		Long latLonId = n.getLatLon();
		Node v = currentMap.get(latLonId);

		if (null == v) {
			v = boundaryMap.get(latLonId);// Try to take a shortcut

			if (null == v) {
				v = n.clone();
				v.setId(0);
				currentMap.put(latLonId, v);
			}
		}
		v.increaseCounter();
		return v;
	}

	public Node getVertex(Long latLonId) {
		Node result = currentMap.get(latLonId);
		if (null != result) {
			return result; // Try to take a shortcut
		} else {
			return boundaryMap.get(latLonId);
		}
		
	}

	@Override
	public String toString() {
		String debugInfo = "vertexBoundaryMap: [\n";
		for (Map.Entry<Long, Node> e : this.boundaryMap.entrySet()) {
			debugInfo = debugInfo + "[" + e.getKey() + "=" + e.getValue().toString() + "]\n";
		}
		debugInfo = debugInfo + "] vertexCurrentMap: [\n";

		debugInfo = debugInfo + "Too large - Count:" + this.currentMap.size() + "\n";
		
		debugInfo = debugInfo + "]\n";
		
		return debugInfo;
	}

	/**
	 * Builds the whole vertices block as one string and writes it as UTF-8; vertices with
	 * restrictions get nested elements, the others self-close.
	 */
	public void writelnOsmXmlOuterVertices(OutputStream fos, BoundingBox bbCrop) {
		try {
			String content = "";

			for (Map.Entry<Long, Node> e : this.boundaryMap.entrySet()) {
				Node v = e.getValue();

				// Only vertices whose ids were minted by this partition are written.
				if ((v.getId() >>> 28) != this.pid)
					continue;

				Long latLonId = e.getKey();
				nodeHolder.setLatLon(latLonId);

				if (!bbCrop.borders(nodeHolder.getLon(), nodeHolder.getLat()))
					continue;

				// Id 0 has pid bits 0, so this check only matters when the pid is 0; for any other
				// pid, unassigned vertices are already dropped by the pid test.
				if (v.getId() == 0) {
					System.out.println("Merge-Info - Skipping Vertex : " + v.toString() + " " + v.isCroppedHere());
					continue; // Vertex wird nicht gebraucht
				}

				content += "    <vertex id='" + v.getId() + "' counter='" + v.getCounter() + "' ref='" + latLonId + "'";

				if (v.hasRestrictions()) {
					String restrictions = "";
					for (Restriction r : v.getRestrictions()) {
						restrictions += "      <restriction type='"+r.getType()+"' verbose_type='"+Restriction.type2String(r.getType())+"' "+
								"from='" + r.getFromRef() + "' " +
								"to='" + r.getToRef() + "' />\n";
					}
					content += ">\n" + restrictions + "    </vertex>\n";
				} else {
					content += " />\n";
				}
			}

			content = "  <vertices>\n" + content + "  </vertices>\n";
			fos.write(content.getBytes("UTF-8"));
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
