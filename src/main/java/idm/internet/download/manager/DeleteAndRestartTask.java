/*
 * Re-saves a download and starts it again as a dialog-backed async task. The background step
 * updates the stored info and cancels any running task for its tag. Depending on the dialog
 * selection and the checkboxes, it also updates database state and adds a credentials record. It
 * then saves the task list and hands the info to DownloadService. When that work ends, both
 * dialogs are dismissed.
 */
package idm.internet.download.manager;

import android.app.Activity;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.AppDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeleteAndRestartTask extends DialogAsyncTask {

	public final MainStartTask outer;
	public final DownloadInfo info;
	public final AppDialog firstDialog;
	public final CheckBox deleteFileBox;
	public final AtomicBoolean flag;
	public final CheckBox saveHistoryBox;
	public final List taskList;
	public final AppDialog secondDialog;

	public DeleteAndRestartTask(MainStartTask downloadStartTask,
			Activity activity, DownloadInfo info, AppDialog firstDialog, CheckBox cb,
			AtomicBoolean af, CheckBox save, List file, AppDialog secondDialog) {
		super(activity);
		this.outer = downloadStartTask;
		this.info = info;
		this.firstDialog = firstDialog;
		this.deleteFileBox = cb;
		this.flag = af;
		this.saveHistoryBox = save;
		this.taskList = file;
		this.secondDialog = secondDialog;
	}

	@Override
	public Void doInBackground() {

		DbUtils2.updateInfo(outer.listener.activity.getApplicationContext(),info,
				true);
		// Only selection index 2 in the first dialog triggers the state update keyed by folder and
		// file name; any other index skips it.
		if (firstDialog.getSelectedIndex() == 2) {
			DownloadTaskManager.getInstance().getDatabase()
					.updateState(info.getFolder(), info.getFileName());
		}

		// Any Throwable from cancelling is swallowed, so saving and restarting still run when
		// cancelling fails.
		try {
			DownloadTaskManager.getInstance().cancelTask(info.getTag());
		} catch (Throwable t) {
		}

		try {

			// A record with the URL's host name and credentials is added only when the delete-file
			// box is checked and the flag is set; exceptions here are ignored.
			if (!(deleteFileBox.isChecked() && flag.get())) {

			} else {
				DownloadTaskManager
						.getInstance()
						.getDatabase()
						.addRecord(0L, DbUtils2.getHostName(info.getUrl()),
								info.getUserName(), info.getPassword(),
								saveHistoryBox.isChecked());
			}

		} catch (Exception e) {

		}

		DownloadTaskManager.getInstance().getDatabase()
				.saveTask(info, taskList);

		DownloadService.startDownload(outer.listener.activity.getApplicationContext(),
				info, false);

		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Both dialogs close only after every background step has returned.
		firstDialog.dismiss();
		secondDialog.dismiss();
	}

}
