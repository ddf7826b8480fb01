/*
 * Saves the text from the host dialog on a background thread. In add mode each non-empty cleaned
 * host not already listed is inserted; in edit mode the one selected item gets the cleaned host
 * and is updated. Errors are caught and kept, then shown in a Snackbar on the dialog, which stays
 * open. On success it reloads the list after adds or redraws the edited row, and then closes the
 * dialog.
 */
package idm.internet.download.manager;

import android.text.TextUtils;

import app.download.BackgroundTask3;
import app.download.DbUtils;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.SelectionItem;
import app.download.Snackbar2;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.Iterator;
import java.util.Set;

public class SaveWhitelistHostTask extends BackgroundTask3<Void> {

    public final HostsWhitelistManagement management;
    public final Set hosts;
    public final String host;
    public final int position;
    public final MaterialDialog dialog;
    public final SelectionItem selection;

    /**
     * Set in doInBackground and read in onSuccess2; catching every Throwable means onSuccess2 runs
     * even when saving fails.
     */
    public Throwable error = null;

    public SaveWhitelistHostTask(HostsWhitelistManagement management, TaskHost taskHost, SelectionItem selection, Set hosts, String host, MaterialDialog dialog, int position) {
        super(taskHost);
        this.management = management;
        this.selection = selection;
        this.hosts = hosts;
        this.host = host;
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public Void doInBackground() {
        try {
            if (selection == null) {
                boolean valid = false;
                String cleaned;
                for (Iterator iterator = hosts.iterator(); iterator.hasNext(); ) {
                    cleaned = DbUtils.cleanHost((String) iterator.next());
                    if (!TextUtils.isEmpty(cleaned)) {
                        // A host that is already listed is not inserted again but still counts as
                        // valid, so repeating an existing host is not reported as an error.
                        if (!management.adapter.containsHost(cleaned)) {
                            (new SelectionItem(-1, cleaned, true)).setId(DownloadDatabase.getInstance(management.getApplicationContext()).insertHostWhitelist(cleaned));
                            management.changed.set(true);
                        }
                        valid = true;
                    }
                }
                // The error appears only if every line cleaned to empty.
                if (!valid) {
                    error = new Exception(management.getString(R.string.please_enter_valid_x, management.getString(R.string.title_domain)));
                }
            } else {
                String cleanedHost = DbUtils.cleanHost(host);
                if (TextUtils.isEmpty(cleanedHost)) {
                    error = new Exception(management.getString(R.string.please_enter_valid_x, management.getString(R.string.title_domain)));
                } else {
                    // The item is changed in memory before the database write, so the redrawn row
                    // shows the new host.
                    selection.setUrl(cleanedHost);
                    DownloadDatabase.getInstance(management.getApplicationContext()).updateHostWhitelist(selection);
                    management.changed.set(true);
                }
            }
        } catch (Throwable e) {
            error = e;
        }
        return null;
    }

    @Override
    public void onSuccess2(Void result) {
        if (error != null) {
            Snackbar2.make(dialog.getContentView(), error.getMessage()).show();
        } else {
            if (selection == null) {
                // Adds reload the whole list, because the rows that were inserted are not added to
                // the adapter here.
                new HostsWhitelistManagement.LoadHostsTask(management).execute();
            } else {
                management.adapter.notifyItemChanged(position);
            }
            DbUtils.showToast(management.getApplicationContext(), management.getString(R.string.success_action));
            dialog.dismiss();
        }
    }
}
