/*
 * Holds the choices of a start prompt. Its work rebuilds the download's file name, passing resume
 * to setAutoStart, then cancels any task with the same tag. It may add a credentials row, saves
 * the info with the task list and starts DownloadService. When done it closes both dialogs.
 * RemoveOnStartTask reads these fields to run the same steps.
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

public class StartAndAddTask extends DialogAsyncTask {

	/**
	 * Its listener's activity supplies the application context for makeTask and for the service
	 * start.
	 */
	public final MainStartTask downloadStartTask;
	public final DownloadInfo info;
	public final boolean resume;
	public final CheckBox deleteFileBox;
	/**
	 * Together with deleteFileBox, this decides whether the credentials row is stored; both must
	 * hold.
	 */
	public final AtomicBoolean flag;
	public final CheckBox saveHistoryBox;
	public final List taskList;
	public final AppDialog firstDialog;
	public final AppDialog secondDialog;

	public StartAndAddTask(MainStartTask downloadStartTask,
			Activity activity, DownloadInfo info, boolean resume,
			CheckBox cb, AtomicBoolean af, CheckBox save, List file,
			AppDialog knownlength, AppDialog secondDialog) {
		super(activity);
		this.downloadStartTask = downloadStartTask;
		this.info = info;
		this.resume = resume;
		this.deleteFileBox = cb;
		this.flag = af;
		this.saveHistoryBox = save;
		this.taskList = file;
		this.firstDialog = knownlength;
		this.secondDialog = secondDialog;
	}

	@Override
	public Void doInBackground() {

		// makeTask is given true here. RemoveDownloadTask passes false for the same
		// rebuild.
		info.setAutoStart(false, resume)
				.setFileName(DbUtils2.makeTask(downloadStartTask.listener.activity.getApplicationContext(),
						info, true));

		try {
			DownloadTaskManager.getInstance().cancelTask(info.getTag());
		} catch (Throwable t) {
		}

		try {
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

		// The save precedes the service start; an error in it is not caught and skips the start.
		DownloadTaskManager.getInstance().getDatabase()
				.saveTask(info, taskList);

		DownloadService.startDownload(downloadStartTask.listener.activity.getApplicationContext(),
				info, false);

		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		super.onPostExecute(result);
		firstDialog.dismiss();
		secondDialog.dismiss();
	}
	
}
