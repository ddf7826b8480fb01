/*
 * Carries out the two overwrite choices from OptionClickListener on the shared DownloadInfo held
 * by the click listener. The work step overwrites the existing file, optionally renames the stored
 * row, clears the old task and starts the download. The completion step shows a toast, closes the
 * option dialog and then the main dialog, and closes the tab if that preference is set. The
 * selected index is read from the same dialog that OptionClickListener received.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class OverwriteOptionTask extends DialogAsyncTask {
    final OptionClickListener optionListener;
    final MaterialDialog dialog;

    public OverwriteOptionTask(OptionClickListener optionListener, Activity a, MaterialDialog dialog) {
        super(a);
        this.optionListener = optionListener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        DbUtils2.overwriteFile(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), optionListener.existingListener.clickListener.downloadInfo, true);
        // Index 2 is the second overwrite choice, and only then is the stored record's name
        // updated by row id to the current file name, after overwriteFile has run; index 1 leaves
        // the record as it is.
        if (dialog.getSelectedIndex() == 2) {
            DownloadTaskManager.getInstance().getDao().rename(optionListener.existingListener.clickListener.downloadInfo.getRowId(), optionListener.existingListener.clickListener.downloadInfo.getFileName());
        }
        // Any Throwable from removal is ignored so the start below still runs.
        try {
            DownloadTaskManager.getInstance().removeTask(optionListener.existingListener.clickListener.downloadInfo.getTaskId());
        } catch (Throwable ignored) {
        }
        DownloadService.startDownload(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), optionListener.existingListener.clickListener.downloadInfo, true);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isToastDisabled()) {
            DbUtils2.showToast(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity(), optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.downloading_file, optionListener.existingListener.clickListener.downloadInfo.getFileName()));
        }
        dialog.dismiss();
        optionListener.existingListener.clickListener.mainDialog.dismiss();
        if (DbUtils2.getPrefs(optionListener.existingListener.clickListener.downloadListener.mLightningView.getAppActivity()).isCloseTabEnabled()) {
            optionListener.existingListener.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(optionListener.existingListener.clickListener.downloadListener.mLightningView);
        }
    }
}
