/*
 * Demo group of I1 followed by I2, run serially with a 2000 ms budget per operation; because stop
 * runs in reverse, I2 stops before I1.
 */
package os.util.svc.demo;

import os.util.svc.SvcBrokenException;
import os.util.svc.SyncSvcGroup;

class Outer extends SyncSvcGroup<XyzConfig>
{
	public Outer() throws SvcBrokenException
	{
		super("Outer", 2000);
		super.add(new I1());
		super.add(new I2());
	}

	public void doConfigure(XyzConfig config) throws SvcBrokenException, IllegalStateException
	{
		System.out.println("Configuring outer service");
	}

	public void doStart() throws SvcBrokenException
	{
		System.out.println("Starting outer service");
	}
}
