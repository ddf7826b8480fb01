/*
 * Replaces the stored record of an earlier download with a new DownloadInfo as background work,
 * then reports the change. Afterwards it broadcasts the new info, shows a toast unless silent mode
 * is on, closes two dialogs and may close the browser tab. State comes from the outer
 * PrepareDownloadTask: its existingDownload supplies the tag, and its clickListener reaches the
 * listener and view.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

class IDMDownloadListener$10$1$6
extends DialogAsyncTask {
    /**
     * Gives access to the earlier download through existingDownload and to the listener through
     * clickListener.downloadListener.
     */
    final PrepareDownloadTask this$2;
    final DownloadInfo val$downloadInfo;
    final MaterialDialog val$dialog12;
    final MaterialDialog val$mainDialog;

    public IDMDownloadListener$10$1$6(PrepareDownloadTask outer, Activity activity, DownloadInfo downloadInfo, MaterialDialog materialDialog, MaterialDialog materialDialog2) {
        super(activity);
        this.this$2 = outer;
        this.val$downloadInfo = downloadInfo;
        this.val$dialog12 = materialDialog;
        this.val$mainDialog = materialDialog2;
    }

    @Override
    public Void doInBackground() {
        // No task is removed and no path is resolved here. The record is swapped using the
        // existing download's getTag() value.
        DownloadTaskManager.getInstance().getDatabase().replaceDownload(this.this$2.existingDownload.getTag(), this.val$downloadInfo, null);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The broadcast carries the new info rather than the replaced record, so receivers see the
        // incoming values.
        this.this$2.clickListener.downloadListener.sendBroadCast(this.val$downloadInfo);
        if (!DbUtils2.getPrefs(this.this$2.clickListener.downloadListener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.clickListener.downloadListener.mLightningView.getAppActivity(), this.this$2.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.added_file, this.val$downloadInfo.getFileName()));
        }
        // The inner dialog is dismissed before the main one; neither is checked for null.
        this.val$dialog12.dismiss();
        this.val$mainDialog.dismiss();
        // Preferences are read again here rather than reused from the silent-mode check, and the
        // tab is closed only after both dialogs are gone.
        if (DbUtils2.getPrefs(this.this$2.clickListener.downloadListener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.clickListener.downloadListener.mLightningView);
        }
    }
}
