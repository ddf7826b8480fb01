package app.download;

import android.content.res.Resources;

/**
 * A settings item (preference) that restyles itself for the current theme; the settings lists
 * call applyTheme on each item they show.
 */
public interface ThemedItem {
    void applyTheme(Resources.Theme theme);
}
