/*
 * Interpolator that forwards every call to one shared path curve with control points (0.4, 0) and
 * (0.2, 1).
 */
package app.download;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

public final class FastOutSlowInInterpolator implements Interpolator {
    public static final Interpolator delegate = PathInterpolatorCompat.create(0.4f, 0.0f, 0.2f, 1.0f);

    @Override
    public float getInterpolation(float input) {
        return delegate.getInterpolation(input);
    }
}
