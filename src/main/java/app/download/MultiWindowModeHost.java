package app.download;

/**
 * Register and unregister listeners for multi-window mode changes.
 */
public interface MultiWindowModeHost {
    void addOnMultiWindowModeChangedListener(Consumer<MultiWindowModeState> onMultiWindowModeChangedListener);
    void removeOnMultiWindowModeChangedListener(Consumer<MultiWindowModeState> OnMultiWindowModeChangedListener);
}
