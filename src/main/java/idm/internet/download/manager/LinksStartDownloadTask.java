/*
 * Points an existing download at a newly chosen link in the background and starts it again, then
 * closes the three dialogs of the link choice. doInBackground passes the existing download's id,
 * the selected DownloadInfo and the downloads list to the task store's updateLink. It then starts
 * DownloadService with the existing download's tag.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import java.util.List;

public class LinksStartDownloadTask extends DialogAsyncTask {
  private final DownloadInfo existing;
  private final DownloadInfo selected;
  private final List downloads;
  private final MaterialDialog confirmDialog;
  private final MaterialDialog firstDialog;
  private final MaterialDialog secondDialog;
  private final LoadMatchingLinksTask owner;
  public LinksStartDownloadTask(LoadMatchingLinksTask owner, Activity activity, DownloadInfo existing, DownloadInfo selected, List downloads, MaterialDialog confirmDialog, MaterialDialog firstDialog, MaterialDialog secondDialog) {
    super(activity);
    this.owner = owner;
    this.existing = existing;
    this.selected = selected;
    this.downloads = downloads;
    this.confirmDialog = confirmDialog;
    this.firstDialog = firstDialog;
    this.secondDialog = secondDialog;
  }

  @Override
  public Void doInBackground() {
    // The service is started only after updateLink returns.
    DownloadTaskManager.get().getTasks().updateLink(existing.getId(), selected, downloads);
    DownloadService.start(DbUtils2.appContext(), existing.getTag());
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    // The dialogs are dismissed only here, after the superclass's post-execute step has run.
    super.onPostExecute(aVoid);
    confirmDialog.dismiss();
    firstDialog.dismiss();
    secondDialog.dismiss();
  }

}
