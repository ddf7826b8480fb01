/*
 * TaskBase subclass constructed from an androidx Fragment and a name.
 */
package app.download;

import androidx.fragment.app.Fragment;

public abstract class FragmentTask extends TaskBase {
    public FragmentTask(Fragment fragment, String name)  {
        super(fragment, name);
    }

}
