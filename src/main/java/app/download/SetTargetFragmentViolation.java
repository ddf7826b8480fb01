/*
 * Describes an attempt to set a target fragment with a request code on a fragment. It builds a
 * message naming all three and passes it with the fragment to FragmentTask, then keeps the target
 * and request code as public final fields.
 */
package app.download;

import androidx.fragment.app.Fragment;

public final class SetTargetFragmentViolation extends FragmentTask {
    public final Fragment targetFragment;
    public final int requestCode;

    /**
     * Both checks run right after super, which must come first.
     */
    public SetTargetFragmentViolation(Fragment fragment, Fragment targetFragment, int requestCode) {
        // The message is built before the parameter checks, so a null target is written into it as
        // "null".
        super(fragment,
                "Attempting to set target fragment " + targetFragment + " with request code "
                        + requestCode + " for fragment " + fragment);
        Checks.checkNotNullParameter(fragment, "fragment");
        Checks.checkNotNullParameter(targetFragment, "targetFragment");
        this.targetFragment = targetFragment;
        this.requestCode = requestCode;
    }
}
