/*
 * Pairs registration and removal of Consumer<ConfigChange> callbacks for picture-in-picture mode
 * changes.
 */
package app.download;

import androidx.core.util.Consumer;

public interface PictureInPictureListener {
    public void addOnPictureInPictureModeChangedListener(Consumer<ConfigChange> listener);

    public void removeOnPictureInPictureModeChangedListener(Consumer<ConfigChange> listener);
}
