/*
 * Picks the one font file nearest a requested style and turns it into a Typeface. Provider fonts
 * and raw resources are opened as streams and passed to createFromStream, which copies the bytes
 * to a temporary cache file for Typeface.createFromFile and deletes it afterwards. Font-family
 * resource entries are chosen with the same scoring and then handed to
 * TypefaceLoader.loadAndCache.
 */
package app.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Builds a typeface from the one font closest to the asked style: its bytes are copied to a cache
 * file, which Typeface.createFromFile reads.
 */
public class BaseFontBuilder extends FontBuilder {
    /** Closest weight to 700 (bold) or 400, then matching italic; the first wins a tie. */
    @Override
    public FontProvider.FontFile findBestFont(FontProvider.FontFile[] fonts, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontProvider.FontFile best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontProvider.FontFile font : fonts) {
            // Weight distance counts double and an italic mismatch adds 1, so any weight gap
            // outweighs italics: for bold italic (700, true), an upright 700 scores 1 while a 600
            // italic scores 200.
            int score = Math.abs(font.getWeight() - weight) * 2 + (font.isItalic() == italic ? 0 : 1);
            // The strict comparison keeps the earlier font on a tie, and the null check makes sure
            // the first font is always taken.
            if (best == null || score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Uses the same scoring as findBestFont, but over resource entries; a family with no entries
     * gives null.
     */
    public FontResourcesParserCompat.FontFileResourceEntry findBestEntry(FontResourcesParserCompat.FontFamilyFilesResourceEntry familyEntry, int style) {
        int weight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontResourcesParserCompat.FontFileResourceEntry best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontResourcesParserCompat.FontFileResourceEntry entry : familyEntry.getEntries()) {
            int score = Math.abs(entry.getWeight() - weight) * 2 + (entry.isItalic() == italic ? 0 : 1);
            if (best == null || score < bestScore) {
                best = entry;
                bestScore = score;
            }
        }
        return best;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontProvider.FontFile[] fonts, int style) {
        // An empty array would leave findBestFont with null, and best.getUri() would then throw.
        if (fonts.length < 1) {
            return null;
        }
        FontProvider.FontFile best = findBestFont(fonts, style);
        // If the resolver hands back a null stream, createFromStream returns null.
        try (InputStream in = context.getContentResolver().openInputStream(best.getUri())) {
            return createFromStream(context, in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry familyEntry, Resources resources, int style) {
        FontResourcesParserCompat.FontFileResourceEntry entry = findBestEntry(familyEntry, style);
        if (entry == null) {
            return null;
        }
        return TypefaceLoader.loadAndCache(context, resources, entry.getResourceId(), entry.getFileName(), entry.getWeight(), style);
    }

    @Override
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        try (InputStream in = resources.openRawResource(id)) {
            return createFromStream(context, in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Copies the font to a cache file, reads it, and deletes the file again. */
    public Typeface createFromStream(Context context, InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        // A unique temporary name keeps builds running at the same time from overwriting each
        // other's file.
        File file = File.createTempFile("font", ".ttf", context.getCacheDir());
        try {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // The typeface is built before the finally block deletes the file.
            return Typeface.createFromFile(file);
        } finally {
            file.delete();
        }
    }
}
