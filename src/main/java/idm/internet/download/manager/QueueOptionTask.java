/*
 * Queues the prompt's download into the folder selected in the prompt and asks the download
 * service to start that folder. It reaches the prompt through the OptionClickListener it was
 * given. The post-execute step may toast and then closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.ListDialog;

import idm.clone.internet.download.manager.pro.R;

public class QueueOptionTask extends DialogAsyncTask {

    public final OptionClickListener option;
    public final ListDialog dialog;

    public QueueOptionTask(OptionClickListener option, Activity outer, ListDialog dialog) {
        super(outer);
        this.option = option;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // The folder's name keys the stored entry along with the info and its thread infos.
        DownloadTaskManager.getInstance().getDatabase().addToFolder(DownloadPrepareTask.getSelectedFolder(option.prompt).getName(), option.prompt.info, option.prompt.threadInfos);
        // Called only after the entry is stored, so starting the folder includes the new download.
        DownloadService.startFolder(option.prompt.clickListener.downloader.getApplicationContext(), DownloadPrepareTask.getSelectedFolder(option.prompt).getName());
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The file name in the toast is the one already held in the prompt's info; with no
        // connection, no toast is shown.
        if (DbUtils2.isConnected(option.prompt.clickListener.downloader.getApplicationContext()))
            DbUtils2.showToast(option.prompt.clickListener.downloader.getApplicationContext(), option.prompt.clickListener.downloader.getString(R.string.downloading_file, option.prompt.info.getFileName()));
        dialog.dismiss();
        option.prompt.startDialog.dismiss();
    }
}
