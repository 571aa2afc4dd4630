/*
 * Serves the same record cursor contract from a byte array in memory, either loaded whole from a
 * File or taken as the given array, with memPtr as the record index. Reads decode into one reused
 * holder at headerSize + memPtr * recordSize and advance memPtr, and writes encode at that same
 * offset. The record count is fixed in open, so writes can only overwrite existing slots.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.statics.Utils;

import java.io.File;

public class NativeMemoryCursor implements NativeCursor {
	private byte[] memory;
	private NativeRecord nrHolder;
	private int recordSize, recordCount, memPtr, headerSize, mark;

	@Override
	public void close() throws Exception {
		memory = null;
		System.gc();
	}

	@Override
	public NativeRecord getLastRead() {
		return nrHolder;
	}

	@Override
	public int getRecordCount() {
		return recordCount;
	}

	@Override
	public boolean isEof() {
		// True once memPtr reaches recordCount, e.g. with 4 records indices 0 to 3 are readable
		// and 4 is the end.
		return memPtr > recordCount - 1;
	}

	@Override
	public void moveBack() throws Exception {
		memPtr--;
	}

	@Override
	public NativeRecord read() throws Exception {
		nrHolder.read(memory, headerSize + memPtr * recordSize);
		memPtr++;
		return nrHolder;
	}

	@Override
	public NativeRecord read(int idx) throws Exception {
		memPtr = idx;
		return read();
	}

	@Override
	public void write(NativeRecord nr) throws Exception {
		nr.write(memory, headerSize + memPtr * recordSize);
		memPtr++;
	}

	@Override
	public void write(NativeRecord nr, int idx) throws Exception {
		memPtr = idx;
		write(nr);
	}

	@Override
	public int compareTo(NativeCursor nc) {
		System.err.println(getClass().getName() + ".compareTo() NOT USED");
		return 0;
	}

	@Override
	public void open(Class<? extends NativeRecord> nrClass, Object file, boolean writeEnabled, int headerSize)
			throws Exception {
		if (file instanceof File)
			memory = Utils.loadFileIntoByteArray((File) file);
		else
			memory = (byte[]) file;
		nrHolder = nrClass.newInstance();
		recordSize = nrHolder.getRecordSizeInBytes();
		this.headerSize = headerSize;
		// E.g. 100 bytes with a 6-byte header and 22-byte records gives 4 records; leftover bytes
		// are ignored.
		recordCount = (memory.length - this.headerSize) / recordSize;
	}

	@Override
	public byte[] readHeader() throws Exception {
		byte[] header = new byte[headerSize];
		System.arraycopy(memory, 0, header, 0, headerSize);
		return header;
	}

	@Override
	public void writeHeader(byte[] b) throws Exception {
		// Copies exactly headerSize bytes, so b must be at least that long.
		System.arraycopy(b, 0, memory, 0, headerSize);
	}

	@Override
	public void markSet() {
		mark = memPtr;
	}

	@Override
	public void markReset() {
		memPtr = mark;
	}
}
