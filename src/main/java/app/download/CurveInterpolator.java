/*
 * Maps sample times and per-channel values to a curve that gives position and slope at any time,
 * for one channel or for all channels into an array. create picks the kind from a type code.
 * Constant ignores time, Linear joins neighbouring samples with straight segments, and the spline
 * case is built by MonotonicCurveFit.
 */
package app.download;

/**
 * A curve through sampled points (time, values): position and slope of each value channel at any
 * time.
 */
public abstract class CurveInterpolator {
    public static final int SPLINE = 0;
    public static final int LINEAR = 1;
    public static final int CONSTANT = 2;

    /** A monotonic spline, a straight-line fit or a constant, by type; one sample is always a constant. */
    public static CurveInterpolator create(int type, double[] time, double[][] y) {
        // A single sample cannot form a segment, so it becomes a constant whatever type was asked
        // for.
        if (time.length == 1) {
            type = CONSTANT;
        }
        switch (type) {
            case CONSTANT:
                return new Constant(time[0], y[0]);
            case LINEAR:
                return new Linear(time, y);
            // SPLINE and any unknown type code both give the monotonic spline.
            default:
                return new MonotonicCurveFit(time, y);
        }
    }

    public abstract void getPos(double t, double[] v);

    public abstract void getPos(double t, float[] v);

    public abstract double getPos(double t, int j);

    public abstract void getSlope(double t, double[] v);

    public abstract double getSlope(double t, int j);

    public abstract double[] getTimePoints();

    /** The same values at every time. */
    public static class Constant extends CurveInterpolator {
        public final double time;
        public final double[] value;

        public Constant(double time, double[] value) {
            this.time = time;
            this.value = value;
        }

        @Override
        public void getPos(double t, double[] v) {
            // The caller's array must hold at least as many entries as there are channels.
            System.arraycopy(value, 0, v, 0, value.length);
        }

        @Override
        public void getPos(double t, float[] v) {
            for (int i = 0; i < value.length; i++) {
                v[i] = (float) value[i];
            }
        }

        @Override
        public double getPos(double t, int j) {
            return value[j];
        }

        @Override
        public void getSlope(double t, double[] v) {
            for (int i = 0; i < value.length; i++) {
                v[i] = 0;
            }
        }

        @Override
        public double getSlope(double t, int j) {
            return 0;
        }

        @Override
        public double[] getTimePoints() {
            return new double[]{time};
        }
    }

    /** Straight lines between the samples, continued past the ends with the end segments' slopes. */
    public static class Linear extends CurveInterpolator {
        public final double[] times;
        public final double[][] values;

        public Linear(double[] times, double[][] values) {
            this.times = times;
            this.values = values;
        }

        /**
         * Scans from the start for the segment holding t and returns an index from 0 to length -
         * 2. Times before the first sample use segment 0 and times after the last use the final
         * segment, which is how the ends extend. With times {0, 1, 3} and t = 2, i moves past 1
         * and stops at 1. At least two samples are needed.
         */
        public final int segment(double t) {
            int i = 0;
            while (i < times.length - 2 && t > times[i + 1]) {
                i++;
            }
            return i;
        }

        @Override
        public double getPos(double t, int j) {
            int i = segment(t);
            double span = times[i + 1] - times[i];
            // Equal neighbouring times give f = 0, so the earlier sample is returned. With times
            // {0, 1, 3} at t = 2, span is 2 and f is 0.5, halfway between the second and third
            // values.
            double f = span == 0 ? 0 : (t - times[i]) / span;
            return values[i][j] + f * (values[i + 1][j] - values[i][j]);
        }

        @Override
        public void getPos(double t, double[] v) {
            // Fills only as many channels as both the array and the samples have.
            for (int j = 0; j < v.length && j < values[0].length; j++) {
                v[j] = getPos(t, j);
            }
        }

        @Override
        public void getPos(double t, float[] v) {
            for (int j = 0; j < v.length && j < values[0].length; j++) {
                v[j] = (float) getPos(t, j);
            }
        }

        @Override
        public double getSlope(double t, int j) {
            int i = segment(t);
            double span = times[i + 1] - times[i];
            // The segment's rise over its span, the same for every t in that segment; equal times
            // give 0.
            return span == 0 ? 0 : (values[i + 1][j] - values[i][j]) / span;
        }

        @Override
        public void getSlope(double t, double[] v) {
            for (int j = 0; j < v.length && j < values[0].length; j++) {
                v[j] = getSlope(t, j);
            }
        }

        @Override
        public double[] getTimePoints() {
            return times;
        }
    }
}
