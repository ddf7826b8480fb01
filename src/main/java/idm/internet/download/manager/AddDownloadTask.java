/*
 * Registers a DownloadInfo as a stopped task, stores it, then tells the user and closes the
 * dialogs. doInBackground turns off auto start and sets the file name from DbUtils2.makeTask. It
 * then drops any running task with the same tag, optionally records the URL and credentials with
 * addDownload, and saves the info with the given list. onPostExecute shows a toast unless silent
 * add is on, then dismisses the optional dialog and the ChoiceDialog.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.ChoiceDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class AddDownloadTask extends BackgroundTask {
        public final Dialog dialog;
        public final DownloadInfo info;
        public final CheckBox checkBox;
        public final CheckBox checkBox1;
        public final CheckBox checkBox2;
        public final List list;
        public final ChoiceDialog materialDialog;
        public final DownloadStartTask startTask;

        /**
         * Parameters are stored as passed, but the check box names shift: checkBox2 becomes
         * checkBox1 and checkBox3 becomes checkBox2. dialog may be null, but materialDialog must
         * not be, because onPostExecute dismisses it without a check.
         */
        public AddDownloadTask(DownloadStartTask downloadStartTask, Activity activity, DownloadInfo downloadInfo, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, List list, Dialog dialog, ChoiceDialog materialDialog) {
            super(activity);
            this.startTask = downloadStartTask;
            this.info = downloadInfo;
            this.checkBox = checkBox;
            this.checkBox1 = checkBox2;
            this.checkBox2 = checkBox3;
            this.list = list;
            this.dialog = dialog;
            this.materialDialog = materialDialog;
        }

        @Override
        public Void doInBackground() {
            // The result of DbUtils2.makeTask, called with true as its last argument, goes to setFileName
            // before the removal and saves, so those steps see the updated info.
            this.info.setAutoStart(false, false).setFileName(DbUtils2.makeTask(this.startTask.clickListener.downloader.getApplicationContext(), this.info, true));
            try {
                // Any Throwable from removing the task keyed by getTag is dropped so saving still
                // happens.
                DownloadTaskManager.get().removeTask(this.info.getTag());
            } catch (Throwable ignored) {
            }
            // addDownload runs only when checkBox and checkBox1 are both checked, and checkBox2's
            // state is passed as its last flag. Any Exception here is dropped so saveInfo below
            // still runs.
            try {
                if (this.checkBox.isChecked() && this.checkBox1.isChecked()) {
                    DownloadTaskManager.get().getDatabase().addDownload(0L, DbUtils2.normalizePath(this.info.getUrl()), this.info.getUserName(), this.info.getPassword(), this.checkBox2.isChecked());
                }
            } catch (Exception ignored) {
            }
            // saveInfo runs last, after the name change, so it stores the file name from makeTask
            // together with the list.
            DownloadTaskManager.get().getDatabase().saveInfo(this.info, this.list);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!DbUtils2.getPreferences(this.startTask.clickListener.downloader.getApplicationContext()).isSilentAdd()) {
                DbUtils2.showToast(this.startTask.clickListener.downloader.getApplicationContext(), this.startTask.clickListener.downloader.getString(R.string.added_file, this.info.getFileName()));
            }
            if (this.dialog != null) {
                this.dialog.dismiss();
            }
            this.materialDialog.dismiss();
        }
    }
