/*
 * Builds and owns one browser tab. The constructor creates the web view, sets its WebSettings from
 * the incognito flag and the new-window preference, and wires in the chrome client, web client, JS
 * interface and download listener. It then either restores a saved bundle or loads the start URL.
 * The web client calls back into onPageStarted and onPageFinished, which apply per-site settings,
 * rotate the resource lists and push URL, progress and title to the UI controller. onDestroy
 * closes both resource lists and destroys the web view, so the tab must not be used after it.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.CapturedUrl;
import acr.browser.lightning.utils.ProxyUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.AdBlockResponse;
import app.download.FilterQueue;

import idm.internet.download.manager.DownloadHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One browser tab: its web view with the chrome client, the web client, the JS interface and the
 * download listener, its title and favicon, the resources its page loaded, and what the tab was
 * opened for (a download whose link is being refreshed, the tab that opened it).
 */
public class LightningView {

    /**
     * Source of tab ids shared by all tabs: getAndIncrement gives the first tab 1, the next 2, and
     * so on, even when tabs are created from several threads.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * User agent set in desktop mode; isDesktopMode also compares the live agent string against
     * it.
     */
    private static final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * The title and favicon of the tab, as the tab list shows them.
     */
    public static class TitleInfo {
        private String title;
        private Bitmap favicon;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Bitmap getFavicon() {
            return favicon;
        }

        public void setFavicon(Bitmap favicon) {
            this.favicon = favicon;
        }
    }

    private final int id;
    /**
     * Set equal to id in the constructor and never changed afterward.
     */
    private final int orderId;
    private final Activity mActivity;
    private final UIController mUIController;
    private final BrowserPresenter mBrowserPresenter;
    /**
     * May be null; LightningWebClient then skips request checks and cosmetic filters.
     */
    final AdBlock mAdBlock;
    private final boolean incognito;
    private final EWebView mWebView;
    private final LightningChromeClient mChromeClient;
    private final LightningWebClient mWebClient;
    private final JSInterface mJsInterface;
    private final IDMDownloadListener mDownloadListener;
    private final TitleInfo titleInfo = new TitleInfo();
    /**
     * Link, image source and title from the last click; resetHitResult clears them.
     */
    private final HitResult clickHitResult = new HitResult();
    /**
     * Window-creation messages waiting for a new tab, keyed by an id; each one is taken out once
     * by consumeOnCreateWindowMessage.
     */
    private final Map<String, Message> createWindowMessages = new ConcurrentHashMap<>();
    /**
     * Handed out by reference through getRequestHeaders; getAdditionalHeaders copies it before
     * adding cookies.
     */
    private final Map<String, String> requestHeaders = new HashMap<>();
    private final CapturedUrl capturedUrl;
    /**
     * Requests of the page now loading; onPageStarted moves a non-empty list into lastResources
     * and starts a fresh one.
     */
    private FilterQueue<AdBlockResponse> resources = new FilterQueue<>();
    private FilterQueue<AdBlockResponse> lastResources = new FilterQueue<>();
    private final DownloadInfo downloadInfo;
    private final int openerTabId;
    /**
     * The constructor restores and then clears it, so after construction it is null.
     */
    private Bundle lazyLoadBundle;
    private boolean desktopMode;
    /**
     * The web view's own agent, kept so setDesktopMode(false) can put it back.
     */
    private String defaultUserAgent;

    public LightningView(Activity activity, String url, boolean incognito, DownloadInfo downloadInfo, int openerTabId,
                         Bundle lazyLoadBundle, BrowserPresenter presenter, AdBlock adBlock, ProxyUtils proxyUtils,
                         WClient wClient) {
        this.id = NEXT_ID.getAndIncrement();
        this.orderId = id;
        this.mActivity = activity;
        // The activity must implement UIController, or this cast throws ClassCastException.
        this.mUIController = (UIController) activity;
        this.mBrowserPresenter = presenter;
        this.mAdBlock = adBlock;
        this.incognito = incognito;
        this.downloadInfo = downloadInfo;
        this.openerTabId = openerTabId;
        this.lazyLoadBundle = lazyLoadBundle;
        this.capturedUrl = new CapturedUrl(false, url);

        mWebView = new EWebView(activity, null, android.R.attr.webViewStyle, false).setIncognito(incognito);
        mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setLightningView(this, proxyUtils);
        // The tab id doubles as the view id of its web view.
        mWebView.setId(id);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(!incognito);
        settings.setDatabaseEnabled(!incognito);
        // "Allow new windows" of the browser's Website permissions.
        boolean newWindows = app.download.DbUtils2.getPrefs(activity).getBoolean("allow_new_window", true);
        // One preference, true when unset, drives both multiple windows and windows opened by
        // scripts.
        settings.setSupportMultipleWindows(newWindows);
        settings.setJavaScriptCanOpenWindowsAutomatically(newWindows);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(incognito ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        // Read before any desktop switch, so it holds the web view's default agent.
        defaultUserAgent = settings.getUserAgentString();
        try {
            // A failure here is swallowed so the tab is still built.
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, !incognito);
        } catch (Throwable ignored) {
        }

        mChromeClient = new LightningChromeClient(activity, this, adBlock).setWClient(wClient);
        mWebClient = new LightningWebClient(this, adBlock);
        mJsInterface = new JSInterface(this);
        mDownloadListener = new IDMDownloadListener(wClient, this);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.setWebViewClient(mWebClient);
        // Page scripts reach mJsInterface under the global name JSInterface.
        mWebView.addJavascriptInterface(mJsInterface, "JSInterface");
        mWebView.setDownloadListener(mDownloadListener);

        // The URL serves as the title until onPageFinished reads a real one.
        titleInfo.setTitle(url);
        // A saved bundle wins over the URL; with a null bundle and an empty URL the tab stays
        // blank.
        if (lazyLoadBundle != null) {
            mWebView.restoreState(lazyLoadBundle);
            this.lazyLoadBundle = null;
        } else if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    public Activity getAppActivity() {
        return mActivity;
    }

    public int getId() {
        return id;
    }

    public int getOrderId() {
        return orderId;
    }

    public int getOpenerTabId() {
        return openerTabId;
    }

    public boolean isIncognito() {
        return incognito;
    }

    public EWebView getWebView() {
        return mWebView;
    }

    public LightningWebClient getLightningWebClient() {
        return mWebClient;
    }

    public LightningChromeClient getLightningChromeClient() {
        return mChromeClient;
    }

    public JSInterface getJsInterface() {
        return mJsInterface;
    }

    public IDMDownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public BrowserPresenter getBrowserPresenter() {
        return mBrowserPresenter;
    }

    public UIController getUIController() {
        return mUIController;
    }

    public TitleInfo getTitleInfo() {
        return titleInfo;
    }

    /**
     * The download this tab was opened for (to find a fresh link), or null.
     */
    public DownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

    public CapturedUrl getCapturedUrl() {
        return capturedUrl;
    }

    /**
     * The saved state of a tab restored from a closed or saved session, or null once loaded.
     */
    public Bundle getLazyLoadBundle() {
        // Once the saved bundle is consumed, a fresh snapshot of the web view's current state is
        // returned, so this never returns null.
        if (lazyLoadBundle == null) {
            Bundle bundle = new Bundle();
            mWebView.saveState(bundle);
            return bundle;
        }
        return lazyLoadBundle;
    }

    public String getUrl() {
        String url = mWebView.getUrl();
        // Falls back to the URL EWebView tracks itself when the platform reports a null or empty
        // one.
        return TextUtils.isEmpty(url) ? mWebView.getCurrentUrl() : url;
    }

    String getCurrentUrl() {
        // The reverse order of getUrl: the tracked URL first, then getUrlSuper; the web client
        // uses it as the page URL for request checks.
        String url = mWebView.getCurrentUrl();
        return TextUtils.isEmpty(url) ? mWebView.getUrlSuper() : url;
    }

    public String getTitle() {
        String title = titleInfo.getTitle();
        // An empty title falls back to the URL, so the tab list never shows a blank entry.
        return TextUtils.isEmpty(title) ? getUrl() : title;
    }

    public String getUserAgent() {
        return mWebView.getSettings().getUserAgentString();
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * The page a download started from this tab came from.
     */
    public String getReferer(String url) {
        String referer = mWebView.getCurrentUrlForReferer();
        if (TextUtils.isEmpty(referer)) {
            referer = mWebView.getCurrentOrPreviousUrl();
        }
        return TextUtils.equals(referer, url) ? mWebView.getPreviousUrl() : referer;
    }

    /**
     * The headers the tab sends with its requests, with the page's cookies for url added.
     */
    public Map<String, String> getAdditionalHeaders(String url) {
        // A copy, so the Cookie header never lands in the shared requestHeaders map.
        Map<String, String> headers = new HashMap<>(requestHeaders);
        try {
            // Without cookies, or if CookieManager throws, the headers come back unchanged.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookies)) {
                headers.put("Cookie", cookies);
            }
        } catch (Throwable ignored) {
        }
        return headers;
    }

    /**
     * Whether the tab asks for desktop pages. With a url and checkSite, the mode is taken as set
     * for that page too when the tab's user agent already is the desktop one.
     */
    public boolean isDesktopMode(String url, boolean checkSite) {
        if (desktopMode) {
            return true;
        }
        // Example: desktopMode false, checkSite true, a non-empty url and the agent equal to
        // DESKTOP_USER_AGENT gives true; an empty url gives false.
        return checkSite && !TextUtils.isEmpty(url) && DESKTOP_USER_AGENT.equals(getUserAgent());
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
        mWebView.getSettings().setUserAgentString(desktopMode ? DESKTOP_USER_AGENT : defaultUserAgent);
        mWebView.getSettings().setLoadWithOverviewMode(true);
    }

    public boolean isShown() {
        return mWebView.isShown();
    }

    public boolean isCurrentTab() {
        try {
            // Compares by identity; any failure reaching the tab model counts as not current.
            return mUIController.getTabModel().getCurrentTab() == this;
        } catch (Throwable th) {
            return false;
        }
    }

    public HitResult getClickHitResult() {
        return clickHitResult;
    }

    /**
     * Forgets the link last clicked (and the image when all).
     */
    public void resetHitResult(boolean all) {
        clickHitResult.setUrl(null);
        if (all) {
            clickHitResult.setSrc(null);
            clickHitResult.setTitle(null);
        }
    }

    public void setOnCreateWindowMessage(String id, Message message) {
        // A null message removes the entry, since ConcurrentHashMap rejects null values.
        if (message == null) {
            createWindowMessages.remove(id);
        } else {
            createWindowMessages.put(id, message);
        }
    }

    public Message consumeOnCreateWindowMessage(String id) {
        // A null id returns null at once, since ConcurrentHashMap.remove(null) throws; a removed
        // message cannot be consumed twice.
        return id == null ? null : createWindowMessages.remove(id);
    }

    public FilterQueue<AdBlockResponse> getResources() {
        return resources;
    }

    public void addResource(AdBlockResponse response) {
        if (response != null) {
            resources.add(response);
        }
    }

    /**
     * A link that turned out to be a download started a page load that never happened: the list
     * of the page still shown comes back, with the download's request added.
     */
    public void restoreResourceListFromLastAfterDownloadConfirm(AdBlockResponse response) {
        // Only when the previous page's list has entries: the current entries are appended after
        // the old ones and the combined list becomes resources. Example: last [a,b] and current
        // [c] give [a,b,c], then the response is appended and lastResources is empty.
        if (lastResources.size() > 0) {
            FilterQueue<AdBlockResponse> restored = lastResources;
            lastResources = new FilterQueue<>();
            resources.forEach(restored::add);
            resources = restored;
        }
        addResource(response);
    }

    /**
     * Puts the click-reporting script into the page.
     */
    public void setupJavascriptListeners(WebView view, String url) {
        // Skipped for empty and about: URLs.
        if (!TextUtils.isEmpty(url) && !url.startsWith("about:")) {
            DownloadHelper.evaluateScript(view, app.download.DbUtils2.getInjectedScript(false));
        }
    }

    /**
     * In desktop mode the page's viewport is widened to a desktop width.
     */
    public void setViewPortMetaData(WebView view, String url) {
        if (!desktopMode || TextUtils.isEmpty(url) || url.startsWith("about:")) {
            return;
        }
        // Creates a viewport meta tag if the page has none, then sets width 1024px with a scale
        // that fits the screen width; a clientWidth of 412 gives an initial-scale of about 0.402.
        DownloadHelper.evaluateScript(view, "(function(){var m=document.querySelector('meta[name=viewport]');"
                + "if(!m){m=document.createElement('meta');m.name='viewport';(document.head||document.documentElement).appendChild(m);}"
                + "m.setAttribute('content','width=1024px, initial-scale=' + (document.documentElement.clientWidth / 1024));})();");
    }

    /**
     * The tab's own WebSettings (JavaScript, multiple windows, windows opened by scripts, zoom,
     * wide view port, overview mode, third-party cookies) while a site's values stand in their
     * place; null while the tab's own are in force.
     */
    private boolean[] ownSettings;

    /**
     * Gives the tab, for a page, the values its site's settings choose for JavaScript, Window,
     * Zoom, WideViewPort, OverViewMode and Third party cookies; what the site leaves to the
     * browser keeps the tab's own value, which comes back on a page of a site with none.
     */
    public void applySiteSettings(String url) {
        // Empty and about: URLs count as a site with no settings.
        WebsiteSettingsInfo site = TextUtils.isEmpty(url) || url.startsWith("about:") ? null : app.download.DbUtils2.getWebsiteSettings(url);
        // A negative value leaves that setting to the browser, 1 turns it on and any other value
        // turns it off. Window fills both the multiple-windows slot and the auto-open slot, so the
        // array lines up index for index with own.
        int[] values = site == null ? null : new int[]{site.getJava(), site.getWindow(), site.getWindow(),
                site.getForceZoom(), site.getWideViewPort(), site.getOverViewMode(), site.getThirdParty()};
        boolean siteValues = false;
        for (int i = 0; values != null && i < values.length; i++) {
            // siteValues becomes true as soon as any slot is set.
            siteValues |= values[i] >= 0;
        }
        WebSettings settings = mWebView.getSettings();
        CookieManager cookies = CookieManager.getInstance();
        boolean[] own = ownSettings;
        // The tab's values are snapshotted only when moving from its own settings to a site's;
        // with neither a snapshot nor site values nothing changes.
        if (own == null) {
            if (!siteValues) {
                return;
            }
            own = new boolean[]{settings.getJavaScriptEnabled(), settings.supportMultipleWindows(),
                    settings.getJavaScriptCanOpenWindowsAutomatically(), settings.getBuiltInZoomControls(),
                    settings.getUseWideViewPort(), settings.getLoadWithOverviewMode(), cookies.acceptThirdPartyCookies(mWebView)};
        }
        // The snapshot is kept while a site is in force and dropped once the own values are
        // written back, so the next site snapshots afresh.
        ownSettings = siteValues ? own : null;
        boolean[] v = new boolean[own.length];
        for (int i = 0; i < own.length; i++) {
            // With values null (leaving a site), v equals own and the tab's settings come back.
            // Example: values {1,-1,-1,0,-1,-1,-1} with own all true give v
            // {true,true,true,false,true,true,true}.
            v[i] = values != null && values[i] >= 0 ? values[i] == 1 : own[i];
        }
        settings.setJavaScriptEnabled(v[0]);
        settings.setSupportMultipleWindows(v[1]);
        settings.setJavaScriptCanOpenWindowsAutomatically(v[2]);
        // The zoom slot drives both zoom support and the built-in controls.
        settings.setSupportZoom(v[3]);
        settings.setBuiltInZoomControls(v[3]);
        settings.setUseWideViewPort(v[4]);
        settings.setLoadWithOverviewMode(v[5]);
        try {
            cookies.setAcceptThirdPartyCookies(mWebView, v[6]);
        } catch (Throwable ignored) {
        }
    }

    void onPageStarted(String url, Bitmap favicon) {
        // Site settings are applied first, so they are in force while the new page loads.
        applySiteSettings(url);
        mWebView.setCurrentUrl(url, true);
        // The list is rotated only if the old page recorded requests, so lastResources keeps the
        // shown page's list for restoreResourceListFromLastAfterDownloadConfirm.
        if (resources.size() > 0) {
            lastResources = resources;
            resources = new FilterQueue<>();
        }
        capturedUrl.setPageUrl(url);
        titleInfo.setFavicon(favicon);
        // Only the visible or current tab updates the URL bar; tabChanged runs for every tab so
        // its entry in the list refreshes.
        if (isShown() || isCurrentTab()) {
            mUIController.updateUrl(url, false);
        }
        mUIController.tabChanged(this, false);
    }

    void onPageFinished(String url) {
        if (isShown() || isCurrentTab()) {
            mUIController.updateUrl(url, true);
            mUIController.updateProgress(100);
        }
        String title = mWebView.getTitle();
        // An empty page title keeps the previous one, which may still be the URL.
        if (!TextUtils.isEmpty(title)) {
            titleInfo.setTitle(title);
        }
        mUIController.tabChanged(this, false);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void reload() {
        mWebView.reload();
    }

    public void stopLoading() {
        mWebView.stopLoading();
    }

    public void onPause() {
        mWebView.onPause();
    }

    public void onResume() {
        mWebView.onResume();
    }

    public void onDestroy() {
        // Order matters: close the lists, drop pending messages and detach the view from its
        // parent before stopping and destroying it, as WebView.destroy expects a detached view.
        resources.close();
        lastResources.close();
        createWindowMessages.clear();
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.stopLoading();
        mWebView.setDownloadListener(null);
        mWebView.destroy2();
        mWebView.destroy();
    }
}
