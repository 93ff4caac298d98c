package os.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads a file and, at its end, waits for more bytes to be appended, like tail -f. The stream
 * ends once the file is deleted or the stream is closed.
 */
public class FileFollowerStream
        extends InputStream
{
    private static final long POLL_MILLIS = 200;

    private final File file;
    private final FileInputStream in;
    private volatile boolean closed;

    /**
     * @throws IOException when the file cannot be opened
     */
    public FileFollowerStream(File file)
            throws IOException
    {
        this.file = file;
        this.in = new FileInputStream(file);
    }

    /**
     * Blocks at the end of the file until more is appended, the file is deleted or the stream is
     * closed.
     */
    @Override
    public int read()
            throws IOException
    {
        // The loop ends once close() sets the volatile flag, so a close from another thread is
        // seen on the next pass.
        while (!closed) {
            try {
                int c = in.read();
                if (c >= 0) {
                    return c;
                }
                // The file is only checked at end of file, so a deleted file is still read to its
                // end before the stream ends.
                if (!file.exists()) {
                    // Bytes appended just before the removal are still read through the open
                    // descriptor.
                    return in.read();
                }
            }
            catch (IOException e) {
                // Closing from another thread can make a blocked read fail; when that happens it
                // ends the stream instead of being an error.
                if (closed) {
                    break;
                }
                throw e;
            }
            try {
                // At the end of a file that still exists, this checks again every 200 ms.
                Thread.sleep(POLL_MILLIS);
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag so callers further up still see the interrupt.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("interrupted while following " + file);
            }
        }
        return -1;
    }

    /**
     * Waits only for the first byte, then returns what is there without waiting. Every byte goes
     * through read(), so a subclass that overrides read() sees them all.
     */
    @Override
    public int read(byte[] b, int off, int len)
            throws IOException
    {
        if (len == 0) {
            return 0;
        }
        int c = read();
        if (c < 0) {
            return -1;
        }
        b[off] = (byte) c;
        int n = 1;
        // The loop stops before any read() that would wait. For example, with len 100 and 10 bytes
        // available after the first, it returns 11.
        while (n < len && available() > 0 && (c = read()) >= 0) {
            b[off + n++] = (byte) c;
        }
        return n;
    }

    @Override
    public int available()
            throws IOException
    {
        // After close this reports 0 without touching the closed descriptor.
        return closed ? 0 : in.available();
    }

    @Override
    public void close()
            throws IOException
    {
        // The flag is set before closing, so a read failing because of this close returns -1
        // instead of throwing.
        closed = true;
        in.close();
    }
}
