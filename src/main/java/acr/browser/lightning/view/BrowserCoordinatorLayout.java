/*
 * A CoordinatorLayout that, on Android 10 and later, excludes up to two regions from system
 * gestures after each layout. The left region spans from the left edge to half of the right bound,
 * and the right region spans from there to the right bound. Each covers a settings-defined
 * percentage of the height, measured from the top or from the bottom; a percentage of 0 or less
 * leaves that side out.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.download.DbUtils2;

import java.util.ArrayList;
import java.util.List;

public class BrowserCoordinatorLayout extends CoordinatorLayout {
    public BrowserCoordinatorLayout(Context context) {
        super(context);
    }

    public BrowserCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Heights use integer math on the bottom bound. For example, bottom 2000 with a left percent
     * of 30 measured from the bottom gives a rectangle from top 1400 (2000 * 70 / 100) down to
     * 2000.
     */
    private void setSystemGestureExclusionRectsV29(int left, int top, int right, int bottom){
        Rect r1 = null;
        Rect r2 = null;
        if (DbUtils2.getSettings(getContext()).getLeftGesturePercent() > 0){
            if (DbUtils2.getSettings(getContext()).isLeftGestureFromTop()) {
                r1 = new Rect(left,
                        top,
                        right / 2,
                        bottom * DbUtils2.getSettings(getContext()).getLeftGesturePercent() / 100);
            } else {
                r1 = new Rect(left,
                        bottom * (100 - DbUtils2.getSettings(getContext()).getLeftGesturePercent()) / 100,
                        right / 2,
                        bottom);
            }
        }
        if (DbUtils2.getSettings(getContext()).getRightGesturePercent() > 0){
            if (DbUtils2.getSettings(getContext()).isRightGestureFromTop()) {
                r2 = new Rect(right / 2,
                        top,
                        right,
                        bottom * DbUtils2.getSettings(getContext()).getRightGesturePercent() / 100);
            } else {
                r2 = new Rect(right / 2,
                        bottom * (100 - DbUtils2.getSettings(getContext()).getRightGesturePercent()) / 100,
                        right,
                        bottom);
            }
        }
        // The call gets a new list each time, so an empty list replaces any regions set earlier.
        List<Rect> list = new ArrayList<>(2);
        if (r1 != null) list.add(r1);
        if (r2 != null) list.add(r2);
        setSystemGestureExclusionRects(list);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The exclusion API exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            setSystemGestureExclusionRectsV29(l, t, r, b);
        }
    }
}
