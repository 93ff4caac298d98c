package os.util.kernel.kernelClasses;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates named threads.
 */
public class NamedThreadFactory
	implements ThreadFactory {


	private final String base;
	private final boolean daemon;
	private final AtomicLong nextId;


	/**
	 * Creates a new named thread factory.
	 *
	 * @param base The base name for threads created by this factory.
	 * @param daemon If true, created daemon threads.
	 */
	public NamedThreadFactory(String base, boolean daemon) {
		this.base = base;
		this.daemon = daemon;

		nextId = new AtomicLong();
	}


	@Override
	public Thread newThread(Runnable r) {
		// Names run base:0, base:1, and so on, and the AtomicLong keeps them distinct across
		// threads that create threads at once.
		final String name = base+":"+nextId.getAndIncrement();
		final Thread t = new Thread(r,name);
		t.setDaemon(daemon);

		return t;
	}


}
