/*
 * Exercises the settings export and import by calling the activity's onActivityResult with the
 * results the pickers would return, and waits on background work by polling the main looper. Two
 * preferences are changed, exported to a folder, changed again, then imported from the one backup
 * file written. The test passes when both read the exported values again.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.util.ArrayList;

import app.download.DbUtils2;
import app.download.AppDialog;
import app.download.PreferenceStore2;
import app.download.Sentiment;

/**
 * Export and import of settings (job 8) from the launcher: the backup folder chosen (request 128)
 * writes a .1dmbak with the settings; after the settings changed, the backup file chosen (request
 * 129) and "settings" ticked in the import dialog restores them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    /**
     * Up to 1200 rounds of 25 ms, about 30 seconds; it returns quietly on timeout, so assertions
     * follow it.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void settingsAreExportedAndImportedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        PreferenceStore2<Object, Object> store = DbUtils2.getPrefs(app);
        store.setThreadCount(16, true);
        store.putBoolean("idm_pref_disable_animations", true);

        File folder = new File(app.getCacheDir(), "backup");
        folder.mkdirs();
        ArrayList<Integer> options = new ArrayList<>();
        options.add(0);
        // Request 128 with a folder path and the option list [0], as a picker would return them.
        activity.onActivityResult(128, Activity.RESULT_OK,
                new Intent().putExtra("result", folder.getAbsolutePath()).putExtra("extra_return_object", options));
        String share = activity.getString(R.string.action_share);
        // The export counts as finished once an AppDialog shows a neutral button titled with the
        // share text.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AppDialog
                && ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.NEUTRAL) != null
                && share.contentEquals(((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.NEUTRAL).getText()));
        File[] backups = folder.listFiles();
        assertNotNull(backups);
        // Exactly one backup file in the folder.
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".1dmbak"));

        // Values that differ from the exported ones, so a passing check proves the import.
        store.setThreadCount(2, true);
        store.putBoolean("idm_pref_disable_animations", false);

        activity.onActivityResult(129, Activity.RESULT_OK, new Intent().putExtra("result", backups[0].getAbsolutePath()));
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the import dialog asks what to import", dialog);
        // Index 0 is the settings entry, and the positive button starts the import.
        dialog.setSelectedIndices(new Integer[]{0});
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        // A thread count of 16 again marks the import as applied.
        waitFor(() -> store.getThreadCount() == 16);

        // the open screens reload their settings (action_refresh_settings); the restored ones stay
        for (int i = 0; i < 20; i++) {
            // About 500 ms more of idling lets the reloads run, so the checks below see the values
            // they leave.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(16, DbUtils2.getPrefs(app).getThreadCount());
        assertTrue(DbUtils2.getPrefs(app).areAnimationsDisabled());
    }
}
