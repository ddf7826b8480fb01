/*
 * Handles the positive button of the saved-log dialog from LogSaveTask by passing the task's log
 * file path to DbUtils2.shareLogFile. Any failure shows the exception message as a toast.
 */
package idm.internet.download.manager;

import android.content.Context;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

public class ShareLogClickListener implements AppDialog.ButtonClickListener {
    public final LogSaveTask logSaveTask;

    public ShareLogClickListener(LogSaveTask logSaveTask) {
        this.logSaveTask = logSaveTask;
    }

    @Override
    public void onClick(AppDialog materialDialog, Sentiment sentiment) {
        try {
            Context context = logSaveTask.mainActivity;
            // The share title is the share_app_log string with the app-name string inserted; the
            // third argument is passed as null.
            DbUtils2.shareLogFile(context, context
                    .getString(R.string.share_app_log, context
                            .getString(R.string.my_app_name)), null, LogSaveTask.getLogFile(logSaveTask).getPath());
        } catch (Throwable e) {
            DbUtils2.showToast(logSaveTask.mainActivity.getApplicationContext(), e.getMessage());
        }
    }
}
