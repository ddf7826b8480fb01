/*
 * Adapts a view's ViewOverlay to OverlayHost. The overlay is fetched once in the constructor, and
 * add and remove forward drawables to it so they draw over that view.
 */
package app.download;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOverlay;

public class ViewOverlayWrapper implements OverlayHost
{
    public final ViewOverlay overlay;

    public ViewOverlayWrapper(View view)
    {
        overlay = view.getOverlay();
    }

    @Override
    public void add(Drawable drawable)
    {
        overlay.add(drawable);
    }

    @Override
    public void remove(Drawable drawable)
    {
        overlay.remove(drawable);
    }
}
