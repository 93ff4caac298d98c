package os.util.svc;

import java.util.List;

public interface SvcExceptionHandler {

    /**
     * This enum is separate from SvcExceptionEvent.Operation; events carry that one instead.
     */
    enum Operation { START, STOP, CONFIGURE }


    /**
     * Analyzes the service to determine if it is 'fixable'.  If it is fixable
     * then fix it and return true.  If it isn't, apply a fallback strategy (e.g.
     * move components onto another server, pass the buck) and return false.
     *
     * @param errors Services that have thrown an exception and the exception they received.
     * @return True if the failure is fixed, false otherwise
     * @see SvcExceptionEvent
     */
    boolean onException(List<SvcExceptionEvent> errors) throws SvcBrokenException;
}
