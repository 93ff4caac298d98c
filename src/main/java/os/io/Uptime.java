package os.io;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A snapshot of the uptime program's line: how long the system is up and its load averages.
 */
public class Uptime
        extends PlatformExecutable
{
    private static final String UPTIME_PROG = "/usr/bin/uptime";

    /**
     * Matches "up 5 min", "up  2:03", "up 1 day,  2:03" and "up 3 days, 10 min"; group 1 is the
     * days, groups 2 and 3 hours and minutes, group 4 minutes alone.
     */
    private static final Pattern UP = Pattern.compile(
            "up\\s+(?:(\\d+)\\s+days?,\\s*)?(?:(\\d+):(\\d+)|(\\d+)\\s+min)");
    /**
     * Takes "load average:" or "load averages:" with optional commas between the three numbers.
     * Group i+1 is average i.
     */
    private static final Pattern LOAD = Pattern.compile(
            "load averages?:\\s*([\\d.]+),?\\s+([\\d.]+),?\\s+([\\d.]+)");

    private final Date asOf;
    private final int upDays;
    private final int upHours;
    private final int upMin;
    /**
     * Slots 0, 1 and 2 hold the 1, 5 and 15 minute averages.
     */
    private final double[] loadAverage = new double[3];

    /**
     * Runs uptime once.
     *
     * @throws IOException when uptime fails or prints a line that cannot be parsed
     */
    public static Uptime getInstance()
            throws IOException
    {
        checkPlatformExecutable(UPTIME_PROG);

        ProcessBuilder pb = new ProcessBuilder();
        pb.redirectErrorStream(true);
        // The C locale keeps the decimal point of the load averages a dot.
        pb.environment().put("LC_ALL", "C");
        pb.command(UPTIME_PROG);

        Date now = new Date();
        Process p = pb.start();
        try {
            String output = gatherCommandOutput(p);
            if (p.waitFor() != 0) {
                throw new IOException("uptime: " + output);
            }
            return new Uptime(output, now);
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        finally {
            cleanupResources(p);
        }
    }

    /**
     * @param line what uptime printed
     * @param asOf when it was printed
     * @throws IOException when the line has no uptime or no load averages
     */
    Uptime(String line, Date asOf)
            throws IOException
    {
        Matcher up = UP.matcher(line);
        Matcher load = LOAD.matcher(line);
        // find searches anywhere in the line. Both patterns must match, or nothing is stored.
        if (!up.find() || !load.find()) {
            throw new IOException("uptime: cannot parse " + line);
        }
        this.asOf = asOf;
        // A missing day count means less than one day.
        upDays = (up.group(1) == null) ? 0 : Integer.parseInt(up.group(1));
        upHours = (up.group(2) == null) ? 0 : Integer.parseInt(up.group(2));
        // The alternation always matches either "h:mm" or "N min", so exactly one of groups 3 and
        // 4 is set.
        upMin = Integer.parseInt((up.group(3) == null) ? up.group(4) : up.group(3));
        for (int i = 0; i < loadAverage.length; i++) {
            loadAverage[i] = Double.parseDouble(load.group(i + 1));
        }
    }

    public Date getAsOf()
    {
        return asOf;
    }

    /**
     * @return the time of the snapshot minus the uptime, to the minute uptime prints
     */
    public Date getUpSince()
    {
        // The long factors avoid int overflow. For example, 1 day and 2:03 is (24+2)*60+3 = 1563
        // min, which is 93,780,000 ms.
        long upMillis = ((upDays * 24L + upHours) * 60L + upMin) * 60000L;
        return new Date(asOf.getTime() - upMillis);
    }

    public int getUpDays()
    {
        return upDays;
    }

    public int getUpHours()
    {
        return upHours;
    }

    public int getUpMin()
    {
        return upMin;
    }

    /**
     * @param index 0, 1 or 2 for the averages over 1, 5 and 15 minutes
     */
    public double getLoadAverage(int index)
    {
        // Any index outside 0..2 throws ArrayIndexOutOfBoundsException.
        return loadAverage[index];
    }
}
