/*
 * Saves the pending download into an existing record's task list, then closes both dialogs.
 * ChoiceClickListener starts it for index 3 when it offers more than four items. Unlike the add
 * tasks, it does not change auto start, rename the file, remove a running task or call
 * addDownload.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.ChoiceDialog;

import idm.clone.internet.download.manager.pro.R;

public class ApplyFolderTask extends BackgroundTask {
        public final ChoiceDialog materialDialog;
        public final ChoiceClickListener clickListener;

        public ApplyFolderTask(ChoiceClickListener choiceClickListener, Activity activity, ChoiceDialog materialDialog) {
            super(activity);
            this.clickListener = choiceClickListener;
            this.materialDialog = materialDialog;
        }

        @Override
        public Void doInBackground() {
            // The record id comes from DownloadStartTask.getRecord on the same start task whose
            // downloadInfo and threadInfos are saved.
            DownloadTaskManager.getInstance().getDatabase()
                    .saveTaskList(DownloadStartTask.getRecord(this.clickListener.startTask).getId(), this.clickListener.startTask.downloadInfo, this.clickListener.startTask.threadInfos);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!DbUtils2.getPreferences(this.clickListener.startTask.clickListener.downloader.getApplicationContext()).isSilentAdd()) {
                DbUtils2.showToast(this.clickListener.startTask.clickListener.downloader.getApplicationContext(),
                        this.clickListener.startTask.clickListener.downloader.getString(R.string.added_file, this.clickListener.startTask.downloadInfo.getFileName()));
            }
            // The choice dialog and the start task's parent dialog both close after the save,
            // whether or not a toast was shown.
            this.materialDialog.dismiss();
            this.clickListener.startTask.parentDialog.dismiss();
        }
    }
