/*
 * Covers per-site settings in two flows. The first opens the settings screen for a fixed domain
 * and sets "block ads" to no. It checks that finishing the screen stores a record that DbUtils2
 * reads back for the domain and for a page on it, reopens the site from the websites list, and
 * resets it, which deletes the record. The second reaches the same screen from a browser tab
 * through the page resources screen and sets popup handling to option 6. It then fires the
 * WebView's create-window callback and checks that the popup is blocked with a toast and no tab is
 * added.
 */
package acr.browser.lightning.activity;

import static idm.internet.download.manager.MainScreenActionsTest.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.Sentiment;

import acr.browser.lightning.view.LightningView;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Job 10 (browser side), website settings: a site's "block ads" choice made on its settings screen
 * is stored when the screen closes, read back for the site and its pages, listed on the websites
 * list and shown again when the site is opened from there; resetting it to defaults removes the
 * record.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSiteSettingsActivityTest {

    /**
     * Polls up to 200 times, 25 ms apart (about 5 s), idling the main looper each round; on
     * timeout it returns quietly and the read that follows fails.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final String SITE = "news.example.com";

    /**
     * Returns only once row 0 of the list has a holder, which blockAdsRow depends on.
     */
    private static WebSiteSettingsActivity open(Intent intent) throws InterruptedException {
        WebSiteSettingsActivity screen = Robolectric.buildActivity(WebSiteSettingsActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        return screen;
    }

    /** Row 0 is "block ads"; its options are: browser setting, yes, no. */
    private static TextView blockAdsRow(WebSiteSettingsActivity screen, int id) {
        RecyclerView list = screen.findViewById(R.id.list);
        // Assumes row 0 is bound; otherwise findViewHolderForAdapterPosition gives null and this
        // throws.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(id);
    }

    @Test
    public void siteSettingIsStoredListedAndReset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WebSiteSettingsActivity screen = open(new Intent(app, WebSiteSettingsActivity.class).putExtra("extra_domain", SITE));
        assertEquals(screen.getString(R.string.block_ads), blockAdsRow(screen, R.id.title).getText().toString());

        ((android.view.View) blockAdsRow(screen, R.id.title).getParent()).performClick();
        AppDialog choice = (AppDialog) ShadowDialog.getLatestDialog();
        ListView options = choice.getListView();
        // Position 2 is "no" in the option order noted above; the positive button then applies it.
        options.performItemClick(null, 2, options.getAdapter().getItemId(2));
        choice.getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.action_no), blockAdsRow(screen, R.id.summary).getText().toString());

        // The choice is stored when the screen closes, so the record is read only after finish.
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        WebsiteSettingsInfo stored = DbUtils2.loadSettings(SITE);
        assertNotNull(stored);
        // A "no" choice is stored as 0.
        assertEquals(0, stored.getBlockAds());
        // The record is found for the site's pages too.
        assertEquals(0, DbUtils2.findSettings("https://" + SITE + "/world/page.html", true).getBlockAds());

        // The websites list shows the site; a tap opens its settings with the stored choice.
        WebsiteSettingsListActivity sites = Robolectric.buildActivity(WebsiteSettingsListActivity.class,
                new Intent(app, WebsiteSettingsListActivity.class)).setup().get();
        ListView siteList = findList(sites.getWindow().getDecorView());
        int row = -1;
        for (int i = 0; i < siteList.getAdapter().getCount(); i++) {
            // The adapter's items are the domain strings themselves, so they compare directly with
            // SITE.
            if (SITE.equals(siteList.getAdapter().getItem(i))) row = i;
        }
        assertTrue(row >= 0);
        siteList.performItemClick(null, row, row);
        Intent started = shadowOf(sites).getNextStartedActivity();
        assertEquals(WebSiteSettingsActivity.class.getName(), started.getComponent().getClassName());
        WebSiteSettingsActivity again = open(started);
        assertEquals(again.getString(R.string.action_no), blockAdsRow(again, R.id.summary).getText().toString());

        // Reset (confirmed) puts every option back to the default; the emptied record is deleted.
        again.findViewById(R.id.reset).performClick();
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        again.finish();
        assertNull(DbUtils2.loadSettings(SITE));
    }

    @Test
    public void savedPopupHandlingBlockAllBlocksAPagesPopup() throws Exception {
        // The page at 127.0.0.1 is open; its site settings are reached through Page resources' settings button.
        MainActivity browser = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/index.html"))).setup().get();
        shadowOf(browser).clickMenuItem(R.id.action_page_resources);
        PageResourceListActivity resources = Robolectric.buildActivity(PageResourceListActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        View settings = resources.findViewById(R.id.fab_settings);
        // The settings button must be shown and laid out with a height, not merely present.
        assertTrue(settings.isShown() && settings.getHeight() > 0);
        settings.performClick();
        WebSiteSettingsActivity screen = open(shadowOf(resources).getNextStartedActivity());
        RecyclerView list = screen.findViewById(R.id.list);
        TextView popupRow = null;
        // Scrolls row by row until it finds the row titled with the popup handling label; popupRow
        // stays null if no row matches.
        for (int i = 0; popupRow == null && i < list.getAdapter().getItemCount(); i++) {
            final int index = i;
            list.scrollToPosition(i);
            await(() -> list.findViewHolderForAdapterPosition(index) != null);
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title);
            if (screen.getString(R.string.popup_handling).contentEquals(title.getText())) popupRow = title;
        }
        ((android.view.View) popupRow.getParent()).performClick();
        AppDialog choice = (AppDialog) ShadowDialog.getLatestDialog();
        ListView options = choice.getListView();
        // Option 6 must carry the block-all label before it is chosen.
        assertEquals(screen.getString(R.string.popup_blocker_option_5), options.getAdapter().getItem(6).toString());
        options.performItemClick(null, 6, options.getAdapter().getItemId(6));
        choice.getActionButton(Sentiment.POSITIVE).performClick();
        // Left through the toolbar's back arrow.
        android.view.ViewGroup toolbar = screen.findViewById(R.id.toolbar);
        // The toolbar's back arrow is its ImageButton child, and clicking it must finish the
        // screen, which stores the choice.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(screen.isFinishing());

        // The site's page calls window.open: the popup is blocked, with the blocker's message, and no tab opens.
        LightningView tab = browser.mTabsManager.getCurrentTab();
        WebView web = tab.getWebView();
        // The hit test result supplies the popup's target URL to the create-window handling.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, "http://127.0.0.1:9/popup.html"));
        // onCreateWindow expects a message carrying a WebViewTransport, as WebView sends it; the
        // message targets a main-looper handler.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        // isDialog and isUserGesture are both false, as for a script's window.open.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, message);
        String blocked = browser.getString(R.string.x_is_blocked_by_popup_blocker, browser.getString(R.string.popup));
        await(() -> blocked.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(blocked, ShadowToast.getTextOfLatestToast());
        // Still one tab, so no tab was opened for the blocked popup.
        assertEquals(1, browser.mTabsManager.size());
    }
}
