package os.util.svc;

/**
 * Listener for service events.  A listener can be added to a service.  It
 * is notified whenever the service status changes.
 *
 */
public interface SvcListener {


    /**
     * Called after the service status changes
     * @param evt
     */
    void onChange(SvcEvent evt);
}
