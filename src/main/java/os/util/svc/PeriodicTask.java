package os.util.svc;

import java.lang.management.ManagementFactory;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import os.log.LogFactory;
import os.util.ExceptionHelper;

/**
 * Runs act() on its own thread every interval ms while active; it waits without a time limit while
 * inactive and exits once alive is false.
 */
public abstract class PeriodicTask<T> extends SyncSvc<T> {
	private static final Logger log = LogFactory.getLogger("util");

	protected final Thread thread;
	protected volatile long interval;
	protected boolean active;
	protected boolean alive;
	private final PeriodicTaskMonitor monitor;

	protected PeriodicTask(String name, long interval) {
		// Starts in BOOT, so configure must run before start.
		super(name, SvcStatus.BOOT, 1000);
		
		thread = new Thread(new Executor(), (name + ": recurring"));

		this.name = name;
		this.active = false;
		this.alive = true;
		setInterval(interval);
		
		// register monitor with the MBeanServer
		try {
			monitor = new PeriodicTaskMonitor(this);
			MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
			// The name goes into the MBean name, so a second task with the same name fails with
			// IllegalStateException.
			ObjectName objectName = new ObjectName("System:type=Periodic Tasks,name="+name);
			mbeanServer.registerMBean(monitor, objectName);
		} 
		catch (InstanceAlreadyExistsException | MBeanRegistrationException |
		       NotCompliantMBeanException | MalformedObjectNameException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public final void setInterval(long interval) {
		// Interval is in milliseconds and must be at least 1, since wait(0) would mean waiting
		// forever.
		if (interval < 1) { throw new IllegalArgumentException("Interval must be positive "); }
		this.interval = interval;
	}

	public final long getInterval() {
		return this.interval;
	}

	public void setActive(boolean isActive) {
		if (isActive == this.active) { return; }
		this.active = isActive;
		// Notifies the thread so a change between active and inactive takes effect without waiting
		// out the current interval.
		wakeup();
	}
    
	@Override
	public boolean isActive() {
		return this.active;
	}

	@Override
	public String toString() {
		return name;
	}
	
	public abstract void act();

	@Override
	public abstract void doConfigure(T config) throws SvcBrokenException;

	@Override
	public final void doStart() {
		active = true;
		// Thread.start can only be called once; after a stop the loop thread is still alive and
		// only needs the wakeup.
		if (!thread.isAlive()) { thread.start(); }
		wakeup();
	}

	@Override
	public final void doStop() {
		active = false;
	}


	@Override
	public final void doKill() {
		active = false;
		alive = false;
		wakeup();
		// Interrupting ends the loop through the RuntimeException path, even while act() is
		// sleeping.
		interrupt();
	}
    
	public void interrupt() {
		thread.interrupt();
	}

	public void wakeup() {
		synchronized (thread) {
			thread.notify();
		}
	}
    
	// widened to public so the status can be set from outside
	@Override
	public void setStatus(SvcStatus status) { 
		super.setStatus(status);
	}

	private class Executor implements Runnable {
		public void run() {
			while (alive) {
				boolean acting = false;
				try {
					if (active) {
						synchronized (thread) {
							// This wait ends early on wakeup(), so act() may run sooner than
							// interval.
							thread.wait(interval);
						}
						monitor.startAct();
						acting = true;
						act();
					} else {
						synchronized (thread) {
							// active is read again under the lock, so a setActive(true) since the
							// check above is not missed.
							if (!active) { thread.wait(); }
						}
					}
				}
				catch (InterruptedException ie) {
					// restore the interrupt flag
					Thread.currentThread().interrupt();
					throw new RuntimeException("interrupted", ie);
				}
				catch (Exception ex) { log.warning(ExceptionHelper.getStackTrace(ex)); }
				finally {
					// Only after startAct, so a wait with no act() is not recorded as a duration.
					if (acting) { monitor.finishAct(); }
				}			
			}
		}
	}
}
