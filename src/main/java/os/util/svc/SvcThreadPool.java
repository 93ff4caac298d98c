/*
 * One shared executor whose SynchronousQueue hands each task straight to a thread, starting a new
 * thread whenever none is idle. Threads beyond the first two exit after 60 idle seconds.
 */
package os.util.svc;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread pool for SyncSvc tasks.  Uses one thread per task.
 *
 *
 */
public class SvcThreadPool extends ThreadPoolExecutor {

	private static final SvcThreadPool instance = new SvcThreadPool();


	private SvcThreadPool() {
		super(
				2, Integer.MAX_VALUE,
				60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(),
				new SvcThreadFactory());
	}


	public static SvcThreadPool instance() {
		return instance;
	}


	private static class SvcThreadFactory implements ThreadFactory {

		private static final AtomicLong nextId = new AtomicLong();

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("SvcThread-" + nextId.getAndIncrement());
			// Non-daemon threads, so a service call still running keeps the JVM alive until it
			// returns.
			t.setDaemon(false);
			return t;
		}
	}
}
