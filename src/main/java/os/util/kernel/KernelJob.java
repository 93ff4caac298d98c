package os.util.kernel;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.util.ExceptionHelper;
import os.util.GUID;
import os.util.StringUtils;
import os.util.kernel.kernelClasses.Instruction;
import os.util.time.ClockPoint;

/**
 * Internal class used by the Kernel to manage active jobs. Contains
 * administrative information that a module should not need to call.
 *
 */
public final class KernelJob<T> implements KernelExecutionContext<T> {
        
    public static final boolean DEBUG = false;
    
    // next unique ID during runtime
    public static AtomicLong nextId = new AtomicLong(0);
    
    
    // kernel fields
    private final Long id;
    private final KernelCommand cmd;
    private final KernelLock[] locks;
    private final Logger log;    
    private final Kernel<T> kernel;
    private final KernelModule module;
    private final T state;
    private final KernelJob parent;
    private final String messageId; // id of the message sent to the parent on finish
    private final int depth;
    private final ClockPoint startTime;
        
    // communication fields
    private KernelTxn txn;
    private long sleepInterval; 
    private Object result; // success or Exception if not complete
    private boolean complete = false;    

    private final ClockPoint timeOut; // time the job will be expired
    
    ////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION //
    public KernelJob(KernelCommand cmd, Kernel<T> kernel, T state, KernelModule module, KernelJob parent, String messageId, int depth, ClockPoint timeOut) {
        // Ids come from a process-wide counter, so they are unique within one run only and begin
        // at 1 for the first job.
        this.id = nextId.addAndGet(1);
        this.cmd = cmd;
        this.log = kernel.getLogger();
        this.kernel = kernel;
        this.module = module;
        // The module gets its context before anything else is read from it, so getLocks and later
        // callbacks can already reach this job.
        this.module.setContext(this);
        this.parent = parent;
        this.messageId = messageId;
        this.state = state;
        this.depth = depth;        
        this.timeOut = timeOut;
        KernelLock[] moduleLocks = this.module.getLocks();
        // A null lock array from the module means "no locks" and is replaced by the shared empty
        // array, so callers never see null.
        this.locks = ((moduleLocks==null) ? KernelLock.NO_LOCKS : moduleLocks);
        this.startTime = new ClockPoint();
    }
    
    public boolean isComplete() {
        return complete;
    }
    
    // records the transaction associate with this job
    public void setTxn(KernelTxn txn) {
        this.txn = txn;
    }
    
    // retrieve the transaction associate with this job
    public KernelTxn getTxn() {
        return txn;
    }
    
    public ClockPoint.Offset getRemainingTime() {
        ClockPoint.Offset offset = timeOut.offset();
        // An expired deadline is clamped to a zero offset, so the remaining time is never
        // negative.
        if(offset.getMs() < 0) {
            return new ClockPoint.Offset(0, 0); // sets offset to zero
        }
        else {
            return offset;
        }
    }
    
    public int getRemainingMs() {
        long v = getRemainingTime().getMs();
        // Offsets longer than an int are capped at Integer.MAX_VALUE, which issue() then treats as
        // "no deadline".
        if(v > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        else {
            return (int) v;
        }
    }
    
    // return the start time of this job
    public ClockPoint getStartTime() {
        return this.startTime;
    }
    
    public void cancel() {
        // Kernel will handle result and complete conditions
        Instruction in = new Instruction(Instruction.Type.CANCEL, this, ClockPoint.EPOCH, null);
        kernel.inject(in);
    }
            
    ////////////////////////////////////////////////////////////////////////
    // new KernelModule API //    
    public KernelLock[] getLocks() {
        return locks;
    }
    
    public int getDepth() {
        return depth;
    }
    
    public Object getResult() {
        return result;
    }
    
    public Long getId() {
        return id;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // OLD KernelExecutionContext API //    
    public KernelCommand getCommand() {
        return cmd;
    }
        
    public void setSleepInterval(long ms) {
        this.sleepInterval = ms;
    }
    
    public void setProgress(KernelProgress pm) {
        // Progress goes to this job's transaction when it has one; otherwise it climbs the parent
        // chain until some ancestor has a transaction.
        if (null != txn) {
            this.txn.setProgress(pm);
        }
        else {
            if (null == parent) {
                log.log(Level.WARNING, "{0} has no parent job or txn!", this);
            }
            else {
                
                this.parent.setProgress(pm);
                
            }
        }
    }
    
    public long getSleepInterval() {
        return this.sleepInterval;
    }    
    
    public String toString() {
        // A child job has no transaction, so it is named by its own id.
        return "Job " + ((null != txn) ? txn.getId() : id);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // KernelExecutionContext and KernelCallback APIs
    
    public KernelJob getParent() {
        return parent;
    }    
    
    public T getState() {
        return state;
    }
    
    public Kernel getKernel() {
        return kernel;
    }
    
    public Logger getLogger() {
        return log;
    }
    
    public void setResult(Object result) {
        this.result = result;
    }
    
    public String issue(KernelCommand command) {
        // The child is given 10 ms less than this job has left, but at least 1 ms, so its timeout
        // can fire and report back before the parent's own deadline.
        String id = ""+GUID.trivialGuid(); 
        issue(id, command, null, Math.max(getRemainingMs()-10, 1));
        return id; 
    }
    
    public String issue(KernelCommand command, Class moduleClass) {
        String id = ""+GUID.trivialGuid(); 
        issue(id, command, moduleClass, Math.max(getRemainingMs()-10, 1));
        return id; 
    }
    
    /**
     * Executes the command in a new child job. This call is only valid on
     * the kernel thread.
     */
    public void issue(String id, KernelCommand command, Class moduleClass, long timeoutMs) {
        
        if(!kernel.isKernelThread()) {
            // Issue may only run on the kernel thread, because it builds jobs and injects
            // instructions directly.
            throw new SecurityException("Issue can only be called by the module");
        }           
        
        ClockPoint issueTimeout = null;
        
        // Zero, negative and either MAX_VALUE sentinel all mean an unbounded child deadline, and so
        // does Integer.MAX_VALUE-10, which an unbounded parent passes on with its 10 ms taken off.
        if(timeoutMs > 0 && timeoutMs != Long.MAX_VALUE && timeoutMs != Integer.MAX_VALUE && timeoutMs != Integer.MAX_VALUE-10) {
            issueTimeout = ClockPoint.future(timeoutMs);
        }
        else {
            issueTimeout = ClockPoint.MAX;
        }        

        int maxDepth = kernel.getMaxDepth();
        
        // Send a StackOverflowError to this job when
        // the max depth is reached.
        if(maxDepth > 0 && depth >= maxDepth) {                
            kernel.inject(new Instruction(Instruction.Type.SEND, this, ClockPoint.EPOCH, new KernelMessage( new StackOverflowError("Max kernel depth is " + maxDepth))));
        }
        else {    
            // Create the child job
            KernelJob job = kernel.createJob(command, moduleClass, issueTimeout, this, id);

            // Inject the child start command first and the timeout after
            Instruction start = new Instruction(Instruction.Type.START, job, ClockPoint.EPOCH, null);
            kernel.inject(start);

            // A TIMEOUT instruction is queued only for a bounded deadline, and always after START,
            // so the child exists before it can expire.
            if (issueTimeout != ClockPoint.MAX) {
                Instruction to = new Instruction(Instruction.Type.TIMEOUT, job, issueTimeout, null);
                kernel.inject(to);
            }
        }
    }
    
    public void sendMessage(KernelMessage km) {
        Instruction in = new Instruction(Instruction.Type.SEND, this, ClockPoint.EPOCH, km);
        kernel.inject(in);        
    }
    
    public void sendData(Object o) throws IllegalStateException {
        // The sender's thread name is used as the message id.
        String id = Thread.currentThread().getName();
        KernelMessage message = new KernelMessage(KernelMessage.Type.SUCCESS, id, o);
        sendMessage(message);
    }
    
    // this might want to have a hint for the retry
    public void sendFailure(Throwable t) throws IllegalStateException {
        String id = Thread.currentThread().getName();
        KernelMessage message = new KernelMessage(KernelMessage.Type.FAILURE, id, t);
        sendMessage(message);       
    }

    ////////////////////////////////////////////////////////////////////////
    // INTERNAL to KERNEL //
    
    // if true, job has been transferred to sleep
    protected boolean onStart() {
        KernelModule.ModuleStatus status;
        try {
            status = module.onStart();
        }
        catch (Exception e) {
            status = KernelModule.ModuleStatus.ERROR;
            setResult(new IllegalStateException("Uncaught Exception in KernelModule", e));
        }
        // if idle, go to sleep and wake me up whenever you need to
        if (status == KernelModule.ModuleStatus.WAIT) {
            return true;
        }
        
        finish(status);
        return false;
    }
    
    protected boolean onMessage(KernelMessage message) {
        KernelModule.ModuleStatus status;
        try {
            status = module.onMessage(message);
        }
        catch (Exception e) {
            status = KernelModule.ModuleStatus.ERROR;
            setResult(new IllegalStateException("Uncaught Exception in KernelModule", e));
        }
        
        // if idle, go to sleep and wake me up whenever you need to
        if (status == KernelModule.ModuleStatus.WAIT) {
            return true;
        }
        
        finish(status);
        return false;
    }    
    
    protected boolean onWakeUp() {
        KernelModule.ModuleStatus status;
        try {
            status = module.onWakeUp();
        }
        catch (Exception e) {
            status = KernelModule.ModuleStatus.ERROR;
            setResult(new IllegalStateException("Uncaught Exception in KernelModule", e));
        }
        // if idle, go to sleep and wake me up whenever you need to
        if (status == KernelModule.ModuleStatus.WAIT) {
            return true;
        }
        
        finish(status);
        return false;
    }    
    
    protected void onCancel() {
        try {
            module.onCancel();
            // A null result becomes a plain cancellation error, an earlier error is kept as the
            // cause, and a successful value is dropped.
            if (null == result) {
                result = new IllegalStateException("Job was cancelled");
            }
            else if (result instanceof Throwable) {
                result = new IllegalStateException("Job was cancelled", (Throwable) result);
            }
            else {
                result = new IllegalStateException("Job was cancelled (result discarded)");
            }
        }
        catch (Exception e) {
            setResult(new IllegalStateException("Uncaught Exception in KernelModule", e));
        }
        // Cancellation always finishes as ERROR, even if onCancel throws.
        finish(KernelModule.ModuleStatus.ERROR);
    }    
    
    protected void onTimeOut() {
        try {
            // A failure inside the module's timeout hook is only logged; the job still ends with a
            // TimeoutException.
            module.onTimeOut();
        }
        catch(Exception e) {
            log.warning(ExceptionHelper.getStackTrace(e));
        }
        String modName = StringUtils.getBaseName(module.getClass());
        setResult(new TimeoutException(modName+ " did not complete on time"));
        finish(KernelModule.ModuleStatus.ERROR);
    }    
    
    // if error message wants to get bubbled up, set it BEFORE calling finish.    
    protected void finish(KernelModule.ModuleStatus status) {
        try {
            if (null != parent) {
                // A parent that has already finished gets no message, so late child results are
                // silently dropped.
                if(!parent.isComplete()) {
                    KernelMessage message;
                    if (status == KernelModule.ModuleStatus.COMPLETED) {
                        message = new KernelMessage(KernelMessage.Type.SUCCESS, messageId, getResult());
                    }
                    else {
                        message = new KernelMessage(KernelMessage.Type.FAILURE, messageId, getResult());
                    }
                    
                    Instruction in = new Instruction(Instruction.Type.SEND, parent, ClockPoint.EPOCH, message);
                    kernel.inject(in);
                }                
            }
            else if (null != txn) {
                if (status == KernelModule.ModuleStatus.COMPLETED) {
                    txn.setResult(result);
                }
                else {
                    // For a top-level failure, the result should already hold an Exception; a null
                    // or non-Exception result is replaced by an IllegalStateException, so the
                    // transaction is still resolved.
                    if (!(result instanceof Exception)) {
                        result = new IllegalStateException("No error registered", (result instanceof Throwable) ? (Throwable) result : null);
                    }
                    txn.setError((Exception) result);
                }
            }
            else {
                log.log(Level.WARNING, "{0} has neither parent nor txn!", this);
            }
        }
        catch(Exception e) {
            log.warning(ExceptionHelper.getStackTrace(e));
        }
        finally {
            // The job is marked complete even when reporting failed, so it is never reported
            // twice.
            complete = true;            
        }
    }
}
