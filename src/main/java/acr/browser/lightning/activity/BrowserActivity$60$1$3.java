/*
 * Acts on the OK button of the choice dialog that BrowserActivity$60$1 shows when the entered
 * download matches an existing record and no file was found, with the options new download, update
 * existing link and cancel. The selected index picks one of two DialogAsyncTask subclasses, or a
 * plain dismissal. Both tasks do their database and DownloadService work in doInBackground. In
 * onPostExecute they then drop the captured page URL for the current tab, show a toast when
 * notifications are off, and close both the choice dialog and the main dialog. All state is read
 * through the parent task, whose downloadInfo, threadInfos, existingDownload and mainDialog are
 * set before this dialog appears.
 */
package acr.browser.lightning.activity;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class BrowserActivity$60$1$3 implements MaterialDialog.ButtonClickListener {
    /**
     * Outer task that built the dialog; every value used here is reached through it, and
     * parent.parent.browser serves as both context and activity.
     */
    final  BrowserActivity$60$1 parent;

    public BrowserActivity$60$1$3(BrowserActivity$60$1 parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(MaterialDialog dialog, Sentiment sentiment) {
        try {
            BackgroundTask dialogAsyncTask;
            // Index 0 is the first option, a new download kept separate from the existing record.
            if (dialog.getSelectedIndex() == 0) {
                dialogAsyncTask = new DialogAsyncTask(this.parent.parent.browser) {
                    @Override
                    public Void doInBackground() {
                        BrowserActivity$60$1 task = BrowserActivity$60$1$3.this.parent;
                        // The name is re-resolved here with the flag true, whereas the parent
                        // task's direct start path passes false.
                        task.downloadInfo.setFileName(DbUtils2.resolveFileName(task.parent.browser.getApplicationContext(), task.downloadInfo, true));
                        try {
                            // Any task already registered under this id is removed first; a
                            // failure is ignored so that insertion and start still run.
                            DownloadTaskManager.getInstance().removeTask(task.downloadInfo.getId());
                        } catch (Throwable th) {
                        }
                        DownloadTaskManager.getInstance().getDatabase().insertDownload(task.downloadInfo, task.threadInfos);
                        DownloadService.startDownload(task.parent.browser.getApplicationContext(), task.downloadInfo, false);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        BrowserActivity$60$1 task = BrowserActivity$60$1$3.this.parent;
                        task.parent.browser.removeCapturedUrl(task.downloadInfo.getPageUrl(), task.parent.browser.mTabsManager.getCurrentTab());
                        if (!DbUtils2.getSettings(task.parent.browser.getApplicationContext()).isNotifyEnabled()) {
                            DbUtils2.showToast(task.parent.browser.getApplicationContext(), task.parent.browser.getString(R.string.downloading_file, new Object[]{task.downloadInfo.getFileName()}));
                        }
                        dialog.dismiss();
                        task.mainDialog.dismiss();
                    }
                };
            } else if (dialog.getSelectedIndex() == 1) {
                dialogAsyncTask = new DialogAsyncTask(this.parent.parent.browser) {
                    @Override
                    public Void doInBackground() {
                        BrowserActivity$60$1 task = BrowserActivity$60$1$3.this.parent;
                        DownloadTaskManager.getInstance().getDatabase().updateDownload(task.existingDownload.getKey(), task.downloadInfo, task.threadInfos);
                        DownloadService.restartDownload(task.parent.browser.getApplicationContext(), task.existingDownload.getKey());
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        BrowserActivity$60$1 task = BrowserActivity$60$1$3.this.parent;
                        task.parent.browser.removeCapturedUrl(task.downloadInfo.getPageUrl(), task.parent.browser.mTabsManager.getCurrentTab());
                        if (!DbUtils2.getSettings(task.parent.browser.getApplicationContext()).isNotifyEnabled()) {
                            DbUtils2.showToast(task.parent.browser.getApplicationContext(), task.parent.browser.getString(R.string.downloading_file, new Object[]{task.downloadInfo.getFileName()}));
                        }
                        dialog.dismiss();
                        task.mainDialog.dismiss();
                    }
                };
            } else {
                // Any other index, including Cancel at index 2, closes both dialogs without
                // starting a task.
                dialog.dismiss();
                this.parent.mainDialog.dismiss();
                return;
            }
            // Only reached for indices 0 and 1, the only cases where dialogAsyncTask was assigned.
            dialogAsyncTask.execute();
        } catch (Throwable th) {
            // Anything thrown while building or starting the task is reported to the user with the
            // throwable's message.
            DbUtils2.showError(this.parent.parent.browser, th.getMessage());
        }
    }
}
