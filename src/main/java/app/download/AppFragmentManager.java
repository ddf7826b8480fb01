/*
 * An empty subclass of FragmentManager that adds no members of its own.
 */
package app.download;

import androidx.fragment.app.FragmentManager;

public class AppFragmentManager extends FragmentManager {
}
