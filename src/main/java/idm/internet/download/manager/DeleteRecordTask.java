/*
 * Deletes one saved page's file, thumbnail and database row in the background, then removes its
 * row from Archive's list and closes the confirmation dialog.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.BackgroundTask3;
import app.download.DownloadTaskManager;
import app.download.SavedPage;
import app.download.TaskHost;

public class DeleteRecordTask extends BackgroundTask3<Void> {
     private final Archive archive;
     private final AppDialog dialog;
     private final SavedPage pg;
     private final int position;

     public DeleteRecordTask(Archive archive, TaskHost callback, SavedPage pg, int position, AppDialog dialog) {
         super(callback);
         this.archive = archive;
         this.dialog = dialog;
         this.pg = pg;
         this.position = position;
     }

     @Override
     public Void doInBackground() {
         archive.deleteLocalFile(pg.getFilePath());
         archive.deleteLocalFile(pg.getThumbnailPath());
         DownloadTaskManager.getInstance().getDatabase().deleteSavedPage(pg.getId());
         return null;
     }

     @Override
     public void onSuccess2(Void v) {
         // The row at the position captured when the delete was chosen is removed; no reload
         // follows.
         archive.adapter.remove(position);
         dialog.dismiss();
     }
}
