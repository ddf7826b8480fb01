/*
 * Static glyph check that forwards to Paint.hasGlyph through the nested GlyphApi class, plus a
 * per-thread slot that can hold a pair of Rects.
 */
package app.download;

import android.graphics.Paint;
import android.graphics.Rect;

public final class TextPaintCompat {
    public static final ThreadLocal<ValuePair<Rect, Rect>> rectPool = new ThreadLocal<>();
    public static class GlyphApi {
        public static boolean hasGlyph(Paint paint, String glyph) {
            return paint.hasGlyph(glyph);
        }
    }

    public static boolean hasGlyph(Paint paint, String glyph) {
        return GlyphApi.hasGlyph(paint, glyph);
    }
}
