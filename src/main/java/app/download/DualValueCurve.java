package app.download;

/** Two values sampled along one curve by progress: channel 0 and channel 1. */
public class DualValueCurve {
    public final CurveInterpolator curve;

    public DualValueCurve(CurveInterpolator curve) {
        this.curve = curve;
    }

    public float getValue(float progress) {
        return (float) curve.getPos(progress, 0);
    }

    public float getSecondaryValue(float progress) {
        return (float) curve.getPos(progress, 1);
    }
}
