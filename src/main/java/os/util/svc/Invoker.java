/*
 * Calls one public method on a target by reflection, either directly on the caller's thread or on
 * a separate thread with a bounded wait. In the timed form, the caller waits on the Method
 * object's monitor while the inner Executor runs the call. The Executor stores the return value or
 * exception in shared fields, sets complete and notifies the caller.
 */
package os.util.svc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeoutException;

public class Invoker {

	protected final Method method;
	protected final Object target;
	protected final Object[] args;

	protected Thread worker = null;
	protected Thread waiter = null;
	protected boolean complete = false;
	protected Object result;
	protected boolean throwIt;

	public Invoker(Object target, Method method, Object[] args) {
		if (target  == null) { throw new IllegalArgumentException("target can't be null!"); }
		if (method == null) { throw new IllegalArgumentException("method can't be null!"); }
		this.target = target;
		this.method = method;
		this.args = args;
	}

	public Invoker(Object target, Method method) { this(target, method, null); }
	public Invoker(Object target, String methodName) throws NoSuchMethodException { 
		this(target, Invoker.makeMethod(target, methodName, new Class[0]), null);
	}


	// any non-empty parameter list is looked up as a single Object parameter
	public static <ConfigType> Method makeMethod(Object o, String name, Class<ConfigType>[] types) throws NoSuchMethodException {
		Class clazz = o.getClass();
		Class[] paramTypes;
		// A null array means no parameters and an empty array is kept as it is; any longer array,
		// even one of length two, looks up name(Object). getMethod finds only public methods,
		// inherited ones included.
		if (types == null) { paramTypes = new Class[0]; }
		else if (types.length > 0) { paramTypes = new Class[] { Object.class }; }
		else { paramTypes = types; }
		return clazz.getMethod(name, paramTypes);
	}

	public Method getMethod() { return method; }
	public Object getTarget() { return target; }
	public Object getArguments() { return args; }

	public Object execute() throws Exception {
		try {
			return method.invoke(target, args);
		} 
		catch (InvocationTargetException wrapper) {
			// Unwraps the reflection wrapper, so the caller gets the method's own exception as the
			// cause of a plain Exception.
			throw new Exception(wrapper.getTargetException());
		}
	}

	public synchronized Object execute(int timeoutMs) throws Exception, TimeoutException {
		return execute(timeoutMs, null);
	}

	public synchronized Object execute(int timeoutMs, ThreadPoolExecutor pool) throws Exception, TimeoutException {
		// should not happen
		if (worker != null) { throw new IllegalStateException("Already executing... try again later"); }
		waiter = Thread.currentThread();
		complete = false;

		try {
			// if a thread pool is provided, we'll use that instead of
			// creating a thread explicitly, but basic functionality
			// is pretty much the same
			synchronized (method) {
				// The worker is started while this thread holds the method lock, and Executor
				// needs that lock to notify, so the notify cannot fire before wait releases the
				// lock here.
				if (pool == null) {
					worker = new Thread(new Executor());
					worker.start();
				} else {
					// With a pool, worker stays null, so interruptWorker has no effect.
					pool.execute(new Executor());
				}

				// A timeout of 0 waits until notified. For example, with 500 ms and a call taking
				// 800 ms, this returns after about 500 ms and throws TimeoutException while the
				// call keeps running.
				method.wait(timeoutMs);
			}

			// complete is reset above, so a reused Invoker still sees its timeout.
			if (complete == false) { throw new TimeoutException("Could not complete after " + timeoutMs + "ms"); }
			if (throwIt) { throw (Exception)result;	}
			return result;
		}
		catch (InterruptedException ie) { 
			// restore the interrupt flag
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted", ie);
		} 
		finally {
			waiter = null;
		}
	}

	public void interruptWaiter() { if (waiter != null) { waiter.interrupt(); } }
	public void interruptWorker() { if (worker != null) { worker.interrupt(); } }

	public class Executor implements Runnable {
		public void run() {
			try {
				result = execute();
				throwIt = false;
			} 
			catch (Exception e) {
				result = e;
				throwIt = true;
			}
			finally {
				// whatever happened, release the waiting thread
				synchronized (method) {
					complete = true;
					method.notify();
					worker = null;
				}
			}
		}
	}
}
