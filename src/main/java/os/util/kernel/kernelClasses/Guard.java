package os.util.kernel.kernelClasses;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/**
 * Guards an object such that it can only be
 * invoked by certain threads.
 */
public final class Guard implements InvocationHandler {


	/**
	 * The set is a plain HashSet with no synchronization, so authorize, deauthorize and lock
	 * should be called from one thread or under outside synchronization.
	 */
	private final Set<Thread> threads;
	private final Object delegate;


	/**
	 * Creates A new guard.
	 */
	public Guard(Object delegate) {
		this.delegate = delegate;
		threads = new HashSet<Thread>(5);
	}


	/**
	 * Tests if the current is authorized.
	 */
	public boolean isAuthorized() {
		return threads.contains(Thread.currentThread());
	}


	/**
	 * Authorizes the specified thread.
	 */
	public void authorize(Thread t) {
		threads.add(t);
	}


	/**
	 * Deauthorizes the specified thread.
	 */
	public void deauthorize(Thread t) {
		threads.remove(t);
	}


	/**
	 * Locks this guard thwarting all authority.
	 */
	public void lock() {
		threads.clear();
	}


	/**
	 * Called to route invocations of the guarded object.
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable {

		// Who is calling.
		//
		final Thread executor = Thread.currentThread();


		// Check this call.
		//
		if (threads.isEmpty()) {
			// An empty set rejects every caller, so lock() shuts out all threads, including those
			// about to be authorized again.
			throw new IllegalAccessException("This object is locked ");
		}
		if (!threads.contains(executor)) {
			throw new IllegalAccessException(
				"This method can't be called by " + executor
			);
		}

		// Otherwise let it go.
		//
		try {
			return method.invoke(delegate, args);
		} catch (InvocationTargetException e) {
			// Rethrowing the target exception lets callers of the proxy see the delegate's own
			// exception instead of a reflection wrapper.
			throw e.getTargetException();
		}

	}

}
