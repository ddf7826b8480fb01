/*
 * Tints the button's background with the stored primary colour when the button is built, and sets
 * white text when that colour counts as dark. The flipped state is held in an AtomicBoolean, so a
 * value set on one thread is seen by reads on another.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.download.DbUtils2;

import java.util.concurrent.atomic.AtomicBoolean;

public class EButton extends androidx.appcompat.widget.AppCompatButton {

    public final AtomicBoolean flipped = new AtomicBoolean(false);

    public EButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so the background from the layout or style already exists when it is
        // tinted.
        applyColors(context);
    }

    public EButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyColors(context);
    }

    public void setFlipped(boolean value) {
        flipped.set(value);
    }

    public boolean isFlipped() {
        return flipped.get();
    }

    public final void applyColors(Context context) {
        try {
            Integer primary = DbUtils2
                    .getInstance(context)
                    .getPrimaryColor();
            if (primary != null) {
                Drawable d = getBackground();
                // SRC_IN keeps the background's shape and alpha but paints it in the primary
                // colour; a null background throws here, the catch swallows it, and the button
                // keeps its styled look.
                d.setColorFilter(primary,
                        PorterDuff.Mode.SRC_IN);
                setBackgroundDrawable(d);
                // White text on dark backgrounds
                if (DbUtils2.isDark(primary)) setTextColor(Color.WHITE);
            }
        } catch (Throwable ignored) {
        }
    }
}
