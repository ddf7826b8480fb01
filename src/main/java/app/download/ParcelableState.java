/*
 * Hooks for saving an object's state into a Parcelable and restoring it from one.
 */
package app.download;

import android.os.Parcelable;

public interface ParcelableState {
    Parcelable saveState();

    void restoreState(Parcelable savedState);
}
