/*
 * Runs Launcher in a separate JVM and checks the output of the options that stop the program
 * early. Each run must exit with status 0, including the runs that report an error.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import utils.AnalyzerSystem;

/** The options that end the program before any window or decode, run as the command line runs it. */
public class CommandLineTest {

	/**
	 * The child uses the running JVM's java binary and the same class path. stderr is merged into
	 * stdout, so the returned text holds both streams in the order they were written.
	 */
	private static String run(String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "utils.Launcher";
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The exit code is checked only after the whole output is read, and the output serves as
		// the failure message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@Test
	public void helpUnknownOptionAndRegressWithoutFile() throws Exception {
		String help = run("-h", "-regress");
		assertTrue(help.startsWith(AnalyzerSystem.ANALZYER_TITLE + " - version 1.0.0\n"));
		assertTrue(help.contains("-display_order: if used with -dump"));
		// An unknown option yields only this line, even though -h follows it.
		assertEquals("Unrecognized command line option.\n", run("-dump", "-nonsense", "-h"));
		assertEquals(AnalyzerSystem.ANALZYER_TITLE + " - version 1.0.0\nMissing bitstream file.\n", run("-regress", "-dump"));
	}
}
