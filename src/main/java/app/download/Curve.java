package app.download;

import java.util.ArrayList;

/**
 * A custom wave shape of one period, given as text such as "spline(0, 1, 0, -1, 0)": the values
 * are spread evenly over [0, 1] and joined by a monotonic spline, repeated one period either side
 * so the shape runs on smoothly across period ends.
 */
public class Curve {
    public final CurveInterpolator fit;

    public Curve(CurveInterpolator fit) {
        this.fit = fit;
    }

    public static Curve fromString(String text) {
        int open = text.indexOf('(');
        int close = text.lastIndexOf(')');
        String body = text.substring(open + 1, close < 0 ? text.length() : close);
        ArrayList<Double> values = new ArrayList<>();
        for (String part : body.split(",")) {
            if (!part.trim().isEmpty()) {
                values.add(Double.parseDouble(part.trim()));
            }
        }
        int n = values.size();
        if (n == 1) {
            return new Curve(new CurveInterpolator.Constant(0, new double[]{values.get(0)}));
        }
        double gap = 1.0 / (n - 1);
        // One period before, the period itself, one after; the shared end points appear once.
        int total = 3 * n - 2;
        double[] time = new double[total];
        double[][] points = new double[total][1];
        for (int k = 0; k < total; k++) {
            int step = k - (n - 1);
            int i = step < 0 ? step + (n - 1) : step > n - 1 ? step - (n - 1) : step;
            time[k] = step * gap;
            points[k][0] = values.get(i);
        }
        return new Curve(new MonotonicCurveFit(time, points));
    }

    public double getValue(double t, int j) {
        return fit.getPos(t, j);
    }

    public double getSlope(double t, int j) {
        return fit.getSlope(t, j);
    }
}
