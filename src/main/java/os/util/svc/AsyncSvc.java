/*
 * Runs the start, stop, configure and kill steps of a leaf service by calling its do methods after
 * the base-class state checks. If a step throws, the service is marked BROKEN and the cause is
 * wrapped in SvcBrokenException. It always reports itself as async and keeps a timeout in
 * milliseconds for subclasses.
 */
package os.util.svc;

public abstract class AsyncSvc<T> extends LeafSvc<T> {
	protected int timeoutMs;
	
	protected AsyncSvc(String name, SvcStatus status, int timeoutMs) {
		super(name, true, status);
		this.timeoutMs = timeoutMs;
	}
	
	/**
	 * A successful doStart leaves the status as it is; only a failure changes it here.
	 */
	public final void start() throws IllegalStateException, SvcBrokenException {
		if (!startCheck()) { return; }
		try {
			doStart();
		}
		catch (Exception e) {
			setStatus(SvcStatus.BROKEN);
			throw new SvcBrokenException(name + ": unable to start", e);
		}
	}
	public final void stop() throws IllegalStateException, SvcBrokenException {
		if (!stopCheck()) { return; }
		try {
			doStop();
		}
		catch (Exception e) {
			setStatus(SvcStatus.BROKEN);
			throw new SvcBrokenException(name + ": unable to stop", e);
		}
	}
	public final void configure(T config) throws IllegalStateException, SvcBrokenException {
		configureCheck();
		try {
			doConfigure(config);
		}
		catch (Exception e) {
			setStatus(SvcStatus.BROKEN);
			throw new SvcBrokenException(name + ": unable to configure", e);
		}
	}
	public final void kill() throws IllegalStateException, SvcBrokenException {
		this.setStatus(SvcStatus.KILLING);
		try {
			doKill();
		}
		catch (Exception e) {
			setStatus(SvcStatus.BROKEN);
			throw new SvcBrokenException(name + ": unable to stop", e);
		}
	}
}
