/*
 * Checks DataQueue, which hands each closed submission written through a DataQueueOutputStream to
 * a handler on a runner thread. The handler installed by startQueue copies each submission's bytes
 * into received and sets whether the file stays on disk. Tests wait on that queue with poll
 * timeouts. wakeRunner finds the runner by its thread name and interrupts its idle sleep so new
 * work is picked up at once, and stopRunner ends the thread after every test.
 */
package os.io;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled on the runner thread and polled by the test thread, hence a blocking queue.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private DataQueue queue;

    private DataQueue startQueue(boolean keep) throws IOException {
        // setKeepSubmission is called before the bytes are read; an IOException from the read is
        // rethrown unchecked from the lambda.
        queue = new DataQueue(tmp.getRoot(), fis -> {
            try {
                fis.setKeepSubmission(keep);
                received.add(new String(fis.readAllBytes()));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return queue;
    }

    private static void write(DataQueueOutputStream out, String text) throws IOException {
        // Closing the stream is what completes a submission, so the write goes through
        // try-with-resources.
        try (OutputStream o = out) {
            o.write(text.getBytes());
        }
    }

    private long countFiles(String suffix) throws IOException {
        // Files.walk holds directory handles open until its stream is closed, hence the try block.
        try (Stream<Path> s = Files.walk(tmp.getRoot().toPath())) {
            return s.filter(p -> p.toString().endsWith(suffix)).count();
        }
    }

    /** Wakes the runner thread from its idle sleep; returns it, or null when none runs. */
    private Thread wakeRunner() {
        // The runner thread's name is the queue directory followed by " Data Queue"; the interrupt
        // only cuts short its idle wait.
        String name = tmp.getRoot() + " Data Queue";
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(name)) {
                t.interrupt();
                return t;
            }
        }
        return null;
    }

    /** Stops the runner thread, waking it from its idle sleep. */
    @After
    public void stopRunner() throws Exception {
        if (queue == null) {
            return;
        }
        queue.stopHandlingSubmissions();
        Thread t = wakeRunner();
        if (t != null) {
            t.join(10000);
        }
    }

    @Test(timeout = 60000)
    public void closedSubmissionsReachHandler() throws Exception {
        DataQueue q = startQueue(false);
        // A submission made with name parts and closed before handling starts must arrive; "open"
        // is written but not closed, so for the next 500 ms the handler must not get it.
        write(q.newSubmission("sub", "deeper"), "two");
        DataQueueOutputStream open = q.newSubmission();
        open.write("one".getBytes());
        q.startHandlingSubmissions();

        assertEquals("two", received.poll(30, TimeUnit.SECONDS));
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        open.close();
        // After the close, waking the runner makes "one" arrive promptly. Stopping it here means
        // no submission is in progress when the test counts files and finds no .sub or .wr file
        // left.
        wakeRunner();
        assertEquals("one", received.poll(30, TimeUnit.SECONDS));
        stopRunner();
        assertEquals(0, countFiles(".sub") + countFiles(".wr"));
    }

    @Test(timeout = 60000)
    public void keptSubmissionStaysOnDisk() throws Exception {
        DataQueue q = startQueue(true);
        write(q.newSubmission("kept"), "data");
        q.startHandlingSubmissions();
        assertEquals("data", received.poll(30, TimeUnit.SECONDS));
        // With keep set, the file stays on disk, and the same submission must not be handed to the
        // handler again within 500 ms.
        assertNull("a kept submission is handled again at once", received.poll(500, TimeUnit.MILLISECONDS));
        stopRunner();
        assertEquals(1, countFiles(".sub"));
    }

    @Test(timeout = 60000)
    public void failingWalkIsReportedAndWaitsBeforeRetrying() throws Exception {
        BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        // Records published to the "util" logger are captured. Deleting the queue directory makes
        // the walk fail, and exactly one record is expected before a 500 ms quiet spell, so the
        // runner pauses before retrying. The finally block detaches the handler because loggers
        // outlive the test.
        Logger.getLogger("util").addHandler(handler);
        try {
            startQueue(false);
            assertTrue(tmp.getRoot().delete());
            queue.startHandlingSubmissions();
            assertNotNull(records.poll(10, TimeUnit.SECONDS));
            assertNull(records.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            Logger.getLogger("util").removeHandler(handler);
        }
    }

    @Test(timeout = 10000)
    public void failedSubmitIsReported() throws Exception {
        DataQueueOutputStream out = new DataQueue(tmp.getRoot()).newSubmission();
        // The only file in the folder is the unfinished submission; a directory at its name plus
        // ".sub" blocks the rename, so close must throw DataQueueException.
        assertTrue(new File(tmp.getRoot().listFiles()[0] + ".sub").mkdir());
        try {
            out.close();
            fail("a submission that could not be renamed was taken");
        } catch (DataQueueException expected) {
        }
    }

    @Test(timeout = 10000)
    public void noHandlerOrNoDirectoryFails() throws Exception {
        // Starting a queue built without a handler throws DataQueueException; constructing one on
        // a directory that does not exist throws IOException.
        DataQueue q = new DataQueue(tmp.getRoot());
        try {
            q.startHandlingSubmissions();
            fail("started without handler");
        } catch (DataQueueException expected) {
        }
        try {
            new DataQueue(new File(tmp.getRoot(), "missing"));
            fail("accepted missing directory");
        } catch (IOException expected) {
        }
    }

}
