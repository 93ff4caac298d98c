package os.util.kernel;

import java.util.logging.Logger;

/**
 * What a module sees of the job it runs in: its command, the shared state
 * of the kernel, its result, and the ways to issue child commands, send
 * messages, sleep and report progress.
 * <br/>
 * T = type of the state shared by the kernel's jobs.
 */
public interface KernelExecutionContext<T> {
    
    public KernelCommand getCommand();
    
    /**
     * A job left waiting gets a wake-up this many ms later; 0 means none.
     */
    public void setSleepInterval(long ms);
    
    public long getSleepInterval();
    
    public void setProgress(KernelProgress pm);
    
    /**
     * Milliseconds left before the job's timeout, as an int.
     */
    public int getRemainingMs();
    
    public KernelJob getParent();
    
    public T getState();
    
    public Kernel getKernel();
    
    public Logger getLogger();
    
    /**
     * The result of a completed job, or the Exception of a failed one.
     */
    public void setResult(Object result);
    
    /**
     * Issues the command to the module mapped to its class; the answer comes
     * back as a message with the returned id.
     */
    public String issue(KernelCommand command);
    
    /**
     * Like issue(command), but runs a new instance of the given module class.
     */
    public String issue(KernelCommand command, Class moduleClass);
    
    /**
     * The caller picks the id the answer will carry, and sets a timeout of its own in ms.
     */
    public void issue(String id, KernelCommand command, Class moduleClass, long timeoutMs);
    
    public void sendMessage(KernelMessage km);
    
    public void sendData(Object o) throws IllegalStateException;
    
    public void sendFailure(Throwable t) throws IllegalStateException;
}
