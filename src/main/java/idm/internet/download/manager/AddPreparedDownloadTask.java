package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;

import idm.clone.internet.download.manager.pro.R;

/**
 * The last step of adding a download from the main screen's add dialog (PrepareDownloadTask):
 * hands the prepared download to the download service, which saves and starts it, then closes
 * the dialogs and says the file was added.
 */
public class AddPreparedDownloadTask extends DialogAsyncTask {
    public final PrepareDownloadTask prepare;

    public AddPreparedDownloadTask(PrepareDownloadTask prepare, Activity activity) {
        super(activity);
        this.prepare = prepare;
    }

    @Override
    public Void doInBackground() {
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
