/*
 * Drives the app's screens under Robolectric against a local HttpServer that serves 60,000 seeded
 * random bytes, honours Range requests and records each request's User-Agent and Authorization.
 * The tests enter downloads through the launcher's new-download and clipboard dialogs, intents to
 * Downloader, the batch form and the settings Automation page. download() then takes the service
 * start the app queued, runs DownloadService by hand and waits for the database record to reach
 * the finished state. Waits idle the main looper while they poll, so work the UI posts there can
 * run. Some helpers come from IDMSettingsActivityTest and MainScreenActionsTest, and
 * pickMoveFolder is public for reuse.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.IDMSettingsActivityTest.openPage;
import static idm.internet.download.manager.IDMSettingsActivityTest.pageOf;
import static idm.internet.download.manager.IDMSettingsActivityTest.tap;
import static idm.internet.download.manager.MainScreenActionsTest.findList;
import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static idm.internet.download.manager.MainScreenActionsTest.shown;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;
import idm.clone.internet.download.manager.pro.R;

/**
 * Adding downloads (job 2, 3) as a user does, against a server on this machine: the new-download
 * dialog connects to a typed link and downloads it, keeps itself open on refusals and closes on
 * Cancel; a link another app opens shows the editor (the user has not chosen to skip it);
 * a shared text with several links lists them all; a shared download is named after its file, not
 * the text; the batch form reports its links as successful; the dialog for a pasted link keeps its
 * options under the advanced box, where they read their words, shows no view that link has no use for,
 * and its Browse icon opens the folder picker; the check and the download send the agent picked in
 * the dialog and its user and password.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDownloadTest {

    /**
     * Created fresh for each test in startServer and stopped in stopServer.
     */
    private HttpServer server;
    /**
     * 60,000 bytes, so the sizes the dialogs show contain "60", which the waits look for.
     */
    private final byte[] data = new byte[60_000];
    /**
     * The server's root link with its chosen port, ending in "/" so test paths are appended
     * directly.
     */
    private String base;
    /** The User-Agent and Authorization of each request the server got. */
    private final java.util.List<String> sent = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /**
     * Runs before each test: it fills the data, starts the server and fixes the app language
     * setting to "en".
     */
    @Before
    public void startServer() throws Exception {
        // A fixed seed gives the same bytes every run, so downloaded files can be compared byte
        // for byte.
        new Random(16).nextBytes(data);
        // Port 0 lets the system pick a free port; base reads it back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Appends one entry per request, of the form "agent | authorization". A missing header
            // concatenates as the text "null".
            sent.add(exchange.getRequestHeaders().getFirst("User-Agent") + " | " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Only paths under /attached/ get a Content-Disposition naming signed.bin.
            if (exchange.getRequestURI().getPath().startsWith("/attached/")) {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"signed.bin\"");
            }
            int from = 0;
            int to = data.length - 1;
            // For "bytes=100-", split with limit -1 keeps the empty tail, giving ["100", ""]. So
            // from is 100, to stays 59999, and Content-Range reads "bytes 100-59999/60000".
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) to = Integer.parseInt(parts[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // Any Range header gets 206, otherwise 200. The length is to - from + 1, which is
            // 59900 in the example above.
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, to - from + 1);
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        DbUtils2.getSettings(RuntimeEnvironment.getApplication()).putString("idm_pref_language", "en");
    }

    @After
    public void stopServer() {
        // Stops the server at once, with no grace period.
        server.stop(0);
    }

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper each round. It returns
     * quietly when time runs out, so callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scans all stored downloads and returns the first whose URL equals the link, or null if none
     * does.
     */
    private static DownloadInfo stored(String link) {
        for (DownloadInfo info : DownloadDatabase.getInstance(RuntimeEnvironment.getApplication()).getAllDownloads()) {
            if (link.equals(info.getUrl())) return info;
        }
        return null;
    }

    /**
     * Starts MainActivity with the package's launch intent, as a tap on the app icon would;
     * setup() runs it through create, start and resume.
     */
    private static MainActivity startLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps the add-link action and returns the dialog shown last.
     */
    private static MaterialDialog openNewDownload(MainActivity activity) {
        activity.findViewById(R.id.action_add_link).performClick();
        // The dialog finishes showing itself a moment later.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the download service on the start the app asked for, until the link is downloaded. */
    private File download(String link) throws InterruptedException {
        // start is a one-slot array so the lambda can write to it.
        Application app = RuntimeEnvironment.getApplication();
        Intent[] start = new Intent[1];
        waitFor(() -> {
            // Each poll drains the queue of started services and keeps the last ACTION_START seen,
            // skipping starts of other kinds.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (DownloadService.ACTION_START.equals(next.getAction())) start[0] = next;
            }
            return start[0] != null;
        });
        assertNotNull("the download service is asked to start it", start[0]);
        ServiceController<DownloadService> service = startService(app, start[0]);
        // Waits until the link's record exists and reports STATE_FINISHED. The service is then
        // destroyed before the record is read back for its folder and file name.
        waitFor(() -> stored(link) != null && stored(link).getStateCode() == DownloadInfo.STATE_FINISHED);
        service.destroy();
        DownloadInfo info = stored(link);
        assertEquals(DownloadInfo.STATE_FINISHED, info.getStateCode());
        return new File(info.getFolder(), info.getFileName());
    }

    @Test
    public void newDownloadRefusesBadLinksConnectsToATypedOneAndDownloadsIt() throws Exception {
        MainActivity activity = startLauncher();
        MaterialDialog dialog = openNewDownload(activity);
        // The neutral button is Cancel here.
        dialog.getActionButton(Sentiment.NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Cancel closes the dialog", dialog.isShowing());

        dialog = openNewDownload(activity);
        TextView link = dialog.findViewById(R.id.link);
        TextView error = dialog.findViewById(R.id.errorMessage);
        // With the link empty, the error appears right after the click, without waiting.
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        assertEquals(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_link), error.getText().toString());
        assertTrue(dialog.isShowing());
        // A malformed scheme. The button still reads Connect, and the error shows only after the
        // check completes, hence the wait.
        link.setText("htp:/x");
        assertEquals(activity.getString(R.string.connect), dialog.getActionButton(Sentiment.POSITIVE).getText().toString());
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_invalid_url), error.getText().toString());
        assertTrue("a refused link keeps the dialog open", dialog.isShowing());

        String url = base + "a.bin";
        link.setText(url);
        File folder = new File(activity.getFilesDir(), "Typed");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        ((TextView) dialog.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        // Connect asks the server (size, name) and the dialog stays for Start.
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        TextView size = dialog.findViewById(R.id.size);
        // The size appears once Connect has reached the server; 60,000 bytes shows with "60" in
        // it.
        waitFor(() -> size.getText().toString().contains("60"));
        assertTrue(size.getText().toString(), size.getText().toString().contains("60"));
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.start), dialog.getActionButton(Sentiment.POSITIVE).getText().toString());
        dialog.getActionButton(Sentiment.POSITIVE).performClick();

        File file = download(url);
        // The file keeps the link's own name inside the typed folder, and its bytes match what the
        // server sent.
        assertEquals(new File(folder, "a.bin"), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadSendsTheAgentPickedInItsDialogAndItsUserAndPassword() throws Exception {
        MainActivity activity = startLauncher();
        MaterialDialog dialog = openNewDownload(activity);
        String url = base + "attached/file";
        ((TextView) dialog.findViewById(R.id.link)).setText(url);
        File folder = new File(activity.getFilesDir(), "Signed");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        ((TextView) dialog.findViewById(R.id.location)).setText(folder.getAbsolutePath());
        // Ticking the advanced box shows the agent picker and the user and password fields.
        dialog.findViewById(R.id.cbAdvanceOption).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner agent = dialog.findViewById(R.id.userAgent);
        assertTrue("the agent picker shows", shown(agent));
        agent.performClick();
        // The picker's list is filled asynchronously, so the test waits for more than one entry
        // before opening the popup.
        waitFor(() -> agent.getAdapter().getCount() > 1);
        ListView agents = MainScreenActionsTest.findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Picks position 1, which must read as the desktop agent; the expected header below uses
        // agent 1 as well.
        agents.performItemClick(agents.getAdapter().getView(1, null, agents), 1, 1);
        assertEquals(activity.getString(R.string.agent_desktop), agent.getText().toString());
        TextView user = dialog.findViewById(R.id.user);
        TextView pass = dialog.findViewById(R.id.pass);
        assertTrue(shown(user) && shown(pass));
        user.setText("ann");
        pass.setText("secret");
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        TextView size = dialog.findViewById(R.id.size);
        waitFor(() -> size.getText().toString().contains("60"));
        assertEquals(activity.getString(R.string.start), dialog.getActionButton(Sentiment.POSITIVE).getText().toString());
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        download(url);

        // The expected entry is agent 1, then " | Basic ", then the Base64 of the typed user and
        // password joined by ":", as Basic authorization encodes them.
        String expected = DbUtils2.getSettings(activity).getUserAgent(activity, 1) + " | Basic "
                + java.util.Base64.getEncoder().encodeToString("ann:secret".getBytes());
        // Connect and the download each reach the server, so at least two requests, and every one
        // must carry the same pair.
        assertTrue("the check and the download asked: " + sent, sent.size() >= 2);
        for (String request : sent) assertEquals(expected, request);
    }

    @Test
    public void pastedLinkDialogKeepsItsOptionsUnderTheAdvancedBoxAndBrowseOpensTheFolderPicker() throws Exception {
        MainActivity activity = startLauncher();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds a plain link that the add-from-clipboard action picks up.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", base + "report.zip"));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        TextView size = dialog.findViewById(R.id.size);
        // Waits for the dialog's automatic check of the pasted link to fill in the size.
        waitFor(() -> size.getText().toString().contains("60"));
        assertTrue("the server was asked: " + size.getText(), size.getText().toString().contains("60"));
        // A plain link on a phone without SD cards: no key fields, no link-text box, no SD-card box, no secure-link row.
        for (int id : new int[]{R.id.cbUseWebpageTitle, R.id.decryption_key_layout, R.id.decryption_key, R.id.decryption_iv,
                R.id.cbSdcard, R.id.secureUriLL, R.id.secureUri}) {
            assertFalse(activity.getResources().getResourceEntryName(id) + " is not shown", dialog.findViewById(id).isShown());
        }
        // Each pair is a view id and the string its label must show.
        int[][] options = {{R.id.cbWifi, R.string.wifi_only}, {R.id.cbRetry, R.string.retry_on_error},
                {R.id.cbAdvanceDownload, R.string.advanced_download_method}, {R.id.cbProxy, R.string.use_proxy}};
        for (int[] option : options) assertFalse("hidden until the advanced box is ticked", dialog.findViewById(option[0]).isShown());
        // These two boxes show from the start, labelled with their strings.
        for (int[] option : new int[][]{{R.id.cbHidden, R.string.hidden_download}, {R.id.cbAdvanceOption, R.string.settings_advanced}}) {
            TextView box = dialog.findViewById(option[0]);
            assertTrue(shown(box));
            assertEquals(activity.getString(option[1]), box.getText().toString());
        }
        View advanced = dialog.findViewById(R.id.cbAdvanceOption);
        // Ticking shows the four options and the parts slider, and unticking hides them again;
        // each click is followed by 50 ms of main-looper time.
        advanced.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        for (int[] option : options) {
            TextView box = dialog.findViewById(option[0]);
            assertTrue(activity.getString(option[1]) + " shows once the advanced box is ticked", shown(box));
            assertEquals(activity.getString(option[1]), box.getText().toString());
        }
        assertTrue("the parts slider shows", shown(dialog.findViewById(R.id.sliderThreadNum)));
        advanced.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        for (int[] option : options) assertFalse("hidden again once unticked", dialog.findViewById(option[0]).isShown());
        View browse = dialog.findViewById(R.id.fmDestBrowse);
        assertTrue("Browse is shown with a size", shown(browse));
        // The Browse icon must start FolderPicker.
        browse.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderPicker.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void openedLinkShowsTheEditor() {
        Application app = RuntimeEnvironment.getApplication();
        String url = base + "opened.bin";
        // A VIEW intent carrying the link opens Downloader, which stays open to show the editor.
        Downloader downloader = Robolectric.buildActivity(Downloader.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, Downloader.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(downloader.isFinishing());
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(url, ((TextView) editor.findViewById(R.id.link)).getText().toString());
        // With no link text given, the box for naming the file after it stays hidden.
        assertFalse("no link text to name the file after", editor.findViewById(R.id.cbUseWebpageTitle).isShown());
        // Nothing is stored while the editor is only showing.
        assertEquals("nothing is added before the user says so", null, stored(url));

        // Opened with the link's text as the file name: the box to keep that name shows, ticked, with its word.
        Robolectric.buildActivity(Downloader.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, Downloader.class)
                .putExtra("link_text_used_as_filename", true).putExtra("extra_filename", "Annual report")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        android.widget.CheckBox useLinkText = ShadowDialog.getLatestDialog().findViewById(R.id.cbUseWebpageTitle);
        assertTrue(shown(useLinkText));
        assertTrue(useLinkText.isChecked());
        assertEquals(app.getString(R.string.use_link_text_title), useLinkText.getText().toString());
    }

    @Test
    public void sharedTextWithSeveralLinksListsThemAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Downloader.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "get " + base + "a.bin, " + base + "b.bin and " + base + "c.bin");
        Robolectric.buildActivity(Downloader.class, share).setup();
        ListView[] list = new ListView[1];
        // Waits for a dialog that holds the link list, since it may appear after setup returns.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            list[0] = latest == null ? null : latest.findViewById(R.id.urlList);
            return list[0] != null;
        });
        assertNotNull("the links are listed", list[0]);
        assertEquals(3, list[0].getAdapter().getCount());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Selects all three links and presses the neutral button, then waits until each link has a
        // record.
        dialog.findViewById(R.id.cbSelectAll).performClick();
        dialog.getActionButton(Sentiment.NEUTRAL).performClick();
        waitFor(() -> stored(base + "a.bin") != null && stored(base + "b.bin") != null && stored(base + "c.bin") != null);
        // Each record is named after the last part of its link.
        assertEquals("b.bin", stored(base + "b.bin").getFileName());
        assertEquals("c.bin", stored(base + "c.bin").getFileName());
    }

    @Test
    public void sharedLinkIsNamedAfterItsFileNotTheText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Skipping the editor lets the shared link start with no dialog.
        DbUtils2.getSettings(app).putBoolean("idm_pref_skip_editor", true);
        String url = base + "files/shared.pdf";
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Downloader.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Grab this: " + url);
        Robolectric.buildActivity(Downloader.class, share).setup();
        File file = download(url);
        // The file lands in the category folder for 2 under the download folder, named from the
        // link's path and not from the shared text.
        assertEquals(new File(DbUtils2.getSettings(app).getDownloadDir(), DbUtils2.getCategoryFolderName(2)), file.getParentFile());
        assertEquals("shared.pdf", file.getName());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    /** Picks the folder Moved for Move files when download finishes on the Automation page, as a user does. */
    public static File pickMoveFolder() {
        // Opens the Automation page and taps the move-on-finish preference, which must start an
        // activity for a result.
        IDMSettingsActivity settings = openPage(IDMSettingsActivity.AUTOMATION_FRAGMENT);
        tap(pageOf(settings), "idm_pref_move_files_download_finish");
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The folder is created under external storage so the picker lists it.
        File moved = new File(Environment.getExternalStorageDirectory(), "Moved");
        assertTrue(moved.mkdirs() || moved.isDirectory());
        // The picker is built from the same intent the settings screen sent.
        FolderPicker picker = Robolectric.buildActivity(FolderPicker.class, pick).setup().get();
        ListView entries = findList(picker.getWindow().getDecorView());
        // Clicks the entry reading exactly "Moved/"; if none matches, nothing is selected.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Moved/".equals(entries.getAdapter().getItem(i))) {
                entries.performItemClick(null, i, i);
                break;
            }
        }
        // Clicks the last view in the column holding the list, relying on that position to confirm
        // the choice.
        ViewGroup column = (ViewGroup) entries.getParent();
        column.getChildAt(column.getChildCount() - 1).performClick();
        // Passes the picker's result code and intent back to the settings screen, as the system
        // would on return.
        shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return moved;
    }

    /** Move files when download finishes, given a folder on the Automation page: a finished download ends up there. */
    @Test
    public void finishedDownloadMovesToTheFolderPickedInSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Moved must be picked before the download starts, so the finished file is moved there.
        File moved = pickMoveFolder();
        DbUtils2.getSettings(app).putBoolean("idm_pref_skip_editor", true);
        String url = base + "moved.pdf";
        Robolectric.buildActivity(Downloader.class, new Intent(Intent.ACTION_SEND).setClass(app, Downloader.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)).setup();
        File file = download(url);
        // The finished file sits in Moved under its link name, with the same bytes.
        assertEquals(new File(moved, "moved.pdf"), file);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void batchFormReportsItsLinksAsSuccessful() throws Exception {
        MainActivity activity = startLauncher();
        // Opens the batch form through the navigation item of that name.
        activity.selectNavigationItem("nav_batch_download_selection", 0, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog form = (MaterialDialog) ShadowDialog.getLatestDialog();
        File folder = new File(activity.getFilesDir(), "Batch");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        ((TextView) form.findViewById(R.id.batch_links)).setText(base + "x.bin\n" + base + "y.bin\n" + base + "z.bin");
        ((TextView) form.findViewById(R.id.batch_folder)).setText(folder.getAbsolutePath());
        form.getActionButton(Sentiment.POSITIVE).performClick();
        // Waits for a dialog other than the form whose title is the batch-download string followed
        // by "!", the summary.
        waitFor(() -> ShadowDialog.getLatestDialog() != form && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView() != null
                && (activity.getString(R.string.batch_download) + "!").equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()));
        MaterialDialog summary = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = summary.getContentView().getText().toString();
        // All three links count as successful and none as errored; z.bin's record is checked as
        // well.
        assertTrue(text, text.contains(activity.getString(R.string.successful) + ": 3"));
        assertTrue(text, text.contains(activity.getString(R.string.errored) + ": 0"));
        assertNotNull(stored(base + "z.bin"));
    }

    /** The folder picked through the pasted link dialog's Browse icon is written into its location field. */
    @Test
    public void browseWritesThePickedFolderIntoTheDialog() throws Exception {
        MainActivity activity = startLauncher();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", base + "report.zip"));
        activity.findViewById(R.id.action_add_clipboard).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.fmDestBrowse).performClick();
        // Browse starts the picker for a result; its intent is captured so an answer can be
        // returned.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File folder = new File(activity.getFilesDir(), "Browsed");
        assertTrue(folder.mkdirs() || folder.isDirectory());
        // Returns RESULT_OK with the folder path in the "result" extra, which the dialog must
        // write into its location field.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().putExtra("result", folder.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(folder.getAbsolutePath(), ((TextView) dialog.findViewById(R.id.location)).getText().toString());
    }
}
