/*
 * Adds a hosts source URL through the sources screen, then downloads it with the hosts screen's
 * rebuild action and checks that the browser blocks the hosts it served. A local HTTP server
 * serves a small hosts list while the URL is typed into the add dialog. The sources screen is
 * destroyed and reopened to show that the URL was stored. Download and rebuild must then add a
 * second hosts file. The server is stopped before any browsing, so the blocking has to come from
 * the downloaded file.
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
import android.widget.ListView;

import acr.browser.lightning.view.LightningView;

import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 9: a hosts source added on its screen is stored, fetched by "download and rebuild" and
 * blocks its hosts in the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class HostsSourceBlockingTest {

    @Test
    public void hostsSourceIsStoredDownloadedAndBlocksItsHosts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The served list mixes an address-prefixed host, a bare host and a comment line.
        HttpServer server = AdBlockChecks.serve("/hosts.txt", "# list\n0.0.0.0 ads.source.test\ntracker.source.test\n");
        try {
            String link = AdBlockChecks.link(server, "/hosts.txt");
            ActivityController<HostsManagement> hosts = Robolectric.buildActivity(HostsManagement.class,
                    new Intent(app, HostsManagement.class)).setup();
            ListView files = hosts.get().findViewById(R.id.hosts_list);
            // One row, the built-in list, must be present before the sources screen is opened, so
            // the count of two later means the download added a file.
            await(() -> files.getAdapter().getCount() == 1);

            // Menu -> hosts sources -> add: the link typed into the dialog.
            hosts.get().onOptionsItemSelected(toolbarItem(hosts.get(), R.id.action_hosts_sources));
            // The intent the menu item starts is kept and used to build the sources screen twice,
            // so both builds match how the hosts screen opens it.
            Intent sourcesScreen = shadowOf(hosts.get()).getNextStartedActivity();
            ActivityController<HostsSourceManagement> sources = Robolectric.buildActivity(HostsSourceManagement.class, sourcesScreen).setup();
            sources.get().onOptionsItemSelected(toolbarItem(sources.get(), R.id.action_add_host));
            // typeInto fills the latest input dialog with the link and returns it, so the test can
            // wait for it to close.
            Dialog added = typeInto(link);
            // The dialog closes once the source has been handled, and only after that is the
            // screen destroyed, so the save is not cut short.
            await(() -> !added.isShowing());
            sources.pause().stop().destroy();

            // Opened again, the screen lists the stored source.
            HostsSourceManagement again = Robolectric.buildActivity(HostsSourceManagement.class, sourcesScreen).setup().get();
            // The adapter fills asynchronously, and exactly one item means the source was stored
            // once and not duplicated.
            await(() -> again.adapter.getItemCount() == 1);
            assertEquals(link, again.adapter.items.get(0).getUrl());

            // Download and rebuild fetches it into a hosts file; leaving the screen reloads the blocker.
            hosts.get().onOptionsItemSelected(toolbarItem(hosts.get(), R.id.action_download_rebuild_hosts));
            // Rebuilding downloads from the stored source in the background, so the test waits for
            // the downloaded file's row to appear next to the built-in one.
            await(() -> files.getAdapter().getCount() == 2);
            assertEquals(2, files.getAdapter().getCount());
            hosts.pause().stop().destroy();
        } finally {
            // Stopping the server in finally releases its port even when an assertion fails, and
            // stopping it before browsing means no request can reach it later.
            server.stop(0);
        }

        LightningView tab = browse("http://127.0.0.1:9/news.html");
        // The first host is polled until blocked, because the blocker reloads in the background
        // after the screen is left.
        await(() -> blocked(tab, "https://ads.source.test/banner.js"));
        assertTrue(blocked(tab, "https://ads.source.test/banner.js"));
        assertTrue(blocked(tab, "https://tracker.source.test/pixel.gif"));
        // An unlisted host in the same domain stays allowed, so only the hosts that were served
        // are blocked.
        assertFalse(blocked(tab, "https://cdn.source.test/app.js"));
    }
}
