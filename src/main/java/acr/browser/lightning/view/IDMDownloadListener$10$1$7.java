/*
 * Saves the pending download from the outer task's clickListener as a new record under a resolved
 * name, without starting it. As background work it removes any live task with the same tag, sets
 * the name from resolveFilePath with false, saves and broadcasts. Afterwards it may show a toast,
 * closes the outer task's dialog and may close the tab.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

class IDMDownloadListener$10$1$7
extends DialogAsyncTask {
    final PrepareDownloadTask this$2;

    public IDMDownloadListener$10$1$7(PrepareDownloadTask outer, Activity activity) {
        super(activity);
        this.this$2 = outer;
    }

    @Override
    public Void doInBackground() {
        try {
            // Any failure here, such as having no task for this tag, is swallowed so the save
            // below still runs.
            DownloadTaskManager.getInstance().removeTask(this.this$2.clickListener.downloadInfo.getTag());
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        PrepareDownloadTask parent = this.this$2;
        // The resolved value overwrites the file name before saving, so the stored record and the
        // later toast both use it.
        parent.clickListener.downloadInfo.setFileName(DbUtils2.resolveFilePath(parent.clickListener.downloadListener.mLightningView.getAppActivity(), this.this$2.clickListener.downloadInfo, false));
        DownloadTaskManager.getInstance().getDatabase().saveDownload(this.this$2.clickListener.downloadInfo);
        // Unlike the sibling tasks, the broadcast is sent during the background work, before
        // onPostExecute runs.
        this.this$2.clickListener.downloadListener.sendBroadCast(this.this$2.clickListener.downloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPrefs(this.this$2.clickListener.downloadListener.mLightningView.getAppActivity()).isSilentMode()) {
            DbUtils2.showToast(this.this$2.clickListener.downloadListener.mLightningView.getAppActivity(), this.this$2.clickListener.downloadListener.mLightningView.getAppActivity().getString(R.string.added_file, this.this$2.clickListener.downloadInfo.getFileName()));
        }
        // Only the outer task's own dialog is closed, since this task holds no other dialog.
        this.this$2.dialog.dismiss();
        if (DbUtils2.getPrefs(this.this$2.clickListener.downloadListener.mLightningView.getAppActivity()).shouldCloseTab()) {
            this.this$2.clickListener.downloadListener.mLightningView.getBrowserPresenter().deleteTab(this.this$2.clickListener.downloadListener.mLightningView);
        }
    }
}
