/*
 * Drives the settings screens as a user would under Robolectric and checks that each choice
 * reaches the stored settings and the screens, tiles and network calls that read it. Every
 * activity is opened through open, which runs the full lifecycle and then drains the main looper,
 * so work posted during startup has run before any assertion. waitFor extends this to work
 * finished on other threads by sleeping and draining repeatedly. The page helpers find the shown
 * PreferenceFragment, tap rows through the screen's root adapter and answer the AppDialog a row
 * opens, always taken as ShadowDialog's latest dialog. Two tests start a local HttpServer, used as
 * the theme server or as the proxy, and stop it in finally.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import acr.browser.lightning.activity.SettingsActivity;
import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;
import idm.clone.internet.download.manager.pro.R;

/**
 * Job 8 and 12, as a user drives the settings: each header opens its page, switches show the
 * defaults the app uses and say Yes or No as they stand, switching notifications off asks first, the theme, custom colours, proxy and tile choices made on the pages take
 * effect on the screens and tiles that read them, a shared theme loads from the theme server, and
 * a file that is no backup is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsChoicesTest {

    /**
     * Runs every task queued on the main looper; in Robolectric's paused looper mode, posted work
     * stays pending until this is called, so each UI step here is followed by it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls done up to 200 times with 25 ms sleeps, draining the looper after each, so results
     * posted back from background threads can land; after about five seconds it returns quietly,
     * and the assertion that follows reports the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /**
     * setup takes the activity through create, start, resume and visible, and the idle after it
     * runs whatever those steps posted.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Opens the settings activity straight on one page by naming the fragment class in
     * EXTRA_SHOW_FRAGMENT, and returns that page, or null if no PreferenceFragment got attached.
     */
    static PreferenceFragment openPage(String page) {
        Application app = RuntimeEnvironment.getApplication();
        return pageOf(open(IDMSettingsActivity.class, new Intent(app, IDMSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page)));
    }

    /**
     * Returns the first PreferenceFragment the fragment manager holds, or null while only the
     * headers list is shown.
     */
    private static PreferenceFragment pageOf(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) return (PreferenceFragment) fragment;
        }
        return null;
    }

    /** A tap on the preference's row, as the page's list hands it to its screen. */
    static void tap(PreferenceFragment page, String key) {
        PreferenceScreen screen = page.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Walks the root adapter's flattened rows, where category rows count too, so i is the
        // position onItemClick expects and not the preference's index within its group.
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof Preference && key.equals(((Preference) row).getKey())) {
                // Scrolled to first, as a user brings the row into view before tapping it.
                ((ListView) page.getView().findViewById(android.R.id.list)).setSelection(i);
                idle();
                // Null views suffice because the screen looks the row up by position; the idle
                // after it lets any dialog or page the click posts appear before the caller looks.
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        // Fails with the missing key, so a renamed or hidden preference is reported directly.
        throw new AssertionError("no row " + key);
    }

    /** Picks an item of the list dialog a row opened, then OK when the dialog has one. */
    private static AppDialog choose(int item) {
        // Takes the newest dialog to be the one the row just opened and casts it to AppDialog; the
        // item click passes the same number as position and id.
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, item, item);
        // A list that closes itself on a pick leaves no visible positive button, so OK is pressed
        // only while the dialog still shows one.
        if (dialog.isShowing() && dialog.getActionButton(Sentiment.POSITIVE) != null && dialog.getActionButton(Sentiment.POSITIVE).isShown())
            dialog.getActionButton(Sentiment.POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Taps the row, types into the input dialog it opens and confirms with the positive button,
     * then drains so the page can update its summary and dependent rows.
     */
    private static void enter(PreferenceFragment page, String key, String text) {
        tap(page, key);
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(text);
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        idle();
    }

    /**
     * Resolves colorPrimary with resolveRefs true, so a reference to a colour resource comes back
     * as the colour itself in value.data; the theme tests compare these numbers to tell which
     * theme an activity got.
     */
    private static int primaryColorOf(Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    /** A theme server on 127.0.0.1 answering every path with one dark theme; the request lines are kept. */
    private static HttpServer themeServer(List<String> requests) throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress().getPort();
        // backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the method and the raw request URI, so a request sent through a proxy shows
            // the absolute URL, while a direct one shows only the path.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = "{\"id\":5,\"title\":\"Night sky\",\"author\":\"Ann\",\"dark\":true,\"data\":\"color_29:-16776961\",\"url\":\"x\"}".getBytes("UTF-8");
            // The length sent is the body's byte count, so every path gets exactly this one JSON
            // theme.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void eachHeaderOpensItsPageAndTheNinthTheBrowserSettings() {
        Application app = RuntimeEnvironment.getApplication();
        IDMSettingsActivity settings = open(IDMSettingsActivity.class, new Intent(app, IDMSettingsActivity.class));
        ListView headers = settings.findViewById(android.R.id.list);
        assertEquals(9, headers.getAdapter().getCount());
        String[] pages = {IDMSettingsActivity.GENERAL_FRAGMENT, IDMSettingsActivity.AUTOMATION_FRAGMENT, IDMSettingsActivity.NOTIFICATION_FRAGMENT,
                IDMSettingsActivity.RETRY_FRAGMENT, IDMSettingsActivity.PROXY_FRAGMENT, IDMSettingsActivity.TORRENT_FRAGMENT,
                IDMSettingsActivity.ADVANCE_FRAGMENT, IDMSettingsActivity.OVERLAY_FRAGMENT};
        // Headers 0 to 7 each must show their own fragment class with at least one preference;
        // header 8 opens no page but starts the browser's SettingsActivity, read from the shadow's
        // next started activity.
        for (int i = 0; i < pages.length; i++) {
            headers.performItemClick(null, i, i);
            idle();
            PreferenceFragment page = pageOf(settings);
            assertEquals(pages[i], page.getClass().getName());
            assertTrue(pages[i], page.getPreferenceScreen().getPreferenceCount() > 0);
        }
        headers.performItemClick(null, 8, 8);
        assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void switchRowsSayYesOrNoAsTheirSwitchStandsAndATapTurnsSwitchWordAndSettingOver() {
        Application app = RuntimeEnvironment.getApplication();
        String yes = app.getString(R.string.action_yes), no = app.getString(R.string.action_no);
        List<String> offByDefault = Arrays.asList("idm_pref_add_tracker_auto", "hide_dn_lock_sc",
                "idm_pref_show_persistent_notification", "idm_pref_disable_animations", "sdusbps");
        // Each row names a page's fragment first and then the switch keys on it; keys listed in
        // offByDefault start off, the rest start on.
        String[][] pages = {
                {IDMSettingsActivity.TORRENT_FRAGMENT, "use_random_port", "idm_pref_add_tracker_auto", "enable_dht", "enable_lsd",
                        "enable_pex", "enable_utp", "enable_upnp", "enable_nat_pmp", "sequential_download"},
                {IDMSettingsActivity.NOTIFICATION_FRAGMENT, "hide_dn_lock_sc", "idm_pref_show_progressbar_notification",
                        "idm_pref_show_action_buttons_notification"},
                {IDMSettingsActivity.GENERAL_FRAGMENT, "idm_pref_show_persistent_notification", "idm_pref_disable_animations", "sdusbps"}};
        // DHT starts on, and enable_dht is among the keys toggled below, so the last check shows
        // that the tap reached the value isDhtEnabled reads.
        assertTrue(DbUtils2.getSettings(app).isDhtEnabled());
        for (String[] keys : pages) {
            PreferenceFragment page = openPage(keys[0]);
            for (String key : Arrays.copyOfRange(keys, 1, keys.length)) {
                boolean on = !offByDefault.contains(key);
                assertEquals(key, on ? yes : no, String.valueOf(page.findPreference(key).getSummary()));
                assertEquals(key, on, ((ESwitchPreference) page.findPreference(key)).isSwitchChecked());
                tap(page, key);
                assertEquals(key, on ? no : yes, String.valueOf(page.findPreference(key).getSummary()));
                assertEquals(key, !on, ((ESwitchPreference) page.findPreference(key)).isSwitchChecked());
                // The default passed is the old state, so a key that was never written returns on
                // and fails the check instead of passing by chance.
                assertEquals(key, !on, DbUtils2.getSettings(app).getBoolean(key, on));
            }
        }
        assertFalse(DbUtils2.getSettings(app).isDhtEnabled());
    }

    @Test
    public void notificationsSwitchedOffAskFirstDisableKeepsThemOffAndCancelTurnsThemBackOn() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceFragment page = openPage(IDMSettingsActivity.NOTIFICATION_FRAGMENT);
        // Cancel first, then confirm: after NEGATIVE the switch and the setting must be back on,
        // which also sets up the next round's tap to turn them off; after POSITIVE both stay off.
        for (Sentiment answer : new Sentiment[]{Sentiment.NEGATIVE, Sentiment.POSITIVE}) {
            tap(page, "idm_pref_notifications");
            AppDialog warning = (AppDialog) ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            assertEquals(app.getString(R.string.warn_disable_notification), warning.getContentView().getText().toString());
            warning.getActionButton(answer).performClick();
            idle();
            assertEquals(answer == Sentiment.NEGATIVE, ((ESwitchPreference) page.findPreference("idm_pref_notifications")).isSwitchChecked());
            assertEquals(answer == Sentiment.NEGATIVE, DbUtils2.getSettings(app).isNotificationEnabled());
        }
    }

    @Test
    public void darkThemePickedInTheListDarkensTheNextScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Primary colour of an activity opened before the theme changes, kept to compare with one
        // opened afterwards.
        int light = primaryColorOf(open(Archive.class, new Intent(app, Archive.class)));
        PreferenceFragment page = openPage(IDMSettingsActivity.GENERAL_FRAGMENT);
        tap(page, "idm_pref_theme");
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the theme list must be the dark entry before choose(1) picks it.
        assertEquals(app.getString(R.string.theme_dark), dialog.getListView().getAdapter().getItem(1).toString());
        choose(1);
        assertEquals(app.getString(R.string.theme_dark), page.findPreference("idm_pref_theme").getSummary().toString());

        // A freshly opened activity takes up the stored theme; the dark colour is pinned to an
        // exact value, not only to being different.
        int dark = primaryColorOf(open(Archive.class, new Intent(app, Archive.class)));
        assertTrue(light != dark);
        assertEquals(0xFF263238, dark);
    }

    @Test
    public void customColoursSavedOnTheColourScreenColourTheSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceFragment page = openPage(IDMSettingsActivity.GENERAL_FRAGMENT);
        tap(page, "idm_pref_theme");
        // Item 2 of the theme list starts the colour screen instead of setting a theme; the intent
        // it started is then used to open that screen for real.
        choose(2);
        Intent picker = shadowOf(page.getActivity()).getNextStartedActivity();
        assertEquals(ColorSelection.class.getName(), picker.getComponent().getClassName());

        ColorSelection colours = open(ColorSelection.class, picker);
        RecyclerView rows = colours.findViewById(R.id.color_list);
        assertTrue("several colour rows show at once", rows.getChildCount() > 2);
        // The colour picker hands the picked colour back under the row's id: 29 status bar, 3 background.
        colours.onColorSelected(29, 0xFF123456);
        colours.onColorSelected(3, 0xFF224466);
        // The save button finishes the colour screen; a settings activity opened afterwards must
        // show both picked colours.
        colours.findViewById(R.id.fab).performClick();
        assertTrue(colours.isFinishing());

        IDMSettingsActivity settings = open(IDMSettingsActivity.class, new Intent(app, IDMSettingsActivity.class));
        assertEquals(0xFF123456, settings.getWindow().getStatusBarColor());
        assertEquals(0xFF224466, ((android.graphics.drawable.ColorDrawable) settings.getListView().getBackground()).getColor());
    }

    @Test
    public void proxySetOnItsPageCarriesTheThemeServersRequests() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> requests = new ArrayList<>();
        HttpServer proxy = themeServer(requests);
        try {
            PreferenceFragment page = openPage(IDMSettingsActivity.PROXY_FRAGMENT);
            // Host and port stay disabled while the proxy type is at its first choice, and picking
            // item 1 enables both.
            assertFalse(page.findPreference("idm_pref_proxy_host").isEnabled());
            tap(page, "idm_pref_proxy_type");
            choose(1);
            assertTrue(page.findPreference("idm_pref_proxy_host").isEnabled());
            assertTrue(page.findPreference("idm_pref_proxy_port").isEnabled());
            enter(page, "idm_pref_proxy_host", "127.0.0.1");
            enter(page, "idm_pref_proxy_port", String.valueOf(proxy.getAddress().getPort()));
            // With host and port set, the idm_pref_proxy row is tapped last, before any request is
            // made.
            tap(page, "idm_pref_proxy");

            // A server name only the proxy can reach.
            DbUtils2.getSettings(app).putString("server_url", "http://themes.invalid");
            // The preview loads the theme named in its data URI; a name under .invalid does not
            // resolve, so the title can only arrive through the local server acting as proxy.
            CustomThemePreviewActivity preview = open(CustomThemePreviewActivity.class,
                    new Intent(app, CustomThemePreviewActivity.class).setData(android.net.Uri.parse("http://themes.invalid/theme/id/5")));
            TextView title = preview.findViewById(R.id.title);
            // The request line then holds the full URL, the form a proxy receives, rather than
            // just the path.
            waitFor(() -> "Night sky".contentEquals(title.getText()));
            assertEquals("Night sky", title.getText().toString());
            assertEquals("POST http://themes.invalid/theme/id/5", requests.get(0));
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void sharedThemeLoadsFromTheThemeServerAndApplies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> requests = new ArrayList<>();
        HttpServer server = themeServer(requests);
        try {
            // Here the server URL points straight at the local server, so its request line holds
            // only the path.
            String serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            DbUtils2.getSettings(app).putString("server_url", serverUrl);
            CustomThemePreviewActivity preview = open(CustomThemePreviewActivity.class,
                    new Intent(app, CustomThemePreviewActivity.class).setData(android.net.Uri.parse(DownloadHelper.buildThemeUrl(app, "5"))));
            TextView title = preview.findViewById(R.id.title);
            waitFor(() -> "Night sky".contentEquals(title.getText()));
            assertEquals("Night sky", title.getText().toString());
            assertEquals("POST /theme/id/5", requests.get(0));

            // The apply button asks for confirmation, and after the positive answer the preview
            // closes; an activity opened then must have the same primary colour the dark theme
            // test expects, from the served theme.
            preview.findViewById(R.id.fab).performClick();
            ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
            waitFor(preview::isFinishing);
            assertTrue(preview.isFinishing());
            assertEquals(0xFF263238, primaryColorOf(open(Archive.class, new Intent(app, Archive.class))));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tileActionChosenInTheSettingsRunsOnTheTileAndATileWithoutOneOpensTheTileRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceFragment page = openPage(IDMSettingsActivity.GENERAL_FRAGMENT);
        tap(page, "idm_pref_primary_tile");
        // Picks tile action 5; the summary is polled because it may change only after background
        // work, and it must equal entry 5 of tile_actions.
        choose(5);
        String[] actions = app.getResources().getStringArray(R.array.tile_actions);
        waitFor(() -> actions[5].contentEquals(page.findPreference("idm_pref_primary_tile").getSummary()));
        assertEquals(actions[5], page.findPreference("idm_pref_primary_tile").getSummary().toString());

        IDMTileServicePrimary primary = Robolectric.buildService(IDMTileServicePrimary.class).create().get();
        // With that action set, a click on the primary tile starts MainActivity; the secondary
        // tile, given no action in this test, starts the settings activity on a page that holds
        // the secondary tile row.
        primary.onClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        IDMTileServiceSecondary secondary = Robolectric.buildService(IDMTileServiceSecondary.class).create().get();
        secondary.onClick();
        Intent tileSettings = shadowOf(app).getNextStartedActivity();
        assertEquals(IDMSettingsActivity.class.getName(), tileSettings.getComponent().getClassName());
        assertNotNull(pageOf(open(IDMSettingsActivity.class, tileSettings)).findPreference("idm_pref_secondary_tile"));
    }

    @Test
    public void aTextFileChosenAsBackupIsRefusedAsInvalid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = open(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The file has the backup extension but plain text inside, so only its content can make it
        // fail.
        File notes = new File(app.getCacheDir(), "notes.1dmbak");
        Files.write(notes.toPath(), "shopping list: milk, bread".getBytes("UTF-8"));

        // Passes the path in as an activity result under request code 129 with a "result" extra,
        // standing in for a file chooser's answer.
        activity.onActivityResult(129, Activity.RESULT_OK, new Intent().putExtra("result", notes.getAbsolutePath()));
        idle();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        // Selects the first option of the dialog that follows and confirms; the refusal arrives as
        // a toast, polled because it comes after background work.
        dialog.setSelectedIndices(new Integer[]{0});
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        String invalid = app.getString(R.string.invalid_file);
        waitFor(() -> invalid.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
    }
}
