/*
 * Abstract base for animators that keeps an optional listener list, created on the first add and
 * set back to null when the last listener is removed, so getListeners may return null. Subclasses
 * report running state and set the duration, while start, cancel and end do nothing unless
 * overridden.
 */
package app.download;

import java.util.ArrayList;

public abstract class Animator2 implements Cloneable {
    public ArrayList<AnimatorListener> listeners = null;

    public Animator2() {}

    public abstract boolean isRunning();

    public void addListener(AnimatorListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<AnimatorListener>();
        }
        listeners.add(listener);
    }

    @Override
    public Animator2 clone() {
        try {
            // The copy gets its own list holding the same listener objects, so adding to or
            // removing from one animator's list leaves the other's list alone.
            final Animator2 anim = (Animator2) super.clone();
            if (listeners != null) {
                ArrayList<AnimatorListener> oldListener = listeners;
                anim.listeners = new ArrayList<AnimatorListener>();
                int numListeners = oldListener.size();
                for (int i = 0; i < numListeners; ++i) {
                    anim.listeners.add(oldListener.get(i));
                }
            }
            return anim;
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new AssertionError();
        }
    }

    public ArrayList<AnimatorListener> getListeners() {
        return listeners;
    }

    public interface AnimatorListener {
        void onAnimationStart(Animator2 animation);

        void onAnimationEnd(Animator2 animation);

        void onAnimationCancel(Animator2 animation);

        void onAnimationRepeat(Animator2 animation);
    }

    public void cancel() { }

    public abstract Animator2 setDuration(long duration);

    public void removeListener(AnimatorListener listener) {
        if (listeners == null) return;
        listeners.remove(listener);
        if (listeners.size() == 0) {
            listeners = null;
        }
    }

    public void end() { }

    public void start() { }
}
