package de.cm.osm.routing.tools;

import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeFileCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.statics.ZeroOne;

import java.io.File;

/**
 * Rewrites a way file record by record and recodes the flag bits of each record through ZeroOne.
 * The header is copied unchanged.
 */
public class NativeUpgrade_2_4_to_2_5 {

	public static void main(String[] args) {

		File inFile = new File(args[0]);
		File dir = inFile.getParentFile();
		// The output goes next to the input with a suffix, e.g. "ways.2po" becomes
		// "ways.2po_2.5_upgrade.2po".
		String out = inFile.getName() + "_2.5_upgrade.2po";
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

			while (!in.isEof()) {
				NativeWayRecord rec = (NativeWayRecord) in.read();

				// the old format kept the flags in the top five bits
				int flags = rec.zeroOne >>> 27;
				// The flags must already have been read out above, because this call and setFlags
				// both rewrite zeroOne.
				rec.zeroOne = ZeroOne.setInverseOneWayFlag(rec.zeroOne, false);

				rec.zeroOne = ZeroOne.setFlags(rec.zeroOne, flags);
				out.write(rec);
			}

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
