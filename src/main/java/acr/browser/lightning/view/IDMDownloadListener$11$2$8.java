/*
 * Starts the download as a new task when no stored entry matches the link. In the background it
 * deletes any task under this info's task id, rebuilds the file name and hands the info to
 * DownloadService. Afterwards it shows a toast unless silent, dismisses the parent's dialog and
 * closes the tab if that setting is on.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;

class IDMDownloadListener$11$2$8 extends DialogAsyncTask
{
    final IDMDownloadListener$11$2 task;
    
    public IDMDownloadListener$11$2$8(final IDMDownloadListener$11$2 task, final Activity activity) {
        super(activity);
        this.task = task;
    }
    
    @Override
    public Void doInBackground() {
        try {
            // Every Throwable from the delete is swallowed, so a missing or failed task never
            // stops the name rebuild and start below.
            DownloadTaskManager.getInstance().delete(this.task.downloadInfo.getTaskId());
        }
        catch (Throwable t) {}
        // The name is rebuilt before startTask, so the service and the toast in onPostExecute both
        // use the rebuilt name rather than the one typed in the form.
        this.task.downloadInfo.setFileName(DbUtils2.buildFileName(this.task.outer.listener.mLightningView.getAppActivity(), this.task.downloadInfo, false));
        DownloadService.startTask(this.task.outer.listener.mLightningView.getAppActivity(), this.task.downloadInfo, true);
        return null;
    }
    
    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        if (!DbUtils2.getSettings(this.task.outer.listener.mLightningView.getAppActivity()).isSilentDownload()) {
            DbUtils2.showToast(this.task.outer.listener.mLightningView.getAppActivity(), this.task.outer.listener.mLightningView.getAppActivity().getString(R.string.downloading_file, new Object[] { this.task.downloadInfo.getFileName() }));
        }
        this.task.dialog.dismiss();
        if (DbUtils2.getSettings(this.task.outer.listener.mLightningView.getAppActivity()).isCloseTabOnDownload()) {
            this.task.outer.listener.mLightningView.getBrowserPresenter().deleteTab(this.task.outer.listener.mLightningView);
        }
    }
}
