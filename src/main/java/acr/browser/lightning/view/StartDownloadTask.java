/*
 * Starts the click listener's DownloadInfo as a new download. The work step removes any task
 * registered under its task id, saves the info through the DAO and starts it through
 * DownloadService with false, where the overwrite and replace tasks pass true. The completion step
 * shows a toast, dismisses the PrepareDownloadTask's own dialog and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class StartDownloadTask extends DialogAsyncTask {
    final PrepareDownloadTask existingListener;

    public StartDownloadTask(PrepareDownloadTask existingListener, Activity a) {
        super(a);
        this.existingListener = existingListener;
    }

    @Override
    public Void doInBackground() {
        try {
            // The removal sits in its own try, so a failure there, or having no task to remove,
            // still lets the save and start run.
            DownloadTaskManager.getInstance().removeTask(existingListener.clickListener.downloadInfo.getTaskId());
        } catch (Throwable ignored) {
        }

        // Saving comes before the start, so the stored record exists when DownloadService receives
        // the info.
        DownloadTaskManager.getInstance().getDao().save(existingListener.clickListener.downloadInfo);

        DownloadService.startDownload(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.clickListener.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, existingListener.clickListener.downloadInfo.getFileName()));
        }
        existingListener.dialog.dismiss();
        if (DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
