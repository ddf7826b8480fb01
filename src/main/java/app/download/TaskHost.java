package app.download;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * What a background task runs for: an activity, a fragment or a dialog. A task reports on the
 * host's screen only while the host lives, and may keep back presses off while it runs.
 */
public interface TaskHost {

    void close();

    Activity getActivity();

    View getAnchorView();

    View getDecorView();

    View getElevatedAnchorView();

    Fragment getFragment();

    boolean isActivityDestroyed();

    void setDisableBackPress(boolean disable);
}
