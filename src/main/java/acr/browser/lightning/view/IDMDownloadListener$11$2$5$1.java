package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * Handles options 1 and 2 of the conflict dialog: starts the download, saves its record and closes
 * both dialogs.
 */
class IDMDownloadListener$11$2$5$1
extends DialogAsyncTask {
    final IDMDownloadListener$11$2$5 this$3;
    final MaterialDialog val$dialog;

    public IDMDownloadListener$11$2$5$1(IDMDownloadListener$11$2$5 outer, Activity activity, MaterialDialog materialDialog) {
        super(activity);
        this.this$3 = outer;
        this.val$dialog = materialDialog;
    }

    @Override
    public Void doInBackground() {
        // startDownload runs before the task is removed and the record is saved.
        DbUtils2.startDownload(this.this$3.this$2.outer.listener.mLightningView.getAppActivity(), this.this$3.this$2.downloadInfo, true);
        // Only option 2 also inserts a database record built from getFolder() and getFileName(). Option 1 skips
        // it.
        if (this.val$dialog.getSelectedIndex() == 2) {
            DownloadTaskManager.getInstance().getDatabase().insertRecord(this.this$3.this$2.downloadInfo.getFolder(), this.this$3.this$2.downloadInfo.getFileName());
        }
        try {
            DownloadTaskManager.getInstance().removeTask(this.this$3.this$2.downloadInfo.getTag());
        }
        catch (Throwable throwable) {}
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.this$3.this$2.downloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        this.this$3.this$2.outer.listener.sendBroadCast(this.this$3.this$2.downloadInfo);
        if (!DbUtils2.getPrefs(this.this$3.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$3.this$2.outer.listener.mLightningView.getAppActivity(), this.this$3.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.this$3.this$2.downloadInfo.getFileName()));
        }
        // The option dialog and the main dialog are both dismissed before the optional tab close.
        this.val$dialog.dismiss();
        this.this$3.this$2.mainDialog.dismiss();
        if (DbUtils2.getPrefs(this.this$3.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$3.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$3.this$2.outer.listener.mLightningView);
        }
    }
}
