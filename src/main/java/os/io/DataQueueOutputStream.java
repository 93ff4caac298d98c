package os.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Streams used to write queue files.
 * <p>
 * Writes happen against a writable file. When the stream is closed,
 * the file is renamed to the submission file name making it visible
 * to the queue processing thread.
 */
public class DataQueueOutputStream extends FileOutputStream {

    private final File writeFile;
    private final File submitFile;

    /**
     * Creates the stream with a path to a writable file and a
     * second path for the submission file when streaming has
     * ceased and the stream is closed.
     *
     * @param writeFile the path to the writable file
     * @param submitFile the path to the submission file
     *
     * @throws FileNotFoundException if the writable file cannot be created
     */
    protected DataQueueOutputStream(File writeFile, File submitFile) throws FileNotFoundException {
        // The writable file is opened, and truncated, at construction.
        super(writeFile);
        this.writeFile = writeFile;
        this.submitFile = submitFile;
    }

    /**
     * This method closes the stream and releases the writable file
     * making it available to the processing thread.
     *
     * @throws IOException if the stream cannot be closed or the file cannot be submitted
     */
    @Override
    public void close() throws IOException {
        // Closing first releases the file handle so the rename can succeed.
        super.close();
        if (writeFile.exists()) { // just to be sure ...
            // On failure the data stays under the .wr name, which the runner never handles.
            if (!writeFile.renameTo(submitFile))
                throw new DataQueueException(writeFile + ": unable to submit");
        }
    }

}
