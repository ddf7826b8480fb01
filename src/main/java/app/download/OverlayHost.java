package app.download;

import android.graphics.drawable.Drawable;

/** Drawables drawn over a view. */
public interface OverlayHost {
    void add(Drawable drawable);

    void remove(Drawable drawable);
}
