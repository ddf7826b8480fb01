/*
 * Updates an existing download's link in the background and then closes the dialogs of the
 * link-refresh flow. doInBackground passes the existing download's id, the selected download and
 * the downloads list to the task list's updateLink. onPostExecute then dismisses the confirm
 * dialog, the list dialog and the originating dialog.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;

import app.download.DialogAsyncTask;
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;

import java.util.List;

public class UpdateLinkTask extends DialogAsyncTask {
  private final DownloadInfo existing;
  private final DownloadInfo selected;
  private final List downloads;
  private final MaterialDialog confirmDialog;
  private final MaterialDialog firstDialog;
  private final MaterialDialog secondDialog;
  private final LoadMatchingLinksTask owner;

  public UpdateLinkTask(LoadMatchingLinksTask owner, Activity activity, DownloadInfo existing, DownloadInfo selected, List downloads, MaterialDialog confirmDialog, MaterialDialog firstDialog, MaterialDialog secondDialog) {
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
    // Only the id of the existing download is used. The selected download supplies the new data.
    DownloadTaskManager.get().getTasks().updateLink(existing.getId(), selected, downloads);
    return null;
  }

  @Override
  public void onPostExecute(Void aVoid) {
    // The superclass runs first, then all three dialogs are dismissed.
    super.onPostExecute(aVoid);
    confirmDialog.dismiss();
    firstDialog.dismiss();
    secondDialog.dismiss();
  }

}
