/*
 * Stores a saved page's new title, which Archive has already set on the page object, in the
 * database, then redraws that row and closes the edit dialog.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.BackgroundTask3;
import app.download.DownloadTaskManager;
import app.download.SavedPage;
import app.download.TaskHost;

public class RenameRecordTask extends BackgroundTask3<Void> {
     private final Archive archive;
     private final SavedPage pg;
     private final AppDialog dialog;
     private final int position;

    public RenameRecordTask(Archive archive, TaskHost callback, SavedPage pg, int position, AppDialog dialog) {
        super(callback);
        this.archive = archive;
        this.pg = pg;
        this.position = position;
         this.dialog = dialog;
     }

     @Override
     public Void doInBackground() {
         DownloadTaskManager.getInstance().getDatabase().updateSavedPageTitle(pg.getId(), pg.getTitle());
         return null;
     }

     @Override
     public void onSuccess2(Void v) {
         // Only the one row is rebound; the list is not reloaded.
         archive.adapter.notifyItemChanged(position);
         dialog.dismiss();
     }
}
