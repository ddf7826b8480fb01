package app.download;

import android.os.Build;

/**
 * Platform version checks for the reflection helpers.
 */
public final class AndroidVersions {
    private AndroidVersions() {
    }

    /**
     * AccessibleObject.canAccess(Object) (a Java 9 API) is on Android from API 33.
     */
    public static boolean supportsCanAccess() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
