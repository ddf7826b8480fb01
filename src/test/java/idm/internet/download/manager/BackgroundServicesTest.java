/*
 * Robolectric tests that drive the boot receiver and the background services through the intents
 * the program itself sends. Each test triggers a start, then uses nextStarted to pull the matching
 * intent from the shadow application's started-service queue. It then builds that service with
 * Robolectric.buildService and runs it by hand. Work that finishes on other threads is awaited by
 * polling with a sleep and a deadline, not by waiting once. serve gives the network-bound tests a
 * local HTTP server that records the paths requested. Settings reach the code under test through
 * the default SharedPreferences, committed before the code runs.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background services and the boot receiver, started the way the program starts them: the
 * boot receiver starts the download service for smart download, the media scanner service scans
 * a finished download's folder, the temp-file service deletes the part files it is given, and a
 * push message shows the server's notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {

    /**
     * Creates any missing parent folders, then writes three bytes and returns the same File so
     * callers can keep its path in one expression.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    @Test
    public void bootStartsTheDownloadServiceOnlyForSmartDownload() {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the queue first so that starts from earlier setup can't satisfy the assertion
        // that follows.
        shadowOf(app).clearStartedServices();
        new DownloadReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Smart download is not yet enabled in the preferences, so the boot broadcast must start
        // nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // commit() writes synchronously, so the receiver on the next line reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("idm_pref_smart_download", true).commit();
        new DownloadReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void mediaScannerServiceScansTheFilesOfTheFolderItIsGiven() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Downloads/show");
        File movie = write(new File(folder, "movie.mp4"));
        // The song sits in a subfolder, so the later containsAll check only passes if the scan
        // reaches nested files as well as the top level.
        File song = write(new File(folder, "extras/song.mp3"));
        // As the browser's download listener asks for a scan of a finished download.
        DownloadHelper.scanMedia(app, new Intent(app, MediaScannerService.class)
                .setAction("idm.internet.download.manager.plus:action_media_scanner").putExtra("path", folder.getAbsolutePath()));
        Intent started = nextStarted(app, MediaScannerService.class);
        assertNotNull(started);

        // The intent is the one the program sent, so the service sees the same action and "path"
        // extra that scanMedia put on it.
        ServiceController<MediaScannerService> controller = Robolectric.buildService(MediaScannerService.class, started).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s until both files have been handed to the scanner, since
        // the paths may be saved after startCommand returns.
        while (ShadowMediaScannerConnection.getSavedPaths().size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(movie.getAbsolutePath(), song.getAbsolutePath())));
        // The .mp4 file must be passed with its video/mp4 type, not only its path.
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));
        controller.destroy();
    }

    @Test
    public void removedDownloadsPartFilesAreDeletedThroughTheTempFilesService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Stored");
        // A download left paused by an earlier run, with its part files.
        com.aspsine.multithreaddownload.DownloadInfo paused = new com.aspsine.multithreaddownload.DownloadInfo();
        paused.setTag("paused-with-parts");
        paused.setUrl("http://127.0.0.1:1/big.iso").setFileName("big.iso").setFolder(folder.getAbsolutePath());
        DownloadDatabase.getInstance(app).insert(paused);
        // The parts folder comes from the same DbUtils2 lookup the program uses, so the test
        // checks the folder the service will delete.
        File parts = new File(DbUtils2.getPartsFolder(paused).getAbsolutePath());
        write(new File(parts, "0"));
        // Committed before the activity is built so that its first setup reads these values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("idm_pref_language", "en").putBoolean("usstdmtf", true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        MainActivity.DownloadListFragment page = activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
        // Up to 400 rounds of 25 ms (about 10 s), idling the main looper each time, until the list
        // shows exactly the one stored download.
        for (int i = 0; i < 400 && (page.recyclerView.getAdapter() == null || page.recyclerView.getAdapter().getItemCount() != 1); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The row's real menu is inflated only to obtain its remove item, which is handed to
        // onDownloadMenuItem as a tap on it would be.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(activity, page.recyclerView);
        menu.getMenuInflater().inflate(idm.clone.internet.download.manager.pro.R.menu.menu_download_row, menu.getMenu());
        page.onDownloadMenuItem(page.adapter.getItem(0), menu.getMenu().findItem(idm.clone.internet.download.manager.pro.R.id.action_remove));
        // Idling lets the confirmation dialog show before its positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        Intent remove = nextStarted(app, DownloadService.class);
        // Skips DownloadService starts that have no action or that end in action_main_app_started,
        // leaving the start the remove produced; the loop also ends if the queue runs dry and
        // returns null.
        while (remove != null && (remove.getAction() == null || remove.getAction().endsWith("action_main_app_started"))) {
            remove = nextStarted(app, DownloadService.class);
        }
        startService(app, remove);

        Intent delete = nextStarted(app, TempFilesDeletionService.class);
        assertNotNull("the part files go to the temp-file service", delete);
        // The part files still exist at this point, so their deletion must come from the temp-file
        // service and not from the remove itself.
        assertTrue(parts.exists());
        Robolectric.buildService(TempFilesDeletionService.class, delete).create().startCommand(0, 1);
        // Polls for up to about 10 s because the deletion may complete after startCommand returns.
        for (int i = 0; i < 400 && parts.exists(); i++) {
            Thread.sleep(25);
        }
        assertFalse(parts.exists());
    }

    @Test
    public void pushMessageShowsTheServersNotificationUnlessOptedOut() {
        Application app = RuntimeEnvironment.getApplication();
        // The "data" JSON carries the title, text and extraCode that the notification and the
        // opt-out check depend on.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("cmd", "show_notification")
                .putExtra("data", "{\"title\":\"Weekend sale\",\"text\":\"Half price\",\"extraCode\":\"promo1\"}");
        Robolectric.buildService(IDMFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Exactly one notification, with the title and text taken from the JSON.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Weekend sale", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The user opted out of this code: the same message shows nothing more.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noo_promo1", true).commit();
        // A new start id for the same message; the count staying at 1 shows that the opt-out
        // suppressed it.
        Robolectric.buildService(IDMFirebaseMessagingService.class, push).create().startCommand(0, 2);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    /** Starts a small server on 127.0.0.1 that records the paths asked for and answers each with body. */
    private static HttpServer serve(List<String> asked, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port; callers read it back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on server threads, so callers pass a synchronized list.
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Runs the next started service of the given class as Android would, with the intent it was started with. */
    private static Intent nextStarted(Application app, Class<?> type) throws InterruptedException {
        // Each of up to 400 rounds (about 10 s) idles the main looper so that posted starts
        // happen, then drains the queue. Intents for other classes are discarded and can't be
        // returned by later calls. This method only returns the intent and never runs the service,
        // and it returns null when none arrives in time.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (type.getName().equals(started.getComponent().getClassName())) return started;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void launcherStartAsksTheVersionServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = serve(asked, "{}".getBytes());
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort())
                    .putString("idm_pref_language", "en").commit();
            Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            Intent check = nextStarted(app, CheckAppVersion.class);
            assertNotNull("the start runs the app-version check", check);
            // onHandleIntent is called directly on the test thread, so the request has completed
            // before the assertion.
            Robolectric.buildService(CheckAppVersion.class, check).create().get().onHandleIntent(check);
            // The list of requested paths is the failure message, showing what was asked for
            // instead.
            assertTrue(asked.toString(), asked.contains("/settings"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void crashIsCapturedToTheLogFileThroughTheCaptureService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The exception goes uncaught on its own thread and reaches the default uncaught-exception
        // handler. join ensures that handler has finished before the queue is checked.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        crashing.join();
        Intent capture = nextStarted(app, LogcatCaptureService.class);
        assertNotNull("the Application's crash handler starts the capture", capture);
        Robolectric.buildService(LogcatCaptureService.class, capture).create().get().onHandleIntent(capture);
        // The capture writes idm_crash.log into the app's cache folder.
        assertTrue(new File(app.getCacheDir(), "idm_crash.log").exists());
    }

    @Test
    public void pushNoticeWithAPictureShowsThePicture() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8 by 8 bitmap encoded as PNG gives the server a real image to decode.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = serve(Collections.synchronizedList(new ArrayList<>()), png.toByteArray());
        try {
            String image = "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png";
            Robolectric.buildService(IDMFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                    .putExtra("cmd", "show_notification")
                    .putExtra("data", "{\"title\":\"New\",\"text\":\"Look\",\"imageUrl\":\"" + image + "\"}")).create().startCommand(0, 1);
        } finally {
            // The server stops before the notification is checked, so the picture must already
            // have been fetched during startCommand.
            server.stop(0);
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The shown notification carries a picture extra, meaning the big-picture style was used
        // with the downloaded image.
        assertNotNull(shadowOf(manager).getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }
}
