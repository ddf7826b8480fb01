/*
 * Builds Typeface objects from a single font resource, from content-provider font files or from a
 * font family resource entry, using the platform Font and FontFamily builders. The multi-font
 * paths collect every font that loads into one FontFamily, then getBestFont uses styleDistance to
 * pick the member closest to the requested style, and that member's style is set on a
 * CustomFallbackBuilder. Failures are reported by returning null, except findBestFont, which
 * always throws.
 */
package app.download;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.core.content.res.FontResourcesParserCompat;

import java.io.IOException;

public class Api29FontBuilder extends BaseFontBuilder {
    /**
     * Each full 100 of weight difference adds 1, because the division is on ints, and a differing
     * slant adds 2. Example: reference 700 upright against 400 italic gives 300/100 + 2 = 5, while
     * 450 against 400 gives 0.
     */
    public static int styleDistance(FontStyle reference, FontStyle fontStyle) {
        return Math.abs(reference.getWeight() - fontStyle.getWeight()) / 100 + (reference.getSlant() == fontStyle.getSlant() ? 0 : 2);
    }

    @Override
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int cookie) {
        try {
            // Only the resource id is used, and path and cookie are ignored. Any failure from the
            // builders is caught below and yields null.
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public FontProvider.FontFile findBestFont(FontProvider.FontFile[] fonts, int style) {
        // This override throws for every input, so font selection on this builder has to go
        // through getBestFont.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    public final Font getBestFont(FontFamily family, int style) {
        // Bit 1 of style selects bold weight, bit 2 selects italic slant
        FontStyle desiredStyle = new FontStyle((style & 1) != 0 ? 700 : 400, (style & 2) != 0 ? 1 : 0);
        // The first font is the starting choice and is replaced only on a strictly lower score, so
        // among equally close fonts the earliest in the family wins.
        Font bestFont = family.getFont(0);
        int bestScore = styleDistance(desiredStyle, bestFont.getStyle());
        for (int i = 1; i < family.getSize(); i++) {
            Font candidate = family.getFont(i);
            int score = styleDistance(desiredStyle, candidate.getStyle());
            if (score < bestScore) {
                bestFont = candidate;
                bestScore = score;
            }
        }
        return bestFont;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontProvider.FontFile[] fonts, int style) {
        FontFamily.Builder familyBuilder;
        ContentResolver resolver = context.getContentResolver();
        try {
            familyBuilder = null;
            // The descriptor is opened read-only and can be cancelled through the signal. A file
            // that raises IOException is skipped, and the remaining files still form the family.
            for (FontProvider.FontFile fontFile : fonts) {
                try {
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(fontFile.getUri(), "r", cancellationSignal);
                    if (pfd != null) {
                        try {
                            Font font = new Font.Builder(pfd).setWeight(fontFile.getWeight()).setSlant(fontFile.isItalic() ? 1 : 0).setTtcIndex(fontFile.getTtcIndex()).build();
                            // The first font that builds seeds the family builder, and later fonts
                            // are added to it.
                            if (familyBuilder == null) {
                                familyBuilder = new FontFamily.Builder(font);
                            } else {
                                familyBuilder.addFont(font);
                            }
                        } catch (Throwable th) {
                            // The descriptor is closed before the build failure is rethrown, with
                            // any close failure attached as suppressed. The outer catch then turns
                            // the failure into null.
                            try {
                                pfd.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                    }
                    if (pfd != null) {
                        pfd.close();
                    }
                } catch (IOException e) {
                }
            }
            // This is null when no file produced a font, for example when fonts is empty or every
            // open failed.
            if (familyBuilder == null) {
                return null;
            }
            FontFamily family = familyBuilder.build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(getBestFont(family, style).getStyle()).build();
        } catch (Exception e2) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry familyEntry, Resources resources, int style) {
        FontFamily.Builder familyBuilder;
        Typeface build;
        try {
            FontFamily.Builder familyBuilder2 = null;
            for (FontResourcesParserCompat.FontFileResourceEntry entry : familyEntry.getEntries()) {
                try {
                    // Unlike the provider path, resource entries also pass variation settings, and
                    // an IOException here skips only that one entry.
                    Font font = new Font.Builder(resources, entry.getResourceId()).setWeight(entry.getWeight()).setSlant(entry.isItalic() ? 1 : 0).setTtcIndex(entry.getTtcIndex()).setFontVariationSettings(entry.getVariationSettings()).build();
                    if (familyBuilder2 == null) {
                        familyBuilder = new FontFamily.Builder(font);
                    } else {
                        familyBuilder = familyBuilder2;
                        familyBuilder.addFont(font);
                    }
                    familyBuilder2 = familyBuilder;
                } catch (IOException e) {
                }
            }
            if (familyBuilder2 == null) {
                return null;
            }
            FontFamily family = familyBuilder2.build();
            build = new Typeface.CustomFallbackBuilder(family).setStyle(getBestFont(family, style).getStyle()).build();
        } catch (Exception e2) {
            return null;
        }
        return build;
    }
}
