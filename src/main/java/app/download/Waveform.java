/*
 * Produces a periodic waveform whose phase advances unevenly across 0..1, following a
 * piecewise-linear period curve. addPoint keeps position and period pairs sorted by position.
 * normalize then rescales the periods and fills the cumulative integral table, and integral must
 * not be read before that, because each addPoint replaces the table with zeros. value feeds
 * integral(pos) plus an offset into the shape chosen by type, and derivative scales that shape's
 * slope by the period found through interpolate.
 */
package app.download;

import java.util.Arrays;

public class Waveform {
    /**
     * 1 square, 2 triangle, 3 rising sawtooth, 4 falling sawtooth, 5 cosine, 6 squared triangle, 7
     * named curve; any other value gives sine.
     */
    public int type;
    /**
     * 2π gives sine and cosine one cycle for each unit of phase, which matches the period-1
     * shapes.
     */
    public double angularFrequency = 2. * Math.PI;
    /**
     * periods and positions are parallel arrays, sorted by position.
     */
    public float[] periods = new float[0];
    public double[] positions = new double[0];
    /**
     * Null until the first addPoint; after normalize it holds the trapezoid area from the first
     * position up to each point.
     */
    public double[] integral;
    public boolean normalized = false;
    public Curve curve;
    public String name;

    public String toString() {
        return "pos =" + Arrays.toString(positions) + " period=" + Arrays.toString(periods);
    }

    public Waveform() {
    }

    public double value(double pos, double offset) {
        pos = integral(pos) + offset;
        switch (type) {
            case 1:
                // The result is 1 on the first half of each cycle and -1 on the second half; at
                // exactly 0.5 signum gives 0.
                return Math.signum(.5 - pos % 1);
            case 2:
                // Example: phase 0, 0.25, 0.5 and 0.75 map to 1, 2, 3 and 4, which give 0, 1, 0
                // and -1, a triangle that starts like a sine.
                pos = pos * 4 + 1;
                return 1-Math.abs(pos % 4 - 2);
            case 3:
                pos *= 2;
                // Example: phase 0 gives 0, 0.25 gives 0.5, and 0.5 wraps to -1, so it ramps up
                // with a jump at mid-cycle.
                return (pos + 1) % 2 - 1;
            case 4:
                pos = 1 - (pos * 2 + 1) % 2;
                return pos;
            case 5:
                return Math.cos(angularFrequency * pos);
            case 6:
                // Example: phase 0 gives 1, 0.25 gives 0, and 0.5 gives 1 again, so this shape
                // repeats twice per cycle.
                pos *= 4;
                double v = 1 - Math.abs(pos % 4 - 2);
                return v * v;
            case 7:
                return curve.getValue(pos % 1, 0);
            default:
                return Math.sin(angularFrequency * pos);
        }
    }

    public void normalize() {
        double integralFull = 0;
        for (int i = 0; i < periods.length; i++) {
            // The target area is the plain sum of the periods.
            integralFull += periods[i];
        }
        double amplitude = 0;
        for (int i = 1; i < periods.length; i++) {
            // Trapezoid rule over the piecewise-linear period curve.
            amplitude += (positions[i] - positions[i - 1]) * (periods[i] + periods[i - 1]) / 2;
        }
        for (int i = 0; i < periods.length; i++) {
            // Example: positions [0,1] and periods [2,6] have sum 8 and area 4, so the periods
            // become [4,12] and integral[1] becomes 8.
            periods[i] *= integralFull / amplitude;
        }
        integral[0] = 0;
        for (int i = 1; i < periods.length; i++) {
            float dp = (periods[i - 1] + periods[i]) / 2;
            double dpos = (positions[i] - positions[i - 1]);
            integral[i] = integral[i - 1] + dpos * dp;
        }
        normalized = true;
    }

    public void setType(int type, String curveName) {
        this.type = type;
        name = curveName;
        if (name != null) {
            // A null name leaves any earlier curve in place; only type 7 reads it.
            this.curve = Curve.fromString(name);
        }
    }


    public void addPoint(double position, float period) {
        int l = periods.length + 1;

        // A negative result encodes the insertion point; a position already present is inserted at
        // the matched index, so duplicates are kept.
        int index = Arrays.binarySearch(positions, position);
        if (index < 0) {
            index = -index - 1;
        }
        positions = Arrays.copyOf(positions, l);
        periods = Arrays.copyOf(periods, l);
        integral = new double[l];
        // Shifts the tail right by one. Example: adding 0.5 to [0,1] gives index 1, then [0,1,1],
        // then [0,0.5,1].
        System.arraycopy(positions, index, positions, index + 1, l - index - 1);
        System.arraycopy(periods, index, periods, index + 1, l - index - 1);
        positions[index] = position;
        periods[index] = period;
        normalized = false;
    }

    /**
     * The clamped pos must lie between the first and last positions, or the neighbour lookup
     * leaves the array. An exact hit returns the stored integral at that position. Example
     * with positions [0,1] and periods [2,6]: pos 0.5 gives 2*0.5 + 4*0.25/2 = 1.5.
     */
    public double integral(double pos) {
        if (pos < 0) {
            pos = 0;
        } else if (pos > 1) {
            pos = 1;
        }
        double value = 0;
        int index = Arrays.binarySearch(positions, pos);
        if (index > 0) {
            value = integral[index];
        } else if (index == 0) {
            value = 0;
        } else {
            index = -index - 1;
            float y = periods[index];
            float y2 = periods[index - 1];
            double x = positions[index];
            double x2 = positions[index - 1];
            double m = (y - y2) / (x - x2);
            double h = y2 - m * x2;
            // Integrates the line through the two neighbouring points, y = h + m·x, from x2 to
            // pos, and adds the total stored up to x2.
            value = integral[index - 1] + h * (pos - x2) + m * (pos * pos - x2 * x2) / 2;
        }
        return value;
    }

    public double derivative(double pos, double offset, double value) {
        // v is the period at pos plus the given value; it scales the slope of the chosen shape.
        double v = interpolate(pos) + value;
        pos = offset + integral(pos);

        switch (type) {
            case 1:
                return 0;
            case 2:
                return 4 * v * Math.signum((3 + 4 * pos) % 4 - 2);
            case 3:
                return v * 2;
            case 4:
                return -v * 2;
            case 5:
                return -angularFrequency * v * Math.sin(angularFrequency * pos);
            case 6:
                return -8 * v * (1 - Math.abs((4 * pos) % 4 - 2)) * Math.signum((4 * pos) % 4 - 2);
            case 7:
                return v * curve.getSlope(pos % 1, 0);
            default:
                return v * angularFrequency * Math.cos(angularFrequency * pos);
        }
    }

    /**
     * Clamping to just inside 0..1 keeps exact endpoint positions from being hit, and an exact
     * hit on a later position returns its stored period.
     */
    public double interpolate(double pos) {
        if (pos <= 0) {
            pos = 1e-5;
        } else if (pos >= 1) {
            pos = .999999;
        }
        double value = 0;
        int index = Arrays.binarySearch(positions, pos);
        if (index > 0) {
            value = periods[index];
        } else if (index == 0) {
            value = 0;
        } else {
            index = -index - 1;
            float y = periods[index];
            float y2 = periods[index - 1];
            double x = positions[index];
            double x2 = positions[index - 1];
            double d = (y - y2) / (x - x2);
            // Linear interpolation between neighbours; for example, with positions [0,1] and
            // periods [4,12], pos 0.5 gives 8.
            value = y2 - d * x2 + pos * d;
        }
        return value;
    }
}
