/*
 * Background job that configures a given DownloadInfo, prepares its file, optionally moves its
 * stored record, removes any task with the same id, and inserts the info with the supplied list
 * into the database. The checkboxes and flag are read when doInBackground runs, not at
 * construction. onPostExecute closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MoveDownloadTask extends DialogAsyncTask {

    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final boolean overwrite;
    public final MaterialDialog materialDialog;
    public final CheckBox checkBox;
    public final AtomicBoolean flag;
    public final CheckBox checkBox2;
    public final List list;
    public final MaterialDialog materialDialog2;

    public MoveDownloadTask(PrepareDownloadTask basePrepareDownload, Activity activity, DownloadInfo info, boolean overwrite, MaterialDialog dialog, CheckBox checkBox, AtomicBoolean flag, CheckBox checkBox2, List list, MaterialDialog resume) {
        super(activity);
        this.prepare = basePrepareDownload;
        this.info = info;
        this.overwrite = overwrite;
        this.materialDialog = dialog;
        this.checkBox = checkBox;
        this.flag = flag;
        this.checkBox2 = checkBox2;
        this.list = list;
        this.materialDialog2 = resume;
    }

    @Override
    public Void doInBackground() {
        info.configure(false, overwrite);
        DbUtils2.prepareFile(prepare.listener.activity.getApplicationContext(), info, true);
        // The stored record is moved to the new save path and name only when index 2 of
        // materialDialog is selected.
        if (materialDialog.getSelectedIndex() == 2) {
            DownloadTaskManager.getInstance().getDatabase().move(info.getSavePath(), info.getName());
        }
        // A failure to remove the old task is ignored, so credential saving and the insert still
        // run.
        try {
            DownloadTaskManager.getInstance().removeTask(info.getId());
        } catch (Throwable e) {
        }
        try {
            // Credentials are added only when checkBox is ticked and flag is true, with
            // checkBox2's state as the last argument; exceptions here are ignored.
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
        materialDialog.dismiss();
        materialDialog2.dismiss();
    }
}
