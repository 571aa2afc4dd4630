package de.cm.osm.routing.natives;

/**
 * fast randomized serialized read and write cursor for NatDB-records
 */
public interface NativeCursor extends Comparable<NativeCursor> {
	// tablefile given as file or byte-array
	public void open(Class<? extends NativeRecord> nrClass, Object tableFile, boolean writeEnabled, int headerSize)
			throws Exception;

	/**
	 * Returns the bytes in front of the first record; the cursor position is not changed by
	 * reading or writing the header.
	 */
	public byte[] readHeader() throws Exception;

	public void writeHeader(byte[] b) throws Exception;

	public void close() throws Exception;

	/**
	 * Positions on record idx, reads it, and leaves the cursor on idx + 1.
	 */
	public NativeRecord read(int idx) throws Exception;

	@Deprecated
	public void moveBack() throws Exception;

	public NativeRecord read() throws Exception;

	public NativeRecord getLastRead();

	public void write(NativeRecord nr, int idx) throws Exception;

	public void write(NativeRecord nr) throws Exception;

	public int getRecordCount();

	public boolean isEof();

	public void markSet();

	public void markReset();

	// compares the last read records of both cursors
	public int compareTo(NativeCursor nc);
}
