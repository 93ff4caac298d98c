/*
 * Checks that NamedPipe refuses a path with no FIFO behind it and, once MkFifo has created one,
 * opens both its read and write ends. The first test opens both ends from one thread. The second
 * shows a write end that is blocked waiting for a reader in one thread being released when another
 * thread opens the read end.
 */
package os.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class NamedPipeEndsTest
{
    @Test(timeout = 20000)
    public void opensBothEndsOfAFifo()
            throws Exception
    {
        // Fails at once with a readable message when NamedPipe reports it cannot be used, rather
        // than failing later inside the constructor.
        assertTrue("libutils not loaded", NamedPipe.isUsable());
        File dir = Files.createTempDirectory("fifo").toFile();
        File fifo = new File(dir, "fifo");
        try {
            new NamedPipe(fifo);
            fail("a missing fifo must be refused");
        }
        catch (IOException e) {
            assertTrue(e.getMessage().endsWith("not found"));
        }
        MkFifo.create(fifo, "600");
        NamedPipe pipe = new NamedPipe(fifo);
        // The read end is opened first and returns without a writer. Opening the write end
        // afterwards then finds a reader, so a single thread can open both ends without waiting.
        pipe.source();
        pipe.sink().close();
        fifo.delete();
        dir.delete();
    }

    @Test(timeout = 20000)
    public void sinkWaitingForAReaderLetsAnotherThreadOpenTheSource()
            throws Exception
    {
        File fifo = new File(Files.createTempDirectory("fifo").toFile(), "fifo");
        MkFifo.create(fifo, "600");
        NamedPipe pipe = new NamedPipe(fifo);
        FutureTask<NamedPipe.PipeOutputStream> sink = new FutureTask<>(pipe::sink);
        Thread writer = new Thread(sink);
        writer.setDaemon(true);
        writer.start();
        // Polls the writer's stack until it is inside npOpenSink, so source() below runs only
        // while sink() is already waiting. The daemon flag keeps a stuck writer from holding the
        // JVM open.
        while (!Arrays.toString(writer.getStackTrace()).contains("npOpenSink"))
            Thread.sleep(10);
        NamedPipe.PipeInputStream source = pipe.source();
        sink.get().close();
        source.close();
        fifo.delete();
        fifo.getParentFile().delete();
    }
}
