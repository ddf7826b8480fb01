package app.download;

import android.view.animation.Interpolator;

/**
 * An interpolator whose subclasses must also report a fraction.
 */
public abstract class FractionInterpolator implements Interpolator
{
    public abstract float getFraction();
}
