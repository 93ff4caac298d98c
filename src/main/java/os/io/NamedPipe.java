/*
 * Gives access to an existing named pipe through native calls from the "utils" library, loaded
 * once when the class initializes. isUsable reports whether that load succeeded, and sink and
 * source refuse to open a stream without it. Each stream opens its descriptor in its constructor
 * through a native call on the pipe's path and hands it to npClose when closed.
 */
package os.io;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Work in Progress
 */
public class NamedPipe
{
    private static boolean initialized;

    static {
        try {
            System.loadLibrary("utils");
            initialized = true;
        } catch (Throwable e) {
            // Any failure to load, including a missing library, leaves the class usable for
            // construction, with pipes marked unusable.
            initialized = false;
        }
    }

    public static boolean isUsable() {
        return initialized;
    }

    private final String path;

    public NamedPipe(File path)
        throws IOException
    {
        // The path must exist at construction; only its string form is kept, for the native calls
        // and for messages.
        if (!path.exists())
            throw new IOException(path+": not found");
        this.path = path.toString();
    }

    public PipeOutputStream sink()
            throws IOException
    {
        if (isUsable())
            return new PipeOutputStream(this);

        throw new IOException(path+": named pipes not available");
    }

    public PipeInputStream source()
            throws IOException
    {
        if (isUsable())
            return new PipeInputStream(this);

        throw new IOException(path+": named pipes not available");
    }

    /*
     **************************************************************
     *  native methods
     **************************************************************
     */

    private static native int npOpenSink(String path)
            throws IOException;

    private static synchronized native int npOpenSource(String path)
            throws IOException;

    private static synchronized native int npClose(int fd)
            throws IOException;

    /**
     * Holds a native descriptor opened for reading, released by close.
     */
    public static class PipeInputStream
    {
        private final int fd;

        private PipeInputStream(NamedPipe pipe)
            throws IOException
        {
            // The descriptor returned by the native open is held for the life of the stream, and
            // each call to close passes it to npClose.
            fd = npOpenSource(pipe.path);
        }

        public void close()
                throws IOException
        {
            npClose(fd);
        }
    }

    public static class PipeOutputStream
     extends OutputStream
    {
        private final int fd;

        private PipeOutputStream(NamedPipe pipe)
            throws IOException
        {
            fd = npOpenSink(pipe.path);
        }

        @Override
        public void write(int i)
                throws IOException
        {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void close()
                throws IOException
        {
            npClose(fd);
        }
    }
}
