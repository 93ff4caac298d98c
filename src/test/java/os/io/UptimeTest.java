/*
 * Feeds Uptime four forms of an uptime line: minutes only, hours and minutes, and days with
 * either. It checks the parsed days, hours, minutes, start time and the three load averages. A
 * line without that shape must raise IOException.
 */
package os.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class UptimeTest
{
    private static final String LOAD = ",  load average: 0.52, 1.25, 10.00";

    @Test
    public void parsesEveryFormOfTheUptimeLine()
            throws IOException
    {
        // A fixed reference time, so the start time can be checked exactly as asOf minus the
        // uptime.
        Date asOf = new Date(1000000000000L);
        String[][] cases = {
                // line, days, hours, minutes
                {" 10:01:02 up 5 min,  1 user" + LOAD, "0", "0", "5"},
                {" 10:01:02 up  2:03,  2 users" + LOAD, "0", "2", "3"},
                {" 10:01:02 up 1 day,  2:03,  3 users" + LOAD, "1", "2", "3"},
                {"10:01:02 up 3 days, 10 min,  0 user" + LOAD, "3", "0", "10"},
        };
        for (String[] c : cases) {
            Uptime uptime = new Uptime(c[0], asOf);
            int days = Integer.parseInt(c[1]);
            int hours = Integer.parseInt(c[2]);
            int min = Integer.parseInt(c[3]);
            assertEquals(c[0], days, uptime.getUpDays());
            assertEquals(c[0], hours, uptime.getUpHours());
            assertEquals(c[0], min, uptime.getUpMin());
            // Worked number: for 1 day, 2:03 the uptime is (1*24+2)*60+3 = 1563 minutes, so the
            // start time is asOf minus 93,780,000 ms. The 24L keeps the arithmetic in long.
            assertEquals(asOf.getTime() - (((days * 24L + hours) * 60) + min) * 60000L, uptime.getUpSince().getTime());
            assertEquals(0.52, uptime.getLoadAverage(0), 0);
            assertEquals(1.25, uptime.getLoadAverage(1), 0);
            assertEquals(10.0, uptime.getLoadAverage(2), 0);
        }
        try {
            new Uptime("uptime: /proc must be mounted", asOf);
            fail("garbage parsed");
        }
        catch (IOException expected) {
        }
    }
}
