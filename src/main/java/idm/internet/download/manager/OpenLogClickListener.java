/*
 * Handles the neutral button of the saved-log dialog from LogSaveTask by opening the task's log
 * file with DbUtils2.openFile. Any failure shows the exception message as a toast.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

public class OpenLogClickListener implements AppDialog.ButtonClickListener {
    public final LogSaveTask logSaveTask;

    public OpenLogClickListener(LogSaveTask logSaveTask) {
        this.logSaveTask = logSaveTask;
    }

    @Override
    public void onClick(AppDialog materialDialog, Sentiment sentiment) {
        try {
            DbUtils2.openFile(logSaveTask.mainActivity, LogSaveTask.getLogFile(logSaveTask).getPath());
        } catch (Throwable e) {
            DbUtils2.showToast(logSaveTask.mainActivity.getApplicationContext(), e.getMessage());
        }
    }
}
