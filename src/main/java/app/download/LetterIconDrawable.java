/*
 * Draws a filled circle in the given colour with white, fake-bold text centred in it. The circle
 * and text scale to the drawable's current bounds; size only sets the intrinsic width and height.
 */
package app.download;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A round icon of the given colour with a letter (or short text) in white, of size pixels, for a
 * list entry that has no picture of its own.
 */
public class LetterIconDrawable extends Drawable {
    private final String text;
    private final int size;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LetterIconDrawable(String text, int color, int size) {
        this.text = text;
        this.size = size;
        circlePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side, so non-square bounds still give a circle.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
        // The text size depends on the radius: with 48x48 bounds the radius is 24, so one letter
        // is drawn at 26.4 px and longer text at 19.2 px.
        textPaint.setTextSize(radius * (text.length() > 1 ? 0.8f : 1.1f));
        // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs sit centred on the circle's centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter go to both paints so the circle and the letter fade and tint
        // together.
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The area outside the circle is never painted, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
