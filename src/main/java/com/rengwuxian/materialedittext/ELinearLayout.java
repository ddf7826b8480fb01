/*
 * LinearLayout that caps its measured width and height at a fraction of the size its parent's
 * measure spec offers. Both ratios are read from styled attributes at construction; a ratio of
 * zero, the default, leaves that dimension uncapped.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.download.StyleableAttrs;

public class ELinearLayout extends LinearLayout {

    public float maxWidthRatio = 0;
    public float maxHeightRatio = 0;

    public ELinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs, 0);
    }

    public ELinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs, defStyleAttr);
    }

    // Caps the measured size to a fraction of the available spec size
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A normal first pass finds the size the layout wants before any cap is applied.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean needsMeasure = false;
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (height > 0 && maxHeightRatio > 0) {
            // Example: spec size 1000 and ratio 0.5 give a maxHeight of 500, so a measured height
            // of 700 is cut to 500. The cap uses the spec size whatever its mode.
            int maxHeight = (int) (MeasureSpec.getSize(heightMeasureSpec) * maxHeightRatio);
            if (height > maxHeight) {
                height = maxHeight;
                // The parent's mode is kept and only the size is replaced, so the second pass
                // measures the children inside the smaller bound.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
                needsMeasure = true;
            }
        }

        if (width > 0 && maxWidthRatio > 0) {
            int maxWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * maxWidthRatio);
            if (width > maxWidth) {
                width = maxWidth;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec));
                needsMeasure = true;
            }
        }

        if (needsMeasure) {
            // Measuring again only when a cap applied avoids a second pass in the common case.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public final void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(
                attrs, StyleableAttrs.LINEAR_LAYOUT_ATTRS, defStyle, 0);

        try {
            // The current field value is the default, so a missing attribute leaves the ratio at
            // 0.
            maxHeightRatio = a.getFloat(StyleableAttrs.MAX_HEIGHT_RATIO, maxHeightRatio);
            maxWidthRatio = a.getFloat(StyleableAttrs.MAX_WIDTH_RATIO, maxWidthRatio);
        } finally {
            a.recycle();
        }
    }
}
