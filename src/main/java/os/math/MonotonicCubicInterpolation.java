package os.math;

import java.util.Map;

/**
 * <p>
 * Title: MonotonicCubicInterpolation</p>
 * <p>
 * Description: This implements the monotone cubic interpolation
 * described by Fritsch and Butland.
 */
public class MonotonicCubicInterpolation {

    /**
     * The number of data points
     */
    private final int nPoints;
    /**
     * The data points themselves
     */
    private final double[] x, y;
    /**
     * Estimated first derivatives at each data point
     */
    private final double[] dy;
    /**
     * Second derivates
     */
    private final double[] ddy;
    /**
     * We track the monotoness type of the data
     */
    private boolean strictlyMonotone, monotone,
            strictlyDecreasing, decreasing,
            strictlyIncreasing, increasing;

    /**
     * Private Constructur.
     * This private constructor just stores the data points and
     * calculates the derivative
     * @param x
     * @param y
     */
    private MonotonicCubicInterpolation(final double[] x, final double[] y) {
        // Validation happens before copying, so a bad call leaves no partly built object. Three
        // points are required because the midpoint derivative loop and the end formulas read
        // indices up to nPoints-1 together with their neighbours.
        this.nPoints = x.length;
        if (nPoints != y.length) {
            throw new IllegalArgumentException("Arrays x and y are of different length "
                    + nPoints + " " + y.length);
        }
        if (nPoints < 3) {
            throw new IllegalArgumentException("A minimum of three data points is needed");
        }
        this.x = new double[nPoints];
        this.y = new double[nPoints];
        // The inputs are copied, so later changes to the caller's arrays do not affect the curve.
        // The x values are never sorted or checked here, and both the binary searches and the
        // derivative formulas assume x is strictly ascending.
        System.arraycopy(x, 0, this.x, 0, nPoints);
        System.arraycopy(y, 0, this.y, 0, nPoints);        
        this.dy = new double[nPoints];
        this.ddy = new double[nPoints];
        determineMonotoness();
    }
    
    /**
     * Factory for MonotonicCubicInterpolation built from a time series.
     * @param series the data points, keyed by time
     * @return the interpolation over the series
     */
    public static MonotonicCubicInterpolation create(
            final TimeSeriesData series){
        
        int size = series.size();
        double[] x = new double[size];
        double[] y = new double[size];

        // map orders the dates for us so a simple iterator works
        int count = 0;
        for (Map.Entry<Long, Double> entry :  series.entrySet()){
            x[count] = entry.getKey();
            y[count] = entry.getValue();
            count++;
        }

        return new MonotonicCubicInterpolation(x, y);

    }
    
    /**
     * Factory for MonotonicCubicInterpolation built from raw arrays.
     * @param x
     * @param y
     * @return the interpolation over the data points
     */
    public static MonotonicCubicInterpolation create(
            final double[] x, final double[] y){
        return new MonotonicCubicInterpolation(x, y);
    }
    
    /**
     * Determines the monotoness property of the series
     */
    private void determineMonotoness() {

        boolean incr = true, decr = true, strict = true;

        double value1, value2;
        // Each adjacent pair clears at most one flag. For example, y = {1, 2, 2, 3} leaves incr
        // true, decr false and strict false.
        for (int i = 1; i < nPoints; i++) {
            value1 = y[i - 1];
            value2 = y[i];
            if (value1 > value2) {
                incr = false;
            } else if (value1 < value2) {
                decr = false;
            } else {
                strict = false;
            }
        }
        
        // we pre-set the values to be true and then set to false
        // if warranted by the data
        strictlyMonotone = true;
        monotone = true;
        strictlyIncreasing = true;
        increasing = true;
        strictlyDecreasing = true;
        decreasing = true;
        if (!strict) {
            strictlyMonotone = false;
            strictlyIncreasing = false;
            strictlyDecreasing = false;
        }
        
        // create field value just a binary bit field of decreasing / increasing
        int field = 0;
        // With both bits set, no step rose or fell, so the series is constant. That case is
        // treated as not monotone at all, which also skips the derivative adjustment.
        field |= incr ? 0b10 : 0;
        field |= decr ? 0b01 : 0;
        switch (field) {
            // neither
            case 0b00:
                strictlyMonotone = false;
                strictlyIncreasing = false;
                strictlyDecreasing = false;
                monotone = false;
                increasing = false;
                decreasing = false;
                break;
            // increasing
            case 0b10:
                decreasing = false;
                strictlyDecreasing = false;
                break;
            // decreasing
            case 0b01:
                increasing = false;
                strictlyIncreasing = false;
                break;
            // both, i.e. a constant series
            case 0b11:
                strictlyMonotone = false;
                strictlyIncreasing = false;
                strictlyDecreasing = false;
                monotone = false;
                increasing = false;
                decreasing = false;
                break;
            default:
        }
        
        // calculate 1st derivative
        calculateWeighted1stOrderDerivatives();
        
        // If monotone, then adjust derivatives to ensure monotoness
        if (monotone) {
            // This must run after the first derivatives exist and before the second derivatives,
            // because ddy is built from the adjusted dy.
            adjustDerivativesForMonotoness();
        }

        // calculate 2nd derivative
        calculateWeighted2stOrderDerivatives();
        
    

    }

    /**
     * Indicates whether the data points are monotonically decreasing
     *
     * @return True if decreasing, false otherwise
     */
    public boolean isDecreasing() {
        return decreasing;
    }

    /**
     * Indicates whether the data points are monotonically increasing
     *
     * @return True if increasing, false otherwise
     */
    public boolean isIncreasing() {
        return increasing;
    }

    /**
     * Indicates whether the data points are monotonic
     *
     * @return True if monotonic, false otherwise
     */
    public boolean isMonotonic() {
        return monotone;
    }

    /**
     * Indicates whether the data points are stritcly decreasing
     *
     * @return True if strictly decreasing, false otherwise
     */
    public boolean isStrictlyDecreasing() {
        return strictlyDecreasing;
    }

    /**
     * Indicates whether the data points are strictly increasing
     *
     * @return True if strictly increasing, false otherwise
     */
    public boolean isStrictlyIncreasing() {
        return strictlyIncreasing;
    }

    /**
     * Indicates whether the data points are strictly monotonic
     *
     * @return True if strictly monotonic, false otherwise
     */
    public boolean isStrictlyMonotonic() {
        return strictlyMonotone;
    }

    /**
     * Calculates the weighted 1st order derivatives with the width of each
     * segment used for the weighting
     */
    private void calculateWeighted1stOrderDerivatives() {
        
        // The first and last will be set using schemes at the endpoint
        // Then we will have to use fom second to next to last
        
        // begin point - at b/w 0 & 1
        dy[0] = (y[1] - y[0]) / (x[1] - x[0]);
        
        // end point - at b/w n-1 & n
        dy[nPoints-1] = (y[nPoints-2] - y[nPoints-1]) / (x[nPoints-2] - x[nPoints-1]);

        // mid points are 2 to n-1 or 1 to end-1
        for (int i = 2; i < nPoints; i++) {
            // the index shift is fun ->
            // i-1 is position of dy at mid point
            // i-2 & i is position of the end point values
            double w1 = 2.0;
            double w2 = 2.0;
            // Each interior slope is the average of the left secant and the secant spanning both
            // neighbours. For example, with x = {0, 1, 3} and y = {0, 1, 5}, the result is 1/2 +
            // 5/6 ≈ 1.333. Repeated x values make a divisor zero and produce an infinite or NaN
            // slope.
            dy[i-1] = ((y[i-1] - y[i-2]) / (w1*(x[i-1] - x[i-2]))) + ((y[i] - y[i-2]) / (w2*(x[i] - x[i-2])));
        }

    }
    
    /**
     * Calculates the weighted 2nd order derivatives with the width of each
     * segment used for the weighting
     */
    private void calculateWeighted2stOrderDerivatives() {
        
        // The first and last will be set using schemes at the endpoint
        // Then we will have to use fom second to next to last
        
        // begin point - at b/w 0 & 1
        ddy[0] = (dy[1] - dy[0]) / (x[1] - x[0]);
        
        // end point - at b/w n-1 & n
        ddy[nPoints-1] = (dy[nPoints-2] - dy[nPoints-1]) / (x[nPoints-2] - x[nPoints-1]);

        // mid points are 2 to n-1 or 1 to end-1
        for (int i = 2; i < nPoints; i++) {
            // the index shift is fun ->
            // i-1 is position of ddy at mid point
            // i-2 & i is position of the end point values
            double w1 = 2.0;
            double w2 = 2.0;
            // The same averaging scheme as for dy is applied to the derivatives, so ddy is only as
            // smooth as dy. Both endpoint entries use plain one-sided differences.
            ddy[i-1] = (dy[i-1] - dy[i-2]) / (w1*(x[i-1] - x[i-2])) + (dy[i] - dy[i-2]) / (w2*(x[i] - x[i-2]));
        }

    }

    /**
     * Applies Fritsch and Butland's algorithm for ensuring an
     * interpolated monotonic curve. For every interval, we calculate
     * alpha_k = dy_k-1 / delta_k and beta_k = dy_k / delta_k
     * where dy = derivative and delta_k as the slope for the k-th section.
     * If alpha_k^2 + beta_k^2 exceeds 9, both are scaled by
     * tau = 3 / sqrt(alpha_k^2 + beta_k^2) and the derivatives are updated:
     * dy_k-1 = tau * alpha_k * delta_k, dy_k = tau * beta_k * delta_k
     */
    private void adjustDerivativesForMonotoness() {
        // for i, the segment runs from i-1 to i
        for (int i = 1; i < nPoints; i++) {

            // This is the secant slope of segment i-1..i. A segment can rescale both of its end
            // derivatives, so a later segment sees dy[i-1] as already changed by the previous one.
            double delta_k = (y[i] - y[i - 1]) / (x[i] - x[i - 1]);

            // If this section is flat then set end slopes to 0
            if (Math.abs(delta_k) < 1E-14) {
                dy[i] = 0.0;
                dy[i - 1] = 0.0;
            } else {
                double alpha = dy[i-1] / delta_k;
                double beta = dy[i] / delta_k;
                double radius = alpha * alpha + beta * beta;
                // only need to readjust if circle got larger than 9
                if (radius > 9) {
                    // tau will be bounded by circle of 3 and 
                    // alpha, beta stretch directions to encapsulate
                    double tau = 3.0 / Math.sqrt(radius);
                    dy[i - 1] = tau * alpha * delta_k;
                    dy[i] = tau * beta * delta_k;
                }
            }
        }
    }

    /**
     * *
     * Return true if we directly smacked on a given node value
     * @param key
     * @return true if key equals one of the node abscissas
     */
    public boolean smackOn(double key) {

        int bt = -1; 
        int lo = 0; 
        // Here hi is the exclusive upper end of the search window, so every node is compared.
        int hi = nPoints;

        /*  Binary search part. */
        while (hi > lo) {
            bt = (lo + hi) / 2;
            if (key < x[bt])
                hi = bt;
            else if (key > x[bt])
                lo = bt+1;
            else 
                return true;
        }
       
       return false;
    }

    /**
     * Interpolates the y value for a given input
     * @param x the abcissa which wants its ordinate value
     * @return the value corresponding at x after interpolation
     * @throws IllegalArgumentException If x is outside the range of the set of
     * data points
     */
    public double interpolate(final double x) {
        return interpolate_for_y_and_dydx(x)[0];
    }

    /*	Interpolate()
     Interpolates for the y value at a position defined by the input x.

     In:
     xi : the input to interpolate.
     Out:
     yi[] list of values for double[] { y(x), dy/dx } corresponding to xi.
    
     This algorithm finds the interval where our interpolation x resides
     by bisecting.
    
     Returns the y_interp and dy/dx value at x.
     */
    public double[] interpolate_for_y_and_dydx(final double xi) {

        // Extrapolation is refused at either end, so only the closed interval from x[0] to
        // x[nPoints-1] is accepted. A NaN input passes both checks.
        if (xi < x[0]) {
            throw new IllegalArgumentException("x (" + xi + ") is outside the range of data points (" +
                    x[0] + " to " + x[nPoints - 1] + ")");
        }

        if (xi > x[nPoints - 1]) {
            throw new IllegalArgumentException("x (" + xi + ") is outside the range of data points (" +
                    x[0] + " to " + x[nPoints - 1] + ")");
        }

        int bt = -1; 
        int lo = 0; 
        int hi = nPoints - 1;
        
        /*  Binary search part. */
        while (hi > lo) {
            bt = (lo + hi) / 2;
            // serach bt the top or bottom part
            if (xi < x[bt])
                hi = bt;
            else if (xi > x[bt])
                lo = bt+1;
            // we came right on to the node
            else {
                // An exact node hit returns the stored y and dy without evaluating the cubic.
                double[] rvals = {y[bt], dy[bt]};
                return rvals;
            }
        }

        // step back to the lower node of the enclosing interval
        bt = lo - 1;

        double h = x[hi] - x[bt];
        double t = (xi - x[bt]) / h;
        // These are the cubic Hermite terms on [x[bt], x[hi]]. The derivative terms are
        // multiplied by h because the basis functions work in the unit variable t.
        double interp_y = y[bt] * H00(t) + dy[bt] * H10(t) * h + y[hi] * H01(t) + dy[hi] * H11(t) * h;
        // The dy/dx value comes from Hermite-interpolating dy with ddy as its slopes, not from
        // differentiating interp_y, so the two outputs need not agree exactly.
        double interp_dy = dy[bt] * H00(t) + ddy[bt] * H10(t) * h + dy[hi] * H01(t) + ddy[hi] * H11(t) * h;
        double[] rvals = {interp_y, interp_dy};
        return rvals;
    }

    /*
     Hermite basis function for cubic interpolant
     Used in interpolate function    
     */
    /**
     * *
     * This function, along with the three below, are used to implement
     * cubic hermite.  For the 0 ordinate
     * @return the basis value at t
     */
    private double H00(double t) {
        // At t = 0 this basis gives 1, and at t = 1 it gives 0. H01 is its complement, so H00 +
        // H01 = 1 for every t.
        return 2.0 * t * t * t - 3.0 * t * t + 1;
    }

    private double H10(double t) {
        return t * t * t - 2.0 * t * t + t;
    }

    private double H01(double t) {
        return -2.0 * t * t * t + 3.0 * t * t;
    }

    private double H11(double t) {
        return t * t * t - t * t;
    }

    /**
     * *
     * Show a text representation of the curve
     * @return the monotoness flags followed by one line per data point
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("m: ");
        if (strictlyMonotone) {
            sb.append("strictly ");
        }
        if (monotone) {
            sb.append("monotone ");
        } else {
            sb.append("dynamic ");
        }
        sb.append("i: ");
        if (strictlyIncreasing) {
            sb.append("strictly ");
        }
        if (increasing) {
            sb.append("increasing ");
        }
        sb.append("d: ");
        if (strictlyDecreasing) {
            sb.append("strictly ");
        }
        if (decreasing) {
            sb.append("decreasing ");
        }
        sb.append("\n");
        for (int i = 0; i < nPoints; i++) {
            sb.append(i).append(": ")
                    .append(x[i]).append(" ")
                    .append(y[i]).append(" ")
                    .append(dy[i]).append(" ")
                    .append(ddy[i]).append("\n");
        }


        return sb.toString();
    }


}
