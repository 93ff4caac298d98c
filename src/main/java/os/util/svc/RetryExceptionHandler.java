package os.util.svc;

import java.util.List;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;

/**
 * Retry exception handler attempts to restart a failed service 'in place'.
 *
 */
public class RetryExceptionHandler implements SvcExceptionHandler {

    static final Logger log = LogFactory.getLogger("util");

    protected int retries;
    protected int delayMs;
    protected SvcExceptionHandler handler;

    public RetryExceptionHandler(int retries, int delayMs,
            SvcExceptionHandler fallback) {
        this.retries = retries;
        this.delayMs = delayMs;
        this.handler = fallback;
    }

    /* (non-Javadoc)
     * @see os.util.svc.SvcExceptionHandler#onException(java.util.List)
     */
    @Override
    public boolean onException(List<SvcExceptionEvent> errors) throws SvcBrokenException {

        for (SvcExceptionEvent error : errors) {

            SvcExceptionEvent.Operation op = error.getOp();
            SvcGroup group = error.getGroup();
            Svc source = error.getService();
            Exception e = error.getException();
            // Only the first event in the list is retried: the first success returns true at once.
            // Whenever every retry of an event fails, the next event is tried.
            for (int i = 0; i < retries; i++) {
                try {
                    Thread.sleep(delayMs);
                    if (op == SvcExceptionEvent.Operation.START) {
                        source.start();
                    } else if (op == SvcExceptionEvent.Operation.STOP) {
                        source.stop();
                    } else {
                        // KILL and CONFIGURE cannot be retried; the exception is caught below and
                        // logged like a failed attempt.
                        throw new IllegalStateException(op + ": unable to retry");
                    }
                    return true;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and stops the retry loop instead of sleeping
                    // again.
                    throw new RuntimeException("interrupted", ie);
                } catch (Exception ex) {
                    log.warning(ExceptionHelper.getStackTrace(ex));
                }
            }
        }

        // Reached only when no retry succeeded, including when retries is zero or the list is
        // empty; handler must be non-null at that point.
        return handler.onException(errors);
    }
}
