/*
 * Runs the conversion as up to three passes chosen by the configured phase: phase 0 runs all three
 * in order, and 1, 2 or 3 runs only that pass. Each processor is created, run and reset before the
 * next pass starts, and a beep marks the end of each pass. Pass three may first load boundary
 * vertices from other pids' merge files into a VertexIdTracker. It then publishes this pid's merge
 * info file to the merge directory. Any exception is printed with a usage text and is not
 * rethrown.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;
import de.cm.osm.routing.statics.VersionInfo;

import java.io.File;
import java.util.List;

/**
 * The Converter class is the 'mainProcessor' (main controller) which calls
 * the three passes (P1Processor, P2Processor, P3Processor). Before the third pass
 * the MergeInitializer reads the merge files of the other pids.
 */
public class Converter
{
	public static void convert(Config config)
	{
		// The result of mkdir is ignored, so an existing directory is fine and a failure only
		// shows up later.
		config.getDir().mkdir();
		try
		{
			/* PASS 1 */
			if (config.getPhase() == 0 || config.getPhase() == 1)
			{
				P1Processor p1 = new P1Processor(config);
				p1.run();
				p1.reset();
				Utils.beep(1);
			}
			/* PASS 2 */
			if (config.getPhase() == 0 || config.getPhase() == 2)
			{
				P2Processor p2 = new P2Processor(config);
				p2.run();
				p2.reset();

				Utils.beep(2);
			}

			/* PASS 3 */
			if (config.getPhase() == 0 || config.getPhase() == 3)
			{
				// The merge directory must exist for pass three even when no merge CSV is
				// configured.
				if (!config.getMergeDir().exists())
				{
					throw new RuntimeException("Unknown directory " + config.getMergeDir().getAbsolutePath());
				}
				// Stays null when no merge CSV is given, so P3Processor then receives no preloaded
				// vertices.
				VertexIdTracker mergeInitVIT = null;
				if (config.getMergeCsv() != null)
				{
					// For example, a merge CSV of "1,2,5" yields three merge info files.
					List<File> mergeInitFL = MergeInitializer.prefixCsv2VertexFileList(config.getPrefix(), config.getMergeDir(), config.getMergeCsv());
					MergeInitializer mrgInit = new MergeInitializer();
					// Blocks until every listed merge file exists, so pass three waits for the
					// other processes.
					mrgInit.init(mergeInitFL, config.getPid());
					mergeInitVIT = mrgInit.getVertexIdTracker();
				}
				P3Processor p3 = new P3Processor(config, mergeInitVIT, new WayIdTracker(config.getPid()));
				p3.run();
				p3.reset();

				/* and now copy the mergeInfoFile to the merge directory */
				if (!config.getMergeDir().equals(config.getDir()))
				{
					File oldF = FileNames.getMergeInfoFile(config.getDir(), config.getPrefix(), config.getPid());
					File mergeInfoFile = FileNames.getMergeInfoFile(config.getMergeDir(), config.getPrefix(), config.getPid());
					System.out.println("\nPublishing MergeFile to " + mergeInfoFile.getAbsolutePath());
					Utils.copyFile(oldF, mergeInfoFile);
				}
				Utils.beep(3);
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			String message = "\n"
					+"USAGE:\n"
					+"[JAVA] "+VersionInfo.getName()+".jar <osmfile.osm>\n"
					+"\nEXAMPLE:\n"
					+"java -Xmx128m -jar "+VersionInfo.getName()+".jar hamburg.osm\n\n\n";
			System.err.println(message);
			e.printStackTrace();
		}
	}
}
