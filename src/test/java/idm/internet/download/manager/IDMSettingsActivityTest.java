/*
 * Opens the settings activity on each of its pages and checks that a switch tapped on the general
 * page is written to the app's settings store. openPage builds the activity with the page's
 * fragment name as an extra, pageOf finds the PreferenceFragment that was shown, and tap clicks a
 * preference's row by its key. The tile settings activity is also checked: it must hand off to the
 * settings page that holds the tile preference and then finish.
 */
package idm.internet.download.manager;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.download.DbUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: each page of the settings opens, and a setting switched on a page is stored where the
 * app reads its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class IDMSettingsActivityTest {

    static IDMSettingsActivity openPage(String page) {
        Context app = RuntimeEnvironment.getApplication();
        // PreferenceActivity.EXTRA_SHOW_FRAGMENT makes the activity open straight on the named
        // fragment instead of its header list.
        Intent intent = new Intent(app, IDMSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page);
        IDMSettingsActivity activity = Robolectric.buildActivity(IDMSettingsActivity.class, intent).setup().get();
        // Idling the main looper lets the fragment transaction commit, so pageOf can find the page
        // right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first PreferenceFragment that the fragment manager holds, or null when none has
     * been attached.
     */
    static PreferenceFragment pageOf(IDMSettingsActivity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) return (PreferenceFragment) fragment;
        }
        return null;
    }

    /** A tap on the preference's row, as the page's list hands it to its screen. */
    static void tap(PreferenceFragment page, String key) {
        PreferenceScreen screen = page.getPreferenceScreen();
        // The root adapter lists rows in the same order the page's ListView shows them, so index i
        // is also the row's list position.
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // Scrolled to first, as a user brings the row into view before tapping it.
                ((ListView) page.getView().findViewById(android.R.id.list)).setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                // The screen's own item click handler gets the row's position, which is how a tap
                // on the row reaches the preference.
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        // Failing when the key matches no row keeps a renamed or removed preference from passing
        // silently.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void switchTappedOnTheGeneralPageIsStoredInTheAppSettings() {
        Context app = RuntimeEnvironment.getApplication();
        // The stored value must start false, so a true reading after the tap can only come from
        // the tap.
        assertFalse(DbUtils2.getSettings(app).getBoolean("idm_pref_disable_animations", false));
        IDMSettingsActivity activity = openPage(IDMSettingsActivity.GENERAL_FRAGMENT);
        PreferenceFragment page = pageOf(activity);
        assertNotNull(page);

        tap(page, "idm_pref_disable_animations");

        // Both the switch's own state and the stored setting are checked, because the widget could
        // change without the value being written.
        assertTrue(((ESwitchPreference) page.findPreference("idm_pref_disable_animations")).isSwitchChecked());
        assertTrue(DbUtils2.getSettings(app).getBoolean("idm_pref_disable_animations", false));
    }

    @Test
    public void tileSettingsOpenTheirSettingsPage() {
        Context app = RuntimeEnvironment.getApplication();
        IDMTileSettingsActivity tile = Robolectric.buildActivity(IDMTileSettingsActivity.class,
                new Intent(app, IDMTileSettingsActivity.class)).setup().get();
        // The tile activity starts its next activity and finishes during setup, so both can be
        // checked without any further input.
        Intent next = shadowOf(tile).getNextStartedActivity();
        assertTrue(tile.isFinishing());
        assertNotNull(next);
        assertTrue(IDMSettingsActivity.class.getName().equals(next.getComponent().getClassName()));
        IDMSettingsActivity settings = Robolectric.buildActivity(IDMSettingsActivity.class, next).setup().get();
        // The settings page opened from the tile intent is a fragment as well, so the looper is
        // idled before the page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pageOf(settings).findPreference("idm_pref_primary_tile"));
    }

    @Test
    public void everySettingsPageOpens() {
        // Each page constant is opened in a fresh activity, so one page cannot pass on state
        // another set up.
        for (String page : new String[]{IDMSettingsActivity.GENERAL_FRAGMENT, IDMSettingsActivity.AUTOMATION_FRAGMENT,
                IDMSettingsActivity.NOTIFICATION_FRAGMENT, IDMSettingsActivity.RETRY_FRAGMENT,
                IDMSettingsActivity.PROXY_FRAGMENT, IDMSettingsActivity.TORRENT_FRAGMENT,
                IDMSettingsActivity.ADVANCE_FRAGMENT, IDMSettingsActivity.OVERLAY_FRAGMENT}) {
            IDMSettingsActivity activity = openPage(page);
            // Passing the page name as the assertion message makes a failure report which page
            // closed or showed no preferences.
            assertFalse(page, activity.isFinishing());
            assertNotNull(page, pageOf(activity));
        }
    }
}
