package os.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File stream used to read submission files. When the stream is closed,
 * the file associated with this stream is deleted. Ideally, in-coming
 * submissions are fully-processed. If retention is desired, handlers can
 * call the {@code setKeepSubmission(true)} method to retain the file.
 * By default, the file is deleted.
 */
public class DataQueueInputStream extends FileInputStream {

    private final Path path;

    private boolean keepSubmission;

    /**
     * Creates the stream and <b>may</b> retain the file associated
     * with this stream.
     *
     * @param path the path to the submission file
     * @throws FileNotFoundException if the submission file cannot be opened
     */
    protected DataQueueInputStream(Path path) throws FileNotFoundException {
        // The file is opened before the path is stored; a missing file throws before the object
        // exists.
        super(path.toFile());
        this.path = path;
    }

    /**
     * Returns the path to the submission file.
     *
     * @return path to the file that represents this stream
     */
    public final Path getPath() {
        return path;
    }

    /**
     * Returns the File instance associated with this stream.
     *
     * @return File instance this this stream
     */
    public final File getFile() {
        return path.toFile();
    }

    /**
     * When set, this flag prevents the file from being deleted
     * when the stream is closed.
     *
     * @param mode whether the submission file is kept
     */
    public void setKeepSubmission(boolean mode) {
        this.keepSubmission = mode;
    }

    /**
     * Returns the status of the keep-submission flag. By default,
     * this setting is false which deletes the submission file
     * after processing.
     *
     * @return whether or not the submission file is retained
     */
    public boolean keepSubmission() {
        return this.keepSubmission;
    }

    @Override
    public void close() throws IOException {
        // The stream is closed before deleting, since some platforms refuse to delete an open
        // file.
        super.close();
        if (keepSubmission) {
            return;
        } else {
            // An already-missing file is not an error.
            Files.deleteIfExists(path);
        }
    }

}
