/*
 * Saves the thread list of an existing download record and restarts that download by the record's
 * id, then closes both dialogs once the background work returns.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.AppDialog;
import app.download.DownloadTaskManager;

import java.util.List;

public class ContinueDownloadTask extends DialogAsyncTask {

	public final MainStartTask downloadStartTask;
	public final DownloadInfo info;
	public final List taskList;
	public final AppDialog firstDialog;
	public final AppDialog secondDialog;

	public ContinueDownloadTask(MainStartTask downloadStartTask, Activity context,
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

		// The id comes from the record MainStartTask holds, not from info; info and taskList are
		// saved under it.
		DownloadTaskManager
				.getInstance()
				.getDatabase()
				.saveTaskList(
						MainStartTask.getRecord(ContinueDownloadTask.this.downloadStartTask)
								.getId(), info, taskList);

		// The service is started only after the save, so the id it gets already has its list
		// stored.
		DownloadService.startDownloadById(downloadStartTask.listener.activity.getApplicationContext(),
				MainStartTask.getRecord(ContinueDownloadTask.this.downloadStartTask)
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
