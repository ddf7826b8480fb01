/*
 * Image view that paints an optional foreground drawable over its image and tints the image with
 * the stored accent colour. The foreground comes from a styled attribute at construction or from
 * setForeground, which makes this view the drawable's callback. The draw, state, layout and size
 * overrides then keep that drawable painted last, matching the view's state and covering the whole
 * view. The enable helpers switch the colour filter between a given disabled colour and the saved
 * tint or a given normal colour.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.download.DbUtils2;
import app.download.StyleableAttrs;

public class EImageView extends AppCompatImageView {
    public Drawable foregroundDrawable;
    public Integer tintColor;

    public EImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public EImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public void draw(Canvas canvas) {
        // The foreground is drawn after the image, so it sits on top of it.
        super.draw(canvas);
        if (foregroundDrawable != null) {
            foregroundDrawable.draw(canvas);
        }
    }

    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (foregroundDrawable != null && foregroundDrawable.isStateful()) {
            // Passes the view's pressed, focused and similar states on, so a selector or ripple
            // foreground reacts to them.
            foregroundDrawable.setState(getDrawableState());
        }
    }

    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foregroundDrawable != null) {
            foregroundDrawable.jumpToCurrentState();
        }

    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (foregroundDrawable != null) {
            // Bounds start at 0,0 because the drawable is drawn in the view's own coordinates and
            // covers its full measured size.
            foregroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (foregroundDrawable != null) {
            foregroundDrawable.setBounds(0, 0, width, height);
            invalidate();
        }

    }

    public void setForeground(Drawable drawable) {
        // Setting the same drawable again does nothing, which avoids an extra layout pass.
        if (foregroundDrawable != drawable) {
            if (foregroundDrawable != null) {
                // The old drawable's callback is cleared and its scheduled frames cancelled, so it
                // can no longer redraw or animate this view.
                foregroundDrawable.setCallback(null);
                unscheduleDrawable(foregroundDrawable);
            }

            foregroundDrawable = drawable;
            if (drawable != null) {
                // With this view as callback the drawable can ask for redraws; verifyDrawable
                // below must accept it for those requests to take effect.
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
            }

            // The layout pass reaches onLayout, which sets the new drawable's bounds.
            requestLayout();
            invalidate();
        }
    }

    public boolean verifyDrawable(Drawable drawable) {
        // Accepting the foreground lets its invalidations and scheduled animation frames reach
        // this view.
        return super.verifyDrawable(drawable) || drawable == foregroundDrawable;
    }

    /**
     * When disabled, the disabled colour is always the filter; when enabled, tintColor wins over
     * normal. If both are null and disabled is non-zero the filter is just removed, while with
     * disabled 0 the current filter stays.
     */
    public void setEnabledWithColors(boolean enabled, int disabled, Integer normal) {
        try {
            super.setEnabled(enabled);
            if (!enabled) {
                clearColorFilter();
                setColorFilter(disabled);
            } else {
                if (tintColor != null) {
                    clearColorFilter();
                    setColorFilter(tintColor);
                } else if (normal != null) {
                    clearColorFilter();
                    setColorFilter(normal);
                } else if (disabled != 0) {
                    clearColorFilter();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.IMAGE_VIEW_ATTRS, defStyleAttr, 0);
        try {
            // The saved tint is what the enable helpers restore when the view is enabled again.
            tintColor = getCustomIconColor(context);
            if (tintColor != null) setColorFilter(tintColor);
            Drawable foregroundDrawable = a.getDrawable(StyleableAttrs.FOREGROUND);
            if (foregroundDrawable != null) {
                setForeground(foregroundDrawable);
            }
        } catch (Throwable ignored) {
        } finally {
            // Recycled in finally, so the TypedArray is released even when a lookup throws.
            a.recycle();
        }
    }

    public Integer getCustomIconColor(Context context) {
        return DbUtils2.getInstance(context).getAccentColor();
    }

    /**
     * Same choice as setEnabledWithColors without a normal colour: enabled with no saved tint only
     * clears the filter when disabled is non-zero.
     */
    public void setEnabledWithColor(boolean enabled, int disabled) {
        try {
            super.setEnabled(enabled);
            if (!enabled) {
                clearColorFilter();
                setColorFilter(disabled);
            } else {
                if (tintColor != null) {
                    clearColorFilter();
                    setColorFilter(tintColor);
                } else if (disabled != 0) {
                    clearColorFilter();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /** setEnabledWithColor under the names its callers use. */
    public void ۦۖ۬(boolean enabled, int color) {
        setEnabledWithColor(enabled, color);
    }

    public void applyEnabledColor(boolean enabled, int color) {
        setEnabledWithColor(enabled, color);
    }

    public void setActive(boolean enabled, int color) {
        setEnabledWithColor(enabled, color);
    }

    /**
     * An overload taking a colour, not an override of View.setEnabled(boolean).
     */
    public void setEnabled(boolean enabled, int color) {
        setEnabledWithColor(enabled, color);
    }
}
