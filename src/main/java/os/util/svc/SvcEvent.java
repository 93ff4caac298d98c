package os.util.svc;

import java.util.EventObject;

/**
 * A service has experienced a change in its status.
 *
 */
public class SvcEvent extends EventObject {

    /**
     * Kept as an Svc, so getService needs no cast from getSource.
     */
    protected final Svc svc;

    protected final SvcStatus fromStatus;
    protected final SvcStatus toStatus;

    /**
     * Never set in this class; it stays null unless a subclass assigns it.
     */
    protected Exception exception = null;


    /**
     *
     * @param source A service which experienced a change in state
     * @param fromStatus The status of the service before the change
     * @param toStatus The status of the service after the change
     */
    public SvcEvent(Svc source, SvcStatus fromStatus,
            SvcStatus toStatus) {
        super(source);
        this.svc = source;
        this.fromStatus = fromStatus;
        this.toStatus = toStatus;
    }


    /**
     * @return The service which was changed
     */
    public Svc getService() {
        return svc;
    }


    /**
     * @return status before the change
     */
    public SvcStatus getFromStatus() {
        return fromStatus;
    }


    /**
     * @return status after the change
     */
    public SvcStatus getToStatus() {
        return toStatus;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints as "Service name: FROM => TO", using the status descriptions.
        return "Service " + svc.getName() + ": " + fromStatus + " => " + toStatus;
    }
}
