package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * This class represents a background task to import download information into the database
 * and start the download process.
 */
public class ImportOnlyTask extends DialogAsyncTask {
    public final StartDownloadClickListener clickListener;

    /**
     * A background task to import download information into the database and start the download process.
     *
     * @param clickListener An instance of StartDownloadClickListener, containing download information
     * @param activity The current activity context
     */
    public ImportOnlyTask(StartDownloadClickListener clickListener, Activity activity) {
        super(activity);
        this.clickListener = clickListener;
    }

    /**
     * This method is responsible for handling the main background operation.
     * It removes any existing download with the same ID, inserts the new download information
     * into the database, and starts the download process.
     *
     * @return null, as the method returns a Void type
     */
    @Override
    public Void doInBackground() {
        // Any Throwable from remove is swallowed, including Errors, so the insert and start still
        // happen.
        try {
            DownloadTaskManager.getInstance().remove(clickListener.info.getId());
        } catch (Throwable throwable) {
            // continue with the insert even if the removal fails
        }
        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        database.insert(clickListener.info, clickListener.downloads);
        // Called only after the insert returns. The application context is passed because it
        // outlives the activity that showed the form.
        DownloadService.startDownload(clickListener.activity.getApplicationContext(), clickListener.info, false);
        return null;
    }

    /**
     * This method is called after the doInBackground() method completes its execution.
     * It displays a toast with the success message indicating that the download was imported successfully.
     *
     * @param aVoid Void type, indicating that the method does not return a value
     */
    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Reports the import only, even though the download was also started.
        DbUtils2.showToast(clickListener.activity.getApplicationContext(), clickListener.activity.getString(R.string.import_download_success));
    }
}
