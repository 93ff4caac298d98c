package os.io;

import java.util.HashSet;

/**
 * The event-handling class that implements the core functionality that
 * activates listeners when the engine detects a file system change. This
 * class is meant for use with the {@link FileChangeWatcher} service.
 * The event mechanism delivers notifiers to all registered
 * listeners when the watcher detects a change.
 * 
 * @see FileChangeWatcher
 */
public abstract class FileChangeEventHandler extends HashSet<FileChangeListener> {

    protected FileChangeEventHandler() {
    }

    /**
     * Listeners are called on the caller's thread; an exception stops delivery to the rest.
     */
    protected void fireFileChange(FileChangeEvent event) {
        // The set is not synchronized; adding a listener during a fire can throw
        // ConcurrentModificationException.
        for (FileChangeListener listener : this) {
            listener.onChange(event);
        }
    }

}
