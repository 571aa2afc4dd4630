/*
 * Hands out way ids: a serial counter, checked against 0x0FFFFFFF, ORed with the 0-to-15 pid
 * shifted into the top four bits, so pid 2's first id is 0x20000001.
 */
package de.cm.osm.routing.converter;

public class WayIdTracker {
	private int serialId = 0;
	private int pid = 0;

	
	public int getNextSerialId() {
		this.serialId++;
		checkOverflowId();
		return (this.serialId) | (pid << 28);
	}

	public int getSerialIdWithoutPid() {
		return this.serialId;
	}

	private void checkOverflowId() {
		if (serialId > 0x0FFFFFFF)
			throw new RuntimeException("Vertex Counter overflow");
	}

	public WayIdTracker(int pid) {
		this.pid = pid;

		if (pid < 0 || pid > 15)
			throw new RuntimeException("BoundingBox-ID out of range");
		this.serialId = 0;
	}
}
