package os.util.kernel;

import java.util.EventListener;

/**
 * This listener interface is used to report completion to a requester
 * of a transaction
 *
 * 
 */
public interface KernelTxnEventListener extends EventListener {
    
    /**
     * Called on a pool thread; any exception thrown here is logged and swallowed.
     */
    public void handle(KernelTxnEvent event);
}
