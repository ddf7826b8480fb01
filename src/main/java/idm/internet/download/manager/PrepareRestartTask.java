/*
 * Drops the prepared download's current task and may save a credentials row for its host. It then
 * stores the download with its thread records in the database and, once done, closes the prepare
 * step's progress dialog. The first two steps swallow any error, so only a failure of the final
 * insert is not caught.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;

public class PrepareRestartTask extends DialogAsyncTask {

    public final PrepareDownloadTask prepare;

    public PrepareRestartTask(PrepareDownloadTask basePrepareDownload, Activity activity) {
        super(activity);
        this.prepare = basePrepareDownload;
    }

    @Override
    public Void doInBackground() {
        try {
            DownloadTaskManager.getInstance().removeTask(prepare.downloadInfo.getId());
        } catch (Throwable e) {
        }
        // The credentials row needs both the clipboard box ticked and avoidOpeningFile set. Its
        // last value is the mobile-network box's state.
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
