/*
 * Contract for adding and removing listeners that receive a ConfigChange when multi-window mode
 * changes.
 */
package app.download;

import androidx.core.util.Consumer;

public interface MultiWindowModeHost {
    void addOnMultiWindowModeChangedListener(Consumer<ConfigChange> onMultiWindowModeChangedListener);
    void removeOnMultiWindowModeChangedListener(Consumer<ConfigChange> OnMultiWindowModeChangedListener);
}
