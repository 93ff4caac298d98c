package os.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

/**
 * Asks the chronyd that scripts/test-env.sh starts on 127.0.0.1 through the ntpdate stand-in
 * (stubs/ntpdate), which only queries and never sets the clock.
 */
public class NTPDateTest
{
    @Test(timeout = 60000)
    public void asksTheLoopbackServer()
            throws IOException
    {
        // Uses withUnprivilegedPort on the loopback server; offset and time string come from that
        // reply.
        NTPDate.Response r = NTPDate.execute(new NTPDate.Options().withUnprivilegedPort(), "127.0.0.1");
        assertEquals("127.0.0.1", r.getTimeServer());
        assertTrue(r.toString(), Math.abs(r.getOffset()) < 1.0);
        // A two-digit day, a three-letter month with a capital, and the time to the second.
        assertTrue(r.getSeqTimeString(), r.getSeqTimeString().matches("\\d\\d [A-Z][a-z]{2} \\d\\d:\\d\\d:\\d\\d"));
        try {
            // chronyd listens on 127.0.0.1 only: port 123 of 127.0.0.2 has no server
            NTPDate.execute(new NTPDate.Options(), "127.0.0.2");
            fail("got time where no server is");
        }
        catch (IOException expected) {
        }
    }
}
