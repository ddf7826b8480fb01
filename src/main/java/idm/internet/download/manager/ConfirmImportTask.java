/*
 * After Yes in OverwriteConfirmListener's warning, this task removes any managed task with info's
 * id in the background. It then stores info with the download list in the database. Afterwards it
 * shows a success toast. Unlike ConfirmImportAndStartTask, it starts no download.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

public class ConfirmImportTask extends DialogAsyncTask {
    public final OverwriteConfirmListener listener;

    public ConfirmImportTask(OverwriteConfirmListener listener, Activity activity) {
        super(activity);
        this.listener = listener;
    }

    @Override
    public Void doInBackground() {
        try {
            // A failed removal is ignored, so the insert below always runs.
            DownloadTaskManager.getInstance().remove(listener.clickListener.info.getId());
        } catch (Throwable throwable) {
            // continue with the insert even if the removal fails
        }
        DownloadDatabase database = DownloadTaskManager.getInstance().getDatabase();
        // The info and downloads instances are those held by the AddDownloadClickListener behind
        // this listener.
        database.insert(listener.clickListener.info, listener.clickListener.downloads);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        DbUtils2.showToast(listener.clickListener.activity.getApplicationContext(),
                listener.clickListener.activity.getString(R.string.import_download_success));
    }
}
