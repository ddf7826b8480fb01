/*
 * Records a download in the background and may start it. It sets the file name, removes any task
 * with the same id, may insert a separate record for the file, then adds the download with its
 * extra list. On success it runs the callback, may show a toast and closes the dialog through
 * DownloadDialogs.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;

public class AddDownloadRecordTask extends BackgroundTask3<Void> {
  private final DownloadInfo info;
  private final boolean insertRecord;
  private final boolean resumable;
  private final List extras;
  private final boolean startNow;
  private final Runnable callback;
  private final Activity activity;
  private final boolean showMessage;
  private final MaterialDialog dialog;
  private final TaskHost resultHost;

  public AddDownloadRecordTask(TaskHost host, DownloadInfo info, boolean insertRecord, boolean resumable, List fileNames, boolean startNow, Runnable callback, boolean showMessage, Activity activity, MaterialDialog dialog, TaskHost resultHost) {
    super(host);
    this.info = info;
    this.insertRecord = insertRecord;
    this.resumable = resumable;
    this.extras = fileNames;
    this.startNow = startNow;
    this.callback = callback;
    this.showMessage = showMessage;
    this.activity = activity;
    this.dialog = dialog;
    this.resultHost = resultHost;
  }


  @Override
  public Void doInBackground() {
    info.setAutoStart(false, false)
            .setFileName(DbUtils2.makeTask(DbUtils2.appContext(), info, false));
    try {
      // Any task already held under this id is removed first; a failure is ignored so the add
      // still goes ahead.
      DownloadTaskManager.get().removeTask(info.getId());
    } catch (Throwable ignored) {
    }
    try {
      // The extra record is written only when insertRecord is set, named from the file path; an
      // error here does not stop the download from being added below.
      if (insertRecord) {
        DownloadTaskManager.get().getTasks()
                .insertTask(0L,
                        DbUtils2.toFileName(info.getFilePath()),
                        info.getUrl(), info.getMimeType(), resumable);
      }
    } catch (Throwable ignored) {
    }
    DownloadTaskManager.get().getTasks().addTask(info, extras);
    if (startNow)
      DownloadService.startWithOptions(DbUtils2.appContext(), info, false);
    return null;
  }

  @Override
  public void onSuccess2(Void aVoid) {
    if (callback != null) callback.run();
    // The toast appears only when asked for and the prefs do not report the app in the foreground;
    // it says downloading when startNow is set and added otherwise.
    if (showMessage && !DbUtils2.getPrefs(DbUtils2.appContext()).isForeground())
      DbUtils2.showToast(DbUtils2.appContext(), activity.getString(startNow ? R.string.downloading_file : R.string.added_file, info.getName()));
    DownloadDialogs.finish(dialog, resultHost);
  }

}
