package app.download;

import android.content.Context;
import android.content.res.TypedArray;

/** Colours taken from the context's theme. */
public final class ContextColors {
    private ContextColors() {
    }

    /** The colour the theme gives an attribute, 0 when the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
