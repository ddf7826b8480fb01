package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

/**
 * Saves the new download info and starts it, leaving the existing download untouched.
 */
class StartDownloadTask extends DialogAsyncTask<Void, Void, Void> {
    final ExistingDownloadListener existingListener;

    public StartDownloadTask(ExistingDownloadListener existingListener, Activity a) {
        super(a);
        this.existingListener = existingListener;
    }

    @Override
    public Void doInBackground() {
        try {
            // A task with the same id is removed first. A failure here is ignored, so the save and
            // start still run.
            DownloadTaskManager.getInstance().removeTask(existingListener.downloadInfo.getTaskId());
        } catch (Throwable ignored) {
        }

        // The save happens before the start call.
        DownloadTaskManager.getInstance().getDao().save(existingListener.downloadInfo);

        DownloadService.startDownload(existingListener.dialogListener.downloadListener.mLightningView.getAppActivity(), existingListener.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(existingListener.dialogListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(existingListener.dialogListener.downloadListener.mLightningView.getAppActivity(), existingListener.dialogListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, existingListener.downloadInfo.getFileName()));
        }
        // This closes existingListener.dialog, where the other tasks close mainDialog.
        existingListener.dialog.dismiss();
        if (DbUtils2.getPrefs(existingListener.dialogListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            existingListener.dialogListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.dialogListener.downloadListener.mLightningView);
        }
    }
}
