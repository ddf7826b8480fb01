/*
 * Runs runtime permission requests through one shared instance, matching each system reply to its
 * callback by request code. requestPermission answers at once when every permission is already
 * held. Otherwise it stores the callback under a fresh code and asks the system.
 * notifyPermissionsChange must then be called with the activity's result; it removes the callback
 * and reports either a grant or the first refusal.
 */
package common;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions and hands the answer to a callback: at once when all are already
 * held, else once the activity passes its onRequestPermissionsResult to
 * notifyPermissionsChange.
 */
public final class PermissionManager {

    private static final PermissionManager INSTANCE = new PermissionManager();
    private static final int FIRST_REQUEST_CODE = 0x5000;

    private final AtomicInteger nextRequestCode = new AtomicInteger(FIRST_REQUEST_CODE);
    private final Map<Integer, PermissionCallback> pending = new ConcurrentHashMap<>();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    /**
     * An empty permissions array passes this check and is granted at once, without asking the
     * system.
     */
    public void requestPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        boolean all = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                all = false;
                break;
            }
        }
        if (all) {
            callback.onGranted();
            return;
        }
        // Masking keeps the code within 16 bits; the counter starts at 0x5000 and, past 0xFFFF,
        // wraps to 0 and counts on from there.
        int requestCode = nextRequestCode.getAndIncrement() & 0xFFFF;
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * The activity's onRequestPermissionsResult; false when the request was not made here.
     */
    public boolean notifyPermissionsChange(int requestCode, String[] permissions, int[] grantResults) {
        // Removing the callback before dispatching means a second result for the same code finds
        // nothing and returns false.
        PermissionCallback callback = pending.remove(requestCode);
        if (callback == null) {
            return false;
        }
        for (int i = 0; i < permissions.length; i++) {
            // A permission with no matching grant result counts as refused, and only the first
            // refused permission is reported.
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied(permissions[i]);
                return true;
            }
        }
        // Empty arrays, as the system passes when a request is interrupted, are reported as a
        // denial with a null permission.
        if (permissions.length == 0) {
            callback.onDenied(null);
        } else {
            callback.onGranted();
        }
        return true;
    }
}
