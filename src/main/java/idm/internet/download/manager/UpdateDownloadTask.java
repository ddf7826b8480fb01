/*
 * Finishes adding a download behind a dialog. It cancels any running task with the same id, then
 * stores the user name and password for the host when both the checkbox and the shared flag allow
 * it. It writes the info and list to the database, starts the download service, and then dismisses
 * the start task's dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

public class UpdateDownloadTask extends DialogAsyncTask {
    public final AddDownloadFromStartTask downloadStartTask;

    public UpdateDownloadTask(AddDownloadFromStartTask downloadStartTask, Activity activity) {
        super(activity);
        this.downloadStartTask = downloadStartTask;
    }

    @Override
    public Void doInBackground() {
        // A failed cancel is ignored so the update and start still happen.
        try {
            DownloadTaskManager.getInstance().cancelTask(downloadStartTask.info.getId());
        } catch (Throwable throwable) {

        }

        try {
            // Both the checkbox and the shared atomic flag must be true; a failure while saving is
            // ignored.
            if (downloadStartTask.checkBox.isChecked() && downloadStartTask.atomicFlag.get())
                DownloadTaskManager.getInstance().getDatabase().addDownload(0L, DbUtils2.getHostName(downloadStartTask.info.getUri()), downloadStartTask.info.getUserName(), downloadStartTask.info.getPassword(), downloadStartTask.checkBox2.isChecked());
        } catch (Exception ignored) {

        }

        // This write sits outside any try, so if it throws, startDownload is not reached.
        DownloadTaskManager.getInstance().getDatabase().update(downloadStartTask.info, downloadStartTask.list);
        DownloadService.startDownload(downloadStartTask.downloadStartTask.listener.activity.getApplicationContext(), downloadStartTask.info, false);

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        downloadStartTask.dialog.dismiss();
    }


}
