/*
 * Saves the prompt's download info, replaces any task with the same tag, and starts the download
 * at once. The choice dialog's action index decides whether the stored entry is also renamed. If
 * the subfolder and overwrite boxes are both ticked, a record holding the host and credentials is
 * stored too. The post-execute step may toast and then closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.ListDialog;

import idm.clone.internet.download.manager.pro.R;

public class AddAndStartTask extends DialogAsyncTask {

    public final PromptChoiceClickListener choice;
    public final ListDialog dialog;

    public AddAndStartTask(PromptChoiceClickListener choice, Activity outer, ListDialog dialog) {
        super(outer);
        this.choice = choice;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The info is written through DbUtils2 with the flag true before any rename or task
        // change, so the later steps read the updated info.
        DbUtils2.updateInfo(choice.prompt.clickListener.downloader.getApplicationContext(), choice.prompt.info, true);
        // The third choice also renames the stored entry
        if (dialog.getActionIndex() == 2) {
            DownloadTaskManager.getInstance().getDatabase().rename(choice.prompt.info.getFolder(), choice.prompt.info.getFileName());
        }
        try {
            // Any Throwable from removing the old task by tag is swallowed, so a tag with no
            // running task does not stop the new task from being added.
            DownloadTaskManager.getInstance().removeTask(choice.prompt.info.getTag());
        } catch (Throwable e) {
        }
        try {
            // The record is stored only when both boxes are checked; it holds the host taken from
            // the URL, the user name, the password and the silent box state, and any Exception
            // here is ignored.
            if (choice.prompt.subfolderCheck.isChecked() && choice.prompt.overwriteCheck.isChecked())
                DownloadTaskManager.getInstance().getDatabase().insertRecord(0L, DbUtils2.extractHost(choice.prompt.info.getUrl()), choice.prompt.info.getUserName(), choice.prompt.info.getPassword(), choice.prompt.silentCheck.isChecked());
        } catch (Exception e) {
        }
        // The task is stored with its thread infos before the service is called, so the download
        // starts from a saved entry; the false passed to startDownload is a fixed argument.
        DownloadTaskManager.getInstance().getDatabase().addTask(choice.prompt.info, choice.prompt.threadInfos);
        DownloadService.startDownload(choice.prompt.clickListener.downloader.getApplicationContext(), choice.prompt.info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (DbUtils2.isConnected(choice.prompt.clickListener.downloader.getApplicationContext()))
            DbUtils2.showToast(choice.prompt.clickListener.downloader.getApplicationContext(), choice.prompt.clickListener.downloader.getString(R.string.downloading_file, choice.prompt.info.getFileName()));
        dialog.dismiss();
        choice.prompt.startDialog.dismiss();
    }
}
