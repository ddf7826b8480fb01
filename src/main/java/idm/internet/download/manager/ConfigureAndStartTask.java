/*
 * Saves and starts the info held by a DownloadPrepareTask. In the background it first drops that
 * info's URL from AppComponent and, when the task's checkboxes and credentials allow it, inserts a
 * record with the link's file name, the user name, the password and the silent box's state.
 * Afterwards it shows a downloading toast unless silent mode is on and dismisses the task's start
 * dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;

import idm.clone.internet.download.manager.pro.R;

public class ConfigureAndStartTask extends DialogAsyncTask {
    public final DownloadPrepareTask prepareTask;

    public ConfigureAndStartTask(DownloadPrepareTask task, Activity downloader) {
        super(downloader);
        this.prepareTask = task;
    }


    @Override
    public Void doInBackground() {
        try {
            // Errors here are swallowed, so the record insert, the save and the start still run.
            AppComponent.getInstance().removeUrl(prepareTask.info.getUrl());
        } catch (Throwable e) {
        }

        try {
            // The row needs both boxes ticked and a non-blank user name or password. Insert
            // errors are swallowed so the download is still saved and started.
            if (prepareTask.subfolderCheck.isChecked() && prepareTask.overwriteCheck.isChecked() && (!DbUtils2.isBlank(prepareTask.info.getUserName()) || !DbUtils2.isBlank(prepareTask.info.getPassword()))) {
                // The first argument is a fixed 0L, and the record is keyed by the file name
                // derived from the link rather than by the raw link.
                AppComponent.getInstance().getDownloadDatabase().insertRecord(0L, DbUtils2.toFileName(prepareTask.info.getLink()), prepareTask.info.getUserName(), prepareTask.info.getPassword(), prepareTask.silentCheck.isChecked());
            }
        } catch (Exception e) {
        }
        AppComponent.getInstance().getDownloadDatabase().saveDownload(prepareTask.info, prepareTask.threadInfos);
        DownloadService.start(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void object) {
        super.onPostExecute(object);
        if (!DbUtils2.getPreferences(prepareTask.clickListener.downloader.getApplicationContext()).isSilentMode()) {
            DbUtils2.showToast(prepareTask.clickListener.downloader.getApplicationContext(), prepareTask.clickListener.downloader.getString(R.string.downloading_file, prepareTask.info.getDisplayName()));
        }
        prepareTask.startDialog.dismiss();
    }
}
