/*
 * Checks that a FileFollowerStream read on an empty file waits instead of returning end of stream,
 * and that closing the stream from another thread ends that read with -1.
 */
package os.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileFollowerStreamTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void closingEndsAWaitingRead()
            throws Exception
    {
        File file = tmp.newFile("empty.log");
        FileFollowerStream in = new FileFollowerStream(file);
        // The read runs on the common pool so the test thread can see it blocked and then close
        // the stream; the checked exception is wrapped for the Supplier.
        CompletableFuture<Integer> read = CompletableFuture.supplyAsync(() -> {
            try {
                return in.read();
            }
            catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(500);
        assertFalse("read ended at the end of the file", read.isDone());
        in.close();
        assertEquals(-1, (int) read.get(10, TimeUnit.SECONDS));
    }
}
