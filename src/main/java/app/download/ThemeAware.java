package app.download;

import android.content.res.Resources;

/**
 * A screen or item that follows the app theme. A screen says whether it uses the dark theme
 * (DownloadUtils.isDarkTheme asks it); an item restyles itself in applyTheme.
 */
public interface ThemeAware extends ThemedItem {
    /**
     * Items themed through applyTheme have no mode of their own; screens override this.
     */
    default boolean isDarkTheme() {
        return false;
    }

    /**
     * A screen themes itself when it is created; items override this.
     */
    @Override
    default void applyTheme(Resources.Theme theme) {
    }
}
