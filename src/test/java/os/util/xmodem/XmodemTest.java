/*
 * Runs two Xmodem instances against each other over in-memory lines, one sending a file and one
 * receiving it, then compares the written file with the expected bytes. Each side reports its
 * outcome as a Boolean through the callback given to its constructor, and the tests wait on those
 * queues. Further cases cover a missing source file and a receiver whose file stream is already
 * closed.
 */
package os.util.xmodem;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmodemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One direction of a direct line: each byte written reaches the far end's write() at once,
     * on the writer's thread, so an answer can come before the write returns.
     */
    static class Line extends OutputStream {
        /**
         * This is set only after both ends exist, because each Xmodem needs its outgoing Line when
         * it is constructed.
         */
        Xmodem far;

        @Override
        public void write(int b) {
            far.write(b);
        }
    }

    /**
     * Fills the first length bytes of data with a repeating a-to-z pattern and writes them as the
     * source file. It then runs the transfer and returns the bytes the receiver wrote. Any bytes
     * of data beyond length are left alone and serve as the expected padding.
     */
    private byte[] transfer(int length, byte[] data) throws Exception {
        for (int i = 0; i < length; i++)
            data[i] = (byte) ('a' + i % 26);
        File src = tmp.newFile("src" + length);
        Files.write(src.toPath(), Arrays.copyOf(data, length));
        String dst = new File(tmp.getRoot(), "dst" + length).getPath();

        BlockingQueue<Boolean> sent = new LinkedBlockingQueue<Boolean>();
        BlockingQueue<Boolean> received = new LinkedBlockingQueue<Boolean>();
        Line toReceiver = new Line(), toSender = new Line();
        Xmodem sender = new Xmodem(toReceiver, Xmodem.XMODEM_MODE_SEND_FILE, src.getPath(), sent::add);
        Xmodem receiver = new Xmodem(toSender, Xmodem.XMODEM_MODE_RECEIVE_FILE, dst, received::add);
        toReceiver.far = receiver;
        toSender.far = sender;
        try {
            // The sender is started first so that anything the receiver sends on starting reaches
            // a sender that is already running, on the same thread.
            sender.doStart();
            receiver.doStart();
            assertEquals(Boolean.TRUE, received.poll(20, TimeUnit.SECONDS));
            assertEquals(Boolean.TRUE, sent.poll(20, TimeUnit.SECONDS));
        } finally {
            // The timers are cancelled in finally, so this also happens when a poll times out or
            // an assertion fails.
            sender.xTimer.timer.cancel();
            receiver.xTimer.timer.cancel();
        }
        return Files.readAllBytes(new File(dst).toPath());
    }

    @Test(timeout = 60000)
    public void transfersFilePaddingLastBlock() throws Exception {
        // 300 bytes need three 128-byte blocks, 384 bytes in all, so the last 84 bytes must arrive
        // as spaces.
        byte[] data = new byte[384];
        Arrays.fill(data, (byte) ' ');
        assertArrayEquals(data, transfer(300, data));
    }

    @Test(timeout = 60000)
    public void endsAfterFullLastBlock() throws Exception {
        // transfer() overwrites every byte with the pattern, so the received file must match
        // exactly with no extra padded block.
        byte[] data = new byte[12800]; // 100 blocks
        assertArrayEquals(data, transfer(12800, data));
    }

    @Test
    public void missingFileIsReportedAsFailure() {
        BlockingQueue<Boolean> sent = new LinkedBlockingQueue<Boolean>();
        Xmodem sender = new Xmodem(new Line(), Xmodem.XMODEM_MODE_SEND_FILE, new File(tmp.getRoot(), "none").getPath(), sent::add);
        // The failure is reported during construction, before any start, so a poll that does not
        // wait already finds it.
        assertEquals(Boolean.FALSE, sent.poll());
        // a start after the failure leaves it idle, so the receiver's NAK starts no send
        sender.doStart();
        assertFalse(sender.write(sender.NAK));
    }

    @Test(timeout = 60000)
    public void failedDiskWriteEndsBothSides() throws Exception {
        File src = tmp.newFile("src");
        Files.write(src.toPath(), new byte[300]);
        BlockingQueue<Boolean> sent = new LinkedBlockingQueue<Boolean>();
        BlockingQueue<Boolean> received = new LinkedBlockingQueue<Boolean>();
        Line toReceiver = new Line(), toSender = new Line();
        Xmodem sender = new Xmodem(toReceiver, Xmodem.XMODEM_MODE_SEND_FILE, src.getPath(), sent::add);
        Xmodem receiver = new Xmodem(toSender, Xmodem.XMODEM_MODE_RECEIVE_FILE, new File(tmp.getRoot(), "dst").getPath(), received::add);
        toReceiver.far = receiver;
        toSender.far = sender;
        // Closing the receiver's stream before the start makes its first block write fail.
        receiver.fos.close(); // the disk refuses every write
        try {
            sender.doStart();
            receiver.doStart();
            assertEquals(Boolean.FALSE, received.poll(5, TimeUnit.SECONDS));
            // The sender must report failure too, even though its own file read succeeded.
            assertEquals(Boolean.FALSE, sent.poll(5, TimeUnit.SECONDS));
        } finally {
            sender.xTimer.timer.cancel();
            receiver.xTimer.timer.cancel();
        }
    }
}
