/*
 * Demo service that breaks and repairs itself. Each doStart launches a daemon Runner that sleeps
 * five seconds and then sets the status to BROKEN. I2 listens to its own events: it turns BROKEN
 * into REPAIRING, and on REPAIRING it sets STARTED and calls start again.
 */
package os.util.svc.demo;

import os.util.svc.SvcBrokenException;
import os.util.svc.SvcEvent;
import os.util.svc.SvcListener;
import os.util.svc.SvcStatus;
import os.util.svc.SyncSvc;

public class I2 extends SyncSvc<XyzConfig> implements SvcListener
{
	public I2()
	{
		super("I2", SvcStatus.BOOT, 10000);
		// Registers itself, so its own status changes drive the repair steps in onChange.
		super.addListener(this);
	}

	@Override
	public void doConfigure(XyzConfig config) throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Configuring I2 service");
	}

	@Override
	public void doStart() throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Starting I2");
		Runner runner = new Runner(this);
		Thread t = new Thread(runner);
		// Daemon, so a sleeping runner does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void doStop() throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Stopping I2");
	}

	@Override
	public void onChange(SvcEvent evt)
	{
		System.out.println("I2 Event: " + evt);
		if (evt.getToStatus() == SvcStatus.BROKEN) {
			super.setStatus(SvcStatus.REPAIRING);
		} else if (evt.getToStatus() == SvcStatus.REPAIRING) {
			super.setStatus(SvcStatus.STARTED);
			try {
				super.start();
			} catch (Exception e) {
				System.out.println("repair fucked");
				e.printStackTrace();
			}
		}
	}

	private static class Runner implements Runnable
	{
		/**
		 * Shared across runners and used only to number them in the printed output: 1, 2, 3 and so
		 * on.
		 */
		private static int total_runners = 0;
		private final I2 service;
		private final int nrunner;

		public Runner(I2 service)
		{
			this.service = service;
			this.nrunner = ++total_runners;
		}

		@Override
		public void run()
		{
			try {
				System.out.println("Started runner " + nrunner);
				Thread.sleep(5000L);
				System.out.println("Runner " + nrunner + " woke up");
				service.setStatus(SvcStatus.BROKEN);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
