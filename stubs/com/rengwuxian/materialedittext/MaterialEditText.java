package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.content.res.ColorStateList;
import android.text.TextUtils;

/**
 * Stand-in for MaterialEditText of com.rengwuxian.materialedittext:library, which is not served here (or is called by names its served version lacks).
 * Only the members the code calls, with their real behaviour.
 */
public class MaterialEditText extends androidx.appcompat.widget.AppCompatEditText {

    public MaterialEditText(Context context) {
        super(context);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttrs(attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttrs(attrs);
    }

    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private boolean programmatic;
    private int maxCharacters = -1;
    private Integer underlineColor;

    /** Sets the text with the programmatic flag up, so text watchers can tell it from typing. */
    public void setTextProgrammatically(CharSequence text) {
        programmatic = true;
        try {
            setText(text);
        } finally {
            programmatic = false;
        }
    }

    /** True only inside setTextProgrammatically. */
    public boolean ۦۗ۠() {
        return programmatic;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(getText());
    }

    /** The met_maxCharacters attribute of the layout; 0 when none is set. */
    public int getMaxCharacters() {
        return Math.max(maxCharacters, 0);
    }

    public void setMaxCharacters(int max) {
        maxCharacters = max;
    }

    /** The colour of the line under the text. */
    public void setUnderlineColor(int color) {
        underlineColor = color;
        setBackgroundTintList(ColorStateList.valueOf(color));
    }

    public int getUnderlineColor() {
        if (underlineColor != null) return underlineColor;
        ColorStateList tint = getBackgroundTintList();
        return tint != null ? tint.getDefaultColor() : getCurrentTextColor();
    }

    /** The base colour: the text in it, the hint in it at a quarter opacity. */
    public void setBaseColor(Integer color) {
        if (color == null) return;
        setTextColor(color);
        setHintTextColor((color & 0x00FFFFFF) | 0x44000000);
    }

    private void readAttrs(AttributeSet attrs) {
        if (attrs != null) maxCharacters = attrs.getAttributeIntValue(APP_NS, "met_maxCharacters", -1);
    }
}
