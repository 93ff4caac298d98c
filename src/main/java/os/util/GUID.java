package os.util;

import java.util.concurrent.atomic.AtomicLong;

public class GUID
{
    private static final AtomicLong counter = new AtomicLong();
    /**
     * The start time in base 36 tells apart runs started in different milliseconds.
     */
    private static final String prefix = Long.toString(System.currentTimeMillis(), 36) + "-";

    /**
     * @return an id that never repeats within this run
     */
    public static String trivialGuid()
    {
        // incrementAndGet is atomic, so concurrent callers get distinct ids; the first ends in
        // "-1".
        return prefix + counter.incrementAndGet();
    }
}
