/*
 * Handles the remove choice of OptionClickListener, which creates it only when more than four
 * options were offered and index 3 was picked. The work step writes the click listener's
 * DownloadInfo into the stored record of the existing download, keyed by that download's id. It
 * then stops the running download with the same id. The completion step shows a toast, dismisses
 * both dialogs and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class RemoveOptionTask extends DialogAsyncTask {
    final OptionClickListener optionListener;
    final MaterialDialog dialog;

    public RemoveOptionTask(OptionClickListener optionListener, Activity a, MaterialDialog dialog) {
        super(a);
        this.optionListener = optionListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The record is updated before stopDownload is called, and both calls are keyed by
        // existingDownload's id, not by the new info's row id.
        DownloadTaskManager.getInstance().getDao().update(optionListener.existingListener.existingDownload.getId(), optionListener.existingListener.clickListener.downloadInfo, null);
        DownloadService.stopDownload(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), optionListener.existingListener.existingDownload.getId());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, optionListener.existingListener.clickListener.downloadInfo.getFileName()));
        }
        // The option dialog is dismissed before the main dialog that launched it.
        dialog.dismiss();
        optionListener.existingListener.clickListener.mainDialog.dismiss();
        if (DbUtils2.getPrefs(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            optionListener.existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(optionListener.existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
