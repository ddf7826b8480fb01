/*
 * Inserts a given DownloadInfo with its list into the database under the new name taken from the
 * prepare's helper, then closes both dialogs. Unlike the move and replace jobs, it does no task
 * removal, file setup or credential saving.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import com.aspsine.multithreaddownload.DownloadInfo;

import java.util.List;

public class ReinsertDownloadTask extends DialogAsyncTask {

    public final PrepareDownloadTask prepare;
    public final DownloadInfo info;
    public final List list;
    public final MaterialDialog materialDialog;
    public final MaterialDialog materialDialog2;

    public ReinsertDownloadTask(PrepareDownloadTask basePrepareDownload, Activity activity, DownloadInfo info, List returnCredits, MaterialDialog dialog, MaterialDialog resume) {
        super(activity);
        this.prepare = basePrepareDownload;
        this.info = info;
        this.list = returnCredits;
        this.materialDialog = dialog;
        this.materialDialog2 = resume;
    }

    @Override
    public Void doInBackground() {
        // getNewName is read when doInBackground runs, so the name reflects the helper's state at
        // that moment, not at construction.
        DownloadTaskManager.getInstance().getDatabase().insertWithName(PrepareDownloadTask.getHelper(prepare).getNewName(), info, list);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        materialDialog.dismiss();
        materialDialog2.dismiss();
    }
}
