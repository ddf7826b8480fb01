/*
 * Interpolates one or more values linearly between neighbouring sample times and reports segment
 * slopes. Every evaluator first handles times outside the sampled range, either extending the
 * first or last segment's slope when mExtrapolate is set or clamping to the end sample, then scans
 * segments in order for the one containing t. The float[] getPos overload and the double[] getPos
 * overload share mSlopeScratch for their extrapolation slopes. mTimes must be ascending for the
 * scans to find the right segment.
 */
package app.download;

public class MonotonicCurveFit extends CurveInterpolator {
    /**
     * Ascending sample times; row i of mValues belongs to mTimes[i].
     */
    public double[] mTimes;
    /**
     * Each row holds one value per dimension; the dimension count is taken from row 0, so every
     * row needs at least that many entries.
     */
    public double[][] mValues;
    /**
     * Overwritten by each extrapolating array getPos call before it is read.
     */
    public double[] mSlopeScratch;
    /**
     * Stays NaN unless the constructor sees more than two dimensions, in which case it becomes 0.
     */
    public double mLength = Double.NaN;
    public boolean mExtrapolate = true;

    // evaluate the curve at given time
    @Override
    public void getPos(double t, float[] v) {
        int length = mTimes.length;
        int dim = mValues[0].length;

        // Linear extension of the edge segment, e.g. times {0, 10}, values {0} and {20}: slope 2,
        // so t = -5 gives 0 + (-5 * 2) = -10.
        if (mExtrapolate) {
            if (t <= mTimes[0]) {
                getSlope(mTimes[0], mSlopeScratch);
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (mValues[0][j] + (t - mTimes[0]) * mSlopeScratch[j]);
                }
                return;
            }
            if (t >= mTimes[length - 1]) {
                getSlope(mTimes[length - 1], mSlopeScratch);
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (mValues[length - 1][j]
                            + (t - mTimes[length - 1]) * mSlopeScratch[j]);
                }
                return;
            }
        } else {
            if (t <= mTimes[0]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (mValues[0][j]);
                }
                return;
            }
            if (t >= mTimes[length - 1]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (mValues[length - 1][j]);
                }
                return;
            }
        }
        // Interior case, e.g. times {0, 10}, values 0 and 20, t = 2.5: interpolate is 0.25, giving
        // 0 * 0.75 + 20 * 0.25 = 5. An exact match on mTimes[i] is copied and then rewritten by
        // the same formula with x = 0, which yields the same value.
        for (int i = 0; i < length - 1; i++) {
            if (t == mTimes[i]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = (float) (mValues[i][j]);
                }
            }
            if (t < mTimes[i + 1]) {
                double h = mTimes[i + 1] - mTimes[i];
                double x = t - mTimes[i];
                double interpolate;
                for (int j = 0; j < dim; j++) {
                    interpolate = x / h;
                    v[j] = (float) (mValues[i][j] * (1 - interpolate)
                            + mValues[i + 1][j] * interpolate);
                }
                return;
            }
        }
    }

    // get the slope of dimension j at time t
    @Override
    public double getSlope(double t, int j) {
        int n = mTimes.length;
        // clamp t into the sampled time range
        if (t < mTimes[0]) {
            t = mTimes[0];
        } else if (t >= mTimes[n - 1]) {
            t = mTimes[n - 1];
        }

        // The first segment whose end is at or after t wins, so an interior sample takes the left
        // segment's slope: times {0, 10, 20}, values 0, 20, 20, t = 10 gives 2, not 0.
        for (int i = 0; i < n - 1; i++) {
            if (t <= mTimes[i + 1]) {
                double h = mTimes[i + 1] - mTimes[i];
                double table = mValues[i][j];
                return (mValues[i + 1][j] - table) / h;
            }
        }
        // Reached when the loop finds nothing, such as with a single sample time or a NaN t.
        return 0;
    }

    // construct from a set of points (t, y)
    public MonotonicCurveFit(double[] time, double[][] y) {
        // Requires y to have at least one row; the dimension count comes from its first row.
        final int dim = y[0].length;

        mSlopeScratch = new double[dim];
        // Both arrays are kept by reference, so later changes by the caller alter the curve.
        mTimes = time;
        mValues = y;

        // Only for more than two dimensions is mLength moved from NaN to 0.
        if (dim > 2) {
            double lastX = 0;
            double lastY = 0;
            for (int k = 0; k < mTimes.length; k++) {
                double x = y[k][0];
                double y1 = y[k][0];
                if (k > 0) {
                    // segment length is computed but not accumulated
                    Math.hypot(x - lastX, y1 - lastY);
                }
                lastX = x;
                lastY = y1;
            }
            mLength = 0;
        }
    }

    // evaluate the curve at given time
    @Override
    public void getPos(double t, double[] v) {
        // Same steps as the float[] overload, but results keep full double precision.
        int length = mTimes.length;
        int dim = mValues[0].length;

        if (mExtrapolate) {
            if (t <= mTimes[0]) {
                getSlope(mTimes[0], mSlopeScratch);
                for (int j = 0; j < dim; j++) {
                    v[j] = mValues[0][j] + (t - mTimes[0]) * mSlopeScratch[j];
                }
                return;
            }
            if (t >= mTimes[length - 1]) {
                getSlope(mTimes[length - 1], mSlopeScratch);
                for (int j = 0; j < dim; j++) {
                    v[j] = mValues[length - 1][j]
                            + (t - mTimes[length - 1]) * mSlopeScratch[j];
                }
                return;
            }
        } else {
            if (t <= mTimes[0]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = mValues[0][j];
                }
                return;
            }
            if (t >= mTimes[length - 1]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = mValues[length - 1][j];
                }
                return;
            }
        }
        for (int i = 0; i < length - 1; i++) {
            if (t == mTimes[i]) {
                for (int j = 0; j < dim; j++) {
                    v[j] = mValues[i][j];
                }
            }
            if (t < mTimes[i + 1]) {
                double h = mTimes[i + 1] - mTimes[i];
                double x = t - mTimes[i];
                double interpolate;
                for (int j = 0; j < dim; j++) {
                    interpolate = x / h;
                    v[j] = mValues[i][j] * (1 - interpolate) + mValues[i + 1][j] * interpolate;
                }
                return;
            }
        }
    }

    // get the slope at a given point
    @Override
    public void getSlope(double t, double[] v) {
        int length = mTimes.length;
        int dim = mValues[0].length;
        // Same clamp and left-segment rule as getSlope(double, int); with a single sample the loop
        // does not run and v is left unchanged.
        if (t <= mTimes[0]) {
            t = mTimes[0];
        } else if (t >= mTimes[length - 1]) {
            t = mTimes[length - 1];
        }
        for (int i = 0; i < length - 1; i++) {
            if (t <= mTimes[i + 1]) {
                double h = mTimes[i + 1] - mTimes[i];
                double table;
                for (int j = 0; j < dim; j++) {
                    table = mValues[i][j];
                    v[j] = (mValues[i + 1][j] - table) / h;
                }
                return;
            }
        }
    }

    // get the time profile
    @Override
    public double[] getTimePoints() {
        // Returns the internal array itself, so writing into it changes the curve.
        return mTimes;
    }
    /**
     * Single-dimension variant; unlike the array overloads it returns at once on an exact sample
     * match, and it returns 0 when no segment matches, e.g. for a NaN t.
     */
    @Override
    public double getPos(double t, int j) {
        int length = mTimes.length;

        if (mExtrapolate) {
            if (t <= mTimes[0]) {
                return mValues[0][j] + (t - mTimes[0]) * getSlope(mTimes[0], j);
            }
            if (t >= mTimes[length - 1]) {
                return mValues[length - 1][j]
                        + (t - mTimes[length - 1]) * getSlope(mTimes[length - 1], j);
            }
        } else {
            if (t <= mTimes[0]) {
                return mValues[0][j];
            }
            if (t >= mTimes[length - 1]) {
                return mValues[length - 1][j];
            }
        }

        for (int i = 0; i < length - 1; i++) {
            if (t == mTimes[i]) {
                return mValues[i][j];
            }
            if (t < mTimes[i + 1]) {
                double h = mTimes[i + 1] - mTimes[i];
                double x = t - mTimes[i];
                double interpolate = x / h;
                return (mValues[i][j] * (1 - interpolate) + mValues[i + 1][j] * interpolate);
            }
        }
        return 0;
    }
}
