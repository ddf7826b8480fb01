/*
 * Extends WebView to track the current, previous and referer URL, build request headers from
 * per-URL preferences, remember scroll offsets per URL and gather touch state for drag to refresh.
 * Each load path (loadUrl, loadUrlButKeepScrollPosition, postUrl) follows the same order: apply
 * the proxy, reset the drag-to-refresh state, usually drop the saved scroll offset, shift
 * currentUrl into previousUrl, then apply user agent and settings before calling WebView.
 * setLightningView must be called before any load, since setProperUserAgentAndOtherSettings
 * dereferences mLightningView. onTouchEvent and onScrollChanged share the flags that canScrollUp
 * and the drag-to-refresh logic rely on.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import app.SafeBrowsingSettings;
import app.download.DbUtils2;
import app.download.KeyValuePair;
import app.download.TaskExecutor;

import idm.internet.download.manager.DownloadHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class EWebView extends WebView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * Scroll offsets keyed by URL; one offset may be stored under up to three keys (tracked,
     * original and WebView URL), so a lookup by any of them succeeds.
     */
    private final Map<String, Integer> scrollPositions = new ConcurrentHashMap<>();
    private KeyValuePair popupInfo;

    private ScaleGestureDetector mScaleDetector;
    // Set while a pinch gesture is in progress, so drag to refresh is not triggered by it.
    private volatile boolean mPinching = false;
    private float mTouchSlop;
    /**
     * Stays true until a user-driven scroll is seen, so a page whose scrollY never moves can still
     * be nudged to 1 on ACTION_DOWN.
     */
    private boolean scrollYIsAlwaysZero = true;
    // Used to determine between programmatic and non-programmatic change in scrollY.
    private boolean programmaticScrollChange = false;
    /**
     * Latched true once a drag moves up by more than the touch slop; cleared only by
     * resetSwipe2RefreshAttributes.
     */
    private boolean mPointerMoved = false;
    private float lastY = 0;
    /**
     * When true, onScrollChanged never clears scrollYIsAlwaysZero for the current page.
     */
    private boolean youtube = false;
    private boolean incognito;

    private LightningView mLightningView;
    private ProxyUtils mProxyUtils;

    // variables for saving and restoring state
    private String currentUrl;
    /**
     * Unlike currentUrl, setCurrentUrl updates this only when addToReferers is true.
     */
    private String currentUrlForReferer;
    private String previousUrl;

    // variables for in page search
    private final AtomicInteger currentFindPositionPreJB = new AtomicInteger(-1);
    private final AtomicInteger totalFindCountPreJB = new AtomicInteger(0);

    public EWebView(Context context) {
        super(context);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public EWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(context);
    }

    /*
     * Sets up pinch detection and applies the safe browsing preference
     */
    @SuppressLint("RequiresFeature")
    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, this);
        // Pixel distance a finger must travel before ACTION_MOVE counts as a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Safe Browsing is only switched off here when the preference is off; it is never switched
        // on, so the WebView default applies otherwise.
        if (!DbUtils2.getPreferences(context).isSafeBrowsingEnabled()) {
            setSafeBrowsingEnabled(false);
        }
    }

    /**
     * Called at the start of every navigation and reload, so touch and scroll flags from the
     * previous page never carry over.
     */
    private void resetSwipe2RefreshAttributes() {
        programmaticScrollChange = false;
        mPointerMoved = false;
        scrollYIsAlwaysZero = true;
        youtube = false;
    }

    private void setProxy() {
        try {
            if (mProxyUtils != null) {
                // Any exception from the proxy update is swallowed, so a proxy failure never
                // blocks the load that follows.
                mProxyUtils.updateProxySettings(mLightningView.getAppActivity(), false);
            }
        } catch (Throwable e) {
        }
    }

    // Used for drag to refresh, otherwise disabled.
    public boolean canScrollUp() {
        return mPinching || getScrollY() > 0;
    }

    @Override
    public synchronized void clearMatches() {
        super.clearMatches();
    }

    public void destroy2() {
        resetSwipe2RefreshAttributes();
        try {
            scrollPositions.clear();
        } catch (Throwable e) {
        }
        mLightningView = null;
    }

    public void findInPage(String query, WebViewTextFindListener findListener) {
        // Each call replaces the previous find listener; results from findAllAsync arrive
        // asynchronously through it.
        setFindListener(findListener::onFindResultReceived);
        findAllAsync(query);
    }

    public void findNext(boolean forward, WebViewTextFindListener findListener) {
        super.findNext(forward);
    }

    public String getCurrentOrPreviousUrl() {
        // Falls back to previousUrl when currentUrl is empty or about:blank, e.g. after loading
        // about:blank following a real page.
        return TextUtils.isEmpty(currentUrl) || "about:blank".equals(currentUrl) ?
                DbUtils2.sanitizeUrl(previousUrl) :
                DbUtils2.sanitizeUrl(currentUrl);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getCurrentUrlForReferer() { return currentUrlForReferer; }

    public String getNextUrl() {
        try {
            WebBackForwardList list = copyBackForwardList();
            // Any failure, such as having no entry after the current one, makes this return null.
            return list.getItemAtIndex(list.getCurrentIndex() + 1).getUrl();
        } catch (Throwable e) {
        }
        return null;
    }

    public KeyValuePair getPopupInfo() {return popupInfo;}

    public String getPreviousUrl() {
        try {
            WebBackForwardList list = copyBackForwardList();
            return list.getItemAtIndex(list.getCurrentIndex() - 1).getUrl();
        } catch (Throwable e) {
        }
        return null;
    }

    public Integer getScrollPosition(Set<String> set) {
        try {
            for (final String s : set) {
                // Returns the offset for the first key the set's iterator yields, or null for an
                // empty set or an unknown key.
                return scrollPositions.get(s);
            }
        } catch (Throwable e) {
        }

        return null;
    }

    public Map<String, Integer> getScrollPositions() {
        // Returns the live map, so callers see and can change later updates.
        return scrollPositions;
    }

    @Override
    public String getUrl() {
        // Uses the sanitized WebView URL and falls back to the tracked currentUrl.
        return DbUtils2.sanitizeUrlWithFallback(super.getUrl(), getCurrentUrl());
    }

    public String getUrlSuper() {
        return super.getUrl();
    }

    public void loadJavaScript(String js) {
        // Goes straight to WebView, so no URL tracking, proxy, scroll reset or header logic runs
        // for scripts.
        super.loadUrl(js);
    }

    @Override
    public void loadUrl(String url) {
        // When isBlockedUrl returns true for the URL, it is loaded directly with none of the state
        // updates below.
        if (DbUtils2.isBlockedUrl(url, "javascript:", "chrome://kill")) {
            super.loadUrl(url);
            return;
        }

        setProxy();

        resetSwipe2RefreshAttributes();
        // Runs before currentUrl changes, so it drops offsets stored for the page being left.
        removeScrollPosition();

        previousUrl = currentUrl;
        currentUrl = url;
        currentUrlForReferer = url;
        youtube =  DbUtils2.isYoutubeUrl(url);

        setProperUserAgentAndOtherSettings(url);

        if (Utils.doesSupportHeaders()) {
            try {
                // Copies the LightningView headers so the edits below do not change its map.
                final Map<String, String> headers = new HashMap<>(mLightningView.getRequestHeaders());

                if (DbUtils2.getPreferences(mLightningView.getAppActivity()).isRequestedWithEnabled(url, true)) {
                    // With a custom value, an empty preference removes the header and a non-empty
                    // one is sent as is; without one, the header is sent empty.
                    final boolean has = DbUtils2.hasCustomRequestedWith(url);

                    if (has) {
                        final String rw = DbUtils2.getPreferences(mLightningView.getAppActivity()).getRequestedWithValue();
                        if (TextUtils.isEmpty(rw)) {
                            headers.remove("X-Requested-With");
                        } else {
                            headers.put("X-Requested-With", rw);
                        }
                    } else
                        headers.put("X-Requested-With", "");
                } else if (DbUtils2.isRequestedWithDisabledUrl(url)) {
                    headers.put("X-Requested-With", "");
                }

                if (DbUtils2.getPreferences(mLightningView.getAppActivity()).isDoNotTrackEnabled(url, true)) {
                    headers.put("DNT", "1");
                } else {
                    headers.remove("DNT");
                }

                if (DbUtils2.getPreferences(mLightningView.getAppActivity()).isSaveDataEnabled(url, true)) {
                    headers.put("Save-Data", "1");
                } else {
                    headers.remove("Save-Data");
                }

                super.loadUrl(url, headers);
            } catch (Throwable e) {
                // Any exception while building headers, including a missing activity, falls back
                // to a plain load without extra headers.
                super.loadUrl(url);
            }
        } else {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (DbUtils2.isBlockedUrl(url, "javascript:", "chrome://kill")) {
            super.loadUrl(url, additionalHttpHeaders);
            return;
        }

        setProxy();

        resetSwipe2RefreshAttributes();
        removeScrollPosition();
        previousUrl = currentUrl;
        currentUrl = url;
        currentUrlForReferer = url;
        youtube =  DbUtils2.isYoutubeUrl(url);

        setProperUserAgentAndOtherSettings(url);

        // The caller's headers are passed through unchanged; the preference-driven header logic of
        // loadUrl(String) is not applied.
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Same as loadUrl with headers, but skips removeScrollPosition so a saved offset for the page
     * survives.
     */
    public void loadUrlButKeepScrollPosition(String url, Map<String, String> additionalHttpHeaders) {
        if (DbUtils2.isBlockedUrl(url, "javascript:", "chrome://kill")) {
            super.loadUrl(url, additionalHttpHeaders);
            return;
        }

        setProxy();

        resetSwipe2RefreshAttributes();
        previousUrl = currentUrl;
        currentUrl = url;
        currentUrlForReferer = url;
        youtube =  DbUtils2.isYoutubeUrl(url);

        setProperUserAgentAndOtherSettings(url);

        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection ic = super.onCreateInputConnection(outAttrs);
        if (this.incognito) {
            // Asks the keyboard not to learn from typing while the view is in incognito mode.
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }
        return ic;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false leaves the detector's scale factor accumulating; the view does not zoom
        // from this callback.
        return false;
    }

    // Used for drag to refresh, otherwise disabled.
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mPinching = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {}

    @Override
    public void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        // Only scrolls not started by this class count as user scrolling, and the 1 to 0 step that
        // follows the ACTION_DOWN nudge is excluded, e.g. oldScrollY 1 and scrollY 0 leaves the
        // flag true.
        if (!programmaticScrollChange &&  !youtube && !(oldScrollY == 1 && scrollY == 0)) scrollYIsAlwaysZero = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mScaleDetector != null) {
            // The detector sees every event first so onScaleBegin can raise mPinching before the
            // drag logic runs.
            mScaleDetector.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // lastY is set only on ACTION_DOWN, so the move check below measures total travel
                // from the touch start.
                lastY = ev.getY();
                // makes onScrollChanged called
                if (mPointerMoved && scrollYIsAlwaysZero && getScrollY() <= 0) {
                    // The flag is raised around scrollTo so onScrollChanged does not treat the 0
                    // to 1 step as user scrolling.
                    programmaticScrollChange = true;
                    scrollTo(0, 1);
                    programmaticScrollChange = false;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                mPinching = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!mPointerMoved) {
                    // Example: lastY 500, current y 470, slop 24 gives 30 > 24, so mPointerMoved
                    // latches true; moving downward never sets it.
                    mPointerMoved = lastY - ev.getY() > mTouchSlop;
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mPinching = false;
                break;
            }

            default:
                break;
        }

        // Always delegates to WebView, so this method only observes touches and never consumes
        // them.
        return super.onTouchEvent(ev);
    }

    @Override
    public void pauseTimers() {
        // Timers are paused only when the preference allows it; otherwise the call is ignored.
        if (DbUtils2.getPreferences(getContext()).shouldPauseTimers()) {
            super.pauseTimers();
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if (DbUtils2.isBlockedUrl(url, "javascript:", "chrome://kill")) {
            super.postUrl(url, postData);
            return;
        }

        setProxy();

        resetSwipe2RefreshAttributes();
        removeScrollPosition();
        previousUrl = currentUrl;
        currentUrl = url;
        currentUrlForReferer = url;
        youtube =  DbUtils2.isYoutubeUrl(url);

        setProperUserAgentAndOtherSettings(url);

        super.postUrl(url, postData);
    }

    @Override
    public void reload() {
        resetSwipe2RefreshAttributes();
        // TaskExecutor decides whether settings follow the URL WebView reports now or the tracked
        // currentUrl.
        setProperUserAgentAndOtherSettings(TaskExecutor.getInstance().shouldUseCurrentPageUrl() ? getUrl() : currentUrl);
        super.reload();
    }

    public void removeScrollPosition() {
        try {
            final String originalUrl = super.getOriginalUrl();
            final String superUrl = super.getUrl();
            // The set removes duplicates, so one URL reported by several sources is removed only
            // once.
            final Set<String> keys = new HashSet<>(3);

            if (!TextUtils.isEmpty(currentUrl))
                keys.add(currentUrl);
            if (!TextUtils.isEmpty(originalUrl))
                keys.add(originalUrl);
            if (!TextUtils.isEmpty(superUrl))
                keys.add(superUrl);

            for (final String key : keys) {
                scrollPositions.remove(key);
            }
        } catch (Throwable e) {
        }
    }

    public void saveScrollPosition() {
        try {
            final int scrollY = getScrollY();

            // URLs for which isBlockedUrl returns true are never stored as keys.
            if (!TextUtils.isEmpty(currentUrl) && !DbUtils2.isBlockedUrl(currentUrl, "javascript:", "chrome://kill"))
                scrollPositions.put(currentUrl, scrollY);

            final String originalUrl = super.getOriginalUrl();

            if (!TextUtils.isEmpty(originalUrl) && !DbUtils2.isBlockedUrl(originalUrl, "javascript:", "chrome://kill"))
                scrollPositions.put(originalUrl, scrollY);

            final String superUrl = super.getUrl();

            if (!TextUtils.isEmpty(superUrl) && !DbUtils2.isBlockedUrl(superUrl, "javascript:", "chrome://kill"))
                scrollPositions.put(superUrl, scrollY);
        } catch (Throwable e) {
        }
    }

    public void setCurrentUrl(String url, boolean addToReferers) {
        if (DbUtils2.isBlockedUrl(url, "javascript:", "chrome://kill")) {
            // URLs rejected by isBlockedUrl leave all tracked state untouched.
            return;
        }

        resetSwipe2RefreshAttributes();
        previousUrl = currentUrl;
        currentUrl = url;

        if (addToReferers) {
            currentUrlForReferer = url;
        }

        youtube = DbUtils2.isYoutubeUrl(url);
    }

    public EWebView setIncognito(boolean incognito) {
        this.incognito = incognito;
        return this;
    }

    public void setLightningView(LightningView lightningView, ProxyUtils proxyUtils) {
        this.mLightningView = lightningView;
        this.mProxyUtils = proxyUtils;
    }

    public void setPopupInfo(KeyValuePair popupInfo) {
        this.popupInfo = popupInfo;
    }

    public void setProperUserAgentAndOtherSettings(String url) {
        // Throws if setLightningView has not been called yet, since mLightningView is dereferenced
        // directly.
        DownloadHelper.setUserAgentAndSettings(mLightningView, url, mLightningView.isIncognito(), true);
    }

    /*
     * Safe Browsing support
     */
    public void setSafeBrowsingEnabled(boolean enabled) {
        try {
            // Settings change only when the SAFE_BROWSING_ENABLE feature check passes; any
            // exception is swallowed.
            if (DownloadHelper.isFeatureEnabled("SAFE_BROWSING_ENABLE")) {
                SafeBrowsingSettings.setSafeBrowsing(getSettings(), enabled);
            }
        } catch (Throwable e) {
        }
    }

    public EWebView setScrollPositions(Map<String,Integer> scrollPositions) {
        // Entries are copied into the existing map, so references from getScrollPositions stay
        // valid; a null key or value in the argument makes ConcurrentHashMap throw.
        this.scrollPositions.clear();
        this.scrollPositions.putAll(scrollPositions);
        return this;
    }
}
