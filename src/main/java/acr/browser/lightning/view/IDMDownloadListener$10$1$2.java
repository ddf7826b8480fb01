package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * Background task that removes any live task for the outer download, saves and broadcasts its
 * record, then reports it and closes the dialog.
 */
class IDMDownloadListener$10$1$2
extends DialogAsyncTask {
    final IDMDownloadListener$10$1 this$2;

    public IDMDownloadListener$10$1$2(IDMDownloadListener$10$1 outer, Activity activity) {
        super(activity);
        this.this$2 = outer;
    }

    @Override
    public Void doInBackground() {
        // A failure to remove the task is ignored, so the record is still saved and broadcast.
        try {
            DownloadTaskManager.getInstance().removeTask(this.this$2.this$1.val$downloadInfo.ۦۛ۟());
        }
        catch (Throwable throwable) {}
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.this$2.this$1.val$downloadInfo);
        this.this$2.this$1.this$0.sendBroadCast(this.this$2.this$1.val$downloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The toast is skipped in silent mode. Dialog dismissal and the optional tab close always
        // run.
        if (!DbUtils2.getPrefs(this.this$2.this$1.this$0.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.this$1.this$0.mLightningView.getAppActivity(), this.this$2.this$1.this$0.mLightningView.getAppActivity().getString(R.string.added_file, this.this$2.this$1.val$downloadInfo.ۦۘۖ()));
        }
        this.this$2.val$dialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.this$1.this$0.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.this$1.this$0.mLightningView.getBrowserPresenter().deleteTab(this.this$2.this$1.this$0.mLightningView);
        }
    }
}
