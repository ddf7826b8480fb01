/*
 * Records a download's folder and file name in the download database in the background. It then
 * starts a SaveBlobTask, passing the same DownloadInfo and true, on the listener reached through
 * the outer SaveDownloadTask's dialogListener.
 */
package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

class SaveDownloadInfoTask extends DialogAsyncTask {

    final DownloadInfo downloadInfo;
    final SaveDownloadTask outerTask;

    public SaveDownloadInfoTask(SaveDownloadTask outerTask, Activity activity, DownloadInfo downloadInfo) {
        super(activity);
        this.outerTask = outerTask;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public Void doInBackground() {
        DownloadTaskManager.getComponent().getDownloadDatabase().saveDownloadInfo(downloadInfo.getFolder(), downloadInfo.getFileName());
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The SaveBlobTask starts only here, after the database write in doInBackground has
        // returned.
        outerTask.dialogListener.listener.new SaveBlobTask(downloadInfo, true).execute();
    }

}
