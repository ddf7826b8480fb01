/*
 * Image view on EImageView whose custom icon color hook returns null, plus a setter that applies a
 * given tint directly.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

public class NonCustomColorImageView extends EImageView {
    public NonCustomColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonCustomColorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Stores the color in the inherited tintColor and applies it as a color filter right away.
     */
    public void setCustomColor(int color){
        tintColor = color;
        setColorFilter(color);
    }

    @Override
    public Integer getCustomIconColor(Context context) {
        return null;
    }
}
