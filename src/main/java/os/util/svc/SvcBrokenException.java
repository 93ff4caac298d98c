package os.util.svc;

/**
 * A service has failed in some irreparable manner and should not be used.
 *
 *
 */
public class SvcBrokenException extends Exception {

    /**
     * @param reason
     */
    public SvcBrokenException(String reason) {
        // Thrown for failures that leave a service unusable, as opposed to IllegalStateException
        // for a call made in the wrong status.
        super(reason);
    }

    /**
     * @param reason
     * @param cause
     */
    public SvcBrokenException(String reason, Throwable cause) {
        super(reason, cause);
    }
}
