/*
 * Starts a download under a freshly resolved file name when the target file already exists. The
 * background step renames the download, stops any running task with the same task id, stores the
 * record with its thread parts and hands it to the download service. The post-execute step clears
 * the captured URL from the current tab, shows a toast unless silent mode is on, and closes the
 * dialogs. The activity is reached through the prepare task's button listener.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.app.Dialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

import java.util.List;

class AddNumberedDownloadTask extends DialogAsyncTask {


    final DownloadPrepareTask prepareTask;
    final DownloadInfo downloadInfo;
    final List threadInfos;
    final Dialog confirmDialog;
    final AppDialog mainDialog;

    public AddNumberedDownloadTask(DownloadPrepareTask prepareTask, Activity activity, DownloadInfo downloadInfo, List threadInfos, Dialog confirmDialog, AppDialog mainDialog) {
        super(activity);
        this.prepareTask = prepareTask;
        this.downloadInfo = downloadInfo;
        this.threadInfos = threadInfos;
        this.confirmDialog = confirmDialog;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        // The name is resolved before the insert so that the stored record, the service and the
        // toast in onPostExecute all use the new name and not the conflicting one.
        downloadInfo.setFileName(DbUtils2.resolveFileName(prepareTask.buttonListener.activity.getApplicationContext(), downloadInfo, true));

        // A failed cancel is swallowed so that a task that is missing or already stopped does not
        // block the insert and start below.
        try {
            DownloadTaskManager.getInstance().cancel(downloadInfo.getTaskId());
        } catch (Throwable e) {

        }
        DownloadTaskManager.getInstance().getDatabase().insertDownload(downloadInfo, threadInfos);
        DownloadService.startDownload(prepareTask.buttonListener.activity.getApplicationContext(), downloadInfo, false);

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        prepareTask.buttonListener.activity.removeCapturedUrl(downloadInfo.getPageUrl(), prepareTask.buttonListener.activity.mTabsManager.getCurrentTab());
        if (!DbUtils2.getSettings(prepareTask.buttonListener.activity.getApplicationContext()).isSilent()) {
            DbUtils2.showToast(prepareTask.buttonListener.activity.getApplicationContext(),
                    prepareTask.buttonListener.activity.getString(R.string.downloading_file, downloadInfo.getFileName()));
        }

        // This is null when auto-rename calls back without a conflict dialog, so only the main
        // dialog is there to close.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        mainDialog.dismiss();
    }
}
