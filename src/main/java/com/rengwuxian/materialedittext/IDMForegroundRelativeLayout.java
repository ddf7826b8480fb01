/*
 * Draws one drawable on top of a RelativeLayout's background and children, placed by a gravity
 * inside either the whole view or its padded area. The setters and the layout and size callbacks
 * only set boundsChanged. draw() paints the normal content first through super.draw. If the mark
 * is set, it then fits the drawable with Gravity.apply and clears the mark, and draws the drawable
 * last. The state-change, jump-to-state and verifyDrawable overrides keep the drawable in step
 * with the view, so state lists and animated drawables work on it.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;

import app.download.StyleableAttrs;

public class IDMForegroundRelativeLayout extends RelativeLayout {

    /**
     * Scratch rects reused on every recompute: selfBounds holds the container area and
     * overlayBounds receives the drawable's placed rect.
     */
    public final Rect selfBounds = new Rect(), overlayBounds = new Rect();
    public Drawable foreground;
    /**
     * FILL makes Gravity.apply stretch the drawable over the whole container rect, whatever its
     * intrinsic size.
     */
    public int foregroundGravity = Gravity.FILL;
    /**
     * True lets the drawable cover the padding; false places it inside the padding.
     */
    public boolean foregroundInPadding = true;
    /**
     * Set by layout, size, foreground and gravity changes. draw() recomputes the foreground
     * bounds only while this is true, then clears it.
     */
    public boolean boundsChanged = false;

    public IDMForegroundRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public IDMForegroundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle, 0);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        final Drawable d = foreground;
        if (d != null && d.isStateful()){
            d.setState(getDrawableState());
        }
    }

    @Override
    public void draw(Canvas canvas){
        // super.draw runs first so the foreground ends up above the background and every child.
        super.draw(canvas);

        final Drawable d = foreground;
        if (d != null) {
            if (boundsChanged){
                boundsChanged = false;
                final Rect self = selfBounds;
                final Rect o = overlayBounds;
                // Size comes from the view's own edges, so the container rect is in local
                // coordinates starting at 0,0.
                final int w = getRight() - getLeft();
                final int h = getBottom() - getTop();

                if (foregroundInPadding){
                    self.set(0, 0, w, h);
                } else {
                    // Example: a 200x100 view with padding 10 on every side gives a container of
                    // (10,10) to (190,90).
                    self.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
                }

                // Gravity.apply places a rect of the drawable's intrinsic size inside self
                // according to the gravity; for a filled axis it takes self's extent on that axis
                // instead.
                Gravity.apply(foregroundGravity, d.getIntrinsicWidth(), d.getIntrinsicHeight(), self, o);
                d.setBounds(o);
            }
            d.draw(canvas);
        }
    }

    @Override
    public Drawable getForeground() {
        return foreground;
    }

    @Override
    public int getForegroundGravity() {
        return foregroundGravity;
    }

    @Override
    public void jumpDrawablesToCurrentState(){
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout pass that reports a change marks the bounds dirty; one that reports none keeps
        // a mark set by onSizeChanged, setForeground or setForegroundGravity.
        boundsChanged |= changed;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        boundsChanged = true;
    }

    @Override
    public void setForeground(Drawable drawable){
        // Passing the current drawable again does nothing, so no relayout or redraw is triggered.
        if (foreground != drawable){
            if (foreground != null) {
                // Detaches the old drawable so its invalidate and scheduling callbacks no longer
                // reach this view.
                foreground.setCallback(null);
                unscheduleDrawable(foreground);
            }
            foreground = drawable;
            if (drawable != null) {
                // With willNotDraw set, a ViewGroup can skip draw(), so the flag is cleared for
                // the foreground to be painted.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (foregroundGravity == Gravity.FILL){
                    Rect padding = new Rect();
                    drawable.getPadding(padding);
                }
            }else {
                setWillNotDraw(true);
            }
            // Marks the bounds dirty so the next draw() places the new drawable before painting
            // it.
            boundsChanged = true;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int foregroundGravity){
        if (this.foregroundGravity != foregroundGravity){
            // A gravity missing a horizontal part gets START, and one missing a vertical part gets
            // TOP; for example, CENTER_VERTICAL becomes CENTER_VERTICAL|START.
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0){
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0){
                foregroundGravity |= Gravity.TOP;
            }
            this.foregroundGravity = foregroundGravity;

            if (this.foregroundGravity == Gravity.FILL && foreground != null){
                Rect padding = new Rect();
                foreground.getPadding(padding);
            }

            boundsChanged = true;
            requestLayout();
            invalidate();
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who){
        // Claiming the foreground lets its invalidate and schedule requests be accepted by this
        // view.
        return super.verifyDrawable(who) || (who == foreground);
    }

    public final void initAttributes(Context context, AttributeSet attrs,
            int defStyle, int defStyleRes) {
        // Reads the foreground drawable from XML or the style; if none is given, the field stays
        // null and no callback is attached.
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.FOREGROUND_ATTRS,
                defStyle, defStyleRes);

        final Drawable d = a.getDrawable(StyleableAttrs.FOREGROUND);
        if (d != null) {
            setForeground(d);
        }

        // TypedArray instances are pooled and must be recycled once their values are read.
        a.recycle();
    }

}
