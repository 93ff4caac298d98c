/*
 * Checks that Outer, set up as the program's entry point would set it up, logs its own configure
 * and start steps and the starts of both inner services. System.out is swapped for an in-memory
 * buffer so the ConsoleLogger output can be searched afterwards.
 */
package os.util.svc.demo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import os.util.svc.ConsoleLogger;

public class MainTest {

	/** Configures and starts Outer as Main does, then stops it. */
	@Test(timeout = 30000)
	public void outerConfiguresAndStartsItselfAndBoth() throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream seen = new ByteArrayOutputStream();
		final Outer outer = new Outer();
		// The autoflushing PrintStream puts each line straight into the buffer. The finally block
		// restores the real stream even if start() throws.
		System.setOut(new PrintStream(seen, true));
		try {
			outer.addListener(new ConsoleLogger(true));
			outer.configure(new XyzConfig());
			outer.start();
		} finally {
			outer.stop();
			System.setOut(out);
		}
		final String lines = seen.toString();
		for (String line : new String[] {"Configuring outer service", "Starting outer service", "Started I1", "Started I2"}) {
			assertTrue(lines, lines.contains(line));
		}
	}
}
