/*
 * Re-runs the download held by a PrepareDownloadTask. It removes any existing task with the same
 * id, reconfigures the info and its file name, optionally records host credentials, then inserts
 * the info with the prepare's threadInfos into the database. onPostExecute closes the prepare's
 * progressDialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

public class RedownloadTask extends DialogAsyncTask {

    public final PrepareDownloadTask prepare;

    public RedownloadTask(PrepareDownloadTask basePrepareDownload, Activity activity) {
        super(activity);
        this.prepare = basePrepareDownload;
    }

    @Override
    public Void doInBackground() {
        // Removal errors are swallowed, so the reconfigure and insert below still run.
        try {
            DownloadTaskManager.getInstance().removeTask(prepare.downloadInfo.getId());
        } catch (Throwable e) {
        }
        // Unlike RetryDownloadTask, configuration runs after removal and makeTask receives
        // false.
        prepare.downloadInfo.configure(false, prepare.skipExisting)
            .setFileName(DbUtils2.makeTask(prepare.listener.activity.getApplicationContext(), prepare.downloadInfo, false));
        // Credentials are saved only when clipboardDownload is ticked and avoidOpeningFile is
        // true; exceptions are ignored, so the insertion still happens.
        try {
            if (prepare.clipboardDownload.isChecked() && prepare.avoidOpeningFile.get())
                DownloadTaskManager.getInstance().getDatabase().addDownload(0, DbUtils2.getHostName(prepare.downloadInfo.getUrl()),
                    prepare.downloadInfo.getUserName(), prepare.downloadInfo.getPassword(), prepare.noWifiIfDownloadInMobileNetwork.isChecked());
        } catch (Exception e) {
        }
        DownloadTaskManager.getInstance().getDatabase().insert(prepare.downloadInfo, prepare.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        prepare.progressDialog.dismiss();
    }
}
