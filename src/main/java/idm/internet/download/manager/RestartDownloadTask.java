/*
 * Restarts the pending download held by a DownloadPrepareTask. In the background it drops
 * this.info's URL from AppComponent and starts the task's info through DownloadService with the
 * final flag set to true, without saving it first. Afterwards it shows a downloading toast unless
 * silent mode is on and dismisses the dialog it was given.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

public class RestartDownloadTask extends DialogAsyncTask {
    public final DownloadPrepareTask prepareTask;
    public final DownloadInfo info;
    public final MaterialDialog dialog;

    public RestartDownloadTask(DownloadPrepareTask task, Activity downloader, DownloadInfo info, MaterialDialog dialog) {
        super(downloader);
        this.prepareTask = task;
        this.info = info;
        this.dialog = dialog;
    }


    @Override
    public Void doInBackground() {
        try {
            // A failure here is ignored, so the restart still goes ahead.
            AppComponent.getInstance().removeUrl(this.info.getUrl());
        } catch (Throwable e) {
        }
        // The service starts the task's info, while the URL removed above came from this.info.
        DownloadService.start(prepareTask.clickListener.downloader.getApplicationContext(), DownloadPrepareTask.getInfo(prepareTask), true);
        return null;
    }

    @Override
    public void onPostExecute(Void object) {
        super.onPostExecute(object);
        if (!DbUtils2.getPreferences(prepareTask.clickListener.downloader.getApplicationContext()).isSilentMode()) {
            // The toast names the task's info, the same one that was started.
            DbUtils2.showToast(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.clickListener.downloader.getString(R.string.downloading_file, DownloadPrepareTask.getInfo(prepareTask).getDisplayName()));
        }
        this.dialog.dismiss();
    }
}
