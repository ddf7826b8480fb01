package common;

/**
 * The answer to a runtime permission request made through PermissionManager.
 */
public abstract class PermissionCallback {

    public abstract void onGranted();

    /**
     * permission is the first of the asked permissions that was refused.
     */
    public abstract void onDenied(String permission);
}
