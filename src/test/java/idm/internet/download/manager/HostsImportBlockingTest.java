/*
 * Imports a hosts file through the hosts screen and then checks that a browser tab blocks exactly
 * the hosts that file lists. The file is written first, handed to the screen as the folder
 * picker's result, and the screen is closed before a tab is opened. The same hosts screen is then
 * opened again, and its menu switch is toggled off and on. After each toggle, the test checks
 * whether the tab blocks a listed host.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.AdBlockChecks.await;
import static idm.internet.download.manager.AdBlockChecks.blocked;
import static idm.internet.download.manager.AdBlockChecks.browse;
import static idm.internet.download.manager.AdBlockChecks.toolbarItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import acr.browser.lightning.view.LightningView;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 9: a hosts file imported on the hosts screen blocks its hosts in the browser while the
 * screen's "use hosts" switch is on.
 */
@RunWith(RobolectricTestRunner.class)
public class HostsImportBlockingTest {

    @Test
    public void importedHostsFileBlocksItsHostsWhileTheSwitchIsOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The file sits in the app's external cache folder, and its path is what the picker result
        // carries back to the screen.
        File mine = new File(app.getExternalCacheDir(), "my-hosts.txt");
        try (FileWriter writer = new FileWriter(mine)) {
            // The content has a comment line, two hosts that follow an address and one bare host
            // name, so both line forms must be read, and the comment must not be taken for a host.
            writer.write("# my hosts\n0.0.0.0 ads.imported.test\n127.0.0.1 pixel.imported.test\nbare.imported.test\n");
        }
        ActivityController<HostsManagement> hosts = Robolectric.buildActivity(HostsManagement.class,
                new Intent(app, HostsManagement.class)).setup();
        ListView files = hosts.get().findViewById(R.id.hosts_list);
        // Before the import only the built-in list is shown, so a count of one is the starting
        // point the later count of two is measured against.
        await(() -> files.getAdapter().getCount() == 1);
        // The add button asks the folder picker for a file; the picked file is imported.
        hosts.get().findViewById(R.id.fab).performClick();
        // Pressing the add button starts an activity for a result rather than a plain activity,
        // and that request is taken here so its intent can be checked and answered.
        ShadowActivity.IntentForResult pick = shadowOf(hosts.get()).getNextStartedActivityForResult();
        assertEquals(FolderPicker.class.getName(), pick.intent.getComponent().getClassName());
        // Delivering RESULT_OK with the file's path under the "result" extra stands in for the
        // user choosing the file in the picker.
        shadowOf(hosts.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("result", mine.getPath()));
        // The list is filled asynchronously, so the test waits for the second row, which is the
        // imported file.
        await(() -> files.getAdapter().getCount() == 2);
        // The switch shows on, as hosts blocking is.
        assertTrue(toolbarItem(hosts.get(), R.id.action_use_hosts_to_block_website).isChecked());
        // The screen is taken through pause, stop and destroy before any tab is opened, and the
        // blocking checks below run only after that.
        hosts.pause().stop().destroy();

        LightningView tab = browse("http://127.0.0.1:9/news.html");
        // Loading the blocker happens in the background, so the first listed host is polled until
        // it reads as blocked before the other hosts are asserted.
        await(() -> blocked(tab, "https://ads.imported.test/a.js"));
        assertTrue(blocked(tab, "https://ads.imported.test/a.js"));
        assertTrue(blocked(tab, "https://pixel.imported.test/p.gif"));
        assertTrue(blocked(tab, "https://bare.imported.test/b.js"));
        // The cdn host shares the listed hosts' domain but is not in the file, which shows that
        // blocking applies per listed host and not to the whole domain.
        assertFalse(blocked(tab, "https://cdn.imported.test/app.js"));

        // Switched off in the hosts screen's menu, then on again.
        HostsManagement again = Robolectric.buildActivity(HostsManagement.class, new Intent(app, HostsManagement.class)).setup().get();
        MenuItem use = toolbarItem(again, R.id.action_use_hosts_to_block_website);
        // Each call toggles the switch, and the next line checks the same tab at once with no
        // wait, so the change must reach the running blocker right away.
        again.onOptionsItemSelected(use);
        assertFalse(blocked(tab, "https://ads.imported.test/a.js"));
        again.onOptionsItemSelected(use);
        assertTrue(blocked(tab, "https://ads.imported.test/a.js"));
    }
}
