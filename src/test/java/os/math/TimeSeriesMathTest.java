/*
 * Exercises TimeSeriesData together with BilinearExpansion, MonotonicCubicInterpolation and
 * TimeSeriesUtil on small hand-built series. The series helper places value i at time 10*i, so
 * expected strings read as time=value maps. Other tests build interpolations directly from x and y
 * arrays. A text round trip goes through a file in a temporary folder.
 */
package os.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TimeSeriesData with BilinearExpansion, MonotonicCubicInterpolation and TimeSeriesUtil.
 */
public class TimeSeriesMathTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts the points in from the last to the first. The ascending keys in the expected strings
     * therefore show that TimeSeriesData orders points by time, not by insertion.
     */
    private static TimeSeriesData series( double... values)
    {
        TimeSeriesData ts = new TimeSeriesData();
        for ( int i = values.length - 1; i >= 0; i--)
            ts.put( 10L * i, values[i]);
        return ts;
    }

    @Test(timeout = 20000)
    public void bilinearExpansionRestoresPeak()
    {
        // y = x up to 10, then y = 30 - x from 20: the lines meet at (15, 15)
        TimeSeriesData expanded = new BilinearExpansion( series( 0, 10, 10, 0)).expand();
        // The added point lies between the two middle samples, and its value of 15.0 is above both
        // neighbours. This is how a peak lost between samples is restored.
        assertEquals( "{0=0.0, 10=10.0, 15=15.0, 20=10.0, 30=0.0}", expanded.toString());
        // evenly sloped points make parallel lines: no crossing, and no point is dropped
        assertEquals( "{0=0.0, 10=1.0, 20=2.0, 30=3.0, 40=4.0}",
                      new BilinearExpansion( series( 0, 1, 2, 3, 4)).expand().toString());

        // With three points the expansion still returns a distinct object, and that object
        // compares equal to its input.
        TimeSeriesData few = series( 1, 2, 3);
        TimeSeriesData copy = new BilinearExpansion( few).expand();
        assertNotSame( few, copy);
        assertEquals( few, copy);
    }

    @Test(timeout = 20000)
    public void derivePowerEdges()
    {
        // Worked number: points 1, 6 and -4 sit 10 apart. So (6-1)/10 = 0.5 at time 10 and
        // (-4-6)/10 = -1.0 at time 20, and the first point repeats the first slope, 0.5.
        assertEquals( "{0=0.5, 10=0.5, 20=-1.0}", series( 1, 6, -4).derivePower().toString());
        // A single point has no interval, so its power is 0. An empty series gives an empty
        // result.
        assertEquals( "{0=0.0}", series( 7).derivePower().toString());
        assertTrue( new TimeSeriesData().derivePower().isEmpty());
        // times scales each value: 1 and -3 doubled give 2 and -6.
        assertEquals( "{0=2.0, 10=-6.0}", series( 1, -3).times( 2).toString());
    }

    @Test(timeout = 20000)
    public void interpolationOverTimeSeries()
    {
        // The helper gives x values 0, 10, 20, 30 with y values 1, 2, 4, 8. Interpolating at the
        // node 20 returns exactly 4, and a point between 20 and 30 must stay strictly between 4
        // and 8.
        MonotonicCubicInterpolation mci = MonotonicCubicInterpolation.create( series( 1, 2, 4, 8));
        assertTrue( mci.isStrictlyIncreasing());
        assertEquals( 4, mci.interpolate( 20), 0);
        double mid = mci.interpolate( 25);
        assertTrue( "" + mid, mid > 4 && mid < 8);
    }

    @Test(timeout = 20000)
    public void monotoneFlags()
    {
        MonotonicCubicInterpolation up = MonotonicCubicInterpolation.create(
            new double[] { 0, 1, 2, 3 }, new double[] { 1, 2, 2, 3 });
        assertTrue( up.isMonotonic() && up.isIncreasing());
        // The repeated 2 makes the data non-decreasing but not strictly increasing, so only the
        // non-strict flags hold.
        assertFalse( up.isStrictlyMonotonic() || up.isStrictlyIncreasing() || up.isDecreasing());

        MonotonicCubicInterpolation down = MonotonicCubicInterpolation.create(
            new double[] { 0, 1, 2 }, new double[] { 3, 2, 1 });
        assertTrue( down.isStrictlyMonotonic() && down.isStrictlyDecreasing() && down.isDecreasing());
        assertFalse( down.isIncreasing());

        MonotonicCubicInterpolation zigzag = MonotonicCubicInterpolation.create(
            new double[] { 0, 1, 2 }, new double[] { 1, 3, 2 });
        assertFalse( zigzag.isMonotonic() || zigzag.isIncreasing() || zigzag.isDecreasing());

        // a constant series counts as not monotone
        MonotonicCubicInterpolation flat = MonotonicCubicInterpolation.create(
            new double[] { 0, 1, 2 }, new double[] { 5, 5, 5 });
        assertFalse( flat.isMonotonic() || flat.isIncreasing() || flat.isDecreasing());
    }

    @Test(timeout = 20000)
    public void nodesAreHitAndMonotoneDataStaysMonotone()
    {
        double[] x = { 0, 1, 3, 4, 7 };
        double[] y = { 0, 0.1, 5, 5.2, 20 };
        MonotonicCubicInterpolation mci = MonotonicCubicInterpolation.create( x, y);
        for ( int i = 0; i < x.length; i++)
            assertEquals( y[i], mci.interpolate( x[i]), 1e-12);
        // smackOn is true for x values that are nodes and false for 2.5, which lies between the
        // nodes 1 and 3.
        assertTrue( mci.smackOn( 3) && mci.smackOn( 0) && mci.smackOn( 7));
        assertFalse( mci.smackOn( 2.5));

        double last = mci.interpolate( 0);
        // Steps by 0.05 across the whole range and requires each value to be no lower than the
        // previous one, allowing 1e-12 for rounding. Nearly flat intervals next to steep ones are
        // where a cubic curve could overshoot.
        for ( double xi = 0.05; xi <= 7; xi += 0.05)
        {
            double yi = mci.interpolate( xi);
            assertTrue( xi + ": " + yi + " < " + last, yi >= last - 1e-12);
            last = yi;
        }
    }

    @Test(timeout = 20000)
    public void interpolationErrors()
    {
        MonotonicCubicInterpolation mci = MonotonicCubicInterpolation.create(
            new double[] { 0, 1, 2 }, new double[] { 0, 1, 4 });
        // Values just 0.001 past either end must be refused with a message naming the range, so no
        // extrapolation takes place.
        for ( double out : new double[] { -0.001, 2.001 })
        {
            try
            {
                mci.interpolate( out);
                fail( "outside the range: " + out);
            }
            catch ( IllegalArgumentException expected)
            {
                assertTrue( expected.getMessage().contains( "outside the range"));
            }
        }
        // Arrays of unequal length, and a pair with only two points each, are both refused with
        // IllegalArgumentException.
        double[][][] bad = { { { 0, 1, 2 }, { 0, 1 } }, { { 0, 1 }, { 0, 1 } } };
        for ( double[][] b : bad)
        {
            try
            {
                MonotonicCubicInterpolation.create( b[0], b[1]);
                fail( "accepted " + b[0].length + " x and " + b[1].length + " y");
            }
            catch ( IllegalArgumentException expected)
            {
            }
        }
    }

    @Test(timeout = 20000)
    public void textEntryRoundTrip()
    throws Exception
    {
        // Includes the epoch itself, a negative timestamp and the largest double. Since the value
        // check uses a tolerance of 0, the text form must keep the sign and the exact value.
        long[] times = { 1704067200000L, 0, -5 };
        double[] values = { 123.456, -0.5, Double.MAX_VALUE };
        File file = tmp.newFile( "series.txt");
        try (FileWriter w = new FileWriter( file))
        {
            for ( int i = 0; i < times.length; i++)
            {
                String line = TimeSeriesUtil.toExternalDataString( times[i], values[i]);
                TimeSeriesUtil.Entry e = TimeSeriesUtil.getEntry( line);
                assertEquals( times[i], e.getTimestamp().getTime());
                assertEquals( values[i], e.getValue(), 0);
                // Lines are written back to back with nothing added. For getEntryList to read
                // three entries, each string from toExternalDataString must therefore carry its
                // own line separator.
                w.write( line);
            }
        }
        List<TimeSeriesUtil.Entry> entries = TimeSeriesUtil.getEntryList( file.getPath());
        assertEquals( times.length, entries.size());
        assertEquals( -5, entries.get( 2).getTimestamp().getTime());
        assertEquals( -0.5, entries.get( 1).getValue(), 0);
        // A path that does not exist yields null, not an empty list or an exception.
        assertNull( TimeSeriesUtil.getEntryList( new File( tmp.getRoot(), "missing").getPath()));
    }
}
