/*
 * Adds the prompt's download to the folder selected in the prompt, then asks the download service
 * to start that folder. The background step writes the info and its thread infos under the
 * folder's name. The post-execute step may show a toast and then closes both the choice dialog and
 * the prompt's start dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.ListDialog;

import idm.clone.internet.download.manager.pro.R;

public class AddAndQueueTask extends DialogAsyncTask {

    public final PromptChoiceClickListener choice;
    public final ListDialog dialog;

    public AddAndQueueTask(PromptChoiceClickListener choice, Activity outer, ListDialog dialog) {
        super(outer);
        this.choice = choice;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The folder comes from getSelectedFolder on the prompt, and its name is the key for both
        // the database write and the service call below, so both act on the same folder.
        DownloadTaskManager.getInstance().getDatabase().addToFolder(
                DownloadPrepareTask.getSelectedFolder(choice.prompt).getName(), choice.prompt.info, choice.prompt.threadInfos);
        // The folder is started only after addToFolder returns, so the new entry is already stored
        // when the service is asked to run the folder.
        DownloadService.startFolder(choice.prompt.clickListener.downloader.getApplicationContext(), DownloadPrepareTask.getSelectedFolder(choice.prompt).getName());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The toast naming the file is shown only when DbUtils2 reports a connection; without one
        // the dialogs still close but no toast appears.
        if (DbUtils2.isConnected(choice.prompt.clickListener.downloader.getApplicationContext()))
            DbUtils2.showToast(choice.prompt.clickListener.downloader.getApplicationContext(), choice.prompt.clickListener.downloader.getString(R.string.downloading_file, choice.prompt.info.getFileName()));
        // The choice dialog is dismissed first, then the prompt's start dialog, so both close
        // whether or not a toast was shown.
        dialog.dismiss();
        choice.prompt.startDialog.dismiss();
    }
}
