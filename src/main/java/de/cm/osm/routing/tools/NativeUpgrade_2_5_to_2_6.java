/*
 * Copies a way file record by record into a sibling file, named after the input plus a suffix, and
 * keeps the header unchanged. It then appends one extra record whose only set field is the maximum
 * int source id.
 */
package de.cm.osm.routing.tools;

import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeFileCursor;
import de.cm.osm.routing.natives.NativeWayRecord;

import java.io.File;

public class NativeUpgrade_2_5_to_2_6 {

	public static void main(String[] args) {

		File inFile = new File(args[0]);
		File dir = inFile.getParentFile();
		String out = inFile.getName() + "_2.6_upgrade.2po";
		upgrade(inFile, new File(dir, out));
	}

	private static void upgrade(File infile, File outfile) {

		NativeCursor in = new NativeFileCursor();
		NativeCursor out = new NativeFileCursor();
		try {
			in.open(NativeWayRecord.class, infile, false, NativeBuilder.HEADER_SIZE);
			out.open(NativeWayRecord.class, outfile, true, NativeBuilder.HEADER_SIZE);

			byte[] header = in.readHeader();
			out.writeHeader(header);

			// Records pass through unchanged, so the output differs from the input only by the
			// appended record.
			while (!in.isEof()) {
				NativeWayRecord rec = (NativeWayRecord) in.read();
				out.write(rec);
			}

			// terminating record with maximum source id
			NativeWayRecord rec = new NativeWayRecord();
			rec.sourceId = Integer.MAX_VALUE;
			out.write(rec);

			// Closing inside the try lets a failing close reach the catch; the finally block
			// closes both once more.
			in.close();
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// closes what the error left open; both are closed again without harm
			try { in.close(); } catch (Exception e) { }
			try { out.close(); } catch (Exception e) { }
		}
	}


}
