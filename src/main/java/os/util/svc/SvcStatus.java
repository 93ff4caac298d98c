package os.util.svc;

import java.io.Serializable;

/**
 * Closed set of statuses held in constants; the constructor is private, so those constants are the
 * only instances.
 */
public final class SvcStatus implements Serializable {

	private final int state;
	private final String desc;
	private final boolean transitional;
	private final boolean active;

	public static final SvcStatus BOOT = new SvcStatus(0, "BOOT", false);
	public static final SvcStatus STOPPED = new SvcStatus(1, "STOPPED", false);
	public static final SvcStatus STARTING = new SvcStatus(2, "STARTING", true);
	public static final SvcStatus STARTED = new SvcStatus(3, "STARTED", false);
	public static final SvcStatus STOPPING = new SvcStatus(4, "STOPPING", true);
	public static final SvcStatus KILLING = new SvcStatus(5, "KILLING", true);
	public static final SvcStatus BROKEN = new SvcStatus(6, "BROKEN", false);
	/**
	 * CONFIGURING is transitional, and a successful configure ends in STOPPED.
	 */
	public static final SvcStatus CONFIGURING = new SvcStatus(7, "CONFIGURING", true);
	public static final SvcStatus REPAIRING = new SvcStatus(8, "REPAIRING", true);


	private SvcStatus(int state, String desc, boolean transitional) {
		this.state = state;
		this.desc = desc;
		this.transitional = transitional;
		// only STARTED (state 3) is active
		if (state == 3) {
			active = true;
		} else {
			active = false;
		}
	}


	/**
	 * Return String representation of this Status
	 */
	@Override
	public String toString() {
		return desc;
	}


	/**
	 * @return True if this status is transitional and thus will not want a new
	 * action be taken until the transition completes, otherwise false
	 */
	public boolean isTransitional() {
		return transitional;
	}


	/**
	 * @return True if this status is stable, otherwise false
	 */
	public boolean isStable() {
		return !transitional;
	}


	/**
	 * @return True if this is an active status, otherwise false
	 */
	public boolean isActive() {
		return active;
	}
}
