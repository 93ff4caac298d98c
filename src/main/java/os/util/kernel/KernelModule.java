package os.util.kernel;

/**
 * This interface defines how modules are associated with the kernel.
 * Every module is instantiated with a reference to a kernel and 
 * necessary contextual information with regard to a particular kernel
 * invocation.
 * A module is passed in the instruction command and either invoked 
 * at the top level or called as a sub function in some execution
 * path from the top level. An
 * instance of {@link KernelExecutionContext} is injected as part
 * of the instantiation of the module. The status returned by each
 * callback tells the kernel job whether the module waits or has finished.
 * A waiting job resumes on wake-up (see
 * {@link KernelExecutionContext#setSleepInterval(long)}), or
 * when a message arrives for a command it issued with
 * {@link KernelExecutionContext#issue(KernelCommand)}.
 * <br/>
 * It is expected behavior that a module will be re-instantiated upon every
 * request. If the request is awakened, the framework is responsible 
 * to use the same module that is passed in. 
 * <br/>
 * K = Kernel type that is associated with this module.
 * C = KernelCommand type expected by this module
 * 
 */
public interface KernelModule<K, C> {
    
    /**
     * The ModuleStatus is used as a return value upon termination of a 
     * Module callback. 
     * WAIT is returned while the module waits for messages or a wake-up. 
     * COMPLETED is returned 
     * to finalize the job. ERROR is returned when the module fails.
     */
    public static enum ModuleStatus {
        /**
         * WAIT leaves the job alive until the next message, wake-up, timeout or cancel.
         */
        WAIT,
        COMPLETED,
        ERROR,
    };

    // setup before the module calls start
    public void setContext(KernelExecutionContext<K> context);
    
    /**
     * A null return is allowed and means the job takes no locks.
     */
    public KernelLock[] getLocks();
    
    // Return the command that is associated with this module. It is 
    // expected that the resultant command is immutable.
    public C getCommand();
    
    public ModuleStatus onStart();
    
    public ModuleStatus onWakeUp();
    
    public ModuleStatus onMessage(KernelMessage message);
    
    /**
     * These two hooks return nothing; the job itself forces an ERROR outcome after calling either
     * one.
     */
    public void onTimeOut();
    
    public void onCancel();
}
