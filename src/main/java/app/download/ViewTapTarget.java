package app.download;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/** A target on a view: its bounds are the view's rectangle on screen, read once it is laid out. */
public class ViewTapTarget extends TapTarget {
    public final View view;

    public ViewTapTarget(View view, CharSequence title, CharSequence description) {
        super(title, description);
        if (view == null) {
            throw new IllegalArgumentException("Given null view to target");
        }
        this.view = view;
    }

    /** Reads the view's bounds, waiting for its layout if it has none yet, then runs the task. */
    @Override
    public void runNow(final Runnable run) {
        if (view.isLaidOut() && view.getWidth() > 0) {
            readBounds();
            run.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                readBounds();
                run.run();
            }
        });
    }

    public final void readBounds() {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
