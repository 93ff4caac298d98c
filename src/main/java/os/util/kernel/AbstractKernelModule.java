package os.util.kernel;

import java.util.logging.Logger;

/**
 * Base of modules: keeps the context and gives plain defaults for the
 * callbacks a module need not care about. A module still writes
 * {@link #onStart()} and {@link #onMessage(KernelMessage)}.
 */
public abstract class AbstractKernelModule<K, C> implements KernelModule<K, C> {
    
    /**
     * Null until setContext is called; getLogger and getCommand need it set.
     */
    private KernelExecutionContext<K> context;
    
    public void setContext(KernelExecutionContext<K> context) {
        this.context = context;
    }
    
    public KernelExecutionContext<K> getContext() {
        return context;
    }
    
    public Logger getLogger() {
        return context.getLogger();
    }
    
    // no locks
    public KernelLock[] getLocks() {
        return KernelLock.NO_LOCKS;
    }
    
    public C getCommand() {
        // This cast is unchecked, so a mismatched C fails with ClassCastException only where the
        // caller uses the value.
        return (C) context.getCommand();
    }
    
    // keeps waiting
    public KernelModule.ModuleStatus onWakeUp() {
        return KernelModule.ModuleStatus.WAIT;
    }
    
    /**
     * By default a timeout is ignored.
     */
    public void onTimeOut() {
    }
    
    /**
     * By default a cancel is ignored.
     */
    public void onCancel() {
    }
}
