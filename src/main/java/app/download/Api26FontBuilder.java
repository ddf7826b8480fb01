/*
 * Picks the font nearest the wanted style from the provider's list, opens its file read-only and
 * builds a Typeface with that font's weight, italic flag and collection index.
 */
package app.download;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

/** From API 26: the best font is read straight from the provider's file with Typeface.Builder. */
public class Api26FontBuilder extends BaseFontBuilder {
    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontProvider.FontFile[] fonts, int style) {
        if (fonts.length < 1) {
            return null;
        }
        FontProvider.FontFile best = findBestFont(fonts, style);
        // Try-with-resources closes the descriptor once build() returns. A null descriptor, a
        // cancelled open or any exception gives null, as an empty font list does.
        try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(best.getUri(), "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            return new Typeface.Builder(pfd.getFileDescriptor())
                    .setWeight(best.getWeight())
                    .setItalic(best.isItalic())
                    .setTtcIndex(best.getTtcIndex())
                    .build();
        } catch (Exception e) {
            return null;
        }
    }
}
