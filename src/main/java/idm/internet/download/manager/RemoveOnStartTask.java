/*
 * Does the start steps for a StartAndAddTask, using the info, check boxes, flag and task list it
 * holds. It cancels the running task, renames the file through makeTask, may add a credentials
 * row, saves the info with the list and starts DownloadService. Afterwards that task's dialog is
 * closed.
 */
package idm.internet.download.manager;

import android.app.Activity;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

public class RemoveOnStartTask extends DialogAsyncTask {

	public final StartAndAddTask downloadStartTask;

	public RemoveOnStartTask(StartAndAddTask downloadStartTask, Activity context) {
		super(context);
		this.downloadStartTask = downloadStartTask;
	}

	@Override
	public Void doInBackground() {

		try {
			DownloadTaskManager.getInstance().cancelTask(
					downloadStartTask.info.getTag());
		} catch (Throwable t) {
		}

		// Here the cancel comes before the rebuild, and makeTask is given false.
		downloadStartTask.info
				.setFileName(DbUtils2.makeTask(downloadStartTask.downloadStartTask.listener.activity.getApplicationContext(),
						downloadStartTask.info, false));

		try {

			// The empty branch runs when the delete box is unticked or the flag is false. The row
			// is added only when both hold, and it stores the save-history box's state.
			if (!(downloadStartTask.deleteFileBox.isChecked() && downloadStartTask.flag
					.get())) {

			} else {
				DownloadTaskManager
						.getInstance()
						.getDatabase()
						.addRecord(
								0L,
								DbUtils2.getHostName(downloadStartTask.info
										.getUrl()),
								downloadStartTask.info.getUserName(),
								downloadStartTask.info.getPassword(),
								downloadStartTask.saveHistoryBox.isChecked());
			}

		} catch (Exception e) {

		}

		// An error in this save is not caught, so the service start below is then skipped.
		DownloadTaskManager
				.getInstance()
				.getDatabase()
				.saveTask(downloadStartTask.info, downloadStartTask.taskList);

		DownloadService.startDownload(downloadStartTask.downloadStartTask.listener.activity.getApplicationContext(),
				downloadStartTask.info, false);

		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Only downloadStartTask's dialog is dismissed.
		downloadStartTask.getDialog().dismiss();
	}

}
