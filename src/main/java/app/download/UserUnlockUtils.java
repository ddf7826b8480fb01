/*
 * Asks the system UserManager whether the calling user is unlocked, delegating through a nested
 * helper class.
 */
package app.download;

import android.content.Context;
import android.os.UserManager;

public class UserUnlockUtils {

    public static boolean isUserUnlocked(Context context) {
        return Api24Impl.isUserUnlocked(context);
    }

    public static class Api24Impl {

        public static boolean isUserUnlocked(Context context) {
            return context.getSystemService(UserManager.class).isUserUnlocked();
        }
    }
}
