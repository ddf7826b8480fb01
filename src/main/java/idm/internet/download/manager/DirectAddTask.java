/*
 * Adds the start task's download without a choice dialog. The background step stores it, and the
 * post step shows a toast unless silent add is on, then closes the parent dialog. All state comes
 * from the DownloadStartTask fields downloadInfo, threadInfos and checkBox7 to checkBox9.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;

public class DirectAddTask extends BackgroundTask {
    public final DownloadStartTask startTask;

    public DirectAddTask(DownloadStartTask downloadStartTask, Activity activity) {
        super(activity);
        this.startTask = downloadStartTask;
    }

    @Override
    public Void doInBackground() {
        try {
            // Here the running task is removed by tag before makeTask and setFileName run, so the
            // tag is read first. Any Throwable from the removal is dropped.
            DownloadTaskManager.get().removeTask(this.startTask.downloadInfo.getTag());
        } catch (Throwable ignored) {
        }
        // makeTask is called with false here, while AddDownloadTask and StartDownloadTask pass
        // true.
        this.startTask.downloadInfo.setAutoStart(false, false).setFileName(DbUtils2.makeTask(this.startTask.clickListener.downloader.getApplicationContext(), this.startTask.downloadInfo, false));
        try {
            // The URL is recorded only when checkBox7 and checkBox8 are both checked, with
            // checkBox9 as the last flag. Failures are dropped so saveInfo still runs.
            if (this.startTask.checkBox7.isChecked() && this.startTask.checkBox8.isChecked()) {
                DownloadTaskManager.get().getDatabase()
                        .addDownload(0L, DbUtils2.normalizePath(this.startTask.downloadInfo.getUrl()), this.startTask.downloadInfo.getUserName(),
                                this.startTask.downloadInfo.getPassword(), this.startTask.checkBox9.isChecked());
            }
        } catch (Exception ignored) {
        }
        DownloadTaskManager.get().getDatabase().saveInfo(this.startTask.downloadInfo, this.startTask.threadInfos);
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (!DbUtils2.getPreferences(this.startTask.clickListener.downloader.getApplicationContext()).isSilentAdd()) {
            DbUtils2.showToast(this.startTask.clickListener.downloader.getApplicationContext(),
                    this.startTask.clickListener.downloader.getString(R.string.added_file, this.startTask.downloadInfo.getFileName()));
        }
        this.startTask.parentDialog.dismiss();
    }
}
