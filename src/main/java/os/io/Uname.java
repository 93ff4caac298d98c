/*
 * Collects system names by running uname once per option, trimming each output, and returns them
 * as a JSON object. getInstance checks the program is executable before the constructor runs it
 * eight times; if any run fails, no instance is made.
 */
package os.io;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The system names the uname program prints, one run per option.
 */
public class Uname
        extends PlatformExecutable
{
    private static final String UNAME_PROG = "/bin/uname";

    private final String nodeName;
    private final String kernelName;
    private final String kernelRelease;
    private final String kernelVersion;
    private final String machine;
    private final String processor;
    private final String hardwarePlatform;
    private final String operatingSystem;

    /**
     * Runs uname for each name.
     *
     * @throws IOException when uname fails
     */
    public static Uname getInstance()
            throws IOException
    {
        checkPlatformExecutable(UNAME_PROG);
        return new Uname();
    }

    private Uname()
            throws IOException
    {
        nodeName = uname("-n");
        kernelName = uname("-s");
        kernelRelease = uname("-r");
        kernelVersion = uname("-v");
        machine = uname("-m");
        processor = uname("-p");
        hardwarePlatform = uname("-i");
        operatingSystem = uname("-o");
    }

    private static String uname(String option)
            throws IOException
    {
        ProcessBuilder pb = new ProcessBuilder();
        // Merging standard error into the output puts uname's error text into the IOException
        // message.
        pb.redirectErrorStream(true);
        pb.command(UNAME_PROG, option);

        Process p = pb.start();
        try {
            // The output is read to its end before waitFor, so the child never blocks on a full
            // pipe while this thread waits for it to exit.
            String output = gatherCommandOutput(p);
            if (p.waitFor() != 0) {
                throw new IOException("uname " + option + ": " + output);
            }
            // Trimming drops the trailing newline uname prints.
            return output.trim();
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        finally {
            // This runs on success, failure and interruption alike, so every started process is
            // closed and destroyed.
            cleanupResources(p);
        }
    }

    public JSONObject toJSON()
    {
        JSONObject jo = new JSONObject();
        jo.put("nodeName", nodeName);
        jo.put("kernelName", kernelName);
        jo.put("kernelRelease", kernelRelease);
        jo.put("kernelVersion", kernelVersion);
        jo.put("machine", machine);
        jo.put("processor", processor);
        jo.put("hardwarePlatform", hardwarePlatform);
        jo.put("operatingSystem", operatingSystem);
        return jo;
    }
}
