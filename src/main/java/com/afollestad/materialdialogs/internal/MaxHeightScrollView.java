/*
 * Caps a scroll view's measured height at a pixel size read from its XML attributes. Both
 * constructors read the attributes once, and onMeasure then replaces the height spec that the
 * parent passed in with an AT_MOST spec whenever that cap is positive.
 */
package com.afollestad.materialdialogs.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.download.AttributeIds;

public class MaxHeightScrollView extends ScrollView {

    /**
     * Cap in pixels; 0 (the value when the attribute is absent) means no cap.
     */
    public int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public final void readAttributes(Context context, AttributeSet attrs) {
            if (attrs != null) {
                // With a null AttributeSet nothing is read, so maxHeight keeps its default of 0
                // and the view measures like a plain ScrollView.
                final TypedArray a = context.obtainStyledAttributes(attrs, AttributeIds.STYLEABLE);

                maxHeight = a.getDimensionPixelSize(AttributeIds.MAX_HEIGHT, 0);

                // The TypedArray must be recycled after reading; the pixel size is already copied
                // into maxHeight.
                a.recycle();
            }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With maxHeight 300 the content may grow up to 300 px and no further, whatever height the
        // parent offered. The parent's own spec is used only when maxHeight is 0 or negative.
        super.onMeasure(
                widthMeasureSpec,
                maxHeight > 0
                        ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                        : heightMeasureSpec);
    }
}
