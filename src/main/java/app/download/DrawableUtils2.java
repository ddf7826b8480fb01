/*
 * Small drawable helpers for tinting, setting a view background and loading a tinted nine-patch
 * through DrawableLoader.
 */
package app.download;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

public final class DrawableUtils2 {
    public static Drawable tintDrawable(Drawable drawable, int color) {
        // The filter is set on the given drawable itself, and that same instance is returned.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void setBackgroundDrawable(View v, Drawable d) {
        v.setBackground(d);
    }

    public static Drawable getDrawable(Context context, int resId) {
        return DrawableLoader.loadDrawable(context, resId);
    }

    public static Drawable getTintedNinePatch(Context context, int color) {
        // The cast throws ClassCastException if the loaded drawable is not a NinePatchDrawable.
        return tintDrawable((NinePatchDrawable) getDrawable(context, DrawableIds.NINE_PATCH), color);
    }
}
