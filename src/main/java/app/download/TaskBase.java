package app.download;

import androidx.fragment.app.Fragment;

/**
 * A fragment misuse found by a strict-mode check: the fragment concerned and a message.
 */
public abstract class TaskBase extends RuntimeException {

    public final Fragment fragment;

    public TaskBase(Fragment fragment, String message) {
        super(message);
        this.fragment = fragment;
    }

    public final Fragment getFragment() {
        return fragment;
    }
}
