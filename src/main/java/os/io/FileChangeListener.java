package os.io;

import java.util.EventListener;

/**
 * A family of classes that implement this interface may receive notifications
 * when files change. {@code FileChangeEvent} instances are delivered
 * to all listeners, so clients should check whether the notification is
 * applicable to them.
 *
 * @see FileChangeEvent
 * @see FileChangeWatcher
 * @see FileChangeEventHandler
 */
public interface FileChangeListener extends EventListener {

    /**
     * Delivery method invoked by the event handler when a change occurs. New files
     * are handled at this call as well.
     *
     * @param event the file change event
     *
     * @see FileChangeEvent
     */
    void onChange(FileChangeEvent event);

}
