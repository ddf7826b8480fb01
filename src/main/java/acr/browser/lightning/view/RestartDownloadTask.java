/*
 * Starts the existing torrent download info held by PrepareDownloadTask again, passing true to
 * DownloadService. It then shows a toast with that info's file name, dismisses the main dialog and
 * closes the tab when the preference asks. Unlike the replace and overwrite tasks, it removes no
 * task, saves nothing and sets no file name first.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class RestartDownloadTask extends DialogAsyncTask {
    final PrepareDownloadTask existingListener;
    final MaterialDialog mainDialog;

    public RestartDownloadTask(PrepareDownloadTask existingListener, Activity a, MaterialDialog mainDialog) {
        super(a);
        this.existingListener = existingListener;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        // The existing info is used as is, so its stored file name is the one that is started and
        // shown in the toast.
        DownloadService.startDownload(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.existingTorrentDownloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, existingListener.existingTorrentDownloadInfo.getFileName()));
        }
        mainDialog.dismiss();
        if (DbUtils2.getPrefs(existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
