/*
 * Progress bar from the material progress bar library, tinted once at construction with the stored
 * primary colour. A layered progress drawable gets a shifted shade of that colour on layers 0 and
 * 1 and the colour itself on layer 2; any other drawable gets the colour itself. Any failure
 * leaves the bar as styled.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

import app.download.DbUtils2;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class EMaterialProgressBar extends MaterialProgressBar {

    public EMaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintProgress(context);
    }

    public EMaterialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintProgress(context);
    }

    public final void tintProgress(Context context) {
        try {
            Integer accent = DbUtils2
                    .getInstance(context)
                    .getPrimaryColor();
            // Nothing is tinted when no colour is stored or the bar has no progress drawable.
            if (accent != null
                    && getProgressDrawable() != null) {
                int colorFilter = accent;
                Drawable outputDrawable;
                if (getProgressDrawable()
                        instanceof LayerDrawable) {
                    // Background and secondary layers get a shifted shade of the accent
                    if (DbUtils2.isDark(accent)) {
                        colorFilter = DbUtils2
                                .darken(colorFilter, 0.8f, 0.2f);
                    } else {
                        colorFilter = DbUtils2
                                .lighten(colorFilter, 1.2f, 0.2f);
                    }
                    LayerDrawable d = (LayerDrawable)
                            getProgressDrawable();
                    // Each layer has its own try, so a missing or failing layer 0 does not stop
                    // layer 1 from being tinted.
                    try {
                        Drawable background = d.getDrawable(0);
                        background.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    } catch (Throwable ignored) {
                    }
                    try {
                        Drawable secondaryProgress = d.getDrawable(1);
                        secondaryProgress.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    } catch (Throwable ignored) {
                    }
                    // Layer 2 is taken as the progress layer; with fewer than three layers this
                    // throws, and the outer catch skips the final tint.
                    outputDrawable = d.getDrawable(2);
                } else {
                    outputDrawable = getProgressDrawable();
                }
                // The progress itself uses the unshifted colour, so it differs from the shaded
                // background layers.
                outputDrawable.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
            }
        } catch (Throwable ignored) {
        }
    }
}
