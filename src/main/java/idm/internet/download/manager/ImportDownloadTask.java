package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * A class that executes task for importing downloads asynchronously.
 */
public class ImportDownloadTask extends DialogAsyncTask {
    public final AddDownloadClickListener clickListener;

    /**
     * Constructor for the ImportDownloadTask class.
     *
     * @param clickListener The click listener containing download information
     * @param activity      The activity where the task is executed
     */
    public ImportDownloadTask(AddDownloadClickListener clickListener, Activity activity) {
        super(activity);
        this.clickListener = clickListener;
    }

    /**
     * Method for executing the asynchronous task.
     *
     * @return Void
     */
    @Override
    public Void doInBackground() {
        // Removing first lets the insert replace any earlier entry with this id. Any failure here,
        // including Errors, is ignored.
        try {
            DownloadTaskManager.getInstance().remove(clickListener.info.getId());
        } catch (Throwable throwable) {
            // continue with the insert even if the removal fails
        }
        // The download is only stored here; nothing is started.
        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        database.insert(clickListener.info, clickListener.downloads);
        return null;
    }

    /**
     * Called after the task has completed its execution.
     *
     * @param aVoid The result of the task, which is null in this case
     */
    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Shown only after the insert has returned.
        DbUtils2.showToast(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.import_download_success));
    }
}
