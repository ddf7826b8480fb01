/*
 * RelativeLayout that reads a top-margin dimension from XML. When the margin is positive, it runs
 * a second measure pass with that amount subtracted from its measured height. The height mode from
 * the parent carries over, so an exact height stays exact and an upper bound becomes a tighter
 * bound.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.download.StyleableAttrs;

public class MarginRelativeLayout extends RelativeLayout {

    /**
     * In pixels, read from the MARGIN_TOP_RELATIVE attribute; 0 by default, which leaves the first
     * measure as the result.
     */
    public int marginTop;

    public MarginRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public MarginRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public int getMarginTop() {
        return marginTop;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass produces the natural height that the margin is taken from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a height of 500 with marginTop 64 remeasures at 436; a margin that leaves zero
        // or less keeps the first measurement.
        if (marginTop > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // Measure again with the top margin taken off the height
            if (height > 0 && (height-=marginTop) > 0)
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
        }
    }

    public void setMarginTop(int marginTop){
        if (marginTop != this.marginTop) {
            this.marginTop = marginTop;
            // Posts only a redraw, not a measure, so the changed margin shows up at the next
            // layout pass.
            postInvalidate();
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs,
            int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MARGIN_RELATIVE_LAYOUT_ATTRS,
                defStyle, 0);

        try {
            // getDimensionPixelSize converts the attribute to whole pixels.
            marginTop = a.getDimensionPixelSize(StyleableAttrs.MARGIN_TOP_RELATIVE, 0);
        }finally {
            a.recycle();
        }
    }
}
