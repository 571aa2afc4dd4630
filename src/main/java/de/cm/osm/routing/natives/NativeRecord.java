package de.cm.osm.routing.natives;

/**
 * simplified record of flat database for fast read and write operations
 * 
 *         NatFS table files (*.nat) are filled only with fixed sized records
 *         after an optional header. all records of the same type work
 *         together with a NatFS-cursor.
 */
public interface NativeRecord extends Comparable<NativeRecord> {
	/**
	 * Fixed size of every record of this type; cursors derive every offset from it.
	 */
	public short getRecordSizeInBytes();

	// returns copy of current NatFSR instance
	public NativeRecord copy();

	public void write(byte[] buf, int ptr) throws Exception;

	/**
	 * Fills this instance from buf at ptr and returns it, so callers get the same object on every
	 * read.
	 */
	public NativeRecord read(byte[] buf, int ptr) throws Exception;

	/**
	 * Defines the merge or sort order used by cursor compareTo.
	 */
	public int compareTo(NativeRecord nr);
}
