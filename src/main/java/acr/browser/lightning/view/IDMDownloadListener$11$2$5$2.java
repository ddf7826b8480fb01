/*
 * Saves the chosen download over an existing download's database record on a worker thread. Then,
 * on the main thread, it announces the download, shows a toast unless silent mode is on, closes
 * both dialogs and, if the setting asks, closes the tab. All of its state comes from the enclosing
 * listener objects, reached through this$3.this$2.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

class IDMDownloadListener$11$2$5$2
extends DialogAsyncTask {
    final IDMDownloadListener$11$2$5 this$3;
    final MaterialDialog val$dialog;

    public IDMDownloadListener$11$2$5$2(IDMDownloadListener$11$2$5 outer, Activity activity, MaterialDialog materialDialog) {
        super(activity);
        this.this$3 = outer;
        this.val$dialog = materialDialog;
    }

    @Override
    public Void doInBackground() {
        // Nothing is removed or started here. replaceDownload gets the existing record's getTag()
        // value and null as its third argument.
        DownloadTaskManager.getInstance().getDatabase().replaceDownload(this.this$3.this$2.existingDownload.getTag(), this.this$3.this$2.downloadInfo, null);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The broadcast carries the new downloadInfo, not the record it replaced.
        this.this$3.this$2.outer.listener.sendBroadCast(this.this$3.this$2.downloadInfo);
        // Silent mode hides only the toast; the broadcast above still goes out.
        if (!DbUtils2.getPrefs(this.this$3.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$3.this$2.outer.listener.mLightningView.getAppActivity(), this.this$3.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.this$3.this$2.downloadInfo.getFileName()));
        }
        // The confirming dialog is dismissed first, then the main add-download dialog.
        this.val$dialog.dismiss();
        this.this$3.this$2.mainDialog.dismiss();
        // Deleting the tab comes last, once both dialogs are dismissed.
        if (DbUtils2.getPrefs(this.this$3.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$3.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$3.this$2.outer.listener.mLightningView);
        }
    }
}
