/*
 * Runs the TestRegression program on data files written to a temporary folder and checks what it
 * prints. run writes the text to a file, redirects either System.out or System.err into a buffer,
 * calls main with the file's path and restores both streams. Each test then reads whichever stream
 * it chose.
 */
package os.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program TestRegression, and Regression behind it.
 */
public class RegressionTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String run( String data, boolean stderr)
    throws Exception
    {
        File file = tmp.newFile();
        Files.write( file.toPath(), data.getBytes());
        // Both original streams are saved and both are restored in finally, even though only one
        // is replaced. This way a failing main cannot leave later tests printing into the buffer.
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer before it is read.
        PrintStream capture = new PrintStream( bytes, true);
        if (stderr)
            System.setErr( capture);
        else
            System.setOut( capture);
        try
        {
            TestRegression.main( new String[] { file.getPath() });
        }
        finally
        {
            System.setOut( oldOut);
            System.setErr( oldErr);
        }
        return bytes.toString();
    }

    @Test(timeout = 20000)
    public void programPrintsSolutionAndCorrelation()
    throws Exception
    {
        // 2 variables, 6 points, y about 2*x1 + 3*x2 (the README sample)
        String out = run( "// vars, points, rows of x1 x2 y\n2 6\n1 1 5.1\n1 2 7.9\n2 1 7.0\n"
                          + "2 3 13.1\n3 2 12.0\n4 1 10.9\n", false);
        // Both coefficients and the correlation come from one match, so they must appear in this
        // order in the output.
        Matcher m = Pattern.compile( "Solution=\\s+(\\S+)\\s+(\\S+)\\s+correlation=(\\S+)").matcher( out);
        assertTrue( out, m.find());
        // least squares and Pearson correlation of Y with the fit, as numpy computes them
        assertEquals( 1.97644788, Double.parseDouble( m.group( 1)), 1e-8);
        assertEquals( 3.02972973, Double.parseDouble( m.group( 2)), 1e-8);
        assertEquals( 0.99967290, Double.parseDouble( m.group( 3)), 1e-8);
    }

    @Test(timeout = 20000)
    public void unsolvableDataIsReported()
    throws Exception
    {
        // Three variables with only two data points must be rejected on standard error with a
        // message about the point count.
        String err = run( "3 2\n1 2 3 4\n5 6 7 8\n", true);
        assertTrue( err, err.contains( "The second number in the data file should be the number of data points"));

        // x2 = 2 * x1: singular
        String out = run( "2 3\n1 2 1\n2 4 2\n3 6 4\n", false);
        // The dependent columns are reported on standard output, not standard error, and without
        // any partial Solution line.
        assertTrue( out, out.contains( "cannot be solved by regression"));
        assertFalse( out, out.contains( "Solution"));
    }
}
