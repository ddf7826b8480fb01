/*
 * LinearLayout that reads a top-margin dimension from XML. When the margin is positive, it
 * measures itself a second time with that amount taken off its measured height. The parent's
 * height mode is kept, so an EXACTLY spec stays exact at the smaller size and an AT_MOST spec gets
 * the lower cap.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.download.StyleableAttrs;

public class MarginLinearLayout extends LinearLayout {

    /**
     * In pixels, read from the MARGIN_TOP attribute; defaults to 0, which skips the second
     * measure.
     */
    public int marginTop;

    public MarginLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public MarginLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    public int getMarginTop() {
        return marginTop;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the natural height that the margin is subtracted from.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a measured height of 300 with marginTop 48 remeasures at 252; if the margin is
        // equal to or larger than the height, the first result is kept.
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
            // Only a redraw is posted, not a new measure, so the new margin takes effect at the
            // next layout pass.
            postInvalidate();
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs,
            int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.MARGIN_LINEAR_LAYOUT_ATTRS,
                defStyle, 0);

        try {
            // getDimensionPixelSize turns dp or sp values into whole pixels.
            marginTop = a.getDimensionPixelSize(StyleableAttrs.MARGIN_TOP, 0);
        }finally {
            a.recycle();
        }
    }
}
