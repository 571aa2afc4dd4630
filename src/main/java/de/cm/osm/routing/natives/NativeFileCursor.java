/*
 * Reads and writes fixed-size records in a file through a RandomAccessFile, one record type per
 * cursor, after a header of headerSize bytes. The record index idx is the only position the cursor
 * keeps: each read or write first seeks to the byte offset of idx, moves one record, then advances
 * idx, so indexed and sequential calls can be mixed. One holder instance, created in open, is
 * filled on every read and returned, so open must come before any other call.
 */
package de.cm.osm.routing.natives;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class NativeFileCursor implements NativeCursor {
	private boolean writeEnabled;
	private File file;
	private RandomAccessFile raf;
	private NativeRecord nrHolder;
	private byte[] nrBuffer;
	private int headerSize, idx, mark;

	private void syncFilePointer() {
		try {
			// Byte offset of record idx, e.g. header 6, record size 22, idx 3 gives 6 + 66 = 72;
			// the long cast keeps large files from overflowing int arithmetic.
			long fp = headerSize + (long) idx * nrHolder.getRecordSizeInBytes();
			raf.seek(fp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void close() throws Exception {
		raf.close();
	}

	@Override
	public NativeRecord read(int idx) throws Exception {
		this.idx = idx;
		return read();
	}

	@Override
	public void moveBack() throws Exception {
		idx--;
	}

	@Override
	public NativeRecord read() throws Exception {
		syncFilePointer();
		raf.read(nrBuffer);
		idx++;
		// The same holder comes back on every read, so a caller that keeps a record across reads
		// needs copy().
		return nrHolder.read(nrBuffer, 0);
	}

	@Override
	public NativeRecord getLastRead() {
		return nrHolder;
	}

	@Override
	public void write(NativeRecord nr, int idx) throws Exception {
		this.idx = idx;
		write(nr);
	}

	@Override
	public void write(NativeRecord nr) throws Exception {
		syncFilePointer();
		nr.write(nrBuffer, 0);
		raf.write(nrBuffer);
		idx++;
	}

	@Override
	public int getRecordCount() {
		try {
			// Integer division ignores a trailing partial record; on an I/O error the count is -1.
			return (int) ((raf.length() - headerSize) / nrHolder.getRecordSizeInBytes());
		} catch (IOException e) {
		}
		return -1;
	}

	@Override
	public boolean isEof() {
		try {
			// Uses the real file pointer, which only follows idx after a read or write, so after
			// markReset or moveBack it still reflects the last access.
			return raf.getFilePointer() >= raf.length();
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	public int compareTo(NativeCursor nc) {
		NativeRecord nr1 = nc.getLastRead();
		NativeRecord nr2 = getLastRead();
		if (null == nr1) {
			return 1;
		} else if (null == nr2) {
			return -1;
		}
		return nr2.compareTo(nr1);
	}

	@Override
	public void open(Class<? extends NativeRecord> nrClass, Object file, boolean writeEnabled, int headerSize) throws Exception {
		// The record class needs a no-arg constructor; its instance also supplies the record size
		// for the buffer.
		this.nrHolder = nrClass.newInstance();
		this.nrBuffer = new byte[nrHolder.getRecordSizeInBytes()];
		this.writeEnabled = writeEnabled;
		this.file = (File) file;
		this.headerSize = headerSize;
		String mode = this.writeEnabled ? "rw" : "r";
		// In "r" mode a missing file makes the constructor throw, while "rw" creates it.
		this.raf = new RandomAccessFile(this.file, mode);
		this.idx = 0;
		syncFilePointer();
	}

	@Override
	public byte[] readHeader() throws Exception {
		// The pointer is saved and restored so reading the header mid-pass leaves the file
		// position where it was.
		long fp = raf.getFilePointer();
		raf.seek(0);
		byte[] buffer = new byte[headerSize];
		raf.read(buffer);
		raf.seek(fp);
		return buffer;
	}

	@Override
	public void writeHeader(byte[] b) throws Exception {
		long fp = raf.getFilePointer();
		raf.seek(0);
		raf.write(b);
		raf.seek(fp);
	}

	@Override
	public void markSet() {
		mark = idx;
	}

	@Override
	public void markReset() {
		idx = mark;
	}
}
