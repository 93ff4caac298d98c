package os.math;

import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * A time series: values keyed by time in milliseconds, ordered by time.
 * The map is a concurrent one, so a series may be dumped while its task still adds points.
 */
public class TimeSeriesData extends ConcurrentSkipListMap<Long,Double>
{
    public Double put( Timestamp timestamp, double value)
    {
        // The timestamp becomes a key in epoch milliseconds.
        return put( timestamp.getTime(), value);
    }
    /**
     * @return a new series with the same keys and every value multiplied by factor
     */
    public TimeSeriesData times( double factor)
    {
        TimeSeriesData result = new TimeSeriesData();

        // Iteration follows key order. Points added meanwhile may or may not be included.
        for ( Map.Entry<Long,Double> entry : entrySet())
            result.put( entry.getKey(), entry.getValue() * factor);
        return result;
    }
    /**
     * @return a new series with the same keys, each value the slope per millisecond from the
     * previous point; the first key takes the slope of the first interval, a single point 0
     */
    public TimeSeriesData derivePower()
    {
        TimeSeriesData result = new TimeSeriesData();
        Map.Entry<Long,Double> previous = null;

        for ( Map.Entry<Long,Double> entry : entrySet())
        {
            if (previous != null)
            {
                // For example, (10 ms, 100) followed by (20 ms, 150) gives a slope of 50/10 = 5
                // per ms.
                double slope = (entry.getValue() - previous.getValue()) /
                               (entry.getKey() - previous.getKey());
                // The first slope is also given to the first key, so the result keeps every key of
                // the input.
                if (result.isEmpty())
                    result.put( previous.getKey(), slope);
                result.put( entry.getKey(), slope);
            }
            previous = entry;
        }
        // A single point gets slope 0, and an empty series stays empty.
        if (previous != null && result.isEmpty())
            result.put( previous.getKey(), 0d);
        return result;
    }
}
