/*
 * Robolectric tests that drive MainActivity's main screen as a user does, through the toolbar
 * menu, the drawer, the add dialogs and each list row's button and menu. They run against an
 * HttpServer that setUp starts on the loopback address for each test. It serves the byte arrays in
 * files under /files/, answers Range requests and records them in ranges, and can be slowed
 * through slow or made to fail a first request through failOnce. Helpers paste a link and press a
 * dialog button, then waitFor hands every recorded service intent to the one DownloadService held
 * in service and idles the main looper. Results are read from DownloadDatabase and the list's
 * adapter.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.TaskExecutor;
import app.download.Transfer;
import app.download.TriState;
import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.MainActivity.DownloadListFragment.DownloadAdapter.DownloadViewHolder;

/**
 * The main screen as a user drives it: the toolbar's overflow menu, the drawer, and the list's
 * rows with their buttons and menus, for downloads added through the paste button and fetched
 * from a server on 127.0.0.1 (with Range support).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

    /**
     * A new server per test, started in setUp and stopped at the end of tearDown.
     */
    private HttpServer server;
    /**
     * Maps a path under /files/ to the bytes served for it. It is a concurrent map because server
     * threads read it while the test adds, moves and removes entries.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set, the server sends slowly, so a download can be caught running. */
    private final AtomicBoolean slow = new AtomicBoolean(false);
    /**
     * Every Range header the server received, in arrival order. The list is synchronized because
     * server threads append to it while the test clears and reads it.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /** Files whose first request the server answers with 500 Internal Server Error. */
    private final java.util.Set<String> failOnce = ConcurrentHashMap.newKeySet();
    /**
     * The URL prefix for served files, ending in /files/, so base plus a name is the exact link
     * stored for a download.
     */
    private String base;
    /**
     * The single DownloadService that runService creates on the first service intent and reuses
     * after that. It is null until then and destroyed in tearDown.
     */
    private ServiceController<DownloadService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Each test gets the application Robolectric set up for it, so the field is refreshed here
        // rather than initialised once.
        app = RuntimeEnvironment.getApplication();
        // As on a device for an app that targets Android 7 or later: a file:// Uri handed to another app
        // throws. (Robolectric's startActivity doesn't apply it, so the tests check the Uri's scheme too.)
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        // A phone whose user granted the storage permission: the start asks for nothing.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Port 0 lets the system pick a free port, which base reads back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/", exchange -> {
            // The name is everything after /files/, so it can contain a subpath such as
            // mirror/movie.bin.
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            byte[] data = files.get(name);
            // An unknown name gets 404. A name in failOnce gets 500 once, because remove returns
            // true only the first time, so the following request is served normally.
            if (data == null || failOnce.remove(name)) {
                // A length of -1 sends the status with no body.
                exchange.sendResponseHeaders(data == null ? 404 : 500, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = data.length - 1;
            int code = 200;
            if (range != null && range.startsWith("bytes=")) {
                // Only ranged requests are recorded, which is what the resume tests compare
                // against the stored part offsets.
                ranges.add(range);
                // The limit -1 keeps a trailing empty field, so an open-ended bytes=N- leaves end
                // at the last index. With 20000 bytes, bytes=0- serves 0 to 19999 with status 206
                // and Content-Range bytes 0-19999/20000.
                String[] parts = range.substring(6).split("-", -1);
                start = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) end = Integer.parseInt(parts[1]);
                code = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("Content-Type", mimeOf(name));
            // The length given here becomes Content-Length, so it equals the bytes the loop below
            // writes.
            exchange.sendResponseHeaders(code, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes in 4096-byte chunks, and while slow is set it sleeps 40 ms after each
                // chunk. A 2000000-byte file is then 489 chunks, about 19.6 seconds over one
                // connection, long enough to catch it running and pause it.
                for (int p = start; p <= end; p += 4096) {
                    // The last chunk is cut to what is left. For a range ending at 9999 and a
                    // chunk starting at 8192, min(4096, 1808) writes 1808 bytes.
                    out.write(data, p, Math.min(4096, end + 1 - p));
                    if (slow.get()) Thread.sleep(40);
                }
            } catch (Exception e) {
                // A write that fails, for example because a paused download dropped its
                // connection, only closes the exchange.
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        // A returning user: the language was chosen before, so the start loads the list at once.
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
    }

    @After
    public void tearDown() throws InterruptedException {
        // Clears slow first, so chunks still being written by server threads finish quickly.
        slow.set(false);
        if (service != null) service.destroy();
        // The work the test started ends within it: a result posted later would run in the next test's setup, before its app exists.
        // Quiet over several checks: a task that idle() has just started (the list load after the service stops) is not active until its thread runs it.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TaskExecutor.getInstance().getExecutor();
        // Loops for at most 10 seconds, checking every 20 ms. It ends once five checks in a row
        // find no active executor task, an idle main looper and no transfers left in the service,
        // and any busy check resets the count to zero.
        for (long end = System.currentTimeMillis() + 10000, quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            quiet = tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && (service == null || service.get().transfers.isEmpty()) ? quiet + 1 : 0;
        }
        // The server stops only after the work is quiet, so no running download loses its
        // connection part way.
        server.stop(0);
    }

    /**
     * Picks the Content-Type from the extension. Later tests assert the opened or shared intent's
     * type, such as application/pdf and application/zip, so these values are what they expect.
     */
    private static String mimeOf(String name) {
        if (name.endsWith(".mp4")) return "video/mp4";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private byte[] serve(String name, int size) {
        byte[] data = new byte[size];
        // Seeding with the name's hash gives the same bytes for the same name. The array is
        // returned so the test can compare the saved file against it.
        new Random(name.hashCode()).nextBytes(data);
        files.put(name, data);
        return data;
    }

    private File folder(String name) {
        File folder = new File(app.getFilesDir(), name);
        // mkdirs returns false for a folder that already exists, so an existing directory is
        // accepted as well.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        return folder;
    }

    /**
     * Unlike a plain setup, this also waits up to 10 seconds until the current page's fragment and
     * its adapter exist, which every list helper below needs.
     */
    private MainActivity startLauncher() throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        waitFor(() -> page(activity) != null && page(activity).adapter != null, 10000);
        return activity;
    }

    private static MainActivity.DownloadListFragment page(MainActivity activity) {
        // The fragment of the pager's current tab, or null while the pager has not created it.
        return activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the download service with intent; the screens' bindService gets its binder, as on a phone. */
    static ServiceController<DownloadService> startService(Application app, Intent intent) {
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent);
        // Registers the instance's binder for bindService on the DownloadService component, so a
        // screen that binds gets the same object that receives the start commands.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(intent));
        // Creates the service and then delivers the intent with startCommand, flags 0 and start id
        // 1.
        return service.create().startCommand(0, 1);
    }

    /** What the screen asks of the download service runs in one service, bound as the system binds it. */
    static ServiceController<DownloadService> runService(Application app, ServiceController<DownloadService> service) {
        Intent next;
        // Drains every service start the application recorded since the last call.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Skips intents not aimed at DownloadService by class name, including those with no
            // component.
            if (next.getComponent() == null || !DownloadService.class.getName().equals(next.getComponent().getClassName())) continue;
            // The first intent creates the service. Later ones reach the same instance through
            // withIntent and startCommand, as a running service receives further starts.
            if (service == null) service = startService(app, next);
            else service.withIntent(next).startCommand(0, 1);
        }
        // Returns the controller, which may have just been created, so callers store it back into
        // the field.
        return service;
    }

    /**
     * Like a plain poll, except that each 20 ms round also runs the service intents the screen
     * sent. A download started from any dialog therefore progresses during any wait. On timeout it
     * returns quietly, so callers assert afterwards.
     */
    private void waitFor(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            service = runService(app, service);
            idle();
        }
    }

    /** Copies the link, taps the paste button, waits for the server's answer and sets folder: the add dialog, ready for Add or Start. */
    private MaterialDialog paste(MainActivity activity, String name, File folder) throws InterruptedException {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The link is base plus name, the same string that stored matches against.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", base + name));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView size = dialog.findViewById(R.id.size);
        TextView error = dialog.findViewById(R.id.errorMessage);
        // Waits for either the size, filled once the server answered, or a visible error, as when
        // the first check met a 500. Up to 20 seconds are allowed.
        waitFor(() -> size.getText().length() > 0 || error.getVisibility() == View.VISIBLE, 20000);
        ((TextView) dialog.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        return dialog;
    }

    /** Pastes the link and starts it (the dialog's Start) in folder. */
    private void addByPaste(MainActivity activity, String name, File folder) throws InterruptedException {
        // The positive button is Start, so the download begins at once.
        paste(activity, name, folder).getActionButton(Sentiment.POSITIVE).performClick();
        // Returns once the download is stored, which can be before it finishes.
        waitFor(() -> stored(name) != null, 20000);
    }

    private void addAndFinish(MainActivity activity, String name, File folder) throws InterruptedException {
        addByPaste(activity, name, folder);
        // The list settles once it shows every stored download: a load that reads the downloads while another rebuilds them shows only a part.
        waitFor(() -> stateOf(name) == DownloadInfo.STATE_FINISHED && position(activity, name) >= 0
                && names(activity).size() == DownloadDatabase.getInstance(app).getAllDownloads().size(), 20000);
        // Fails with the file name as the message if the download has not finished within the
        // wait.
        assertEquals(name, DownloadInfo.STATE_FINISHED, stateOf(name));
    }

    private DownloadInfo stored(String name) {
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            // Matches the whole URL, so a link whose path changed, such as mirror/movie.bin, is a
            // different row.
            if ((base + name).equals(info.getUrl())) return info;
        }
        return null;
    }

    private int stateOf(String name) {
        DownloadInfo info = stored(name);
        // A missing row gives -1, which no real state uses in these tests.
        return info == null ? -1 : info.getStateCode();
    }

    /**
     * Finds the row by file name, not URL. This is why mirror/movie.bin is checked through stored
     * while the list still shows movie.bin. Returns -1 when the list lacks it.
     */
    private static int position(MainActivity activity, String name) {
        MainActivity.DownloadListFragment.DownloadAdapter adapter = page(activity).adapter;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItem(i).getFileName())) return i;
        }
        return -1;
    }

    /** The list shows the download running. */
    private static boolean running(MainActivity activity, String name) {
        int position = position(activity, name);
        // The position is checked before getItem is called with it. The state comes from the
        // adapter's item, so this reflects what the list shows rather than the database.
        return position >= 0 && page(activity).adapter.getItem(position).getStateCode() == 104;
    }

    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        MainActivity.DownloadListFragment.DownloadAdapter adapter = page(activity).adapter;
        // Builds the file names in adapter order, so a sort test can compare the result with an
        // expected sequence.
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getItem(i).getFileName());
        return names;
    }

    private static void layout(View view) {
        // A fixed 1080 by 4000 measure and layout makes the list create a child for every row in
        // these tests, whose lists stay short.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The row of that download as the list shows it. */
    static DownloadViewHolder row(MainActivity activity, String name) {
        RecyclerView list = page(activity).recyclerView;
        // The list is laid out first, since view holders exist only after layout.
        layout(list);
        // With position -1, findViewHolderForAdapterPosition returns null, so a missing row shows
        // up as a null-pointer failure in the caller.
        return (DownloadViewHolder) list.findViewHolderForAdapterPosition(position(activity, name));
    }

    /** Opens the row's menu with its button and picks the item. */
    private static void pickRowMenu(MainActivity activity, String name, int itemId) {
        // Clicking the row's more button shows the menu in a popup window, and the shadow
        // application records it as the latest popup.
        row(activity, name).moreView.performClick();
        idle();
        ListView list = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // The popup's list is laid out so getChildAt gives a view for each item's index.
        layout(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than title, so the check does not depend on the
            // locale.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // When no item matches, the available titles are joined into the failure message.
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(((MenuItem) list.getAdapter().getItem(i)).getTitle()).append(", ");
        throw new AssertionError("the row menu has no such item: " + all);
    }

    public static ListView findList(View view) {
        // A depth-first search that returns the first ListView found in the tree, or null when
        // there is none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void pickMenu(MainActivity activity, int itemId) {
        // Hands the activity the real menu item for that id and asserts the activity reports it
        // handled.
        assertTrue(activity.onOptionsItemSelected(MainActivity.findMenuItem(activity, itemId)));
        idle();
    }

    private static String nextStartedActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The start may be recorded on the activity's shadow or on the application's, so both are
        // checked in that order. Each call consumes the intent it returns.
        if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** Job 1: the overflow menu sorts the list and pauses and starts every download through the service. */
    @Test
    public void menuSortsTheListAndPausesAndStartsAll() throws Exception {
        // 60000-byte files finish quickly, while the 2000000-byte one can be caught running once
        // slow is set.
        serve("alpha.zip", 60_000);
        serve("beta.zip", 60_000);
        byte[] large = serve("large.bin", 2_000_000);
        MainActivity activity = startLauncher();
        File folder = folder("Sorted");
        addAndFinish(activity, "alpha.zip", folder);
        addAndFinish(activity, "beta.zip", folder);

        // Ascending name order puts alpha before beta, whatever order they were added in.
        pickMenu(activity, R.id.name_asc);
        assertEquals(List.of("alpha.zip", "beta.zip"), names(activity));
        pickMenu(activity, R.id.name_desc);
        assertEquals(List.of("beta.zip", "alpha.zip"), names(activity));
        // The chosen sort stays checked in the menu.
        assertTrue(MainActivity.findMenuItem(activity, R.id.name_desc).isChecked());

        // Slowing the server keeps large.bin running long enough for Pause all to catch it.
        slow.set(true);
        addByPaste(activity, "large.bin", folder);
        waitFor(() -> running(activity, "large.bin"), 20000);
        pickMenu(activity, R.id.action_pause_all);
        // The row shows it paused (the service has ended the run) before the user starts all again.
        waitFor(() -> stateOf("large.bin") == DownloadInfo.STATE_PAUSED
                && page(activity).adapter.getItem(position(activity, "large.bin")).getStateCode() == DownloadInfo.STATE_PAUSED, 20000);
        // The pause is stored in the database, not only shown in the row.
        assertEquals(DownloadInfo.STATE_PAUSED, stateOf("large.bin"));

        // Full speed again so Start all can finish the remaining bytes within the wait.
        slow.set(false);
        pickMenu(activity, R.id.action_start_all);
        waitFor(() -> stateOf("large.bin") == DownloadInfo.STATE_FINISHED, 20000);
        assertEquals(DownloadInfo.STATE_FINISHED, stateOf("large.bin"));
        // The whole file must match after the pause and resume, which shows the resumed parts were
        // written at their offsets.
        assertArrayEquals(large, Files.readAllBytes(new File(folder, "large.bin").toPath()));
    }

    /** Job 1: the overflow menu's other items open what they name. */
    @Test
    public void menuItemsOpenTheirScreensAndDialogs() throws Exception {
        MainActivity activity = startLauncher();
        pickMenu(activity, R.id.action_batch_download);
        // The batch dialog is recognised by its batch_links field.
        assertNotNull("the batch dialog opens", ShadowDialog.getLatestDialog().findViewById(R.id.batch_links));
        // Dismissed so the next dialog check sees a new latest dialog.
        ShadowDialog.getLatestDialog().dismiss();

        pickMenu(activity, R.id.action_grabber);
        // nextStartedActivity consumes each start, so every check sees only the activity its own
        // menu item opened.
        assertEquals(acr.browser.lightning.activity.GrabberActivity.class.getName(), nextStartedActivity(activity));
        pickMenu(activity, R.id.action_manage_adblocker);
        assertEquals(acr.browser.lightning.activity.AdblockerSourceManagementActivity.class.getName(), nextStartedActivity(activity));
        pickMenu(activity, R.id.action_website_limit);
        assertEquals(WebsiteDownloadLimit.class.getName(), nextStartedActivity(activity));
        pickMenu(activity, R.id.action_export_settings);
        assertTrue("the export dialog opens", ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 1: Storage info lists the storages, each row with its free share and path. */
    @Test
    public void storageInfoListsTheStorages() throws Exception {
        MainActivity activity = startLauncher();
        pickMenu(activity, R.id.action_storage_info);
        // (A "Working" dialog shows while the storages are read.)
        waitFor(() -> ((AppDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10000);
        // The latest dialog is by now the storage list, since the wait ended when its list view
        // appeared.
        ListView list = ((AppDialog) ShadowDialog.getLatestDialog()).getListView();
        // Layout creates the rows, so the first child's title can be read.
        layout(list);
        assertTrue(list.getChildCount() > 0);
        TextView title = list.getChildAt(0).findViewById(R.id.title);
        // The first storage row's title includes the localised word for free space.
        assertTrue(title.getText().toString(), title.getText().toString().contains(activity.getString(R.string.free)));
    }

    /** Job 4: Export links writes the finished downloads' links, with their file names, to the folder picked. */
    @Test
    public void exportLinksWritesTheLinksToTheFolderPicked() throws Exception {
        serve("one.pdf", 20_000);
        serve("two.pdf", 20_000);
        MainActivity activity = startLauncher();
        File folder = folder("Exported");
        addAndFinish(activity, "one.pdf", folder);
        addAndFinish(activity, "two.pdf", folder);

        // Options 0 and 3 are ticked. Each line written is the link and its file name separated by
        // a tab, and a set is compared so the line order does not matter.
        assertEquals(new java.util.HashSet<>(List.of(base + "one.pdf\tone.pdf", base + "two.pdf\ttwo.pdf")), exportLinks(activity, folder, 0, 3));
    }

    /** Export links with the options ticked, into the folder picked; the lines of the file written. */
    private java.util.Set<String> exportLinks(MainActivity activity, File folder, int... ticked) throws Exception {
        pickMenu(activity, R.id.action_export_links);
        AppDialog options = (AppDialog) ShadowDialog.getLatestDialog();
        // Clicking a row of the options list ticks it, and the ids passed are the indices.
        for (int i : ticked) options.getListView().performItemClick(null, i, i);
        options.getActionButton(Sentiment.POSITIVE).performClick();
        // Export links starts the folder picker for a result, and its intent is read back here.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderPicker.class.getName(), picker.getComponent().getClassName());
        // Answers as the picker would: the chosen path in result, with the picker's own
        // extra_return_object echoed back so the screen can tell which request this is.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", folder.getAbsolutePath())
                .putExtra("extra_return_object", picker.getSerializableExtra("extra_return_object")));
        // The file is written behind a "please wait" dialog, closed once it is done.
        Dialog working = ShadowDialog.getLatestDialog();
        waitFor(() -> !working.isShowing(), 10000);
        // Files whose names start with 1DM_export- are what the export writes, and exactly one is
        // expected in the folder.
        File[] exported = folder.listFiles((dir, n) -> n.startsWith("1DM_export-"));
        assertEquals(1, exported.length);
        return new java.util.HashSet<>(Files.readAllLines(exported[0].toPath()));
    }

    /** Job 4: Export links with "All" ticked writes every download's link: completed, errored and queued. */
    @Test
    public void exportLinksAllWritesEveryLink() throws Exception {
        serve("done.pdf", 20_000);
        serve("later.zip", 20_000);
        serve("later2.zip", 20_000);
        MainActivity activity = startLauncher();
        File folder = folder("ExportedAll");
        addAndFinish(activity, "done.pdf", folder);
        // gone.zip is not in files, so the server answers its requests with 404.
        addByPaste(activity, "gone.zip", folder);
        // Waits for the state code that the next assertion names as a failed download.
        waitFor(() -> stateOf("gone.zip") == 108, 20000);
        assertEquals("a link the server lacks fails", 108, stateOf("gone.zip"));
        // Neutral is Import, which stores both links without starting them.
        pasteLinks(activity, folder, Sentiment.NEUTRAL, "later.zip", "later2.zip");
        waitFor(() -> position(activity, "later.zip") >= 0 && position(activity, "later2.zip") >= 0, 10000);

        // Option 4 is ticked, and then each line is the bare link with no tab and name. All four
        // are expected, including the failed one and both queued ones.
        assertEquals(new java.util.HashSet<>(List.of(base + "done.pdf", base + "gone.zip", base + "later.zip", base + "later2.zip")),
                exportLinks(activity, folder, 4));
    }

    /** Job 2: a pasted link whose first check gets 500 shows the error and the link's file name; Add downloads it. */
    @Test
    public void linkWhoseFirstCheckFailsIsNamedFromTheLinkAndDownloaded() throws Exception {
        byte[] data = serve("late.zip", 30_000);
        // The link check, which is the first request, gets 500, and every later request for
        // late.zip is served.
        failOnce.add("late.zip");
        MainActivity activity = startLauncher();
        File folder = folder("Late");
        addByPaste(activity, "late.zip", folder);
        // failOnce being empty shows the 500 was actually sent.
        assertTrue("the first check met the 500", failOnce.isEmpty());
        waitFor(() -> stateOf("late.zip") == DownloadInfo.STATE_FINISHED, 20000);
        // With no answer from the server, the stored file name still comes from the link's last
        // path segment.
        assertEquals("late.zip", stored("late.zip").getFileName());
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "late.zip").toPath()));
    }

    /** Job 2: the folder picked through Change download location takes the next download. */
    @Test
    public void changedDownloadLocationTakesTheNextDownload() throws Exception {
        byte[] data = serve("next.zip", 20_000);
        MainActivity activity = startLauncher();
        pickMenu(activity, R.id.action_change_download_location);
        // The folder picker is started for a result with a path extra, where the test creates a
        // Picked folder to choose.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picked = new File(pick.getStringExtra("path"), "Picked");
        assertTrue(picked.mkdirs());
        // Runs the real FolderPicker with the intent the screen sent, instead of faking its
        // answer.
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, pick).setup().get();
        ListView entries = findList(picker.getWindow().getDecorView());
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries end with a slash, and clicking Picked/ enters that folder.
            if ("Picked/".equals(entries.getAdapter().getItem(i))) entries.performItemClick(null, i, i);
        }
        ViewGroup column = (ViewGroup) entries.getParent();
        // Presses the last child of the column that holds the list, which is the control this test
        // uses to confirm the pick.
        column.getChildAt(column.getChildCount() - 1).performClick();
        // Forwards the picker's own result code and data to MainActivity, as the system would on
        // return.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The folder check the pick sends, run as Android would: it makes the folder's category folders.
        Intent check = null;
        // Waits up to 10 seconds for the service intent carrying create_folders, skipping any
        // other started service.
        for (long end = System.currentTimeMillis() + 10000; check == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && next.getBooleanExtra("create_folders", false)) check = next;
        }
        // Runs CheckAppVersion's handler directly on the test thread with that intent.
        Robolectric.buildService(CheckAppVersion.class, check).create().get().onHandleIntent(check);

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", base + "next.zip"));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> ((TextView) dialog.findViewById(R.id.size)).getText().length() > 0, 20000);
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        waitFor(() -> stateOf("next.zip") == DownloadInfo.STATE_FINISHED, 20000);
        // The file must lie under Picked, in it or in one of its subfolders, as the trailing slash
        // in the prefix requires.
        assertTrue(fileOf("next.zip").getPath(), fileOf("next.zip").getPath().startsWith(picked.getPath() + "/"));
        assertArrayEquals(data, Files.readAllBytes(fileOf("next.zip").toPath()));
    }

    /** Job 2: a running download's progress shows in the list, polled from the service each second, with no exception. */
    @Test
    public void runningDownloadsProgressShowsInTheList() throws Exception {
        serve("long.bin", 2_000_000);
        MainActivity activity = startLauncher();
        // System.err is captured because an exception thrown on a background thread is logged
        // there instead of failing the test.
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log, true));
        try {
            slow.set(true);
            addByPaste(activity, "long.bin", folder("Polled"));
            // Time goes by on the main thread, and the screen lays out its frames, as on a phone.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                    && !(running(activity, "long.bin") && page(activity).adapter.getItem(position(activity, "long.bin")).getFinished() > 400_000); Thread.sleep(20)) {
                // Service intents are run each round too, since this loop does not use waitFor.
                service = runService(app, service);
                layout(activity.getWindow().getDecorView());
                // idleFor moves the looper's clock forward by 50 ms, so delayed posts such as the
                // once-a-second poll run as time passes.
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            }
        } finally {
            // Restored in finally, so a failing loop does not leave later tests writing into the
            // buffer.
            System.setErr(err);
        }
        // The size text is printed in the failure message, and it must not start with 0 B while
        // the download runs.
        assertTrue(row(activity, "long.bin").sizeView.getText().toString(), running(activity, "long.bin") && !row(activity, "long.bin").sizeView.getText().toString().startsWith("0 B"));
        assertFalse("the poll touched the list off the main thread", log.toString().contains("CalledFromWrongThreadException"));
    }

    /** Job 1: every row of the drawer shows its label, and its footer opens the settings. */
    @Test
    public void drawerRowsShowTheirLabelsAndTheFooterOpensSettings() throws Exception {
        MainActivity activity = startLauncher();
        // The drawer is laid out before it opens, so its list has a size to lay rows into.
        layout(activity.drawerLayout);
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        layout(activity.navigationList);
        int rows = activity.navigationList.getAdapter().getItemCount();
        // More than 10 rows are expected.
        assertTrue(rows > 10);
        for (int i = 0; i < rows; i++) {
            RecyclerView.ViewHolder holder = activity.navigationList.findViewHolderForAdapterPosition(i);
            // Only text rows are checked for a label, and other holder types are passed over.
            if (holder instanceof NavigationAdapter.TextViewHolder) {
                assertTrue("row " + i + " shows its label", ((NavigationAdapter.TextViewHolder) holder).titleView.getText().length() > 0);
            }
        }

        activity.findViewById(R.id.settings).performClick();
        assertEquals(IDMSettingsActivity.class.getName(), nextStartedActivity(activity));
        activity.findViewById(R.id.nav_upgrade).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertNotNull("upgrade opens the store page", store);
        // The store page is recognised by details?id= followed by the package name in the intent's
        // data.
        assertTrue(store.getDataString(), store.getDataString().contains("details?id=" + app.getPackageName()));
        activity.findViewById(R.id.nav_view_all).performClick();
        // Up to 40 steps of 50 ms, about 2 seconds, each followed by computeScroll, which advances
        // the drawer's closing slide.
        for (int i = 0; i < 40 && activity.drawerLayout.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            activity.drawerLayout.computeScroll();
        }
        assertFalse("view all closes the drawer", activity.drawerLayout.isDrawerOpen(GravityCompat.START));
    }

    /** Job 4: downloads added while the list is open show up in it, with their state and size. */
    @Test
    public void listShowsDownloadsAddedWhileItIsOpen() throws Exception {
        serve("first.pdf", 40_000);
        serve("second.pdf", 50_000);
        MainActivity activity = startLauncher();
        File folder = folder("Listed");
        addAndFinish(activity, "first.pdf", folder);
        addAndFinish(activity, "second.pdf", folder);
        // Waits until the adapter holds both rows, up to 10 seconds.
        waitFor(() -> page(activity).adapter.getItemCount() == 2, 10000);
        assertEquals(2, page(activity).adapter.getItemCount());
        assertEquals(DownloadInfo.STATE_FINISHED, page(activity).adapter.getItem(position(activity, "second.pdf")).getStateCode());
        // startsWith is used because the name view may show more after the file name.
        assertTrue(row(activity, "second.pdf").nameView.getText().toString().startsWith("second.pdf"));
    }

    /** Job 2: the row's button pauses a running download, and again resumes it from where each part stopped. */
    @Test
    public void rowButtonPausesAndResumesFromTheSavedOffsets() throws Exception {
        byte[] data = serve("movie.bin", 2_000_000);
        MainActivity activity = startLauncher();
        File folder = folder("Paused");
        slow.set(true);
        addByPaste(activity, "movie.bin", folder);
        // Waits until the row shows the download running with some bytes done, so the pause leaves
        // a partial file.
        waitFor(() -> running(activity, "movie.bin") && page(activity).adapter.getItem(position(activity, "movie.bin")).getFinished() > 0, 20000);
        // The row's action button pauses a running download.
        row(activity, "movie.bin").actionView.performClick();
        waitFor(() -> stateOf("movie.bin") == DownloadInfo.STATE_PAUSED, 20000);
        assertEquals(DownloadInfo.STATE_PAUSED, stateOf("movie.bin"));
        // Reads the stored parts. The test takes each array as start, end and bytes done, so a
        // part {500000, 999999, 120000} must resume with bytes=620000-999999.
        List<long[]> parts = Transfer.toParts(DownloadDatabase.getInstance(app).getThreadInfos(stored("movie.bin").getTag()));
        long done = 0;
        List<String> expected = new ArrayList<>();
        for (long[] part : parts) {
            done += part[2];
            // A part whose start plus done passes its end is complete and expects no request.
            if (part[0] + part[2] <= part[1]) expected.add("bytes=" + (part[0] + part[2]) + "-" + part[1]);
        }
        // Some bytes but not all must be done, or the resume check below would prove nothing.
        assertTrue("done " + done, done > 0 && done < data.length);

        slow.set(false);
        // Cleared here so only the resume's requests are compared.
        ranges.clear();
        // Waits until the list also shows the row paused, so the next click acts on the paused
        // row.
        waitFor(() -> page(activity).adapter.getItem(position(activity, "movie.bin")).getStateCode() == DownloadInfo.STATE_PAUSED, 10000);
        row(activity, "movie.bin").actionView.performClick();
        waitFor(() -> stateOf("movie.bin") == DownloadInfo.STATE_FINISHED, 20000);
        assertEquals(DownloadInfo.STATE_FINISHED, stateOf("movie.bin"));
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "movie.bin").toPath()));
        // (The open-ended range is the service's first look at the link.)
        ranges.remove("bytes=0-");
        // TreeSets compare the ranges without regard to order or repeats.
        assertEquals("each part continued where it stopped", new java.util.TreeSet<>(expected), new java.util.TreeSet<>(ranges));
    }

    /** Waits for the question with choices, picks the one that reads text and presses OK. */
    private void choose(String text) throws InterruptedException {
        // Waits for a showing MaterialDialog that has a list, since the question is posted after
        // the button press.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView() != null, 10000);
        MaterialDialog asked = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView items = asked.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by their displayed text, which the caller passes from resources.
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                asked.getActionButton(Sentiment.POSITIVE).performClick();
                idle();
                return;
            }
        }
        // Fails when no item reads text, so a renamed choice shows up here.
        throw new AssertionError("no choice " + text);
    }

    /** Job 2: the add dialog's Add lists the download stopped; Start, with "Update existing link", starts that download. */
    @Test
    public void addListsTheDownloadStoppedAndStartStartsIt() throws Exception {
        byte[] data = serve("kept.bin", 50_000);
        MainActivity activity = startLauncher();
        File folder = folder("Added");
        MaterialDialog dialog = paste(activity, "kept.bin", folder);
        // The negative button of the add dialog is labelled Add.
        assertEquals(activity.getString(R.string.add), dialog.getActionButton(Sentiment.NEGATIVE).getText().toString());
        dialog.getActionButton(Sentiment.NEGATIVE).performClick();
        waitFor(() -> position(activity, "kept.bin") >= 0 && !dialog.isShowing(), 10000);
        // A full second of service runs with no condition, so a download that had started would
        // have time to show before the state is checked.
        waitFor(() -> false, 1000);
        assertEquals(DownloadInfo.STATE_QUEUED, stateOf("kept.bin"));
        assertFalse("nothing is fetched", new File(folder, "kept.bin").exists());

        MaterialDialog again = paste(activity, "kept.bin", folder);
        // The positive button of the same dialog is labelled Start.
        assertEquals(activity.getString(R.string.start), again.getActionButton(Sentiment.POSITIVE).getText().toString());
        again.getActionButton(Sentiment.POSITIVE).performClick();
        idle();
        // The link is already stored, so Start asks what to do, and the existing row is chosen.
        choose(activity.getString(R.string.update_existing_link));
        waitFor(() -> stateOf("kept.bin") == DownloadInfo.STATE_FINISHED, 20000);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "kept.bin").toPath()));
        // Updating the existing row must not add a second download.
        assertEquals("one download", 1, DownloadDatabase.getInstance(app).getAllDownloads().size());
    }

    /** Job 2: with a Move files folder picked, "do not move file" ticked before Add keeps the finished file in its folder. */
    @Test
    public void addedDownloadWithDoNotMoveTickedStaysInItsFolder() throws Exception {
        byte[] data = serve("stay.bin", 50_000);
        // The folder pickMoveFolder returns is where a moved file would land, and the test checks
        // it stays empty.
        File moved = AddDownloadTest.pickMoveFolder();
        // Taps the setting keyed idm_pref_move_files_different_storage on the automation settings
        // page.
        SettingsChoicesTest.tap(SettingsChoicesTest.openPage(IDMSettingsActivity.AUTOMATION_FRAGMENT), "idm_pref_move_files_different_storage");
        MainActivity activity = startLauncher();
        File folder = folder("Stay");
        MaterialDialog dialog = paste(activity, "stay.bin", folder);
        // The do-not-move box sits among the advanced options, which this click opens.
        dialog.findViewById(R.id.cbAdvanceOption).performClick();
        idle();
        CheckBox doNotMove = dialog.findViewById(R.id.cbDisableFileMove);
        assertTrue(shown(doNotMove));
        doNotMove.performClick();
        // Add stores the download without starting it, and Start all below runs it.
        dialog.getActionButton(Sentiment.NEGATIVE).performClick();
        waitFor(() -> position(activity, "stay.bin") >= 0 && !dialog.isShowing(), 10000);
        pickMenu(activity, R.id.action_start_all);
        waitFor(() -> stateOf("stay.bin") == DownloadInfo.STATE_FINISHED, 20000);
        assertEquals(DownloadInfo.STATE_FINISHED, stateOf("stay.bin"));
        // Nothing may appear in the move folder, and the file stays where it was downloaded.
        assertFalse("not moved", new File(moved, "stay.bin").exists());
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "stay.bin").toPath()));
    }

    /** Job 2: a paused download whose link moved: Start with "Update existing link" gives it the new link and resumes it from its bytes. */
    @Test
    public void updateExistingLinkResumesTheOldDownloadFromItsBytes() throws Exception {
        byte[] data = serve("movie.bin", 2_000_000);
        MainActivity activity = startLauncher();
        File folder = folder("Moved");
        slow.set(true);
        addByPaste(activity, "movie.bin", folder);
        // Waits for the download to run with some bytes done before pausing it.
        waitFor(() -> running(activity, "movie.bin") && page(activity).adapter.getItem(position(activity, "movie.bin")).getFinished() > 0, 20000);
        row(activity, "movie.bin").actionView.performClick();
        waitFor(() -> stateOf("movie.bin") == DownloadInfo.STATE_PAUSED, 20000);
        String tag = stored("movie.bin").getTag();
        List<String> expected = new ArrayList<>();
        // Computes the expected resume ranges from the stored parts as the pause left them, before
        // the link changes.
        for (long[] part : Transfer.toParts(DownloadDatabase.getInstance(app).getThreadInfos(tag))) {
            if (part[0] + part[2] <= part[1]) expected.add("bytes=" + (part[0] + part[2]) + "-" + part[1]);
        }
        // The old path now gets 404, and the same bytes are served under a new path.
        files.remove("movie.bin");
        files.put("mirror/movie.bin", data);
        slow.set(false);

        // The mirror link is pasted into the same folder, so the dialog's check sees the new path.
        MaterialDialog dialog = paste(activity, "mirror/movie.bin", folder);
        // Cleared after the paste's check, so only the resumed download's ranges stay.
        ranges.clear();
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        idle();
        choose(activity.getString(R.string.update_existing_link));
        waitFor(() -> stateOf("mirror/movie.bin") == DownloadInfo.STATE_FINISHED, 20000);
        // The same tag shows the old row took the new link instead of a new row being made.
        assertEquals("the old download has the new link", tag, stored("mirror/movie.bin").getTag());
        assertEquals(1, DownloadDatabase.getInstance(app).getAllDownloads().size());
        // The file keeps its old name movie.bin in the folder.
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "movie.bin").toPath()));
        ranges.remove("bytes=0-");
        // Each part must resume at its saved offset, which proves the old bytes were kept.
        assertEquals("each part continued where it stopped", new java.util.TreeSet<>(expected), new java.util.TreeSet<>(ranges));
    }

    /** As another app gets it: the app's content Uri, granted for reading, that reads back the file's bytes. */
    private void assertReadable(byte[] data, Intent intent, Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        // The authority is the package name followed by .provider.
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        // Without the read grant flag, the receiving app could not open the Uri.
        assertTrue("read granted", (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver returns the file's bytes, as the receiving app
        // would get them.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    /** Job 4: tapping a finished download, or its row menu's Open, opens its file through the app's FileProvider. */
    @Test
    public void tappingAFinishedDownloadOpensItsFile() throws Exception {
        byte[] data = serve("notes.pdf", 30_000);
        MainActivity activity = startLauncher();
        File folder = folder("Opened");
        addAndFinish(activity, "notes.pdf", folder);
        // The latest dialog before the tap, so a new one can be told apart.
        Dialog before = ShadowDialog.getLatestDialog();
        row(activity, "notes.pdf").itemView.performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("the file is opened", opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The type comes from the file's extension, which matches what the server sent.
        assertEquals("application/pdf", opened.getType());
        assertReadable(data, opened, opened.getData());
        // Either no new dialog appeared, or the latest one is already closed.
        assertTrue("no dialog asks to merge", ShadowDialog.getLatestDialog() == before || !ShadowDialog.getLatestDialog().isShowing());

        // The row menu's Open must give the same view intent with a readable Uri.
        pickRowMenu(activity, "notes.pdf", R.id.action_open);
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertReadable(data, opened, opened.getData());
    }

    /** Job 4: the row menu's Share sends the file to the app the user picks, as a content Uri. */
    @Test
    public void rowMenuSharesTheFile() throws Exception {
        byte[] data = serve("report.zip", 40_000);
        MainActivity activity = startLauncher();
        addAndFinish(activity, "report.zip", folder("Shared"));
        pickRowMenu(activity, "report.zip", R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as EXTRA_INTENT.
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("application/zip", sent.getType());
        // The read grant is checked on the chooser intent, the one that is started.
        assertReadable(data, chooser, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Job 4: two rows selected (long press, then a tap) are shared together from the toolbar's Share. */
    @Test
    public void selectedRowsAreSharedTogether() throws Exception {
        byte[] one = serve("one.zip", 20_000);
        byte[] two = serve("two.zip", 30_000);
        MainActivity activity = startLauncher();
        File folder = folder("SharedTogether");
        addAndFinish(activity, "one.zip", folder);
        addAndFinish(activity, "two.zip", folder);
        // A long press starts the selection, and the tap then adds the second row to it.
        row(activity, "one.zip").itemView.performLongClick();
        idle();
        row(activity, "two.zip").itemView.performClick();
        idle();
        // Share appears in the toolbar only while rows are selected.
        assertTrue(MainActivity.findMenuItem(activity, R.id.action_share).isVisible());
        pickMenu(activity, R.id.action_share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Several files are sent with SEND_MULTIPLE, each Uri in EXTRA_STREAM.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        List<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        Map<String, byte[]> shared = Map.of("one.zip", one, "two.zip", two);
        // Each Uri's last path segment is the file name, which picks the bytes that Uri must read
        // back.
        for (Uri uri : uris) assertReadable(shared.get(uri.getLastPathSegment()), chooser, uri);
    }

    /** Job 4: the drawer's categories show the downloads of their kind. */
    @Test
    public void drawerCategoriesShowTheirKindOfDownload() throws Exception {
        serve("clip.mp4", 60_000);
        serve("song.mp3", 40_000);
        serve("paper.pdf", 30_000);
        serve("bundle.zip", 20_000);
        MainActivity activity = startLauncher();
        File folder = folder("Kinds");
        for (String name : new String[]{"clip.mp4", "song.mp3", "paper.pdf", "bundle.zip"}) addAndFinish(activity, name, folder);

        // Each drawer key is paired with the only served file of that kind.
        String[][] kinds = {{"nav_video_selection", "clip.mp4"}, {"nav_music_selection", "song.mp3"},
                {"nav_document_selection", "paper.pdf"}, {"nav_compressed_selection", "bundle.zip"}};
        for (String[] kind : kinds) {
            // The drawer is opened and laid out again for each category before its row is looked
            // up.
            activity.drawerLayout.openDrawer(GravityCompat.START, false);
            layout(activity.navigationList);
            NavigationAdapter.TextViewHolder category = null;
            for (int i = 0; i < activity.navigationAdapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = activity.navigationList.findViewHolderForAdapterPosition(i);
                if (holder instanceof NavigationAdapter.TextViewHolder
                        && kind[0].equals(activity.navigationAdapter.visibleItems.get(i).getKey())) category = (NavigationAdapter.TextViewHolder) holder;
            }
            assertNotNull(kind[0], category);
            category.titleView.performClick();
            // The list must show only the file of that kind.
            waitFor(() -> names(activity).equals(List.of(kind[1])), 5000);
            assertEquals(kind[0], List.of(kind[1]), names(activity));
        }
    }

    /** Job 4: moving a download through its row menu takes its file, and only its file, to the new folder. */
    @Test
    public void rowMenuMovesOnlyTheDownloadsFile() throws Exception {
        byte[] data = serve("report.zip", 70_000);
        MainActivity activity = startLauncher();
        File from = folder("From");
        File other = new File(from, "keep.txt");
        // A file the app never downloaded, placed beside the download, which must stay after the
        // move.
        Files.write(other.toPath(), "mine".getBytes());
        addAndFinish(activity, "report.zip", from);
        File to = folder("To");

        moveFromRowMenu(activity, "report.zip", to);
        // The move is done when the stored folder has changed to the target.
        waitFor(() -> to.getAbsolutePath().equals(stored("report.zip").getFolder()), 10000);

        assertEquals(to.getAbsolutePath(), stored("report.zip").getFolder());
        assertArrayEquals(data, Files.readAllBytes(new File(to, "report.zip").toPath()));
        assertFalse(new File(from, "report.zip").exists());
        assertTrue("the folder's other files stay", other.exists());
    }

    /** The row menu's Copy/Move/Rename, its Move choice, and the folder picker answering with folder. */
    private void moveFromRowMenu(MainActivity activity, String name, File folder) throws InterruptedException {
        pickRowMenu(activity, name, R.id.action_copy_move_rename);
        ((AppDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FolderPicker.class.getName(), picker.getComponent().getClassName());
        // Echoes the picker's extra_data back with the chosen folder, as the picker does, so the
        // screen knows which download to move.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", folder.getAbsolutePath())
                .putExtra("extra_data", picker.getStringExtra("extra_data")));
    }

    /** Job 4: redownloading a finished download whose file was damaged fetches it whole again. */
    @Test
    public void rowMenuRedownloadFetchesTheFileAgain() throws Exception {
        byte[] data = serve("setup.zip", 90_000);
        MainActivity activity = startLauncher();
        File folder = folder("Again");
        addAndFinish(activity, "setup.zip", folder);
        File file = new File(folder, "setup.zip");
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Cuts the finished file to 3 bytes, so a partial fetch would leave a wrong length.
            cut.setLength(3);
        }

        pickRowMenu(activity, "setup.zip", R.id.action_redownload);
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        // Done when the file has its full length again and the state is finished.
        waitFor(() -> file.length() == data.length && stateOf("setup.zip") == DownloadInfo.STATE_FINISHED, 20000);
        assertEquals(DownloadInfo.STATE_FINISHED, stateOf("setup.zip"));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    private File fileOf(String name) {
        // Built from the stored folder and file name, so it follows the download wherever the app
        // placed it.
        return new File(stored(name).getFolder(), stored(name).getFileName());
    }

    /** Pastes several links at once, ticks them all in the list that opens and picks action (Download or Import). */
    private void pasteLinks(MainActivity activity, File folder, Sentiment action, String... names) throws InterruptedException {
        StringBuilder text = new StringBuilder();
        // One link per line, each with a trailing newline.
        for (String name : names) text.append(base).append(name).append('\n');
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("links", text));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        // Several links open the list dialog, identified by its urlList, instead of the single add
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.urlList) != null, 10000);
        MaterialDialog links = (MaterialDialog) ShadowDialog.getLatestDialog();
        links.findViewById(R.id.cbSelectAll).performClick();
        ((TextView) links.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        // POSITIVE downloads the ticked links, and NEUTRAL imports them without starting.
        links.getActionButton(action).performClick();
    }

    /** Job 3: links pasted together are downloaded at full speed (no speed limit set). */
    @Test
    public void pastedLinksAreDownloadedUnthrottled() throws Exception {
        byte[] one = serve("one.bin", 400_000);
        byte[] two = serve("two.bin", 400_000);
        MainActivity activity = startLauncher();
        File folder = folder("Imported");
        // Both links are downloaded at once from the list dialog.
        pasteLinks(activity, folder, Sentiment.POSITIVE, "one.bin", "two.bin");
        waitFor(() -> stateOf("one.bin") == DownloadInfo.STATE_FINISHED && stateOf("two.bin") == DownloadInfo.STATE_FINISHED, 20000);
        assertArrayEquals(one, Files.readAllBytes(new File(folder, "one.bin").toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(folder, "two.bin").toPath()));
        // A stored speed limit of 0 means no limit was applied to these downloads.
        assertEquals(0, stored("one.bin").getSpeedLimit());
    }

    /** Job 4: tapping a queued download (imported, not started) offers to start it, and Start fetches it. */
    @Test
    public void tappingAQueuedDownloadOffersToStartIt() throws Exception {
        byte[] data = serve("later.zip", 50_000);
        // A second link is pasted because only several links open the list with Import, while a
        // single link opens the add dialog.
        serve("other.zip", 10_000);
        MainActivity activity = startLauncher();
        File folder = folder("Queued");
        pasteLinks(activity, folder, Sentiment.NEUTRAL, "later.zip", "other.zip");
        waitFor(() -> position(activity, "later.zip") >= 0, 10000);
        // Imported downloads are stored as queued, not started.
        assertEquals(DownloadInfo.STATE_QUEUED, stateOf("later.zip"));
        row(activity, "later.zip").itemView.performClick();
        idle();
        AppDialog asked = (AppDialog) ShadowDialog.getLatestDialog();
        // Tapping a queued row asks whether to retry, with the content text from resources.
        assertEquals(activity.getString(R.string.q_retry_download), asked.getContentView().getText().toString());
        asked.getActionButton(Sentiment.POSITIVE).performClick();
        waitFor(() -> stateOf("later.zip") == DownloadInfo.STATE_FINISHED, 20000);
        assertArrayEquals(data, Files.readAllBytes(fileOf("later.zip").toPath()));
    }

    /** The toolbar's item is there for the user to pick: shown and enabled. */
    private static boolean offered(MainActivity activity, int itemId) {
        MenuItem item = MainActivity.findMenuItem(activity, itemId);
        // An item must be both visible and enabled to count as offered to the user.
        return item.isVisible() && item.isEnabled();
    }

    /** Long-presses the first row and taps the others, as a user picks several downloads. */
    private static void select(MainActivity activity, String... names) {
        // A long press on the first row starts the selection, and each later name is added with a
        // tap.
        row(activity, names[0]).itemView.performLongClick();
        idle();
        for (int i = 1; i < names.length; i++) {
            row(activity, names[i]).itemView.performClick();
            idle();
        }
    }

    /** Job 4: two selected downloads are offered Share and Copy in the toolbar menu, and are copied together. */
    @Test
    public void twoSelectedDownloadsAreCopiedTogether() throws Exception {
        serve("first.zip", 20_000);
        serve("second.zip", 30_000);
        MainActivity activity = startLauncher();
        File folder = folder("Picked");
        addAndFinish(activity, "first.zip", folder);
        addAndFinish(activity, "second.zip", folder);

        select(activity, "first.zip", "second.zip");
        assertTrue(offered(activity, R.id.action_copy_url));
        assertTrue(offered(activity, R.id.action_copy_url_and_file_name));
        assertTrue(offered(activity, R.id.action_share));
        pickMenu(activity, R.id.action_copy_url_and_file_name);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // One line per selected download, with link and file name separated by a tab, joined by
        // newlines with none at the end.
        assertEquals(base + "first.zip\tfirst.zip\n" + base + "second.zip\tsecond.zip", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Job 4: a selected download is moved up and down the list from the toolbar, and the system Back ends the selection. */
    @Test
    public void selectedDownloadMovesUpAndDownAndBackEndsTheSelection() throws Exception {
        serve("top.zip", 20_000);
        serve("bottom.zip", 20_000);
        MainActivity activity = startLauncher();
        File folder = folder("Moved");
        addAndFinish(activity, "top.zip", folder);
        addAndFinish(activity, "bottom.zip", folder);
        // Descending name order puts top before bottom.
        pickMenu(activity, R.id.name_desc);
        assertEquals(List.of("top.zip", "bottom.zip"), names(activity));

        select(activity, "bottom.zip");
        assertTrue(offered(activity, R.id.action_up));
        assertTrue(offered(activity, R.id.action_down));
        // Up moves the selected bottom.zip above top.zip, and Down below moves it back.
        pickMenu(activity, R.id.action_up);
        assertEquals(List.of("bottom.zip", "top.zip"), names(activity));
        pickMenu(activity, R.id.action_down);
        assertEquals(List.of("top.zip", "bottom.zip"), names(activity));

        // With rows selected, Back ends the selection instead of closing the screen.
        activity.onBackPressed();
        idle();
        assertFalse("Back leaves the app open", activity.isFinishing());
        assertEquals(0, page(activity).adapter.getSelectedCount());
        assertFalse(offered(activity, R.id.action_up));
        // Sort is offered again once nothing is selected.
        assertTrue(offered(activity, R.id.action_sort));
    }

    /**
     * Job 4: the row and its Properties show the download's name, link, folder and the server's resume answer; the
     * hash row (a torrent's) stays hidden, and the MD5 button shows and computes the file's MD5.
     */
    @Test
    public void rowAndPropertiesShowTheDownloadAndItsResumeAnswer() throws Exception {
        byte[] data = serve("manual.pdf", 40_000);
        MainActivity activity = startLauncher();
        File folder = folder("Shown");
        addAndFinish(activity, "manual.pdf", folder);
        // The row's name view includes the resume label and yes, joined by a colon and a space.
        assertTrue(row(activity, "manual.pdf").nameView.getText().toString().contains(app.getString(R.string.resume) + ": " + app.getString(R.string.action_yes)));
        // The server advertised byte ranges, so the stored resume answer is YES.
        assertEquals(TriState.YES, stored("manual.pdf").resumeState());

        pickRowMenu(activity, "manual.pdf", R.id.action_properties);
        Dialog properties = ShadowDialog.getLatestDialog();
        assertEquals("manual.pdf", ((TextView) properties.findViewById(R.id.name)).getText().toString());
        assertEquals(base + "manual.pdf", ((TextView) properties.findViewById(R.id.url)).getText().toString());
        assertEquals(folder.getAbsolutePath(), ((TextView) properties.findViewById(R.id.path)).getText().toString());
        assertEquals(app.getString(R.string.action_yes), ((TextView) properties.findViewById(R.id.resume)).getText().toString());
        assertTrue("the resume row is shown", shown(properties.findViewById(R.id.resume)));
        // isShown alone is enough for a hidden row.
        assertFalse("the hash row is a torrent's", properties.findViewById(R.id.hash).isShown());
        assertTrue(shown(properties.findViewById(R.id.calculateSha256)));
        TextView md5 = properties.findViewById(R.id.md5);
        assertFalse("no MD5 before it is asked for", md5.isShown());
        View calculate = properties.findViewById(R.id.calculateMd5);
        assertTrue(shown(calculate));
        calculate.performClick();
        // The expected MD5 is hashed here from the served bytes and turned to hex with the same
        // helper the app uses.
        String expected = DbUtils2.toHexString(java.security.MessageDigest.getInstance("MD5").digest(data));
        // The MD5 is computed in the background, so this waits up to 10 seconds for it to appear.
        waitFor(() -> expected.equals(md5.getText().toString()), 10000);
        assertEquals(expected, md5.getText().toString());
        assertTrue(shown(md5));
        properties.dismiss();
    }

    /** Shown to the user: on screen, with a size. */
    static boolean shown(View view) {
        // A visible view can still have no size, so width and height must also be above zero.
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** Properties of the download show its bytes downloaded and a completion date between before and after. */
    private void assertProperties(MainActivity activity, String name, int size, long before, long after) {
        pickRowMenu(activity, name, R.id.action_properties);
        Dialog properties = ShadowDialog.getLatestDialog();
        // Shows the formatted size, then the exact byte count in parentheses.
        assertEquals(DbUtils2.formatSize(false, size) + " (" + app.getString(R.string.n_bytes, "" + size) + ")",
                ((TextView) properties.findViewById(R.id.finished)).getText().toString());
        String completed = ((TextView) properties.findViewById(R.id.date_completed)).getText().toString();
        // Accepts the formatted form of either bound, so a run that crosses a boundary of the
        // format's unit still passes.
        assertTrue(completed, completed.equals(DbUtils2.formatDate(before, false)) || completed.equals(DbUtils2.formatDate(after, false)));
        properties.dismiss();
    }

    /** Job 4: a finished download shows its whole size downloaded, in the open list and after a new start, and Properties its bytes and completion date. */
    @Test
    public void finishedDownloadShowsItsBytesAndCompletionDate() throws Exception {
        serve("first.zip", 60_000);
        serve("last.zip", 20_000);
        long before = System.currentTimeMillis();
        MainActivity activity = startLauncher();
        File folder = folder("Done");
        addAndFinish(activity, "first.zip", folder);
        addAndFinish(activity, "last.zip", folder);
        long after = System.currentTimeMillis();
        // Formatted with the platform's formatter, the format the row's size is expected to use.
        String whole = android.text.format.Formatter.formatFileSize(app, 60_000);
        // A finished row shows its whole size as both the done and the total amount.
        assertEquals(whole + " / " + whole, row(activity, "first.zip").sizeView.getText().toString());
        assertProperties(activity, "last.zip", 20_000, before, after);

        // Finishing and starting again makes a new activity whose list comes from the database
        // only.
        activity.finish();
        idle();
        activity = startLauncher();
        assertEquals(whole + " / " + whole, row(activity, "first.zip").sizeView.getText().toString());
        assertProperties(activity, "first.zip", 60_000, before, after);
    }

    /** Job 4: Change settings offers a paused download its part count; the count is stored and the resumed download runs with it. */
    @Test
    public void changeSettingsSetsThePartCountTheDownloadRunsWith() throws Exception {
        // 8000000 bytes keep the download running long enough to pause while slow is set.
        byte[] data = serve("parts.bin", 8_000_000);
        MainActivity activity = startLauncher();
        File folder = folder("Parts");
        slow.set(true);
        addByPaste(activity, "parts.bin", folder);
        waitFor(() -> running(activity, "parts.bin") && page(activity).adapter.getItem(position(activity, "parts.bin")).getFinished() > 0, 20000);
        row(activity, "parts.bin").actionView.performClick();
        waitFor(() -> stateOf("parts.bin") == DownloadInfo.STATE_PAUSED, 20000);
        slow.set(false);
        waitFor(() -> page(activity).adapter.getItem(position(activity, "parts.bin")).getStateCode() == DownloadInfo.STATE_PAUSED, 10000);
        // The paused download has eight stored parts.
        assertEquals(8, DownloadDatabase.getInstance(app).getThreadInfos(stored("parts.bin").getTag()).size());

        pickRowMenu(activity, "parts.bin", R.id.action_change_settings);
        AppDialog settings = (AppDialog) ShadowDialog.getLatestDialog();
        ViewGroup partsRow = settings.findViewById(R.id.threadLL);
        assertEquals(View.VISIBLE, partsRow.getVisibility());
        ((SeekBar) partsRow.findViewById(R.id.sliderThreadNum)).setProgress(11);
        assertEquals(Html.fromHtml(app.getString(R.string.no_of_parts, "<b>12</b>")).toString(),
                ((TextView) partsRow.findViewById(R.id.threadText)).getText().toString());
        settings.getActionButton(Sentiment.POSITIVE).performClick();
        // Waits for the stored user part count to become 12.
        waitFor(() -> stored("parts.bin").getThreadCountUser() == 12, 10000);
        assertEquals(12, stored("parts.bin").getThreadCountUser());

        row(activity, "parts.bin").actionView.performClick();
        waitFor(() -> stateOf("parts.bin") == DownloadInfo.STATE_FINISHED, 30000);
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "parts.bin").toPath()));
        // The resumed download was split into 12 stored parts and still wrote every byte
        // correctly.
        assertEquals(12, DownloadDatabase.getInstance(app).getThreadInfos(stored("parts.bin").getTag()).size());
    }

    /** Job 4: moving a download into the folder it is already in keeps its file. */
    @Test
    public void rowMenuMoveIntoItsOwnFolderKeepsTheFile() throws Exception {
        byte[] data = serve("stay.zip", 30_000);
        MainActivity activity = startLauncher();
        File folder = folder("Same");
        addAndFinish(activity, "stay.zip", folder);

        moveFromRowMenu(activity, "stay.zip", folder);
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The move's progress dialog is done when its positive button reads Close.
        waitFor(() -> progress.getActionButton(Sentiment.POSITIVE).getText().toString().equals(app.getString(R.string.close)), 10000);
        // Moving into the same folder leaves the file whole.
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "stay.zip").toPath()));
    }

    /** Job 4: Properties of a finished download whose file is gone offer no checksum and show "-". */
    @Test
    public void propertiesOfADeletedFileOfferNoChecksum() throws Exception {
        serve("gone.pdf", 20_000);
        MainActivity activity = startLauncher();
        File folder = folder("Gone");
        addAndFinish(activity, "gone.pdf", folder);
        // The file is deleted after the download finished, so the stored row no longer has a file.
        assertTrue(new File(folder, "gone.pdf").delete());

        pickRowMenu(activity, "gone.pdf", R.id.action_properties);
        Dialog properties = ShadowDialog.getLatestDialog();
        // With no file, the MD5 button is hidden and the field shows a dash.
        assertFalse(properties.findViewById(R.id.calculateMd5).isShown());
        assertEquals("-", ((TextView) properties.findViewById(R.id.md5)).getText().toString());
        properties.dismiss();
    }

    /** Job 4: an exported queued download imported again: the place picked with its dialog's Browse icon fills its name and folder. */
    @Test
    public void importedDownloadTakesTheNameAndFolderBrowsedFor() throws Exception {
        serve("sent.zip", 20_000);
        serve("else.zip", 10_000);
        MainActivity activity = startLauncher();
        File folder = folder("Sent");
        pasteLinks(activity, folder, Sentiment.NEUTRAL, "sent.zip", "else.zip");
        waitFor(() -> position(activity, "sent.zip") >= 0 && position(activity, "else.zip") >= 0, 10000);
        // Export download writes the queued row to a file in the folder picked next.
        pickRowMenu(activity, "sent.zip", R.id.action_export_download);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Echoes extra_data back with the chosen folder, as the picker does.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", folder("Exports").getAbsolutePath())
                .putExtra("extra_data", picker.getStringExtra("extra_data")));
        // Waits for the toast naming the written file, which ends in .1dm.
        waitFor(() -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).endsWith(".1dm"), 10000);
        // Exports holds only this file, so the first entry is it.
        File exported = folder("Exports").listFiles()[0];
        // Another link, so the import is not refused as a download already in the list.
        Files.writeString(exported.toPath(), Files.readString(exported.toPath()).replace(base + "sent.zip", base + "again.zip"));

        pickMenu(activity, R.id.action_import_download);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Import download takes the path of that file as the picker's result.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", exported.getAbsolutePath()));
        // The import dialog is recognised by its save field.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.save) != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.fmDestBrowse).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File other = folder("Other");
        // The browse answer is a full file path, which the dialog splits into a name and a folder.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", new File(other, "kept.zip").getAbsolutePath()));
        idle();
        assertEquals("kept.zip", ((TextView) dialog.findViewById(R.id.save)).getText().toString());
        assertEquals(other.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.location)).getText().toString());
    }
}
