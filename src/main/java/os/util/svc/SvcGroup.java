package os.util.svc;

import java.util.List;

/**
 * A service that has other services underneath it.
 *
 * @param <T> Configuration parameter type
 *
 */
public interface SvcGroup<T> extends Svc<T> {

    /**
     * Declared here for group implementations; nothing in this interface uses it.
     */
    enum Requirement { HARD, SOFT, NONE }
    enum ExecutionMode { SERIAL, PARALLEL }


    /**
     * Add a subordinate service
     * @param svc
     */
    void add(Svc svc) throws IllegalStateException, SvcBrokenException;


    /**
     * Get list of immediate subordinate services
     * @return An unmodifiable list
     */
    List<Svc> listSubordinates();


    /**
     * Alert the group that a subordinate service changed status.  Subordinate
     * services should notify their parent group with this method whenever their
     * status changes.
     */
    void subChanged(SvcEvent evt);


    /**
     * @return The execution mode (serial or parallel) of this group
     */
    ExecutionMode getExecutionMode();


    /**
     * @return Exception handler for start, or null if no handler installed
     */
    SvcExceptionHandler getStartExceptionHandler();


    /**
     * @return Exception handler for stop, or null if no handler installed
     */
    SvcExceptionHandler getStopExceptionHandler();


    /**
     * @return Exception handler for configure, or null if no handler installed
     */
    SvcExceptionHandler getConfigureExceptionHandler();


    /**
     * If an error is encountered on start, it is passed to this exception handler.
     * @param handler
     */
    void setStartExceptionHandler(SvcExceptionHandler handler);


    /**
     * If an error is encountered on stop, it is passed to this exception handler.
     * @param handler
     */
    void setStopExceptionHandler(SvcExceptionHandler handler);


    /**
     * If an error is encountered on configure, it is passed to this exception handler.
     * @param handler
     */
    void setConfigureExceptionHandler(SvcExceptionHandler handler);
}
