package os.math;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of named time series, kept in the order they were first put.
 */
public class TimeSeriesDataSet
{
    private final Map<String,TimeSeriesData> series = new LinkedHashMap<>();

    public synchronized TimeSeriesData put( String name, TimeSeriesData data)
    {
        // Putting an existing name replaces its series, keeps its position, and returns the old
        // one; otherwise it returns null.
        return series.put( name, data);
    }
    public synchronized TimeSeriesData get( String name)
    {
        return series.get( name);
    }
    /**
     * @return a copy of the names, in the order they were first put
     */
    public synchronized List<String> names()
    {
        // The copy can be iterated without holding the lock.
        return new ArrayList<>( series.keySet());
    }
}
