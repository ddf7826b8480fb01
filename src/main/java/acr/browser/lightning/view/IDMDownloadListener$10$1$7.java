package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * Background task that removes any live task, sets the path using resolveFilePath called with
 * false, then saves and broadcasts the record.
 */
class IDMDownloadListener$10$1$7
extends DialogAsyncTask {
    final IDMDownloadListener$11$2 this$2;

    public IDMDownloadListener$10$1$7(IDMDownloadListener$11$2 outer, Activity activity) {
        super(activity);
        this.this$2 = outer;
    }

    @Override
    public Void doInBackground() {
        // Removal comes before the path is set here. The path is resolved with false, not true as
        // in $3 and $5.
        try {
            DownloadTaskManager.getInstance().removeTask(this.this$2.downloadInfo.ۦۛ۟());
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        IDMDownloadListener$11$2 parent = this.this$2;
        parent.downloadInfo.ۦۥۨ(DbUtils2.resolveFilePath(parent.outer.listener.mLightningView.getAppActivity(), this.this$2.downloadInfo, false));
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.this$2.downloadInfo);
        // The broadcast is sent from doInBackground, before the toast and the dialog dismissal.
        this.this$2.outer.listener.sendBroadCast(this.this$2.downloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.outer.listener.mLightningView.getAppActivity(), this.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.added_file, this.this$2.downloadInfo.ۦۘۖ()));
        }
        this.this$2.dialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.outer.listener.mLightningView);
        }
    }
}
