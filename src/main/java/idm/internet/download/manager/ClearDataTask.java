/*
 * Runs a background step, behind the dialog that DialogAsyncTask manages, that asks the system
 * ActivityManager to erase all of this app's user data.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import app.download.DialogAsyncTask;

public class ClearDataTask extends DialogAsyncTask {
    public final MainActivity mainActivity;

    public ClearDataTask(MainActivity mainActivity, Activity context, boolean canDismissDialog, int stringId) {
        super(context, canDismissDialog, stringId);
        this.mainActivity = mainActivity;
    }

    @Override
    public Void doInBackground() {
        ActivityManager manager = (ActivityManager) mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Android kills the app once its data is cleared, so the code after this call may never
        // run.
        manager.clearApplicationUserData();

        return null;
    }
}
