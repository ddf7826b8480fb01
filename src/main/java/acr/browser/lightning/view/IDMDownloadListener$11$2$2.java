package acr.browser.lightning.view;

import android.app.Activity;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;

/**
 * "No" to adding the trackers to the torrent that is already in the list: the stored torrent stays
 * as it is (shown again in the list), the download dialog closes, and the tab too when set.
 */
class IDMDownloadListener$11$2$2 extends DialogAsyncTask {
    final IDMDownloadListener$11$2 task;
    final AppDialog mainDialog;

    public IDMDownloadListener$11$2$2(IDMDownloadListener$11$2 task, Activity activity, AppDialog mainDialog) {
        super(activity);
        this.task = task;
        this.mainDialog = mainDialog;
    }

    @Override
    public Void doInBackground() {
        task.outer.listener.sendBroadCast(task.existingTorrentDownloadInfo);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        mainDialog.dismiss();
        if (DbUtils2.getPrefs(task.outer.listener.mLightningView.getAppActivity()).shouldCloseTab()) {
            task.outer.listener.mLightningView.getBrowserPresenter().deleteTab(task.outer.listener.mLightningView);
        }
    }
}
