/*
 * Drives the filter sources screen with Robolectric: it waits for the list to load, adds a web
 * source served by AdBlockChecks.serve and accepts the rebuild offered on leaving. A browser tab
 * from browse then has request URLs checked with blocked, before and after its host is
 * whitelisted. await repeats a condition until it holds, and the assertions after each await
 * confirm the state.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.AdBlockChecks.await;
import static idm.internet.download.manager.AdBlockChecks.blocked;
import static idm.internet.download.manager.AdBlockChecks.browse;
import static idm.internet.download.manager.AdBlockChecks.toolbarItem;
import static idm.internet.download.manager.AdBlockChecks.typeInto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import acr.browser.lightning.activity.AdblockerSourceManagementActivity;
import acr.browser.lightning.view.LightningView;

import app.download.AppDialog;
import app.download.Sentiment;

import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 9: a filter list added and downloaded on the filters screen blocks what it names in the
 * browser, except on a site put on the website whitelist.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterListBlockingTest {

    @Test
    public void downloadedFilterListBlocksExceptOnAWhitelistedSite() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdblockerSourceManagementActivity filters = Robolectric.buildActivity(AdblockerSourceManagementActivity.class,
                new Intent(app, AdblockerSourceManagementActivity.class)).setup().get();
        RecyclerView list = filters.findViewById(R.id.list);
        // The screen loads its sources asynchronously, so this waits for at least one row before
        // looking at dialogs.
        await(() -> list.getAdapter().getItemCount() > 0);
        // The first visit shows the auto-update settings; close it.
        Dialog first = ShadowDialog.getLatestDialog();
        // The settings dialog may not appear, so only a shown one is dismissed.
        if (first != null) first.dismiss();
        // The add is detected as exactly one more row than this.
        int before = list.getAdapter().getItemCount();

        // Add a web source with "download" ticked, then leave: the screen offers to rebuild the engine.
        HttpServer server = AdBlockChecks.serve("/lists/f.txt", "! my list\n||flist.example^\n");
        // The finally block stops the server even if adding the source fails.
        try {
            filters.onOptionsItemSelected(toolbarItem(filters, R.id.action_add_filters));
            AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
            ((CompoundButton) dialog.findViewById(R.id.download)).setChecked(true);
            ((CompoundButton) dialog.findViewById(R.id.enable)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.name)).setText("My list");
            ((CompoundButton) dialog.findViewById(R.id.online_source)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.source_url_online)).setText(AdBlockChecks.link(server, "/lists/f.txt"));
            // POSITIVE saves the source. The wait below sees it as a new row.
            dialog.getActionButton(Sentiment.POSITIVE).performClick();
            await(() -> list.getAdapter().getItemCount() == before + 1);
        } finally {
            server.stop(0);
        }
        // Leaving the screen after a change brings up the rebuild offer. Its POSITIVE button
        // accepts it and the screen then finishes.
        filters.onBackPressed();
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        await(filters::isFinishing);
        assertTrue(filters.isFinishing());

        LightningView tab = browse("http://127.0.0.1:9/news.html");
        // The rebuilt rules may arrive after the screen closes, so this waits until the listed
        // host is blocked.
        await(() -> blocked(tab, "https://flist.example/ad.js"));
        assertTrue(blocked(tab, "https://flist.example/ad.js"));
        // A host the list does not name stays allowed.
        assertFalse(blocked(tab, "https://cdn.other.example/app.js"));

        // The website whitelist (from the filters screen's menu): its pages load their ads, others' not.
        filters.onOptionsItemSelected(toolbarItem(filters, R.id.action_manage_website_whitelist));
        // Builds the whitelist screen from the intent the filters screen recorded as started.
        AdblockWhitelistActivity whitelist = Robolectric.buildActivity(AdblockWhitelistActivity.class,
                shadowOf(filters).getNextStartedActivity()).setup().get();
        // The add button shows once the list is loaded, and the list is loaded again after an add.
        await(() -> whitelist.findViewById(R.id.fab).isShown());
        whitelist.findViewById(R.id.fab).performClick();
        // Enters the host in the add dialog.
        Dialog addSite = typeInto("127.0.0.1");
        RecyclerView sites = whitelist.findViewById(R.id.list);
        // Both must hold: the dialog has closed and the reloaded list shows the single site.
        await(() -> !addSite.isShowing() && sites.getAdapter().getItemCount() == 1);
        assertEquals(1, sites.getAdapter().getItemCount());
        assertFalse(blocked(tab, "https://flist.example/ad.js"));
        // After moving to another host the whitelist no longer applies, so the rule blocks again.
        tab.loadUrl("http://news.example.org/");
        assertTrue(blocked(tab, "https://flist.example/ad.js"));
    }
}
