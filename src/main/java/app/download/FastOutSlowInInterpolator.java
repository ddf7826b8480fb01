package app.download;

import android.view.animation.Interpolator;

public final class FastOutSlowInInterpolator implements Interpolator {
    /**
     * One static delegate is shared, so every instance returns identical values.
     */
    public static final Interpolator delegate = InterpolatorFactory.create(0.25f, 0.1f, 0.25f, 1.0f);

    @Override
    public float getInterpolation(float input) {
        return delegate.getInterpolation(input);
    }
}
