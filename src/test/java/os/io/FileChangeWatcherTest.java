/*
 * Checks FileChangeWatcher.watchFile: a listener hears of a file being created and later modified,
 * polled every 100 ms, and watching the same file twice starts at most one new thread, which is a
 * daemon.
 */
package os.io;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileChangeWatcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void listenerToldOfCreationAndChange() throws Exception {
        File file = new File(tmp.getRoot(), "watched.txt");
        BlockingQueue<Long> changes = new LinkedBlockingQueue<>();
        // The watcher's timer cannot be stopped; listeners hear of every watched file, so filter.
        FileChangeWatcher.watchFile(file, event -> {
            if (file.equals(event.getSource())) {
                changes.add(file.lastModified());
            }
        }, 100);

        // The file does not exist yet, so nothing should arrive in the first 500 ms.
        assertNull(changes.poll(500, TimeUnit.MILLISECONDS));
        Files.write(file.toPath(), "one".getBytes());
        assertNotNull(changes.poll(20, TimeUnit.SECONDS));

        // Pushing lastModified 5 s ahead makes the second change distinct from the first write
        // even where timestamps are coarse. The loop skips earlier events until one carries that
        // exact stamp, with seen unboxed for the comparison.
        long changed = file.lastModified() + 5000;
        Files.write(file.toPath(), "two".getBytes());
        assertTrue(file.setLastModified(changed));
        Long seen;
        do {
            seen = changes.poll(20, TimeUnit.SECONDS);
            assertNotNull(seen);
        } while (seen != changed);
    }

    @Test(timeout = 10000)
    public void watchesStartNoThreadThatKeepsTheJvmRunning() throws Exception {
        // Threads are compared before and after the two calls; a daemon thread does not keep the
        // JVM alive at exit.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        File file = new File(tmp.getRoot(), "twice.txt");
        FileChangeListener listener = event -> { };
        FileChangeWatcher.watchFile(file, listener, 100);
        FileChangeWatcher.watchFile(file, listener, 100);
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        assertTrue(started.toString(), started.size() <= 1);
        for (Thread t : started) {
            assertTrue(t.getName(), t.isDaemon());
        }
    }

}
