/*
 * Draws an emoji glyph and, when EmojiCompat's span indicator is enabled, first fills a rectangle
 * behind it with the indicator colour. EmojiCompat must already be initialised because both
 * methods call EmojiCompat.get().
 */
package app.download;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.emoji2.text.EmojiCompat;

public final class EmojiBackgroundSpan extends GlyphSpan {

    /**
     * Shared by all instances; it is built once, so later changes to the indicator colour are not
     * picked up.
     */
    public static Paint backgroundPaint;

    public EmojiBackgroundSpan(EmojiGlyph glyph) {
        super(glyph);
    }

    /**
     * Lazily creates the fill paint on first use and reuses it after that.
     */
    public static Paint getBackgroundPaint() {
        if (backgroundPaint == null) {
            backgroundPaint = new TextPaint();
            backgroundPaint.setColor(EmojiCompat.get().getEmojiSpanIndicatorColor());
            backgroundPaint.setStyle(Paint.Style.FILL);
        }
        return backgroundPaint;
    }

    @Override
    public void draw(Canvas canvas, @SuppressLint("UnknownNullness") CharSequence charSequence, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The rectangle spans from x to x plus the span width and from top to bottom, and is drawn
        // before the glyph so the glyph stays visible on top.
        if (EmojiCompat.get().isEmojiSpanIndicatorEnabled()) {
            canvas.drawRect(x, top, x + ((float) getWidth()), bottom, getBackgroundPaint());
        }
        getGlyph().draw(canvas, x, y, paint);
    }
}
