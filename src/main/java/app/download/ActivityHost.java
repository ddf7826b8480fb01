package app.download;

/**
 * An activity that tells its theme and can keep back presses off.
 */
public interface ActivityHost {

    boolean isDarkTheme();

    void setDisableBackPress(boolean disable);
}
