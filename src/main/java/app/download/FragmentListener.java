/*
 * Declares one callback that takes a fragment together with a child fragment manager.
 */
package app.download;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public interface FragmentListener {
    void onFragmentAttached(FragmentManager childFragmentManager, Fragment fragment);
}
