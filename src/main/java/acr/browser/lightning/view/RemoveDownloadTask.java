package acr.browser.lightning.view;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

/**
 * "Overwrite and remove download" for a blob whose file already exists: the record of the file
 * in the folder is dropped, then the blob is saved over the file.
 */
class RemoveDownloadTask extends DialogAsyncTask {
    final SaveDownloadTask saveTask;
    final DownloadInfo downloadInfo;

    public RemoveDownloadTask(SaveDownloadTask saveTask, Activity a, DownloadInfo downloadInfo) {
        super(a);
        this.saveTask = saveTask;
        this.downloadInfo = downloadInfo;
    }

    @Override
    public Void doInBackground() {
        DownloadTaskManager.getInstance().getDownloadDatabase().deleteFileRecord(downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        saveTask.dialogListener.listener.new SaveBlobTask(downloadInfo, true).execute();
    }
}
