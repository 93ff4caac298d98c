package os.io;

import java.io.IOException;

/**
 * An IOException subtype, so callers of the queue methods can catch a single exception type.
 */
public class DataQueueException extends IOException {

    /**
     * @param cause the underlying cause
     */
    public DataQueueException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message the detail message
     * @param cause the underlying cause
     */
    public DataQueueException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param message the detail message
     */
    public DataQueueException(String message) {
        super(message);
    }

    /**
     * The exception carries no message and no cause.
     */
    public DataQueueException() {
    }

}
