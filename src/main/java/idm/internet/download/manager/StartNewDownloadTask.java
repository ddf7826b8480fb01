/*
 * Stores the start task's download as a stopped task when ChoiceClickListener sees index 1 or 2,
 * and for index 2 also creates a folder in the database. The steps run in order: auto start off,
 * updateInfo, the optional createFolder, removal of any running task by tag, the optional
 * addDownload, then saveInfo with threadInfos. onPostExecute shows a toast unless silent add is
 * on, then closes both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.ChoiceDialog;

import idm.clone.internet.download.manager.pro.R;

public class StartNewDownloadTask extends BackgroundTask {
        public final ChoiceDialog materialDialog;
        public final ChoiceClickListener clickListener;

        public StartNewDownloadTask(ChoiceClickListener choiceClickListener, Activity activity, ChoiceDialog materialDialog) {
            super(activity);
            this.clickListener = choiceClickListener;
            this.materialDialog = materialDialog;
        }

        @Override
        public Void doInBackground() {
            // Unlike the other add tasks, the result of setAutoStart is not chained. DbUtils2.updateInfo
            // receives the info directly.
            this.clickListener.startTask.downloadInfo.setAutoStart(false, false);
            // updateInfo runs before createFolder and saveInfo, so both see whatever folder and
            // file name it leaves on the info.
            DbUtils2.updateInfo(this.clickListener.startTask.clickListener.downloader.getApplicationContext(), this.clickListener.startTask.downloadInfo, true);
            // Only index 2 creates a folder in the database, using getFolder and getFileName from info.
            if (this.materialDialog.getSelectedIndex() == 2) {
                // The dialog is dismissed only in onPostExecute, so its selection can still be
                // read here.
                DownloadTaskManager.get().getDatabase().createFolder(this.clickListener.startTask.downloadInfo.getFolder(), this.clickListener.startTask.downloadInfo.getFileName());
            }
            // Any Throwable from removing the task with the download's tag is dropped so the
            // remaining steps run.
            try {
                DownloadTaskManager.get().removeTask(this.clickListener.startTask.downloadInfo.getTag());
            } catch (Throwable ignored) {
            }
            try {
                // The URL, user name and password are recorded only when checkBox7 and checkBox8
                // are both checked, with checkBox9 as the last flag. Exceptions are dropped.
                if (this.clickListener.startTask.checkBox7.isChecked() && this.clickListener.startTask.checkBox8.isChecked()) {
                    DownloadTaskManager.get().getDatabase()
                            .addDownload(0L, DbUtils2.normalizePath(this.clickListener.startTask.downloadInfo.getUrl()), this.clickListener.startTask.downloadInfo.getUserName(),
                                    this.clickListener.startTask.downloadInfo.getPassword(), this.clickListener.startTask.checkBox9.isChecked());
                }
            } catch (Exception ignored) {
            }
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
            this.materialDialog.dismiss();
            this.clickListener.startTask.parentDialog.dismiss();
        }
    }
