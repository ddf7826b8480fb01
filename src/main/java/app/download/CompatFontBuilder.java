package app.download;

/** The builder of API 24 and 25 devices that have the hidden android.graphics.FontFamily class. */
public class CompatFontBuilder extends BaseFontBuilder {
    public static boolean isSupported() {
        try {
            Class.forName("android.graphics.FontFamily");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
