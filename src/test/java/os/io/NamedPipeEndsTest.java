package os.io;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class NamedPipeEndsTest
{
    @Test(timeout = 20000)
    public void opensBothEndsOfAFifo()
            throws Exception
    {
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
        pipe.source();
        pipe.sink().close();
        fifo.delete();
        dir.delete();
    }
}
