/*
 * Demo entry point that configures and then starts an Outer group with a console logger attached,
 * and then parks the main thread indefinitely on a private lock that nothing notifies.
 */
package os.util.svc.demo;

import os.util.svc.ConsoleLogger;

public class Main
{
	private void execute() throws Exception
	{
		final ConsoleLogger consoleLogger = new ConsoleLogger(true);

		final XyzConfig config = new XyzConfig();

		final Outer outer = new Outer();
		outer.addListener(consoleLogger);
		outer.configure(config);
		outer.start();

		final Object lock = new Object();
		synchronized (lock) {
			lock.wait();
		}
	}

	public static void main(final String[] av) throws Exception { new Main().execute(); }
}
