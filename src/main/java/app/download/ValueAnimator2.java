/*
 * Wraps one platform ValueAnimator and re-sends its callbacks with this wrapper as the source, so
 * Animator2 listeners and update listeners are handed the wrapper rather than the platform object.
 * The constructor registers one update listener and one AnimatorListener on the wrapped animator.
 * Control calls such as start, cancel and end, and the timing setters, go straight to the wrapped
 * animator.
 */
package app.download;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * An Animator2 that runs on the platform ValueAnimator: its update listeners are told on each
 * frame, its listeners on start, end, cancel and repeat.
 */
public class ValueAnimator2 extends Animator2 {
    public interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator2 animation);
    }

    public final ValueAnimator animator;
    public final ArrayList<AnimatorUpdateListener> updateListeners = new ArrayList<>();

    public ValueAnimator2(ValueAnimator animator) {
        this.animator = animator;
        animator.addUpdateListener(a -> {
            // The update list is copied before each pass, so a listener can add another during a
            // frame without breaking the loop; the added listener first hears the next frame.
            for (AnimatorUpdateListener l : new ArrayList<>(updateListeners)) {
                l.onAnimationUpdate(ValueAnimator2.this);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator a) {
                for (AnimatorListener l : copyListeners()) l.onAnimationStart(ValueAnimator2.this);
            }

            @Override
            public void onAnimationEnd(Animator a) {
                for (AnimatorListener l : copyListeners()) l.onAnimationEnd(ValueAnimator2.this);
            }

            @Override
            public void onAnimationCancel(Animator a) {
                for (AnimatorListener l : copyListeners()) l.onAnimationCancel(ValueAnimator2.this);
            }

            @Override
            public void onAnimationRepeat(Animator a) {
                for (AnimatorListener l : copyListeners()) l.onAnimationRepeat(ValueAnimator2.this);
            }
        });
    }

    /**
     * Start, end, cancel and repeat loop over a snapshot of the inherited listeners field. A null
     * field gives an empty list, so a callback that comes before any listener exists does nothing.
     */
    public final ArrayList<AnimatorListener> copyListeners() {
        return listeners == null ? new ArrayList<>() : new ArrayList<>(listeners);
    }

    /**
     * Builds the platform animator over the given float values and wraps it, so the forwarding
     * listeners are attached before any start call.
     */
    public static ValueAnimator2 ofFloat(float... values) {
        return new ValueAnimator2(ValueAnimator.ofFloat(values));
    }

    public void addUpdateListener(AnimatorUpdateListener listener) {
        updateListeners.add(listener);
    }

    public float getAnimatedFraction() {
        return animator.getAnimatedFraction();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    /**
     * Returns this wrapper rather than the platform animator, so later calls still go through the
     * wrapper.
     */
    @Override
    public ValueAnimator2 setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void setStartDelay(long startDelay) {
        animator.setStartDelay(startDelay);
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public void end() {
        animator.end();
    }
}
