/*
 * A text view that takes its text and icon colors from DbUtils2 when it is built, draws an
 * optional foreground drawable over its content, and can cap its measured size at a fraction of
 * the size offered by its parent. init reads the styled attributes and the colors once. The
 * recorded colors are then reused by setEnabled and by the start and end drawable setters to
 * restore the tint. The overridden view callbacks keep the foreground's bounds, state and
 * invalidation in step with the view.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.download.DbUtils2;

public class ETextView extends AppCompatTextView {

    /**
     * Drawn over the text after super.draw. Null means no foreground. Its bounds track the view's
     * size.
     */
    private Drawable mForeground;
    /**
     * Fraction of the height (or width) size in the measure spec that the view may take. A value
     * of 0 or less turns the cap off.
     */
    private float mHeightPercent = 0;
    private float mWidthPercent = 0;
    /**
     * Set by the first select call, so the original background is captured exactly once.
     */
    private boolean backgroundInit;
    private Drawable mBackground;

    public ETextView(Context context) {
        super(context);
        init(context, null, android.R.attr.textViewStyle);
    }

    public ETextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, android.R.attr.textViewStyle);
    }

    public ETextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private Drawable[] getDrawables() {
        return getCompoundDrawablesRelative();
    }

    /**
     * mColor falls back to the current default text color. mIconColor stays null when DbUtils2
     * returns no icon color, and later tinting depends on that null check.
     */
    private Integer mColor, mIconColor;

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, app.download.StyleableAttrs.ATTRS, defStyle, 0);
        // Each color step sits in its own catch, so a failure leaves the default colors in place.
        // The finally block recycles the TypedArray even if reading an attribute throws.
        try {


            backgroundInit = false;


            try {
                mColor = getCustomTextColor(context);
                if (mColor != null) {
                    setTextColor(mColor);
                } else {
                    // With no custom color, the existing default is recorded so setEnabled can
                    // restore it later.
                    mColor = getTextColors()
                            .getDefaultColor();
                }
            } catch (Throwable unused_ex) {
            }
            try {
                mIconColor = getCustomIconColor(context);
                if (mIconColor != null) {
                    // Mutating first keeps the color filter from spreading to other views that
                    // share the same drawable state.
                    mutateDrawables();
                    setDrawableTint(mIconColor);
                }
            } catch (Throwable unused_ex) {
            }
            // Missing attributes keep the current value of 0, which means no cap.
            mHeightPercent =
                    a.getFloat(app.download.StyleableAttrs.HEIGHT_PERCENT, mHeightPercent);
            mWidthPercent =
                    a.getFloat(app.download.StyleableAttrs.WIDTH_PERCENT, mWidthPercent);
            final Drawable foreground = a.getDrawable(app.download.StyleableAttrs.FOREGROUND);
            if (foreground != null) {
                setForeground(foreground);
            }

        } finally {
            a.recycle();
        }
    }

    private void mutateDrawables() {
        try {
            for (final Drawable drawable : getDrawables()) {
                if (drawable != null) {
                    drawable.mutate();
                }
            }
        } catch (Throwable unused_ex) {
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The foreground is painted after the content, so it appears on top of the text.
        super.draw(canvas);

        if (mForeground != null) {
            mForeground.draw(canvas);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        // A stateful foreground follows the view's pressed and focused state.
        if (mForeground != null && mForeground.isStateful()) {
            mForeground.setState(getDrawableState());
        }
    }

    public Integer getCustomIconColor(Context context) {
        var instance = DbUtils2.getInstance(context);
        return instance.getIconColor();

    }

    public Integer getCustomTextColor(Context context) {


        var instance = DbUtils2.getInstance(context);
        return instance.getTextColor();


    }

    public Integer getInitialColor() {
        return mColor;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (mForeground != null) {
            mForeground.jumpToCurrentState();
        }
    }

    /**
     * The foreground is sized to the measured size. onSizeChanged does the same using the new
     * size.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mForeground != null) {
            mForeground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    /**
     * The view is measured normally first. If a percent is set and the result is larger than
     * percent × spec size, the spec is rebuilt with the capped size and the same mode, and the
     * view is measured again. Example: spec height 1000 and mHeightPercent 0.5 give adjustedHeight
     * 500. A measured height of 700 is larger, so the view is re-measured with 500. A measured
     * height of 400 is left as is.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();

        boolean doneMeasuring = false;

        if (measuredHeight > 0 && mHeightPercent > 0) {
            final int adjustedHeight =
                    (int) (MeasureSpec.getSize(heightMeasureSpec) * mHeightPercent);
            if (measuredHeight > adjustedHeight) {
                heightMeasureSpec =
                        MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.getMode(heightMeasureSpec));
                doneMeasuring = true;
            }
        }

        if (measuredWidth > 0 && mWidthPercent > 0) {
            final int adjustedWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * mWidthPercent);
            if (measuredWidth > adjustedWidth) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(adjustedWidth, MeasureSpec.getMode(widthMeasureSpec));
                doneMeasuring = true;
            }
        }

        // The second pass runs only when one of the caps applied.
        if (doneMeasuring) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mForeground != null) {
            mForeground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    /**
     * The first call stores the current background. Calling with false then restores that
     * background, and calling with true shows the given one.
     */
    public void select(boolean selected, Drawable background) {
        if (!backgroundInit) {
            backgroundInit = true;
            mBackground = getBackground();
        }
        setBackgroundDrawable(selected ? background : mBackground);
    }

    public void setCompoundDrawables(final int start, final int top, final int end, final int bottom) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    /**
     * Applies an SRC_IN filter in the given color to every compound drawable, and swallows any
     * errors. A color of 0 is applied only when mIconColor is set. Otherwise those drawables are
     * left as they are.
     */
    public void setDrawableTint(final int color) {
        try {
            for (final Drawable drawable : getDrawables()) {
                if (drawable != null) {
                    final PorterDuffColorFilter filter;
                    if (color == 0) {
                        if (mIconColor == null) {
                            continue;
                        }
                        filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

                    } else {
                        filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                    drawable.setColorFilter(filter);
                }
            }
        } catch (Throwable unused_ex) {
        }
    }

    /**
     * When disabled, the text and icons take disabledColor. When enabled, they go back to mColor
     * and mIconColor, or the icon filters are cleared when no icon color was recorded.
     */
    public void setEnabled(final boolean enabled, final int disabledColor) {
        super.setEnabled(enabled);
        try {
            if (!enabled) {
                setTextColor(disabledColor);
            } else if (mColor != null) {
                setTextColor(mColor);
            }
        } catch (Exception unused_ex) {
        }
        try {
            if (!enabled) {
                setDrawableTint(disabledColor);
            } else if (mIconColor != null) {
                setDrawableTint(mIconColor);
            } else {
                for (final Drawable drawable : getDrawables()) {
                    if (drawable != null) {
                        drawable.clearColorFilter();
                    }
                }
            }
        } catch (Exception unused_ex) {
        }
    }

    /**
     * Passing 0 for the other three sides clears the start, top and bottom drawables. The new
     * drawable is untinted, so the icon color is applied again.
     */
    public void setEndDrawable(int resId) {
        setCompoundDrawables(0, 0, resId, 0);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    public void setEndDrawable(final Drawable drawable) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    @Override
    public void setForeground(final Drawable foreground) {
        // Returning early for the same instance avoids resetting its callback and state.
        if (mForeground == foreground) {
            return;
        }

        if (mForeground != null) {
            // Detaching and unscheduling the old drawable stops it from invalidating this view or
            // running its animations.
            mForeground.setCallback(null);
            unscheduleDrawable(mForeground);
        }

        mForeground = foreground;

        if (foreground != null) {
            // The callback lets the drawable invalidate or animate through this view, which
            // verifyDrawable accepts.
            foreground.setCallback(this);
            if (foreground.isStateful()) {
                foreground.setState(getDrawableState());
            }
        }

        requestLayout();
        invalidate();
    }

    public void setForegroundResource(final int id) {
        setForeground(getContext().getResources().getDrawable(id));
    }

    public void setStartDrawable(final int resId) {
        setCompoundDrawables(resId, 0, 0, 0);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    public void setStartDrawable(final Drawable d) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, null, null);
        if (mIconColor != null) {
            mutateDrawables();
            setDrawableTint(mIconColor);
        }
    }

    public void setTextIfChanged(CharSequence text) {
        // Skips setText when DbUtils2.isTextEqual reports the same text, so no redundant update
        // happens.
        if (DbUtils2.isTextEqual(text, getText())) {
            return;
        }
        super.setText(text);
    }

    public void setTextWithVisibility(CharSequence text) {
        setTextIfChanged(text);
        // Null or empty text hides the view with GONE. Visibility is only changed when it actually
        // differs.
        final int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
        }
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Including the foreground lets its invalidation and scheduling requests be accepted.
        return super.verifyDrawable(who) || who == mForeground;
    }

}
