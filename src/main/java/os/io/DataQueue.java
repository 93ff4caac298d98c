package os.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.logging.Level;
import java.util.logging.Logger;

import os.log.LogFactory;

public class DataQueue {

    private static final Logger log = LogFactory.getLogger("util");

    private static final String DATAQUEUE_FILE_PREFIX = "BLOB";
    private static final String SUBMIT_FILE_EXT = ".sub";
    private static final String WRITE_FILE_EXT = ".wr";

    private final Path baseDir;
    private final QueueRunner queueRunner;

    /**
     * Allows clients to create a data queue at a given location. A queue allows you
     * to write arbitrary data to the queue as files. The submission handler
     * allows automatically processing the queue for any used providing their own
     * implementation to process the submissions. When no processing
     * is needed -- for example when only writing the files, pass {@code null} to
     * this method call.
     *
     * @param baseDir the path to the location where the queue files should be created
     * @param submissionHandler an implementation to handle any queue submissions (may be null)
     *
     * @throws IOException if the data queue cannot be initialized
     */
    public DataQueue(Path baseDir, DataQueueHandler submissionHandler) throws IOException{
        // Only existence is checked; a plain file passes this check.
        if (!baseDir.toFile().exists())
            throw new IOException(baseDir + ": does not exist");

        this.baseDir = baseDir;
        if (submissionHandler == null)
            queueRunner = null;
        else {
            // The runner walks baseDir recursively, so subqueues created by newSubmission() are
            // processed too.
            queueRunner = new QueueRunner(baseDir, submissionHandler);
        }
    }

    /**
     * This constructor allows clients to create a data queue without using a
     * submission handler. <i>(client is responsible for reading instances out of
     * the queue.)</i>
     *
     * @param baseDir the path to the location where the queue files should be created
     *
     * @throws IOException if the data queue cannot be initialized
     */
    public DataQueue(Path baseDir) throws IOException {
        this(baseDir, null);
    }

    /**
     * Allows clients to create a data queue at a given location. A queue allows you
     * to write arbitrary data to the queue as files. The submission handler
     * allows automatically processing the queue for any used providing their own
     * implementation to process the submissions. When no processing
     * is needed -- for example when only writing the files, pass {@code null} to
     * this method call.
     *
     * @param baseDir the path to the location where the queue files should be created
     * @param submissionHandler an implementation to handle any queue submissions (may be null)
     *
     * @throws IOException if the data queue cannot be initialized
     */
    public DataQueue(File baseDir, DataQueueHandler submissionHandler) throws IOException {
        this(baseDir.toPath(), submissionHandler);
    }

    /**
     * This constructor allows clients to create a data queue without using a
     * submission handler. <i>(client is responsible for reading instances out of
     * the queue.)</i>
     *
     * @param baseDir the path to the location where the queue files should be created
     *
     * @throws IOException if the data queue cannot be initialized
     *
     * @see #DataQueue(java.nio.file.Path, DataQueueHandler)
     */
    public DataQueue(File baseDir) throws IOException {
        this(baseDir, null);
    }

    /**
     * Allows clients to create a data queue at a given location. A queue allows you
     * to write arbitrary data to the queue as files. The submission handler
     * allows automatically processing the queue for any used providing their own
     * implementation to process the submissions. When no processing
     * is needed -- for example when only writing the files, pass {@code null} to
     * this method call.
     *
     * @param baseDir the path to the location where the queue files should be created
     * @param submissionHandler an implementation to handle any queue submissions (may be null)
     *
     * @throws IOException if the data queue cannot be initialized
     */
    public DataQueue(String baseDir, DataQueueHandler submissionHandler) throws IOException{
        this(new File(baseDir), submissionHandler);
    }

    /**
     * This constructor allows clients to create a data queue without using a
     * submission handler. <i>(client is responsible for reading instances out of
     * the queue.)</i>
     *
     * @param baseDir the path to the location where the queue files should be created
     *
     * @throws IOException if the data queue cannot be initialized
     *
     * @see #DataQueue(java.nio.file.Path, DataQueueHandler)
     */
    public DataQueue(String baseDir) throws IOException {
        this(baseDir, null);
    }

    /**
     * Creates a new submission directory as well the submission and writer files.
     * The subdirectory path is automatically created under the queue directory rooted
     * off the path given to the constructor. The streams may be used directly to
     * write data to queue without otherwise using this class.
     *
     * @param queue path elements representing a sub-directory under the base directory
     *
     * @return a file stream to write the submission to; closing it submits the file
     *
     * @throws IOException should an error occur creating files
     *
     * @see DataQueueOutputStream
     */
    public DataQueueOutputStream newSubmission(String... queue) throws IOException {
        // Each name adds one level of nesting; no names means the base directory itself.
        File queuePath = baseDir.toFile();
        for (String queueName : queue) {
            queuePath = new File(queuePath, queueName);
        }
        queuePath.mkdirs();

        // Make sure we got a handle ...
        if (queuePath.exists() && queuePath.isDirectory()) {
            // The unique temp name keeps concurrent writers apart. The .wr suffix keeps the runner
            // from picking the file up until it is renamed.
            File writeFile = File.createTempFile(DATAQUEUE_FILE_PREFIX, WRITE_FILE_EXT, queuePath);
            // The submit name keeps the .wr part, as in BLOB123.wr.sub, so it ends with the
            // extension the runner matches.
            File submitFile = new File(writeFile.toString() + SUBMIT_FILE_EXT);
            return new DataQueueOutputStream(writeFile, submitFile);
        }
        throw new DataQueueException(queuePath + ": unable to create");
    }

    /**
     * Starts the handling of submission objects. This method is enabled only when
     * a submission handler was given. A thread is automatically launched upon
     * calling this API method. If handling can not be activated or restarted, this method
     * throws an exception.
     *
     * @throws DataQueueException if no handler was given or threads cannot be launched
     */
    public void startHandlingSubmissions() throws DataQueueException {
        if (queueRunner == null)
            throw new DataQueueException(baseDir + ": no handler found");
        // Calling this again while running starts no second thread.
        if (!queueRunner.isEnabled()) {
            try {
                // The flag is set before start so the new thread's loop does not exit at once.
                queueRunner.setEnabled(true);
                Thread t = new Thread(queueRunner, baseDir + " Data Queue");
                t.setDaemon(true);
                t.start();
            } catch (Throwable t) {
                queueRunner.setEnabled(false);
                throw new DataQueueException(baseDir + ": unable to start queue");
            }
        }
    }

    /**
     * Stops any data queue handling. This should be called to prevent memory leaks
     * from running threads that hold on to references even when the registered
     * handler has gone out of scope. As a best practice, simply call this once
     * when handling is complete before allowing objects to fall out of scope.
     * <p/>
     * Note that data queue handling may be restarted again by calling the
     * method {@code startHandlingSubmissions()}.
     *
     * @throws DataQueueException if no handler was given
     */
    public void stopHandlingSubmissions() throws DataQueueException {
        if (queueRunner == null)
            throw new DataQueueException(baseDir + ": no handler found");
        // The runner stops after the file it is on, or after its current sleep of up to 30
        // seconds.
        queueRunner.setEnabled(false);
    }

    private class QueueRunner implements Runnable {

        private final Path incoming;
        private final DataQueueHandler handler;

        /**
         * This field is volatile, as it is read by the runner thread and written by other
         * threads.
         */
        private volatile boolean enabled;
        /**
         * This is true when a submission was handled and not kept, which skips the sleep; .wr
         * files still being written and kept submissions wait for the next walk.
         */
        private boolean filesProcessed;

        public QueueRunner(Path incoming, DataQueueHandler handler) {
            this.incoming = incoming;
            this.handler = handler;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        private void walkQueue() throws IOException {
            filesProcessed = false;
            Files.walkFileTree(incoming, new SimpleFileVisitor<Path>() {

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (file.toString().endsWith(SUBMIT_FILE_EXT)) {
                        // Closing the stream deletes the file unless the handler asked to keep it.
                        try (DataQueueInputStream fp = new DataQueueInputStream(file)) {
                            handler.handleSubmission(fp);
                            filesProcessed |= !fp.keepSubmission();
                        }
                    }
                    if (isEnabled()) {
                        return FileVisitResult.CONTINUE;
                    }
                    // Terminating also ends the walk when the runner was disabled in the middle of
                    // it.
                    return FileVisitResult.TERMINATE;
                }

            });
        }

        @Override
        public void run() {
            // Errors from the handler or the walk are reported, and the loop sleeps before it
            // retries.
            while (isEnabled()) {
                try {
                    walkQueue();
                    if (!filesProcessed)
                        Thread.sleep(30000);
                }
                catch (InterruptedException e) {
                    // ignore ...
                }
                catch (Throwable t) {
                    log.log(Level.WARNING, incoming + ": data queue", t);
                    try {
                        Thread.sleep(30000);
                    }
                    catch (InterruptedException e) {
                        // ignore ...
                    }
                }
            }
        }

    }

}
