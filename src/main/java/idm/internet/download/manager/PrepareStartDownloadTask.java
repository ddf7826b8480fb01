/*
 * Saves and starts a download prepared by DownloadPrepareTask. It drops the link from
 * AppComponent's url list and names the file through DbUtils2.makeTask. It may add a credentials
 * row, then saves the info with its thread records and starts DownloadService. On completion it
 * shows a toast naming the file unless silent mode is on, then closes the start dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;

import idm.clone.internet.download.manager.pro.R;

public class PrepareStartDownloadTask extends DialogAsyncTask {
    public final DownloadPrepareTask prepareTask;

    public PrepareStartDownloadTask(DownloadPrepareTask task, Activity downloader) {
        super(downloader);
        this.prepareTask = task;
    }


    @Override
    public Void doInBackground() {
        // A failure to remove the url is ignored, so the download goes ahead either way.
        try {
            AppComponent.getInstance().removeUrl(prepareTask.info.getUrl());
        } catch (Throwable e) {
        }
        // The unique file name is set before saving, so the saved record includes it.
        prepareTask.info.setFileName(DbUtils2.makeTask(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.info, false));
        try {
            // The credentials row is inserted only when checkBox1 and checkBox2 are both ticked,
            // with checkBox3's state stored alongside. Errors here do not stop the download.
            if (prepareTask.subfolderCheck.isChecked() && prepareTask.overwriteCheck.isChecked()) {
                AppComponent.getInstance().getDownloadDatabase().insertRecord(0L, DbUtils2.toFileName(prepareTask.info.getLink()), prepareTask.info.getUserName(), prepareTask.info.getPassword(), prepareTask.silentCheck.isChecked());
            }
        } catch (Exception e) {
        }
        // Saving runs before the service start. Unlike the steps above, an error here is not
        // caught, so the service is then not started.
        AppComponent.getInstance().getDownloadDatabase().saveDownload(prepareTask.info, prepareTask.threadInfos);
        DownloadService.start(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void object) {
        super.onPostExecute(object);
        // The toast uses getDisplayName for the file; in silent mode only the dialog is closed.
        if (!DbUtils2.getPreferences(prepareTask.clickListener.downloader.getApplicationContext()).isSilentMode()) {
            DbUtils2.showToast(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.clickListener.downloader.getString(R.string.downloading_file, prepareTask.info.getDisplayName()));
        }
        prepareTask.startDialog.dismiss();
    }
}
