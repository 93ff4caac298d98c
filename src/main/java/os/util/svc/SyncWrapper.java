package os.util.svc;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Used internally to implement SvcGroup behaviors. Not intender for use
 * by application developers.
 */
public class SyncWrapper<T> implements Svc<T>
{
	/**
	 * Numbers each wrapper; the id appears only in debug text.
	 */
	private final static AtomicLong nextId = new AtomicLong();

	private static String getId()
	{
		return String.valueOf(nextId.getAndIncrement());
	}

	private static void debug(String msg)
	{
		// debug output is disabled
	}

	////
	//// Inner class
	private class Liason implements SvcListener
	{
		@Override
		public void onChange(SvcEvent event)
		{
			debug("SyncWrapper " + id + ": " + event);
			// Uses the monitor that the lifecycle methods hold while waiting, so an event from
			// another thread cannot arrive between their status check and their wait.
			synchronized (liason) {
				if (event.getToStatus() == SvcStatus.BROKEN) {
					success = false;
				} else {
					success = true;
				}
				liason.notifyAll();
				debug("SyncWrapper: released waiters for " + id);
			}
		}
	}

	////
	//// Constructor & private fields
	private final String id;
	private final Svc service;
	private final Liason liason;
	/**
	 * Guarded by the liason monitor.
	 */
	private boolean success = false;

	public SyncWrapper(Svc service)
	{
		// Only asynchronous services are accepted; a synchronous one would need no waiting.
		if (service.isAsync() == false) {
			throw new IllegalArgumentException("Can't wrap a sync service!");
		}
		this.id = getId();
		this.service = service;
		this.liason = new Liason();
		this.service.addListener(liason);
	}

	////
	//// Svc interface
	@Override
	public String getName()
	{
		return service.getName();
	}

	@Override
	public boolean isAsync()
	{
		// Always reports synchronous, so the group calls it directly.
		return false;
	}

	@Override
	public boolean isActive()
	{
		return service.isActive();
	}

	@Override
	public boolean isConfigurable()
	{
		return service.isConfigurable();
	}

	@Override
	public SvcStatus getStatus()
	{
		return service.getStatus();
	}

	@Override
	public void configure(T config) throws IllegalStateException, IllegalArgumentException, SvcBrokenException
	{
		synchronized (liason) {
			// Captured before the call, so a service that was already BROKEN is not counted as
			// failing now and is waited on instead.
			SvcStatus from = service.getStatus();
			service.configure(config);
			try {
				// Waits until the service is STOPPED, or newly BROKEN, as configure ends in one of
				// them; a service already STOPPED fires no event, so it is not waited for.
				while (true) {
					// A service that is STOPPED when rechecked returns at once without waiting for
					// an event.
					if (service.getStatus() == SvcStatus.STOPPED) {
						success = true;
						break;
					} else if (service.getStatus() == SvcStatus.BROKEN && from != SvcStatus.BROKEN) {
						success = false;
						break;
					} else {
						liason.wait();
					}
				}
			} catch (InterruptedException e) {
				// Oh well.
				Thread.currentThread().interrupt();
				// The interrupt flag is restored before giving up.
				throw new SvcBrokenException("SvcWrapper interrupted -- all bets are off!");
			}
			if (success == false) {
				throw new SvcBrokenException("SvcWrapper received Event indicating Broken status");
			}
		}
	}

	@Override
	public void start() throws IllegalStateException, SvcBrokenException
	{
		synchronized (liason) {
			// The lock is held across the call, so events fired on another thread block until wait
			// releases it, and no wake-up is lost.
			service.start();
			try {
				while (true) {
					// The status is rechecked after each notifyAll, because any event wakes the
					// loop; a move to STARTING, for example, just leads to another wait.
					if (service.getStatus() == SvcStatus.STARTED) {
						success = true;
						break;
					} else if (service.getStatus() == SvcStatus.BROKEN) {
						success = false;
						break;
					} else {
						liason.wait();
					}
				}
			} catch (InterruptedException e) {
				// Oh well. -- assume broken
				Thread.currentThread().interrupt();
				throw new SvcBrokenException("SvcWrapper interrupted -- assumed broken");
			}
			if (success == false) {
				throw new SvcBrokenException("SvcWrapper received Event indicating Broken status");
			}
		}
	}

	@Override
	public void stop() throws IllegalStateException, SvcBrokenException
	{
		synchronized (liason) {
			service.stop();
			try {
				while (true) {
					if (service.getStatus() == SvcStatus.STOPPED) {
						success = true;
						break;
					} else if (service.getStatus() == SvcStatus.BROKEN) {
						success = false;
						break;
					} else {
						liason.wait();
					}
				}
			} catch (InterruptedException e) {
				// Oh well. -- assume broken
				Thread.currentThread().interrupt();
				throw new SvcBrokenException("SvcWrapper interrupted -- assumed broken");
			}
			if (success == false) {
				throw new SvcBrokenException("SvcWrapper received Event indicating Broken status");
			}
		}
	}

	@Override
	public void kill() throws IllegalStateException, SvcBrokenException
	{
		synchronized (liason) {
			// Kill counts as done at STOPPED, the same as stop.
			service.kill();
			try {
				while (true) {
					if (service.getStatus() == SvcStatus.STOPPED) {
						success = true;
						break;
					} else if (service.getStatus() == SvcStatus.BROKEN) {
						success = false;
						break;
					} else {
						liason.wait();
					}
				}
			} catch (InterruptedException e) {
				// Oh well. -- assume broken
				Thread.currentThread().interrupt();
				throw new SvcBrokenException("SvcWrapper interrupted -- assumed broken");
			}
			if (success == false) {
				throw new SvcBrokenException("SvcWrapper received Event indicating Broken status");
			}
		}
	}

	@Override
	public void setParent(SvcGroup parent)
	{
		throw new IllegalStateException("Don't do that -- SyncWrapper is transient");
	}

	@Override
	public SvcGroup getParent()
	{
		return service.getParent();
	}

	/**
	 * Must be called once the wrapped call ends; SyncSvcGroup does this in a finally block.
	 */
	public void unwrap()
	{
		service.removeListener(liason);
	}

	////
	//// Listener capability
	@Override
	public void addListener(SvcListener listener)
	{
		throw new IllegalStateException("Don't do that -- SyncWrapper is transient");
	}

	@Override
	public void removeListener(SvcListener listener)
	{
		throw new IllegalStateException("Don't do that -- SyncWrapper is transient");
	}
}
