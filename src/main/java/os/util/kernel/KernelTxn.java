package os.util.kernel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

import os.util.ExceptionHelper;
import os.util.time.ClockPoint;
import os.util.time.Duration;
import os.util.time.TimePoint;

/**
 * Represents a transaction - which in turn represents a request sent to a 
 * Module and the results which the Module comes up with.
 * 
 */
public class KernelTxn<T> {

    public static enum TxnStatus {
        INIT,         // not yet registered by the kernel
        QUEUED,       // is queued, has no status
        IN_PROGRESS,  // in progress
        OK,           // completed, and result is available
        CANCELLED,    // has been cancelled
        EXPIRED,      // expired due to timeout
        ERROR,        // an error occurred
    }

    private static AtomicLong nextId = new AtomicLong();
    
    // fields for construction    
    private final long id;
    private final Kernel kernel;
    private final Logger log;
    private final List<KernelTxnEventListener> listeners;    
    private final ThreadPoolExecutor threadPool;
    private KernelJob job;
    
    // fields for runtime
    private TxnStatus status;
    private T result;
    private Exception error;
    private boolean complete = false;
    private KernelProgress progress = null;
    
    public KernelTxn(Kernel kernel, ThreadPoolExecutor threadPool, KernelJob job) {
        this.id = nextId.addAndGet(1);

        this.kernel = kernel;
        this.log = kernel.getLogger();
        this.job = job;
        
        // A listener may be added or removed while a pool thread delivers an event; the copy on
        // write list lets that delivery go on over the listeners it started with.
        this.listeners = new CopyOnWriteArrayList<KernelTxnEventListener>();
        this.status = TxnStatus.INIT;
        this.threadPool = threadPool;
    }
    
    public long getId() {
        return this.id;
    }
    
    public void addListener(KernelTxnEventListener listener) {
        listeners.add(listener);
    }
    
    public void removeListener(KernelTxnEventListener listener) {
        listeners.remove(listener);
    }
    
    public Kernel getKernel() {
        return kernel;
    }
    
    public KernelCommand getCommand() {
        return job.getCommand();
    }
    
    public TimePoint getStartTime() {
        ClockPoint startTime = job.getStartTime();
        return startTime.toTimePoint();
    }
    
    public KernelProgress getProgress() {
        return progress;
    }
    
    public Duration getRemainingTime() {
        return new Duration(job.getRemainingTime().getMs(), TimeUnit.MILLISECONDS);
    }

    public Duration getElapsedTime() {
        ClockPoint startTime = job.getStartTime();
        return new Duration(Math.abs(startTime.offsetMs()), TimeUnit.MILLISECONDS);
    }
    
    public int getRemainingMs() {
        return job.getRemainingMs();
    }
    
    public boolean isComplete() {
        // INIT counts as complete here, and so do the final states.
        if(status == TxnStatus.QUEUED || status == TxnStatus.IN_PROGRESS) {
            return false;
        }
        return true;
    }

    public boolean hasExpired() {
        if(status == TxnStatus.EXPIRED) {
            return true;
        }
        return false;
    }
    
    public void cancel() throws IllegalStateException {
        job.cancel();
    }
    
    public TxnStatus getStatus() {
        return status;
    }
    
    public T getResult() {
        return this.result;
    }
    
    /**
     * Waits for the result message to be received before returning. If the 
     * transaction was cancelled or ended in an error, an exception is thrown;
     * if it completed, the result object is returned. If no result arrives
     * in time, an IllegalStateException is thrown. This method is safe to
     * call from any thread other than the kernel thread.
     * @return the result of this transaction, if exists.
     */
    public T waitForResult() throws Exception {
        // The wait allows 10 s beyond the job's own deadline, so the kernel's timeout should
        // normally arrive first.
        long timeOut = getRemainingMs()+10000L; // buffer timeout
        
        synchronized(this) {
            // The flag is checked under the lock that fireComplete uses, so a notify that happens
            // before wait() is not lost. A spurious or timed-out wakeup falls through to the
            // status checks below.
            if(!complete) {
                wait(timeOut);
            }
        }
        
        // EXPIRED and any unfinished status fall through to the IllegalStateException at the end.
        if(status == TxnStatus.CANCELLED) {
            throw new Exception("Transaction cancelled");
        }        
        
        if(status == TxnStatus.ERROR) {
            throw this.error;
        }
        
        if(status == TxnStatus.OK) {
            return this.result;
        }
        
        throw new IllegalStateException("Kernel hung: should have received TimeoutException by now");
    }
    
    protected void setProgress(KernelProgress progress) {
        // Progress is ignored once the transaction is complete, and also while it is still INIT.
        if(!isComplete()) {
            progress.setSourceId(""+id);
            this.progress = progress;
            KernelTxnEvent event = new KernelTxnEvent(this, KernelTxnEvent.Type.PROGRESS, progress);
            fire(event);
        }
    }
    
    // EVENT SUPPORT //
    protected void fire(KernelTxnEvent event) {
        Runnable notifier = new Notifier(event);
        // Listeners run on the thread pool, never on the caller's thread, so events may arrive out
        // of order.
        threadPool.execute(notifier);
    }
    
    protected class Notifier implements Runnable {
        
        protected final KernelTxnEvent event;
        
        protected Notifier(KernelTxnEvent event) {
            this.event = event;
        }
        
        public void run() {
            if (listeners != null) {
                for (KernelTxnEventListener listener : listeners) {
                    try {
                        listener.handle(event);
                    }
                    catch (Throwable t) {
                        log.warning(ExceptionHelper.getStackTrace(t));
                    }
                }
            }
        }
    }
    
    ////////////////////////////////////////////////////////////////////////
    // KERNEL THREAD METHODS //
    protected void setQueued() {
        synchronized (this) {
            // Only an INIT transaction moves to QUEUED, so a later status is never moved
            // backwards.
            if (status == TxnStatus.INIT) {
                status = TxnStatus.QUEUED;
            }
        }
    }
    
    protected void setProgress() {
        synchronized (this) {
            status = TxnStatus.IN_PROGRESS;
        }
    }

    protected void setError(Exception e) {
        synchronized (this) {
            status = TxnStatus.ERROR;
            error = e;
        }
        fireComplete();
    }
    
    protected void setResult(Object o) {
        synchronized (this) {
            // The cast is unchecked, so a result of the wrong type only fails when a caller reads
            // it.
            result = (T) o;
            status = TxnStatus.OK;
        }
        fireComplete();
    }
    
    protected void fireComplete() {
        synchronized (this) {
            // complete is set in the same block as notifyAll, so waiters see it set once they
            // reacquire the lock.
            this.notifyAll();
            complete = true;
        }
        KernelTxnEvent event;
        // The event is chosen from the status after the lock is released; an EXPIRED status
        // without an error gets a fresh TimeoutException.
        if (status == TxnStatus.OK) {
            event = new KernelTxnEvent<T>(this, KernelTxnEvent.Type.COMPLETION, result);
        }
        else if (status == TxnStatus.ERROR) {
            event = new KernelTxnEvent(this, KernelTxnEvent.Type.ERROR, error);
        }
        else if (status == TxnStatus.EXPIRED) {
            if(null != error) {
                event = new KernelTxnEvent(this, KernelTxnEvent.Type.ERROR, error);
            }
            else {
                event = new KernelTxnEvent(this, KernelTxnEvent.Type.ERROR, new TimeoutException("Transaction did not complete in time"));
            }
        }
        else {
            event = new KernelTxnEvent(this, KernelTxnEvent.Type.CANCELLED, null);
        }
        fire(event);
    }
}
