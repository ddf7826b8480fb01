/*
 * A WebView that tracks pinch gestures and keeps a fallback for pages whose scroll position never
 * really changes. Every touch goes first to a ScaleGestureDetector, which sets mPinching when a
 * scale gesture starts; ACTION_UP or ACTION_CANCEL clears it. onScrollChanged records whether the
 * page has ever scrolled for real. If it has not, the next ACTION_DOWN after an upward drag nudges
 * the page to y=1. Loading a new URL, reloading or setting the YouTube flag resets that scroll
 * state. The incognito flag only changes the keyboard options.
 */
package acr.browser.lightning.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import app.download.DbUtils2;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PinchWebview extends WebView implements ScaleGestureDetector.OnScaleGestureListener {
    private boolean incognito;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Set true only in onScaleBegin and cleared only on ACTION_UP or ACTION_CANCEL, because
     * onScaleEnd does nothing.
     */
    private volatile boolean mPinching = false;

    // Legacy find-in-page state
    private final AtomicInteger currentFindPositionPreJB = new AtomicInteger(-1);
    private final AtomicInteger totalFindCountPreJB = new AtomicInteger(0);

    // "Swipe to refresh" fix attributes
    private float mTouchSlop;
    /**
     * Stays true until onScrollChanged sees a real scroll on a page that is not marked as YouTube.
     */
    private boolean scrollYIsAlwaysZero = true;
    /**
     * True only while the nudge in onTouchEvent runs, so onScrollChanged does not count that
     * scroll.
     */
    private boolean programmaticScrollChange = false;
    /**
     * Becomes true once the finger moves up by more than the touch slop, and stays true until the
     * next reset.
     */
    private boolean mPointerMoved = false;
    private float lastY = 0;
    private boolean youtube = false;

    public PinchWebview(Context context) {
        super(context);
        init(context);
    }

    public PinchWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PinchWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PinchWebview(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(context);
    }

    public PinchWebview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context, this);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void resetSwipe2RefreshAttributes() {
        programmaticScrollChange = false;
        mPointerMoved = false;
        scrollYIsAlwaysZero = true;
        youtube = false;
    }

    /**
     * Reports the page as scrollable upwards while pinching or when scrolled down.
     */
    public boolean canScrollUp() {
        return mPinching || getScrollY() > 0;
    }

    @Override
    public synchronized void clearMatches() {
        super.clearMatches();
    }

    public void destroy2() {
        // Only resets the scroll-tracking state. It does not destroy the WebView.
        resetSwipe2RefreshAttributes();
    }

    public void findInPage(String text, WebViewTextFindListener findListener) {
        // Each call replaces the find listener, and results arrive asynchronously from
        // findAllAsync.
        setFindListener(findListener::onFindResultReceived);
        findAllAsync(text);
    }

    public void findNext(boolean forward, WebViewTextFindListener findListener) {
        super.findNext(forward);
    }

    public boolean isPinching() {
        return mPinching;
    }

    @Override
    public void loadUrl(String url) {
        if (DbUtils2.startsWithAny(url, "javascript:", "chrome://kill") == false) {
            resetSwipe2RefreshAttributes();
            youtube = DbUtils2.isYoutubeUrl(url);
        }
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (DbUtils2.startsWithAny(url, "javascript:", "chrome://kill") == false) {
            resetSwipe2RefreshAttributes();
            youtube = DbUtils2.isYoutubeUrl(url);
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // The flag is ORed in after super has filled outAttrs, so the options set by super are
        // kept.
        if (incognito)
            outAttrs.imeOptions = outAttrs.imeOptions | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        return conn;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning false lets the detector measure scale from the start of the gesture. Actual
        // zooming is left to super.onTouchEvent.
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mPinching = true;
        // Returning true keeps the detector reporting this gesture.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (programmaticScrollChange)
            return;
        // A change from 1 to 0 is ignored, so the page returning from the nudge keeps the flag.
        // With oldt 0 and t 5, the flag is cleared. YouTube pages never clear it.
        if (!youtube && (oldt != 1 || t != 0))
            scrollYIsAlwaysZero = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event before the action switch, so mPinching can turn true on
        // the same event.
        if(mScaleDetector != null) mScaleDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Page has never really scrolled: nudge it one pixel down
                if (mPointerMoved && scrollYIsAlwaysZero && getScrollY() <= 0) {
                    programmaticScrollChange = true;
                    scrollTo(0, 1);
                    programmaticScrollChange = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mPointerMoved)
                    mPointerMoved = (lastY - event.getY()) > mTouchSlop;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPinching = false;
                break;
            case MotionEvent.ACTION_UP:
                mPinching = false;
                break;
        }
        // Every event still reaches the WebView, whatever the switch did.
        return super.onTouchEvent(event);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if (DbUtils2.startsWithAny(url, "javascript:", "chrome://kill") == false) {
            resetSwipe2RefreshAttributes();
            youtube = DbUtils2.isYoutubeUrl(url);
        }
        super.postUrl(url, postData);
    }

    @Override
    public void reload() {
        // Unlike loadUrl, this leaves the YouTube flag false after the reset.
        resetSwipe2RefreshAttributes();
        super.reload();
    }

    public PinchWebview setIncognito(boolean incognito) {
        this.incognito = incognito;
        return this;
    }

    public void setYoutube(boolean youtube) {
        // The reset clears youtube, so the new value must be assigned after it.
        resetSwipe2RefreshAttributes();
        this.youtube = youtube;
    }
}
