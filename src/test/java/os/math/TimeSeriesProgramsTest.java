/*
 * Runs the main methods of TimeSeriesDump and TimeSeriesScaler on a five-point series spaced one
 * minute apart and checks what they print and write. captureOut swaps System.out for a buffer
 * around a Runnable. dump and runScaler wrap each main so that checked exceptions leave the lambda
 * as RuntimeException. writeText writes the series as text, the dump test also writes it in a
 * binary layout, and both files must dump identically.
 */
package os.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The programs TimeSeriesDump and TimeSeriesScaler run on small series files.
 */
public class TimeSeriesProgramsTest
{
    /**
     * Start time of the series; each following point is 60000 ms later.
     */
    private static final long T0 = 1704067200000L;
    /**
     * The fourth value repeats the third, so one interval has a slope of zero.
     */
    private static final double[] VALUES = { 100, 110, 125, 125, 140 };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static String captureOut( Runnable r)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes, true));
        try
        {
            r.run();
        }
        finally
        {
            System.setOut( old);
        }
        return bytes.toString();
    }
    private static void writeText( File file)
    throws Exception
    {
        try (FileWriter w = new FileWriter( file))
        {
            for ( int i = 0; i < VALUES.length; i++)
                w.write( TimeSeriesUtil.toExternalDataString( T0 + 60000L * i, VALUES[i]));
        }
    }
    private static String dump( File file)
    {
        return captureOut( () -> {
            try
            {
                TimeSeriesDump.main( file.getPath());
            }
            catch ( Exception e)
            {
                throw new RuntimeException( e);
            }
        });
    }

    @Test(timeout = 20000)
    public void dumpPrintsPointsWithPowerFromTextAndBinaryFiles()
    throws Exception
    {
        File txt = tmp.newFile( "series.txt");
        writeText( txt);
        File bin = tmp.newFile( "series.bin");
        try (DataOutputStream out = new DataOutputStream( new FileOutputStream( bin)))
        {
            // Binary layout written by this test: a UTF name, the point count, then a long time
            // and a double value for each point.
            out.writeUTF( "energy");
            out.writeInt( VALUES.length);
            for ( int i = 0; i < VALUES.length; i++)
            {
                out.writeLong( T0 + 60000L * i);
                out.writeDouble( VALUES[i]);
            }
        }

        String text = dump( txt);
        String[] lines = text.trim().split( "\n");
        // power is the slope per second; the first point takes the first interval's slope
        String[] power = { "0.166667", "0.166667", "0.250000", "0.000000", "0.250000" };
        assertEquals( VALUES.length, lines.length);
        for ( int i = 0; i < lines.length; i++)
        {
            String[] cols = lines[i].split( " ");
            assertEquals( String.valueOf( T0 + 60000L * i), cols[0]);
            assertEquals( String.format( "%f", VALUES[i]), cols[1]);
            // Power is the last column. Worked number: 110 - 100 over 60 s is 0.166667, 125 - 110
            // over 60 s is 0.25, and the repeated 125 gives 0.
            assertEquals( power[i], cols[cols.length - 1]);
        }
        // Identical output shows that the dump reads the binary file to the same points as the
        // text file.
        assertEquals( text, dump( bin));
    }

    private static String runScaler( String... args)
    {
        return captureOut( () -> {
            try
            {
                TimeSeriesScaler.main( args);
            }
            catch ( Exception e)
            {
                throw new RuntimeException( e);
            }
        }).trim();
    }
    private static String values( File file)
    {
        List<Double> values = new ArrayList<>();
        for ( TimeSeriesUtil.Entry e : TimeSeriesUtil.getEntryList( file.getPath()))
            values.add( e.getValue());
        return values.toString();
    }

    @Test(timeout = 20000)
    public void scalerRescalesSeriesIntoTmp()
    throws Exception
    {
        // the scaler names its output /tmp/<7th path segment>: build /tmp/X/a/b/c/NAME
        File base = Files.createTempDirectory( Paths.get( "/tmp"), "scaler").toFile();
        // For this layout, counting the empty part before the leading slash, /tmp/X/a/b/c/NAME has
        // NAME as its seventh part, so the output lands at /tmp/NAME.
        File dir = new File( base, "a/b/c");
        dir.mkdirs();
        // The output path in /tmp is shared by everything that runs there, so nanoTime makes the
        // name unlikely to collide with an existing file.
        String name = "scaler-" + System.nanoTime() + ".txt";
        File in = new File( dir, name);
        File out = new File( "/tmp", name);
        File shallow = new File( base, name);
        try
        {
            writeText( in);
            // from the last point backwards, every step halved; prints last unscaled and scaled
            assertEquals( "100 120", runScaler( "0", in.getPath(), "0.5", "-1", "-1"));
            assertEquals( "[120.0, 125.0, 132.5, 132.5, 140.0]", values( out));

            // from a given timestamp backwards, later points untouched
            assertEquals( "100 75", runScaler( String.valueOf( T0 + 120000L), in.getPath(), "2"));
            assertEquals( "[75.0, 95.0, 125.0, 125.0, 140.0]", values( out));

            // given last unscaled/scaled values continue a previous run; "c" writes csv
            assertEquals( "100 180", runScaler( "0", in.getPath(), "0.5", "140", "200", "c"));
            assertEquals( List.of( T0 + ",180", (T0 + 60000L) + ",185", (T0 + 120000L) + ",192",
                                   (T0 + 180000L) + ",192", (T0 + 240000L) + ",200"),
                          Files.readAllLines( out.toPath()));

            // 42 matches no point's timestamp, so the scaler prints an error line instead of
            // scaling.
            assertTrue( runScaler( "42", in.getPath(), "2").startsWith( "error - timestamp not found"));

            // the start values may be left out; "s" writes one "time value" line per entry
            assertEquals( "100 120", runScaler( "0", in.getPath(), "0.5"));
            runScaler( "0", in.getPath(), "0.5", "-1", "-1", "s");
            List<String> lines = Files.readAllLines( out.toPath());
            assertEquals( 5, lines.size());
            // The "s" form writes the time, a space and the scaled value with one decimal.
            assertEquals( T0 + " 120.0", lines.get( 0));

            // a path of fewer than seven parts names the output after its last part
            writeText( shallow);
            // The previous output is removed first, so values(out) below can only read what this
            // run writes.
            out.delete();
            // shallow is /tmp/X/NAME, which has fewer than seven parts, yet the output is still
            // /tmp/NAME.
            assertEquals( "100 120", runScaler( "0", shallow.getPath(), "0.5", "-1", "-1"));
            assertEquals( "[120.0, 125.0, 132.5, 132.5, 140.0]", values( out));
        }
        finally
        {
            // Files are deleted before their directories, deepest first, because File.delete
            // removes only empty directories.
            out.delete();
            in.delete();
            shallow.delete();
            new File( base, "a/b/c").delete();
            new File( base, "a/b").delete();
            new File( base, "a").delete();
            base.delete();
        }
    }
}
