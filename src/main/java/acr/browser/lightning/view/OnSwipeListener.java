package acr.browser.lightning.view;

import android.view.View;

/**
 * Flings on a view reported as swipes; each returns whether it took the swipe.
 */
public interface OnSwipeListener {
    boolean onSwipeLeft(View view);

    boolean onSwipeRight(View view);

    boolean onSwipeTop(View view);

    boolean onSwipeBottom(View view);
}
