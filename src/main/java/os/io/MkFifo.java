/*
 * Creates a named pipe by running the mkfifo program with a permission mode, turning a non-zero
 * exit status into an IOException that carries the program's output. The overloads without a mode
 * pass DEFAULT_MODE, and the File overloads pass the file's path.
 */
package os.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MkFifo
        extends PlatformExecutable
{
    private static final String MKFIFO_PROG = "/usr/bin/mkfifo";
    private static final String DEFAULT_MODE = "755";

    /**
     *
     * @param name
     * @param mode
     * @throws IOException
     */
    public static void create(String name, String mode)
            throws IOException
    {
        checkPlatformExecutable(MKFIFO_PROG);

        ProcessBuilder pb = new ProcessBuilder();
        // Error output is merged into standard output so one stream holds any message for the
        // exception.
        pb.redirectErrorStream(true);
        pb.command(MKFIFO_PROG, "-m", mode, name);

        Process p = pb.start();
        try {
            int status = p.waitFor();
            if (status != 0) {
                // allocated on error condition
                StringBuilder sb = new StringBuilder();
                InputStream stdout = p.getInputStream();
                byte[] buffer = new byte[512];
                // Output is collected only after the process has exited, and only as many bytes as
                // available() reports at that moment.
                while (stdout.available() > 0) {
                    int n = stdout.read(buffer);
                    sb.append(new String(buffer, 0, n));
                }
                throw new IOException("mkfifo: " + sb);
            }
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        finally {
            // Runs on success, on a failed status and on interruption alike.
            cleanupResources(p);
        }
    }

    /**
     *
     * @param name
     * @throws IOException
     */
    public static void create(String name)
            throws IOException
    {
        create(name, DEFAULT_MODE);
    }

    /**
     *
     * @param file
     * @param mode
     * @throws IOException
     */
    public static void create(File file, String mode)
            throws IOException
    {
        create(file.getPath(), mode);
    }

    /**
     *
     * @param file
     * @throws IOException
     */
    public static void create(File file)
            throws IOException
    {
        create(file.getPath());
    }
}
