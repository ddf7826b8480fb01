/*
 * Gets a Java Locale's script subtag through ICU: convert to ULocale, add likely subtags, read the
 * script.
 */
package app.download;

import android.icu.util.ULocale;

import java.util.Locale;

public final class LocaleScriptHelper {

    /**
     * A bare "en" carries no script; likely subtags expand it to en_Latn_US, so this returns
     * "Latn".
     */
    public static String getScript(Locale locale) {
        return LocaleApi21.getScript(LocaleApi21.addLikelySubtags(LocaleApi21.forLocale(locale)));
    }

    public static class LocaleApi21 {
        public static ULocale forLocale(Locale locale) {
            return ULocale.forLocale(locale);
        }

        public static ULocale addLikelySubtags(Object locale) {
            return ULocale.addLikelySubtags((ULocale) locale);
        }

        public static String getScript(Object locale) {
            return ((ULocale) locale).getScript();
        }
    }
}
