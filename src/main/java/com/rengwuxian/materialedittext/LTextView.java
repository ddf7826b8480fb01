/*
 * Text view that, when created, takes a base color from DbUtils2, blends it and uses the result as
 * its text color. It remembers that color so setEnabled can switch between it and a disabled color
 * given by the caller.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.download.DbUtils2;

public class LTextView extends AppCompatTextView {

    /**
     * Color restored when the view is enabled; it stays null if init threw before assigning it.
     */
    public Integer enabledTextColor;

    public LTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public final void init(Context context, AttributeSet attrs) {
        try {
            Integer customColor = DbUtils2.getInstance(context).getBaseColor();
            // A null base color keeps the XML or theme color and records its default as the
            // enabled color.
            if (customColor != null) {
                enabledTextColor = DbUtils2.blendColor(customColor, 0.7f, 0.2f);
                setTextColor(enabledTextColor);
            } else enabledTextColor = getTextColors().getDefaultColor();
        } catch (Throwable e) {
        }
    }

    /**
     * Disabling always applies disabledTextColor; enabling restores enabledTextColor only when one
     * was recorded.
     */
    public void setEnabled(boolean enabled, int disabledTextColor) {
        super.setEnabled(enabled);
        try {
            if (!enabled) {
                setTextColor(disabledTextColor);
            } else if (enabledTextColor != null) {
                setTextColor(enabledTextColor);
            }
        }catch (Exception ignored){

        }
    }
}
