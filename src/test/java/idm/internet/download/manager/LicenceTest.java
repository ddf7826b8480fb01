/*
 * Starts the main activity and checks that the licence check's answer is stored as a refusal. It
 * then feeds settings that name the licence key through three routes in turn: a pushed message, an
 * imported backup file and a server settings response. After each route, a second key sent with it
 * must be applied while isLicensed stays false. The routes share one preference store, so each
 * check reads the state every earlier step left.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.PreferenceStore2;
import app.download.Sentiment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Job 14: the start stores the licence check's refusal, and no pushed, imported or server setting
 * that names the licence key makes the app count as licensed (the other keys still apply).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Polls up to 400 times with 25 ms sleeps, about ten seconds, idling the main looper each
     * round. It returns without failing on timeout, so every caller asserts the condition
     * afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void onlyTheCheckersRefusalIsStoredAndNoSettingMakesTheAppLicensed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent is used so the activity starts as it would from the
        // launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        PreferenceStore2<Object, Object> store = DbUtils2.getPrefs(app);
        // The check stores its answer in the background, so the test waits until the licensed key
        // exists before reading it.
        waitFor(() -> store.contains("licensed"));
        assertTrue("the start stores the checker's answer", store.contains("licensed"));
        assertFalse(store.isLicensed());

        // A pushed set_settings message.
        Robolectric.buildService(IDMFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("cmd", "set_settings")
                .putExtra("data", "[{\"values\":{\"licensed\":\"true\",\"pushed_key\":\"1\"}}]")).create().startCommand(0, 1);
        // The other key being present proves the message was processed, so the false isLicensed on
        // the next line is not simply a message that was never handled.
        assertEquals("1", store.getString("pushed_key"));
        assertFalse(store.isLicensed());

        // An imported settings file, picked as the import's file chooser returns it.
        File backup = new File(app.getCacheDir(), "settings.1dmbak");
        // The backup is a zip with an idm_settings.json entry holding both the licence key and
        // another key.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(backup))) {
            zip.putNextEntry(new ZipEntry("idm_settings.json"));
            zip.write("{\"licensed\":\"true\",\"imported_key\":\"2\"}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The file path comes back as the "result" extra, in the same form the import's file
        // chooser would return it, under request code 129.
        activity.onActivityResult(129, Activity.RESULT_OK, new Intent().putExtra("result", backup.getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        // The import shows a selection dialog, and choosing index 0 and then the positive button
        // confirms the import.
        dialog.setSelectedIndices(new Integer[]{0});
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        // The import runs in the background, and imported_key showing up marks it as done.
        waitFor(() -> "2".equals(store.getString("imported_key")));
        assertEquals("2", store.getString("imported_key"));
        assertFalse(store.isLicensed());

        // Server settings: the version check stores them on one run and applies them on the next.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the /settings path returns the settings JSON, and every other path gets an empty
        // object, so the version check's other requests still get a valid reply.
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/settings")
                    ? "{\"licensed\":\"true\",\"server_key\":\"3\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length, so the client reads the whole
            // reply.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server was created on port 0, so the system picks a free port, and server_url below
        // reads that actual port.
        server.start();
        try {
            store.putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort());
            for (int run = 0; run < 2; run++) {
                // A fresh service is built each run and onHandleIntent is called directly, so each
                // run finishes on this thread before the next one starts.
                CheckAppVersion check = Robolectric.buildService(CheckAppVersion.class).create().get();
                check.onHandleIntent(new Intent(app, CheckAppVersion.class));
            }
        } finally {
            // Stopping in finally releases the port even if a run throws.
            server.stop(0);
        }
        assertEquals("3", store.getString("server_key"));
        // server_key being 3 shows the server settings were applied, and isLicensed still false
        // shows the licence key among them was not.
        assertFalse(store.isLicensed());
    }
}
