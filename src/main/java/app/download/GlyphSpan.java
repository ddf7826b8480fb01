/*
 * getSize recomputes ratio, width and height on every measure and stores them in fields that
 * getWidth and subclasses read afterwards. It copies the paint's line metrics into fm, so the
 * glyph does not change the line's height.
 */
package app.download;

import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * A span that draws one emoji glyph in place of its text: sized from the glyph's metrics scaled to
 * the line's font height.
 */
public abstract class GlyphSpan extends ReplacementSpan {
    public final EmojiGlyph glyph;
    public final Paint.FontMetricsInt tmpFontMetrics = new Paint.FontMetricsInt();
    public short width = -1;
    public short height = -1;
    public float ratio = 1.0f;

    public GlyphSpan(EmojiGlyph glyph) {
        this.glyph = glyph;
    }

    /**
     * Example: ascent -28 and descent 7 give a font height of 35, so a glyph 70 high and 80 wide
     * gets ratio 0.5, height 35 and width 40.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        paint.getFontMetricsInt(tmpFontMetrics);
        int fontHeight = Math.abs(tmpFontMetrics.descent - tmpFontMetrics.ascent);
        ratio = fontHeight * 1.0f / glyph.getHeight();
        height = (short) (glyph.getHeight() * ratio);
        width = (short) (glyph.getWidth() * ratio);
        if (fm != null) {
            fm.ascent = tmpFontMetrics.ascent;
            fm.descent = tmpFontMetrics.descent;
            fm.top = tmpFontMetrics.top;
            fm.bottom = tmpFontMetrics.bottom;
        }
        return width;
    }

    public final EmojiGlyph getGlyph() {
        return glyph;
    }

    public final int getWidth() {
        return width;
    }
}
