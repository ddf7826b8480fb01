/*
 * Adds a download from the prompt without auto start and hands it to DownloadService. The info
 * gets a file name from DbUtils2.makeTask, any old task with its tag is removed, a credentials row
 * may be stored, and the info is added with its list. Once finished, a toast names the file if the
 * network reports a connection, and the dialogs are closed.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.ListDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class PromptStartTask extends DialogAsyncTask {

    public final DownloadPrepareTask prompt;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final DownloadInfo info;
    public final List list;
    public final Dialog dialog;
    public final ListDialog materialDialog;

    public PromptStartTask(DownloadPrepareTask prompt, Activity outer, DownloadInfo info, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3, List list, Dialog dialog, ListDialog materialDialog) {
        super(outer);
        this.prompt = prompt;
        this.info = info;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.list = list;
        this.dialog = dialog;
        this.materialDialog = materialDialog;
    }

    @Override
    public Void doInBackground() {

        // The file name is set before addTask, so the stored record carries the name makeTask
        // returns when given true.
        info.setAutoStart(false, false).setFileName(DbUtils2.makeTask(prompt.clickListener.downloader.getApplicationContext(), info, true));
        try {
            // Removing an earlier task with this tag is best effort; any Throwable is ignored.
            DownloadTaskManager.getInstance().removeTask(info.getTag());
        } catch (Throwable e) {
        }
        try {
            // The row is stored only when checkBox1 and checkBox2 are both ticked, with
            // checkBox3's state saved alongside.
            if (checkBox1.isChecked() && checkBox2.isChecked())
                DownloadTaskManager.getInstance().getDatabase().insertRecord(0L, DbUtils2.extractHost(info.getUrl()), info.getUserName(), info.getPassword(), checkBox3.isChecked());
        } catch (Exception e) {
        }
        // This call is not guarded, so an error here ends the work before the service start.
        DownloadTaskManager.getInstance().getDatabase().addTask(info, list);
        DownloadService.startDownload(prompt.clickListener.downloader.getApplicationContext(), info, false);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The toast appears only when there is a connection.
        if (DbUtils2.getNetworkInfo(prompt.clickListener.downloader.getApplicationContext()) != null && DbUtils2.getNetworkInfo(prompt.clickListener.downloader.getApplicationContext()).isConnected())
            DbUtils2.showToast(prompt.clickListener.downloader.getApplicationContext(), prompt.clickListener.downloader.getString(R.string.downloading_file, info.getFileName()));
        // dialog may be null, while materialDialog is dismissed in every case.
        if (dialog != null)
            dialog.dismiss();
        materialDialog.dismiss();
    }
}
