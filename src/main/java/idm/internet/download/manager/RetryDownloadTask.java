/*
 * Runs for choice index 0 of DownloadChoiceListener. It configures the prepare's downloadInfo with
 * skipExisting, sets its file name from makeTask, removes any task with its id, optionally saves
 * host credentials and inserts the info with threadInfos. The choice dialog and the parent dialog
 * are both closed afterwards.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

public class RetryDownloadTask extends DialogAsyncTask {

    public final DownloadChoiceListener listener;
    public final MaterialDialog dialog;

    public RetryDownloadTask(DownloadChoiceListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        listener.prepare.downloadInfo.configure(false, listener.prepare.skipExisting)
            .setFileName(DbUtils2.makeTask(listener.prepare.listener.activity.getApplicationContext(), listener.prepare.downloadInfo, true));
        // Removal errors, such as there being no task with this id, are ignored, so credential
        // saving and the insert still run.
        try {
            DownloadTaskManager.getInstance().removeTask(listener.prepare.downloadInfo.getId());
        } catch (Throwable e) {
        }
        try {
            // Credentials are saved only when clipboardDownload is ticked and avoidOpeningFile is
            // true, with noWifiIfDownloadInMobileNetwork's state as the last argument.
            if (listener.prepare.clipboardDownload.isChecked() && listener.prepare.avoidOpeningFile.get())
                DownloadTaskManager.getInstance().getDatabase().addDownload(0, DbUtils2.getHostName(listener.prepare.downloadInfo.getUrl()),
                    listener.prepare.downloadInfo.getUserName(), listener.prepare.downloadInfo.getPassword(), listener.prepare.noWifiIfDownloadInMobileNetwork.isChecked());
        } catch (Exception e) {
        }
        DownloadTaskManager.getInstance().getDatabase().insert(listener.prepare.downloadInfo, listener.prepare.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dialog.dismiss();
        listener.prepare.parentDialog.dismiss();
    }
}
