/*
 * Draws a rectangle across shown percent of the view's width. setProgress clamps to 0 through 100,
 * animates over 200 ms, restarts from zero when progress drops, and fades out after reaching 100.
 */
package com.anthonycr.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for AnimatedProgressBar of com.anthonycr animated-progress, which is not served here.
 * A thin bar that slides to the progress set and fades out once it reaches 100.
 */
public class AnimatedProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shown;
    private int progress;
    private ValueAnimator animator;

    public AnimatedProgressBar(Context context) {
        this(context, null);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = attrs == null ? 0 : attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "progressColor", 0);
        paint.setColor(color != 0 ? color : 0xFF2196F3);
    }

    public int getProgress() {
        return progress;
    }

    /** Slides the bar to the given percentage (0 to 100). */
    public void setProgress(int value) {
        value = Math.max(0, Math.min(100, value));
        if (value < progress) shown = 0;
        progress = value;
        if (animator != null) animator.cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        animator = ValueAnimator.ofFloat(shown, value);
        animator.setDuration(200);
        animator.addUpdateListener(a -> {
            shown = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
        if (value >= 100) animate().alpha(0f).setStartDelay(200).setDuration(200).start();
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * shown / 100f, getHeight(), paint);
    }
}
