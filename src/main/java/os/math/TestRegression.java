/*
 * Reads a numeric data file, runs a linear regression on it and prints the inputs and results.
 * main takes one file name and passes it to testRegression, which calls readData to fill the
 * fields X, Y and A through the inner FileInput tokenizer. X is flattened row by row, so row i,
 * column j is X[i * numVariables + j]. After Regression.linearRegression returns true, the method
 * prints A and correlation[0].
 */
package os.math;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StreamTokenizer;

/**
 * This class implements an example of using the regression function
 */
public class TestRegression {

    int numData,
            numVariables;
    public double[] X, Y, A;

    /**
     * The file holds the variable count, then the data point count, then for each point its nn x
     * values followed by its y. Returns nn on success and -1 on a bad header; a file that ends
     * early makes readDouble throw. For example, a header of 2 and 3 means three rows of three
     * numbers, so X has length 6.
     */
    public int readData(String filename) throws Exception {
        FileInput input = new FileInput(filename);

        double rValue = input.readDouble();
        // The cast truncates, so a count written as 2.7 reads as 2.
        int nn = (int) rValue;

        if (nn <= 0) {
            System.err.println(" The first number in the data file should "
                    + "be the number of variables ");
            input.close();
            return -1;
        }

        numVariables = nn;

        rValue = input.readDouble();
        int mm = (int) rValue;

        // Fewer points than variables is refused before any arrays are allocated.
        if (mm < nn) {
            System.err.println(" The second number in the data file should be "
                    + "the number of data points.  The number of data should be"
                    + " >= number of variables ");
            input.close();
            return -1;
        }

        numData = mm;

        X = new double[mm * nn];
        Y = new double[mm];
        A = new double[nn];

        for (int i = 0; i < mm; i++) {
            for (int j = 0; j < nn; j++) {
                X[i * nn + j] = input.readDouble();
            }
            Y[i] = input.readDouble();
        }

        input.close();
        return (nn);
    }

    public void testRegression(String filename) throws Exception {
        int status = readData(filename);

        if (status <= 0) {
            return;
        }

        printMatrix("X matrix", numData, numVariables, X);
        printMatrix("Y matrix", numData, 1, Y);

        // A one-element array lets the regression call hand the correlation back to this method.
        double[] correlation = new double[1];

        long startTime = System.currentTimeMillis();
        boolean result = Regression.linearRegression(numData, numVariables, X, Y, A, correlation);
        if (!result) {
            System.out.println("  The given set of data cannot be solved by regression. ");
            return;
        }
        long endTime = System.currentTimeMillis();
        // Integer division floors, so a run shorter than one second prints 0.
        long totalTime = (endTime - startTime) / 1000;
        System.out.println(totalTime + " Seconds");

        System.out.println("Solution=\n");
        for (int i = 0; i < A.length; i++) {
            System.out.println("\t" + A[i]);
        }

        System.out.println("correlation=" + correlation[0]);

    }

    /**
     * The parameter A shadows the field; an m by n matrix is read row by row at A[i * n + j].
     */
    static void printMatrix(String name, int m, int n, double[] A) {
        System.out.println(name);
        for (int i = 0; i < m; i++) {
            for (int j = 0; j < n; j++) {
                System.out.print("\t" + A[i * n + j]);
            }
            System.out.println("");
        }
        System.out.println("");
    }

    public static void main(String[] args)
            throws Exception {

        if (args.length != 1) {
            System.out.println("You need to specify the name of the datafile at the command line ");
            return;
        }

        TestRegression solver = new TestRegression();
        solver.testRegression(args[0]);
    }

    class FileInput {

        private BufferedReader bin;
        public StreamTokenizer tokenizer = null;

        public FileInput(String filename) throws Exception {
            bin = new BufferedReader(new FileReader(filename));
            tokenizer = new StreamTokenizer(bin);
            // The underscore becomes a word character, so a name containing it is one word token,
            // and readDouble rejects it.
            tokenizer.wordChars('_', '_');
            tokenizer.slashStarComments(true);
            tokenizer.slashSlashComments(true);
            tokenizer.parseNumbers();
        }

        /* Read the next token as a number */
        public double readDouble() throws Exception {
            double val = 0;

            if (tokenizer == null) {
                throw new Exception("File has not been opened for reading.");
            }

            // End of file is checked before the type switch so that running out of data gives its
            // own message.
            if (tokenizer.nextToken() == StreamTokenizer.TT_EOF) {
                throw new Exception("End of file reached");
            }

            switch (tokenizer.ttype) {
                case StreamTokenizer.TT_NUMBER:
                    val = tokenizer.nval;
                    break;
                default:
                    throw new Exception("Wrong data type found in data file.  Number expected.");
            }
            return val;
        }

        /*  Close the file being read */
        public void close() throws Exception {
            bin.close();
            // Clearing the tokenizer makes any later readDouble throw the "not been opened"
            // exception.
            bin = null;
            tokenizer = null;
        }
    } // end of class
}
