/*
 * Robolectric tests that start MainActivity from the package's launcher intent and drive its add
 * dialog, clipboard paste, batch dialog, list rows and scheduler menu the way a user would.
 * Downloads run against an HttpServer on the loopback address that answers Range requests.
 * Robolectric only records started services, so the test starts DownloadService itself from the
 * intent the screen recorded. waitFor keeps draining the main looper while background work
 * finishes, and stateOf reads the outcome from the DownloadDatabase singleton. Tests that need a
 * filled list insert their rows into the database before startLauncher, so the first list load
 * sees them.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;
import idm.clone.internet.download.manager.pro.R;

/**
 * The launcher as the program starts it (job 1); the add dialog (job 2): a pasted text without a
 * link and an empty link are refused with their messages, a pasted link is asked about, added and
 * downloaded by the service into the chosen folder; the batch dialog (job 3): a text without links
 * is refused, every distinct link of a text is added to the chosen folder and started together.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Resolves the launch intent the way the system does, so the test fails if the manifest's
     * launcher entry stops naming MainActivity. It then builds the activity with that intent and
     * runs it through its start.
     */
    private static MainActivity startLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage returns null when no activity is declared as the launcher, so
        // this check comes before the component is read.
        assertNotNull("the manifest names a launcher", launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start, postCreate and resume, and makes it
        // visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs whatever the start posted to the main thread, such as fragment transactions, so the
        // pager, tabs and drawer exist when the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsListTabsDrawerAndToolbar() {
        MainActivity activity = startLauncher();

        assertTrue(activity.toolbar.isShown());
        // At least one page is needed before the current item can be read as a fragment below.
        assertTrue(activity.pagerAdapter.getCount() > 0);
        // Each pager page must have exactly one tab, which shows the tab layout is attached to
        // this pager.
        assertEquals(activity.pagerAdapter.getCount(), activity.tabLayout.getTabCount());
        // The fragment is looked up by the pager's current item index, so the list page must match
        // the tab that is showing.
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        assertNotNull("the current tab shows a download list", page);
        assertNotNull(page.recyclerView);

        assertTrue(activity.navigationAdapter.getItemCount() > 0);
        // Opening without animation makes isDrawerOpen true at once, with no slide to run on the
        // looper.
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /**
     * Puts clipboardText on the system clipboard as plain text and presses the toolbar's paste
     * button. It returns whichever dialog was shown most recently, after asserting that it is on
     * screen, and the caller reads its views to see how the text was handled.
     */
    private static Dialog pasteAndOpen(MainActivity activity, String clipboardText) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", clipboardText));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        // The paste handler may post the dialog instead of showing it within the click, so the
        // looper is drained before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the add dialog opens", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void pastedTextWithoutLinkIsRefusedWithItsMessage() {
        MainActivity activity = startLauncher();
        // Plain words with no URL in them.
        Dialog dialog = pasteAndOpen(activity, "no link here");

        // The error view sits inside the dialog, so its visibility and text are read from the
        // dialog's own view tree.
        TextView error = dialog.findViewById(R.id.errorMessage);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The shown text is the error title and the message joined by a colon and a space. Both
        // are resolved from resources, so the check holds in the test's locale.
        assertEquals(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_invalid_url),
                error.getText().toString());
    }

    @Test
    public void addWithEmptyLinkIsRefusedWithItsMessage() throws InterruptedException {
        MainActivity activity = startLauncher();
        // The add-link button opens the add dialog with an empty link field, which the next
        // assertion confirms before the positive button is pressed.
        activity.findViewById(R.id.action_add_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView link = dialog.findViewById(R.id.link);
        assertEquals("", link.getText().toString());

        // Pressing the positive button with nothing in the field starts the link check.
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        TextView error = dialog.findViewById(R.id.errorMessage);
        // The link is checked once the background check task hands back to the main thread.
        for (int i = 0; i < 100 && error.getText().length() == 0; i++) {
            // Each round sleeps 50 ms so the background task can finish, then idles the looper to
            // run its result. With 100 rounds the wait ends after about 5 seconds even if no
            // message appears.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_link),
                error.getText().toString());
        // A refused link leaves the dialog up so the user can correct it.
        assertTrue("the dialog stays open", dialog.isShowing());
    }

    @Test
    public void pastedLinkFillsTheAddDialog() {
        MainActivity activity = startLauncher();
        // Nothing needs to listen on that port, because the test only reads the field the paste
        // filled.
        Dialog dialog = pasteAndOpen(activity, "http://127.0.0.1:8080/files/report.pdf");

        TextView link = dialog.findViewById(R.id.link);
        // The link is copied into the field exactly as pasted.
        assertEquals("http://127.0.0.1:8080/files/report.pdf", link.getText().toString());
    }

    /** A file served with Range support from 127.0.0.1. */
    private static HttpServer serve(byte[] data) throws Exception {
        // Port 0 lets the system pick a free port, which is read back later through getAddress. A
        // backlog of 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Without a Range header the whole body is sent with status 200.
            int start = 0;
            int end = data.length - 1;
            int code = 200;
            if (range != null && range.startsWith("bytes=")) {
                // The limit -1 keeps a trailing empty field, so an open-ended range such as
                // bytes=100- splits into "100" and "", and end stays at the last index. With
                // 300000 bytes this gives start 100, end 299999, a body of 299900 bytes, status
                // 206 and Content-Range bytes 100-299999/300000.
                String[] parts = range.substring(6).split("-", -1);
                start = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) end = Integer.parseInt(parts[1]);
                code = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            // Advertising byte ranges tells the client the link can be resumed.
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // The length passed here becomes Content-Length, so it must equal the number of bytes
            // written below.
            exchange.sendResponseHeaders(code, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, start, end - start + 1);
            } catch (Exception e) {
                exchange.close();
            }
        });
        // The server runs on its own threads, so the test thread can keep driving the activity
        // while it serves.
        server.start();
        return server;
    }

    /**
     * Polls done every 20 ms until it is true or millis have passed, idling the main looper each
     * round so results posted by background threads are delivered. On timeout it returns quietly,
     * so each caller asserts the condition itself afterwards.
     */
    private static void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pastedLinkAddedFromTheDialogIsDownloadedToTheChosenFolder() throws Exception {
        // The fixed seed makes the 300000 random bytes the same on every run. Random content makes
        // any misplaced chunk show up in the byte comparison.
        byte[] data = new byte[300_000];
        new Random(3).nextBytes(data);
        HttpServer server = serve(data);
        try {
            // The port is the one the system picked when the server was created.
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/report.bin";
            MainActivity activity = startLauncher();
            MaterialDialog dialog = (MaterialDialog) pasteAndOpen(activity, link);
            // The dialog asks the server about the link first (name, size, resumable).
            TextView size = dialog.findViewById(R.id.size);
            // The size field fills once the server has answered the link check, and up to 20
            // seconds are allowed for that.
            waitFor(() -> size.getText().length() > 0, 20000);

            File folder = new File(activity.getFilesDir(), "Downloads");
            // mkdirs returns false when the folder already exists, so an existing directory is
            // accepted as well.
            assertTrue(folder.mkdirs() || folder.isDirectory());
            TextView location = dialog.findViewById(R.id.location);
            // The file check below looks in this folder, so the download must be sent here through
            // the location field.
            location.setText(folder.getAbsolutePath());
            dialog.getActionButton(Sentiment.POSITIVE).performClick();

            Application app = RuntimeEnvironment.getApplication();
            // A one-element array lets the lambda store the intent it finds, since captured locals
            // must be effectively final.
            final Intent[] started = new Intent[1];
            waitFor(() -> {
                Intent next;
                // Drains every recorded service start and keeps the last one with ACTION_START, so
                // the other service intents the screen sent are passed over.
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    if (DownloadService.ACTION_START.equals(next.getAction())) started[0] = next;
                }
                return started[0] != null;
            }, 20000);
            assertNotNull("confirming starts the download service", started[0]);
            // Delivers the recorded intent to a real DownloadService with its binder registered,
            // because Robolectric does not run started services on its own.
            ServiceController<DownloadService> service = startService(app, started[0]);
            File file = new File(folder, "report.bin");
            // Reads the state from the database rather than from the list, and allows up to 20
            // seconds.
            waitFor(() -> stateOf(app, link) == DownloadInfo.STATE_FINISHED, 20000);
            assertEquals("the list holds the download as finished", DownloadInfo.STATE_FINISHED, stateOf(app, link));
            // The saved file must equal the served bytes exactly, which shows every part was
            // written at its offset.
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
            // The service is stopped here, before the server is stopped in the finally block.
            service.destroy();
        } finally {
            // Stops the server with no delay. This runs even when an assertion fails, so the port
            // is always released.
            server.stop(0);
        }
    }

    /** The stored state of the download of that link, -1 when the list has none. */
    private static int stateOf(Application app, String link) {
        // Scans every stored download and returns the state of the first whose URL equals link
        // exactly, so a query string is part of the match.
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            if (link.equals(info.getUrl())) return info.getStateCode();
        }
        return -1;
    }

    @Test
    public void batchDialogRefusesTextWithoutLinks() {
        MainActivity activity = startLauncher();
        // Opens the batch dialog through its navigation key, as a drawer row would, with the
        // remaining arguments left at 0 and false.
        activity.selectNavigationItem("nav_batch_download_selection", 0, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView links = dialog.findViewById(R.id.batch_links);
        links.setText("nothing to fetch here");
        // One idle after pressing is enough for the refusal to show, as the assertions below
        // expect.
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The error is set on the text field itself. If no error is set, String.valueOf turns it
        // into the word null, which fails the comparison with a readable message.
        assertEquals(activity.getString(R.string.no_link_found), String.valueOf(links.getError()));
        assertTrue("the dialog stays open", dialog.isShowing());
        // The dialog is still open, so busyFlag stays set; the next test shows it cleared once a
        // batch is taken.
        assertTrue("the list stays busy while the dialog is up", activity.busyFlag.get());
    }

    @Test
    public void batchDialogAddsAndStartsEveryLinkOfTheText() throws Exception {
        // Only the stored rows and the start intent are checked here, so the file's content does
        // not matter and zeros are served.
        byte[] data = new byte[1000];
        HttpServer server = serve(data);
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/report.bin";
            MainActivity activity = startLauncher();
            activity.selectNavigationItem("nav_batch_download_selection", 0, false, false);
            shadowOf(Looper.getMainLooper()).idle();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            File folder = new File(activity.getFilesDir(), "Batch");
            assertTrue(folder.mkdirs() || folder.isDirectory());
            ((TextView) dialog.findViewById(R.id.batch_links)).setText("first " + base + "?a=1\nsecond " + base + "?a=2 and again " + base + "?a=1");
            ((TextView) dialog.findViewById(R.id.batch_folder)).setText(folder.getAbsolutePath());
            // The text holds three links within prose, two of them the same ?a=1 URL, so two
            // distinct downloads are expected.
            dialog.getActionButton(Sentiment.POSITIVE).performClick();

            Application app = RuntimeEnvironment.getApplication();
            final Intent[] started = new Intent[1];
            waitFor(() -> {
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    // Only a start intent that carries EXTRA_INFO_LIST counts, which picks out the
                    // batch's single start of all its downloads.
                    if (DownloadService.ACTION_START.equals(next.getAction()) && next.hasExtra(DownloadService.EXTRA_INFO_LIST)) started[0] = next;
                }
                return started[0] != null;
            }, 20000);
            assertNotNull("the batch starts its downloads together", started[0]);
            // There is one tag per distinct link, and the repeated ?a=1 link does not get a second
            // tag.
            assertEquals(2, started[0].getStringArrayListExtra(DownloadService.EXTRA_TAGS).size());
            assertTrue(stateOf(app, base + "?a=1") != -1);
            assertTrue(stateOf(app, base + "?a=2") != -1);
            int stored = 0;
            for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
                // Both stored links share the base prefix and differ only in their query, so the
                // prefix test catches each of them and nothing stored by other tests.
                if (info.getUrl().startsWith(base)) {
                    stored++;
                    // Each download goes to the folder typed into the batch dialog.
                    assertEquals(folder.getAbsolutePath(), info.getFolder());
                }
            }
            assertEquals("a link given twice is added once", 2, stored);
            // Once the batch is taken, the dialog closes and busyFlag is cleared.
            assertFalse(dialog.isShowing());
            assertFalse(activity.busyFlag.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void listShowsAStoredDownload() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Stored");
        // The folder is created so the stored row points at a real directory.
        folder.mkdirs();
        DownloadInfo paused = new DownloadInfo();
        paused.setTag("stored-paused");
        // Port 1 on the loopback address has no server, but the row only has to be listed, not
        // fetched.
        paused.setUrl("http://127.0.0.1:1/paused.iso").setFileName("paused.iso").setFolder(folder.getAbsolutePath());
        // The row is written to the database before the activity starts, so the first list load
        // finds it.
        DownloadDatabase.getInstance(app).insert(paused);
        // A returning user: the language was chosen before, so the start loads the list at once.
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");

        MainActivity activity = startLauncher();
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        // The list loads in the background, so this waits up to 10 seconds for the adapter to show
        // exactly one row.
        waitFor(() -> page.recyclerView.getAdapter() != null && page.recyclerView.getAdapter().getItemCount() == 1, 10000);
        assertEquals(1, page.recyclerView.getAdapter().getItemCount());
        // RecyclerView creates and binds row views only during layout, so it is measured and laid
        // out at a phone-sized 1080 by 1920 before a view holder is looked up.
        page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.recyclerView.layout(0, 0, 1080, 1920);
        MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder row =
                (MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder) page.recyclerView.findViewHolderForAdapterPosition(0);
        assertNotNull(row);
        // startsWith is used because the name view may show more text after the file name.
        assertTrue(row.nameView.getText().toString().startsWith("paused.iso"));
    }

    @Test
    public void rowMenuDeleteRemovesTheDownloadFromTheList() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Stored");
        folder.mkdirs();
        DownloadInfo paused = new DownloadInfo();
        paused.setTag("to-delete");
        paused.setUrl("http://127.0.0.1:1/old.iso").setFileName("old.iso").setFolder(folder.getAbsolutePath());
        // Inserted before the launch so the list opens with this single row.
        DownloadDatabase.getInstance(app).insert(paused);
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");

        MainActivity activity = startLauncher();
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        waitFor(() -> page.recyclerView.getAdapter() != null && page.recyclerView.getAdapter().getItemCount() == 1, 10000);
        page.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        page.recyclerView.layout(0, 0, 1080, 1920);
        // The row is needed only for its more button, which anchors the popup menu.
        MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder row =
                (MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder) page.recyclerView.findViewHolderForAdapterPosition(0);
        // The row's menu (an androidx PopupMenu) hands its item to the list's menu handler.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, row.moreView);
        // Inflating the row's menu into the popup gives a real MenuItem with the remove id to hand
        // to the fragment.
        menu.getMenuInflater().inflate(R.menu.menu_download_row, menu.getMenu());
        // Calls the handler directly with the adapter's first item and the remove item, as the
        // popup's click listener would.
        page.onDownloadMenuItem(page.adapter.getItem(0), menu.getMenu().findItem(R.id.action_remove));
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // The confirmation's positive button is labelled with the delete string.
        assertEquals(activity.getString(R.string.action_delete), confirm.getActionButton(Sentiment.POSITIVE).getText().toString());
        confirm.getActionButton(Sentiment.POSITIVE).performClick();
        // The delete runs behind a "please wait" dialog, dismissed when the whole job is done.
        Dialog working = ShadowDialog.getLatestDialog();
        // A new dialog, different from the confirmation, is now on screen.
        assertTrue(working != confirm && working.isShowing());

        // What the screen hands to the download service runs there; the service ends with the job, or the next
        // test's screen would bind to it each second, get no binder and show "Some error occurred".
        java.util.List<ServiceController<DownloadService>> services = new java.util.ArrayList<>();
        waitFor(() -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                // Every intent except the app-started notice gets its own DownloadService, created
                // and started with that intent. The controllers are kept in a list so each can be
                // destroyed afterwards.
                if (next.getAction() != null && !next.getAction().endsWith("action_main_app_started")) {
                    services.add(Robolectric.buildService(DownloadService.class, next).create().startCommand(0, 1));
                }
            }
            // Done when the working dialog has closed and no stored row has the deleted URL.
            return !working.isShowing() && stateOf(app, "http://127.0.0.1:1/old.iso") == -1;
        }, 10000);
        for (ServiceController<DownloadService> service : services) service.destroy();
        assertFalse("the delete has finished", working.isShowing());
        assertEquals("the download is gone from the stored list", -1, stateOf(app, "http://127.0.0.1:1/old.iso"));
    }

    @Test
    public void pastedTextWithSeveralLinksIsListedAndTheChosenOnesImported() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
        MainActivity activity = startLauncher();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Two links separated by a newline make the paste open the list of links instead of the
        // single add dialog.
        clipboard.setPrimaryClip(ClipData.newPlainText("links", "http://127.0.0.1:1/first.bin\nhttp://127.0.0.1:1/second.bin"));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        // The links are checked against the stored ones in the background, then listed.
        android.widget.ListView list = null;
        Dialog latest = null;
        // The list dialog gets a 10 second deadline to appear.
        long opened = System.currentTimeMillis() + 10000;
        while (list == null && System.currentTimeMillis() < opened) {
            shadowOf(Looper.getMainLooper()).idle();
            latest = ShadowDialog.getLatestDialog();
            // A dialog without urlList, such as a working dialog, is skipped until the list dialog
            // is the latest one.
            list = latest == null ? null : latest.findViewById(R.id.urlList);
            if (list == null) Thread.sleep(20);
        }
        assertNotNull("the links are listed", list);
        // There is one entry per pasted link.
        assertEquals(2, list.getAdapter().getCount());
        MaterialDialog dialog = (MaterialDialog) latest;
        File folder = new File(app.getFilesDir(), "Imported");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        ((TextView) dialog.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        // Both links chosen, added without asking the server, and not started (Import).
        dialog.findViewById(R.id.cbSelectAll).performClick();
        ((android.widget.CheckBox) dialog.findViewById(R.id.cbSkipServerConnection)).setChecked(true);
        // The neutral button reads Import, the action that adds the chosen links without starting
        // them.
        assertEquals(activity.getString(R.string.action_import), dialog.getActionButton(Sentiment.NEUTRAL).getText().toString());
        dialog.getActionButton(Sentiment.NEUTRAL).performClick();

        // Both rows must be stored before their folders are checked, and up to 10 seconds are
        // allowed.
        waitFor(() -> stateOf(app, "http://127.0.0.1:1/first.bin") != -1 && stateOf(app, "http://127.0.0.1:1/second.bin") != -1, 10000);
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            // Only this test's two URLs are checked. Each must lie in the chosen folder or below
            // it, since startsWith also accepts a subfolder.
            if (info.getUrl().startsWith("http://127.0.0.1:1/") && info.getUrl().endsWith(".bin")
                    && (info.getUrl().contains("first") || info.getUrl().contains("second"))) {
                assertTrue(info.getFolder(), info.getFolder().startsWith(folder.getAbsolutePath()));
            }
        }
        assertTrue("stored", stateOf(app, "http://127.0.0.1:1/first.bin") != -1);
        assertTrue("stored", stateOf(app, "http://127.0.0.1:1/second.bin") != -1);
    }

    @Test
    public void rowMenuSchedulerMarksTheStoredDownloadAndAlarmAccessIsReported() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Stored");
        folder.mkdirs();
        DownloadInfo paused = new DownloadInfo();
        paused.setTag("to-schedule");
        paused.setUrl("http://127.0.0.1:1/later.iso").setFileName("later.iso").setFolder(folder.getAbsolutePath());
        DownloadDatabase.getInstance(app).insert(paused);
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");

        MainActivity activity = startLauncher();
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        waitFor(() -> page.recyclerView.getAdapter() != null && page.recyclerView.getAdapter().getItemCount() == 1, 10000);
        // The popup is anchored on the list itself, because only its inflated menu items are used.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, page.recyclerView);
        menu.getMenuInflater().inflate(R.menu.menu_download_row, menu.getMenu());
        DownloadInfo row = page.adapter.getItem(0);
        // Adding to the scheduler marks both the in-memory row and the stored record, and both are
        // checked after one idle.
        page.onDownloadMenuItem(row, menu.getMenu().findItem(R.id.action_add_scheduler));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the row is marked", row.isScheduled());
        assertTrue("the stored record is in the scheduler", DownloadDatabase.getInstance(app).findInfo("to-schedule").isScheduled());
        // Removing from the scheduler is checked in the database only.
        page.onDownloadMenuItem(row, menu.getMenu().findItem(R.id.action_remove_scheduler));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the stored record left the scheduler", DownloadDatabase.getInstance(app).findInfo("to-schedule").isScheduled());

        // Back from the system's exact-alarm screen (request 154): still refused, the user is told so.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The result arrives while exact alarms are still refused, so the toast reports the
        // denial.
        activity.onActivityResult(154, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.permission_denied), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The shadow alarm manager now allows exact alarms, so the same request code tells the
        // user the scheduler can be set.
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true);
        activity.onActivityResult(154, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.you_can_set_the_scheduler_now), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
