/*
 * Runs t1.main with System.out captured and splits the printed text into blocks of number rows
 * separated by blank lines. It then checks the fourth and fifth blocks as an eigen decomposition
 * of the third. The diagonal of D must match the expected values and everything off it must be
 * near zero. Each column of V must have unit length, and the eigenvalues must add up to the
 * covariance trace.
 */
package os.math;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The program t1 prints the principal components of its sample Toeplitz matrix.
 */
public class t1Test
{
    @Test(timeout = 20000)
    public void printsEigenDecomposition()
    throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes, true));
        try
        {
            t1.main();
        }
        finally
        {
            System.setOut( old);
        }
        // matrices are printed as blocks of rows: mean, centred data, covariance, D, V
        List<double[][]> blocks = new ArrayList<>();
        List<double[]> rows = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so a blank line at the very end still closes
        // the last block.
        for ( String line : bytes.toString().split( "\n", -1))
        {
            // Lines starting with index= hold no matrix rows and are skipped without closing a
            // block.
            if (line.startsWith( "index="))
                continue;
            if (line.trim().isEmpty())
            {
                if (!rows.isEmpty())
                    blocks.add( rows.toArray( new double[0][]));
                rows.clear();
                continue;
            }
            String[] cells = line.trim().split( "\\s+");
            double[] row = new double[cells.length];
            for ( int i = 0; i < cells.length; i++)
                row[i] = Double.parseDouble( cells[i]);
            rows.add( row);
        }
        assertEquals( 5, blocks.size());
        double[][] cov = blocks.get( 2), d = blocks.get( 3), v = blocks.get( 4);
        double[] expected = { 0, 0.12, 0.18, 0.26, 0.54, 2.11, 2.53, 3.22, 37.83 };
        double trace = 0, eigenSum = 0;
        // A 9 by 9 matrix is assumed, matching the length of expected.
        for ( int i = 0; i < 9; i++)
        {
            for ( int j = 0; j < 9; j++)
                if (i != j)
                    assertEquals( 0, d[i][j], 0.001);
            assertEquals( expected[i], d[i][i], 0.001);
            trace += cov[i][i];
            eigenSum += d[i][i];
            double norm = 0;
            for ( int j = 0; j < 9; j++)
                norm += v[j][i] * v[j][i];
            // eigenvectors have unit length, up to the printed rounding
            assertEquals( 1, norm, 0.05);
        }
        // The eigenvalues of a matrix sum to its trace. The expected values add up to 46.79, so
        // the covariance diagonal must too, within 0.05 for printed rounding.
        assertEquals( trace, eigenSum, 0.05);
    }
}
