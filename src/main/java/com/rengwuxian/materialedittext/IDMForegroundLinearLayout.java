/*
 * A LinearLayout that paints a foreground drawable, read from XML or set in code, on top of its
 * children. The drawable's bounds are recomputed lazily inside draw, and only after a size change,
 * a layout change, or a new drawable or gravity has set foregroundBoundsChanged. Gravity places
 * the drawable either within the whole view or within its padding. The view registers itself as
 * the drawable's callback and passes on its drawable state, so stateful or animated foregrounds
 * stay in sync.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.download.StyleableAttrs;

public class IDMForegroundLinearLayout extends LinearLayout {

    /**
     * Drawable painted over the children; null means there is no foreground.
     */
    public Drawable foreground;

    /**
     * Reused rectangles: the area the foreground may cover, and where gravity places it inside
     * that area.
     */
    public final Rect selfBounds = new Rect();
    public final Rect overlayBounds = new Rect();

    /**
     * When true, the foreground may cover the whole view; when false, it stays inside the padding.
     */
    public boolean foregroundInPadding = true;

    /**
     * Set by size, layout and setter changes. draw recomputes the bounds only while this is true
     * and then clears it.
     */
    public boolean foregroundBoundsChanged = false;

    /**
     * FILL stretches the drawable over the whole allowed area.
     */
    public int foregroundGravity = Gravity.FILL;

    public IDMForegroundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initForeground(context, attrs, 0 ,0);
    }

    public IDMForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initForeground(context, attrs, defStyleAttr, 0);
    }

    public final void initForeground(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        TypedArray a =
                context.obtainStyledAttributes(attrs, StyleableAttrs.FOREGROUND_ATTRS, defStyleAttr, defStyleRes);

        final Drawable d = a.getDrawable(StyleableAttrs.FOREGROUND);
        if (d != null) {
            setForeground(d);
        }

        a.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the foreground above the background and the children.
        super.draw(canvas);

        final Drawable foreground = this.foreground;
        if (foreground != null) {
            final Drawable foregroundToDraw = foreground;

            if (foregroundBoundsChanged) {
                foregroundBoundsChanged = false;
                final Rect selfBounds = this.selfBounds;
                final Rect overlayBounds = this.overlayBounds;

                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                // Example: with a 200x100 view and padding of 10 on every side, excluding the
                // padding gives selfBounds (10, 10, 190, 90).
                if (foregroundInPadding) {
                    selfBounds.set(0, 0, w, h);
                } else {
                    selfBounds.set(
                            getPaddingLeft(),
                            getPaddingTop(),
                            w - getPaddingRight(),
                            h - getPaddingBottom());
                }

                // Places a drawable of its intrinsic size inside selfBounds. With FILL it takes
                // all of selfBounds whatever its size.
                Gravity.apply(
                        foregroundGravity,
                        foregroundToDraw.getIntrinsicWidth(),
                        foregroundToDraw.getIntrinsicHeight(),
                        selfBounds,
                        overlayBounds);

                foregroundToDraw.setBounds(overlayBounds);
            }

            foregroundToDraw.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        foregroundBoundsChanged = true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The |= keeps a true value set earlier, for example by onSizeChanged, until draw consumes
        // it.
        foregroundBoundsChanged |= changed;
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Accepting the foreground lets its invalidations and animations redraw this view.
        return super.verifyDrawable(who) || (who == foreground);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null)
            foreground.jumpToCurrentState();
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable foreground = this.foreground;
        if (foreground != null && foreground.isStateful()) {
            // Keeps pressed or focused looks of the foreground in step with the view's own state.
            foreground.setState(getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    public void setForeground(Drawable drawable) {
        if (foreground != drawable) {
            // The old drawable is detached and unscheduled so it stops invalidating this view.
            if (foreground != null) {
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }

            foreground = drawable;

            if (drawable != null) {
                // Clearing the will-not-draw flag makes draw run even with no background, so the
                // foreground appears.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL) {
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            } else {
                setWillNotDraw(true);
            }
            foregroundBoundsChanged = true;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    @Override
    public void setForegroundGravity(int gravity) {
        if (foregroundGravity != gravity) {
            // Missing axes get defaults. For example, CENTER_VERTICAL alone becomes
            // CENTER_VERTICAL | START, and START alone becomes START | TOP.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            foregroundGravity = gravity;

            if (foregroundGravity == Gravity.FILL && foreground != null) {
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            foregroundBoundsChanged = true;
            requestLayout();
            invalidate();
        }
    }
}
