/*
 * Connects one browser tab's WebView events to the app's UI and site policies. Progress, title and
 * favicon events update the tab's LightningView and the UIController. New-window requests pass
 * through JavaScript flags, per-site popup settings and an ad-block check, and then open a tab,
 * show a bottom sheet or end without a window. JavaScript dialogs and camera, microphone,
 * protected-media and geolocation requests consult per-host state before answering. Shared state
 * is the firstTime flag marking a load's first progress event and the preventAlertPages list of
 * muted pages, which destroy clears.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.activity.TabsManager;
import acr.browser.lightning.activity.WebSiteSettingsActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bottomsheets.PopupBottomSheet;
import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.dialog.LightningDialogBuilder;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.Preconditions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.download.AdBlockResponse;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.FilterRequest;
import app.download.KeyValuePair;
import common.PermissionCallback;
import common.PermissionManager;
import app.download.PromptDialog;
import app.download.RequestType;
import app.download.TaskExecutor;
import app.download.UrlResolver;
import app.download.ValueCallback2;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.DownloadHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The WebChrome client of the standard browser. This client receives standard
 * updates that are sent to the browser and also renders the favicon of the
 * current page.
 */
class LightningChromeClient extends WebChromeClient {

    /**
     * Log tag, used only by onConsoleMessage when it logs error-level console messages.
     */
    private static final String TAG = "WebChromeClient1DM";
    /**
     * One-element permission arrays in the form PermissionManager.requestPermission expects, one
     * per kind of web request that can need an Android runtime permission.
     */
    private static final String[] LOCATION_PERMISSION = new String[]{
            "android.permission.ACCESS_FINE_LOCATION"};
    private static final String[] CAMERA_PERMISSION = new String[]{
            "android.permission.CAMERA"};
    private static final String[] MICROPHONE_PERMISSION = new String[]{
            "android.permission.RECORD_AUDIO"};
    /**
     * True until the first onProgressChanged of a load consumes it, and set back to true once
     * progress reaches 100. The next load's first event is then treated as that page's start.
     */
    private boolean firstTime = true;

    /**
     * Optional listener installed through setWClient; it is null-checked before onPageLoadStart is
     * forwarded, so the client works without one.
     */
    private WClient mWClient;

    private final Activity mActivity;
    private final UIController mUIController;
    private final LightningView mLightningView;
    private final AdBlock mAdBlock;
    /**
     * Page keys (a URL cut at its first '?') whose alert and confirm calls are cancelled without
     * showing a dialog. Dialog dismiss listeners add to it, and destroy empties it.
     */
    private final List<String> preventAlertPages = new ArrayList<>();

    /**
     * The activity is cast to UIController, so it must implement that interface or construction
     * fails with a ClassCastException. Only activity and lightningView are null-checked, and both
     * checks run before any field that depends on them is assigned.
     */
    public LightningChromeClient(Activity activity, LightningView lightningView, AdBlock adBlock) {
        mAdBlock = adBlock;
        Preconditions.checkNonNull(activity);
        Preconditions.checkNonNull(lightningView);
        mActivity = activity;
        mUIController = (UIController) activity;
        mLightningView = lightningView;
    }

    /**
     * Skips null icons, null URLs and URLs whose parsed form has no host, such as opaque schemes.
     * The cache write runs on TaskExecutor through IconCacheTask, so the caller is not blocked.
     */
    private static void cacheFavicon(String url, Bitmap icon, Context context) {
        if (icon == null || url == null) {
            return;
        }

        Uri uri = Uri.parse(url);
        String hostName = uri.getHost();
        if (null == hostName) {
            return;
        }
        TaskExecutor.getInstance().execute(new IconCacheTask(uri, icon, BrowserApp.get(context)));
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Decodes a platform drawable on every call and returns it as the placeholder image
        // WebView shows before a video starts.
        return BitmapFactory.decodeResource(mActivity.getResources(), android.R.drawable.spinner_background);
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Inflated without a parent so that WebView can attach the view itself while the video
        // buffers.
        return LayoutInflater.from(mActivity).inflate(R.layout.video_loading_progress, null);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The URL is read once and used by every step below, so all filters, scripts and history
        // entries refer to the same address for this event.
        String url = view.getUrl();
        // Cosmetic filters run on every progress event, because content can arrive at any point
        // during the load. Failures are swallowed so that progress reporting still happens.
        try {
            mLightningView.getLightningWebClient().applyCosmeticFilters(view, url, false);
        } catch (Throwable th) {
        }
        try {
            // The first progress event of a new page acts as its page-start signal
            if (firstTime) {
                firstTime = false;
                if (newProgress < 100 && (TextUtils.isEmpty(mLightningView.getLightningWebClient().lastPageStarted) || !DbUtils2.isSameUrl(mLightningView.getLightningWebClient().lastPageStarted, url))) {
                    mLightningView.getLightningWebClient().lastPageStarted = url;
                    // The address bar changes only for the tab the user sees; background tabs
                    // still record history and reset their filters.
                    if (mLightningView.isShown() || mLightningView.isCurrentTab()) {
                        mUIController.updateUrl(url, false);
                    }
                    // Incognito tabs never reach the history writer; the other page-start steps
                    // still run.
                    if (!mLightningView.isIncognito()) {
                        TaskExecutor.getInstance().addToHistory(view.getContext(), mLightningView.getId(), url, mLightningView.getTitle(), mLightningView.isDesktopMode(null, false), mLightningView.getOrderId());
                    }
                    // The order here is: cosmetic-filter state is cleared first, then the JS
                    // interface learns of the new page, then the optional listener runs, and
                    // JavaScript listeners are installed last for the new URL. Each step's failure
                    // is isolated, so one failing call does not stop the others.
                    try {
                        mLightningView.getLightningWebClient().resetCosmeticFiltersInfo();
                    } catch (Throwable th) {
                    }
                    try {
                        mLightningView.getJsInterface().pageStarted();
                    } catch (Throwable th) {
                    }
                    try {
                        if (mWClient != null) {
                            mWClient.onPageLoadStart(view, url, mLightningView.getId(), true);
                        }
                    } catch (Throwable th) {
                    }
                    mLightningView.setupJavascriptListeners(view, url);
                }
            }
        } catch (Throwable th) {
        }
        // Runs on every progress event because the saved position can usually be reached only
        // after enough content has loaded; scrollPage itself refuses to move a page that is
        // already scrolled.
        scrollPage(view, newProgress);
        // The progress bar is updated only for the shown or current tab, matching the address-bar
        // rule above.
        if (mLightningView.isShown() || mLightningView.isCurrentTab()) {
            mUIController.updateProgress(newProgress);
        }
        // A load reported as 10, 40, 100 clears the flag at 10 and restores it at 100. A following
        // load that first reports 15 is therefore seen as a new page start. A load that never
        // reaches 100 leaves the flag false.
        if (newProgress >= 100) {
            firstTime = true;
            try {
                mLightningView.getLightningWebClient().resetBackForwardReloadFlag();
            } catch (Throwable th) {
            }
        }
        // Page scripts, the context-menu policy, page styles and viewport metadata are reapplied
        // on every progress event, so content loaded late is covered too.
        DownloadHelper.applyScripts(view, url);
        DownloadHelper.applyContextMenuPolicy(view, mAdBlock.isContextMenuDisabled(url));
        DownloadHelper.applyPageStyles(view, url);
        mLightningView.setViewPortMetaData(view, url);
    }

    /**
     * Restores a remembered scroll position for the page if it has not been scrolled yet.
     */
    private void scrollPage(WebView view, int progress) {
        try {
            if (view instanceof EWebView) {
                EWebView ewv = (EWebView) view;
                String currentUrl = ewv.getCurrentUrl();
                String originalUrl = ewv.getOriginalUrl();
                String urlSuper = ewv.getUrlSuper();
                // Collects the non-empty address variants of the view. The set removes duplicates
                // when two of the three URLs are equal, and getScrollPosition looks up a saved
                // offset for any of them.
                Set<String> urls = new HashSet<>(3);
                if (!TextUtils.isEmpty(currentUrl)) {
                    urls.add(currentUrl);
                }
                if (!TextUtils.isEmpty(originalUrl)) {
                    urls.add(originalUrl);
                }
                if (!TextUtils.isEmpty(urlSuper)) {
                    urls.add(urlSuper);
                }
                Integer scrollPosition = ewv.getScrollPosition(urls);
                // Scrolls only when a positive offset is stored and the page is still at the top,
                // so a position the user has already scrolled to is never overridden. Example:
                // stored 800 with scrollY 0 scrolls to 800; with scrollY 50 nothing happens.
                if (scrollPosition != null && scrollPosition > 0 && view.getScrollY() <= 0) {
                    view.scrollTo(0, scrollPosition);
                }
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        // The favicon is stored on the tab before tabChanged, so the tab list redraws with the new
        // icon. Caching uses the view's current URL, not the URL at which the icon was requested.
        mLightningView.getTitleInfo().setFavicon(icon);
        mUIController.tabChanged(mLightningView, false);
        cacheFavicon(view.getUrl(), icon, mActivity);
    }

    @Override
    public void onReceivedTitle(WebView view, final String title) {
        // A null or empty title is shown as the localized "untitled" text, but updateHistory below
        // still receives the raw title value.
        if (title != null && !title.isEmpty()) {
            mLightningView.getTitleInfo().setTitle(title);
        } else {
            mLightningView.getTitleInfo().setTitle(mActivity.getString(R.string.untitled));
        }
        mUIController.tabChanged(mLightningView, false);
        // The history update is skipped when the view or its URL is null; the title change above
        // still applies.
        if (view != null && view.getUrl() != null) {
            mUIController.updateHistory(title, view.getUrl());
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation,
                                 WebChromeClient.CustomViewCallback callback) {
        // Full-screen custom views, such as HTML5 video, are handed to the UI controller together
        // with WebView's callback so that the controller can end them later.
        mUIController.onShowCustomView(view, callback, requestedOrientation);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mUIController.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        mUIController.onHideCustomView();
    }

    @Override
    public void onCloseWindow(WebView window) {
        // Closes the tab that owns this client through the UI controller; the window argument is
        // not used.
        mUIController.onCloseWindow(mLightningView);
    }

    /**
     * Returns true when the request is taken over, even when the decision finishes later on a
     * background task or after a focus-node reply. Returns false when new windows are disabled by
     * a JavaScript flag, when the allow-list check refuses, or when any exception is thrown.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message message) {
        try {
            final String finalTargetUrl;
            KeyValuePair popupInfo = null;
            // Popup info stored on the view is read and cleared at once, so a later window request
            // cannot reuse stale info.
            if (view instanceof EWebView) {
                EWebView ewv = (EWebView) view;
                popupInfo = ewv.getPopupInfo();
                ewv.setPopupInfo(null);
            }
            if (mLightningView.getLightningWebClient().getJavascriptBooleanData("disable_new_window")) {
                return false;
            }
            final String parentUrl = view.getUrl();
            String extra = null;
            // The hit test's extra, which is the link under the touch, is resolved against the
            // parent page by UrlResolver. An empty extra passes through unchanged and may stay
            // null.
            WebView.HitTestResult result = view.getHitTestResult();
            if (result != null) {
                extra = result.getExtra();
            }
            if (!TextUtils.isEmpty(extra)) {
                finalTargetUrl = UrlResolver.resolveUrl(parentUrl, extra);
            } else {
                finalTargetUrl = extra;
            }
            // An UNKNOWN_TYPE hit result sets this flag, and the flag forces the request to be
            // treated as a popup below.
            boolean isFromLink = result != null && result.getType() == WebView.HitTestResult.UNKNOWN_TYPE;
            // With this JavaScript flag set, a non-empty target opens only on one fixed host, or
            // on the store host when the "id" query parameter is one of the listed packages;
            // anything else returns false. An empty target or an exception during the check lets
            // the request continue.
            if (mLightningView.getLightningWebClient().getJavascriptBooleanData("disable_new_window_allow_1dm")) {
                if (!TextUtils.isEmpty(finalTargetUrl)) {
                    try {
                        // Only the app's own site and its store pages may still open a new window
                        String host = DbUtils2.getHost(finalTargetUrl);
                        if (!"vendor-site.example".equals(host) && (!"play.google.com".equals(host) || !DbUtils2.isKnownPackage(Uri.parse(finalTargetUrl).getQueryParameter("id"), "idm.internet.download.manager", "idm.internet.download.manager.adm.lite", "idm.internet.download.manager.plus"))) {
                            return false;
                        }
                    } catch (Throwable th) {
                    }
                }
            }
            final KeyValuePair finalPopupInfo = popupInfo;
            // Receives the final target URL either at once or later from NewWindowHandler, then
            // decides among blocking, asking the user and opening the window.
            ValueCallback2<String> tc = new ValueCallback2<String>() {
                @Override
                public void onValue(String value) {
                    String targetUrl;
                    boolean isPopup;
                    // A request counts as a plain new tab only when it came from a user gesture,
                    // has no popup info and does not have an UNKNOWN_TYPE hit result; every other
                    // combination is a popup.
                    if (isUserGesture && finalPopupInfo == null && !isFromLink) {
                        isPopup = false;
                    } else {
                        isPopup = true;
                    }
                    String fParentUrl;
                    // When popup info exists, its first part is combined into the parent URL and
                    // its second part into the target. Site settings, the ad-block check and the
                    // bottom sheet all use these combined values.
                    if (finalPopupInfo != null) {
                        fParentUrl = DbUtils2.combineUrls(parentUrl, finalPopupInfo.getFirst());
                    } else {
                        fParentUrl = parentUrl;
                    }
                    if (finalPopupInfo != null) {
                        value = DbUtils2.combineUrls(value, finalPopupInfo.getSecond());
                    }
                    // The stored click hit result is combined into the target and then reset, so a
                    // later window request does not inherit this click.
                    targetUrl = DbUtils2.combineUrls(value, mLightningView.getClickHitResult().getUrl());
                    mLightningView.resetHitResult(true);
                    Runnable tR = new Runnable() {
                        @Override
                        public void run() {
                            // Read up front because both the direct-open path and the site
                            // settings need it; it only matters when the window is created without
                            // a sheet.
                            boolean isBgTab = DbUtils2.getSiteSettings(mActivity).isBackgroundTab(fParentUrl, true);
                            final String title;
                            final boolean isPopupWindow;
                            if (isPopup) {
                                int popupSetting = DbUtils2.getSiteSettings(mActivity).getPopupSetting(fParentUrl, true);
                                // Any positive popup setting on a whitelisted parent becomes 2, so
                                // the user is asked instead of the popup being silently blocked.
                                // Example: setting 5 on a whitelisted site becomes 2 and shows the
                                // alert sheet.
                                if (popupSetting > 0 && DbUtils2.isWhitelisted(fParentUrl)) {
                                    popupSetting = 2;
                                }
                                // Cases traced: setting 5 always blocks; 3 or 4 block only with
                                // popup info. Setting 2, 4 without popup info, or 1 with popup
                                // info shows the popup sheet. Otherwise, a site that blocks new
                                // tabs still gets the sheet, and any remaining case opens the
                                // window directly.
                                if (popupSetting == 5 || (finalPopupInfo != null && (popupSetting == 3 || popupSetting == 4))) {
                                    showAccessBlockedMessage(0, mActivity.getString(R.string.x_is_blocked_by_popup_blocker, mActivity.getString(R.string.popup)));
                                    return;
                                } else if (popupSetting == 2 || popupSetting == 4 || (finalPopupInfo != null && popupSetting == 1)) {
                                    title = mActivity.getString(R.string.popup_alert) + "!";
                                    isPopupWindow = true;
                                } else if (DbUtils2.getSiteSettings(mActivity).isNewTabBlocked(fParentUrl, true)) {
                                    title = mActivity.getString(R.string.popup_alert) + "!";
                                    isPopupWindow = true;
                                } else {
                                    title = null;
                                    isPopupWindow = false;
                                }
                            } else if (DbUtils2.getSiteSettings(mActivity).isNewTabBlocked(fParentUrl, true)) {
                                title = mActivity.getString(R.string.new_tab_alert) + "!";
                                isPopupWindow = false;
                            } else {
                                title = null;
                                isPopupWindow = false;
                            }
                            // A non-null title means the user decides through the bottom sheet,
                            // which receives WebView's message; otherwise the window is created
                            // straight away, as a background tab when the site asks for it.
                            if (title != null) {
                                showPopupBottomSheet(fParentUrl, targetUrl, title, message, isPopupWindow);
                            } else {
                                mUIController.onCreateWindow(mLightningView, fParentUrl, message, false, isBgTab);
                            }
                        }
                    };
                    // An empty target only adds a filter-request record to the tab's resource
                    // list, marked as popup or new tab, and the decision runnable is not run.
                    if (TextUtils.isEmpty(targetUrl)) {
                        mLightningView.addResource(new AdBlockResponse().setFilterRequest(FilterRequest.create(mLightningView.getId(), fParentUrl, DbUtils2.normalizeUrl(targetUrl), null, null, null, null, isPopup, !isPopup, null, null, null)));
                    } else if (!DbUtils2.isWhitelisted(fParentUrl)) {
                        // The ad-block lookup runs in doInBackground and is tied to the UI
                        // controller's loading-overlay subject; its result is handled in
                        // onSuccess2.
                        new BackgroundTask3<AdBlockResponse>(mUIController.getLoadingOverlaySubject()) {

                            @Override
                            public AdBlockResponse doInBackground() {
                                try {
                                    AdBlockResponse adRes = null;
                                    // Popups are checked first as popups, and a block there
                                    // returns at once. The non-popup check always runs next; if it
                                    // does not block, pickResponse chooses between the two
                                    // results, and the first may be null. Any exception yields
                                    // null, which lets the window through.
                                    if (isPopup) {
                                        adRes = mAdBlock.getPopupResponse(mLightningView.getId(), fParentUrl, targetUrl, true, mAdBlock.isBlockAd(fParentUrl));
                                        if (adRes != null && (adRes.isBlocked() || adRes.isBlockedByAd())) {
                                            return adRes;
                                        }
                                    }
                                    AdBlockResponse adRes2 = mAdBlock.getPopupResponse(mLightningView.getId(), fParentUrl, targetUrl, false, mAdBlock.isBlockAd(fParentUrl));
                                    if (adRes2 == null || !(adRes2.isBlocked() || adRes2.isBlockedByAd())) {
                                        return DbUtils2.pickResponse(adRes, adRes2);
                                    }
                                    return adRes2;
                                } catch (Throwable th) {
                                    return null;
                                }
                            }

                            @Override
                            public void onSuccess2(AdBlockResponse response) {
                                if (response != null) {
                                    mLightningView.addResource(response);
                                    // A blocked response answers WebView by sending the transport
                                    // message with a null WebView, so no window is created. The
                                    // snackbar type is 0 for popup-type filters and 1 otherwise.
                                    // Responses that are not blocked fall through to tR.
                                    if (response.isBlocked()) {
                                        try {
                                            ((WebView.WebViewTransport) message.obj).setWebView(null);
                                            message.sendToTarget();
                                        } catch (Throwable e) {
                                            // If answering the transport fails, only an error is
                                            // shown; the blocked snackbar is skipped.
                                            DbUtils2.showError(mActivity, e.getMessage());
                                            return;
                                        }
                                        try {
                                            int prefType;
                                            if (response.getFilter().getType() == RequestType.popup) {
                                                prefType = 0;
                                            } else {
                                                prefType = 1;
                                            }
                                            showAccessBlockedMessage(prefType, mActivity.getString(R.string.x_is_blocked_by_adblocker, mActivity.getString(prefType == 0 ? R.string.popup : R.string.action_new_tab)));
                                            return;
                                        } catch (Throwable th) {
                                            return;
                                        }
                                    }
                                }
                                tR.run();
                            }
                        }.execute();
                        return;
                    }
                    tR.run();
                }
            };
            // Image links deliver their real target asynchronously through requestFocusNodeHref
            if (result != null && result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // The handler starts with the hit-test URL as a fallback in case the href reply
                // carries no usable "url" value.
                Handler handler = new NewWindowHandler(finalTargetUrl, tc);
                Message msg = handler.obtainMessage();
                view.requestFocusNodeHref(msg);
            } else {
                // Other hit types decide immediately with the resolved URL, which may be empty and
                // then takes the resource-record path.
                tc.onValue(finalTargetUrl);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // This fixed console-error text is cancelled without a dialog and reported as handled.
        if ("Script Error: See Browser Console for Detail".equalsIgnoreCase(message)) {
            result.cancel();
            return true;
        }
        // Alerts from about:blank frames are attributed to the view's current page, so muting and
        // the title use a real address.
        if (url.equalsIgnoreCase("about:blank")) {
            url = view.getUrl();
        }
        final String page;
        if (url.contains("?")) {
            page = url.substring(0, url.indexOf('?'));
        } else {
            page = url;
        }
        if (preventAlertPages.contains(page)) {
            result.cancel();
            return true;
        }
        try {
            int index = url.indexOf('/', 8);
            if (index != -1) {
                url = url.substring(0, index);
            }
        } catch (Exception e) {
        }
        // Mutable flags shared with the button and dismiss lambdas: clicked marks that the result
        // was already confirmed, and closeTab marks that the tab is being closed.
        final AtomicBoolean clicked = new AtomicBoolean(false);
        final AtomicBoolean closeTab = new AtomicBoolean(false);
        new PromptDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.page_says, "\"" + url + "\""))
                .setContent(message)
                .setCheckBoxPrompt(new String[]{mActivity.getString(R.string.prevent_dialogs)})
                .setCheckBoxCallback(null, (dialog, selected, items) -> false)
                .onPositive((dialog, which) -> {
                    // Confirming records the click so that the dismiss listener does not cancel an
                    // already answered result.
                    result.confirm();
                    clicked.set(true);
                })
                .onNeutral((dialog, which) -> {
                    // The result is cancelled before the tab closes, so WebView is answered even
                    // when closing fails.
                    try {
                        result.cancel();
                        TabsManager tabsManager = mUIController.getTabModel();
                        BrowserPresenter browserPresenter = mLightningView.getBrowserPresenter();
                        // With one tab or none, every tab is closed, falling back to deleting this
                        // tab's index if closeAllTabs throws; otherwise only this tab is deleted.
                        if (tabsManager.size() <= 1) {
                            try {
                                browserPresenter.closeAllTabs();
                            } catch (Exception e) {
                                browserPresenter.deleteTab(tabsManager.indexOfTab(mLightningView));
                            }
                        } else {
                            browserPresenter.deleteTab(tabsManager.indexOfTab(mLightningView));
                        }
                        // Set only after a successful close, so the dismiss listener neither mutes
                        // the page nor cancels a second time.
                        closeTab.set(true);
                    } catch (Throwable th) {
                        DbUtils2.showToast(mActivity, th.getMessage(), 1);
                    }
                })
                .setNeutralText(mActivity.getString(R.string.action_close_tab))
                .setPositiveText(mActivity.getString(R.string.action_ok))
                .setDismissListener(new DismissListener() {

                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // After any dismissal other than a closed tab, a non-empty getItems array
                        // adds the page key to the mute list. A dismissal without a confirming
                        // click, for example back or outside touch, cancels the result.
                        if (!closeTab.get()) {
                            if (dialog instanceof PromptDialog) {
                                PromptDialog mDialog = (PromptDialog) dialog;
                                if (mDialog.getItems() != null && mDialog.getItems().length > 0) {
                                    preventAlertPages.add(page);
                                }
                            }
                            if (!clicked.get()) {
                                result.cancel();
                            }
                        }
                    }
                })
                .show();
        // Always true: the dialog and its listeners are responsible for confirming or cancelling
        // the result.
        return true;
    }

    /**
     * Tell the client to display a javascript confirm dialog to the user.
     * If the client returns true, WebView will assume that the client will
     * handle the confirm dialog and call the appropriate JsResult method.
     *
     * @param view    The WebView that initiated the callback.
     * @param url     The url of the page requesting the dialog.
     * @param message Message to be displayed in the window.
     * @param result  A JsResult to confirm that the user hit enter.
     * @return boolean Whether the client will handle the confirm dialog.
     */
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // Same mute key and title origin rules as onJsAlert, without the console-error shortcut.
        if (url.equalsIgnoreCase("about:blank")) {
            url = view.getUrl();
        }
        final String page;
        if (url.contains("?")) {
            page = url.substring(0, url.indexOf('?'));
        } else {
            page = url;
        }
        if (preventAlertPages.contains(page)) {
            result.cancel();
            return true;
        }
        try {
            int index = url.indexOf('/', 8);
            if (index != -1) {
                url = url.substring(0, index);
            }
        } catch (Exception e) {
        }
        final AtomicBoolean clicked = new AtomicBoolean(false);
        final AtomicBoolean closeTab = new AtomicBoolean(false);
        new PromptDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.page_says, "\"" + url + "\""))
                .setContent(message)
                .setCheckBoxPrompt(new String[]{mActivity.getString(R.string.prevent_dialogs)})
                .setCheckBoxCallback(null, (dialog, selected, items) -> false)
                .setPositiveText(mActivity.getString(R.string.action_ok))
                .setNegativeText(mActivity.getString(R.string.action_cancel))
                .setNeutralText(mActivity.getString(R.string.action_close_tab))
                .onPositive((dialog, which) -> {
                    result.confirm();
                    clicked.set(true);
                })
                .onNegative((dialog, which) -> {
                    // Cancel marks the click too, so the dismiss listener does not cancel the
                    // result a second time.
                    result.cancel();
                    clicked.set(true);
                })
                .onNeutral((dialog, which) -> {
                    try {
                        result.cancel();
                        TabsManager tabsManager = mUIController.getTabModel();
                        BrowserPresenter browserPresenter = mLightningView.getBrowserPresenter();
                        // Same close rule as in onJsAlert: closing the last tab goes through
                        // closeAllTabs, with deleteTab as the fallback.
                        if (tabsManager.size() <= 1) {
                            try {
                                browserPresenter.closeAllTabs();
                            } catch (Exception e) {
                                browserPresenter.deleteTab(tabsManager.indexOfTab(mLightningView));
                            }
                        } else {
                            browserPresenter.deleteTab(tabsManager.indexOfTab(mLightningView));
                        }
                        closeTab.set(true);
                    } catch (Throwable th) {
                        DbUtils2.showToast(mActivity, th.getMessage(), 1);
                    }
                })
                .setDismissListener(new DismissListener() {

                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // Same dismiss rules as onJsAlert: mute when getItems is non-empty, and
                        // cancel only when neither OK nor Cancel was pressed.
                        if (!closeTab.get()) {
                            if (dialog instanceof PromptDialog) {
                                PromptDialog mDialog = (PromptDialog) dialog;
                                if (mDialog.getItems() != null && mDialog.getItems().length > 0) {
                                    preventAlertPages.add(page);
                                }
                            }
                            if (!clicked.get()) {
                                result.cancel();
                            }
                        }
                    }
                })
                .show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Each request goes to one handler only, checked in the order camera, microphone,
        // protected media. A request that asks for camera and microphone together is handled as
        // camera and granted only video capture. Other requests get the default WebChromeClient
        // handling, which denies them.
        String[] resources = request.getResources();
        if (isCameraRequest(resources)) {
            handleCameraRequest(request);
        } else if (isMicrophoneRequest(resources)) {
            handleMicrophoneRequest(request);
        } else if (isDRMRequest(resources)) {
            handleDRMRequest(request);
        } else {
            super.onPermissionRequest(request);
        }
    }

    private boolean isCameraRequest(String[] requestedResources) {
        // Null or empty resource lists never match; otherwise any single resource that matches
        // video capture is enough.
        if (requestedResources == null || requestedResources.length == 0) {
            return false;
        }
        for (String resource : requestedResources) {
            if (DbUtils2.matchesPermission(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                return true;
            }
        }
        return false;
    }

    private void handleCameraRequest(final PermissionRequest request) {
        // Decisions are keyed by the origin's host, so every page on one host shares the
        // remembered state.
        String hostName = DbUtils2.getHost(request.getOrigin().toString());
        // A stored state of 1 denies quietly, before site settings are read. A state of 2
        // overrides a site action of 0 and leads to the runtime-permission path.
        int cameraState = DbUtils2.getCameraState(hostName);
        if (cameraState == 1) {
            request.deny();
            return;
        }
        int action = DbUtils2.getSiteSettings(mActivity).getCameraSetting(mLightningView.isIncognito(), hostName, true);
        // Traced: action 0 with a state other than 2 denies and shows the camera-blocked snackbar;
        // action 2 or state 2 asks only for the Android permission; any other action shows the
        // site prompt.
        if (action == 0 && cameraState != 2) {
            request.deny();
            showAccessBlockedMessage(5, null);
        } else if (action == 2 || cameraState == 2) {
            // Whether the site is answered depends only on the Android permission result; on
            // success just the video-capture resource is granted.
            PermissionManager.getInstance().requestPermission(mActivity, CAMERA_PERMISSION, new PermissionCallback() {
                @Override
                public void onDenied(String permission) {
                    request.deny();
                    showAccessBlockedMessage(5, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_camera)));
                }

                @Override
                public void onGranted() {
                    request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                }
            });
        } else {
            final String finalHostName = hostName;
            PromptDialog.Builder builder = new PromptDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.x_request, mActivity.getString(R.string.camera_access)));
            int iconId;
            if (DbUtils2.isDarkTheme(mActivity)) {
                iconId = R.drawable.ic_action_settings_small_dark;
            } else {
                iconId = R.drawable.ic_action_settings_small_light;
            }
            // The header icon opens this host's website settings with two setting keys passed for
            // highlighting.
            builder.setHeaderIcon(iconId, (dialog, view) -> {
                Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
                intent.putExtra("extra_domain", finalHostName);
                intent.putExtra("ext_highlight_keys", new int[]{41, 44});
                mActivity.startActivity(intent);
            });
            builder.setCheckBoxPrompt(mActivity.getString(R.string.remember_my_choice_for_this_website)).setCheckBoxCallback(new Integer[]{0}, (dialog, selected, items) -> true);
            builder.setContent(TextUtils.concat(
                    new CharSequence[]{DbUtils2.formatMessage(mActivity.getString(R.string.website_request_access_message, finalHostName, mActivity.getString(R.string.permission_camera))), "\n\n", DbUtils2.formatNote(mActivity, R.string.website_request_access_message_note, finalHostName, mActivity.getString(R.string.website_permissions))})).setCancelable(false).setCanceledOnTouchOutside(false).setPositiveText(mActivity.getString(R.string.action_allow)).setNegativeText(mActivity.getString(R.string.action_block)).setNeutralTextRes(R.string.settings).onPositive((materialDialog, sentiment) -> {
                PermissionManager.getInstance().requestPermission(mActivity, CAMERA_PERMISSION, new PermissionCallback() {
                    @Override
                    public void onDenied(String permission) {
                        request.deny();
                        showAccessBlockedMessage(5, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_camera)));
                    }

                    @Override
                    public void onGranted() {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    }
                });
                if (materialDialog.getItems() != null && materialDialog.getItems().length > 0) {
                    DbUtils2.setCameraPermission(finalHostName, 2);
                }
                materialDialog.dismiss();
            }).onNeutral((dialog, which) -> {
                // The settings button opens the website-permission settings fragment with an
                // AppSettingInfo argument and request code 148; the prompt itself stays open.
                Bundle args = new Bundle();
                AppSettingInfo settingInfo = new AppSettingInfo();
                settingInfo.setPermissionType(0);
                settingInfo.setPermissionValue(3);
                args.putParcelable("ext_app_setting", settingInfo);
                mActivity.startActivityForResult(new Intent(mActivity, SettingsActivity.class).putExtra(":android:show_fragment", SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME).putExtra(":android:show_fragment_args", args), 148);
            }).onNegative((materialDialog, sentiment) -> {
                // Block denies the request and shows the snackbar; a non-empty getItems array
                // stores state 1, so later requests are denied quietly at the state check.
                request.deny();
                showAccessBlockedMessage(5, null);
                if (materialDialog.getItems() != null && materialDialog.getItems().length > 0) {
                    DbUtils2.setCameraPermission(finalHostName, 1);
                }
                materialDialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Same matching rule as isCameraRequest, for audio capture.
     */
    private boolean isMicrophoneRequest(String[] requestedResources) {
        if (requestedResources == null || requestedResources.length == 0) {
            return false;
        }
        for (String resource : requestedResources) {
            if (DbUtils2.matchesPermission(resource, PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same decision order as handleCameraRequest, using the microphone's stored state, site
     * setting, snackbar type 6 and runtime permission.
     */
    private void handleMicrophoneRequest(final PermissionRequest request) {
        String hostName = DbUtils2.getHost(request.getOrigin().toString());
        int micState = DbUtils2.getMicrophoneState(hostName);
        if (micState == 1) {
            request.deny();
            return;
        }
        int action = DbUtils2.getSiteSettings(mActivity).getMicrophoneSetting(mLightningView.isIncognito(), hostName, true);
        if (action == 0 && micState != 2) {
            request.deny();
            showAccessBlockedMessage(6, null);
        } else if (action == 2 || micState == 2) {
            // Only the audio-capture resource is granted, and only after the Android microphone
            // permission is granted.
            PermissionManager.getInstance().requestPermission(mActivity, MICROPHONE_PERMISSION, new PermissionCallback() {
                @Override
                public void onDenied(String permission) {
                    request.deny();
                    showAccessBlockedMessage(6, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_microphone)));
                }

                @Override
                public void onGranted() {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                }
            });
        } else {
            final String finalHostName1 = hostName;
            PromptDialog.Builder builder = new PromptDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.x_request, mActivity.getString(R.string.microphone_access)));
            int iconId;
            if (DbUtils2.isDarkTheme(mActivity)) {
                iconId = R.drawable.ic_action_settings_small_dark;
            } else {
                iconId = R.drawable.ic_action_settings_small_light;
            }
            builder.setHeaderIcon(iconId, (dialog, view) -> {
                Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
                intent.putExtra("extra_domain", finalHostName1);
                intent.putExtra("ext_highlight_keys", new int[]{42, 45});
                mActivity.startActivity(intent);
            });
            builder.setCheckBoxPrompt(mActivity.getString(R.string.remember_my_choice_for_this_website)).setCheckBoxCallback(new Integer[]{0}, (dialog, selected, items) -> true);
            builder.setContent(TextUtils.concat(
                    new CharSequence[]{DbUtils2.formatMessage(mActivity.getString(R.string.website_request_access_message, finalHostName1, mActivity.getString(R.string.permission_microphone))), "\n\n", DbUtils2.formatNote(mActivity, R.string.website_request_access_message_note, finalHostName1, mActivity.getString(R.string.website_permissions))})).setCancelable(false).setCanceledOnTouchOutside(false).setPositiveText(mActivity.getString(R.string.action_allow)).setNegativeText(mActivity.getString(R.string.action_block)).setNeutralTextRes(R.string.settings).onPositive((materialDialog, sentiment) -> {
                PermissionManager.getInstance().requestPermission(mActivity, MICROPHONE_PERMISSION, new PermissionCallback() {
                    @Override
                    public void onDenied(String permission) {
                        request.deny();
                        showAccessBlockedMessage(6, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_microphone)));
                    }

                    @Override
                    public void onGranted() {
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    }
                });
                if (materialDialog.getItems() != null && materialDialog.getItems().length > 0) {
                    DbUtils2.setMicrophonePermission(finalHostName1, 2);
                }
                materialDialog.dismiss();
            }).onNeutral((dialog, which) -> {
                // The settings button opens the same website-permission fragment as for the
                // camera, with its own permission type and value and request code 148.
                Bundle args = new Bundle();
                AppSettingInfo settingInfo = new AppSettingInfo();
                settingInfo.setPermissionType(1);
                settingInfo.setPermissionValue(4);
                args.putParcelable("ext_app_setting", settingInfo);
                mActivity.startActivityForResult(new Intent(mActivity, SettingsActivity.class).putExtra(":android:show_fragment", SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME).putExtra(":android:show_fragment_args", args), 148);
            }).onNegative((materialDialog, sentiment) -> {
                request.deny();
                showAccessBlockedMessage(6, null);
                if (materialDialog.getItems() != null && materialDialog.getItems().length > 0) {
                    DbUtils2.setMicrophonePermission(finalHostName1, 1);
                }
                materialDialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * Same matching rule as isCameraRequest, for the protected-media identifier.
     */
    private boolean isDRMRequest(String[] requestedResources) {
        if (requestedResources == null || requestedResources.length == 0) {
            return false;
        }
        for (String resource : requestedResources) {
            if (DbUtils2.matchesPermission(resource, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                return true;
            }
        }
        return false;
    }

    private void handleDRMRequest(final PermissionRequest request) {
        final String hostName = DbUtils2.getHost(request.getOrigin().toString());
        // Without a host, no per-site rule applies, so the default handling decides.
        if (TextUtils.isEmpty(hostName)) {
            super.onPermissionRequest(request);
            return;
        }
        // Traced: setting 1 grants at once. Settings 2, 3 and 4 lead to the prompt, with 3 and 4
        // first checking the session cache and 4 also checking stored decisions. Any other value
        // denies.
        int drmSetting = DbUtils2.getSiteSettings(mActivity).getDrmSetting(hostName, true);
        if (drmSetting == 1) {
            request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
        } else if (drmSetting == 2 || drmSetting == 3 || drmSetting == 4) {
            // Reuse a decision already made for this host during the session
            if (drmSetting != 2) {
                // For setting 3 or 4, a cached true grants and a cached false denies without a
                // prompt; setting 2 skips the cache and always asks.
                Boolean allow = DbUtils2.permissionCache.get(hostName);
                if (allow != null) {
                    if (allow) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                    } else {
                        request.deny();
                    }
                    return;
                }
            }
            if (drmSetting == 4) {
                // Setting 4 also checks the stored decision for the host: 1 grants, 0 denies, and
                // any other value shows the prompt. This read runs on the calling thread.
                int drmDecision = DownloadDatabase.getInstance(mActivity.getApplicationContext()).getDrmDecision(hostName);
                if (drmDecision == 1) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                    return;
                } else if (drmDecision == 0) {
                    request.deny();
                    return;
                }
            }
            int iconId;
            PromptDialog.Builder builder = new PromptDialog.Builder(mActivity).setCancelable(false).setCanceledOnTouchOutside(false).setTitleRes(R.string.drm_protected_video_handling);
            if (DbUtils2.isDarkTheme(mActivity)) {
                iconId = R.drawable.ic_action_settings_small_dark;
            } else {
                iconId = R.drawable.ic_action_settings_small_light;
            }
            builder.setHeaderIcon(iconId, (dialog, view) -> LightningDialogBuilder.openDrmProtectionHandlePicker(mActivity)).setContent(TextUtils.concat(new CharSequence[]{DbUtils2.formatNote(mActivity, R.string.play_protected_content, hostName), "\n\n", DbUtils2.formatNoteExtended(mActivity, R.string.play_protected_content_new, R.string.action_block, R.string.action_allow, R.string.drm_protected_video_handling, R.string.settings_advanced)})).setPositiveText(mActivity.getString(R.string.action_allow)).setNegativeText(mActivity.getString(R.string.action_block)).setNeutralTextRes(R.string.site_settings).onPositive((materialDialog, sentiment) -> {
                // Allow grants protected media, caches true for settings 3 and 4, and for setting
                // 4 also saves the allow in the database on TaskExecutor.
                request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                if (drmSetting != 2) {
                    DbUtils2.permissionCache.put(hostName, true);
                }
                if (drmSetting == 4) {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            DownloadDatabase.getInstance(mActivity.getApplicationContext()).saveDrmAllow(hostName);
                        }
                    });
                }
                materialDialog.dismiss();
            }).onNeutral((dialog, which) -> {
                // The neutral button opens this host's website settings with one key passed for
                // highlighting; the prompt is not dismissed.
                Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
                intent.putExtra("extra_domain", hostName);
                intent.putExtra("ext_highlight_keys", new int[]{15});
                mActivity.startActivity(intent);
            }).onNegative((materialDialog, sentiment) -> {
                // Block mirrors Allow: it denies, caches false for settings 3 and 4, and for
                // setting 4 saves the block in the database.
                request.deny();
                if (drmSetting != 2) {
                    DbUtils2.permissionCache.put(hostName, false);
                }
                if (drmSetting == 4) {
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            DownloadDatabase.getInstance(mActivity.getApplicationContext()).saveDrmBlock(hostName);
                        }
                    });
                }
                materialDialog.dismiss();
            });
            builder.show();
        } else {
            request.deny();
        }
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning true tells WebView that the UI controller now owns filePathCallback and will
        // answer it.
        mUIController.showFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    /**
     * handle Show File Chooser for <input type="file"> html tags
     */
    public void openFileChooser(ValueCallback<Uri> uploadFile) {
        // This openFileChooser overload and the next two all forward only the callback, so
        // acceptType and capture are not used.
        mUIController.openFileChooser(uploadFile);
    }

    /**
     * handle Show File Chooser for <input type="file"> html tags
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUIController.openFileChooser(uploadMsg);
    }

    /**
     * handle Show File Chooser for <input type="file"> html tags
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        mUIController.openFileChooser(uploadFile);
    }

    /**
     * Handle console messages sent to the client
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        try {
            // Error-level console messages are logged under TAG and reported as handled; every
            // other level, or any failure while reading the message, falls back to the default
            // handling.
            if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                Log.e(TAG, "Error: " + consoleMessage.message());
                return true;
            }
        } catch (Throwable th) {
        }
        return super.onConsoleMessage(consoleMessage);
    }

    /**
     * Shows a snackbar only when the site settings allow it for this type. An empty message is
     * filled with a "blocked" text naming camera (5), microphone (6) or location (7), and any
     * other type gets an empty name. The snackbar lasts 3000 ms, and failures are swallowed.
     */
    private void showAccessBlockedMessage(int permissionType, String message) {
        try {
            if (DbUtils2.getSiteSettings(mActivity).shouldShowBlockedMessage(permissionType)) {
                if (TextUtils.isEmpty(message)) {
                    String permissionName = "";
                    if (permissionType == 5) {
                        permissionName = mActivity.getString(R.string.camera_access);
                    } else if (permissionType == 6) {
                        permissionName = mActivity.getString(R.string.microphone_access);
                    } else if (permissionType == 7) {
                        permissionName = mActivity.getString(R.string.location);
                    }
                    message = mActivity.getString(R.string.x_is_blocked, permissionName);
                }
                mLightningView.getUIController().showSnackView(message, mActivity.getString(R.string.dismiss), () -> {
                }, false, 3000);
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Same decision order as the camera handler, using the location state and site setting and
        // snackbar type 7.
        String hostName = DbUtils2.getHost(origin);
        int locationState = DbUtils2.getLocationState(hostName);
        if (locationState == 1) {
            // The third argument, false, asks WebView not to retain the answer, so every prompt
            // comes back here and the app's stored state decides.
            callback.invoke(origin, false, false);
            return;
        }
        int action = DbUtils2.getSiteSettings(mActivity).getLocationSetting(mLightningView.isIncognito(), hostName, true);
        if (action == 0 && locationState != 2) {
            callback.invoke(origin, false, false);
            showAccessBlockedMessage(7, null);
        } else if (action == 2 || locationState == 2) {
            // The origin is granted only after the Android location permission is granted; a
            // denial answers false and shows a permission-denied snackbar.
            PermissionManager.getInstance().requestPermission(mActivity, LOCATION_PERMISSION, new PermissionCallback() {
                @Override
                public void onDenied(String permission) {
                    callback.invoke(origin, false, false);
                    showAccessBlockedMessage(7, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_location)));
                }

                @Override
                public void onGranted() {
                    callback.invoke(origin, true, false);
                }
            });
        } else {
            final String finalHostName2 = hostName;
            PromptDialog.Builder builder = new PromptDialog.Builder(mActivity);
            builder.setTitle(mActivity.getString(R.string.x_request, mActivity.getString(R.string.location)));
            int iconId;
            if (DbUtils2.isDarkTheme(mActivity)) {
                iconId = R.drawable.ic_action_settings_small_dark;
            } else {
                iconId = R.drawable.ic_action_settings_small_light;
            }
            builder.setHeaderIcon(iconId, (dialog, view) -> {
                Intent intent = new Intent(mActivity, WebSiteSettingsActivity.class);
                intent.putExtra("extra_domain", finalHostName2);
                intent.putExtra("ext_highlight_keys", new int[]{43, 46});
                mActivity.startActivity(intent);
            });
            builder.setCheckBoxPrompt(mActivity.getString(R.string.remember_my_choice_for_this_website)).setCheckBoxCallback(new Integer[]{0}, (dialog, selected, items) -> true);
            builder.setContent(TextUtils.concat(
                    new CharSequence[]{DbUtils2.formatMessage(mActivity.getString(R.string.website_request_access_message, finalHostName2, mActivity.getString(R.string.permission_location))), "\n\n", DbUtils2.formatNote(mActivity, R.string.website_request_access_message_note, finalHostName2, mActivity.getString(R.string.website_permissions))})).setCancelable(false).setCanceledOnTouchOutside(false).setPositiveText(mActivity.getString(R.string.action_allow)).setNegativeText(mActivity.getString(R.string.action_block)).setNeutralTextRes(R.string.settings).onPositive((materialDialog, sentiment) -> {
                PermissionManager.getInstance().requestPermission(mActivity, LOCATION_PERMISSION, new PermissionCallback() {
                    @Override
                    public void onDenied(String permission) {
                        callback.invoke(origin, false, false);
                        showAccessBlockedMessage(7, mActivity.getString(R.string.x_permission_denied, mActivity.getString(R.string.permission_location)));
                    }

                    @Override
                    public void onGranted() {
                        callback.invoke(origin, true, false);
                    }
                });
                if (materialDialog.getItems() != null && materialDialog.getItems().length > 0) {
                    DbUtils2.setLocationPermission(finalHostName2, 2);
                }
                materialDialog.dismiss();
            }).onNeutral((dialog, which) -> {
                Bundle args = new Bundle();
                AppSettingInfo settingInfo = new AppSettingInfo();
                settingInfo.setPermissionType(2);
                settingInfo.setPermissionValue(5);
                args.putParcelable("ext_app_setting", settingInfo);
                mActivity.startActivityForResult(new Intent(mActivity, SettingsActivity.class).putExtra(":android:show_fragment", SettingsActivity.TAB_WEBSITE_PERMISSION_FRAGMENT_NAME).putExtra(":android:show_fragment_args", args), 148);
            }).onNegative((materialDialog, sentiment) -> {
                callback.invoke(origin, false, false);
                showAccessBlockedMessage(7, null);
                if (materialDialog.getItems() != null && materialDialog.getItems().length > 0) {
                    DbUtils2.setLocationPermission(finalHostName2, 1);
                }
                materialDialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * A random id keys the pending WebView message on the LightningView and is also the bottom
     * sheet's fragment tag. The sheet's last argument is the inverse of popup, so it is true for
     * new-tab prompts.
     */
    private void showPopupBottomSheet(String originalUrl, String url, CharSequence dialogTitle, Message message, boolean popup) {
        String sheetId = UUID.randomUUID().toString();
        mLightningView.setOnCreateWindowMessage(sheetId, message);
        PopupBottomSheet.newInstance(mLightningView.getId(), originalUrl, url, mLightningView.getUserAgent(), dialogTitle, sheetId, !popup).show(mUIController.getSupportFragmentManager(), sheetId);
    }

    /**
     * Clears the mute list so that dialogs from previously muted pages can appear again.
     */
    public void destroy() {
        try {
            preventAlertPages.clear();
        } catch (Throwable th) {
        }
    }

    /**
     * Returns this so that the call can be chained right after construction.
     */
    public LightningChromeClient setWClient(WClient wClient) {
        this.mWClient = wClient;
        return this;
    }

    /**
     * Handles the reply to requestFocusNodeHref. The constructor takes the fallback URL and the
     * decision callback, and each message is passed on once.
     */
    public static class NewWindowHandler extends Handler {
        private String targetUrl;
        private final ValueCallback2<String> targetCallback;

        public NewWindowHandler(String initialUrl, ValueCallback2<String> targetCallback) {
            this.targetUrl = initialUrl;
            this.targetCallback = targetCallback;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // WebView puts the link address under "url" in the message data; an empty or
                // missing value keeps the fallback set in the constructor.
                String url = (String) msg.getData().get("url");
                if (!TextUtils.isEmpty(url)) {
                    this.targetUrl = url;
                }
            } catch (Throwable th) {
            }
            try {
                // Called even when the lookup above failed, so the new-window decision always
                // runs; its exceptions are only printed.
                this.targetCallback.onValue(this.targetUrl);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
}
