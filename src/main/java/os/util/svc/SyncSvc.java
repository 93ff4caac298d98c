/*
 * Runs a leaf service's start, stop, configure and kill as the subclass's doStart, doStop,
 * doConfigure and doKill through an Invoker on threadPool, each bounded by timeoutMs. Every
 * operation sets a transitional status first. On success it sets a stable status; on any exception
 * it sets BROKEN and throws a SvcBrokenException that wraps the cause. Both configure and kill end
 * in STOPPED.
 */
package os.util.svc;

import java.lang.reflect.Method;

public abstract class SyncSvc<T> extends LeafSvc<T> {


    /**
     * Bounds each Invoker call; a change takes effect at the next lifecycle call.
     */
    protected int timeoutMs;


    protected SyncSvc(String name, SvcStatus status, int timeoutMs) {
        super(name, false, status);
        this.timeoutMs = timeoutMs;
    }


    public int getTimeoutMs() {
        return timeoutMs;
    }


    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }


    /**
     * Final, so subclasses supply doStart rather than changing the status handling.
     */
    @Override
    public final void start() throws IllegalStateException, SvcBrokenException {
        startCheck();
        setStatus(SvcStatus.STARTING);
        try {
            Invoker invoker = new Invoker(this, "doStart");
            invoker.execute(timeoutMs, threadPool);
        } catch (Exception e) {
            setStatus(SvcStatus.BROKEN);
            throw new SvcBrokenException(name + ": unable to start", e);
        }
        setStatus(SvcStatus.STARTED);
    }


    /**
     * Stop the service, waiting at most the timeout
     */
    @Override
    public final void stop() throws IllegalStateException, SvcBrokenException {
        stopCheck();
        setStatus(SvcStatus.STOPPING);
        try {
            Invoker invoker = new Invoker(this, "doStop");
            invoker.execute(timeoutMs, threadPool);
        } catch (Exception e) {
            setStatus(SvcStatus.BROKEN);
            throw new SvcBrokenException(name + ": unable to stop", e);
        }
        setStatus(SvcStatus.STOPPED);
    }


    /**
     * Configure the service, waiting at most the timeout
     */
    @Override
    public final void configure(T config) throws IllegalStateException, SvcBrokenException {
        configureCheck();
        setStatus(SvcStatus.CONFIGURING);
        try {
            // doConfigure is looked up with a single Object parameter, and config is passed as its
            // only argument.
            Method method = Invoker.makeMethod(this, "doConfigure", new Class[] { Object.class });
            Object[] args = new Object[] { config };
            Invoker invoker = new Invoker(this, method, args);
            invoker.execute(timeoutMs, threadPool);
        } catch (Exception e) {
            setStatus(SvcStatus.BROKEN);
            throw new SvcBrokenException(name + ": unable to configure - " + e.getMessage(), e);
        }
        setStatus(SvcStatus.STOPPED);
    }


    /**
     * Unlike the other operations, it runs no state check first, so it can be called from any
     * status.
     */
    @Override
    public final void kill() throws IllegalStateException, SvcBrokenException {

        setStatus(SvcStatus.KILLING);
        try {
            Invoker invoker = new Invoker(this, "doKill");
            invoker.execute(timeoutMs, threadPool);
        } catch (Exception e) {
            setStatus(SvcStatus.BROKEN);
            throw new SvcBrokenException(name + ": unable to stop", e);
        }
        setStatus(SvcStatus.STOPPED);
    }
}
