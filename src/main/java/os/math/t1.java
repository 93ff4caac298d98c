/*
 * Experiments with Jama matrices built from sample series. createToeplitzMatrix lays a series out
 * as a Toeplitz matrix. klTransform centres a matrix row by row, multiplies the centred data by
 * its transpose, takes the eigen decomposition of that product and projects the data onto its
 * eigenvectors. main runs only pca, which applies this to the nine values in full_vals; execute
 * instead prints the eigen decomposition of a matrix built from vals. Intermediate matrices are
 * printed to standard output along the way.
 */
package os.math;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

class t1
{
    /**
     * The same 19 numbers that open zfull_vals.
     */
    double vals[] =
    {
        335.6,245.3,226,318.5,450.8,508.6,445.7,445.1,472.6,376,
        319.4,352.2,408.5,314.5,262,287.8,320.3,265.1,224.7
    };
	double full_vals[] =
	{1.1,0.9,1.6,2.2,1.6,2.9,2.7,2.4,3.0};
	double zfull_vals[] = {335.6, 245.3, 226, 318.5, 450.8, 508.6, 445.7, 445.1, 472.6, 376, 319.4, 352.2, 408.5, 314.5, 262, 287.8,
		320.3, 265.1, 224.7, 248, 304.9, 266.3, 276.5, 300.9, 415.6, 341.5, 289.8, 342.1, 465.5, 488.6, 483.2, 566.2,
		636.8, 511, 442.7, 456.7, 478.1, 378.1, 334.6, 360.3, 424.7, 336.5, 328.9, 417.2, 493.4, 457.2, 477.5, 571.5,
		847.1, 584.4, 514.2, 503.4, 501.7, 402, 373, 376.7, 405.7, 340.3, 341, 352.3, 366, 312.7, 336.7, 549, 632, 577, 574.7,
		612.7, 651.7, 584.7, 577.3, 591.7, 632.3, 562.7, 581.7, 608.7, 662.3, 614.3, 639.3, 643.3, 761.7, 789.7, 887.6,
		956.2};
 	/**
 	 * Symmetric, with eigenvalues 3 and 1.
 	 */
 	private double[][] ex1 =
	{
		{2,1},
		{1,2}
	};
 	/**
 	 * Trace -1 and determinant -2, so its eigenvalues are 1 and -2.
 	 */
 	private double[][] ex2 =
	{
		{10,-18},
		{6,-11}
	};
 	private double[][] ex3 =
	{
		{1,-0.3649,0.5883},
		{-0.3649,1,-0.0384},
		{0.5883,-0.0384,1}
	};

    private enum Type
    {
        Triangle,
        Symmetrical,
        Circulant
    }
    
    /**
     * Fills the lower triangle with v[i-j], then completes the matrix by type. For a, b, c:
     * Triangle gives rows (a,0,0), (b,a,0), (c,b,a), relying on the new Matrix starting as zeros.
     * Symmetrical gives (a,b,c), (b,a,b), (c,b,a). Circulant gives (a,c,b), (b,a,c), (c,b,a).
     */
    private Matrix createToeplitzMatrix( double[] v, Type type)
    {
        int  n   = v.length;
        Matrix tm  = new Matrix( n, n);
        double[][] arr = tm.getArray();

        for ( int i = 0; i < v.length; i++)
		{
            for ( int j = 0; j <= i; j++)
			{
                int index = i - j;
                System.out.println( "index=" + index + " " + (n-index));
                arr[i][j] = v[i - j];
                switch ( type)
                {
                    case Symmetrical:
                        arr[j][i] = v[i - j];
                        break;
                        
                    case Circulant:
                        // The diagonal is skipped because index 0 would ask for v[n], one past the
                        // end.
                        if (j != i)
                            arr[j][i] = v[n - index];
                        break;
                        
                    default:
                        break;
                }
			}
		}
        return tm;
    }
    /**
     * Divides the sum of v[i-k]*v[i-l] over i below n by n-1; every index i-k and i-l must fall
     * inside v.
     */
    private double laggedCovar( int k, int l, int n, double v[])
    {
        double factor = 1d / (n - 1d);
        double sum    = 0;

        for ( int i = 0; i < n; i++)
            sum += (v[i - k] * v[i - l]);
        return (sum * factor);
    }
    
    private Matrix klTransform( Matrix x)
    {
	    // setup
	    int nFeature = x.getColumnDimension();
	    // get the mean of the data
	    Matrix mean = getMean( x);
	    mean.print( mean.getRowDimension(), 2);
	    
	    // remove the mean from the data
	    Matrix ones = new Matrix( 1, nFeature, 1d);
	    // mean is m by 1 and ones is 1 by nFeature, so their product repeats each row mean across
	    // its row, matching the shape of x.
	    Matrix xm = x.minus( mean.times( ones));
	    xm.print( xm.getRowDimension(), 2);
	    
	    // get the covariance
	    Matrix cov = xm.times( xm.transpose());
	    // The cov product is m by m and not divided by the sample count; that scale changes the
	    // eigenvalues but not the eigenvectors.
	    cov.print( cov.getRowDimension(), 2);
	    
	    // get the eigenvalues and vectors
	    EigenvalueDecomposition eig = cov.eig();
        Matrix eigenValues = eig.getD();
        eigenValues.print( eigenValues.getRowDimension(), 2);
	    Matrix eigenVectors = eig.getV();
	    eigenVectors.print( eigenVectors.getRowDimension(), 2);

	    // get the actual linear combination of original feature space
	    // y = eigenVectors(T) * x
	    Matrix pc = (eigenVectors.transpose().times( xm));
	    // Row r of pc is the centred data projected onto eigenvector r, which is column r of V.
	    return pc;
    }

    /**
     * Each row is one variable and each column one sample, so row (1,2,3) gives 2.
     */
    private Matrix getMean( Matrix x)
    {
		int n = x.getColumnDimension();
		int m = x.getRowDimension();

		Matrix mean = new Matrix( new double[m][1]);

		// one mean per row
		for ( int i = 0; i < m; i++)
		{
			double avg = 0;
			for ( int j = 0; j < n; j++)
				avg += x.get( i, j);
			mean.set( i, 0, avg / n);
		}
		return mean;
    }
	private Matrix M =
    new Matrix(
        new double[][]
        {
            { 4.0, 3.0, 0.6  },
            { 4.2, 2.1, 0.59 },
            { 3.9, 2.0, 0.58 },
            { 4.3, 2.1, 0.62 },
            { 4.1, 2.2, 0.63 }
        }
        );
    private Matrix cov( Matrix x)
    {
        // get the mean of the data
        Matrix mean = getMean( x);
        mean.print( mean.getRowDimension(), 2);
        
        return mean;
    }
    private void pca()
    throws Exception
    {
        Matrix tm = createToeplitzMatrix( full_vals, Type.Triangle);
        klTransform( tm);
    }
    private void execute()
    throws Exception
    {
        // The matrix is lower triangular, so its eigenvalues are its diagonal entries, and all 19
        // equal vals[0], 335.6.
        Matrix a = createToeplitzMatrix( vals, Type.Triangle);
        System.out.println( "a=");
        a.print(10, 4);
        EigenvalueDecomposition eig = a.eig();
        Matrix d = eig.getD();
        System.out.println( "d=");
        d.print(10, 4);
        Matrix v = eig.getV();
        System.out.println( "v=");
        v.print(10, 4);
    }
    public static void main( String... av)
    throws Exception
    {
        new t1().pca();
    }
}
