package os.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHelper
{
    /**
     * @return the stack trace of t as text, as printStackTrace prints it
     */
    public static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        // Includes causes and suppressed exceptions. Auto-flush pushes every line into sw.
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }
}
