/*
 * Makes a synchronous service look asynchronous. Each lifecycle call becomes a reflective Invoker
 * queued on the shared service thread pool, so the caller returns before the wrapped service acts.
 * Name, status, parent and listener calls pass straight through to the wrapped service, so events
 * still come from that service.
 */
package os.util.svc;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;

public class AsyncWrapper<T> implements Svc<T> {
	/**
	 * Runs one queued call on a pool thread. Any failure, including SvcBrokenException from the
	 * service, is only logged, so callers of the wrapper never see it.
	 */
	private class Gunner implements Runnable {
		protected Invoker invoker = null;
		private Gunner(Invoker invoker) {
			this.invoker = invoker;
		}
		public void run() {
			try {
				invoker.execute();
			}
			catch (Exception e) {
				if (log != null) { log.warning(ExceptionHelper.getStackTrace(e)); }
			}
		}
	}
	
	protected Logger log = LogFactory.getLogger("util");
	protected static final SvcThreadPool threadPool = SvcThreadPool.instance();
	private final Svc service;
	private final Collection<SvcListener> listeners;
	
	public AsyncWrapper(Svc service) {
		if (service.isAsync()) { throw new IllegalArgumentException("Can't async wrap an async service!"); }
		this.service = service;
		this.listeners = new HashSet<>(3);
	}

	public String getName() { return service.getName(); }
	
	public boolean isAsync() { return true; }

	public boolean isActive() { return service.isActive(); }
	public boolean isConfigurable() { return service.isConfigurable(); }
	
	public SvcStatus getStatus() { return service.getStatus(); }
	
	public void configure(T config) throws IllegalStateException, IllegalArgumentException, SvcBrokenException {
		try {
			// makeMethod maps any non-empty parameter list to a single Object parameter, so this
			// finds configure(Object), which is the erased form of the service's configure(T).
			Method method = Invoker.makeMethod(service, "configure", new Class[] { Object.class });
			Object[] args = { config };
			Invoker invoker = new Invoker(service, method, args);
			threadPool.execute(new Gunner(invoker));
		} 
		catch (NoSuchMethodException e) {
			log.warning(ExceptionHelper.getStackTrace(e));
		}
	}
	
	public void start() throws IllegalStateException, SvcBrokenException {
		try {
			Invoker invoker = new Invoker(service, "start");
			threadPool.execute(new Gunner(invoker));
		} catch (NoSuchMethodException e) {
			log.warning(ExceptionHelper.getStackTrace(e));
		}
	}
	public void stop() throws IllegalStateException, SvcBrokenException {
		try {
			Invoker invoker = new Invoker(service, "stop");
			threadPool.execute(new Gunner(invoker));
		} catch (NoSuchMethodException e) {
			log.warning(ExceptionHelper.getStackTrace(e));
		}
	}
	
	public void kill() throws IllegalStateException, SvcBrokenException {
		try {
			Invoker invoker = new Invoker(service, "kill");
			threadPool.execute(new Gunner(invoker));
		} catch (NoSuchMethodException e) {
			log.warning(ExceptionHelper.getStackTrace(e));
		}
	}
	
	/**
	 * The wrapper cannot join a group, but getParent still reports the wrapped service's parent.
	 */
	public void setParent(SvcGroup parent) { throw new IllegalStateException("Don't do that -- AsyncWrapper is transient"); }
	public SvcGroup getParent() { return service.getParent(); }

	public void addListener(SvcListener listener) { service.addListener(listener); }
	public void removeListener(SvcListener listener) { service.removeListener(listener); }
	
}
