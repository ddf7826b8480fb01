package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.view.LightningView;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.aspsine.multithreaddownload.StringPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * The browser screen: a link it is started with opens in a tab, the list screens' "open in new
 * tab" reaches it over the bus (or starts the incognito browser), and closing the last tab
 * closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    @Test
    public void linkOfTheIntentOpensInATab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/page.html"))).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mTabsManager.size());
        LightningView tab = activity.mTabsManager.getCurrentTab();
        assertEquals("http://127.0.0.1:9/page.html", tab.getUrl());
        assertEquals(MainActivity.class, BrowserActivity.getCurrentBrowserClass());
        controller.pause().stop().destroy();
        assertNull(BrowserActivity.getCurrentBrowserClass());
    }

    @Test
    public void openInNewTabFromTheListsOpensTabsOrTheIncognitoBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals(1, activity.mTabsManager.size());

        BrowserApp.getBus(activity).post(new BrowserEvents.OpenUrlInNewTab(Arrays.asList(
                new StringPair("http://127.0.0.1:9/a", "A"), new StringPair("http://127.0.0.1:9/b", "B")),
                BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
        assertEquals(3, activity.mTabsManager.size());
        assertEquals("http://127.0.0.1:9/b", activity.mTabsManager.getCurrentTab().getUrl());

        BrowserApp.getBus(activity).post(new BrowserEvents.OpenUrlInNewTab("http://127.0.0.1:9/private",
                BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncognitoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/private", started.getDataString());
        assertEquals(3, activity.mTabsManager.size());
    }

    @Test
    public void closingTheLastTabClosesTheBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        LightningView first = activity.mTabsManager.getCurrentTab();
        activity.mPresenter.newTab("http://127.0.0.1:9/x", true, null, first.getId(), null);
        assertEquals(2, activity.mTabsManager.size());
        // A tab opened in the background leaves the current one shown.
        assertTrue(activity.mTabsManager.getCurrentTab() == first);

        activity.mPresenter.deleteTab(first);
        assertEquals(1, activity.mTabsManager.size());
        assertEquals("http://127.0.0.1:9/x", activity.mTabsManager.getCurrentTab().getUrl());

        activity.mPresenter.deleteTab(activity.mTabsManager.getCurrentTab());
        assertEquals(0, activity.mTabsManager.size());
        assertTrue(activity.isFinishing());
    }
}
