package idm.internet.download.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/** Talks to the companion "plus" app (its download service) when it is installed. */
public final class HelperUtils {
    public static final String PLUS_PACKAGE = "idm.internet.download.manager.plus";

    private HelperUtils() {
    }

    public static boolean isPlusInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLUS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the intent to the companion app's copy of the service the intent names. */
    public static void sendIntent(Context context, Intent intent) {
        Intent target = new Intent(intent);
        if (intent.getComponent() != null) target.setClassName(PLUS_PACKAGE, intent.getComponent().getClassName());
        try {
            context.startService(target);
        } catch (Throwable ignored) {
        }
    }

    /** Lets the memory held by caches of a closing screen go. */
    public static void clearCache() {
        Runtime.getRuntime().gc();
    }
}
