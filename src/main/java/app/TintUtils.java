package app;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tinting of a view's own drawables (a switch's thumb and track) in place.
 */
public final class TintUtils {

    private TintUtils() {
    }

    /** The drawable in a form that takes a tint; on this API level the drawable itself. */
    public static Drawable unwrap(Drawable drawable) {
        return drawable == null ? null : DrawableCompat.wrap(drawable);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        if (drawable != null) DrawableCompat.setTintList(drawable, tint);
    }
}
