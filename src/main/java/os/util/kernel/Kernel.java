package os.util.kernel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.log.LogFactory;
import os.util.ExceptionHelper;
import os.util.kernel.kernelClasses.Instruction;
import os.util.kernel.kernelClasses.NamedThreadFactory;
import os.util.kernel.kernelClasses.Scheduler;
import os.util.time.ClockPoint;

/**
 * Runs commands in modules on one kernel thread. Each command gets a job
 * with a new instance of its module; the kernel thread takes the job's
 * instructions (start, messages, wake-ups, timeout, cancel) from a
 * scheduler that keeps jobs holding conflicting locks apart.
 * <br/>
 * T = type of the state handed to every job.
 * <pre>
 * Kernel&lt;MyState&gt; kernel = new Kernel&lt;MyState&gt;(state);
 * kernel.register(MyCommand.class, MyModule.class);
 * kernel.start();
 * KernelTxn&lt;String&gt; txn = kernel.submit(new MyCommand(), 5000);
 * String result = txn.waitForResult();
 * kernel.stop();
 * </pre>
 */
public class Kernel<T> {
    
    /**
     * The same object is passed to every job this kernel creates.
     */
    private final T state;
    private final Logger log;
    private final Scheduler scheduler;
    private final ThreadPoolExecutor eventPool; // runs the listeners of transactions
    private final Map<Class, Class> modules; // command class to module class
    
    private int maxDepth = 0;
    /**
     * Written by start and stop; read by the kernel thread on every loop.
     */
    private volatile boolean running = false;
    /**
     * Volatile because isKernelThread reads it from any thread.
     */
    private volatile Thread thread;
    
    public Kernel(T state) {
        this.state = state;
        this.log = LogFactory.getLogger(Kernel.class.getName());
        this.scheduler = new Scheduler(log);
        this.scheduler.setLocking(true);
        // Fixed at two threads with an unbounded queue, so listener tasks wait in line rather than
        // being refused for lack of room.
        this.eventPool = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("KernelEvents", true));
        this.modules = new ConcurrentHashMap<Class, Class>();
    }
    
    ////////////////////////////////////////////////////////////////////////
    // USER API //
    
    public synchronized void start() {
        // A second start while running does nothing.
        if (running) {
            return;
        }
        running = true;
        thread = new NamedThreadFactory("Kernel", true).newThread(new Runnable() {
            public void run() {
                runInstructions();
            }
        });
        // Resumes the scheduler that stop paused before the thread asks it for instructions.
        scheduler.resume();
        thread.start();
    }
    
    public synchronized void stop() {
        // Cleared first so the loop exits after the current instruction. The interrupt ends a wait
        // in nextInstruction, which then returns null.
        running = false;
        scheduler.pause();
        Thread t = thread;
        if (null != t) {
            t.interrupt();
            try {
                // Waits at most 5 s. A job still inside a callback keeps running after that.
                t.join(5000);
            }
            catch (InterruptedException e) {
                // Restores the caller's interrupt flag.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        // Listener tasks already queued still run, but new ones are refused.
        eventPool.shutdown();
    }
    
    /**
     * Maps a command class to the module class that runs it when no
     * module class is given.
     */
    public void register(Class<? extends KernelCommand> commandClass, Class<? extends KernelModule> moduleClass) {
        modules.put(commandClass, moduleClass);
    }
    
    /**
     * 0 (the default) means no limit.
     */
    public void setMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
    }
    
    public int getMaxDepth() {
        return maxDepth;
    }
    
    /**
     * Submits a top-level command to the module mapped to its class.
     */
    public <R> KernelTxn<R> submit(KernelCommand command, long timeoutMs) {
        return submit(command, null, timeoutMs);
    }
    
    /**
     * Submits a top-level command to a new instance of the module class
     * (the mapped one if null). A timeout of 0 or less means none.
     * @return the queued transaction
     */
    public <R> KernelTxn<R> submit(KernelCommand command, Class moduleClass, long timeoutMs) {
        // ClockPoint.MAX stands for no timeout, and the check below compares by identity against
        // it.
        ClockPoint timeout = (timeoutMs > 0) ? ClockPoint.future(timeoutMs) : ClockPoint.MAX;
        KernelJob<T> job = createJob(command, moduleClass, timeout, null, null);
        // The transaction is linked to the job before START is injected, so the kernel thread
        // finds it at START.
        KernelTxn<R> txn = new KernelTxn<R>(this, eventPool, job);
        job.setTxn(txn);
        txn.setQueued();
        
        // START is due at EPOCH; TIMEOUT is due only at the deadline.
        inject(new Instruction(Instruction.Type.START, job, ClockPoint.EPOCH, null));
        if (timeout != ClockPoint.MAX) {
            inject(new Instruction(Instruction.Type.TIMEOUT, job, timeout, null));
        }
        return txn;
    }
    
    ////////////////////////////////////////////////////////////////////////
    // JOB API //
    
    public Logger getLogger() {
        return log;
    }
    
    public void inject(Instruction in) {
        scheduler.inject(in);
    }
    
    public boolean isKernelThread() {
        // Always false after stop clears the thread.
        return Thread.currentThread() == thread;
    }
    
    /**
     * Creates a job running the command in a new instance of the module
     * class, or of the one mapped to the command's class if null.
     */
    public KernelJob<T> createJob(KernelCommand command, Class moduleClass, ClockPoint timeout, KernelJob parent, String id) {
        if (null == moduleClass) {
            // Lookup uses the exact class, so a subclass of a registered command finds no module.
            moduleClass = modules.get(command.getClass());
            if (null == moduleClass) {
                throw new IllegalArgumentException("No module for " + command.getClass().getName());
            }
        }
        KernelModule module;
        try {
            // The module needs an accessible no-argument constructor. Any reflective failure
            // becomes IllegalArgumentException.
            module = (KernelModule) moduleClass.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create module " + moduleClass.getName(), e);
        }
        // A top-level job is depth 1 and each child adds 1; a grandchild is 3.
        int depth = (null == parent) ? 1 : parent.getDepth()+1;
        return new KernelJob<T>(command, this, state, module, parent, id, depth, timeout);
    }
    
    ////////////////////////////////////////////////////////////////////////
    // KERNEL THREAD //
    
    private void runInstructions() {
        while (running) {
            Instruction in = scheduler.nextInstruction();
            if (null == in) {
                break; // interrupted
            }
            KernelJob<T> job = in.getJob();
            try {
                boolean waiting = false;
                switch (in.getType()) {
                    case START:
                        KernelTxn txn = job.getTxn();
                        if (null != txn) {
                            // Only jobs made through submit carry a transaction, so jobs from
                            // createJob alone skip this.
                            txn.setProgress();
                        }
                        waiting = job.onStart();
                        break;
                    case SEND:
                        waiting = job.onMessage(in.getMessage());
                        break;
                    case WAKEUP:
                        waiting = job.onWakeUp();
                        break;
                    case TIMEOUT:
                        // TIMEOUT and CANCEL leave waiting false, so no wake-up follows them.
                        job.onTimeOut();
                        break;
                    case CANCEL:
                        job.onCancel();
                        break;
                }
                // A waiting job with interval 0 gets no WAKEUP and waits for messages only.
                if (waiting && job.getSleepInterval() > 0) {
                    inject(new Instruction(Instruction.Type.WAKEUP, job, ClockPoint.future(job.getSleepInterval()), null));
                }
            }
            catch (Throwable t) {
                // Catching Throwable keeps one failing job from ending the kernel thread.
                log.log(Level.WARNING, "Job {0} failed on {1}: {2}", new Object[]{job.getId(), in.getType(), ExceptionHelper.getStackTrace(t)});
            }
            // Completion is checked even after a failure, so postProcess still runs for a job that
            // completed.
            try {
                if (job.isComplete()) {
                    scheduler.postProcess(job);
                }
            }
            catch (Throwable t) {
                log.warning(ExceptionHelper.getStackTrace(t));
            }
        }
    }
}
