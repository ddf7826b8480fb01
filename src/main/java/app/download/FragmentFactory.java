/*
 * Builds an AndroidX Fragment for a given parent ViewGroup container.
 */
package app.download;

import android.view.ViewGroup;

public abstract interface FragmentFactory {

    public abstract androidx.fragment.app.Fragment createFragment(ViewGroup container);
}
