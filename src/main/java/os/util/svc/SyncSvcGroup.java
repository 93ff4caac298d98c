/*
 * Runs a group's lifecycle operations (configure, start, stop, kill) on its subordinates and waits
 * for them to finish within one time budget. act sets the transitional status and orders the
 * subordinates, reversing them for stop and kill. In SERIAL mode it calls each subordinate in
 * turn, wrapping asynchronous ones in SyncWrapper so that each call blocks. Otherwise every
 * subordinate is handed to an Aggregator, which collects status events until the hard-required
 * ones settle or time runs out. Failures go to the operation's exception handler if one is set;
 * otherwise the group goes BROKEN and an exception is thrown.
 */
package os.util.svc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Executes operations across subordinates in list order except for stop
 * and kill operations which execute in reverse order.
 */
public class SyncSvcGroup<T> extends AbstractSvcGroup<T>
{
	/**
	 * Budget for a whole operation across all subordinates, counted from the start of act rather
	 * than per subordinate.
	 */
	protected int timeoutMs;

	public SyncSvcGroup(String name, int timeoutMs, ExecutionMode mode)
	{
		super(name, false, SvcStatus.STOPPED, mode);
		this.timeoutMs = timeoutMs;
	}

	public SyncSvcGroup(String name, int timeoutMs)
	{
		// Defaults to running subordinates one after another.
		this(name, timeoutMs, ExecutionMode.SERIAL);
	}

	public int getTimeoutMs()
	{
		return timeoutMs;
	}

	public void setTimeoutMs(int timeoutMs)
	{
		this.timeoutMs = timeoutMs;
	}

	////
	//// Private inner classes
	private class Aggregator implements SvcListener
	{
		/**
		 * Names of HARD-required subordinates that have not yet reached the expected status or
		 * BROKEN; it is also the monitor that guards errors and carries the wait/notify between
		 * onChange and resolve.
		 */
		protected final Set<String> waitingOn;
		/**
		 * Keyed by name, so a later failure of the same service replaces an earlier one; the
		 * timeout entry is stored under the group's own name.
		 */
		protected Map<String, SvcExceptionEvent> errors;
		/**
		 * Status that counts as completion for a subordinate.
		 */
		protected SvcStatus expected;
		protected final SvcExceptionEvent.Operation op;

		public Aggregator(SvcExceptionEvent.Operation op, SvcStatus expected)
		{
			this.waitingOn = new HashSet<String>(listSubordinates().size());
			this.errors = new HashMap<String, SvcExceptionEvent>(1);
			this.expected = expected;
			this.op = op;
		}

		/**
		 * Tracks hard-required subordinates, listens for their status
		 * changes and invokes the method on them.
		 */
		public void process(Svc service, String method, Object[] args)
		{
			// Only HARD subordinates hold up resolve, but onChange records a BROKEN event from any
			// subordinate as an error.
			Requirement req = getRequirement(service);
			if (req == Requirement.HARD) {
				synchronized (waitingOn) { waitingOn.add(service.getName()); }
			}

			// The listener is attached before the call, so a status change fired during the call
			// is still seen.
			service.addListener(this);
			try {
				// When args are given, the method is looked up with a single Object parameter.
				new Invoker(service, Invoker.makeMethod(service, method, args == null ? null : new Class[] { Object.class }), args).execute();
			} catch (Exception e) {
				// A failed call counts as settled; no notify is needed because act makes every
				// process call before it calls resolve.
				synchronized (waitingOn) {
					errors.put(service.getName(), new SvcExceptionEvent(SyncSvcGroup.this, op, service, e));
					waitingOn.remove(service.getName());
				}
			}
		}

		/**
		 * Returns null when nothing failed, otherwise every recorded error, with a timeout error
		 * for the group added if the budget ran out.
		 */
		public List<SvcExceptionEvent> resolve()
		{
			long start = System.currentTimeMillis();
			while (true) {
				synchronized (waitingOn) {
					if (waitingOn.isEmpty()) {
						return errors.isEmpty() ? null : new ArrayList<SvcExceptionEvent>(errors.values());
					}
					long now = System.currentTimeMillis();
					// Recomputed after each wake-up, so notifies and spurious wake-ups never
					// extend the total; with timeoutMs 2000 and 1500 ms elapsed it waits at most
					// 500 ms more.
					final long left = timeoutMs - (now - start);
					if (left >= 1) {
						try {
							// An interrupt just loops back to recompute the time left.
							waitingOn.wait(left);
						} catch (InterruptedException intE) {
							// nothing -- oh well.
						}
					} else {
						// timed out -- record the group itself as broken
						errors.put(SyncSvcGroup.this.getName(), new SvcExceptionEvent(SyncSvcGroup.this, op, SyncSvcGroup.this, new SvcBrokenException(
								"Could not complete " + SyncSvcGroup.this.getName() + " after " + timeoutMs + "ms")));
						return new ArrayList<SvcExceptionEvent>(errors.values());
					}
				}
			}
		}

		@Override
		public void onChange(SvcEvent event)
		{
			// Removing a name that was never added (a non-HARD subordinate) changes nothing, but
			// notify still wakes resolve to recheck.
			synchronized (waitingOn) {
				final Svc svc = event.getService();
				final String name = svc.getName();
				if (event.getToStatus() == SvcStatus.BROKEN) {
					errors.put(name, new SvcExceptionEvent(SyncSvcGroup.this, op, svc, new SvcBrokenException(SyncSvcGroup.this.getName() + " transitioned to BROKEN")));
					waitingOn.remove(name);
					waitingOn.notify();
				}
				if (event.getToStatus() == expected) {
					waitingOn.remove(name);
					waitingOn.notify();
				}
			}
		}
	}

	////
	//// Lifecycle
	@Override
	public final void start() throws IllegalStateException, SvcBrokenException
	{
        // The group's own check and hook run before any subordinate is started.
        startCheck();
        doStart();

        act(SvcExceptionEvent.Operation.START, "start", null, null, SvcStatus.STARTING, SvcStatus.STARTED, getStartExceptionHandler(), false);
    }

    @Override
    public final void stop() throws IllegalStateException, SvcBrokenException
    {
        stopCheck();

        // Reverse order, so subordinates stop in the opposite order to the one they started in.
        act(SvcExceptionEvent.Operation.STOP, "stop", null, null, SvcStatus.STOPPING, SvcStatus.STOPPED, getStopExceptionHandler(), true);
    }

    @Override
    public final void kill() throws IllegalStateException, SvcBrokenException
    {
        // Kill also ends in STOPPED and runs in reverse order.
        act(SvcExceptionEvent.Operation.KILL, "kill", null, null, SvcStatus.KILLING, SvcStatus.STOPPED, getKillExceptionHandler(), true);
    }

    ////
    //// Configurable interface
    @Override
    public void configure(T config) throws IllegalStateException, SvcBrokenException
    {
        configureCheck();
        doConfigure(config);

        // getStatus is read before act sets CONFIGURING, so the group returns to the status it had
        // before configure; the signature uses the config's runtime class.
        act(SvcExceptionEvent.Operation.CONFIGURE, "configure", new Class[] { config.getClass() }, new Object[] { config }, SvcStatus.CONFIGURING, this.getStatus(), this.getConfigureExceptionHandler(), false);
    }

    /**
     * Runs before the operation reaches the subordinates; a group of its own does nothing here.
     */
    protected void doConfigure(T config) throws IllegalStateException, SvcBrokenException { }

    protected void doStart() throws IllegalStateException, SvcBrokenException { }

    ////
    //// Private error handling methods
    private void act(SvcExceptionEvent.Operation op, String command, Class[] signature, Object[] args, SvcStatus init, SvcStatus result, SvcExceptionHandler handler, boolean reverse) throws IllegalStateException, SvcBrokenException
    {
        // The transitional status is set before any subordinate is touched.
        setStatus(init);
        // Base time for the shared budget used by both modes.
        final long start = System.currentTimeMillis();
        final List<Svc> serviceList;
        // A reversed copy is built, so the list from listSubordinates is left unchanged; [A, B, C]
        // becomes [C, B, A].
        if (reverse) {
	        final List<Svc> tmp = listSubordinates();
	        final int size = tmp.size();
	        serviceList = new ArrayList<Svc>(size);
	        for (int i = size - 1; i >= 0; i--) {
		        serviceList.add(tmp.get(i));
	        }
        } else {
	        serviceList = listSubordinates();
        }
        if (mode == ExecutionMode.SERIAL) {
	        for (Svc service : serviceList) {
		        SyncWrapper wrapper = null;
		        try {
			        // The wrapper makes the call block until the subordinate reaches its end
			        // status or BROKEN.
			        if (service.isAsync()) {
				        service = wrapper = new SyncWrapper(service);
			        }
			        Invoker invoker;
			        if (signature != null) {
				        Method method = Invoker.makeMethod(service, command, signature);
				        invoker = new Invoker(service, method, args);
			        } else {
				        invoker = new Invoker(service, command);
			        }
			        long now = System.currentTimeMillis();
			        // With timeoutMs 2000 and 1800 ms already spent, this subordinate gets 200 ms;
			        // once 2000 ms have passed, the group fails before the call.
			        long left = (timeoutMs - (int) (now - start));
			        if (left < 1) {
				        throw new SvcBrokenException("Could not complete " + this.getName() + " after " + timeoutMs + "ms");
			        }

			        // The subordinate's call gets only the time left and runs with the group's
			        // thread pool.
			        invoker.execute((int) left, this.threadPool);
		        } catch (Exception e) {
			        if (handler == null) {
				        // No listeners establish -- we must make some noise! 'cause in sync mode the caller
				        // will never find out about all these broken components that he is starting!
				        if (e instanceof SvcBrokenException) {
					        // SvcBrokenException marks the group BROKEN and is rethrown as it is;
					        // IllegalStateException is rethrown without setting BROKEN; any other
					        // exception marks the group BROKEN first.
					        setStatus(SvcStatus.BROKEN);
					        throw (SvcBrokenException) e;
				        }

				        if (e instanceof IllegalStateException) {
					        throw (IllegalStateException) e;
				        }

				        setStatus(SvcStatus.BROKEN);
				        throw new SvcBrokenException("Could not " + command + " " + service.getName(), e);
			        }

			        // we have listeners -- they should decide what to do
			        SvcExceptionEvent error = new SvcExceptionEvent(this, op, service, e);
			        // In serial mode the handler sees each failure on its own as a one-element
			        // list, and returning true moves on to the next subordinate.
			        List<SvcExceptionEvent> list = new ArrayList<SvcExceptionEvent>(1);
			        list.add(error);
			        boolean more = handler.onException(list);
			        // A false return from the handler skips the remaining subordinates and leaves
			        // the group BROKEN.
			        if (!more) {
				        setStatus(SvcStatus.BROKEN);
				        return;
			        }
		        } finally {
			        // The wrapper's listener is detached whether the call succeeded or threw.
			        if (wrapper != null) {
				        wrapper.unwrap();
			        }
		        }
	        }
            // Reached only when each subordinate either succeeded or had its failure accepted by
            // the handler.
            setStatus(result);
        } else { // PARALLEL
	        Aggregator ag = new Aggregator(op, result);
	        for (Svc service : serviceList) {
		        // The aggregator treats every subordinate alike, waiting on its status events
		        // rather than on the call returning.
		        if (!service.isAsync()) {
			        service = new AsyncWrapper<T>(service);
		        }
		        ag.process(service, command, args);
	        }
	        // Here the handler gets all failures at once, including the group's own timeout error.
	        List<SvcExceptionEvent> errors = ag.resolve();
	        if (errors != null) {
		        if (handler == null) {
			        setStatus(SvcStatus.BROKEN);
                    throw new SvcBrokenException("Could not start " + getName());
		        }

		        if (!handler.onException(errors)) {
			        setStatus(SvcStatus.BROKEN);
			        return;
		        }
	        }
	        setStatus(result);
        }
    }
}
