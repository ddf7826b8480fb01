/*
 * Runs for choice index 0 of DownloadChoiceListener: inserts the prepare's downloadInfo and
 * threadInfos under the helper's new name, then closes the choice dialog and the parent dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

public class RenameDownloadTask extends DialogAsyncTask {

    public final DownloadChoiceListener listener;
    public final MaterialDialog dialog;

    public RenameDownloadTask(DownloadChoiceListener listener, Activity activity, MaterialDialog dialog) {
        super(activity);
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        // Unlike RetryDownloadTask, no existing task is removed and no credentials are saved; only
        // this database insert is made.
        DownloadTaskManager.getInstance().getDatabase().insertWithName(PrepareDownloadTask.getHelper(listener.prepare).getNewName(),
            listener.prepare.downloadInfo, listener.prepare.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dialog.dismiss();
        listener.prepare.parentDialog.dismiss();
    }
}
