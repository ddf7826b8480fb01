/*
 * Robolectric tests of two website rules: a domain mapped to an app, and a per-site download
 * limit. The mapping test registers an app that views https links, adds the mapping through the
 * settings list and its dialog, then opens the browser and asks the tab's WebViewClient whether to
 * take over each link. The limit tests run a local HTTP server whose answers can be held by the
 * hold latch and counted per host and path in answering. Downloads go in through the batch form,
 * and the test starts DownloadService with the ACTION_START intent the app sent. Results are then
 * read from the download database or from the service's broadcasts.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.activity.UrlToAppMappingActivity;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.download.AppDialog;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 10, website rules as they take effect: a link whose domain is mapped to an app on the
 * URL-to-app screen leaves the browser for that app; a site's download limit set on its screen
 * holds the site's further downloads back while another site's run.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteRulesTest {

    /** Sends the links through the download list's batch form, into a folder of that name. */
    private static void batchAdd(MainActivity activity, String links, String folderName) {
        // The main looper is idled before the dialog is read, so the posted show has run and
        // getLatestDialog returns the batch form.
        activity.selectNavigationItem("nav_batch_download_selection", 0, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog batch = (MaterialDialog) ShadowDialog.getLatestDialog();
        File folder = new File(activity.getFilesDir(), folderName);
        // mkdirs returns false when the folder already exists, so either outcome passes.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        ((TextView) batch.findViewById(R.id.batch_links)).setText(links);
        ((TextView) batch.findViewById(R.id.batch_folder)).setText(folder.getAbsolutePath());
        // The intent this click sends to the service is not started here; callers pick it up with
        // nextServiceIntent and start the service themselves.
        batch.getActionButton(Sentiment.POSITIVE).performClick();
    }

    /** The last intent with that action the app sent the download service, once one is sent. */
    private static Intent nextServiceIntent(Application app, String action) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each poll drains every queued started-service intent and keeps the last one with the
            // action. Intents with other actions are consumed and lost to later calls.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(next.getAction())) found[0] = next;
            }
            return found[0] != null;
        });
        // waitFor returns quietly on timeout, so this assertion is what fails when no such intent
        // came within 20 seconds.
        assertNotNull(found[0]);
        return found[0];
    }

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper between checks so callbacks
     * posted by the app run. It never fails by itself; callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A main-frame GET with a user gesture, no headers and no redirect: the request a WebView
     * passes when a link on the page is tapped.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void linkOfAMappedDomainOpensTheMappedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The player app views web links (its filter names no site).
        ComponentName player = new ComponentName("com.example.player", "com.example.player.Watch");
        // The activity is registered first so the package manager can resolve intents to it once
        // the filter is added.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);

        // The mapping is added on the list the browser's settings open.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
        // Clicks the header whose title is the domain-to-app-mapping string; that click starts
        // UrlToAppMappingActivity, and its intent is read from the settings activity below.
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.domain_to_app_mapping).equals(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).title)) {
                headers.performItemClick(null, i, i);
            }
        }
        UrlToAppMappingActivity screen = Robolectric.buildActivity(UrlToAppMappingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The floating button opens the add dialog, which has a domain field and a mapping field.
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.domain)).setText("videos.example.org");
        ((EditText) dialog.findViewById(R.id.mapping)).setText("com.example.player");
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        // Waits for the dialog to close so the mapping is saved before the browser reads it.
        waitFor(() -> !dialog.isShowing());

        // The start page only gives the tab a WebView to work with; whether it loads is not
        // checked.
        acr.browser.lightning.activity.MainActivity browser = Robolectric.buildActivity(acr.browser.lightning.activity.MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/page.html"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the activities the browser started during setup, so the next read gets only the
        // one started for the link.
        while (shadowOf(browser).getNextStartedActivity() != null) { }
        WebView web = browser.mTabsManager.getCurrentTab().getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A link of the page, followed as the WebView asks its client: a mapped one goes to the app.
        String link = "https://videos.example.org/watch?v=1";
        // True means the client handled the link itself instead of loading it in the tab.
        assertTrue(client.shouldOverrideUrlLoading(web, request(link)));
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        // Checks that the started intent resolves to the player activity registered above.
        assertEquals(player, app.getPackageManager().resolveActivity(started, 0).activityInfo.getComponentName());
        // Another site's link loads in the tab.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://news.example.net/story")));
    }

    /** Once set, each answer of the server waits for it. */
    private volatile CountDownLatch hold;
    /** How many requests for each host and path are being answered. */
    private final Map<String, Integer> answering = new HashMap<>();

    /**
     * Synchronized because the server's pool threads update the counts while the test thread reads
     * them. A request adds 1 on arrival and -1 when done, so a finished file stays in the map at
     * 0.
     */
    private synchronized void answering(String file, int change) {
        answering.merge(file, change, Integer::sum);
    }

    /**
     * A file that was never requested counts as 0 and gives false.
     */
    private synchronized boolean isAnswering(String file) {
        return answering.getOrDefault(file, 0) > 0;
    }

    /** Files served from 127.0.0.1 with Range support. */
    private HttpServer serve(byte[] data) throws Exception {
        // Port 0 lets the system pick a free port; tests read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String file = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + exchange.getRequestURI().getPath();
            // Counted before the wait on the latch, so a held request already shows as answering.
            answering(file, 1);
            try {
                // The volatile field is read once. With no latch the answer goes out at once; a
                // held answer goes out when the latch opens or after 20 seconds.
                CountDownLatch latch = hold;
                if (latch != null) latch.await(20, TimeUnit.SECONDS);
                String range = exchange.getRequestHeaders().getFirst("Range");
                int start = 0;
                int end = data.length - 1;
                int code = 200;
                if (range != null && range.startsWith("bytes=")) {
                    // The limit -1 keeps a trailing empty piece. For example, "bytes=500-" on 2000
                    // bytes gives parts "500" and "", so start is 500 and end stays 1999. That
                    // sends 206 with "bytes 500-1999/2000" and 1500 bytes.
                    String[] parts = range.substring(6).split("-", -1);
                    start = Integer.parseInt(parts[0]);
                    if (parts.length > 1 && !parts[1].isEmpty()) end = Integer.parseInt(parts[1]);
                    code = 206;
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
                }
                exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                // The length is the inclusive byte count of the range, or the whole array without
                // a Range header.
                exchange.sendResponseHeaders(code, end - start + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data, start, end - start + 1);
                }
            } catch (Exception e) {
                // Any failure, such as a bad Range value or a dropped client, just closes the
                // exchange; the finally block still lowers the count.
                exchange.close();
            } finally {
                answering(file, -1);
            }
        });
        // Each request is answered on its own thread, so a held answer holds no other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /**
     * Reads the saved state from the download database; -1 when no download has that link.
     */
    private static int stateOf(Application app, String link) {
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            if (link.equals(info.getUrl())) return info.getStateCode();
        }
        return -1;
    }

    /** The state the service last told the list for the download of that link. */
    private static int toldState(Application app, String link) {
        // Broadcasts are scanned in the order sent, so the last one for the link wins; -1 when
        // none named it.
        int state = -1;
        for (Intent told : shadowOf(app).getBroadcastIntents()) {
            DownloadInfo info = DownloadService.ACTION_BROADCAST.equals(told.getAction()) ? told.getParcelableExtra(DownloadService.EXTRA_INFO) : null;
            if (info != null && link.equals(info.getUrl())) state = info.getStateCode();
        }
        return state;
    }

    @Test
    public void siteLimitHoldsItsSecondDownloadBackButNotAnotherSites() throws Exception {
        // Each file is 2000 zero bytes, whatever its path.
        HttpServer server = serve(new byte[2000]);
        try {
            Application app = RuntimeEnvironment.getApplication();
            int port = server.getAddress().getPort();
            String first = "http://127.0.0.1:" + port + "/first.bin";
            String second = "http://127.0.0.1:" + port + "/second.bin";
            String other = "http://localhost:" + port + "/other.bin";
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // One download at a time from 127.0.0.1, counted by download link.
            WebsiteDownloadLimit limits = Robolectric.buildActivity(WebsiteDownloadLimit.class, new Intent(app, WebsiteDownloadLimit.class)).setup().get();
            limits.findViewById(R.id.fab).performClick();
            Dialog limitDialog = ShadowDialog.getLatestDialog();
            ((TextView) limitDialog.findViewById(R.id.website)).setText("127.0.0.1");
            ((TextView) limitDialog.findViewById(R.id.limit)).setText("1");
            ((CheckBox) limitDialog.findViewById(R.id.download_link)).setChecked(true);
            ((AppDialog) limitDialog).getActionButton(Sentiment.POSITIVE).performClick();
            ListView list = limits.findViewById(R.id.website_list);
            // One row in the list shows the limit was saved before the screen is finished.
            waitFor(() -> list.getAdapter().getCount() == 1);
            limits.finish();

            // The three links go in through the download list's batch form.
            batchAdd(activity, first + "\n" + second + "\n" + other, "Limited");
            Intent start = nextServiceIntent(app, DownloadService.ACTION_START);

            // Set before the service starts, so every request waits. Both running downloads can
            // then be seen answering at the same time, and none finishes early.
            hold = new CountDownLatch(1);
            ServiceController<DownloadService> service = startService(app, start);
            // The first download of 127.0.0.1 and the one of localhost are fetched at the same time;
            // the second of 127.0.0.1 waits in the queue.
            waitFor(() -> isAnswering("127.0.0.1/first.bin") && isAnswering("localhost/other.bin"));
            assertTrue(isAnswering("127.0.0.1/first.bin") && isAnswering("localhost/other.bin"));
            // The queued state comes from the service's broadcasts, since the second download has
            // sent no request yet.
            assertEquals(DownloadInfo.STATE_QUEUED, toldState(app, second));
            assertFalse(isAnswering("127.0.0.1/second.bin"));

            // Opens the latch for held answers; later requests pass at once, since the count stays
            // at zero.
            hold.countDown();
            waitFor(() -> stateOf(app, first) == DownloadInfo.STATE_FINISHED && stateOf(app, second) == DownloadInfo.STATE_FINISHED
                    && stateOf(app, other) == DownloadInfo.STATE_FINISHED);
            // Once the first is done, the second starts.
            assertEquals(DownloadInfo.STATE_FINISHED, stateOf(app, second));
            // Only after all three finished, so destroying the service cuts no running download.
            service.destroy();
        } finally {
            // Stops with no delay; the finally block also runs when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aRunningDownloadGoesOnWhenTheSiteLimitsScreenIsLeft() throws Exception {
        HttpServer server = serve(new byte[2000]);
        try {
            Application app = RuntimeEnvironment.getApplication();
            String link = "http://127.0.0.1:" + server.getAddress().getPort() + "/running.bin";
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            batchAdd(activity, link, "Running");
            Intent start = nextServiceIntent(app, DownloadService.ACTION_START);
            // Holding the answer keeps the download running when the screen is left.
            hold = new CountDownLatch(1);
            ServiceController<DownloadService> service = startService(app, start);
            waitFor(() -> isAnswering("127.0.0.1/running.bin"));
            assertTrue(isAnswering("127.0.0.1/running.bin"));

            // The user looks at the site limits and leaves the screen, which restarts the service's downloads.
            Robolectric.buildActivity(WebsiteDownloadLimit.class, new Intent(app, WebsiteDownloadLimit.class)).setup().pause().stop().destroy();
            Intent restart = nextServiceIntent(app, DownloadService.ACTION_RESTART_SERVICE);
            // The restart goes to the same service instance as its second command, start id 2,
            // while the first download is still held.
            service.withIntent(restart).startCommand(0, 2);
            // Released only after the restart, so the held request belongs to the download that
            // was running across it.
            hold.countDown();
            waitFor(() -> stateOf(app, link) == DownloadInfo.STATE_FINISHED);
            assertEquals(DownloadInfo.STATE_FINISHED, stateOf(app, link));
            service.destroy();
        } finally {
            server.stop(0);
        }
    }
}
