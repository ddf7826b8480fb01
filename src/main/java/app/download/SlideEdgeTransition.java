/*
 * Computes start delays for a visibility transition so that each view's delay scales with its
 * distance from the chosen slide edge. getStartDelay finds the scene root's on-screen bounds and
 * an epicenter, and calculateDistance measures from the side of the scene opposite slideEdge,
 * adding the view's offset from the epicenter across that axis. The distance is divided by
 * getSlideSize to give a fraction, which scales the transition duration divided by
 * propagationSpeed. Appearing views get positive delays and disappearing views get negative ones.
 */
package app.download;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

public class SlideEdgeTransition extends VisibilityPropagation {
    /**
     * Divisor applied to the duration; raising it shortens every delay proportionally.
     */
    public float propagationSpeed = 3.0f;

    public int slideEdge = Gravity.BOTTOM;

    /**
     * Horizontal edges use the scene width and all other values use the height, so the fraction in
     * getStartDelay is measured along the slide axis.
     */
    public final int getSlideSize(ViewGroup sceneRoot) {
        switch (slideEdge) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.START:
            case Gravity.END:
                return sceneRoot.getWidth();
        }
        return sceneRoot.getHeight();
    }

    public void setSlideEdge(int slideEdge) {
        this.slideEdge = slideEdge;
    }

    public final int calculateDistance(View view, int viewCenterX, int viewCenterY,
                                       int epicenterX, int epicenterY, int left, int top,
                                       int right, int bottom) {
        int edge = slideEdge;
        // START and END are resolved against the passed view's layout direction; getStartDelay
        // passes the scene root.
        boolean rtl = ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
        if (edge == Gravity.START) {
            edge = rtl ? Gravity.RIGHT : Gravity.LEFT;
        } else if (edge == Gravity.END) {
            edge = rtl ? Gravity.LEFT : Gravity.RIGHT;
        }
        int distance;
        switch (edge) {
            case Gravity.LEFT:
                distance = right - viewCenterX + Math.abs(epicenterY - viewCenterY);
                break;
            case Gravity.RIGHT:
                distance = viewCenterX - left + Math.abs(epicenterY - viewCenterY);
                break;
            case Gravity.TOP:
                distance = bottom - viewCenterY + Math.abs(epicenterX - viewCenterX);
                break;
            case Gravity.BOTTOM:
                // Example with BOTTOM: top 0, a view centre at y 800 and x 340, and an epicenter x
                // of 540 give 800 + 200 = 1000; gravities other than the four sides give 0.
                distance = viewCenterY - top + Math.abs(epicenterX - viewCenterX);
                break;
            default:
                distance = 0;
                break;
        }
        return distance;
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null && endValues == null) {
            return 0;
        }
        Rect epicenter = transition.getEpicenter();
        final TransitionValues values;
        final int direction;
        // Visibility 0 is VISIBLE, so a view that was not visible at the start is appearing; end
        // values and a positive direction are used for it, and start values with a negative
        // direction otherwise.
        if (endValues != null && getViewVisibility(startValues) != 0) {
            values = endValues;
            direction = 1;
        } else {
            values = startValues;
            direction = -1;
        }
        int viewCenterX = getViewX(values);
        int viewCenterY = getViewY(values);
        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // Translation is added so the bounds follow where the scene root is actually drawn, not
        // only its laid-out position.
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();
        int epicenterX;
        int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // Without an epicenter, the centre of the scene root stands in for it.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }
        int distance = calculateDistance(sceneRoot, viewCenterX, viewCenterY, epicenterX,
                epicenterY, left, top, right, bottom);
        float fraction = (float) distance / getSlideSize(sceneRoot);
        long duration = transition.getDuration();
        // A negative duration is treated as 300 ms.
        if (duration < 0) {
            duration = 300;
        }
        // Example: duration 300, speed 3, distance 500 and height 1000 give a fraction of 0.5 and
        // a delay of 50 ms, or -50 ms for a disappearing view.
        return Math.round(duration * direction / propagationSpeed * fraction);
    }
}
