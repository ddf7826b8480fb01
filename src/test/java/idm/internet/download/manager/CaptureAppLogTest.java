package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;
import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 13, log capture: the launcher's overflow item Capture app log saves what the app logged
 * (read through `logcat -d`, here stubs/bin/logcat) and offers the saved file to share or open.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureAppLogTest {

    /** Picks Capture app log, shown and enabled in the toolbar's overflow, and waits for the "Log saved" dialog. */
    private static AppDialog captureLog(MainActivity activity) throws Exception {
        MenuItem item = MainActivity.findMenuItem(activity, R.id.action_capture_app_log);
        assertTrue(item.isVisible() && item.isEnabled());
        assertTrue(activity.onOptionsItemSelected(item));
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && activity.getString(R.string.log_saved).equals(dialog.getTitleView().getText().toString())) return dialog;
            Thread.sleep(25);
        }
        throw new AssertionError("no saved-log dialog");
    }

    /** Taps the dialog's button, which is shown with its word and a size. */
    private static void tap(AppDialog dialog, Sentiment which, int word) {
        TextView button = dialog.getActionButton(which);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
        assertEquals(dialog.getContext().getString(word), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As another app gets it: the app's content Uri, granted for reading, that reads back the saved log. */
    private static void assertReadable(File log, Intent intent, Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertTrue("read granted", (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(log.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void capturedLogHoldsWhatTheAppLoggedAndIsSharedOpenedAndClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a phone for an app that targets Android 7 or later: a file:// Uri handed to another app throws.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The system tells the screen memory is low; the app logs it.
        activity.onLowMemory();

        AppDialog saved = captureLog(activity);
        String content = saved.getContentView().getText().toString();
        File log = new File(content.substring(content.indexOf('/')).trim());
        assertTrue(log.getName(), log.getName().startsWith("1DMP_log_") && log.getParentFile().getName().equals("logs"));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("E/MEMORY: Memory is low"));
        tap(saved, Sentiment.POSITIVE, R.string.action_share);
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertReadable(log, sent, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        saved = captureLog(activity);
        content = saved.getContentView().getText().toString();
        log = new File(content.substring(content.indexOf('/')).trim());
        tap(saved, Sentiment.NEUTRAL, R.string.action_open);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertReadable(log, opened, opened.getData());

        saved = captureLog(activity);
        tap(saved, Sentiment.NEGATIVE, R.string.close);
        assertFalse(saved.isShowing());
        assertEquals("the app stays open", null, shadowOf(activity).getNextStartedActivity());
    }
}
