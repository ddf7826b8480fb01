/*
 * Declares, with no implementation, the four operations a subclass must supply: building a
 * Typeface from one font file in resources, from a parsed font-family resource entry or from files
 * a provider returned, and choosing among those files for a style.
 */
package app.download;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;

/** Builds typefaces from font resources and from fonts a provider returned, the API level's way. */
public abstract class FontBuilder {
    public abstract Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style);

    public abstract FontProvider.FontFile findBestFont(FontProvider.FontFile[] fonts, int style);

    public abstract Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontProvider.FontFile[] fonts, int style);

    public abstract Typeface createFromFontFamilyFilesResourceEntry(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry familyEntry, Resources resources, int style);
}
