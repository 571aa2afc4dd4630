/*
 * Runs the packaged jar in a child process, once answering the prompt with yes and once with no.
 * Both runs must exit with status 0, but only the accepted one may write any output.
 */
package de.cm.osm.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built jar as a user does, answering the licence prompt.
 */
class MainIT {

	@TempDir
	Path dir;

	/**
	 * Uses the java binary of the running JVM and sends combined output to out.log. The answer and
	 * a newline go to standard input, which is closed so the child sees end of input. Returns the
	 * exit code.
	 */
	private int run(String answer, String... args) throws Exception {
		String[] cmd = new String[3 + args.length];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-jar";
		cmd[2] = "target/routing.jar";
		System.arraycopy(args, 0, cmd, 3, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		OutputStream in = p.getOutputStream();
		in.write((answer + "\n").getBytes());
		in.close();
		return p.waitFor();
	}

	@Test
	void convertsAfterTheLicenceIsAccepted() throws Exception {
		assertEquals(0, run("yes", "prefix=hh", "dir=" + dir.resolve("hh"), Jobs.resource("grid.osm")));
		assertEquals(18, Jobs.sqlRows(dir.resolve("hh/hh_p3_topo_0.sql")).size());
	}

	@Test
	void writesNothingWithoutAcceptance() throws Exception {
		assertEquals(0, run("no", "prefix=hh", "dir=" + dir.resolve("hh"), Jobs.resource("grid.osm")));
		assertFalse(dir.resolve("hh").toFile().exists());
	}
}
