/*
 * LinearLayout that caps its measured width at a limit derived from the screen width and a
 * minimum, and caps its measured height at maxHeight. After a normal measure, it works out the
 * width limit and measures again only when a limit is exceeded. Only the overflowing dimension
 * gets a new spec, and the parent's mode is kept for it.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.download.StyleableAttrs;

public class MaxScreenWidthLinearLayout extends LinearLayout {

    /**
     * widthPercent is a fraction of the full display width and minWidth is in pixels; zero turns
     * each one off.
     */
    public float widthPercent = 0, minWidth = 0;
    /**
     * In pixels; zero means no height cap. initAttributes does not read it, so it is set only
     * through setMaxHeight or the field itself.
     */
    public int maxHeight = 0;

    public MaxScreenWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public MaxScreenWidthLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public float getMinWidth() {
        return minWidth;
    }

    public float getWidthPercent() {
        return widthPercent;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (widthPercent > 0 || minWidth > 0 || maxHeight > 0){
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // A measured width of zero skips all capping, the height cap included.
            if (width > 0) {
                // When both are set, the larger value wins. Example: a 1080-pixel-wide display
                // with widthPercent 0.8 and minWidth 900 gives max(864, 900) = 900. The system
                // display metrics are used, not the window's.
                int maxWidth = minWidth > 0 && widthPercent > 0
                        ? (int) (Math.max((int) (Resources.getSystem().getDisplayMetrics().widthPixels*widthPercent), minWidth))
                        : minWidth > 0
                        ? (int) minWidth
                        : widthPercent > 0
                            ? (int) (Resources.getSystem().getDisplayMetrics().widthPixels*widthPercent)
                            : 0;

                // Example: maxHeight 400 with a measured height of 650 sets this to true; a height
                // of 300 does not.
                boolean modifyHeight = maxHeight > 0 && height > maxHeight;

                // The second pass runs only when width or height overflows its limit; a dimension
                // within its limit keeps the original spec.
                if ((maxWidth > 0 && width > maxWidth) || modifyHeight)
                    super.onMeasure(
                            maxWidth > 0 && width > maxWidth ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec)) : widthMeasureSpec,
                            modifyHeight ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.getMode(heightMeasureSpec)) : heightMeasureSpec);
            }
        }
    }

    /**
     * The new value applies at the next measure; no layout is requested here.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
    }

    public void setWidthPercent(float widthPercent) {
        this.widthPercent = widthPercent;
    }

    public final void initAttributes(Context context, AttributeSet attrs,
            int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MAX_SCREEN_WIDTH_LAYOUT_ATTRS,
                defStyle, 0);

        try {
            widthPercent = a.getFloat(StyleableAttrs.WIDTH_PERCENT, widthPercent);
            // getDimension keeps the fractional pixel value, which suits the float field.
            minWidth = a.getDimension(StyleableAttrs.MIN_WIDTH, minWidth);
        }finally {
            a.recycle();
        }
    }
}
