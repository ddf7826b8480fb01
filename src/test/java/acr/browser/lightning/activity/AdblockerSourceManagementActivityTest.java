/*
 * Robolectric tests for the ad-block source screen, driven through its real menus, dialogs and
 * list rows. A small shared toolkit makes this work. await polls while draining the main looper.
 * rowOf and rowMenu reach rows that must be scrolled into view and read the popup each row's
 * button opens. stored reads records straight from the database, and openScreen clears the dialog
 * the first visit shows. One test serves a list from a local HTTP server to check the download,
 * the zipped cache and the delete, and another opens the whitelist screen from an intent this
 * screen starts.
 */
package acr.browser.lightning.activity;

import static idm.internet.download.manager.MainScreenActionsTest.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.DownloadDatabase;
import app.download.FilterSource;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.HostsWhitelistManagement;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 9 (browser side), ad-block sources: a web source added through the screen's dialog is
 * downloaded into its cache file, stored and listed; a second one with the same link is refused;
 * the row menu's delete removes it from the list, the store and the disk.
 */
@RunWith(RobolectricTestRunner.class)
public class AdblockerSourceManagementActivityTest {

    /**
     * Polls up to 200 times, 25 ms apart, or about five seconds in all, draining queued
     * main-looper work after each sleep so results posted back from background threads get
     * delivered. On timeout it returns quietly, leaving the caller's next assertion to fail.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the item with this title in the popup menu shown last (an androidx PopupMenu). */
    private static void clickPopupItem(CharSequence title) {
        // Root windows are walked from the newest back, so the popup shown last is searched first.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            ListView list = findList(windows.getRootView(names[i]));
            if (list == null) continue;
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                // Items are matched by their string form against the title, and the first match is
                // tapped.
                if (title.toString().equals(String.valueOf(list.getAdapter().getItem(p)))) {
                    list.performItemClick(null, p, list.getAdapter().getItemId(p));
                    return;
                }
            }
        }
        // Reached only when no open window holds a list with an item of this title.
        throw new AssertionError("no popup item " + title);
    }

    private static FilterSource stored(Context app, String url) {
        // Reads every stored source afresh from the database and returns the first whose URL
        // equals url exactly, or null when none does, which the delete test relies on.
        for (FilterSource source : DownloadDatabase.getInstance(app).loadSources(new AtomicInteger())) {
            if (url.equals(source.getUrl())) return source;
        }
        return null;
    }

    /**
     * Fills the add dialog as an enabled online source, with download set as given, and presses
     * the positive button. The dialog is returned so callers can see whether it closed, meaning
     * accepted, or stayed open, meaning refused.
     */
    private static AppDialog addDialog(AdblockerSourceManagementActivity screen, String name, String url, boolean download) {
        shadowOf(screen).clickMenuItem(R.id.action_add_filters);
        // Taken as the dialog the menu action just opened.
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.download)).setChecked(download);
        ((CompoundButton) dialog.findViewById(R.id.enable)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        ((CompoundButton) dialog.findViewById(R.id.online_source)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.source_url_online)).setText(url);
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        return dialog;
    }

    /**
     * Scrolls to each position in turn, waits for its holder to be bound and compares the name
     * shown. It returns the first matching position, or -1 when no row matches.
     */
    private static int rowOf(RecyclerView list, String name) throws InterruptedException {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int index = i;
            list.scrollToPosition(i);
            // Positions off screen have no view holder until scrolling and a layout pass bind
            // them.
            await(() -> list.findViewHolderForAdapterPosition(index) != null);
            TextView shown = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            if (name.contentEquals(shown.getText())) return i;
        }
        return -1;
    }

    /** The ids of the items the row's menu button offers, tapped as a user does: shown and sized. */
    private static List<Integer> rowMenu(RecyclerView list, String name) throws InterruptedException {
        // The named row must exist, since a -1 position yields no holder to read the button from.
        View action = list.findViewHolderForAdapterPosition(rowOf(list, name)).itemView.findViewById(R.id.action);
        // The button must be visible and laid out with a real size, so the tap is one a user could
        // make.
        assertTrue(action.isShown() && action.getWidth() > 0 && action.getHeight() > 0);
        action.performClick();
        // Idling lets the popup window be added before the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        // The newest root window is taken as the popup; its list items are MenuItems, whose ids
        // are collected in display order.
        ListView menu = findList(windows.getRootView(names[names.length - 1]));
        List<Integer> ids = new ArrayList<>();
        for (int p = 0; p < menu.getAdapter().getCount(); p++) ids.add(((MenuItem) menu.getAdapter().getItem(p)).getItemId());
        return ids;
    }

    /** Opens the screen, waits for its list and closes the auto-update settings that the first visit shows. */
    private static AdblockerSourceManagementActivity openScreen(Context app) throws InterruptedException {
        AdblockerSourceManagementActivity screen = Robolectric.buildActivity(AdblockerSourceManagementActivity.class,
                new Intent(app, AdblockerSourceManagementActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // Waits for the first load to fill the list, so the row counts the tests take as "before"
        // are settled.
        await(() -> list.getAdapter().getItemCount() > 0);
        // Dismissing it keeps later getLatestDialog calls pointing at the dialogs the tests open
        // themselves.
        Dialog first = ShadowDialog.getLatestDialog();
        if (first != null) first.dismiss();
        return screen;
    }

    /**
     * Adds one local and one web source, then checks the local row's full ordered menu, that the
     * web row's menu lacks view source file, and the built-in manual filters row's own full menu.
     */
    @Test
    public void eachRowsMenuOffersTheItemsOfItsKind() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdblockerSourceManagementActivity screen = openScreen(app);
        RecyclerView list = screen.findViewById(R.id.list);
        int before = list.getAdapter().getItemCount();
        // A local file added as a source, with nothing to download.
        shadowOf(screen).clickMenuItem(R.id.action_add_filters);
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        ((CompoundButton) dialog.findViewById(R.id.download)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.name)).setText("My filters");
        ((CompoundButton) dialog.findViewById(R.id.local_source)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.source_url_local)).setText(new File(app.getFilesDir(), "my-filters.txt").getPath());
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        // Each add is awaited before the next, so each count step belongs to one source.
        await(() -> list.getAdapter().getItemCount() == before + 1);
        addDialog(screen, "Web filters", "http://127.0.0.1:9/filters.txt", false);
        await(() -> list.getAdapter().getItemCount() == before + 2);

        // The whole ordered list is compared, so adding, dropping or reordering a local source's
        // menu item fails here.
        assertEquals(Arrays.asList(R.id.action_copy_link, R.id.action_share_link, R.id.action_view_source_file, R.id.action_details,
                R.id.action_edit, R.id.action_update, R.id.action_force_update, R.id.action_delete_cache, R.id.action_delete), rowMenu(list, "My filters"));
        // View source file is for local files only.
        assertFalse(rowMenu(list, "Web filters").contains(R.id.action_view_source_file));
        // The manual filters row is found by its localized title, and its menu is a different set
        // from the source rows'.
        assertEquals(Arrays.asList(R.id.action_details, R.id.action_edit_manual, R.id.action_add_manual_combined, R.id.action_edit_manual_combined,
                R.id.action_copy_manual, R.id.action_share_manual, R.id.action_save_manual, R.id.action_save_manual_high_priority,
                R.id.action_delete_manual, R.id.action_manual_warning), rowMenu(list, screen.getString(R.string.manual_filters)));
    }

    /**
     * Serves a two-line list on a free loopback port and adds it with download ticked. It checks
     * the stored record and the zipped cache. It then checks that a duplicate link is refused and
     * that the row's delete removes the row, the record and the cache file.
     */
    @Test
    public void sourceIsAddedListedAndRemoved() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdblockerSourceManagementActivity screen = openScreen(app);
        RecyclerView list = screen.findViewById(R.id.list);
        int before = list.getAdapter().getItemCount();

        byte[] hosts = "||ads.example.net^\n0.0.0.0 tracker.example.org\n".getBytes();
        // Port 0 lets the system pick a free port, which the URL below reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/extra-hosts.txt", exchange -> {
            // The exact length is sent before the body, and the exchange is closed once it is
            // written.
            exchange.sendResponseHeaders(200, hosts.length);
            exchange.getResponseBody().write(hosts);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/extra-hosts.txt";
        FilterSource source;
        // The server is stopped in finally even if the wait fails, so the cache read below also
        // checks that the fetch had finished by the time the row appeared.
        try {
            // Added with "download" ticked: the list is fetched into the source's cache file.
            Dialog added = addDialog(screen, "Extra hosts", url, true);
            await(() -> list.getAdapter().getItemCount() == before + 1);
            // The dialog closing is how an accepted add shows.
            assertFalse(added.isShowing());
            // Looked up by the exact URL, without the trailing slash used later.
            source = stored(app, url);
        } finally {
            server.stop(0);
        }
        assertNotNull(source);
        assertEquals("Extra hosts", source.getName());
        assertTrue(source.isEnabled());
        // The cache keeps the list zipped, as the filter engine reads it.
        File cache = new File(source.getPath(true));
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.FileInputStream(cache))) {
            // Only the first zip entry is read, and it must hold the served bytes unchanged.
            zip.getNextEntry();
            assertEquals(new String(hosts), new String(zip.readAllBytes()));
        }
        // The row position is kept for the delete tap below.
        int row = rowOf(list, "Extra hosts");
        assertTrue(row >= 0);

        // The same link again (with a trailing slash) is refused: the dialog stays open.
        Dialog twice = addDialog(screen, "Again", url + "/", false);
        // Queued main-thread work runs first, so a late close of the dialog would show in the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(twice.isShowing());
        // Still only the one source added by this test, on top of the starting rows.
        assertEquals(before + 1, list.getAdapter().getItemCount());
        twice.dismiss();

        // Row menu -> delete -> yes.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Found by its localized title in the popup that the row button opened.
        clickPopupItem(screen.getString(R.string.action_delete));
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        // Deletion finishes off the test thread, so the count is awaited before the store and the
        // disk are checked.
        await(() -> list.getAdapter().getItemCount() == before);
        assertEquals(before, list.getAdapter().getItemCount());
        assertEquals(null, stored(app, url));
        // The cache file must go along with the record.
        assertFalse(cache.exists());
    }

    /** Job 9: the hosts whitelist, opened from this screen's menu, lists an entry added with its add button. */
    @Test
    public void whitelistEntryAddedWithTheAddButtonShowsAsARow() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdblockerSourceManagementActivity screen = Robolectric.buildActivity(AdblockerSourceManagementActivity.class,
                new Intent(app, AdblockerSourceManagementActivity.class)).setup().get();
        // The menu item only starts the whitelist screen; Robolectric records the intent without
        // launching it, so the test builds that screen from the captured intent.
        shadowOf(screen).clickMenuItem(R.id.action_manage_whitelist);
        HostsWhitelistManagement whitelist = Robolectric.buildActivity(HostsWhitelistManagement.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        View add = whitelist.findViewById(R.id.fab);
        // The add button may appear after a delay, so it is awaited before its size and icon are
        // checked.
        await(add::isShown);
        assertTrue(add.getHeight() > 0 && ((ImageView) add).getDrawable() != null);
        add.performClick();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        // The domain is typed into the dialog's input field before confirming.
        dialog.getInputEditText().setText("cdn.tracker.example.org");
        dialog.getActionButton(Sentiment.POSITIVE).performClick();

        RecyclerView list = whitelist.findViewById(R.id.list);
        // A one-slot array lets the lambda hand back the matching row view.
        View[] row = new View[1];
        await(() -> {
            // Only attached children are scanned, so the new entry must actually be laid out on
            // screen, not merely present in the adapter.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView domain = list.getChildAt(i).findViewById(R.id.domain);
                if ("cdn.tracker.example.org".contentEquals(domain.getText())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        assertNotNull(row[0]);
        assertTrue(row[0].isShown());
        // A height below the list's own shows the entry is sized as a row and not stretched over
        // the whole list.
        assertTrue(row[0].getHeight() > 0 && row[0].getHeight() < list.getHeight());
    }
}
