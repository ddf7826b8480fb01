/*
 * Turns the lines entered in the add-website dialog into whitelist entries in the background. Each
 * domain is normalized and blank results are skipped. An existing settings record for that domain
 * is reused, otherwise a new one is created. Each entry gets status 0, the batch is saved, and the
 * whitelist is flagged as changed. Any failure is stored in error and reported in onSuccess2.
 */
package idm.internet.download.manager;

import android.text.TextUtils;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Snackbar2;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddWebsitesTask extends BackgroundTask3<Void> {
    private final AdblockWhitelistActivity activity;
    private final Set domains;
    public Throwable error = null;
    private final MaterialDialog dialog;

    public AddWebsitesTask(AdblockWhitelistActivity activity, TaskHost host, Set domains, MaterialDialog dialog) {
        super(host);
        this.activity = activity;
        this.domains = domains;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        try {
            List<WebsiteSettingsInfo> websites = new ArrayList<>(domains.size());
            Map<String, WebsiteSettingsInfo> prevWebsites = DownloadDatabase.getInstance(activity.getApplicationContext())
                        .getSiteSettings();
            WebsiteSettingsInfo website;
            for (String domain : (Set<String>) domains) {
                domain = DbUtils2.normalizeDomain(domain);
                if (!TextUtils.isEmpty(domain)) {
                    // Reusing the stored record keeps the domain's other settings and only changes
                    // its status to whitelisted.
                    website = prevWebsites.get(domain);
                    if (website == null) {
                        website = new WebsiteSettingsInfo();
                        website.setDomain(domain);
                    }
                    website.setStatus(0);
                    websites.add(website);
                }
            }
            prevWebsites.clear();
            if (websites.size() > 0) {
                DownloadDatabase.getInstance(activity.getApplicationContext())
                        .saveWebsiteSettings(websites);
                DbUtils2.setWhitelistChanged(true);
                websites.clear();
            } else {
                throw new Exception(activity.getString(R.string.please_enter_valid_x,
                        activity.getString(R.string.website_address)));
            }
        } catch (Throwable e) {
            error = e;
        }
        return null;
    }

    @Override
    public void onSuccess2(Void output) {
        // On success it reloads the list, shows a toast and closes the dialog.
        if (error != null) {
            Snackbar2.make(dialog.getRootView(), error.getMessage())
                    .show();
        } else {
            new AdblockWhitelistActivity.LoadRecordsTask(activity).execute();
            DbUtils2.showToast(activity.getApplicationContext(), activity.getString(R.string.success_action));
            dialog.dismiss();
        }
    }
}
