/*
 * Serves as the tab's WebViewClient. Page start and finish are forwarded to LightningView, and
 * finish then injects cosmetic filters and the click script. Each network request is checked by
 * AdBlock with the tab id and the current page URL; the answer is recorded as a tab resource, and
 * a blocked request gets an empty text/plain body. On a link click, a web link goes first to an
 * app mapped to its domain, and a non-web scheme is turned into an intent that opens as the
 * external-app permission allows.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.utils.AdBlock;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.download.AdBlockResponse;
import app.download.DbUtils2;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The tab's web client: requests pass the ad-blocker (a blocked one gets an empty answer and every
 * one is listed as a page resource), links to other apps leave the browser as the external-app
 * setting says, and the page's cosmetic filters and click script are put in place as the page
 * loads.
 */
public class LightningWebClient extends WebViewClient {

    private final LightningView mLightningView;
    private final AdBlock mAdBlock;
    /**
     * The last URL for which a page start was handled (set by the chrome client).
     */
    public volatile String lastPageStarted;
    /**
     * URL that already received cosmetic filters, so onPageFinished does not inject them twice for
     * the same page.
     */
    private volatile String cosmeticFiltersAppliedFor;
    /**
     * Set when history reports a reload; only resetBackForwardReloadFlag clears it.
     */
    private volatile boolean backForwardReload;
    private final Map<String, Boolean> javascriptData = new ConcurrentHashMap<>();

    public LightningWebClient(LightningView lightningView, AdBlock adBlock) {
        this.mLightningView = lightningView;
        this.mAdBlock = adBlock;
    }

    /**
     * Puts the page's element-hiding CSS and scriptlets in it, once per page unless force.
     */
    public void applyCosmeticFilters(WebView view, String url, boolean force) {
        // Only http and https pages are filtered, and only when there is an ad-blocker.
        if (mAdBlock == null || TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url)) {
            return;
        }
        if (!force && url.equals(cosmeticFiltersAppliedFor)) {
            return;
        }
        // Marked before injecting, so a page with no CSS and no script still counts as done.
        cosmeticFiltersAppliedFor = url;
        String css = mAdBlock.getCosmeticCss(url);
        if (!TextUtils.isEmpty(css)) {
            // The CSS goes into a style element appended to head, or to the root element when
            // there is no head; quote turns it into a single-quoted JS string literal.
            view.evaluateJavascript("(function(){var s=document.createElement('style');s.type='text/css';s.textContent="
                    + quote(css) + ";(document.head||document.documentElement).appendChild(s);})();", null);
        }
        String script = mAdBlock.getCosmeticScript(url);
        if (!TextUtils.isEmpty(script)) {
            view.evaluateJavascript(script, null);
        }
    }

    public void resetCosmeticFiltersInfo() {
        // Lets the next applyCosmeticFilters call for the same URL inject again.
        cosmeticFiltersAppliedFor = null;
        javascriptData.clear();
    }

    public void resetBackForwardReloadFlag() {
        backForwardReload = false;
    }

    /**
     * A flag the page's script rule set through the JS interface (false when never set).
     */
    public boolean getJavascriptBooleanData(String key) {
        Boolean value = javascriptData.get(key);
        // Missing keys read as false.
        return value != null && value;
    }

    public void setJavascriptBooleanData(String key, boolean value) {
        // Null keys are ignored, since ConcurrentHashMap rejects them.
        if (key != null) {
            javascriptData.put(key, value);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (isReload) {
            backForwardReload = true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mLightningView.onPageStarted(url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mLightningView.onPageFinished(url);
        // Filters and the click script run after LightningView has updated the title and URL bar.
        applyCosmeticFilters(view, url, false);
        mLightningView.setupJavascriptListeners(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // Non-network URLs such as data: or blob: load untouched, and every request does when
        // there is no ad-blocker.
        if (mAdBlock == null || !URLUtil.isNetworkUrl(url)) {
            return null;
        }
        String pageUrl = mLightningView.getCurrentUrl();
        AdBlockResponse response;
        try {
            // Any exception from the blocker lets the request load normally.
            response = mAdBlock.getNetworkResponse(true, mLightningView.getId(), pageUrl, url, false,
                    mAdBlock.isBlockAd(pageUrl), request.getRequestHeaders(), null, null, null);
        } catch (Throwable th) {
            response = null;
        }
        if (response != null) {
            // Allowed requests are recorded too, so the resource list holds every checked request.
            mLightningView.addResource(response);
            if (response.isBlocked()) {
                // An empty body answers the blocked request, so nothing is fetched from the
                // network.
                return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A web link whose domain is mapped to an app leaves the browser; true stops the web view
        // from loading it.
        if (URLUtil.isNetworkUrl(url) && openInMappedApp(url)) {
            return true;
        }
        // Remaining web, about, data, blob and javascript URLs, and empty ones, stay in the web
        // view.
        if (TextUtils.isEmpty(url) || URLUtil.isNetworkUrl(url) || URLUtil.isAboutUrl(url)
                || URLUtil.isDataUrl(url) || url.startsWith("blob:") || url.startsWith("javascript:")) {
            return false;
        }
        try {
            // intent: URIs are parsed with their extras; any other scheme becomes an ACTION_VIEW
            // intent.
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With component and selector cleared and BROWSABLE added, the page cannot aim the
            // intent at a specific component.
            intent.setComponent(null);
            intent.setSelector(null);
            Runnable open = () -> {
                try {
                    mLightningView.getAppActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // If no app handles it, a network browser_fallback_url from the intent loads
                    // in the tab instead.
                    String fallback = intent.getStringExtra("browser_fallback_url");
                    if (!TextUtils.isEmpty(fallback) && URLUtil.isNetworkUrl(fallback)) {
                        view.loadUrl(fallback);
                    }
                }
            };
            openExternalApp(open);
        } catch (Throwable ignored) {
        }
        // True even when parsing failed, so the web view never loads the unknown scheme itself.
        return true;
    }

    /**
     * Starts another app as the page's site settings, else the browser's "Open links in external
     * apps", say: at once (1), not at all with the blocked message (0), else when the user allows it.
     */
    private void openExternalApp(Runnable open) {
        android.app.Activity activity = mLightningView.getAppActivity();
        AtomicBoolean override = new AtomicBoolean(false);
        // The call sets override when the site's own settings decided, and that picks which
        // blocked message is shown.
        int permission = DbUtils2.getPrefs(activity).shouldBlockExternal(mLightningView.getUrl(), true, override);
        if (permission == 1) {
            open.run();
        } else if (permission == 0) {
            mLightningView.getUIController().showSnackView(DbUtils2.formatBlockedMessage(activity, override.get()
                            ? R.string.action_x_blocked_due_to_site_settings : R.string.action_x_blocked_due_to_settings,
                    activity.getString(R.string.allow_website_open_external_app)).toString(), activity.getString(R.string.close), () -> {
            }, false, 6000);
        } else {
            // The dialog cannot be cancelled, so the user must choose; Block does nothing.
            new MaterialDialog.MaterialDialogBuilder(activity).setCancelable(false).setContentRes(R.string.website_trying_open_app)
                    .setPositiveTextRes(R.string.action_allow).setNegativeTextRes(R.string.action_block)
                    .onPositive((dialog, which) -> open.run())
                    .show();
        }
    }

    /**
     * Hands a link to the app its domain is mapped to (UrlToAppMappingActivity), else to an
     * installed app that names the domain; false when there is none to start.
     */
    private boolean openInMappedApp(String url) {
        android.app.Activity activity = mLightningView.getAppActivity();
        String mapping;
        try {
            // Any lookup error counts as no mapping.
            mapping = app.download.DownloadDatabase.getInstance(activity).findAppMapping(activity, url, app.download.DbUtils2.extractHost(url));
        } catch (Throwable th) {
            return false;
        }
        if (!TextUtils.isEmpty(mapping)) {
            // The mapping is a comma-separated list; each entry is tried in order, as a flattened
            // ComponentName or else a package name, until one starts.
            for (String target : mapping.split(",")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
                android.content.ComponentName component = android.content.ComponentName.unflattenFromString(target.trim());
                if (component != null) {
                    intent.setComponent(component);
                } else {
                    intent.setPackage(target.trim());
                }
                try {
                    activity.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
        return false;
    }

    private static String quote(String text) {
        // Builds a single-quoted JS literal: quotes and backslashes are escaped, newlines become
        // \n and carriage returns are dropped; a'b followed by CR LF gives 'a\'b\n'.
        StringBuilder sb = new StringBuilder("'");
        for (char c : text.toCharArray()) {
            if (c == '\'' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c != '\r') {
                sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
