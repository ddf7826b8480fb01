package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ETextView that keeps the colour it is given: it takes no custom text or icon colour from the
 * theme settings.
 */
public class NonCustomColorTextView extends ETextView {
    public NonCustomColorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonCustomColorTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Integer getCustomTextColor(Context context) {
        return null;
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        return null;
    }
}
