package app.download;

import android.view.animation.Interpolator;

/** Animates properties of one view; each call queues a property and returns this animator. */
public abstract class ViewPropertyAnimatorCompat {
    public abstract ViewPropertyAnimatorCompat setInterpolator(Interpolator value);

    public abstract ViewPropertyAnimatorCompat setListener(Animator2.AnimatorListener listener);

    public abstract ViewPropertyAnimatorCompat setDuration(long value);

    public abstract ViewPropertyAnimatorCompat scaleX(float value);

    public abstract ViewPropertyAnimatorCompat scaleY(float value);
}
