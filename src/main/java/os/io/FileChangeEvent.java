package os.io;

import java.io.File;
import java.util.EventObject;

/**
 * This synthetic event allows the {@link FileChangeWatcher} framework to broadcast when
 * changes occur to files registered for listening. Listener APIs may check to see if a
 * specific file has been changed to avoid duplicate or unnecessary processing.
 * 
 * @see FileChangeWatcher
 * @see FileChangeListener
 */
public class FileChangeEvent extends EventObject {

    /**
     * Synthetic event for the watcher.
     * 
     * @param file the file changed
     */
    public FileChangeEvent(File file) {
        // The changed file is the event source; listeners read it with getSource().
        super(file);
    }

}
