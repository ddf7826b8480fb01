/*
 * Removes the given filters from the database in the background. On success it removes them from
 * the activity's adapter, shows a success toast and dismisses the confirmation dialog, which
 * deleteRecords made non-cancellable. changed is set only after the database call returns; a
 * missing database throws first.
 */
package idm.internet.download.manager;

import app.download.AppDialog;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.FilterDatabase;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collection;

public class DeleteFiltersTask extends BackgroundTask3<Void> {

    private final BadFiltersManagement management;
    private final AppDialog dialog;
    public final Collection collection;

    public DeleteFiltersTask(BadFiltersManagement management, TaskHost taskHost, Collection collection, AppDialog dialog) {
        super(taskHost);
        this.management = management;
        this.collection = collection;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() throws Exception {
        final FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(management.getApplicationContext());
        if (filterDatabase == null) {
            throw new Exception("Unable to open database");
        }
        filterDatabase.removeBadFilters(collection);
        management.changed.set(true);
        return null;
    }

    @Override
    public void onSuccess2(Void result) {
        management.adapter.remove(collection);
        DbUtils2.showSuccessToast(management, management.getString(R.string.success_action));
        // deleteRecordsAsync passed this same dialog as taskHost, and closing it is left to this
        // step.
        dialog.dismiss();
    }
}
