package app.download;

/**
 * A screen that shows the add-download dialogs and tells their theme.
 */
public interface DialogHost {

    boolean isDarkTheme();
}
