package os.math;

import Jama.Matrix;

/**
 * Least-squares regression.
 */
public class Regression
{
    /**
     * Fits Y = X * A in the least-squares sense.
     *
     * @param numData the number of data points (rows of X)
     * @param numVariables the number of variables (columns of X)
     * @param X the data, row-major: X[i*numVariables + j] is variable j of point i
     * @param Y the response of each point
     * @param A receives the numVariables coefficients
     * @param correlation receives in [0] the correlation coefficient between Y and X * A
     * @return false when the data cannot be solved (fewer points than variables, or singular)
     */
    public static boolean linearRegression( int numData, int numVariables, double[] X, double[] Y,
                                            double[] A, double[] correlation)
    {
        Matrix x = new Matrix( numData, numVariables);
        // Column-packed, so Y becomes a numData x 1 column.
        Matrix y = new Matrix( Y, numData);

        for ( int i = 0; i < numData; i++)
            for ( int j = 0; j < numVariables; j++)
                x.set( i, j, X[i * numVariables + j]);

        // The rank is checked before solve, so unsolvable data returns false instead of throwing.
        if (numData < numVariables || x.rank() < numVariables)
            return false;

        // With at least as many points as variables and full rank, Jama's solve gives the
        // least-squares A.
        Matrix a = x.solve( y);
        for ( int j = 0; j < numVariables; j++)
            A[j] = a.get( j, 0);

        double[] fitted = x.times( a).getColumnPackedCopy();
        double meanY = 0, meanF = 0;
        for ( int i = 0; i < numData; i++)
        {
            // Each term is divided by numData, so the sums are already means.
            meanY += Y[i] / numData;
            meanF += fitted[i] / numData;
        }
        double syf = 0, syy = 0, sff = 0;
        for ( int i = 0; i < numData; i++)
        {
            double dy = Y[i] - meanY;
            double df = fitted[i] - meanF;
            syf += dy * df;
            syy += dy * dy;
            sff += df * df;
        }
        // This is NaN when Y or the fitted values are constant, because syy or sff is then 0.
        correlation[0] = syf / Math.sqrt( syy * sff);
        return true;
    }
}
