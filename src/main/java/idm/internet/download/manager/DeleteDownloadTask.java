/*
 * Deletes one download in the background and then closes its dialog. doInBackground removes the
 * stored record through DbUtils2 and then drops the task from DownloadTaskManager's task list.
 * onSuccess2 runs the optional callback and then hands the dialog and the second host to
 * DownloadDialogs.finish.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.TaskHost;

public class DeleteDownloadTask extends BackgroundTask3<Void> {
  private final DownloadInfo info;
  private final boolean callbackEnabled;
  private final Runnable callback;
  private final MaterialDialog dialog;
  private final TaskHost resultHost;

  /**
   * The first host goes to the superclass, while resultHost1 is kept apart and used only by
   * DownloadDialogs.finish, so the two hosts can differ.
   */
  public DeleteDownloadTask(TaskHost resultHost, DownloadInfo info, boolean callbackEnabled, Runnable runnable, MaterialDialog dialog, TaskHost resultHost1) {
    super(resultHost);
    this.info = info;
    this.callbackEnabled = callbackEnabled;
    this.callback = runnable;
    this.dialog = dialog;
    this.resultHost = resultHost1;
  }

  @Override
  public Void doInBackground() {
    // The stored record is deleted before the in-memory task entry, and the true flag is passed
    // straight through.
    DbUtils2.deleteOldDownload(DbUtils2.getAppContext(), info, true);
    DownloadTaskManager.get().getTasks().deleteTask(info);
    return null;
  }

  @Override
  public void onSuccess2(Void aVoid) {
    // The callback needs both the flag set and a non-null runnable. The dialog is finished either
    // way.
    if (callbackEnabled && callback != null) {
      callback.run();
    }
    DownloadDialogs.finish(dialog, resultHost);
  }

}
