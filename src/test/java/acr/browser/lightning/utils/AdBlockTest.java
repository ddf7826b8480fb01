package acr.browser.lightning.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.download.AdBlockResponse;
import app.download.DownloadDatabase;
import app.download.FilterDatabase;
import app.download.FilterManager;
import app.download.FilterSource;
import app.download.FilterType;
import app.download.HostsSource;

import idm.internet.download.manager.HostsManagement;
import idm.internet.download.manager.HostsWhitelistManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the ad blocker's decision, with the hosts list and whitelist changed through the hosts
 * screens, a downloaded filter list and manual filters.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    private static boolean blocks(AdBlock adBlock, String url) {
        AdBlockResponse response = adBlock.getNetworkResponse(true, 0, "https://news.example.net/", url, false, true,
                null, null, null, null);
        return response != null && response.isBlocking();
    }

    /** The engine reloads on its own thread after a refresh event; waits (bounded) for the expected state. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Opens and closes a screen: closing it sends its refresh event when it changed something. */
    private static <T extends android.app.Activity> void openAndClose(Class<T> type, Context app, Consumer<T> whileOpen) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        whileOpen.accept(controller.get());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hostOnLoadedHostsListIsBlockedAndWhitelistedHostIsNot() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The engine as the app makes it for its browser screens; it listens on the app's bus.
        AdBlock adBlock = new AdBlock(app);

        // A hosts file as HostsManagement stores an imported one: a file in files/ and its row;
        // leaving the screen tells the engine to reload.
        File file = new File(app.getFilesDir(), "hosts-test.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("# test list\n0.0.0.0 ads.example.com\n127.0.0.1 tracker.example.org\nlocalhost\n");
        }
        openAndClose(HostsManagement.class, app, screen -> DownloadDatabase.getInstance(app).saveHostsFile(
                new HostsSource(HostsSource.SourceType.FILE, -1, "test", file.getName(), 0, System.currentTimeMillis())));
        await(() -> blocks(adBlock, "https://ads.example.com/banner.js"));

        AdBlockResponse blocked = adBlock.getNetworkResponse(true, 0, "https://news.example.net/",
                "https://ads.example.com/banner.js", false, true, null, null, null, null);
        assertTrue(blocked.isBlocking());
        assertEquals(FilterType.HOSTS, blocked.getType());
        assertTrue(blocks(adBlock, "https://tracker.example.org/pixel.gif"));
        assertFalse(blocks(adBlock, "https://cdn.example.net/app.js"));

        // The whitelist screen's save writes the row and marks the screen changed; closing it
        // sends the whitelist refresh.
        openAndClose(HostsWhitelistManagement.class, app, screen -> {
            DownloadDatabase.getInstance(app).insertHostWhitelist("tracker.example.org");
            screen.changed.set(true);
        });
        await(() -> !blocks(adBlock, "https://tracker.example.org/pixel.gif"));
        assertFalse(blocks(adBlock, "https://tracker.example.org/pixel.gif"));
        assertTrue(blocks(adBlock, "https://ads.example.com/banner.js"));
    }

    @Test
    public void ruleFromADownloadedFilterListBlocks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A filter list as the source updater keeps a downloaded copy: zipped, under its local path.
        File copy = new File(app.getFilesDir(), "easylist-test.zip");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(copy))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("list.txt"));
            zip.write("[Adblock Plus 2.0]\n! comment\n||tracker.test^$third-party\n@@||tracker.test/consent/\nbadhost.test\n".getBytes());
            zip.closeEntry();
        }
        FilterSource source = new FilterSource("test-list", 1).setLocalPath(copy.getPath()).setEnabled(true);
        // The updater parses the sources into the engine's files; the engine then reads them.
        new FilterManager(null).updateSources(app, java.util.Collections.singletonList(source), () -> false);
        AdBlock adBlock = new AdBlock(app);
        adBlock.reload(app);

        assertTrue(blocks(adBlock, "https://tracker.test/pixel.gif"));
        assertFalse(blocks(adBlock, "https://tracker.test/consent/banner.js"));
        assertTrue(blocks(adBlock, "https://badhost.test/a.js"));
        assertFalse(blocks(adBlock, "https://cdn.example.net/app.js"));
    }

    @Test
    public void manualRuleBlocksAndExceptionAllows() {
        Context app = RuntimeEnvironment.getApplication();
        // Manual filters as the filter screens store them, read back by the ad blocker.
        FilterDatabase filters = new FilterDatabase(app);
        filters.addManualFilter("||adserver.test^");
        filters.addManualFilter("@@||adserver.test/allowed/");
        AdBlock adBlock = new AdBlock(app);
        adBlock.loadManualFilters();

        assertTrue(blocks(adBlock, "https://adserver.test/banner.png"));
        assertFalse(blocks(adBlock, "https://adserver.test/allowed/logo.png"));
    }
}
