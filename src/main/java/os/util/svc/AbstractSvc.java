package os.util.svc;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base for services; it keeps the status and sends each status change to its own listeners and
 * then up the parent chain.
 */
public abstract class AbstractSvc<T> implements Svc<T> {
	protected static ThreadPoolExecutor threadPool = SvcThreadPool.instance();
	protected String name;
	private SvcStatus status;
	protected boolean async;
	
	protected Collection<SvcListener> listeners = null;
	protected SvcGroup parent;

	
	protected AbstractSvc(String name, boolean async, SvcStatus status) {		
		if (status == null) { throw new IllegalArgumentException("Status can not be null!"); }
		if (name == null) { throw new IllegalArgumentException("Name can not be null!"); }
		this.name = name;
		this.async = async;
		this.status = status;
		this.listeners = new CopyOnWriteArraySet<>();
	}
	
	public String getName() { return name; }
	
	public boolean isAsync() { return async; }
	
	public boolean isActive() { return status.isActive(); }
	
	/**
	 * Only BOOT, STOPPED and BROKEN allow configuration; every other status makes configureCheck
	 * throw.
	 */
	public boolean isConfigurable() { 
		if (status == SvcStatus.BOOT) { return true; }
		if (status == SvcStatus.STOPPED) { return true; }
		if (status == SvcStatus.BROKEN) { return true; }
		return false; 
	}
	
	public SvcStatus getStatus() { return status; }
	
	protected void configureCheck() throws IllegalStateException {
		if (!this.isConfigurable()) {
			throw new IllegalStateException("Can't call configure in " + status + " state " + SvcStatus.STOPPED);
		}
	}
	
	public void setParent(SvcGroup parent) { this.parent = parent; }
	public SvcGroup getParent() { return parent; }
	
	public void addListener(SvcListener listener) {
		if (listener == null) { return; }
		listeners.add(listener);
	}
	
	public void removeListener(SvcListener listener) { listeners.remove(listener); }
	
	/**
	 * Setting the current status again is a no-op, so listeners only ever see real transitions.
	 */
	protected void setStatus(SvcStatus status) { 
		if (status == null) { throw new IllegalArgumentException("Status can not be null!"); }
		if (status == this.getStatus()) { return; }
		
		SvcStatus fromStatus = this.getStatus();
		SvcStatus toStatus = status;
		this.status = status;
		
		// The new status is stored before this early return, so skipping the event still leaves
		// the status changed.
		if (this.parent == null && listeners.isEmpty()) { return; } // optimization: no one to receive event
		
		SvcEvent event = new SvcEvent(this, fromStatus, toStatus);
		
		// notify listeners of this event
		for (SvcListener listener : listeners) {
			listener.onChange(event);
		}
		
		// bubble this event up to the parent, unless we are our own parent
		if (parent != null && this != parent) { parent.subChanged(event); }
	}
	
	// receives an event from a subordinate: notify our listeners and
	// pass it further up the chain
	public void subChanged(SvcEvent event) {
		for (SvcListener listener : listeners) {
			listener.onChange(event);
		}
		if (parent != null && parent != this) { parent.subChanged(event); }
	}
	
	/**
	 * Start is allowed only from STOPPED or BROKEN; BOOT must be configured first. STARTED returns
	 * false, so the caller can ignore the call.
	 */
	protected boolean startCheck() throws IllegalStateException {
		// start up... ignore if already started
		if (this.getStatus() == SvcStatus.STARTED) { return false; }
		if (this.getStatus() != SvcStatus.STOPPED && this.getStatus() != SvcStatus.BROKEN) {
			throw new IllegalStateException(name + ": unable to start when status is " + this.getStatus());
		}
		return true;
	}
	
	/**
	 * Stop is allowed only from STARTED; STOPPED returns false and any other status throws.
	 */
	protected boolean stopCheck() throws IllegalStateException {
		// stop... ignore if already stopped
		if (this.getStatus() == SvcStatus.STOPPED) { return false; }
		if (this.getStatus() != SvcStatus.STARTED) { 
			throw new IllegalStateException(name + ": unable to stop when status is " + this.getStatus());
		}
		return true;
	}
	
}
