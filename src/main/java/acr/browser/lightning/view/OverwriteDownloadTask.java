/*
 * Restarts a download from a given DownloadInfo after the user chose to overwrite. The work step
 * resolves the file name, drops any task registered under the same task id and starts the download
 * through DownloadService. The completion step reports the name, closes the dialogs and may close
 * the browser tab. The activity, preferences and tab are all reached through the
 * PrepareDownloadTask chain to the LightningView.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.app.Dialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class OverwriteDownloadTask extends DialogAsyncTask {
    final PrepareDownloadTask existingListener;
    final Dialog progressDialog;
    final MaterialDialog mainDialog;
    final DownloadInfo downloadInfo;

    public OverwriteDownloadTask(PrepareDownloadTask existingListener, Activity a, DownloadInfo downloadInfo, Dialog progressDialog, MaterialDialog mainDialog) {
        super(a);
        this.existingListener = existingListener;
        this.downloadInfo = downloadInfo;
        this.progressDialog = progressDialog;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        // The resolved name is written back before the start and the toast, so both use the same
        // name.
        this.downloadInfo.setFileName(DbUtils2.resolveFileName(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), this.downloadInfo, true));
        try {
            // Removal failures of any kind are swallowed, so a missing or stale task does not keep
            // the new download from starting.
            DownloadTaskManager.getInstance().removeTask(downloadInfo.getTaskId());
        } catch (Throwable ignored) {
        }
        DownloadService.startDownload(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), this.downloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, this.downloadInfo.getFileName()));
        }
        // The progress dialog may be null, unlike the main dialog, which is dismissed
        // unconditionally.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        mainDialog.dismiss();
        if (DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
