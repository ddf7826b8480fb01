/*
 * After Yes in StartConfirmListener's warning, this task removes any managed task with info's id
 * in the background. It then inserts info and the download list into the database and starts the
 * download through DownloadService. All data is reached through listener.clickListener, whose info
 * the listener fills in before execute. A success toast follows on completion.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

public class ConfirmImportAndStartTask extends DialogAsyncTask {
    public final StartConfirmListener listener;

    public ConfirmImportAndStartTask(StartConfirmListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() {
        try {
            // Any Throwable from the removal is swallowed, so the insert and the start still run.
            DownloadTaskManager.getInstance().remove(listener.clickListener.info.getId());
        } catch (Throwable throwable) {
            // continue with the insert even if the removal fails
        }
        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        database.insert(listener.clickListener.info, listener.clickListener.downloads);
        // This runs only after insert has returned, and it uses the application context rather
        // than the activity.
        DownloadService.startDownload(
                listener.clickListener.activity.getApplicationContext(),
                listener.clickListener.info,
                false);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // The toast uses the application context together with a string resource taken from the
        // activity.
        DbUtils2.showToast(listener.clickListener.activity.getApplicationContext(),
                listener.clickListener.activity.getString(R.string.import_download_success));
    }
}
