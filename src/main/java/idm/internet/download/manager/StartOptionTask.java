/*
 * Starts the prompt's download right away from the options dialog. It builds a task name with
 * DbUtils2, replaces any task with the same tag, may store a host record, saves the task and
 * starts it. The post-execute step may toast and then closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.ListDialog;

import idm.clone.internet.download.manager.pro.R;

public class StartOptionTask extends DialogAsyncTask {

    public final OptionClickListener option;
    public final ListDialog dialog;

    public StartOptionTask(OptionClickListener option, Activity outer, ListDialog dialog) {
        super(outer);
        this.option = option;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // setAutoStart(false, false) returns an object whose file name is then set to the string
        // makeTask returns, so later steps and the toast use that name.
        option.prompt.info.setAutoStart(false, false).setFileName(DbUtils2.makeTask(option.prompt.clickListener.downloader.getApplicationContext(), option.prompt.info, true));
        try {
            // Any Throwable from removing a task with this tag is ignored, so the new task is
            // saved even when no old one exists.
            DownloadTaskManager.getInstance().removeTask(option.prompt.info.getTag());
        } catch (Throwable e) {
        }
        try {
            // A record with the URL's host, the credentials and the silent box state is stored
            // only when both the subfolder and overwrite boxes are ticked; Exceptions are ignored.
            if (option.prompt.subfolderCheck.isChecked() && option.prompt.overwriteCheck.isChecked())
                DownloadTaskManager.getInstance().getDatabase().insertRecord(0L, DbUtils2.extractHost(option.prompt.info.getUrl()), option.prompt.info.getUserName(), option.prompt.info.getPassword(), option.prompt.silentCheck.isChecked());
        } catch (Exception e) {
        }
        // The task is saved with its thread infos before startDownload, so the service receives a
        // task that is already stored.
        DownloadTaskManager.getInstance().getDatabase().addTask(option.prompt.info, option.prompt.threadInfos);
        DownloadService.startDownload(option.prompt.clickListener.downloader.getApplicationContext(), option.prompt.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (DbUtils2.isConnected(option.prompt.clickListener.downloader.getApplicationContext()))
            DbUtils2.showToast(option.prompt.clickListener.downloader.getApplicationContext(), option.prompt.clickListener.downloader.getString(R.string.downloading_file, option.prompt.info.getFileName()));
        dialog.dismiss();
        option.prompt.startDialog.dismiss();
    }
}
