package app.download;

/** One value sampled along a curve by progress. */
public class ValueCurve {
    public final CurveInterpolator curve;

    public ValueCurve(CurveInterpolator curve) {
        this.curve = curve;
    }

    public float getValue(float progress) {
        return (float) curve.getPos(progress, 0);
    }
}
