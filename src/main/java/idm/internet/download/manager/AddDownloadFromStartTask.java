/*
 * Runs in the background when a download from the start dialog is added: it fixes the download's
 * file name, cancels any running task with its id, may save the host's login, writes the download
 * with its list to the database and hands it to the download service. Cancelling and saving the
 * login are best effort, so a failure in either still lets the record be written and started.
 * Afterwards onPostExecute closes the open dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddDownloadFromStartTask extends DialogAsyncTask {
    public final MainStartTask downloadStartTask;
    public final MaterialDialog materialDialog;
    public final Dialog dialog;
    public final CheckBox checkBox, checkBox2;
    public final List list;
    public final DownloadInfo info;
    public final AtomicBoolean atomicFlag;
    public final boolean flag;

    public AddDownloadFromStartTask(MainStartTask downloadStartTask, Activity activity, DownloadInfo info, boolean flag, CheckBox checkBox, AtomicBoolean atomicFlag, CheckBox checkBox2, List list, Dialog dialog, MaterialDialog materialDialog) {
        super(activity);
        this.downloadStartTask = downloadStartTask;
        this.info = info;
        this.flag = flag;
        this.checkBox = checkBox;
        this.atomicFlag = atomicFlag;
        this.checkBox2 = checkBox2;
        this.list = list;
        this.dialog = dialog;
        this.materialDialog = materialDialog;
    }

    @Override
    public Void doInBackground() {
        // The name is set on info before anything is written, so the database update and the
        // service both get the final file name.
        info.setAutoStart(false, flag).setFileName(DbUtils2.makeTask(downloadStartTask.listener.activity.getApplicationContext(), info, true));

        try {
            DownloadTaskManager.getInstance().cancelTask(info.getId());
        } catch (Throwable throwable) {

        }

        try {
            // The login is saved only when the box is ticked and the shared flag is set, with the
            // second box's state.
            if (checkBox.isChecked() && atomicFlag.get())
                DownloadTaskManager.getInstance().getDatabase().addDownload(0L, DbUtils2.getHostName(info.getUri()), info.getUserName(), info.getPassword(), checkBox2.isChecked());
        } catch (Exception ignored) {

        }

        DownloadTaskManager.getInstance().getDatabase().update(info, list);
        DownloadService.startDownload(downloadStartTask.listener.activity.getApplicationContext(), info, false);

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        if (dialog != null)
            dialog.dismiss();

        // Unlike dialog, materialDialog has no null check, so it must always be given.
        materialDialog.dismiss();
    }

}
