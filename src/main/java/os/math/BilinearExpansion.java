package os.math;

import java.util.Iterator;
import java.util.Map;

/**
 * Expand a TimeSeriesData using bilinear expansion.
 * The last point is guaranteed to be the final point in the
 * un-expanded TimeSeriesData, but all others may differ.
 */
public class BilinearExpansion {

    /**
     * The un-expanded TimeSeriesData.
     */
    private final TimeSeriesData ts;

    /**
     * Constructor.
     *
     * @param ts the un-expanded time series data
     */
    public BilinearExpansion(TimeSeriesData ts) {
        this.ts = ts;
    }

    /**
     * Expand and return the TimeSeriesData.
     *
     * @return the expanded data
     */
    public TimeSeriesData expand() {
        TimeSeriesData expanded = new TimeSeriesData();

        int len = ts.size();
        // too few points
        if (len < 4)
            return (TimeSeriesData)ts.clone();

        Iterator<Map.Entry<Long, Double>> it = ts.entrySet().iterator();
        TimeSeriesPoint[] points = new TimeSeriesPoint[4];

        // first and last points are the same
        points[1] = new TimeSeriesPoint(it.next());
        points[2] = new TimeSeriesPoint(it.next());
        points[3] = new TimeSeriesPoint(it.next());
        // The first two entries are always kept unchanged.
        expanded.put(points[1].getKey(), points[1].getValue());
        expanded.put(points[2].getKey(), points[2].getValue());

        // loop through all values - all but 4th point must be to either side
        TimeSeriesPoint intersect = null;
        while (it.hasNext()) {
            if (intersect == null) {
                // The window slides left by one, so points[0] is the oldest point. On the first
                // pass, this fills points[0] with the first entry.
                System.arraycopy(points, 1, points, 0, 3);
                points[3] = new TimeSeriesPoint(it.next());
            }
            // Line one runs through points 0 and 1, and line two through points 2 and 3. The
            // crossing is accepted only between points 1 and 2.
            intersect = lineIntersection(
                points[0].x, points[0].y, points[1].x, points[1].y,
                points[2].x, points[2].y, points[3].x, points[3].y
            );

            // check the point lies between x2 and x3
            if (intersect != null) {
                // The test is strict and uses the truncated long x. A crossing that lands on or
                // truncates onto an existing key is rejected.
                if (intersect.x > points[1].x && intersect.x < points[2].x) {
                    expanded.put(intersect.x, intersect.y);
                    // The intersection replaces points[1], so the next test uses the line from the
                    // old points[1] through the new point. Points 2 and 3 stay the same.
                    points[0] = points[1];
                    points[1] = intersect;
                } else {
                    // Clearing intersect makes the next pass read a fresh point from the iterator
                    // and shift the window.
                    intersect = null;
                    // forward-feed
                    expanded.put(points[2].x, points[2].y);
                }
            } else {
                // parallel lines: forward-feed
                expanded.put(points[2].x, points[2].y);
            }
        }
        // The last two window points are written after the loop, so the final input point is
        // always kept.
        expanded.put(points[2].x, points[2].y);
        expanded.put(points[3].x, points[3].y);

        return expanded;
    }

    /**
     * Find the intersection of two lines, each defined using two points.
     *
     * @param x1 the x coordinate of point 1 on line 1
     * @param y1 the y coordinate of point 1 on line 1
     * @param x2 the x coordinate of point 2 on line 1
     * @param y2 the y coordinate of point 2 on line 1
     * @param x3 the x coordinate of point 3 on line 2
     * @param y3 the y coordinate of point 3 on line 2
     * @param x4 the x coordinate of point 4 on line 2
     * @param y4 the y coordinate of point 4 on line 2
     * @return the intersection point between the two lines. Returns null if the lines don't meet
     */
    private TimeSeriesPoint lineIntersection(long x1, double y1, long x2, double y2, long x3, double y3, long x4, double y4) {
        // The long keys are widened to double so the determinant products cannot overflow a long.
        return lineIntersection((double)x1, y1, (double)x2, y2, (double)x3, y3, (double)x4, y4);
    }

    /**
     * Find the intersection of two lines, each defined using two points.
     *
     * @param x1 the x coordinate of point 1 on line 1
     * @param y1 the y coordinate of point 1 on line 1
     * @param x2 the x coordinate of point 2 on line 1
     * @param y2 the y coordinate of point 2 on line 1
     * @param x3 the x coordinate of point 3 on line 2
     * @param y3 the y coordinate of point 3 on line 2
     * @param x4 the x coordinate of point 4 on line 2
     * @param y4 the y coordinate of point 4 on line 2
     * @return the intersection point between the two lines. Returns null if the lines don't meet
     */
    private TimeSeriesPoint lineIntersection(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4) {
        // (N.B. since these are lines, there may not be an intersection for line segments)
        double det1And2 = det(x1,y1,x2,y2);
        double det3And4 = det(x3,y3,x4,y4);
        double x1LessX2 = x1 - x2;
        double y1LessY2 = y1 - y2;
        double x3LessX4 = x3 - x4;
        double y3LessY4 = y3 - y4;
        double det1Less2And3Less4 = det(x1LessX2, y1LessY2, x3LessX4, y3LessY4);

        // A zero denominator means parallel or coincident lines, so there is no single crossing.
        // The exact comparison lets nearly parallel lines through, which yields very large x
        // values.
        if (det1Less2And3Less4 == 0)
            return null; // parallel lines

        // Intersection by Cramer's rule on the 2x2 system. Example: (0,0)-(2,2) against
        // (0,2)-(2,0) gives det1And2=0, det3And4=-4 and a denominator of -8, so x=-8/-8=1 and
        // y=-8/-8=1.
        double x = det(det1And2, x1LessX2, det3And4, x3LessX4) / det1Less2And3Less4;
        double y = det(det1And2, y1LessY2, det3And4, y3LessY4) / det1Less2And3Less4;

        return new TimeSeriesPoint(x, y);
    }

    /**
     * Find the determinant of a matrix.
     *
     * @param a11 the element in the top-left of the matrix
     * @param a12 the element in the top-right of the matrix
     * @param a21 the element in the bottom-left of the matrix
     * @param a22 the element in the bottom-right of the matrix
     * @return the determinant of the matrix
     */
    private double det(double a11, double a12, double a21, double a22) {
        return (a11 * a22) - (a12 * a21);
    }

    /**
     * Simple class to give a point in the TimeSeriesData a name.
     */
    private static class TimeSeriesPoint {

        /**
         * The x coordinate of the point.
         */
        public long x;

        /**
         * The y coordinate of the point.
         */
        public double y;

        /**
         * Constructor.
         *
         * @param point the point whose key is used as the x coordinate value and whose value is used as the y coordinate value
         */
        public TimeSeriesPoint(Map.Entry<Long, Double> point) {
            this.x = point.getKey();
            this.y = point.getValue();
        }

        public TimeSeriesPoint(long key, double value) {
            this.x = key;
            this.y = value;
        }

        public TimeSeriesPoint(double key, double value) {
            // The cast truncates toward zero, so an intersection at x=2.9 is stored at key 2. Its
            // y is still the value at 2.9.
            this.x = (long)key;
            this.y = value;
        }

        /**
         * Get the x coordinate of the point.
         *
         * @return the x coordinate of the point
         */
        public long getKey() {
            return x;
        }

        /**
         * Get the y coordinate of the point.
         *
         * @return the y coordinate of the point
         */
        public double getValue() {
            return y;
        }

    }

}
