package app.download;

import android.webkit.WebSettings;

/** The framework's force-dark mode of a WebView (API 29). */
@SuppressWarnings("deprecation")
public final class PlatformIntSettings {
    private PlatformIntSettings() {
    }

    public static int get(WebSettings settings) {
        return settings.getForceDark();
    }

    public static void set(WebSettings settings, int value) {
        settings.setForceDark(value);
    }
}
