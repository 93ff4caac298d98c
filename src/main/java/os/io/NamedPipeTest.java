/*
 * Checks that the native library loaded, then opens the write end of a pipe named "fifo" in the
 * working directory.
 */
package os.io;

import java.io.File;

public class NamedPipeTest
{
    private void execute()
            throws Exception
    {
        if (!NamedPipe.isUsable())
            throw new IllegalStateException("Named pipes not usable");

        NamedPipe pipe = new NamedPipe(new File("fifo"));
        pipe.sink();
    }


    public static void main(String... av)
            throws Exception
    {
        new NamedPipeTest().execute();
    }
}
