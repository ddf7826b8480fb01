package app.download;

import androidx.fragment.app.Fragment;

public final class SetTargetFragmentViolation extends FragmentTask {
    public final Fragment targetFragment;
    public final int requestCode;

    /**
     * Both checks run before super, so the message is built only after fragment and targetFragment
     * have passed them.
     */
    public SetTargetFragmentViolation(Fragment fragment, Fragment targetFragment, int requestCode) {
        Checks.checkNotNullParameter(fragment, "fragment");
        Checks.checkNotNullParameter(targetFragment, "targetFragment");
        super(fragment,
                "Attempting to set target fragment " + targetFragment + " with request code "
                        + requestCode + " for fragment " + fragment);
        this.targetFragment = targetFragment;
        this.requestCode = requestCode;
    }
}
