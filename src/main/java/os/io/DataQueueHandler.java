package os.io;

/**
 * Implementations handle object submissions after objects have been
 * added to the data queue.
 */
public interface DataQueueHandler {

    /**
     * Callback for data queue submissions. The caller self-manages the
     * stream. This method is <b>not</b> responsible for the state of the
     * stream; implementations should not close the stream. The resource
     * <em>may</em> be deleted if it is not retained by a call to
     * {@link DataQueueInputStream#setKeepSubmission(boolean)}. The submission
     * file is automatically deleted if implementations do not retain it
     * by a call to the stream's setter before it is closed.
     *
     * @param fis the file stream for the submission object
     */
    void handleSubmission(DataQueueInputStream fis);

}
