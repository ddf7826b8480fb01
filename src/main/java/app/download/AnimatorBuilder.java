/*
 * Wraps one ValueAnimator that runs a float from 0 to 1, or from 1 to 0 when reversed. Each setter
 * changes that animator and returns the builder, so calls can be chained. Update listeners are
 * attached at once. The end callback is only stored until build() attaches it, so setEndCallback
 * has to come before build() to take effect.
 */
package app.download;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

public class AnimatorBuilder {

    public interface UpdateListener {
        void onUpdate(float value);
    }

    public interface EndCallback {
        void onEnd();
    }

    public final ValueAnimator animator;
    public app.download.AnimatorBuilder.EndCallback endCallback;


    public AnimatorBuilder() {
        this(false);
    }

    public AnimatorBuilder(boolean reverse) {
        // Reverse swaps the endpoints, so listeners then see values falling from 1.0 to 0.0
        // instead of rising.
        animator = reverse ? ValueAnimator.ofFloat(1.0f, 0.0f) : ValueAnimator.ofFloat(0.0f, 1.0f);
    }

    public app.download.AnimatorBuilder setEndCallback(EndCallback callback) {
        this.endCallback = callback;
        return this;
    }

    public app.download.AnimatorBuilder addUpdateListener(final UpdateListener listener) {
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The cast holds because the animator was made with ofFloat, so every animated
                // value is a Float.
                listener.onUpdate((Float) animator.getAnimatedValue());
            }
        });
        return this;
    }

    public app.download.AnimatorBuilder setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public app.download.AnimatorBuilder setRepeatCount(int count) {
        animator.setRepeatCount(count);
        return this;
    }

    public app.download.AnimatorBuilder setStartDelay(long startDelay) {
        animator.setStartDelay(startDelay);
        return this;
    }

    /**
     * Each call made while a callback is set adds another end listener, so calling build() twice
     * makes the callback run twice at each end.
     */
    public ValueAnimator build() {
        if (this.endCallback != null) {
            this.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // The field is read when the animation ends, so a callback set after build()
                    // replaces the one that runs.
                    endCallback.onEnd();
                }
            });
        }
        return animator;
    }

    public app.download.AnimatorBuilder setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }
}
