/*
 * Abstract contract for transition helpers: capture values, play a transition between start and
 * end values returning a long, and list property names.
 */
package app.download;

import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public abstract class TransitionAnimator {
    public abstract void captureValues(TransitionValues values);

    public abstract long playTransition(ViewGroup viewGroup, Transition transition,
                                        TransitionValues startValues, TransitionValues endValues);

    public abstract String[] getTransitionProperties();
}
