/*
 * Deletes the given whitelist items from the database on a background thread and sets the screen's
 * changed flag. When that succeeds, it removes the same items from the adapter, shows a success
 * toast and closes the confirmation dialog.
 */
package idm.internet.download.manager;

import app.download.BackgroundTask3;
import app.download.DbUtils;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collection;

public class DeleteHostsTask extends BackgroundTask3<Void> {

    public final HostsWhitelistManagement management;
    public final Collection collection;
    public final MaterialDialog dialog;

    public DeleteHostsTask(HostsWhitelistManagement management, TaskHost taskHost, Collection collection, MaterialDialog dialog) {
        super(taskHost);
        this.management = management;
        this.collection = collection;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        DownloadDatabase.getInstance(management.getApplicationContext()).deleteHostWhitelistItems(collection);
        management.changed.set(true);
        return null;
    }

    @Override
    public void onSuccess2(Void result) {
        // The adapter matches each item by list equality, so it must be the same objects the rows
        // hold.
        management.adapter.remove(collection);
        DbUtils.showToast(management, management.getString(R.string.success_action));
        dialog.dismiss();
    }
}
