/*
 * Checks, under both themes, that the launcher and then the browser's history screen each get the
 * expected status-bar colour while their content view carries no background.
 * openLauncherThenHistory walks launcher, browser and history as a user would, taking each started
 * intent from the previous activity's shadow, and checks the same two conditions on the first and
 * the last screen. The DownloadService controller returned by runService is kept in a field so
 * tearDown can destroy it after the test.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.runService;
import static idm.internet.download.manager.AdBlockChecks.toolbarItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.activity.BrowserHistoryActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowInsetsController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.download.DbUtils2;
import idm.clone.internet.download.manager.pro.R;

/**
 * Themes (job 8): the status-bar colour goes to the status bar alone; the launcher's list and the
 * browser's history screen keep the theme's background, in the light and the dark theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeBackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until runService hands back a controller; tearDown destroys it only if one was set.
     */
    private ServiceController<DownloadService> service;

    @After
    public void tearDown() {
        if (service != null) service.destroy();
    }

    @Test
    public void statusBarColourLeavesTheContentUnpaintedInBothThemes() throws InterruptedException {
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A returning user: the language was chosen before. First the light theme's own colorPrimaryDark.
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
        openLauncherThenHistory(0xFF0D47A1);
        // Then the dark theme with a custom (light) status-bar colour, which asks for dark icons.
        DbUtils2.getSettings(app).putString("idm_pref_theme", "1");
        // taskColor is the custom status-bar colour that both screens of this second pass must
        // show.
        DbUtils2.getSettings(app).putInt("taskColor", 0xFFFFEB3B);
        Activity history = openLauncherThenHistory(0xFFFFEB3B);
        // Checked on the history screen only, by masking its system bars appearance with the light
        // status bars flag.
        assertTrue((history.getWindow().getInsetsController().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) != 0);
    }

    private Activity openLauncherThenHistory(int statusBar) throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Polls up to 500 times at 20 ms until the pager's current download list page and its
        // adapter exist, calling runService and draining the looper each round.
        for (int i = 0; i < 500 && (page(launcher) == null || page(launcher).adapter == null); i++) {
            Thread.sleep(20);
            service = runService(app, service);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertUnpainted(launcher, statusBar);

        // The switch button starts the browser; its intent is read from the launcher's shadow and
        // built into a real browser activity, whose history menu item then starts the history
        // screen the same way.
        launcher.findViewById(R.id.fab_switch_browser).performClick();
        Activity browser = Robolectric.buildActivity(acr.browser.lightning.activity.MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        browser.onOptionsItemSelected(toolbarItem(browser, R.id.action_history));
        Activity history = Robolectric.buildActivity(BrowserHistoryActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertUnpainted(history, statusBar);
        return history;
    }

    /**
     * The download list fragment for the pager's current page, which may be null before the pager
     * has created it.
     */
    private static MainActivity.DownloadListFragment page(MainActivity activity) {
        return activity.pagerAdapter.getFragment(activity.viewPager.getCurrentItem());
    }

    /**
     * The content view must have no background of its own, and the window's status bar must hold
     * exactly the expected colour.
     */
    private static void assertUnpainted(Activity screen, int statusBar) {
        assertNull(screen.findViewById(android.R.id.content).getBackground());
        assertEquals(statusBar, screen.getWindow().getStatusBarColor());
    }
}
