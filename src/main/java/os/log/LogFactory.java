package os.log;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging loggers of the library by name.
 */
public class LogFactory
{
    /**
     * Starts true so the notice is printed at most once per run.
     */
    private static boolean complain = true;

    /**
     * @param name the logger's name
     * @return the java.util.logging logger of that name
     */
    public static synchronized Logger getLogger(String name)
    {
        // Only the two standard java.util.logging system properties are checked.
        if (complain
                && System.getProperty("java.util.logging.config.file") == null
                && System.getProperty("java.util.logging.config.class") == null) {
            System.err.println("LogFactory: no logging configuration set, using the JDK defaults");
        }
        // Cleared even when a configuration is set, so the properties are checked only on the
        // first call.
        complain = false;
        return Logger.getLogger(name);
    }

    /**
     * Silences the notice printed when no logging configuration is set.
     */
    public static synchronized void dontComplain()
    {
        complain = false;
    }
}
