/*
 * Checks the add-download activity end to end against a small HTTP server started for each test on
 * a free loopback port. The server returns the same 150,000 seeded bytes for any file name under
 * /files/, so song, tune and clip links all download the same data. Each test starts Downloader
 * with a built intent, then drives dialogs or the recorded service start and polls the main looper
 * with short sleeps until the database row, dialog or message appears. Rows are looked up by link,
 * with distinct file names where a clean match is needed.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.download.DbUtils2;
import app.download.DialogAction;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import idm.clone.internet.download.manager.pro.R;

/**
 * Jobs 2 and 3 through the add-download screen (Downloader), against a server on this machine: a
 * link handed to it by an intent is stored and downloaded when the user skips the editor; with the
 * editor, the add dialog connects to the link (size, name) and Start stores and starts it, or, when
 * the file is already in the folder, asks and adds the download under a numbered name; several
 * links are listed and the chosen ones added (probed for their size); a shared text without a link is refused with the invalid-link
 * message. The download database outlives each test, so rows are looked up by their link.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * Created fresh in startServer for every test and stopped in stopServer, so each test has its
     * own port.
     */
    private HttpServer server;
    /**
     * The body served for every link. Its length is what the editor shows as "150 kB" and what a
     * finished download is compared against byte for byte.
     */
    private final byte[] data = new byte[150_000];
    /**
     * Built from the port the server actually got. Other links are made by swapping the file name.
     */
    private String url;

    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same bytes on every run; any corrupted or misplaced range shows
        // up in the final byte comparison.
        new Random(7).nextBytes(data);
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves the same data for every path under /files/, which is why tune.mp3 and
        // clip.mp3 need no entries of their own.
        server.createContext("/files/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = data.length - 1;
            // Only a single "bytes=" range is understood. The -1 split limit keeps a trailing
            // empty part, so "bytes=1000-" gives ["1000", ""] and runs to the last byte (149999).
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) to = Integer.parseInt(parts[1]);
                // For example "bytes 1000-149999/150000": the total after the slash tells the
                // client the full size even on a partial reply.
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            // Advertising byte ranges lets the downloader split the file or resume instead of
            // fetching it in one stream.
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Any Range header answers 206, and none answers 200. The length is the inclusive
            // span, 150000 for a whole-file request.
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes exactly the requested slice, so pieces fetched in parallel must be placed
                // at their own offsets to rebuild the data.
                out.write(data, from, to - from + 1);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/song.mp3";
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the listener at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void linkFromAnIntentIsStoredAndDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user chose to skip the editor.
        DbUtils2.getSettings(app).putBoolean("idm_pref_skip_editor", true);
        // An explicit component with VIEW data hands the link over the way another app would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, Downloader.class);
        // setup() runs create, start and resume. With the editor skipped, the activity stores the
        // link and finishes without a dialog.
        Downloader downloader = Robolectric.buildActivity(Downloader.class, view).setup().get();
        // Drains the work posted to the main thread so the finish and the database write have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloader.isFinishing());

        // The database outlives tests, so every row is scanned for this link. If several match,
        // the last one listed is kept.
        DownloadInfo stored = null;
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            if (url.equals(info.getUrl())) stored = info;
        }
        assertNotNull("the link is stored as a download", stored);
        // The name comes from the link's last path segment.
        assertEquals("song.mp3", stored.getFileName());

        // Robolectric records the start request but does not run the service, so the test builds
        // the service itself from that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("the download service is asked to start it", start);
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start)
                .create().startCommand(0, 1);
        // The tag is the key used to reload the same row while polling.
        String tag = stored.getTag();
        // Up to 20 seconds. Each round idles the main looper so callbacks posted by the transfer
        // threads run, then re-reads the row.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = DownloadDatabase.getInstance(app).getDownloadInfo(tag);
            if (stored != null && stored.getStateCode() == DownloadInfo.STATE_FINISHED) break;
            Thread.sleep(20);
        }
        // If the deadline passed first, this fails and reports the last state seen.
        assertEquals(DownloadInfo.STATE_FINISHED, stored.getStateCode());
        // The file at folder plus name must equal the served bytes exactly.
        assertArrayEquals(data, Files.readAllBytes(new File(stored.getFolder(), stored.getFileName()).toPath()));
        // Tears the service down so its threads do not carry over into the next test.
        service.destroy();
    }

    @Test
    public void addDialogConnectsToTheLinkAndStartsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The force_editor extra asks for the add dialog instead of an immediate download.
        Intent edit = new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, Downloader.class).putExtra("force_editor", true);
        Downloader downloader = Robolectric.buildActivity(Downloader.class, edit).setup().get();
        // The add dialog shown during setup is the latest one.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView size = dialog.findViewById(R.id.size);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the connection's result reaches the size field. 150,000
        // bytes is shown as "150 kB".
        while (!size.getText().toString().contains("150 kB") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The connection found the file's size (150000 bytes) and its name.
        assertTrue(size.getText().toString(), size.getText().toString().contains("150 kB"));
        // The name field holds the base name only. The extension comes back on the stored row
        // ("song.mp3" below).
        assertEquals("song", ((TextView) dialog.findViewById(R.id.file_name_view)).getText().toString());
        // The user's download folder exists; Start adds the download and starts it.
        String folder = ((TextView) dialog.findViewById(R.id.location)).getText().toString();
        // The location may not exist in the test sandbox, so it is created here so that Start can
        // use it.
        assertTrue(new File(folder).isDirectory() || new File(folder).mkdirs());
        // POSITIVE is the Start button.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        DownloadInfo stored = null;
        deadline = System.currentTimeMillis() + 10000;
        // Storing happens off the click, so the loop polls until a row with this link shows up or
        // 10 seconds pass.
        while (stored == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
                if (url.equals(info.getUrl())) stored = info;
            }
            Thread.sleep(20);
        }
        assertNotNull("Start stores the download", stored);
        assertEquals("song.mp3", stored.getFileName());
        // The stored folder is exactly the text of the location field.
        assertEquals(folder, stored.getFolder());
        // Only the recorded start request is checked. The service is not run in this test.
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("and asks the download service to start it", start);
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
    }

    /** Opens the add-download editor for the link, once the server's size (150 kB) is shown in it. */
    private static MaterialDialog openEditor(Application app, String link) throws InterruptedException {
        // Same start as the editor test: the link as VIEW data plus force_editor.
        Intent edit = new Intent(Intent.ACTION_VIEW, Uri.parse(link), app, Downloader.class).putExtra("force_editor", true);
        Robolectric.buildActivity(Downloader.class, edit).setup();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView size = dialog.findViewById(R.id.size);
        // If the size never appears, idleUntil just returns after the timeout and the dialog is
        // returned anyway. Later assertions then catch the failure.
        idleUntil(() -> size.getText().toString().contains("150 kB"));
        return dialog;
    }

    /** Lets the main looper run until done holds, ten seconds at the most. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle, with a 20 ms sleep between rounds. A
        // condition already true returns without idling at all.
        for (long deadline = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void existingFileIsKeptAndTheNewDownloadNumbered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MaterialDialog dialog = openEditor(app, url);
        // The location field gives the folder the download would be saved to.
        String folder = ((TextView) dialog.findViewById(R.id.location)).getText().toString();
        File existing = new File(folder, "song.mp3");
        assertTrue(existing.getParentFile().isDirectory() || existing.getParentFile().mkdirs());
        // A 10-byte file with the target name forces the name clash.
        Files.write(existing.toPath(), new byte[10]);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the click's posted work so the wait dialog and conflict check can start.
        shadowOf(Looper.getMainLooper()).idle();
        // A "Please wait" dialog stands between the form and the question, which has the choices.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        // The prompt names the file that is there and offers no "update existing link" (no stored
        // download has it); its first choice, "add numbered file", is preselected.
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The prompt's title is the file-exists text.
        assertEquals(app.getString(R.string.file_exists), prompt.getTitleView().getText().toString());
        // Accepts the preselected "add numbered file" choice.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        DownloadInfo stored = null;
        long deadline = System.currentTimeMillis() + 10000;
        while (stored == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
                if (url.equals(info.getUrl())) stored = info;
            }
            Thread.sleep(20);
        }
        assertNotNull(stored);
        // The number goes before the extension: "song.mp3" becomes "song_1.mp3".
        assertEquals("song_1.mp3", stored.getFileName());
        // The file already there is left untouched at 10 bytes.
        assertEquals(10, existing.length());
    }

    @Test
    public void existingFileIsNumberedAndStartedWhileOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A link no other test stores, so the row found below can only come from this test. The
        // server returns the same data for it.
        String tune = url.replace("song.mp3", "tune.mp3");
        MaterialDialog dialog = openEditor(app, tune);
        File existing = new File(((TextView) dialog.findViewById(R.id.location)).getText().toString(), "tune.mp3");
        assertTrue(existing.getParentFile().isDirectory() || existing.getParentFile().mkdirs());
        // The clash is set up as in the previous test, this time with tune.mp3.
        Files.write(existing.toPath(), new byte[10]);
        // The device has lost its network when the user presses Start, then "add numbered file".
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Start is pressed after the network is cleared, so the conflict path runs with no active
        // network.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the dialog carrying a list, which is the conflict prompt rather than the wait
        // dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        DownloadInfo stored = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Also waits for the add dialog to close, because the row can be written before the dialog
        // is dismissed.
        while ((stored == null || dialog.isShowing()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
                if (tune.equals(info.getUrl())) stored = info;
            }
            Thread.sleep(20);
        }
        assertNotNull(stored);
        // Numbered the same way as when online.
        assertEquals("tune_1.mp3", stored.getFileName());
        // The start finished: the add dialog is closed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void severalLinksAreListedAndTheChosenOnesAdded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String second = url.replace("song.mp3", "clip.mp3");
        // url_list carries both links. The VIEW data is the first of them.
        Intent several = new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, Downloader.class).putExtra("force_editor", true)
                .putStringArrayListExtra("url_list", new java.util.ArrayList<>(java.util.Arrays.asList(url, second)));
        // Builds and shows the activity with both links in its intent.
        Robolectric.buildActivity(Downloader.class, several).setup();
        // The list opens once a background task has checked the links against the stored ones.
        android.widget.ListView list = null;
        // Keeps the dialog that holds the list so it can be used after the loop.
        android.app.Dialog latest = null;
        long opened = System.currentTimeMillis() + 10000;
        while (list == null && System.currentTimeMillis() < opened) {
            shadowOf(Looper.getMainLooper()).idle();
            latest = ShadowDialog.getLatestDialog();
            // A dialog without the urlList view (or no dialog yet) keeps the loop going.
            list = latest == null ? null : latest.findViewById(R.id.urlList);
            if (list == null) Thread.sleep(20);
        }
        assertNotNull("the list of links opens", list);
        MaterialDialog dialog = (MaterialDialog) latest;
        // One row per link.
        assertEquals(2, list.getAdapter().getCount());
        // Select all ticks both rows.
        dialog.findViewById(R.id.cbSelectAll).performClick();
        String folder = ((TextView) dialog.findViewById(R.id.location)).getText().toString();
        // Add (neutral) stores the chosen links without starting them.
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        // Keyed by link and cleared every round, so only the rows present now are counted. Rows
        // left by earlier tests with the same link collapse into one entry, the last one listed.
        java.util.Map<String, DownloadInfo> stored = new java.util.HashMap<>();
        long deadline = System.currentTimeMillis() + 10000;
        while (stored.size() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            stored.clear();
            for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
                if (info.getUrl().equals(url) || info.getUrl().equals(second)) stored.put(info.getUrl(), info);
            }
            Thread.sleep(20);
        }
        // Both chosen links must be stored before the 10-second deadline.
        assertEquals(2, stored.size());
        assertEquals("song.mp3", stored.get(url).getFileName());
        assertEquals("clip.mp3", stored.get(second).getFileName());
        // The server was asked: the size is known.
        assertEquals(data.length, stored.get(url).getSize());
        // The stored folder need only begin with the location text, not equal it.
        assertTrue(stored.get(url).getFolder().startsWith(folder));
    }

    @Test
    public void sharedTextWithoutALinkIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        // The database persists across tests, so the check is relative to this count.
        int before = DownloadDatabase.getInstance(app).getAllDownloads().size();
        // A plain-text share with no address in it, the editor forced as for a link.
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Downloader.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "just some words, no address").putExtra("force_editor", true);
        Downloader downloader = Robolectric.buildActivity(Downloader.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity closes on its own once the text holds no link.
        assertTrue(downloader.isFinishing());
        // Robolectric records the latest toast, which must be the invalid-link message.
        assertEquals(app.getString(R.string.err_invalid_url), ShadowToast.getTextOfLatestToast());
        // Nothing was added.
        assertEquals(before, DownloadDatabase.getInstance(app).getAllDownloads().size());
    }

    @Test
    public void aMissingFolderIsReportedAsNotFound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MaterialDialog dialog = openEditor(app, url);
        // The chosen folder is gone and its parent cannot be written (as a removed card's folder).
        ((TextView) dialog.findViewById(R.id.location)).setText("/proc/1/gone/Download");
        // Start is pressed with the unwritable location in place.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The error line inside the add dialog. The wait ends once it has any text.
        TextView error = dialog.findViewById(R.id.errorMessage);
        idleUntil(() -> error.getText().length() > 0);
        // The message is the error title, ": ", then the not-found text.
        assertEquals(app.getString(R.string.title_error) + ": " + app.getString(R.string.err_location_not_found), error.getText().toString());
    }
}
