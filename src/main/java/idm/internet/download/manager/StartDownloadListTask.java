/*
 * Saves a download's task list under the id of the record held by the owning MainStartTask, then
 * starts that download by the same id through DownloadService, running as a dialog-backed async
 * task whose completion dismisses both dialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.AppDialog;
import app.download.DownloadTaskManager;

import java.util.List;

public class StartDownloadListTask extends DialogAsyncTask {

	public final MainStartTask downloadStartTask;
	public final DownloadInfo info;
	public final List taskList;
	public final AppDialog firstDialog;
	public final AppDialog secondDialog;

	public StartDownloadListTask(MainStartTask downloadStartTask, Activity context,
			DownloadInfo info, List taskList, AppDialog firstDialog, AppDialog secondDialog) {
		super(context);
		this.downloadStartTask = downloadStartTask;
		this.info = info;
		this.taskList = taskList;
		this.firstDialog = firstDialog;
		this.secondDialog = secondDialog;
	}

	@Override
	public Void doInBackground() {

		// Saving comes before starting, and both steps take the id from MainStartTask.getRecord,
		// so the service is started for the record the list was just stored under.
		DownloadTaskManager
				.getInstance()
				.getDatabase()
				.saveTaskList(
						MainStartTask.getRecord(StartDownloadListTask.this.downloadStartTask)
								.getId(), info, taskList);

		DownloadService.startDownloadById(downloadStartTask.listener.activity.getApplicationContext(),
				MainStartTask.getRecord(StartDownloadListTask.this.downloadStartTask)
						.getId());
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		firstDialog.dismiss();
		secondDialog.dismiss();
	}
}
