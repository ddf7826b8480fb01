/*
 * Deletes every selected saved page in the background, removing its file, thumbnail and database
 * record, then closes the confirmation dialog and has Archive reload its list.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.BackgroundTask3;
import app.download.DownloadTaskManager;
import app.download.SavedPage;
import app.download.TaskHost;

public class DeleteAllTask extends BackgroundTask3<Void> {
    private final Archive archive;
    private final AppDialog dialog;

    public DeleteAllTask(Archive archive, TaskHost callback, AppDialog dialog) {
        super(callback);
        this.archive = archive;
        this.dialog = dialog;

    }

    @Override
    public Void doInBackground() {
        // Each page is handled in its own try, so one failure does not stop the rest.
        for (SavedPage pg : archive.adapter.selectedItems.values()) {
            try {
                archive.deleteLocalFile(pg.getFilePath());
                archive.deleteLocalFile(pg.getThumbnailPath());
                DownloadTaskManager.getComponent().getRecordDao().deleteRecord(pg.getId());
            } catch (Throwable e) {

            }
        }
        return null;
    }

    @Override
    public void onSuccess2(Void v) {

        dialog.dismiss();
        // Reloading clears the adapter, which also ends selection mode.
        archive.new LoadRecordsTask().execute();
    }
}
