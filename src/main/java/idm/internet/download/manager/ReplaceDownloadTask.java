/*
 * Reconfigures a given DownloadInfo, sets its file name from DbUtils2.makeTask, removes any task
 * with its id, optionally saves host credentials, and inserts the info with the supplied list. It
 * takes the same steps as RetryDownloadTask, but on values passed in explicitly rather than those
 * held by the prepare. onPostExecute closes the optional progress dialog and the required
 * MaterialDialog.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReplaceDownloadTask extends DialogAsyncTask {

    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final boolean overwrite;
    public final CheckBox checkBox;
    public final AtomicBoolean flag;
    public final CheckBox checkBox2;
    public final List list;
    public final Dialog dialog;
    public final MaterialDialog materialDialog;

    public ReplaceDownloadTask(PrepareDownloadTask basePrepareDownload, Activity activity, DownloadInfo info, boolean overwrite, CheckBox checkBox, AtomicBoolean flag, CheckBox checkBox2, List returnCredits, Dialog progressDialog, MaterialDialog resume) {
        super(activity);
        this.prepare = basePrepareDownload;
        this.info = info;
        this.overwrite = overwrite;
        this.checkBox = checkBox;
        this.flag = flag;
        this.checkBox2 = checkBox2;
        this.list = returnCredits;
        this.dialog = progressDialog;
        this.materialDialog = resume;
    }

    @Override
    public Void doInBackground() {
        // The file name returned by makeTask is stored on info before the insert below uses info.
        info.configure(false, overwrite).setFileName(DbUtils2.makeTask(prepare.listener.activity.getApplicationContext(), info, true));
        try {
            DownloadTaskManager.getInstance().removeTask(info.getId());
        } catch (Throwable e) {
        }
        try {
            // Credentials go to the database only when checkBox is ticked and flag is true;
            // exceptions are ignored, so the insert still runs.
            if (checkBox.isChecked() && flag.get())
                DownloadTaskManager.getInstance().getDatabase().addDownload(0, DbUtils2.getHostName(info.getUrl()),
                    info.getUserName(), info.getPassword(), checkBox2.isChecked());
        } catch (Exception e) {
        }
        DownloadTaskManager.getInstance().getDatabase().insert(info, list);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // dialog may be null and is then skipped; materialDialog must not be null.
        if (dialog != null) dialog.dismiss();
        materialDialog.dismiss();
    }
}
