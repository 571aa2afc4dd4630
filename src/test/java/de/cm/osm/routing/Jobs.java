package de.cm.osm.routing;

import de.cm.osm.routing.converter.Converter;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.Routing;
import de.cm.osm.routing.sp.RoutingResult;
import de.cm.osm.routing.sp.strategies.NoStrategy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs the jobs through the classes that Main calls, with output in a given directory.
 */
public class Jobs {

	/**
	 * The path is relative to the working directory, so this only resolves from the project root.
	 */
	public static String resource(String name) {
		return new File("src/test/resources", name).getAbsolutePath();
	}

	public static Config config(Path dir, String... args) {
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		// dir= is always appended after the given arguments.
		all[args.length] = "dir=" + dir;
		return new Config(all);
	}

	public static void convert(Path dir, String... args) {
		Converter.convert(config(dir, args));
	}

	/** Builds P.2po from P_p3_topo_0.nat and P_p3_rules_0.nat and returns it. */
	public static File build(Path dir, String prefix) {
		NativeBuilder.build(config(dir, "cmd=build", "prefix=" + prefix,
				dir.resolve(prefix + "_p3_topo_0.nat").toString(), dir.resolve(prefix + "_p3_rules_0.nat").toString()));
		return dir.resolve(prefix + ".2po").toFile();
	}

	/** The values of each INSERT line, split at ", " (the test data has no commas in names). */
	public static List<String[]> sqlRows(Path file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file)) {
			if (line.startsWith("INSERT")) {
				// The 8 skips "VALUES (" itself. For example, "INSERT INTO t VALUES (1, 'a');"
				// gives ["1", "'a'"], with the quotes kept.
				rows.add(line.substring(line.indexOf("VALUES (") + 8, line.lastIndexOf(");")).split(", "));
			}
		}
		return rows;
	}

	/** Way ids of the route that NoStrategy finds on the graph, empty if none is found. */
	public static List<Integer> route(File graph, int source, int target) throws Exception {
		// The graph is read with the in-memory cursor.
		NativeCursor nc = new NativeMemoryCursor();
		nc.open(NativeWayRecord.class, graph, false, NativeBuilder.HEADER_SIZE);
		RoutingResult res = new Routing(nc, new NoStrategy()).findRoute(source, target, null);
		List<Integer> wayIds = new ArrayList<Integer>();
		// A route that is not found gives an empty list instead of an exception.
		if (res.isFound()) {
			for (NativeWayRecord rec : res.getPath()) {
				wayIds.add(rec.wayId);
			}
		}
		return wayIds;
	}
}
