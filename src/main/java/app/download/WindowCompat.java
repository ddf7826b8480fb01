package app.download;

import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Helper for accessing {@link android.view.Window} in a backwards compatible way.
 */
public final class WindowCompat {
    public static class Api30Impl {
        public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
        }
    }

    /**
     * Emulates decor fitting on API levels below 30 by toggling three layout flags of the decor
     * view.
     */
    public static class LegacyImpl {
        public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
            final View v = window.getDecorView();
            // Read-modify-write, so visibility flags other than the three layout flags are kept.
            int flags = v.getSystemUiVisibility();
            if (decorFitsSystemWindows) {
                // Fitting means none of the three layout flags may stay set.
                flags &= ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                flags |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            v.setSystemUiVisibility(flags);
        }
    }


    /**
     * A compat variant of {@link android.view.Window#setDecorFitsSystemWindows(boolean)}, which was
     * introduced in API 30 ({@link Build.VERSION_CODES#R}).
     *
     * <p>On API &lt; 30 devices, this method sets the layout configuration via the
     * {@link android.view.View#setSystemUiVisibility(int)} API.
     *
     * @param window The Window instance on which to enable or disable decor fitting window insets.
     * @param decorFitsSystemWindows {@code true} to make this window fit system windows,
     *                               {@code false} otherwise.
     */
    public static void setDecorFitsSystemWindows(Window window,
            boolean decorFitsSystemWindows) {
        // 30 is the first API level with Window.setDecorFitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) {
            Api30Impl.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
        } else {
            LegacyImpl.setDecorFitsSystemWindows(window, decorFitsSystemWindows);
        }
    }

    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window, view);
    }


}
