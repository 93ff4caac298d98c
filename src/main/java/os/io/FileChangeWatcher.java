package os.io;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton class that allows client code use to register a listener
 * to know when a file changes. Files may be unavailable when the
 * listener is registered; upon availability, an event is delivered
 * to the listener. This is a timer-driven watcher service.
 * <p/>
 * Multiple files may be watched using this facility. Each registration
 * is checked at the interval given at registration, on one shared daemon timer.
 */
public class FileChangeWatcher extends FileChangeEventHandler {

    private static final FileChangeWatcher instance = new FileChangeWatcher();

    private static final Timer timer = new Timer("FileChangeWatcher", true);

    /**
     * Starts listening for changes to a file using a listener. The same
     * listener is registered only once, but every registered listener is
     * notified of changes to any watched file.
     *
     * @param file the file to check for changes
     * @param listener the listener to invoke when the file changes on the check interval
     * @param period the poll interval in milliseconds; must be greater than zero
     */
    public static final void watchFile(final File file, final FileChangeListener listener, long period) {
        // A listener is stored once in the set, but each call still schedules another check of
        // the file. The set is locked, as the timer thread walks it to fire an event.
        synchronized (instance) {
            instance.add(listener);
        }
        FileWatcher fw = new FileWatcher(file);
        // The first check runs at once; a file that does not exist yet reports 0 until it appears.
        timer.schedule(fw, new Date(), period); // every period milliseconds
    }

    public static final void watchFile(final File file, final FileChangeListener listener) {
        watchFile(file, listener, 1000); // one second
    }

    private static class FileWatcher extends TimerTask {

        private final File file;

        private long lastModified;

        public FileWatcher(File file) {
            this.file = file;
            this.lastModified = file.lastModified();
        }

        @Override
        public final void run() {
            long check = file.lastModified();
            // Any change to the timestamp fires an event, including deletion, which makes it 0.
            if (check != lastModified) {
                lastModified = check;
                synchronized (instance) {
                    instance.fireFileChange(new FileChangeEvent(file));
                }
            }
        }
    }

}
