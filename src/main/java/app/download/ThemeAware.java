package app.download;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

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

    /**
     * Restyles a bound preference row from the theme: its title in the theme's primary text
     * colour and its summary in the secondary one.
     */
    default void applyThemeToView(Resources.Theme theme, View row) {
        applyThemeColor(theme, row.findViewById(android.R.id.title), android.R.attr.textColorPrimary);
        applyThemeColor(theme, row.findViewById(android.R.id.summary), android.R.attr.textColorSecondary);
    }

    private static void applyThemeColor(Resources.Theme theme, View view, int attr) {
        TypedValue value = new TypedValue();
        if (!(view instanceof TextView) || !theme.resolveAttribute(attr, value, true)) return;
        ColorStateList colors = value.resourceId != 0
                ? view.getContext().getResources().getColorStateList(value.resourceId, theme)
                : ColorStateList.valueOf(value.data);
        ((TextView) view).setTextColor(colors);
    }
}
