/*
 * Demo service that only prints a line in each of its configure, start and stop hooks, starting in
 * BOOT status.
 */
package os.util.svc.demo;

import os.util.svc.SvcBrokenException;
import os.util.svc.SvcStatus;
import os.util.svc.SyncSvc;

public class I1 extends SyncSvc<XyzConfig>
{
	public I1()
	{
		super("I1", SvcStatus.BOOT, 10000);
	}

	@Override
	public void doConfigure(XyzConfig config) throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Configuring I1 service");
	}

	@Override
	public void doStart() throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Starting I1");
	}

	@Override
	public void doStop() throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Stopping I1");
	}
}
