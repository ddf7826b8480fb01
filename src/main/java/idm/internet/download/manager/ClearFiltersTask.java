/*
 * Deletes every stored bad filter in the background and sets the activity's changed flag so a
 * refresh event is posted when it closes; on success it reloads the list through a new
 * LoadFiltersTask.
 */
package idm.internet.download.manager;

import app.download.BackgroundTask3;
import app.download.FilterDatabase;
import app.download.TaskHost;

public class ClearFiltersTask extends BackgroundTask3<Void> {

    private final BadFiltersManagement management;

    public ClearFiltersTask(BadFiltersManagement management, TaskHost dialog) {
        super(dialog);
        this.management = management;
    }


    @Override
    public Void doInBackground() throws Exception {
        final FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(management.getApplicationContext());
        // A missing database raises an exception instead of marking anything changed.
        if (filterDatabase == null) {
            throw new Exception("Unable to open database");
        }
        filterDatabase.clearBadFilters();
        management.changed.set(true);
        return null;
    }

    @Override
    public void onSuccess2(Void result) {
        new BadFiltersManagement.LoadFiltersTask(management).execute();
    }
}
