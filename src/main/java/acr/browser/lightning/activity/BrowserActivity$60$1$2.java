/*
 * Handles OK in the choice dialog by its selected index: 0 goes to callback, 1 and 2 (and 3 when
 * options has more than four entries) run a background task, and any other index just closes both
 * dialogs. The task either rewrites the existing download's record with the new download's data
 * and restarts it, or prepares the new download, removes the old one (index 2 only) and any task
 * under the new id, then inserts and starts it. Afterwards the link leaves the current tab's
 * captured links, a toast may show and both dialogs close.
 */
package acr.browser.lightning.activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

/**
 * OK of the file-exists prompt, by the options built in BrowserActivity$60$1: 0 numbered file,
 * 1 overwrite the file, 2 overwrite it and drop the old download, 3 (five options only) update
 * the existing download's link, else cancel.
 */
class BrowserActivity$60$1$2 implements MaterialDialog.ButtonClickListener {
    final BrowserActivity$60$1 parent;
    final DialogCallback callback;
    final String[] options;

    public BrowserActivity$60$1$2(BrowserActivity$60$1 parent, DialogCallback callback, String[] options) {
        this.parent = parent;
        this.callback = callback;
        this.options = options;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment sentiment) {
        final BrowserActivity browser = parent.parent.browser;
        try {
            final int index = dialog.getSelectedIndex();
            if (index == 0) {
                callback.accept(dialog);
                return;
            }
            // Example: with four options index 3 is not an update, so it falls through and closes
            // the dialogs; with five options index 3 updates.
            final boolean update = options.length > 4 && index == 3;
            if (index != 1 && index != 2 && !update) {
                dialog.dismiss();
                parent.mainDialog.dismiss();
                return;
            }
            new DialogAsyncTask(browser) {
                @Override
                public Void doInBackground() {
                    if (update) {
                        // The update keeps the existing download's key and replaces its stored
                        // data with the new download and thread list before restarting it.
                        DownloadTaskManager.getInstance().getDatabase().updateDownload(parent.existingDownload.getKey(), parent.downloadInfo, parent.threadInfos);
                        DownloadService.restartDownload(browser.getApplicationContext(), parent.existingDownload.getKey());
                        return null;
                    }
                    DbUtils2.prepareDownload(browser.getApplicationContext(), parent.downloadInfo, true);
                    if (index == 2) {
                        try {
                            // Only index 2 drops the old download; index 1 leaves it listed. A
                            // failed removal is ignored.
                            DownloadTaskManager.getInstance().removeTask(parent.existingDownload.getKey());
                        } catch (Throwable th) {
                        }
                    }
                    try {
                        // Any task already holding the new download's id is removed so the insert
                        // does not clash; failures are ignored.
                        DownloadTaskManager.getInstance().removeTask(parent.downloadInfo.getId());
                    } catch (Throwable th) {
                    }
                    DownloadTaskManager.getInstance().getDatabase().insertDownload(parent.downloadInfo, parent.threadInfos);
                    DownloadService.startDownload(browser.getApplicationContext(), parent.downloadInfo, false);
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    browser.removeCapturedUrl(parent.downloadInfo.getPageUrl(), browser.mTabsManager.getCurrentTab());
                    if (!DbUtils2.getSettings(browser.getApplicationContext()).isNotifyEnabled()) {
                        DbUtils2.showToast(browser.getApplicationContext(), browser.getString(R.string.downloading_file, new Object[]{parent.downloadInfo.getFileName()}));
                    }
                    dialog.dismiss();
                    parent.mainDialog.dismiss();
                }
            }.execute();
        } catch (Throwable th) {
            // Any failure while reading the choice or starting the task is shown as an error with
            // its message.
            DbUtils2.showError(browser, th.getMessage());
        }
    }
}
