/*
 * Drives the launcher's add dialog under Robolectric with .torrent files built in memory by a
 * small bencoder, either served from a loopback HttpServer or written to the app's external files
 * folder, then checks what the download database holds. start() opens the server on a free port,
 * builds MainActivity in English and runs the CheckAppVersion service the launch queues; stop()
 * waits until the task executor and main looper stay quiet before closing the server. typeLink,
 * press and assertShows work the dialog, added() finds the stored torrent by info hash and fails
 * if anything was started, and waitFor polls with looper idling for results posted from background
 * work.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static idm.internet.download.manager.SettingsChoicesTest.openPage;
import static idm.internet.download.manager.SettingsChoicesTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.swig.settings_pack;
import com.rengwuxian.materialedittext.MaterialEditText;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.TaskExecutor;
import app.download.TorrentEngine;
import app.download.TorrentFileAdapter;
import idm.clone.internet.download.manager.pro.R;

/**
 * Job 7 from the launcher's add dialog: a .torrent served by a link, a .torrent on disk and a
 * base32 magnet link are each stored by Add, not started, as a torrent download with the hash,
 * name, files and trackers they carry; a truncated .torrent and a magnet with a bad hash get
 * their messages. With the Torrent settings as a user leaves them, the session listens on a
 * random port, and default trackers typed on that page are listed for a new torrent. A torrent
 * started with a folder picked for Move files when download finishes lands there when it finishes,
 * once moves to the same storage are allowed, or stays with "do not move" ticked, and is listed finished.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentAddTest {

    /**
     * A new server per test on an OS-chosen port; tests read that port back to build their links.
     */
    private HttpServer server;
    private Application app;
    /**
     * The launcher built in start(); every add dialog is opened from its floating button.
     */
    private MainActivity activity;

    /** Bencodes maps (keys sorted), lists, numbers, strings and byte arrays. */
    private static void bencode(Object o, ByteArrayOutputStream out) {
        // Map is tested before List and Number, and anything else goes to the string branch, so
        // byte arrays are written raw and other objects through toString. Examples: "spam" becomes
        // 4:spam, 1000 becomes i1000e, and {"b":1,"a":"x"} becomes d1:a1:x1:bi1ee.
        if (o instanceof Map) {
            out.write('d');
            // The TreeMap puts keys in sorted order, which bencoded dictionaries require, so the
            // same map always yields the same bytes whatever Map.of's iteration order; keys must
            // be mutually comparable (all Strings here).
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) o).entrySet()) {
                bencode(e.getKey(), out);
                bencode(e.getValue(), out);
            }
            out.write('e');
        } else if (o instanceof List) {
            out.write('l');
            for (Object item : (List<?>) o) bencode(item, out);
            out.write('e');
        } else if (o instanceof Number) {
            // Integers are written in decimal between i and e, e.g. 16384 gives i16384e.
            out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
        } else {
            // The length prefix counts bytes after UTF-8 encoding, not characters, so a name with
            // non-ASCII letters still gets a correct prefix.
            byte[] b = o instanceof byte[] ? (byte[]) o : o.toString().getBytes(StandardCharsets.UTF_8);
            out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
            out.writeBytes(b);
        }
    }

    private static byte[] bencode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bencode(o, out);
        return out.toByteArray();
    }

    /** The info dictionary of folder {@code name} holding files of the given sizes, in one piece. */
    private static Map<String, Object> info(String name, Object... files) {
        List<Object> fileList = new ArrayList<>();
        for (int i = 0; i < files.length; i += 2) {
            // Each path is a one-element list, so every file sits directly in the named folder.
            fileList.add(Map.of("path", List.of(files[i]), "length", files[i + 1]));
        }
        return Map.of("name", name, "piece length", 16384, "pieces", new byte[20], "files", fileList);
    }

    /**
     * The first tracker goes in announce and all of them form one tier of announce-list; an empty
     * tracker list throws at get(0).
     */
    private static byte[] torrent(Map<String, Object> info, List<String> trackers) {
        return bencode(Map.of("announce", trackers.get(0), "announce-list", List.of(trackers), "info", info));
    }

    /** The info hash: the SHA-1 of the bencoded info dictionary, in hex. */
    private static String hash(Map<String, Object> info) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bencode(info))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Retries up to 300 times at 20 ms, about 6 s, idling the main looper each round so posted
     * results land. On timeout it returns null rather than failing, so callers assert on the
     * result.
     */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T got = value.get();
        for (int i = 0; i < 300 && got == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            got = value.get();
        }
        return got;
    }

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        // English is set before the activity is built so literal messages such as "invalid
        // info-hash in URI" match.
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The app-version check the start sends, run as Android would: it makes the download folders.
        Intent check = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            // getNextStartedService removes each intent it returns, so any other service intent
            // queued before CheckAppVersion is dropped here.
            return next != null && CheckAppVersion.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        // onHandleIntent runs synchronously on the test thread, so the folders exist before the
        // test body starts.
        Robolectric.buildService(CheckAppVersion.class, check).create().get().onHandleIntent(check);
    }

    @After
    public void stop() throws InterruptedException {
        // The work the test started ends within it: a result posted later would run in the next test's setup, before its app exists.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) TaskExecutor.getInstance().getExecutor();
        // Ends after 5 quiet polls in a row (about 100 ms with no active task and an idle looper)
        // or after 10 s; any activity resets the count to 0. Timing out does not fail the test.
        for (long end = System.currentTimeMillis() + 10000, quiet = 0; quiet < 5 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
        }
        // Stops at once, with no grace delay.
        server.stop(0);
    }

    /** Opens the add dialog from the floating button and types the link into it. */
    private MaterialDialog typeLink(String link) {
        // The click posts the dialog; idling lets it show so getLatestDialog returns it.
        activity.findViewById(R.id.action_add_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.link)).setText(link);
        // Idling after setText lets the dialog react to the new link before a button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Presses the dialog's button labelled {@code label} (Connect or Add). */
    private static void press(MaterialDialog dialog, int label) {
        // Buttons are matched by their label, so it does not matter which side Connect or Add sits
        // on; only the positive and negative buttons are searched.
        for (Sentiment which : new Sentiment[]{Sentiment.POSITIVE, Sentiment.NEGATIVE}) {
            if (dialog.getContext().getString(label).contentEquals(dialog.getActionButton(which).getText())) {
                dialog.getActionButton(which).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + dialog.getContext().getString(label));
    }

    /** Waits until the dialog's view {@code id} shows {@code part}. */
    private static void assertShows(MaterialDialog dialog, int id, String part) throws InterruptedException {
        // waitFor gives up quietly after about 6 s; the assertion then fails with the text
        // actually shown as its message.
        TextView view = dialog.findViewById(id);
        waitFor(() -> view.getText().toString().contains(part) ? part : null);
        assertTrue(view.getText().toString(), view.getText().toString().contains(part));
    }

    /** The stored torrent of {@code hash} that Add listed, stopped: nothing is handed to the download service. */
    private DownloadInfo added(String hash) throws InterruptedException {
        // Scans every stored download for a torrent whose info hash matches regardless of case,
        // then re-reads that record by its tag.
        DownloadInfo stored = waitFor(() -> {
            for (DownloadInfo d : DownloadDatabase.getInstance(app).getAllDownloads()) {
                if (d.isTorrent() && d.getTorrent() != null && hash.equalsIgnoreCase(d.getTorrent().getInfoHash())) {
                    return DownloadDatabase.getInstance(app).findInfo(d.getTag());
                }
            }
            return null;
        });
        // Drains every queued service intent, failing on any ACTION_START; this also leaves the
        // queue empty for later waits. The result is null if nothing was found in time, so callers
        // assert it.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertNotEquals("Add does not start the download", DownloadService.ACTION_START, started.getAction());
        }
        return stored;
    }

    private static List<String> fileNames(DownloadInfo d) {
        List<String> names = new ArrayList<>();
        // Keeps only the last path segment, so whatever folder prefix a stored name carries is
        // ignored, e.g. album/a.bin gives a.bin.
        for (TorrentFile f : d.getTorrent().getFiles()) names.add(new File(f.getName()).getName());
        return names;
    }

    private static List<String> trackers(DownloadInfo d) {
        List<String> urls = new ArrayList<>();
        // Keeps the stored order, which the tests compare with the order in the file.
        for (Tracker t : d.getTorrent().getTrackers()) urls.add(t.getUrl());
        return urls;
    }

    @Test
    public void torrentLinkIsResolvedAndAdded() throws Exception {
        // One http and one udp tracker, so both schemes must come through the parser.
        List<String> trackers = List.of("http://one.example/announce", "udp://two.example:80/announce");
        Map<String, Object> info = info("album", "a.bin", 1000, "b.bin", 2000, "c.bin", 3000);
        byte[] album = torrent(info, trackers);
        server.createContext("/album.torrent", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/x-bittorrent");
            // The exact body length is sent, so the client reads the whole .torrent.
            ex.sendResponseHeaders(200, album.length);
            ex.getResponseBody().write(album);
            ex.close();
        });
        MaterialDialog dialog = typeLink("http://127.0.0.1:" + server.getAddress().getPort() + "/album.torrent");
        press(dialog, R.string.connect);
        // Connect parses the file; the size view shows selected over total files, 3/3 with nothing
        // unticked.
        assertShows(dialog, R.id.size, "3/3");
        press(dialog, R.string.add);

        // The expected hash comes from the same info map that was served.
        DownloadInfo stored = added(hash(info));
        assertNotNull("the torrent is stored under its info hash", stored);
        assertEquals("album", stored.getFileName());
        assertEquals(List.of("a.bin", "b.bin", "c.bin"), fileNames(stored));
        assertEquals(trackers, trackers(stored));
    }

    @Test
    public void torrentFileOnDiskIsAdded() throws Exception {
        List<String> trackers = List.of("http://one.example/announce");
        Map<String, Object> info = info("pictures", "x.jpg", 4000, "y.jpg", 5000);
        // The plain file path is typed into the link box, as a user would type it.
        File file = new File(app.getExternalFilesDir(null), "pictures.torrent");
        Files.write(file.toPath(), torrent(info, trackers));

        MaterialDialog dialog = typeLink(file.getPath());
        press(dialog, R.string.connect);
        assertShows(dialog, R.id.size, "2/2");
        press(dialog, R.string.add);

        DownloadInfo stored = added(hash(info));
        assertNotNull("the torrent is stored under its info hash", stored);
        assertEquals("pictures", stored.getFileName());
        assertEquals(List.of("x.jpg", "y.jpg"), fileNames(stored));
        assertEquals(trackers, trackers(stored));
    }

    @Test
    public void fileUntickedInThePickerIsNotDownloaded() throws Exception {
        Map<String, Object> info = info("pictures", "x.jpg", 4000, "y.jpg", 5000);
        File file = new File(app.getExternalFilesDir(null), "pictures.torrent");
        Files.write(file.toPath(), torrent(info, List.of("http://one.example/announce")));
        MaterialDialog dialog = typeLink(file.getPath());
        press(dialog, R.string.connect);
        assertShows(dialog, R.id.size, "2/2");

        // The file picker appears only once Connect has parsed the torrent.
        View selectFiles = dialog.findViewById(R.id.select_torrent_files);
        assertTrue(MainScreenActionsTest.shown(selectFiles));
        selectFiles.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, picker);
        // The search narrows the list to y.jpg, whose tick is taken off.
        picker.findViewById(R.id.search_icon).performClick();
        ((TextView) picker.findViewById(R.id.search)).setText("y.");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = picker.findViewById(R.id.list);
        // Of x.jpg and y.jpg only y.jpg matches "y.", so exactly one row remains.
        assertEquals(1, list.getAdapter().getItemCount());
        TorrentFileAdapter.FileViewHolder row = (TorrentFileAdapter.FileViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("y.jpg", row.name.getText().toString());
        assertTrue(MainScreenActionsTest.shown(row.selection));
        row.selection.performClick();
        picker.getActionButton(Sentiment.POSITIVE).performClick();
        // With one file unticked the size view shows 1 of 2 selected.
        assertShows(dialog, R.id.size, "1/2");
        assertFalse(picker.isShowing());
        press(dialog, R.string.add);

        DownloadInfo stored = added(hash(info));
        assertNotNull("the torrent is stored under its info hash", stored);
        // For each stored file, IGNORE must hold exactly when it is y.jpg, so x.jpg must keep a
        // downloading priority.
        for (TorrentFile f : stored.getTorrent().getFiles()) {
            assertEquals(f.getName(), f.getName().endsWith("y.jpg"), f.getPriority() == Priority.IGNORE);
        }
    }

    @Test
    public void base32MagnetIsAddedUnderItsHexHashWithItsName() throws Exception {
        // 0123456789abcdef0123456789abcdef01234567 in base32.
        MaterialDialog dialog = typeLink("magnet:?xt=urn:btih:AERUKZ4JVPG66AJDIVTYTK6N54ASGRLH&dn=holiday%20films");
        // A magnet is added directly, without Connect; dn arrives URL-encoded, %20 standing for
        // the space in the expected name.
        press(dialog, R.string.add);

        // The base32 hash must be stored as lowercase hex for added() to find it.
        DownloadInfo stored = added("0123456789abcdef0123456789abcdef01234567");
        assertNotNull("the torrent is stored under its hex info hash", stored);
        assertEquals("holiday films", stored.getFileName());
    }

    @Test
    public void torrentSessionListensOnARandomPortAsTheSettingsShow() throws Exception {
        // Opening the page first shows the user-facing default: the random-port switch is on.
        PreferenceFragment page = openPage(IDMSettingsActivity.TORRENT_FRAGMENT);
        assertTrue(((ESwitchPreference) page.findPreference("use_random_port")).isSwitchChecked());
        // Start hands the torrent to the download service, which starts the session.
        typeLink("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=film").getActionButton(Sentiment.POSITIVE).performClick();
        Intent start = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && DownloadService.ACTION_START.equals(next.getAction()) ? next : null;
        });
        // Runs the download service with the start intent it was asked for, as Android would.
        ServiceController<DownloadService> service = startService(app, start);
        try {
            // Polls until the engine has settings, then reads its listen_interfaces string, which
            // ends with :port.
            String listen = waitFor(() -> TorrentEngine.getInstance().settings() == null ? null
                    : TorrentEngine.getInstance().settings().getString(settings_pack.string_types.listen_interfaces.swigValue()));
            // A random port must differ from the fixed 6881 this checks against.
            assertFalse(listen, listen.endsWith(":6881"));
        } finally {
            // Destroyed in finally so the torrent session stops even when the assertion fails.
            service.destroy();
        }
    }

    @Test
    public void defaultTrackersSetInTheSettingsReachANewTorrent() throws Exception {
        PreferenceFragment page = openPage(IDMSettingsActivity.TORRENT_FRAGMENT);
        // Tapping the preference opens the tracker editor dialog; one tracker per line.
        tap(page, "default_trackers");
        AppDialog editor = (AppDialog) ShadowDialog.getLatestDialog();
        ((MaterialEditText) editor.findViewById(R.id.tracker_box)).setText("udp://one.example:80/announce\nhttp://two.example/announce");
        editor.getActionButton(Sentiment.POSITIVE).performClick();
        // Two lines give a summary built from x_trackers with the count passed as the string "2".
        assertEquals(app.getString(R.string.x_trackers, "2"), page.findPreference("default_trackers").getSummary().toString());

        press(typeLink("magnet:?xt=urn:btih:89abcdef0123456789abcdef0123456789abcdef&dn=film"), R.string.add);
        DownloadInfo stored = added("89abcdef0123456789abcdef0123456789abcdef");
        List<String> listed = new ArrayList<>();
        // getTrackersWithDefaults adds the configured defaults, and containsAll allows other
        // trackers and any order.
        for (Tracker t : stored.getTorrent().getTrackersWithDefaults(app)) listed.add(t.getUrl());
        assertTrue(listed.toString(), listed.containsAll(List.of("udp://one.example:80/announce", "http://two.example/announce")));
    }

    @Test
    public void truncatedTorrentAndBadMagnetGetTheirMessagesAndAreNotAdded() throws Exception {
        // Cutting the bencoded file in half ends it mid-structure, so it cannot parse.
        byte[] whole = torrent(info("album", "a.bin", 1000), List.of("http://one.example/announce"));
        File file = new File(app.getExternalFilesDir(null), "broken.torrent");
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
        MaterialDialog dialog = typeLink(file.getPath());
        // Add on the file path parses it at once and reports the failure in errorMessage.
        press(dialog, R.string.add);
        assertShows(dialog, R.id.errorMessage, activity.getString(R.string.err_invalid_torrent));

        // A magnet whose hash has 39 digits, typed over it in the same dialog.
        ((TextView) dialog.findViewById(R.id.link)).setText("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef0123456");
        shadowOf(Looper.getMainLooper()).idle();
        // Connect parses the magnet, and the 39-digit hash is rejected with this message.
        press(dialog, R.string.connect);
        assertShows(dialog, R.id.errorMessage, "invalid info-hash in URI");
        // The dialog stays open so the user can correct the link.
        assertTrue(dialog.isShowing());
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            assertNotEquals("nothing is handed to the download service", DownloadService.ACTION_START, started.getAction());
        }
    }

    /** With a folder picked for Move files when download finishes, a torrent started with "do not move" left unticked lands there when it finishes. */
    @Test
    public void finishedTorrentMovesToTheFolderPickedInSettings() throws Exception {
        finishTorrent(false);
    }

    /** With "do not move" ticked, a finished torrent stays in its folder. */
    @Test
    public void finishedTorrentWithDoNotMoveTickedStaysInItsFolder() throws Exception {
        finishTorrent(true);
    }

    /** Starts a .torrent whose data is in place from the add dialog: it is stored and listed finished, its file where the box says. */
    private void finishTorrent(boolean stay) throws Exception {
        // pickMoveFolder returns the folder set for Move files when download finishes; files are
        // expected there unless "do not move" is ticked.
        File moved = AddDownloadTest.pickMoveFolder();
        // The folder is on the phone's own storage: moves there are allowed on the same page.
        tap(openPage(IDMSettingsActivity.AUTOMATION_FRAGMENT), "idm_pref_move_files_different_storage");
        byte[] data = "frames".getBytes(StandardCharsets.US_ASCII);
        File file = new File(app.getExternalFilesDir(null), "clip.torrent");
        // A single-file torrent (length instead of files) whose pieces field is the real SHA-1 of
        // the 6 data bytes, one piece below 16384, so the file written below passes the hash
        // check.
        Files.write(file.toPath(), torrent(Map.of("name", "clip.bin", "piece length", 16384, "length", data.length,
                "pieces", MessageDigest.getInstance("SHA-1").digest(data)), List.of("http://one.example/announce")));
        MaterialDialog dialog = typeLink(file.getPath());
        press(dialog, R.string.connect);
        assertShows(dialog, R.id.size, "1/1");
        CheckBox doNotMove = dialog.findViewById(R.id.cbDisableFileMove);
        assertFalse("do not move is left unticked", doNotMove.isChecked());
        if (stay) {
            // The do-not-move box sits under the advanced options, which have to be opened first.
            View advanced = dialog.findViewById(R.id.cbAdvanceOption);
            assertTrue(MainScreenActionsTest.shown(advanced));
            advanced.performClick();
            // Advancing 50 ms of the paused clock lets the advanced section finish showing before
            // the box is checked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            assertTrue(MainScreenActionsTest.shown(doNotMove));
            assertEquals(app.getString(R.string.do_not_move_file), doNotMove.getText().toString());
            doNotMove.performClick();
        }
        // No peer is reachable here: the data is on disk already, so the torrent finishes once started.
        File folder = new File(((TextView) dialog.findViewById(R.id.location)).getText().toString());
        Files.write(new File(folder, "clip.bin").toPath(), data);
        // Start, unlike Add, queues ACTION_START for the download service, caught below.
        press(dialog, R.string.start);
        Intent start = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && DownloadService.ACTION_START.equals(next.getAction()) ? next : null;
        });
        ServiceController<DownloadService> service = startService(app, start);
        try {
            DownloadInfo stored = null;
            // Polls up to 1000 times at 20 ms, about 20 s; get(0) takes the first stored download,
            // which is the only one in this test.
            for (int i = 0; i < 1000 && (stored == null || !stored.isDone()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                stored = DownloadDatabase.getInstance(app).getAllDownloads().get(0);
            }
            assertTrue("the download is stored finished", stored.isDone());
            // All 6 bytes count as finished.
            assertEquals(data.length, stored.getFinished());
            assertTrue("it left the running torrents", service.get().torrents.isEmpty() && service.get().torrentTasks.isEmpty());
            // Ticked, the file stays in the folder from the location box; unticked, it is in the
            // picked move folder.
            assertArrayEquals(data, Files.readAllBytes(new File(stay ? folder : moved, "clip.bin").toPath()));
            // The launcher's row reads as a finished download's, and the Completed tab lists it.
            String size = Formatter.formatFileSize(app, data.length);
            // A new launcher is built so its lists are loaded from the database as it is now.
            MainActivity launcher = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            waitFor(() -> MainScreenActionsTest.names(launcher).contains("clip.bin") ? true : null);
            assertEquals(size + " / " + size, MainScreenActionsTest.row(launcher, "clip.bin").sizeView.getText().toString());
            // The Completed tab is found by its title, so the tab order does not matter.
            for (int i = 0; i < launcher.pagerAdapter.getCount(); i++) {
                if (app.getString(R.string.completed).contentEquals(launcher.pagerAdapter.getPageTitle(i))) launcher.tabLayout.getTabAt(i).select();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(app.getString(R.string.completed), launcher.pagerAdapter.getPageTitle(launcher.viewPager.getCurrentItem()).toString());
            // Waits until the list is filled, then requires exactly the one finished download.
            assertEquals(List.of("clip.bin"), waitFor(() -> MainScreenActionsTest.names(launcher).isEmpty() ? null : MainScreenActionsTest.names(launcher)));
        } finally {
            service.destroy();
        }
    }
}
