package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

/**
 * Background task that removes any live task for the outer download, saves, starts and
 * broadcasts its record, then reports it and closes the dialog.
 */
class IDMDownloadListener$11$2$3
extends DialogAsyncTask {
    final IDMDownloadListener$11$2 this$2;

    public IDMDownloadListener$11$2$3(IDMDownloadListener$11$2 outer, Activity activity) {
        super(activity);
        this.this$2 = outer;
    }

    @Override
    public Void doInBackground() {
        // A failure to remove the task is ignored, so the record is still saved and broadcast.
        try {
            DownloadTaskManager.getInstance().removeTask(this.this$2.downloadInfo.getTag());
        }
        catch (Throwable throwable) {}
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.this$2.downloadInfo);
        DownloadService.startDownload(this.this$2.outer.listener.mLightningView.getAppActivity(), this.this$2.downloadInfo, false);
        this.this$2.outer.listener.sendBroadCast(this.this$2.downloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The toast is skipped in silent mode. Dialog dismissal and the optional tab close always
        // run.
        if (!DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.outer.listener.mLightningView.getAppActivity(), this.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, this.this$2.downloadInfo.getFileName()));
        }
        this.this$2.dialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.outer.listener.mLightningView);
        }
    }
}
