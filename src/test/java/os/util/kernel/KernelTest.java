/*
 * Each test gets a fresh queue and kernel from setUp, and tearDown stops the kernel. Most tests
 * start the kernel before submitting; submitListened and the cancel test submit first, so a
 * listener or a cancel is in place before the job runs. Modules answer only through their context
 * (setResult, issue, sendData, setSleepInterval, setProgress) and report their state by returning
 * COMPLETED, WAIT or ERROR. The lock test drives LockManager directly rather than through the
 * kernel.
 */
package os.util.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import os.util.kernel.KernelModule.ModuleStatus;
import os.util.kernel.KernelModulePipeline.Policy;
import os.util.kernel.kernelClasses.LockManager;

/**
 * Drives a kernel as a user does: modules of this file, commands submitted,
 * outcomes read from the transactions. The shared state is a queue the
 * modules write what they did to.
 */
public class KernelTest {

    /**
     * The only command type used here; every module reads n through getCommand().
     */
    public static class Num implements KernelCommand {
        final int n;
        public Num(int n) { this.n = n; }
    }

    /**
     * Fixes the kernel state to the test's queue and the command to Num. The default onMessage
     * returns ERROR, so any module that does not expect messages fails on one.
     */
    public abstract static class Module extends AbstractKernelModule<BlockingQueue<String>, Num> {
        void note(String s) { getContext().getState().add(s); }
        public ModuleStatus onMessage(KernelMessage m) { return ModuleStatus.ERROR; }
    }

    public static class Double extends Module {
        public ModuleStatus onStart() {
            // Num(21) gives 21 * 2 = 42, set before COMPLETED so the transaction has a result when
            // it ends.
            getContext().setResult(getCommand().n * 2);
            return ModuleStatus.COMPLETED;
        }
    }

    // issues two commands to the mapped module and adds up their answers
    public static class Sum extends Module {
        /**
         * Holds the ids that issue returned; onMessage removes each one as it is answered, so an
         * unknown or repeated id gives ERROR.
         */
        final Set<String> ids = new HashSet<String>();
        int sum;
        public ModuleStatus onStart() {
            ids.add(getContext().issue(new Num(1)));
            ids.add(getContext().issue(new Num(2)));
            return ModuleStatus.WAIT;
        }
        public ModuleStatus onMessage(KernelMessage m) {
            if (m.isFailure() || !ids.remove(m.getId())) return ModuleStatus.ERROR;
            // With Double registered for Num, the answers are 2 and 4, so the sum goes 2 then 6.
            sum += (Integer) m.getPayload();
            // The result is overwritten on each answer, so on completion it holds the full sum.
            getContext().setResult(sum);
            return ids.isEmpty() ? ModuleStatus.COMPLETED : ModuleStatus.WAIT;
        }
    }

    public static class StepA extends Module {
        public ModuleStatus onStart() { note("A"); return ModuleStatus.COMPLETED; }
    }
    public static class StepB extends Module {
        public ModuleStatus onStart() { note("B"); return ModuleStatus.COMPLETED; }
    }
    public static class Fails extends Module {
        public ModuleStatus onStart() {
            note("F");
            // The result holds the exception itself; pipelinePolicies expects waitForResult to
            // throw it as an IOException with the message "broken".
            getContext().setResult(new IOException("broken"));
            return ModuleStatus.ERROR;
        }
    }
    // fails without saying why
    public static class FailsBare extends Module {
        /**
         * No result is set, and failureWithoutExceptionEndsTransaction expects an
         * IllegalStateException "No error registered" instead.
         */
        public ModuleStatus onStart() { return ModuleStatus.ERROR; }
    }
    /**
     * The middle step fails, so the three pipelines below, which differ only in policy, show how
     * each policy treats a failure between two good steps.
     */
    static final Class[] STEPS = {StepA.class, Fails.class, StepB.class};
    public static class Parallel extends KernelModulePipeline<BlockingQueue<String>, Num> {
        /**
         * PARALLEL runs all three steps, in no fixed order, and the test expects waitForResult not
         * to throw.
         */
        public Parallel() { super(Policy.PARALLEL, STEPS); }
    }
    public static class SerialFast extends KernelModulePipeline<BlockingQueue<String>, Num> {
        /**
         * SERIAL_FAST is expected to stop at the first failure and throw its exception.
         */
        public SerialFast() { super(Policy.SERIAL_FAST, STEPS); }
    }
    public static class SerialSlow extends KernelModulePipeline<BlockingQueue<String>, Num> {
        /**
         * SERIAL_SLOW is expected to run every step in order and not throw.
         */
        public SerialSlow() { super(Policy.SERIAL_SLOW, STEPS); }
    }

    public static class Never extends Module {
        /**
         * WAIT with nothing outstanding, so only a timeout or a cancel ends this job; onCancel
         * notes the cancel in the queue.
         */
        public ModuleStatus onStart() { note("started"); return ModuleStatus.WAIT; }
        public void onCancel() { note("cancelled"); }
    }

    public static class Sleeper extends Module {
        int wakeUps;
        public ModuleStatus onStart() {
            // Each 50 ms wake-up calls onWakeUp; the third returns COMPLETED with result 3, so the
            // job needs about 150 ms.
            getContext().setSleepInterval(50);
            return ModuleStatus.WAIT;
        }
        public ModuleStatus onWakeUp() {
            getContext().setResult(++wakeUps);
            return wakeUps == 3 ? ModuleStatus.COMPLETED : ModuleStatus.WAIT;
        }
    }

    public static class Reporter extends Module {
        public ModuleStatus onStart() {
            // The test checks that this label and value reach the listener unchanged.
            getContext().setProgress(new KernelProgress("half", 0.5));
            return ModuleStatus.COMPLETED;
        }
    }

    // hands its work to another thread, which answers 100 ms later
    public static class Locker extends Module {
        public KernelLock[] getLocks() {
            // Every Locker job asks for the same exclusive "store" lock, so two jobs can hold it
            // only one after the other.
            return new KernelLock[]{new KernelLock(KernelLock.Type.EXCLUSIVE, "store")};
        }
        public ModuleStatus onStart() {
            note("start " + getCommand().n);
            // The context and n are taken before the thread starts; the thread sends n back after
            // 100 ms through sendData, and it arrives as onMessage.
            KernelExecutionContext c = getContext();
            int n = getCommand().n;
            new Thread(() -> {
                // An interrupted sleep returns without sending, and the job then waits for
                // nothing.
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                c.sendData(n);
            }).start();
            return ModuleStatus.WAIT;
        }
        public ModuleStatus onMessage(KernelMessage m) {
            note("end " + getCommand().n);
            // The payload is the n that was sent, so job Num(1) ends with result 1.
            getContext().setResult(m.getPayload());
            return ModuleStatus.COMPLETED;
        }
    }
    public static class GlobalLocker extends Locker {
        /**
         * Asks for KernelLock.GLOBAL instead of the "store" lock; the tests expect the same
         * one-at-a-time order.
         */
        public KernelLock[] getLocks() { return KernelLock.GLOBAL; }
    }

    // issues itself until the kernel refuses, and passes the refusal up
    public static class Recurse extends Module {
        public ModuleStatus onStart() {
            note("job");
            // The child is another Recurse, so each level issues one more until the kernel refuses
            // at its max depth.
            getContext().issue(new Num(0), Recurse.class);
            return ModuleStatus.WAIT;
        }
        public ModuleStatus onMessage(KernelMessage m) {
            Object p = m.getPayload();
            // An error that is not an Exception, such as the StackOverflowError of the refusal, is
            // wrapped in ExecutionException; every level above then gets that ExecutionException
            // and passes it on unchanged, so the top transaction throws it.
            getContext().setResult(p instanceof Exception ? p : new ExecutionException((Throwable) p));
            return ModuleStatus.ERROR;
        }
    }

    private BlockingQueue<String> state;
    private Kernel<BlockingQueue<String>> kernel;

    @Before
    public void setUp() {
        state = new LinkedBlockingQueue<String>();
        // Modules see this queue as getContext().getState(), so everything they note can be read
        // here.
        kernel = new Kernel<BlockingQueue<String>>(state);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no kernel keeps running into the next
        // test.
        kernel.stop();
    }

    // submitted before start, so the listener is there before the job runs
    private KernelTxn submitListened(KernelCommand cmd, Class module, BlockingQueue<KernelTxnEvent> events) {
        // A 5000 ms timeout keeps a stuck job from blocking the test past its own limit.
        KernelTxn txn = kernel.submit(cmd, module, 5000);
        txn.addListener(events::add);
        kernel.start();
        return txn;
    }

    @Test(timeout = 30000)
    public void moduleCompletesWithResult() throws Exception {
        BlockingQueue<KernelTxnEvent> events = new LinkedBlockingQueue<KernelTxnEvent>();
        KernelTxn txn = submitListened(new Num(21), Double.class, events);
        assertEquals(42, txn.waitForResult());
        // poll waits up to 10 s, so the test does not depend on the event being delivered before
        // waitForResult returns.
        KernelTxnEvent e = events.poll(10, TimeUnit.SECONDS);
        assertEquals(KernelTxnEvent.Type.COMPLETION, e.getType());
        assertEquals(42, e.getData());
    }

    @Test(timeout = 30000)
    public void listenerThatRemovesItselfLeavesTheOthersTheEvent() throws Exception {
        BlockingQueue<KernelTxnEvent> events = new LinkedBlockingQueue<KernelTxnEvent>();
        KernelTxn txn = kernel.submit(new Num(21), Double.class, 5000);
        // An anonymous class instead of a lambda, so that this refers to the listener and it can
        // remove itself.
        txn.addListener(new KernelTxnEventListener() {
            public void handle(KernelTxnEvent event) { txn.removeListener(this); }
        });
        txn.addListener(events::add);
        txn.addListener(events::add);
        kernel.start();
        txn.waitForResult();
        // Both method-reference listeners must still get the event, although the first listener
        // removes itself while handling it.
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void moduleCompletesFromChildMessages() throws Exception {
        // Maps Num to Double, so Sum's issue(Num), which names no module, reaches Double.
        kernel.register(Num.class, Double.class);
        kernel.start();
        KernelTxn<Integer> txn = kernel.submit(new Num(0), Sum.class, 5000);
        // Sum issues Num(1) and Num(2), and Double answers 2 and 4: 2 + 4 = 6.
        assertEquals(Integer.valueOf(6), txn.waitForResult());
    }

    @Test(timeout = 30000)
    public void pipelinePolicies() throws Exception {
        kernel.start();
        kernel.submit(new Num(0), Parallel.class, 5000).waitForResult();
        // Compared as sets because PARALLEL fixes no order.
        assertEquals(new HashSet<String>(Arrays.asList("A", "F", "B")), new HashSet<String>(state));
        state.clear();
        try {
            kernel.submit(new Num(0), SerialFast.class, 5000).waitForResult();
            fail("SERIAL_FAST must fail");
        }
        catch (IOException e) {
            assertEquals("broken", e.getMessage());
        }
        // Compared as a list: B is absent because the fast policy stopped at F.
        assertEquals(Arrays.asList("A", "F"), new ArrayList<String>(state));
        state.clear();
        kernel.submit(new Num(0), SerialSlow.class, 5000).waitForResult();
        // B runs after F, and waitForResult returns without throwing.
        assertEquals(Arrays.asList("A", "F", "B"), new ArrayList<String>(state));
    }

    @Test(timeout = 30000)
    public void moduleTimesOut() throws Exception {
        kernel.start();
        long t0 = System.nanoTime();
        try {
            kernel.submit(new Num(0), Never.class, 300).waitForResult();
            fail("no timeout");
        }
        catch (TimeoutException e) {
            // The job's timeout is 300 ms; the check allows 50 ms of slack, so the timeout cannot
            // come early.
            assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(250));
        }
    }

    @Test(timeout = 30000)
    public void failureWithoutExceptionEndsTransaction() throws Exception {
        kernel.start();
        try {
            kernel.submit(new Num(0), FailsBare.class, 100).waitForResult();
            fail("no failure");
        }
        catch (IllegalStateException e) {
            assertEquals("No error registered", e.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void cancelEndsWaitingJob() throws Exception {
        // A 20 s timeout, far past the 10 s check below, so only the cancel can end this job in
        // time.
        KernelTxn txn = kernel.submit(new Num(0), Never.class, 20000);
        long t0 = System.nanoTime();
        txn.cancel(); // before its start is handled
        kernel.start();
        // onStart still runs although the cancel came first.
        assertEquals("started", state.poll(10, TimeUnit.SECONDS));
        try {
            txn.waitForResult();
            fail("not cancelled");
        }
        catch (IllegalStateException e) {
            assertEquals("Job was cancelled", e.getMessage());
        }
        assertTrue(System.nanoTime() - t0 < TimeUnit.SECONDS.toNanos(10));
        // poll without waiting: "cancelled" must already be in the queue by the time waitForResult
        // has thrown.
        assertEquals("cancelled", state.poll());
    }

    @Test(timeout = 30000)
    public void sleepIntervalWakesModule() throws Exception {
        kernel.start();
        long t0 = System.nanoTime();
        assertEquals(3, kernel.submit(new Num(0), Sleeper.class, 5000).waitForResult());
        // Three wake-ups 50 ms apart take 150 ms; 140 allows 10 ms of slack.
        assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(140));
    }

    @Test(timeout = 30000)
    public void progressReachesListener() throws Exception {
        BlockingQueue<KernelTxnEvent> events = new LinkedBlockingQueue<KernelTxnEvent>();
        KernelTxn txn = submitListened(new Num(0), Reporter.class, events);
        txn.waitForResult();
        KernelTxnEvent e = events.poll(10, TimeUnit.SECONDS);
        if (e.getType() != KernelTxnEvent.Type.PROGRESS) {
            // COMPLETION may come first, so one more event is read before checking for PROGRESS.
            e = events.poll(10, TimeUnit.SECONDS); // events may arrive out of order
        }
        assertEquals(KernelTxnEvent.Type.PROGRESS, e.getType());
        assertSame(txn, e.getTxn());
        KernelProgress p = (KernelProgress) e.getData();
        assertEquals("half", p.getLabel());
        assertEquals(0.5, p.getValue(), 0.0);
    }

    // without a timeout, nothing is due later while the second job waits for the lock
    private void assertOneAfterTheOther(Class locker) throws Exception {
        kernel.start();
        KernelTxn first = kernel.submit(new Num(1), locker, 0);
        KernelTxn second = kernel.submit(new Num(2), locker, 0);
        assertEquals(1, first.waitForResult());
        assertEquals(2, second.waitForResult());
        // The second job starts only after the first ends, although the first spent its time in
        // WAIT, so the lock is held until completion.
        assertEquals(Arrays.asList("start 1", "end 1", "start 2", "end 2"), new ArrayList<String>(state));
    }

    @Test(timeout = 30000)
    public void exclusiveLockRunsJobsOneAfterTheOther() throws Exception {
        assertOneAfterTheOther(Locker.class);
    }

    @Test(timeout = 30000)
    public void globalLockRunsJobsOneAfterTheOther() throws Exception {
        assertOneAfterTheOther(GlobalLocker.class);
    }

    private static KernelLock[] lock(KernelLock.Type type, String path) {
        return new KernelLock[]{new KernelLock(type, path)};
    }

    // a requestor takes and gives back its locks one at a time
    @Test(timeout = 30000)
    public void locksAreReleasedOneAtATime() throws Exception {
        // Requestors are plain strings; "1", "2" and "3" stand for separate holders.
        LockManager locks = new LockManager(kernel.getLogger());
        KernelLock[] x = lock(KernelLock.Type.EXCLUSIVE, "a.x"), y = lock(KernelLock.Type.EXCLUSIVE, "a.y");
        assertTrue(locks.acquire(x, "1") && locks.acquire(y, "1"));
        // The same requestor can take the parent "a" exclusively while holding both of its
        // children.
        assertTrue(locks.acquire(lock(KernelLock.Type.EXCLUSIVE, "a"), "1"));
        assertTrue(locks.release(lock(KernelLock.Type.EXCLUSIVE, "a"), "1"));
        assertTrue(locks.release(x, "1"));
        // The test expects requestor 2 to be refused "a.z" while requestor 1 still holds "a.y".
        assertFalse(locks.acquire(lock(KernelLock.Type.EXCLUSIVE, "a.z"), "2"));
        assertTrue(locks.release(y, "1"));
        KernelLock[] sx = lock(KernelLock.Type.SHARED, "a.x"), sy = lock(KernelLock.Type.SHARED, "a.y");
        // SHARED locks on both children go to requestor 2 once requestor 1 holds nothing.
        assertTrue(locks.acquire(sx, "2") && locks.acquire(sy, "2"));
        assertTrue(locks.release(sx, "2") && locks.release(sy, "2"));
        // Releasing a null lock array is expected to return true.
        assertTrue(locks.release(null, "2"));
        // Exclusive "a" for a new requestor shows that every earlier lock was given back.
        assertTrue(locks.acquire(lock(KernelLock.Type.EXCLUSIVE, "a"), "3"));
    }

    @Test(timeout = 30000)
    public void maxDepthGivesStackOverflowError() throws Exception {
        kernel.setMaxDepth(3);
        kernel.start();
        try {
            kernel.submit(new Num(0), Recurse.class, 5000).waitForResult();
            fail("no depth limit");
        }
        catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof StackOverflowError);
            // The kernel's refusal is a StackOverflowError whose message names the limit.
            assertEquals("Max kernel depth is 3", e.getCause().getMessage());
        }
        // Three "job" notes: with max depth 3 the fourth issue is refused before its onStart runs.
        assertEquals(3, state.size());
    }
}
