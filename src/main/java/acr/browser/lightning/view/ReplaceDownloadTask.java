/*
 * Starts a given DownloadInfo in place of an existing entry after a confirmation dialog. The work
 * step resolves the file name, removes any task under the info's task id and starts the download
 * with the true flag. The completion step shows a toast with the resolved name, dismisses the
 * confirmation and main dialogs and may close the tab. Its steps match OverwriteDownloadTask's,
 * except that both dialogs here are dismissed with no null check.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class ReplaceDownloadTask extends DialogAsyncTask {
    final PrepareDownloadTask existingListener;
    final MaterialDialog confirmDialog;
    final MaterialDialog mainDialog;
    final DownloadInfo downloadInfo;

    public ReplaceDownloadTask(PrepareDownloadTask existingListener, Activity a, DownloadInfo downloadInfo, MaterialDialog confirmDialog, MaterialDialog mainDialog) {
        super(a);
        this.existingListener = existingListener;
        this.downloadInfo = downloadInfo;
        this.confirmDialog = confirmDialog;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        // Setting the resolved name on the info before starting means DownloadService and the
        // toast both see it.
        this.downloadInfo.setFileName(DbUtils2.resolveFileName(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), downloadInfo, true));
        // Swallowing every Throwable lets the download start even when no old task exists under
        // this id.
        try {
            DownloadTaskManager.getInstance().removeTask(downloadInfo.getTaskId());
        } catch (Throwable ignored) {
        }
        DownloadService.startDownload(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), downloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, downloadInfo.getFileName()));
        }
        confirmDialog.dismiss();
        mainDialog.dismiss();
        // The tab is closed only after both dialogs are dismissed, and only when the close-tab
        // preference is on.
        if (DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
