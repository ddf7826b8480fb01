/*
 * Seek bar that tints its thumb and progress drawable with the stored primary colour at
 * construction and takes focus when touched. The thumb gets the colour directly. A layered
 * progress drawable gets a shifted shade on layers 0 and 1 and the colour itself on layer 2, while
 * a single drawable gets the colour itself. The colour is kept in tintColor.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.download.DbUtils2;

public class ESeekBar extends AppCompatSeekBar {
    public Integer tintColor;

    public ESeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(context);
    }

    public ESeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(context);
    }

    @Override
    public Drawable getThumb() {
        return super.getThumb();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (isEnabled()) {
                int action = event.getAction();
                // A touch-down on an enabled bar without focus asks for focus first; the event
                // always goes on to super, so dragging works as usual even if the focus step
                // fails.
                if (action == MotionEvent.ACTION_DOWN && !isFocused()) {
                    requestFocus();
                }
            }
        } catch (Throwable ignored) {
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
    }

    public final void applyTint(Context context) {
        try {
            // The colour is stored in the field before use, so it stays readable after
            // construction.
            tintColor = DbUtils2
                    .getInstance(context)
                    .getPrimaryColor();
            if (tintColor != null) {
                // The thumb is tinted on its own, before and apart from the progress drawable, so
                // a bar without a progress drawable still gets a tinted thumb.
                if (getThumb() != null) {
                    getThumb().setColorFilter(
                            tintColor,
                            PorterDuff.Mode.SRC_IN
                    );
                }
                if (getProgressDrawable() != null) {
                    int colorFilter = tintColor;
                    Drawable outputDrawable;
                    // Only a LayerDrawable is split into layers; any other progress drawable is
                    // tinted as one piece with the colour itself.
                    if (getProgressDrawable() instanceof LayerDrawable) {
                        // Background and secondary layers get a shifted shade of the tint
                        if (DbUtils2.isDark(tintColor)) {
                            colorFilter = DbUtils2
                                    .darken(colorFilter, 0.8f, 0.2f);
                        } else {
                            colorFilter = DbUtils2
                                    .lighten(colorFilter, 1.2f, 0.2f);
                        }
                        LayerDrawable d = (LayerDrawable)
                                getProgressDrawable();
                        // Each layer is tinted in its own try, so a failure on layer 0 still lets
                        // layer 1 be tinted.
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
                        // Layer 2 must exist; with fewer layers this throws and the outer catch
                        // leaves the progress layer untinted, though the thumb is already done.
                        outputDrawable = d.getDrawable(2);
                    } else {
                        outputDrawable = getProgressDrawable();
                    }
                    // The progress layer gets the unshifted colour, matching the thumb.
                    outputDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
