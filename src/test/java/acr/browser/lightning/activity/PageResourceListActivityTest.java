/*
 * Opens MainActivity on a page URL and feeds hand-built subresource requests into the current
 * tab's WebViewClient through shouldInterceptRequest, as the WebView would. It then builds
 * PageResourceListActivity from the intent that the browser's menu item starts and checks the
 * listed URLs and the refresh. The second test first adds a block rule to the app component's ad
 * blocker. It then allows the matched image from its row's popup menu and checks the rule that the
 * create-filter dialog proposes.
 */
package acr.browser.lightning.activity;

import static idm.internet.download.manager.MainScreenActionsTest.findList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.view.LightningView;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.NetworkFilter;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 11, page resources: the requests a page made while loading in a browser tab are listed on
 * the page resources screen the browser's menu opens; its refresh lists what the page loaded since.
 */
@RunWith(RobolectricTestRunner.class)
public class PageResourceListActivityTest {

    /**
     * Polls at most 100 times, 50 ms apart, idling the main looper each round. It does not fail on
     * timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the item with this title in the popup menu shown last (an androidx PopupMenu). */
    private static void clickPopupItem(CharSequence title) {
        // A popup menu adds its own window root, so the roots are searched newest first. A root
        // holding no ListView is skipped, and an item matches when its string value equals the
        // title.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            ListView list = findList(windows.getRootView(names[i]));
            if (list == null) continue;
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                if (title.toString().equals(String.valueOf(list.getAdapter().getItem(p)))) {
                    list.performItemClick(null, p, list.getAdapter().getItemId(p));
                    return;
                }
            }
        }
        // Reached only when no window's list holds the title, which fails the test.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Builds a minimal request in which only the URL varies: GET, not the main frame, no redirect,
     * no gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void theRequestsOfTheTabsPageAreListedAndRefreshed() throws Exception {
        MainActivity browser = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/page.html"))).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The current tab is read from the browser's tab manager so the test can reach the client
        // that the tab installed on its WebView.
        LightningView tab = browser.mTabsManager.getCurrentTab();
        WebView web = tab.getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page's loads reach the tab's client as the WebView would pass them on.
        client.shouldInterceptRequest(web, request("http://127.0.0.1:9/img/logo.png"));
        // Two loads are recorded, so the screen should list exactly these two URLs.
        client.shouldInterceptRequest(web, request("http://127.0.0.1:9/js/app.js"));

        shadowOf(browser).clickMenuItem(R.id.action_page_resources);
        // The menu item starts the resource screen, and its intent is captured and replayed to
        // build it.
        Intent started = shadowOf(browser).getNextStartedActivity();
        assertNotNull(started);
        PageResourceListActivity screen = Robolectric.buildActivity(PageResourceListActivity.class, started).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // Waiting for holder 1 makes sure both rows are laid out before their URLs are read.
        await(() -> list.findViewHolderForAdapterPosition(1) != null);
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            urls.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.url)).getText().toString());
        }
        // The URLs are sorted because the test does not assert the screen's order.
        Collections.sort(urls);
        assertEquals("[http://127.0.0.1:9/img/logo.png, http://127.0.0.1:9/js/app.js]", urls.toString());

        // The page loads one more file; the screen's refresh asks the browser for the tab's list.
        client.shouldInterceptRequest(web, request("http://127.0.0.1:9/css/site.css"));
        // The fab refreshes the list. The third load must appear, and the success toast must be
        // shown.
        screen.findViewById(R.id.fab).performClick();
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.success_action), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allowingABlockedImageProposesARuleForItsType() throws Exception {
        MainActivity browser = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/page.html"))).setup().get();
        // A rule blocks the page's images, added to the browser's ad blocker as the create-filter
        // dialog adds one.
        String blockRule = "/img/*.png";
        // The rule text is parsed and compiled into a NetworkFilter and put into the ad blocker's
        // temporary engine.
        BrowserApp.getAppComponent().getAdBlock().addFilterToTempEngine(NetworkFilter.parse(blockRule).compile(blockRule));
        LightningView tab = browser.mTabsManager.getCurrentTab();
        WebView web = tab.getWebView();
        // logo.png lies under /img/ and ends in .png, so it matches the block rule.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("http://127.0.0.1:9/img/logo.png"));

        shadowOf(browser).clickMenuItem(R.id.action_page_resources);
        PageResourceListActivity screen = Robolectric.buildActivity(PageResourceListActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // Only one request was made, so exactly one row is expected.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row's action button opens a popup menu, and idling lets it show before the item is
        // tapped.
        row.findViewById(R.id.action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickPopupItem("Allow this resource");
        shadowOf(Looper.getMainLooper()).idle();

        // The create-filter dialog proposes an allow rule for the request's type (the type option
        // is kept by default), and the rule is accepted and stored.
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The proposed rule takes the block rule's path and adds an allow prefix, the image type
        // option and the page's host as its domain.
        assertEquals("@@||/img/*.png$image,domain=127.0.0.1",
                ((EditText) dialog.findViewById(R.id.filter)).getText().toString());
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        // The test waits for the success toast, which appears once the accepted rule has been
        // stored.
        await(() -> screen.getString(R.string.success_action).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.success_action), ShadowToast.getTextOfLatestToast());
    }
}
