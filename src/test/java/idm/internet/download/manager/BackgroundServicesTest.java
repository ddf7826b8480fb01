package idm.internet.download.manager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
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
        shadowOf(app).clearStartedServices();
        new DownloadReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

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
        File song = write(new File(folder, "extras/song.mp3"));
        // As the browser's download listener asks for a scan of a finished download.
        DownloadHelper.scanMedia(app, new Intent(app, MediaScannerService.class)
                .setAction("idm.internet.download.manager.plus:action_media_scanner").putExtra("path", folder.getAbsolutePath()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaScannerService.class.getName(), started.getComponent().getClassName());

        ServiceController<MediaScannerService> controller = Robolectric.buildService(MediaScannerService.class, started).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowMediaScannerConnection.getSavedPaths().size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().containsAll(Arrays.asList(movie.getAbsolutePath(), song.getAbsolutePath())));
        assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"));
        controller.destroy();
    }

    @Test
    public void tempFilesServiceDeletesThePathsItIsGivenAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File part1 = write(new File(app.getCacheDir(), "parts/video.mp4.0"));
        File partsDir = new File(app.getCacheDir(), "parts/video.mp4.segments");
        write(new File(partsDir, "seg1.ts"));
        File kept = write(new File(app.getCacheDir(), "parts/other.bin"));
        Intent intent = new Intent(app, TempFilesDeletionService.class)
                .setAction("idm.internet.download.manager.plus:ACTION_DELETE_TEMP_FILES")
                .putStringArrayListExtra("extra_file_paths", new ArrayList<>(Arrays.asList(part1.getAbsolutePath(), partsDir.getAbsolutePath())));

        ServiceController<TempFilesDeletionService> controller = Robolectric.buildService(TempFilesDeletionService.class, intent).create().startCommand(0, 1);
        TempFilesDeletionService service = controller.get();
        long deadline = System.currentTimeMillis() + 10000;
        while ((part1.exists() || partsDir.exists()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertFalse(part1.exists());
        assertFalse(partsDir.exists());
        assertTrue(kept.exists());
        // Idle once the deletion is done: it stops itself after its 3 s check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void pushMessageShowsTheServersNotificationUnlessOptedOut() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("cmd", "show_notification")
                .putExtra("data", "{\"title\":\"Weekend sale\",\"text\":\"Half price\",\"extraCode\":\"promo1\"}");
        Robolectric.buildService(IDMFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Weekend sale", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Half price", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The user opted out of this code: the same message shows nothing more.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noo_promo1", true).commit();
        Robolectric.buildService(IDMFirebaseMessagingService.class, push).create().startCommand(0, 2);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
