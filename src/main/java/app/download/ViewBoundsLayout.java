package app.download;

import android.annotation.SuppressLint;
import android.view.View;

/**
 * Sets view bounds through View.setLeftTopRightBottom while that method exists.
 */
public class ViewBoundsLayout extends ViewMatrixCompat {

    /**
     * Shared by every instance; once false it is never retried.
     */
    public static boolean nativeSupported = true;

    // View.setLeftTopRightBottom is not always available; stop calling it once it is missing
    @Override
    @SuppressLint("NewApi")
    public void setBounds(View view, int left, int top, int right, int bottom) {
        // When unsupported this does nothing, and the bounds stay unchanged.
        if (nativeSupported) {
            try {
                view.setLeftTopRightBottom(left, top, right, bottom);
            } catch (NoSuchMethodError e) {
                nativeSupported = false;
            }
        }
    }
}
