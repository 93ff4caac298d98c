package os.util.svc;

import java.util.ArrayList;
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

        List<SvcExceptionEvent> failed = new ArrayList<>();
        for (SvcExceptionEvent error : errors) {

            SvcExceptionEvent.Operation op = error.getOp();
            SvcGroup group = error.getGroup();
            Svc source = error.getService();
            Exception e = error.getException();
            // Each event is retried until its first success; an event whose every retry fails
            // goes to the fallback handler.
            boolean fixed = false;
            for (int i = 0; i < retries && !fixed; i++) {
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
                    fixed = true;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and stops the retry loop instead of sleeping
                    // again.
                    throw new RuntimeException("interrupted", ie);
                } catch (Exception ex) {
                    log.warning(ExceptionHelper.getStackTrace(ex));
                }
            }
            if (!fixed) { failed.add(error); }
        }

        // The fallback is asked only when some event was not fixed, including when retries is
        // zero; handler must be non-null at that point.
        return failed.isEmpty() || handler.onException(failed);
    }
}
