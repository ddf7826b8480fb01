/*
 * Shares its background steps with IDMDownloadListener$11$2$6 but holds an extra Dialog that may
 * be null. The order matters: the name is resolved first, so the saved record and the started
 * download carry the same value.
 */
package acr.browser.lightning.view;

import android.app.Activity;
import android.app.Dialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.AppDialog;
import app.download.DialogAsyncTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

/**
 * Background task that stores the download under a path from resolveFilePath called with true,
 * then saves and starts it. The broadcast happens after the background work.
 */
class IDMDownloadListener$11$2$4
extends DialogAsyncTask {
    final IDMDownloadListener$11$2 this$2;
    final DownloadInfo val$downloadInfo;
    final Dialog val$arg;
    final AppDialog val$mainDialog;

    public IDMDownloadListener$11$2$4(IDMDownloadListener$11$2 outer, Activity activity, DownloadInfo downloadInfo, Dialog dialog, AppDialog materialDialog) {
        super(activity);
        this.this$2 = outer;
        this.val$downloadInfo = downloadInfo;
        this.val$arg = dialog;
        this.val$mainDialog = materialDialog;
    }

    @Override
    public Void doInBackground() {
        IDMDownloadListener listener = this.this$2.outer.listener;
        DownloadInfo downloadInfo = this.val$downloadInfo;
        // Setting the name before removeTask and saveDownload keeps the stored record and the
        // started download on the resolved path.
        this.val$downloadInfo.setFileName(DbUtils2.resolveFilePath(listener.mLightningView.getAppActivity(), downloadInfo, true));
        try {
            // Any failure here, such as having no live task for this tag, is swallowed so saving
            // and starting still happen.
            DownloadTaskManager.getInstance().removeTask(this.val$downloadInfo.getTag());
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.val$downloadInfo);
        // The download is started only after the record is saved, with false as the final flag.
        DownloadService.startDownload(this.this$2.outer.listener.mLightningView.getAppActivity(), this.val$downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The broadcast runs after the background work, so it carries the resolved file name.
        this.this$2.outer.listener.sendBroadCast(this.val$downloadInfo);
        if (!DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.outer.listener.mLightningView.getAppActivity(), this.this$2.outer.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, this.val$downloadInfo.getFileName()));
        }
        Dialog dialog = this.val$arg;
        // val$arg is optional and is dismissed only when present, while the main dialog is always
        // dismissed.
        if (dialog != null) {
            dialog.dismiss();
        }
        this.val$mainDialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.outer.listener.mLightningView);
        }
    }
}
