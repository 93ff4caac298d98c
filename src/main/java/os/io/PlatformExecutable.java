package os.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the wrappers around programs at fixed paths of the platform.
 */
public class PlatformExecutable
{
    /**
     * @throws IllegalStateException when the program is missing or not executable
     */
    protected static void checkPlatformExecutable(String path)
    {
        File f = new File(path);
        // isFile rejects directories, and canExecute checks this process's permission to run the
        // program.
        if (!f.isFile() || !f.canExecute()) {
            throw new IllegalStateException(path + ": missing or not executable");
        }
    }

    /**
     * Closes the streams of the process and destroys it; null is allowed.
     */
    protected static void cleanupResources(Process p)
    {
        if (p == null) {
            return;
        }
        // All three pipes are closed before destroy, so their descriptors are released even when
        // the process has already exited.
        close(p.getOutputStream());
        close(p.getInputStream());
        close(p.getErrorStream());
        // Each close ignores its own failure, so every stream is closed and destroy always runs.
        p.destroy();
    }

    /**
     * @return what the process printed on its standard output (and error, where merged)
     */
    protected static String gatherCommandOutput(Process p)
            throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buffer = new byte[512];
        int n;
        // Reads until the process closes its output. Reading fully before waitFor keeps a full
        // pipe from stalling the child.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded with the platform's default charset.
        return out.toString();
    }

    /**
     * @throws IllegalArgumentException when port is outside 0..65535
     */
    protected static void checkPortNumberLegal(int port)
    {
        // 0 counts as legal, and so does 65535.
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("illegal port number: " + port);
        }
    }

    private static void close(Closeable c)
    {
        try {
            c.close();
        }
        catch (IOException e) {
            // nothing left to release
        }
    }
}
