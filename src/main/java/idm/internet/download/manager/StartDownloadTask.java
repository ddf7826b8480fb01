/*
 * Stores the start task's download as a stopped task after the user picks index 0 in
 * SaveChoiceClickListener's dialog. doInBackground turns off auto start, names the file through
 * makeTask and removes any running task with the download's tag. It then records the URL when
 * checkBox7 and checkBox8 are set and saves the info with threadInfos. onPostExecute shows a toast
 * unless silent add is on, then closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.ChoiceDialog;

import idm.clone.internet.download.manager.pro.R;

public class StartDownloadTask extends BackgroundTask {
        public final ChoiceDialog materialDialog;
        public final SaveChoiceClickListener clickListener;

        public StartDownloadTask(SaveChoiceClickListener buttonClickListener, Activity activity, ChoiceDialog materialDialog) {
            super(activity);
            this.clickListener = buttonClickListener;
            this.materialDialog = materialDialog;
        }

        @Override
        public Void doInBackground() {
            // makeTask, called with true, feeds setFileName first, so the removal and both saves work on
            // the updated info.
            this.clickListener.startTask.downloadInfo.setAutoStart(false, false)
                    .setFileName(DbUtils2.makeTask(this.clickListener.startTask.clickListener.downloader
                            .getApplicationContext(), this.clickListener.startTask.downloadInfo, true));
            // A Throwable from removeTask is dropped so the database steps still happen.
            try {
                DownloadTaskManager.get().removeTask(this.clickListener.startTask.downloadInfo.getTag());
            } catch (Throwable ignored) {
            }
            // checkBox9's state becomes addDownload's last flag. Any Exception here is dropped so
            // saveInfo below still runs.
            try {
                if (this.clickListener.startTask.checkBox7.isChecked() && this.clickListener.startTask.checkBox8.isChecked()) {
                    DownloadTaskManager.get().getDatabase()
                            .addDownload(0L, DbUtils2.normalizePath(this.clickListener.startTask.downloadInfo.getUrl()), this.clickListener.startTask.downloadInfo.getUserName(),
                                    this.clickListener.startTask.downloadInfo.getPassword(), this.clickListener.startTask.checkBox9.isChecked()
                            );
                }
            } catch (Exception ignored) {
            }
            // saveInfo comes last, so it stores the makeTask file name that the toast later shows.
            DownloadTaskManager.get().getDatabase().saveInfo(this.clickListener.startTask.downloadInfo, this.clickListener.startTask.threadInfos);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!DbUtils2.getPreferences(this.clickListener.startTask.clickListener.downloader.getApplicationContext()).isSilentAdd()) {
                DbUtils2.showToast(this.clickListener.startTask.clickListener.downloader.getApplicationContext(),
                        this.clickListener.startTask.clickListener.downloader.getString(R.string.added_file, this.clickListener.startTask.downloadInfo.getFileName()));
            }
            // The choice dialog and the start task's parent dialog are both dismissed after the
            // save.
            this.materialDialog.dismiss();
            this.clickListener.startTask.parentDialog.dismiss();
        }
    }
