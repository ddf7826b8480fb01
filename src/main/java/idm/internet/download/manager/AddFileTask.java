/*
 * Saves the add-download dialog's result off the UI thread. It stops any running task under the
 * download's tag, may store the link with the entered username and password as a file record, then
 * writes the DownloadInfo and its thread infos to the database. onPostExecute then shows an
 * added-file toast when notifications are off and closes the parent dialog. All values are read
 * through the shared DownloadStartTask.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.AppComponent;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;

import idm.clone.internet.download.manager.pro.R;

public class AddFileTask extends DialogAsyncTask {

    public final DownloadStartTask startTask;

    public AddFileTask(DownloadStartTask startTask, final Activity context) {
        super(context);
        this.startTask = startTask;
    }

    @Override
    public Void doInBackground() {
        // Stopping the old task is best effort: any Throwable is ignored so the save below still
        // runs.
        try {
            AppComponent.get().deleteTask(this.startTask.downloadInfo.getTag());
        } catch (Throwable t) {
        }
        try {
            // The file record is added only when the first and second boxes are both checked and
            // getUserName() or getPassword() is non-blank. Any failure is swallowed so the save still happens.
            if (this.startTask.checkBox7.isChecked() && this.startTask.checkBox8.isChecked() && (!DbUtils2.isBlank(this.startTask.downloadInfo.getUserName()) || !DbUtils2.isBlank(this.startTask.downloadInfo.getPassword()))) {
                AppComponent.get().getDatabase().addFile(0L, DbUtils2.normalizeLink(this.startTask.downloadInfo.getUrl()), this.startTask.downloadInfo.getUserName(), this.startTask.downloadInfo.getPassword(), this.startTask.checkBox9.isChecked());
            }
        }
        catch (Exception ex) {
        }
        // This call is outside both try blocks, so a database failure here is not swallowed.
        AppComponent.get().getDatabase().update(this.startTask.downloadInfo, this.startTask.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(final Void void1) {
        super.onPostExecute(void1);
        // The toast is the only feedback given when notifications are disabled.
        if (!DbUtils2.getSettings(this.startTask.clickListener.downloader.getApplicationContext()).isNotificationEnabled()) {
            DbUtils2.showToast(this.startTask.clickListener.downloader.getApplicationContext(), this.startTask.clickListener.downloader.getString(R.string.added_file, this.startTask.downloadInfo.getFileName()));
        }
        this.startTask.parentDialog.dismiss();
    }
}
