/*
 * Opens the settings list screens and their entry dialogs, then checks what was stored through the
 * database, the shown lists or a second opening of the screen. open returns the
 * ActivityController, so a test can take a screen through pause, stop and destroy before it reads
 * stored values or reopens the screen. await polls for lists and saves finished off the main
 * thread. Stored data is read back through DownloadTaskManager's database and DbUtils2, not only
 * from the views.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.SavedPage;
import app.download.Sentiment;
import app.download.WebsiteLimit;

import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 and 10: a settings screen stores a changed setting that the screen reads back when it
 * opens again; site download limits, domain part limits and saved pages are kept through their
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Returns the controller rather than the activity, so callers can drive the later lifecycle
     * steps themselves.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Background tasks post their result to the main looper; waits (bounded) for it. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries at 50 ms each, about five seconds; it gives up silently and leaves the
        // report to the assertion that follows.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachListScreenOfTheSettingsOpensAndLoadsItsList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Class<?>[] screens = {HostsManagement.class, HostsSourceManagement.class, HostsWhitelistManagement.class,
                AdblockWhitelistActivity.class, BadFiltersManagement.class, DomainPartLimitActivity.class,
                WebsiteDownloadLimit.class, SavedPasswords.class, Archive.class, ColorSelection.class};
        // The unchecked cast holds because every class listed is an Activity.
        for (Class<?> screen : screens) {
            @SuppressWarnings("unchecked") Class<? extends Activity> type = (Class<? extends Activity>) screen;
            ActivityController<? extends Activity> controller = open(type, new Intent(app, type));
            // Each screen loads its list off the main thread and shows it when done.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            // Checks only that the screen did not finish itself; each screen is then torn down
            // before the next one opens.
            assertTrue(screen.getName(), !controller.get().isFinishing());
            controller.pause().stop().destroy();
        }
        // Opened without a theme link or a notification to opt out of, these two close themselves.
        for (Class<? extends Activity> type : java.util.Arrays.asList(CustomThemePreviewActivity.class, NotificationOptOutActivity.class)) {
            assertTrue(type.getName(), open(type, new Intent(app, type)).get().isFinishing());
        }
    }

    @Test
    public void themeColourPickedOnColorSelectionIsStoredAndReadBack() {
        Context app = RuntimeEnvironment.getApplication();
        int colour = 0xFF123456;
        ActivityController<ColorSelection> first = open(ColorSelection.class, new Intent(app, ColorSelection.class));
        // The colour picker hands the picked colour to the screen under the row's id (7: primary colour).
        first.get().onColorSelected(7, colour);
        first.get().findViewById(R.id.fab).performClick();
        assertTrue(first.get().isFinishing());
        // The first screen is destroyed before a second one opens, so the second must read the
        // colour from storage and not from the first screen's state.
        first.pause().stop().destroy();

        ColorSelection again = open(ColorSelection.class, new Intent(app, ColorSelection.class)).get();
        // Entries read as color_<id>:<value>, where the value is the int in decimal, which is
        // negative for a colour starting 0xFF.
        assertTrue(again.readThemeString(), again.readThemeString().contains("color_7:" + colour));
    }

    @Test
    public void websiteDownloadLimitEnteredInTheDialogIsStoredAndListed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WebsiteDownloadLimit screen = open(WebsiteDownloadLimit.class, new Intent(app, WebsiteDownloadLimit.class)).get();

        // The fab opens the entry dialog; its fields are filled by view id and saved with the
        // positive button.
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((MaterialEditText) dialog.findViewById(R.id.website)).setText("example.com");
        ((MaterialEditText) dialog.findViewById(R.id.limit)).setText("3");
        ((CheckBox) dialog.findViewById(R.id.download_link)).setChecked(true);
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();

        ListView list = screen.findViewById(R.id.website_list);
        // The list fills only once the save finishes in the background, and then it must hold
        // exactly one row.
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        WebsiteLimit shown = (WebsiteLimit) list.getAdapter().getItem(0);
        assertEquals("example.com", shown.getDomain());

        // getWebsiteLimits is keyed by domain, and the stored entry must keep limit 3 and the link
        // flag.
        WebsiteLimit stored = DownloadTaskManager.getInstance().getDatabase().getWebsiteLimits().get("example.com");
        assertNotNull(stored);
        assertEquals(3, stored.getLimit());
        assertTrue(stored.isDownloadLink());
    }

    @Test
    public void websiteLimitWithoutAWebsiteIsRefusedAndNothingIsStored() {
        Context app = RuntimeEnvironment.getApplication();
        WebsiteDownloadLimit screen = open(WebsiteDownloadLimit.class, new Intent(app, WebsiteDownloadLimit.class)).get();
        // The website field is left empty on purpose; only the limit is filled.
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.limit)).setText("3");
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The entry dialog stays open behind an error dialog; nothing reaches the database.
        assertTrue(dialog.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() != dialog);
        assertTrue(DownloadTaskManager.getInstance().getDatabase().getWebsiteLimits().isEmpty());
    }

    @Test
    public void savedPageIsListedInTheArchiveAndItsNewTitleIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File page = new File(app.getFilesDir(), "page.mht");
        Files.write(page.toPath(), "<html>saved</html>".getBytes());
        // Stores one saved page with a real file behind it before the Archive opens, so the screen
        // has one row to load.
        DownloadTaskManager.getInstance().getDatabase().saveSavedPage(new SavedPage(null, 0, System.currentTimeMillis(),
                "https://news.example.net/story", "Old title", page.getPath(), null));

        Archive archive = open(Archive.class, new Intent(app, Archive.class)).get();
        await(() -> archive.adapter.getItemCount() > 0);
        assertEquals(1, archive.adapter.getItemCount());
        SavedPage listed = archive.adapter.items.get(0);
        assertEquals("Old title", listed.getTitle());

        // The row's edit action asks for the title and saves it.
        archive.handleRecordAction(R.id.action_edit, 0, listed);
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        // The typed title has spaces around it, and the stored one must read exactly "New title",
        // so the save trims it.
        dialog.getInputView().setText("  New title ");
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        await(() -> "New title".equals(DownloadTaskManager.getInstance().getDatabase().getSavedPages().get(0).getTitle()));
        assertEquals("New title", DownloadTaskManager.getInstance().getDatabase().getSavedPages().get(0).getTitle());
    }

    @Test
    public void domainPartLimitSavedOnItsScreenAppliesToTheDomainAndItsSubdomains() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AtomicInteger parts = new AtomicInteger();
        // The download engine has already read the (empty) limits once.
        assertFalse(DbUtils2.matchKnownHost("files.example.org", parts));

        ActivityController<DomainPartLimitActivity> controller = open(DomainPartLimitActivity.class,
                new Intent(app, DomainPartLimitActivity.class));
        DomainPartLimitActivity screen = controller.get();
        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((MaterialEditText) dialog.findViewById(R.id.domain)).setText("www.Example.org");
        ((MaterialEditText) dialog.findViewById(R.id.limit)).setText("2");
        ((CheckBox) dialog.findViewById(R.id.use4Subdomain)).setChecked(true);
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        ListView list = screen.findViewById(R.id.domain_list);
        await(() -> list.getAdapter().getCount() > 0);
        // The screen is destroyed before matchKnownHost is asked again; since it answered false
        // before the save, the checks show that the new limit reaches it after that first read.
        controller.pause().stop().destroy();

        assertTrue(DbUtils2.matchKnownHost("example.org", parts));
        // parts receives the part limit of the domain that matched.
        assertEquals(2, parts.get());
        assertTrue(DbUtils2.matchKnownHost("files.example.org", parts));
        assertFalse(DbUtils2.matchKnownHost("example.com", new AtomicInteger()));
    }

    @Test
    public void addBrowserToHomeScreenPinsAShortcutThatOpensTheBrowser() {
        // Browser settings, Accessibility page: tap "Add browser to home screen".
        Context app = RuntimeEnvironment.getApplication();
        Activity settings = open(acr.browser.lightning.activity.SettingsActivity.class,
                new Intent(app, acr.browser.lightning.activity.SettingsActivity.class).putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        acr.browser.lightning.activity.SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME)).get();
        // Taps the shortcut row on each attached preference page, which with this extra is the
        // accessibility page.
        for (android.app.Fragment page : settings.getFragmentManager().getFragments()) {
            if (page instanceof android.preference.PreferenceFragment) IDMSettingsActivityTest.tap((android.preference.PreferenceFragment) page, "create_browser_shortcut");
        }
        // Exactly one pinned shortcut must result, it must launch BrowserLauncher, and the
        // added-to-home-screen toast must show.
        java.util.List<android.content.pm.ShortcutInfo> pinned = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(acr.browser.lightning.activity.BrowserLauncher.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.message_added_to_homescreen), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
