/*
 * Deletes whitelist entries in the background by setting each record's status to -1 and saving
 * them, so the next load filters them out. A one-record delete reports that record's change, while
 * a batch flags the whole whitelist as changed. Afterwards the same objects are removed from the
 * adapter and the confirmation dialog is closed.
 */
package idm.internet.download.manager;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.Collection;

public class DeleteRecordsTask extends BackgroundTask3<Void> {
    private final AdblockWhitelistActivity activity;
    private final Collection records;
    private final boolean singleRecord;
    private final MaterialDialog dialog;

    public DeleteRecordsTask(AdblockWhitelistActivity activity, TaskHost host, Collection records, boolean singleRecord, MaterialDialog dialog) {
        super(host);
        this.activity = activity;
        this.records = records;
        this.singleRecord = singleRecord;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        for (WebsiteSettingsInfo record : (Collection<WebsiteSettingsInfo>) records) {
            record.setStatus(-1);
        }
        DownloadDatabase.getInstance(activity.getApplicationContext())
                .saveWebsiteSettings(records);
        if (singleRecord) {
            // The single-record path comes from one row's delete button, which always passes a
            // one-element list, so next() has a record to return.
            DbUtils2.notifyRecordChanged(((WebsiteSettingsInfo) records.iterator().next()));
        } else {
            DbUtils2.setWhitelistChanged(true);
        }
        return null;
    }

    @Override
    public void onSuccess2(Void output) {
        // Removes the same instances that were passed in, so the rows leave the visible list
        // without a reload.
        activity.adapter.remove(records);
        DbUtils2.showToast(activity, activity.getString(R.string.success_action));
        dialog.dismiss();
    }
}
