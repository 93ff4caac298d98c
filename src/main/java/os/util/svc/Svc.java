package os.util.svc;

/**
 * A service with start/stop lifecycle methods.  The service has a well-defined
 * status indicating it's current activity and lifecycle state.
 *
 * @param <T> Configuration type for this service
 */
public interface Svc<T> {

    /**
     * Get the name of the service.  The name is a hierarchical name separated
     * by periods, suitable for registry and info object lookup.
     * @return
     */
    String getName();

    /**
     * If the service starts, stops, etc. asynchronously
     */
    boolean isAsync();

    /**
     * True only while the status is active, which SvcStatus defines as STARTED.
     */
    boolean isActive();

    /**
     * Whether configure may be called on this service.
     */
    boolean isConfigurable();

    /**
     * @return Get the (dynamic) status of this service
     */
    SvcStatus getStatus();

    /**
     * Configure the service
     * @throws IllegalStateException if called from a non-stopped status
     */
    void configure(T param) throws IllegalStateException, IllegalArgumentException, SvcBrokenException;

    /**
     * Start the service
     * @throws IllegalStateException if not called from a stopped stated
     */
    void start() throws IllegalStateException, SvcBrokenException;

    /**
     * Stop the service
     * @throws IllegalStateException if not called from a started state
     */
    void stop() throws IllegalStateException, SvcBrokenException;

    /**
     * Kill the service.
     * @throws IllegalStateException if not called from a started state
     */
    void kill() throws IllegalStateException, SvcBrokenException;

    /**
     * Set the parent service
     * @param parent
     */
    void setParent(SvcGroup parent);

    /**
     * Get the parent service
     * @return
     */
    SvcGroup getParent();

    /**
     * Add a listener for state changes
     * @param listener
     */
    void addListener(SvcListener listener);

    /**
     * Remove a listener
     * @param listener
     */
    void removeListener(SvcListener listener);
}
