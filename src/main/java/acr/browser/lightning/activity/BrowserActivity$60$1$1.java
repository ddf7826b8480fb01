/*
 * Background step that stores and starts a download under a newly resolved numbered name, then, on
 * the UI thread, drops its link from the current tab's captured links, may show a toast and closes
 * the dialogs. doInBackground resolves the name first, so the inserted record, the started
 * download and the toast all carry the new name. Any task under the same id is removed before the
 * insert, and a failure there is ignored so the insert and start still happen.
 */
package acr.browser.lightning.activity;

import android.app.Activity;
import android.app.Dialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

import java.util.List;

/**
 * "Add numbered file" of the file-exists prompt (or auto-overwrite off with no prompt): the
 * download is stored and started under a new numbered name, then the dialogs close.
 */
class BrowserActivity$60$1$1 extends DialogAsyncTask {
    final BrowserActivity$60$1 parent;
    final BrowserActivity browser;
    final DownloadInfo downloadInfo;
    final List threadInfos;
    final Dialog dialog;
    final MaterialDialog mainDialog;

    public BrowserActivity$60$1$1(BrowserActivity$60$1 parent, Activity browser, DownloadInfo downloadInfo, List threadInfos, Dialog dialog, MaterialDialog mainDialog) {
        super(browser);
        this.parent = parent;
        this.browser = (BrowserActivity) browser;
        this.downloadInfo = downloadInfo;
        this.threadInfos = threadInfos;
        this.dialog = dialog;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        downloadInfo.setFileName(DbUtils2.resolveFileName(browser.getApplicationContext(), downloadInfo, true));
        try {
            // Removal by id can throw when no such task exists; that is ignored and the insert
            // goes ahead.
            DownloadTaskManager.getInstance().removeTask(downloadInfo.getId());
        } catch (Throwable th) {
        }
        DownloadTaskManager.getInstance().getDatabase().insertDownload(downloadInfo, threadInfos);
        DownloadService.startDownload(browser.getApplicationContext(), downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        browser.removeCapturedUrl(downloadInfo.getPageUrl(), browser.mTabsManager.getCurrentTab());
        // The toast appears only while isNotifyEnabled is false.
        if (!DbUtils2.getSettings(browser.getApplicationContext()).isNotifyEnabled()) {
            DbUtils2.showToast(browser.getApplicationContext(), browser.getString(R.string.downloading_file, new Object[]{downloadInfo.getFileName()}));
        }
        // Null when the prompt was skipped.
        if (dialog != null) {
            dialog.dismiss();
        }
        // The main dialog closes in every case, after the optional prompt.
        mainDialog.dismiss();
    }
}
