package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

/**
 * The last step of adding a download from the main screen's add dialog (PrepareDownloadTask):
 * saves the prepared download with its parts and hands it to the download service, which starts
 * it, then closes the dialogs and says the file was added.
 */
public class AddPreparedDownloadTask extends DialogAsyncTask {
    public final PrepareDownloadTask prepare;

    public AddPreparedDownloadTask(PrepareDownloadTask prepare, Activity activity) {
        super(activity);
        this.prepare = prepare;
    }

    @Override
    public Void doInBackground() {
        // saved with its parts (a chosen stream's segments) before the service starts it
        DownloadTaskManager.getInstance().getDatabase().insert(prepare.downloadInfo, prepare.threadInfos);
        DownloadService.startDownload(prepare.listener.activity.getApplicationContext(), prepare.downloadInfo, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        finishAdd(prepare);
    }

    /** Says the file was added and closes the progress and add dialogs. */
    public static void finishAdd(PrepareDownloadTask prepare) {
        MainActivity activity = prepare.listener.activity;
        DbUtils2.showToast(activity.getApplicationContext(), activity.getString(R.string.added_file, prepare.downloadInfo.ۦۘۖ()));
        if (prepare.progressDialog != null) prepare.progressDialog.dismiss();
        if (prepare.parentDialog != null) prepare.parentDialog.dismiss();
    }
}
