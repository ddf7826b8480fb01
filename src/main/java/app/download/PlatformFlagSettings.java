package app.download;

import android.webkit.WebSettings;

/** The framework's algorithmic darkening switch (API 33). */
public final class PlatformFlagSettings {
    private PlatformFlagSettings() {
    }

    public static void set(WebSettings settings, boolean flag) {
        settings.setAlgorithmicDarkeningAllowed(flag);
    }
}
