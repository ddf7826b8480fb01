/*
 * Saves the pending download under the record from DownloadStartTask.getRecord, then closes the
 * choice dialog and the parent dialog. SaveChoiceClickListener starts it for selected index 1. It
 * only calls saveTaskList and leaves auto start, the file name and any running task as they are.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.ChoiceDialog;

import idm.clone.internet.download.manager.pro.R;

public class MoveToFolderTask extends BackgroundTask {
        public final ChoiceDialog materialDialog;
        public final SaveChoiceClickListener clickListener;

        public MoveToFolderTask(SaveChoiceClickListener buttonClickListener, Activity activity, ChoiceDialog materialDialog) {
            super(activity);
            this.clickListener = buttonClickListener;
            this.materialDialog = materialDialog;
        }

        @Override
        public Void doInBackground() {
            // The id, downloadInfo and threadInfos all come from the same start task held by the
            // listener.
            DownloadTaskManager.get().getDatabase()
                    .saveTaskList(DownloadStartTask.getRecord(this.clickListener.startTask).getId(), this.clickListener.startTask.downloadInfo, this.clickListener.startTask.threadInfos);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The toast names the file from downloadInfo, which this task does not rename.
            if (!DbUtils2.getPreferences(this.clickListener.startTask.clickListener.downloader.getApplicationContext()).isSilentAdd()) {
                DbUtils2.showToast(this.clickListener.startTask.clickListener.downloader.getApplicationContext(),
                        this.clickListener.startTask.clickListener.downloader.getString(R.string.added_file, this.clickListener.startTask.downloadInfo.getFileName()));
            }
            this.materialDialog.dismiss();
            this.clickListener.startTask.parentDialog.dismiss();
        }
    }
