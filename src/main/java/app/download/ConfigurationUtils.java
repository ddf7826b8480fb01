package app.download;

import android.content.res.Configuration;

public final class ConfigurationUtils {
    /**
     * Sets the color mode on the configuration.
     */
    public static void setColorMode(Configuration config, int colorMode) {
        // Writes directly into the given Configuration; nothing is copied or checked.
        config.colorMode = colorMode;
    }
}
