/*
 * Shares its background steps with IDMDownloadListener$11$2$4, but both of its dialogs are
 * required and always dismissed. The resolved name is set before saving, so the stored record, the
 * started download and the toast all show it.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppDialog;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

/**
 * Background task that sets the download's path from resolveFilePath called with true, removes any
 * live task, saves the record and starts it. It reports the start afterwards.
 */
class IDMDownloadListener$11$2$6
extends DialogAsyncTask {
    final IDMDownloadListener$11$2 this$2;
    final DownloadInfo val$downloadInfo;
    final AppDialog val$dialog12;
    final AppDialog val$mainDialog;

    public IDMDownloadListener$11$2$6(IDMDownloadListener$11$2 outer, Activity activity, DownloadInfo downloadInfo, AppDialog materialDialog, AppDialog materialDialog2) {
        super(activity);
        this.this$2 = outer;
        this.val$downloadInfo = downloadInfo;
        this.val$dialog12 = materialDialog;
        this.val$mainDialog = materialDialog2;
    }

    @Override
    public Void doInBackground() {
        IDMDownloadListener listener = this.this$2.outer.listener;
        DownloadInfo downloadInfo = this.val$downloadInfo;
        // resolveFilePath is called with true here, unlike the false used when a record is only
        // saved and not started.
        this.val$downloadInfo.setFileName(DbUtils2.resolveFilePath(listener.mLightningView.getAppActivity(), downloadInfo, true));
        try {
            // Any failure removing a task with this tag is swallowed so the save and start below
            // still run.
            DownloadTaskManager.getInstance().removeTask(this.val$downloadInfo.getTag());
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.val$downloadInfo);
        // Starting follows the save, so the service is handed a download whose record already
        // exists, with false as the final flag.
        DownloadService.startDownload(this.this$2.outer.listener.mLightningView.getAppActivity(), this.val$downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The broadcast is sent after the background work, once the download has been saved and
        // started.
        this.this$2.outer.listener.sendBroadCast(this.val$downloadInfo);
        if (!DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.outer.listener.mLightningView.getAppActivity(), this.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, this.val$downloadInfo.getFileName()));
        }
        // Neither dialog is checked for null, unlike the optional dialog in the sibling task.
        this.val$dialog12.dismiss();
        this.val$mainDialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.outer.listener.mLightningView);
        }
    }
}
