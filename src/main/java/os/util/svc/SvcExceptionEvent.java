package os.util.svc;

import java.util.EventObject;

/**
 * A service group has an exception.
 *
 *
 */
public class SvcExceptionEvent extends EventObject {

    /**
     * KILL is a possible operation here, although RetryExceptionHandler retries only START and
     * STOP.
     */
    public enum Operation {
        START, STOP, KILL, CONFIGURE
    }

    protected final Svc svc;
    protected final SvcGroup group;
    protected final Operation op;
    protected final Exception e;

    /**
     *
     * @param group The group the failing service belongs to
     * @param op The operation that failed
     * @param source The service which threw the exception
     * @param e The exception thrown
     */
    public SvcExceptionEvent(SvcGroup group, Operation op, Svc source, Exception e) {
        super(source);
        this.group = group;
        this.op = op;
        this.svc = source;
        this.e = e;
    }


    /**
     * @return The service which was changed
     */
    public Svc getService() {
        return svc;
    }


    /**
     * @return The group for this event
     */
    public SvcGroup getGroup() {
        return group;
    }


    /**
     * @return The operation being performed that resulted in an exception
     */
    public Operation getOp() {
        return op;
    }


    /**
     * @return exception
     */
    public Exception getException() {
        return e;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Uses the exception message, which may be null; e itself must not be null.
        return "Service " + svc.getName() + ": " + op + " => " + e.getMessage();
    }
}
