package util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import idm.clone.internet.download.manager.pro.R;

/** Tells the user that an action failed and logs where, for the app log. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void reportError(Activity activity) {
        Log.e("ErrorReporter", "action failed in " + activity.getClass().getSimpleName(), new Throwable());
        Toast.makeText(activity.getApplicationContext(), R.string.some_error_occurred, Toast.LENGTH_LONG).show();
    }
}
