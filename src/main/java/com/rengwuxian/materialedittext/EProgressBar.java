/*
 * Platform ProgressBar tinted once at construction with the stored primary colour. With a
 * LayerDrawable, layers 0 and 1 receive a shade shifted from that colour and layer 2 receives the
 * colour unchanged; a plain drawable is tinted with the colour unchanged. Errors are swallowed and
 * the styled look remains.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import app.download.DbUtils2;

public class EProgressBar extends ProgressBar {
    public EProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        tintProgress(context);
    }

    public EProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        tintProgress(context);
    }

    public final void tintProgress(Context context) {
        try {
            Integer accent = DbUtils2
                    .getInstance(context)
                    .getPrimaryColor();
            // Both a stored colour and a progress drawable are needed; otherwise the bar is left
            // untouched.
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
                    // Separate try blocks let layer 1 still be tinted when layer 0 fails.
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
                    // Index 2 must exist; a drawable with two layers throws here and the outer
                    // catch leaves the progress layer untinted.
                    outputDrawable = d.getDrawable(2);
                } else {
                    outputDrawable = getProgressDrawable();
                }
                // The shifted shade is only for layers 0 and 1; the progress layer gets the stored
                // colour itself.
                outputDrawable.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
            }
        } catch (Throwable ignored) {
        }
    }
}
