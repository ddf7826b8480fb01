/*
 * Cancels the download's current task and starts DownloadService again with the info that
 * PrepareDownloadTask.getInfo returns for the MainStartTask, then closes the dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

public class StartRestartTask extends DialogAsyncTask {
    public final MainStartTask downloadStartTask;
    public final DownloadInfo info;
    public final MaterialDialog dialog;

    public StartRestartTask(MainStartTask downloadStartTask, Activity activity, DownloadInfo info, MaterialDialog dialog) {
        super(activity);
        this.downloadStartTask = downloadStartTask;
        this.info = info;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        try {
            // The cancel uses the info's id, and any Throwable is ignored, so the restart goes
            // ahead whatever the cancel does.
            DownloadTaskManager.getInstance().cancelTask(info.getId());
        } catch (Throwable throwable) {

        }

        // Unlike the other start tasks, this one passes true as the last argument and saves no
        // record first.
        DownloadService.startDownload(downloadStartTask.listener.activity.getApplicationContext(), PrepareDownloadTask.getInfo(downloadStartTask), true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        dialog.dismiss();
    }
}
