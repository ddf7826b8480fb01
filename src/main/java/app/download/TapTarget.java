/*
 * Describes one highlighted target for a guided walkthrough: a required title, an optional
 * description and icon, and styling for the circles, text and dim layer. Each color and text size
 * can come from a literal value or from a resource id, with -1 meaning no resource is set. The
 * getters resolve these against a Context, and a set resource always wins over the literal.
 * Setters return this so calls can be chained. forView creates a ViewTapTarget, and bounds must be
 * assigned before getBounds is called.
 */
package app.download;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

public class TapTarget {
    /**
     * The title is required and non-null, checked in the constructor; the description may be null.
     */
    public final CharSequence title;
    public final CharSequence description;
    public Drawable icon;
    public float outerCircleAlpha = 0.96f;
    public Rect bounds;
    public int targetRadius = 44;
    /**
     * -1 means no resource is set; any other value is treated as a resource id when colors are
     * resolved.
     */
    public int outerCircleColorRes = -1;
    public int targetCircleColorRes = -1;
    public int titleTextColorRes = -1;
    public int textColorRes = -1;
    public int descriptionTextColorRes = -1;
    /**
     * Literal colors default to null, so a getter returns null when neither a literal color nor a
     * resource is set.
     */
    public Integer outerCircleColor = null;
    public Integer targetCircleColor = null;
    public Integer titleTextColor = null;
    public Integer textColor = null;
    public Integer descriptionTextColor = null;
    public int titleTextSizeRes = -1;
    public int descriptionTextSizeRes = -1;
    /**
     * These defaults are in sp and are converted to pixels in getTitleTextSize and
     * getDescriptionTextSize.
     */
    public int titleTextSize = 20;
    public int descriptionTextSize = 18;
    public Typeface titleTypeface;
    public Typeface descriptionTypeface;
    public int dimColor = -1;
    public boolean drawShadow = false;
    public boolean cancelable = true;
    public boolean tintTarget = true;
    public boolean transparentTarget = false;
    public float dimAlpha = 0.54f;

    public TapTarget(CharSequence title, CharSequence description) {
        if (title == null) {
            throw new IllegalArgumentException("Cannot pass null title");
        }

        this.title = title;
        this.description = description;
    }

    public static TapTarget forView(View view, CharSequence title, CharSequence description) {
        return new ViewTapTarget(view, title, description);
    }

    public static TapTarget forView(View view, CharSequence title) {
        return forView(view, title, null);
    }

    /**
     * The argument is stored as a color resource id, not as a color value, and is resolved later
     * through ContextCompat.getColor in getOuterCircleColor.
     */
    public TapTarget outerCircleColor(int color) {
        outerCircleColorRes = color;
        return this;
    }

    public Integer getOuterCircleColor(Context context) {
        return resolveColor(context, outerCircleColor, outerCircleColorRes);
    }

    public Integer getTargetCircleColor(Context context) {
        return resolveColor(context, targetCircleColor, targetCircleColorRes);
    }

    public TapTarget textColor(int color) {
        textColorRes = color;
        return this;
    }

    public Integer getTextColor(Context context) {
        return resolveColor(context, textColor, textColorRes);
    }

    public Integer getDescriptionTextColor(Context context) {
        return resolveColor(context, descriptionTextColor, descriptionTextColorRes);
    }

    public int getTitleTextSize(Context context) {
        return resolveDimension(context, titleTextSize, titleTextSizeRes);
    }

    public int getDescriptionTextSize(Context context) {
        return resolveDimension(context, descriptionTextSize, descriptionTextSizeRes);
    }

    public Integer getTitleTextColor(Context context) {
        return resolveColor(context, titleTextColor, titleTextColorRes);
    }

    public TapTarget descriptionTextColor(int color) {
        descriptionTextColorRes = color;
        return this;
    }

    public TapTarget icon(Drawable drawable) {
        return icon(drawable, false);
    }

    /**
     * With animate false, the bounds are set to the drawable's intrinsic size, so a 24x24 drawable
     * gets Rect(0, 0, 24, 24); with animate true, the caller's existing bounds are left untouched.
     */
    public TapTarget icon(Drawable drawable, boolean animate) {
        if (drawable == null) {
            throw new IllegalArgumentException("Cannot use null drawable");
        }
        icon = drawable;
        if (!animate) {
            icon.setBounds(new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight()));
        }
        return this;
    }

    /**
     * A set resource wins; otherwise defValue is taken as sp and converted with ThemeUtils.spToPx.
     */
    public final int resolveDimension(Context context, int defValue, int dimenRes) {
        // For example, with no resource and the default of 20, the result is spToPx(context, 20).
        if (dimenRes != -1) {
            return context.getResources().getDimensionPixelSize(dimenRes);
        }

        return ThemeUtils.spToPx(context, defValue);
    }

    /**
     * Returns null when no resource is set and defColor is null, so callers must handle a null
     * color.
     */
    public final Integer resolveColor(Context context, Integer defColor, int colorRes) {
        if (colorRes != -1) {
            return ContextCompat.getColor(context, colorRes);
        }

        return defColor;
    }

    /**
     * Runs the Runnable synchronously on the caller's thread.
     */
    public void runNow(Runnable run) {
        run.run();
    }

    /**
     * bounds is a public field set from outside; it is checked only when requested here.
     */
    public Rect getBounds() {
        if (bounds == null) {
            throw new IllegalStateException("Requesting bounds that are not set! Make sure your target is ready");
        }
        return bounds;
    }
}
