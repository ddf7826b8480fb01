package app;

import android.os.Build;
import android.webkit.WebSettings;

/**
 * Safe Browsing of a web view's settings, where the platform has it (Android 8 on).
 */
public final class SafeBrowsingSettings {

    private SafeBrowsingSettings() {
    }

    public static void setSafeBrowsing(WebSettings settings, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(enabled);
        }
    }
}
