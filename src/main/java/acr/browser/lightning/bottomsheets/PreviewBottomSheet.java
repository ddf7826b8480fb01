/*
 * Shows a link in a bottom-sheet dialog that hosts a web view, so the user can preview a page,
 * image, audio or video and then download it, copy it or open it in a tab. A static factory fills
 * the fields before the sheet is shown. onCreateView builds the header, wires its buttons and
 * installs a web client and a chrome client; which pair depends on whether an ad blocker was
 * supplied. The dialog's show listener then loads the URL, either directly or through a generated
 * HTML player page for media. Page callbacks, a script bridge named PreviewInterface and the SSL,
 * magnet and external-app handlers all update the shared header views and fields, and dismissing
 * the sheet tears the web view and its executor down.
 */
package acr.browser.lightning.bottomsheets;

import acr.browser.lightning.activity.BrowserActivity;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.activity.SettingsActivity;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.UrlUtils;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.IDMDownloadListener;
import acr.browser.lightning.view.PinchWebview;
import acr.browser.lightning.view.SearchActionView;
import acr.browser.lightning.view.SnackView;
import acr.browser.lightning.view.SslState;
import acr.browser.lightning.view.WebViewTextFindListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.anthonycr.progress.AnimatedProgressBar;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MarginRelativeLayout;

import app.download.AdBlockResponse;
import app.download.ByteUtils;
import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.FilterQueue;
import app.download.FilterRequest;
import app.download.FilterType;
import app.download.IndexedRecord;
import app.download.MaterialDialog;
import app.download.RequestType;
import app.download.TaskHost;
import app.download.UrlResolver;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AppSettingInfo;
import idm.internet.download.manager.DownloadHelper;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as the search bar's callback, the web view's find listener and the host that other code
 * uses for snackbar anchors, the decor view and back-press control. Every field is set by one of
 * the newInstance factories and read later by the views built in onCreateView, so nothing here
 * works when the fragment is recreated without going through a factory.
 */
@SuppressWarnings("ALL")
public class PreviewBottomSheet extends BottomSheetDialogFragment implements WebViewTextFindListener, SearchActionView.Callback, TaskHost {

    /**
     * When true, the dialog's back handler does nothing. It is flipped through setDisableBackPress
     * and read on each back press.
     */
    protected final AtomicBoolean disableBackPress = new AtomicBoolean(false);
    /**
     * Passed on to every download this sheet starts, and to the JavaScript preference lookup when
     * enableJavascript is null.
     */
    private boolean useProxy;
    // sslState associated with the current WebView
    private SslState sslState;
    // URL that last reported an SSL error.
    private String urlWithSslError;
    /**
     * Boxed on purpose: null means "use the stored preference", while TRUE or FALSE overrides that
     * preference for this sheet.
     */
    private Boolean enableJavascript;
    /**
     * Root layout inflated in onCreateView. Its top margin keeps the sheet below the action bar
     * height, and it is used as the snackbar anchor.
     */
    private MarginRelativeLayout realView;
    private PinchWebview preview;
    private ViewGroup header;
    private SearchActionView searchActionView;
    private boolean incognito;
    private String userAgent;
    /**
     * Required: onCreateView dismisses the sheet and returns no view when this is empty. It is
     * also the fallback download URL, the page URL used for ad-block checks before the first page
     * starts, and the entry for the "initial URL" menu item.
     */
    private String initUrl;
    private String referer;
    private String cookies;
    private String videoResolution;
    private String title;
    private Map<String, String> additionalHeaders;
    /**
     * RequestType.media makes the show listener load a generated player page instead of the URL
     * itself. Media and image also keep the download button visible when no downloadRunnable is
     * given.
     */
    private RequestType requestType;
    /**
     * Chooses the audio player page over the video one, and forces the title to the audio label
     * whatever the page reports.
     */
    private boolean isAudio;
    private Bitmap iconBmp;
    /**
     * When set, the download button builds and starts a DownloadInfo itself, then hands it to this
     * callback before dismissing.
     */
    private DialogCallback<DownloadInfo> downloadRunnable;
    /**
     * Receives the dialog and the chosen URL (initial or current) when the open button is used.
     * The sheet dismisses right after.
     */
    private DialogCallback<IndexedRecord<Dialog, String>> openTabRunnable;
    private boolean allowLinkCopy;
    private ImageView downloadView;
    /**
     * Notified of web-view downloads and magnet links. Magnet handling is skipped entirely while
     * this is null.
     */
    private IDMDownloadListener downloadListener;
    /**
     * Non-null selects the ad-blocking web and chrome clients in onCreateView. Null selects the
     * plain pair.
     */
    private AdBlock adBlock;

    private ImageView mSslPadLock;
    private ETextView subtitleView;
    /**
     * A secure URI is never shown: the subtitle and title show a fixed message instead, and the
     * open/copy button is hidden.
     */
    private boolean secureUri;
    /**
     * Starts true and is cleared the first time the web view reports a download, or when a media
     * player page is loaded. The "Unable to preview" fallback page is therefore only ever shown
     * once, and never over the player page.
     */
    private final AtomicBoolean isRawLoad = new AtomicBoolean(true);
    private SnackView snackView;
    /**
     * Set once per dialog in onCreateDialog from a package-installed check. It gates the image
     * long-press action.
     */
    private final AtomicBoolean googleLensAppAvailable = new AtomicBoolean(false);
    /**
     * headerHeight is measured on the first search toggle and then reused. headerMinimumHeight
     * tracks the last value given to header.setMinimumHeight, so repeated toggles skip redundant
     * calls.
     */
    private int headerHeight = 0, headerMinimumHeight = 0;
    /**
     * Single-threaded, so cosmetic-filter lookups for one sheet run one at a time in the order
     * they were queued. It is created in onCreateView and shut down in onDismiss.
     */
    private ExecutorService cosmeticFilterExecutor;
    /**
     * SSL handlers waiting on the one open warning dialog, each paired with its host. All of them
     * are answered together when the user picks yes or no.
     */
    private final FilterQueue<IndexedRecord<String, SslErrorHandler>> sslErrorHandlerCache = new FilterQueue<>();
    /**
     * Maps a magnet URL to the time in milliseconds it was last handed to the download listener.
     * It is used to ignore repeats within two seconds.
     */
    private final Map<String, Long> magnetDownloadCache = new HashMap<>();

    /**
     * Called from the script bridge on the UI thread once the page turns out to be a single image,
     * audio or video element. The button is only wired when it is still GONE, so a button set up
     * in onCreateView keeps its original action, and data: sources never enable it.
     */
    private void enableDownloadOption(WebView web, String videoUrl, RequestType newRequestType) {
        if (downloadView == null) {
            return;
        }

        // The long-press action is only added for images, and only when the helper package was
        // found installed when the dialog was created.
        if (newRequestType == RequestType.image && googleLensAppAvailable.get()) {
            downloadView.setOnLongClickListener(v -> {
                DownloadHelper.openGoogleLens(getActivity(), initUrl, userAgent, "com.google.android.googlequicksearchbox");
                return true;
            });
        }

        if ((downloadView.getVisibility() == View.GONE) && !DbUtils2.startsWith(videoUrl, "data:")) {
            // The script reports a missing src as an empty string, "null" or "undefined". All
            // three become empty so the click falls back to initUrl. Any other src is resolved
            // against the web view's current URL, so relative sources become absolute.
            String newVideoUrl = TextUtils.isEmpty(videoUrl) || "null".equalsIgnoreCase(videoUrl) || "undefined".equalsIgnoreCase(videoUrl) ? "" : UrlResolver.resolveUrl(web.getUrl(), videoUrl);
            downloadView.setVisibility(View.VISIBLE);
            downloadView.setOnClickListener(v -> {
                DownloadHelper.startDownloadDialog(getActivity(), DbUtils2.valueOrDefault(newVideoUrl, initUrl), referer, userAgent, useProxy, title, secureUri);
                dismiss();
            });
        }
    }

    /**
     * Builds the header background with rounded top corners only. The radii array holds x,y pairs
     * for top-left, top-right, bottom-right and bottom-left, so the trailing zeros keep the bottom
     * edge square against the web view. The dp value is converted to pixels first.
     */
    private Drawable getDrawableWithCorner(int argb, int dp) {
        float radius = DbUtils2.dpToPx(dp);
        GradientDrawable gdBtn = new GradientDrawable();
        gdBtn.setColor(argb);
        gdBtn.setShape(GradientDrawable.RECTANGLE);
        gdBtn.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});

        return gdBtn;
    }

    private String getTextWithMaxLength(String text) {
        // Caps display text at 256 characters. A 300-character URL keeps its first 256, a string
        // of exactly 256 is returned unchanged, and null passes through as null.
        return text != null && text.length() > 256 ? text.substring(0, 256) : text;
    }


    /**
     * Returns true only when torrents are supported, the URL starts with "magnet:?" in any case, a
     * download listener exists and the URI parses with error value 0. Any throwable yields false,
     * so the caller goes on handling the URL normally.
     */
    private boolean handleMagnetUrl(WebView web, String url, boolean clearMagnetCache) {
        try {
            if (DbUtils2.isTorrentSupported() && url.toLowerCase().startsWith("magnet:?") && downloadListener != null) {
                // The flag works the other way from its name. With false (the page-start path) the
                // cache is emptied and no earlier time is looked up, so the link is always passed
                // on. With true (the override path) the earlier time is looked up and used to
                // debounce.
                if (!clearMagnetCache) {
                    try {
                        magnetDownloadCache.clear();
                    } catch (Exception ignored) {
                    }
                }
                long now = System.currentTimeMillis();
                Long past = clearMagnetCache ? magnetDownloadCache.get(url) : null;
                // Example: the same magnet link overridden at t=1000 and again at t=2500 gives
                // 1500 < 2000, so the second one is skipped and false is returned; at t=3000 the
                // gap is 2000 and it is passed on again.
                if (past == null || (now - past) >= 2000L) {
                    error_code ec = new error_code();
                    add_torrent_params.parse_magnet_uri(url, ec);
                    if (ec.value() == 0) {
                        magnetDownloadCache.put(url, now);
                        // Handed to the listener as a torrent mime type with an unknown size of 0.
                        // The time is stored first so a repeat within the window is caught.
                        downloadListener.onMagnetDownloadStart(url, null, "", "", "application/x-bittorrent", 0L);
                        if (web != null) {
                            // Stops the web view from trying to load the magnet scheme itself. The
                            // override path passes a null view because returning true already
                            // cancels that navigation.
                            web.stopLoading();
                        }
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return false;
    }

    /**
     * Returns true when the URL is to be handed to another app, after a prompt or a settings check
     * in openExternalAppSnackBar. The web view must then not load it. The only caller here passes
     * a null intent, so the scheme checks below decide.
     */
    private boolean isMailOrIntent(String url, WebView web, Intent intent) {
        Activity activity = getActivity();

        if (intent != null) {
            openExternalAppSnackBar(web, () -> DownloadHelper.startActivityIntent(this, intent, false));
            return true;
        }

        // The lowercase copy is only used for scheme tests. MailTo.parse and Intent.parseUri get
        // the original string so its case is kept.
        String urlLower = url.toLowerCase();
        if (urlLower.startsWith("mailto:")) {
            openExternalAppSnackBar(web, () -> {
                MailTo mailTo = MailTo.parse(url);
                Intent i = Utils.newEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
                // The email intent is started with a reload of the page as its completion action.
                DownloadHelper.startIntentWithAction(this, i, false, () -> web.reload());
            });
            return true;
        } else if (urlLower.startsWith("intent:")) {
            openExternalAppSnackBar(web, () -> {
                try {
                    // An intent: URI that fails to parse, or fails to start, is reported through
                    // showIntentError instead of being thrown into the web client.
                    DownloadHelper.startActivityIntent(this, Intent.parseUri(url, Intent.URI_INTENT_SCHEME), false);
                } catch (Throwable error) {
                    DbUtils2.showIntentError(activity, error);
                }
            });
            return true;
        } else {
            if (!urlLower.startsWith("http://") &&
                    !urlLower.startsWith("cid:") &&
                    !urlLower.startsWith("https://") &&
                    !urlLower.startsWith("file://") &&
                    !urlLower.startsWith("folder://") &&
                    !urlLower.startsWith("about:") &&
                    !DbUtils2.isSpecialUrl(url)
            ) {
                try {
                    Uri uri = Uri.parse(url);
                    if (uri != null) {
                        openExternalAppSnackBar(web, () -> DownloadHelper.startActivityIntent(this,
                                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, null), false));

                        return true;
                    }
                } catch (Throwable e) {
                    // Logs the message, or the exception class name when the message is null. The
                    // method then falls through and returns false, so the web view handles the
                    // URL.
                    Log.e("Lightning", DbUtils2.valueOrDefault(e.getMessage(), e.getClass().getName()));
                }
            }
        }

        return false;
    }

    @Override
    public void close() {
        dismiss();
    }

    @Override
    public View getAnchorView() {
        return DbUtils2.getAnchorForView(realView, getView());
    }

    @Override
    public View getDecorView() {
        // Null before the dialog exists or when it has no window, so callers must check the
        // result.
        return getDialog() != null && getDialog().getWindow() != null ? getDialog().getWindow().getDecorView() : null;
    }

    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    public SslState getSslState(String url) {
        return DownloadHelper.getSslState(url, sslState);
    }

    /**
     * Any throwable, including a null activity once the fragment is detached, counts as destroyed,
     * so callers simply skip work in that case.
     */
    @Override
    public boolean isActivityDestroyed() {
        try {
            Activity activity = getActivity();
            if (activity instanceof MyAppCompatActivity) {
                return ((MyAppCompatActivity) activity).isActivityDestroyed();
            } else {
                return activity.isDestroyed();
            }
        } catch (Throwable error) {
            error.printStackTrace();
            return true;
        }
    }

    public boolean isDisableBackPress() {
        return disableBackPress.get();
    }

    @Override
    public boolean isToolbarBackgroundWhite() {
        return false;
    }

    /**
     * Leaving search mode restores the normal header and removes the highlights of the last find.
     */
    @Override
    public void onCollapse(SearchActionView view) {
        toggleToolbarSearchLayout(false);
        if (preview != null) {
            preview.clearMatches();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Checked once per dialog creation, before any view is built, so both long-press hooks
        // read a fixed answer.
        googleLensAppAvailable.set(DbUtils2.isPackageInstalled(getActivity(), "com.google.android.googlequicksearchbox"));
        @SuppressLint("RestrictedApi")
        Dialog dialog = new BottomSheetDialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (disableBackPress.get()) {
                    /* no-op */
                } else {
                    if (searchActionView != null && searchActionView.getVisibility() == View.VISIBLE) {
                        searchActionView.hide();
                    } else {
                        if (preview != null && preview.canGoBack()) {
                            preview.goBack();
                        } else {
                            super.onBackPressed();
                        }
                    }
                }
            }
        };
        // Runs once the sheet is laid out and shown, so the measured height is real and the load
        // starts only when the user can see it.
        dialog.setOnShowListener(dialogInterface -> {
            try {
                if (dialogInterface instanceof BottomSheetDialog) {
                    @SuppressWarnings("ConstantConditions") FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);

                    if (bottomSheet != null) {
                        // A transparent sheet background lets the rounded header drawable show its
                        // corners.
                        bottomSheet.setBackgroundColor(Color.TRANSPARENT);
                        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                        bottomSheetBehavior.setGestureInsetBottomIgnored(true);
                        // Using the full measured height as the peek height opens the sheet at its
                        // whole content height instead of a partial peek. Gesture insets are
                        // ignored so the bottom system gesture area does not push the sheet up.
                        bottomSheetBehavior.setPeekHeight(bottomSheet.getMeasuredHeight());
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                // Web view timers are shared by the whole process, so this undoes any pause made
                // elsewhere before this web view starts loading. A failure is ignored.
                preview.resumeTimers();
            } catch (Throwable ignored) {
            }
            try {
                // The link's own cookies go with it, as they go with its download.
                if (!TextUtils.isEmpty(cookies)) {
                    // Example: "a=1; b=2" is split on ';' and trimmed into "a=1" and "b=2", and
                    // each is set for initUrl before the load starts.
                    for (String cookie : cookies.split(";")) {
                        android.webkit.CookieManager.getInstance().setCookie(initUrl, cookie.trim());
                    }
                }
                if (!TextUtils.isEmpty(referer)) {
                    // Non-media links load directly with an explicit Referer header.
                    if (requestType != RequestType.media) {
                        Map<String, String> httpHeaders = new HashMap<>(1);
                        httpHeaders.put("Referer", referer);
                        preview.loadUrl(initUrl, httpHeaders);
                    } else {
                        // Media goes through a generated player page, so the raw-load flag is
                        // cleared to keep the "Unable to preview" fallback from replacing it. The
                        // referer is used as the page's base URL, and the media URL is
                        // HTML-encoded so quotes in it cannot end the single-quoted src attribute.
                        isRawLoad.set(false);
                        if (isAudio) {
                            preview.loadDataWithBaseURL(referer, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width, height=device-height'><head><style>body{margin: 0;height: 100%;} audio{position: absolute; top: 0; right: 0; bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body><audio controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(initUrl) + "'></audio></body></html>", "text/html", "utf-8", null);
                        } else {
                            preview.loadDataWithBaseURL(referer, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width, height=device-height'><head><style>body{margin: 0;height: 100%;} video{position: absolute; top: 0; right: 0; bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body><video controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(initUrl) + "'></video></body></html>", "text/html", "utf-8", null);
                        }
                    }
                } else {
                    // Without a referer, non-media links load plainly and media pages use the
                    // media URL itself as the base URL.
                    if (requestType != RequestType.media) {
                        preview.loadUrl(initUrl);
                    } else {
                        isRawLoad.set(false);
                        if (isAudio) {
                            preview.loadDataWithBaseURL(initUrl, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width, height=device-height'><head><style>body{margin: 0;height: 100%;} audio{position: absolute; top: 0; right: 0; bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body><audio controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(initUrl) + "'></audio></body></html>", "text/html", "utf-8", null);
                        } else {
                            preview.loadDataWithBaseURL(initUrl, "<!DOCTYPE html><html><meta name='viewport' content='width=device-width, height=device-height'><head><style>body{margin: 0;height: 100%;} video{position: absolute; top: 0; right: 0; bottom: 0; left: 0; margin: auto; max-width: 100%; max-height: 100%; user-select: none;}</style></head><body><video controls width='100%' height='100%'><source src='" + TextUtils.htmlEncode(initUrl) + "'></video></body></html>", "text/html", "utf-8", null);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any load failure is only logged, and the sheet stays open.
                e.printStackTrace();
            }
        });
        return dialog;
    }

    @SuppressLint({"ClickableViewAccessibility", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (TextUtils.isEmpty(initUrl) || activity == null) {
            dismiss();
            return null;
        }

        // Created per view so that onDismiss can shut it down. Lookups for this sheet never share
        // a thread with another sheet.
        cosmeticFilterExecutor = Executors.newSingleThreadExecutor();
        realView = (MarginRelativeLayout) inflater.inflate(R.layout.bottomsheet_preview, container, false);

        // The top margin is the theme's action bar size in pixels. When the attribute is missing
        // or resolving it fails, 56dp converted to pixels is used, so the sheet always stops a
        // toolbar's height below the top.
        int attrSize = 0;
        try {
            TypedValue tv = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                attrSize = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } catch (Throwable ignored) {
        }

        realView.setMarginTop(attrSize > 0 ? attrSize : DbUtils2.dipToPixels(56.0F));

        snackView = realView.findViewById(R.id.snackview);
        snackView.addAdditionalView(realView.findViewById(R.id.snackview_bottom_margin));
        header = realView.findViewById(R.id.header);
        searchActionView = realView.findViewById(R.id.search_actionview);

        ImageView top_bar = realView.findViewById(R.id.top_bar);
        ImageView icon = realView.findViewById(butterknife.R.id.icon);
        TextView titleText = realView.findViewById(R.id.titleText);
        mSslPadLock = realView.findViewById(R.id.search_ssl_status);
        subtitleView = realView.findViewById(R.id.subtitle);

        ImageView open = realView.findViewById(R.id.open);
        ImageView refresh = realView.findViewById(R.id.refresh);
        downloadView = realView.findViewById(R.id.download);
        ImageView close = realView.findViewById(R.id.close);
        AnimatedProgressBar pbar = realView.findViewById(R.id.progress_view);

        preview = realView.findViewById(R.id.preview);
        DownloadHelper.loadPreview(preview, true, initUrl, true);
        // On touch down, when the page can still scroll up, the parent is told not to intercept,
        // so a downward drag scrolls the page instead of dragging the sheet closed. Touch up
        // releases that lock. The event is always forwarded to the web view and reported as
        // consumed.
        preview.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getParent().requestDisallowInterceptTouchEvent(preview.canScrollUp());
                    break;
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            v.onTouchEvent(event);
            return true;
        });

        searchActionView.setCallback(this);

        realView.findViewById(R.id.iconLL).setOnClickListener(v -> searchActionView.show());

        // Optional user tints: the dark tint colors the header background and the light tint
        // colors the icons and text. Without a dark tint the header uses a theme color chosen by
        // the dark-theme check or by the activity type.
        Integer darkTintAccent = DbUtils2.getPrefs(realView.getContext()).getDarkTint();
        Integer lightTintAccent = DbUtils2.getPrefs(realView.getContext()).getLightTint();

        // Mutated so the color filter below changes only this copy, not other users of the same
        // shared drawable.
        Drawable drawable = ContextCompat.getDrawable(realView.getContext(), R.drawable.ic_action_web_dark).mutate();

        if (darkTintAccent != null) {
            header.setBackgroundDrawable(getDrawableWithCorner(darkTintAccent, 25));
        } else {
            header.setBackgroundDrawable(getDrawableWithCorner(ContextCompat.getColor(realView.getContext(), (DbUtils2.isDarkTheme(activity) || activity instanceof BrowserActivity) ? R.color.snackview_bg_color : R.color.primary), 25));
        }

        if (lightTintAccent != null) {
            top_bar.setColorFilter(lightTintAccent);
            titleText.setTextColor(lightTintAccent);
            subtitleView.setTextColor(lightTintAccent);
            open.setColorFilter(lightTintAccent);
            refresh.setColorFilter(lightTintAccent);
            downloadView.setColorFilter(lightTintAccent);
            close.setColorFilter(lightTintAccent);
            drawable.setColorFilter(lightTintAccent, PorterDuff.Mode.SRC_ATOP);
        }

        if (iconBmp != null) {
            icon.setImageBitmap(iconBmp);
        } else {
            icon.setImageDrawable(drawable);
        }

        View.OnClickListener closeListener = view -> dismiss();

        // Settings are applied in groups. A failure in one group marks the rest as skipped, so a
        // web view that rejects an early call gets no further settings, while a failure in the
        // last group is simply ignored.
        preview.setIncognito(incognito);
        WebSettings webSettings = null;
        boolean forcePreviewSettingsFailed = false;
        try {
            webSettings = preview.getSettings();
            // An explicit Boolean from the factory wins. Null falls back to the inverse of the
            // stored "JavaScript disabled" preference for the current proxy mode.
            webSettings.setJavaScriptEnabled(enableJavascript == null ? !DbUtils2.getPrefs(activity).isJavascriptDisabled(useProxy) : enableJavascript);

            webSettings.setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDatabaseEnabled(true);

            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
        } catch (Throwable ignored1) {
            forcePreviewSettingsFailed = true;
        }

        if (!forcePreviewSettingsFailed) {
            try {
                webSettings.setDisplayZoomControls(false);
            } catch (Throwable ignored1) {
                forcePreviewSettingsFailed = true;
            }

            if (!forcePreviewSettingsFailed) {
                try {
                    webSettings.setAllowContentAccess(true);
                    webSettings.setAllowFileAccess(true);
                    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                    forcePreviewSettingsFailed = false;
                } catch (Throwable ignored1) {
                    forcePreviewSettingsFailed = true;
                }
            }

            if (!forcePreviewSettingsFailed) {
                try {
                    webSettings.setSupportMultipleWindows(false);
                    webSettings.setUseWideViewPort(true);
                    webSettings.setLoadWithOverviewMode(true);
                    webSettings.setMediaPlaybackRequiresUserGesture(false);

                    // Uses the user agent given to the factory when there is one, so the preview
                    // asks for the same content as the caller. Otherwise the app's built default
                    // is used.
                    webSettings.setUserAgentString(!TextUtils.isEmpty(userAgent) ? userAgent : DbUtils2.buildUserAgent(activity, DbUtils2.getDefaultUserAgent(activity)));
                } catch (Throwable ignored1) {
                }
            }
        }

        // The download button has three modes. With downloadRunnable, the download starts right
        // here and is handed over. Without it, media and images open the download dialog. Anything
        // else hides the button, although enableDownloadOption may show it again once the page
        // turns out to be a single media element.
        if (downloadRunnable != null) {
            downloadView.setOnClickListener(view -> {
                // The download takes its path, cookies, headers, title prefix and notification
                // setting from the stored preferences, plus the URL, referer, user agent and proxy
                // flag of this sheet.
                DownloadInfo downloadInfo = new DownloadInfo(true).setFilePath(DbUtils2.resolveDownloadPath(activity, DbUtils2.getPrefs(activity).getDownloadDirectory(), 7, false));
                downloadInfo.setCookies(DbUtils2.getDownloadPrefs(activity, false).getCookieHeader()).setUrl(initUrl).setSecure(secureUri).setReferer(referer).setUserAgent(userAgent).setHeaders(DbUtils2.getDownloadPrefs(activity, false).getHeaders()).setTitle(DbUtils2.getDownloadPrefs(activity, false).getTitlePrefix()).setUseProxy(useProxy).setVisibleNotification(DbUtils2.getDownloadPrefs(activity, false).isNotificationEnabled(), true).start(activity);

                downloadRunnable.onResult(downloadInfo);

                dismiss();
            });
        } else {
            if (requestType == RequestType.media || requestType == RequestType.image) {
                downloadView.setOnClickListener(view -> {
                    DownloadHelper.startDownloadDialog(activity, initUrl, referer, userAgent, useProxy, title, secureUri);
                    dismiss();
                });
            } else {
                downloadView.setVisibility(View.GONE);
            }
        }

        if (requestType == RequestType.image && googleLensAppAvailable.get()) {
            downloadView.setOnLongClickListener(v -> {
                DownloadHelper.openGoogleLens(activity, initUrl, userAgent, "com.google.android.googlequicksearchbox");
                return true;
            });
        }

        // The open button is hidden for secure URIs. Otherwise it opens a tab when openTabRunnable
        // is given, with copying moved to a long press when allowed. It becomes a copy button when
        // only copying is allowed, and it is hidden when neither is possible.
        if (!secureUri) {
            Runnable copyActionRunnable = null;
            if (allowLinkCopy) {
                copyActionRunnable = () -> {
                    String currentUrl = preview.getUrl();
                    // When the web view has moved to a different URL, a menu offers the initial
                    // URL (item 1) or the current URL (item 2). Otherwise initUrl is copied
                    // straight away.
                    if (!TextUtils.isEmpty(currentUrl) && !DbUtils2.isSameUrl(initUrl, currentUrl)) {
                        PopupMenu popupMenu = new PopupMenu(activity, open);
                        popupMenu.getMenu().add(1, 1, 1, activity.getString(R.string.initial_url));
                        popupMenu.getMenu().add(1, 2, 1, activity.getString(R.string.current_url));

                        popupMenu.setOnMenuItemClickListener(item -> {
                            // A successful copy returns after its toast. A failed copy falls
                            // through to the shared error toast below. Unknown item ids are
                            // consumed without any action.
                            if (item.getItemId() == 1) {
                                if (DbUtils2.copyToClipboard(activity, initUrl)) {
                                    DbUtils2.showToast(activity, getString(R.string.message_link_copied));
                                    return true;
                                }
                            } else if (item.getItemId() == 2) {
                                if (DbUtils2.copyToClipboard(activity, currentUrl)) {
                                    DbUtils2.showToast(activity, getString(R.string.message_link_copied));
                                    return true;
                                }
                            } else {
                                return true;
                            }

                            DbUtils2.showErrorToast(activity, getString(R.string.unable_to_copy_text));
                            return true;
                        });

                        popupMenu.show();
                    } else {
                        if (DbUtils2.copyToClipboard(activity, initUrl)) {
                            DbUtils2.showToast(activity, getString(R.string.message_link_copied));
                        } else {
                            DbUtils2.showErrorToast(activity, getString(R.string.unable_to_copy_text));
                        }
                    }
                };
            }

            if (openTabRunnable != null) {
                openOrCopyOnClick(activity, open, openTabRunnable);
                if (copyActionRunnable != null) {
                    Runnable finalRunnable = copyActionRunnable;
                    open.setOnLongClickListener(view -> {
                        finalRunnable.run();
                        return true;
                    });
                }
            } else if (copyActionRunnable != null) {
                open.setImageResource(R.drawable.ic_action_toolbar_copy_link);
                Runnable finalCopyActionRunnable = copyActionRunnable;
                open.setOnClickListener(view -> finalCopyActionRunnable.run());
            } else {
                open.setVisibility(View.GONE);
            }
        } else {
            open.setVisibility(View.GONE);
        }

        refresh.setOnClickListener(v -> preview.reload());

        close.setOnClickListener(closeListener);

        titleText.setText(R.string.loading);

        // Until the first page starts, the subtitle shows the initial URL cut to 256 characters,
        // or the secure-URL message instead.
        setSubtitle(secureUri ? getString(R.string.this_is_secure_url) : getTextWithMaxLength(initUrl));

        // Each download the web view reports goes to the listener, with the web view's current URL
        // as referer when there is one and the stored referer otherwise.
        preview.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (downloadListener != null) {
                downloadListener.onDownloadStart(url, DbUtils2.valueOrDefault(DbUtils2.hasValue(preview.getUrl()) ? preview.getUrl() : null, referer), userAgent, contentDisposition, mimetype, contentLength, false, null);
            }

            // Only the first reported download is checked. When it is the initial URL itself and
            // its request kind is not 3, 4 or 5, the web view has nothing it can show, so a plain
            // "Unable to preview" page replaces it.
            if (isRawLoad.get()) {
                isRawLoad.set(false);
                String filename = DbUtils2.guessFileName(url, contentDisposition, mimetype, null);
                int requestType = DbUtils2.getRequestKind(filename, mimetype);
                if ((requestType != 3 && requestType != 4 && requestType != 5 && DbUtils2.isSameUrl(initUrl, url))) {
                    preview.loadDataWithBaseURL(initUrl, "<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><head></head><body style='margin: 10px 10px 10px 15px;'><p style='text-align: center; color: red;'>Unable to preview</p></body></html>", "text/html", "utf-8", null);
                }
            }
        });

        // Shared by both anonymous clients. A whitelist link switches it off for the rest of this
        // sheet's life, which stops both request interception and cosmetic injection.
        AtomicBoolean adblockerEnabled = new AtomicBoolean(adBlock != null);

        if (adblockerEnabled.get()) {
            // Cache of the cosmetic-filter scripts and the URL they were built for. onPageStarted
            // clears the scripts, and the progress handler rebuilds them when the cache is empty
            // or the URL changed.
            AtomicReference<StringPair> cosmeticFilters = new AtomicReference<>();
            StringBuilder cosmeticFilterUrl = new StringBuilder();
            preview.setWebViewClient(new WebViewClient() {

                // Head of the block page, including the style of the whitelist button.
                private static final String AD_MAIN_RESPONSE_PART1 =
                        "<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"><body style='margin: 10px 10px 10px 15px;'><head><style type=\"text/css\">.btn_whitelist { border: none; border-radius: 2px; padding: 6px 18px 6px 0px; cursor: pointer; color: white; background-color: #2196f3; box-shadow: 0 0 4px #999; outline: none; text-decoration: none; background-position: center; transition: background 0.8s;} .btn_whitelist .click { height: 16px; width: 16px; margin: 0px 10px 0px 10px; background-size: cover; display: inline-block; vertical-align: text-top; background-image: url('data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAAB5klEQVRIS+3VS4iPYRTH8c8Ryp2UrCgLkoUNKxKKpVsI2TGjlMLCig0Ll3JLVi5l4RIjt4WysFEWZCMUGzWJpIaIcuvRMz1T/6Z53/lfts7mfXt6zvk+z/k955xQYSmlkViMbZiLPtzC1Yj4UuU3eD1qAEuwBpfwAlOxAbOxPyK+NQOpA1zAWTzH+vJ9jQN4HBEPOgXkdGzEDpzBfWzFPMyIiMudAnKQ3pTScezFU6wuWoyNiM8dAQacBwMi4kMzgQf2VGrwH9BKik5gTxE5F90RvMQhTMcovImIP0Np04wGjYArOIl3WFcq+y+WYiZmoScivrZ7gx4cxUd04S4S5pc6mYItEXFnSEBKaRwWYDSeRURfSqnxBjdLij5hF66VQMvxsPx3RcT5KsBC5BYwCddL7vdhN96XnrQSv/CkNMMcKxdh9s3WHRHnqgDTyqmW4TdOFyFzi8iW0zGcbrWA7NxdhBzTSsU27K0G9B8xpfz07hUt2mHUAwpkUx4s7USv1aCh/+RUPcKiNiDVr6gxWEppBW6UF9UKZ3tE5GHVb3UTbSLyxjzNWrFVEZE1rAcULdbiIiY3SejNbSMi3jYLGI/D2IkRw0B+4CBORcTPpgDlFhOwuVTznCFAuYu+wjHcjojvjQf5B+NrthllYmJpAAAAAElFTkSuQmCC');}</style></head>";
                private static final String AD_MAIN_RESPONSE_PART2 = "</body></html>";
                // Last normalized URL reported by onPageStarted. It serves as the page URL for
                // request checks, with initUrl used before any page has started.
                private String mWebViewUrl;

                // Builds the page shown when a main-frame load is blocked. It shows the blocked
                // URL and the matching rule (the hosts pattern for HOSTS filters, the response URL
                // otherwise), both escaped and in bold. The button links to the
                // adblockwebsitewhitelist: scheme, which shouldOverrideUrlLoadingCommon catches to
                // turn blocking off and reload.
                private String getAdBlockMainResponse(Context context, AdBlockResponse adBlockResponse) {
                    adBlockResponse.prepare(context);
                    return AD_MAIN_RESPONSE_PART1 + "<br /><div style='word-wrap: break-word;'>" +
                            context.getString(R.string.url_x_blocked_by_adblocker,
                                    getBoldString(adBlockResponse.getRequest().getRequestUrl()),
                                    getBoldStringNewLine(adBlockResponse.getFilterType() == FilterType.HOSTS ? adBlockResponse.getRequest().getHostsPattern() : adBlockResponse.getUrl())) +
                            "</div><br /><a class='btn_whitelist' href='" +
                            "adblockwebsitewhitelist:" + escapeHtml(adBlockResponse.getRequest().getRequestUrl()) + "'>" + "<i class='click'></i>" +
                            context.getString(R.string.disable_adblocker_reload) + "</a>" + AD_MAIN_RESPONSE_PART2;
                }

                // Escapes text placed into the generated HTML page
                private String escapeHtml(String content) {
                    return content != null ? TextUtils.htmlEncode(content) : null;
                }

                private String getBoldString(String content) {
                    // The content is escaped before the bold tags are added, so page text can
                    // never add markup of its own.
                    return TextUtils.concat("<b>", escapeHtml(content), "</b>").toString();
                }

                private String getBoldStringNewLine(String content) {
                    return TextUtils.concat("<br /><div style='text-align: center; margin-top:10px;'><b>", escapeHtml(content), "</b></div>").toString();
                }

                // Always returns the response it was given. It only adds element hiding when
                // cosmetic filtering is on for the page and the blocked request is an image,
                // media, sub-frame, object or other type. For those, a script hides elements whose
                // src or srcset ends with the request's path. Every error is swallowed so the
                // block itself still takes effect.
                private WebResourceResponse notifyAndReturnBlockingResponse(WebView web, FilterRequest request, WebResourceResponse response) {
                    try {
                        if (!adBlock.isCosmeticFilterEnabled(request.getPageUrl())) {
                            return response;
                        } else {
                            if (((request.getRequestType() == RequestType.image) || (request.getRequestType() == RequestType.media) || (request.getRequestType() == RequestType.sub_frame) || (request.getRequestType() == RequestType.object) || (request.getRequestType() == RequestType.other))) {
                                String path = ByteUtils.extractPath(request.getRequestUrl());
                                // The leading slash is dropped so the suffix match also hits
                                // relative sources. For example, a request path "/b/ad.png"
                                // produces selectors such as img[src$="b/ad.png"].
                                if (path.startsWith("/")) {
                                    path = path.substring(1);
                                }

                                StringBuilder script = new StringBuilder("if (document) {document.querySelectorAll('")
                                        .append("img[src$=\"").append(path).append("\"], img[srcset$=\"").append(path);
                                if (request.getRequestType() == RequestType.sub_frame) {
                                    script.append("\"], iframe[src$=\"").append(path).append("\"], frame[src$=\"").append(path);
                                }
                                script.append("\"], picture > source[src$=\"").append(path).append("\"], picture > source[srcset$=\"").append(path)
                                        .append("\"], video > source[src$=\"").append(path).append("\"], video > source[srcset$=\"").append(path)
                                        .append("\"], audio > source[src$=\"").append(path).append("\"], audio > source[srcset$=\"").append(path)
                                        .append("\"]')")
                                        .append(".forEach(el => {if(el.localName === \"frame\"){el.style.setProperty(\"visibility\", \"hidden\", \"important\");} else {el.style.setProperty(\"display\", \"none\", \"important\");}});}");

                                DownloadHelper.evaluateJs(web, "(function() {" + script.toString() + "})();");
                                // The same script runs again after 200 ms to catch matching
                                // elements inserted just after the blocked request.
                                DownloadHelper.evaluateJs(web, "(function() {setTimeout(() => {" + script.toString() + "}, 200);})();");
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    return response;
                }

                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    PreviewBottomSheet.this.onFormResubmission(view, dontResend, resend);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // When the body holds a single video, audio or image element, its source and
                    // size are reported through PreviewInterface. If the video or image has no
                    // size yet, the script waits for loadedmetadata or load first. A video with a
                    // single audio/ source, or with no width after loading, is reported as audio.
                    DownloadHelper.evaluateJs(preview, "(function() {if (document.body.childElementCount == 1) {var video = document.querySelector('body > video');if (video !== null) {var source = video.querySelectorAll('source');try {if (source.length == 1 && source[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(source[0].getAttribute('src'));return;}} catch (err134) {}if (video.videoWidth > 0) {window.PreviewInterface.onVideoResolution(source.length > 0 ? source[0].getAttribute('src') : '', video.videoWidth, video.videoHeight);} else {video.addEventListener('loadedmetadata', function() {var s = this.querySelectorAll('source');if (this.videoWidth > 0) {window.PreviewInterface.onVideoResolution(s.length > 0 ? s[0].getAttribute('src') : '', this.videoWidth, this.videoHeight);} else {try {if (s.length == 1 && s[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(s[0].getAttribute('src'));}} catch (err134) {}}}, false);}} else {var audio = document.querySelector('body > audio');if (audio != null) {var source = audio.querySelectorAll('source');window.PreviewInterface.onAudioResolution(source.length > 0 ? source[0].getAttribute('src') : '');} else {var image = document.querySelector('body > img');if(image != null) {if(image.width > 0) {window.PreviewInterface.onImageResolution(image.src, image.width, image.height);} else {image.addEventListener('load', function() {if(this.width > 0) {window.PreviewInterface.onImageResolution(this.src, this.width, this.height);}}, false);}}}}}})();");
                    super.onPageFinished(view, url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    PreviewBottomSheet.this.onReceivedSslError(view, handler, error);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Returning null lets the web view load the request normally. Once the
                    // whitelist link is used, every request passes unchecked.
                    return adblockerEnabled.get() ? shouldInterceptRequestCommon(view, request.getUrl().toString(), request.getRequestHeaders()) : null;
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return adblockerEnabled.get() ? shouldInterceptRequestCommon(view, url, null) : null;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideUrlLoadingCommon(view, DbUtils2.normalizeUrl(request.getUrl().toString()));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideUrlLoadingCommon(view, DbUtils2.normalizeUrl(url));
                }

                // A blocked request the ad blocker itself allows returns the blocker's own
                // response. A blocked main frame gets the generated HTML page. A blocked
                // subresource gets an empty text body with CORS headers, plus element hiding.
                // Anything unblocked, or any error, returns null so the request loads normally.
                private WebResourceResponse shouldInterceptRequestCommon(WebView web, String url, Map<String, String> headers) {
                    try {
                        String pageUrl = DbUtils2.valueOrDefault(mWebViewUrl, PreviewBottomSheet.this.initUrl);
                        boolean isMainFrame = DbUtils2.isMainFrameRequest(pageUrl, url);
                        AdBlockResponse adBlockResponse = adBlock.getNetworkResponse(true, 0, pageUrl, url, false, adBlock.isBlockAd(pageUrl), headers, isMainFrame ? Boolean.TRUE : null, null, null);
                        if (adBlockResponse != null && adBlockResponse.isBlocked()) {
                            if (adBlockResponse.isAllowed()) {
                                return adBlockResponse.getResponse();
                            } else {
                                if (isMainFrame) {
                                    return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(getAdBlockMainResponse(web.getContext(), adBlockResponse).getBytes()));
                                } else {
                                    return notifyAndReturnBlockingResponse(web, adBlockResponse.getRequest(), Utils.getCorsWebResourceResponse(new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])), false));
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    return null;
                }

                public boolean shouldOverrideUrlLoadingCommon(WebView web, String url) {
                    // The 24 characters cut off are exactly the "adblockwebsitewhitelist:" prefix.
                    // What remains is the URL that was blocked, since the entity escaping in the
                    // href is undone by HTML parsing. Blocking is switched off before the reload,
                    // so the reloaded page is not blocked again.
                    if (url.startsWith("adblockwebsitewhitelist:")) {
                        adblockerEnabled.set(false);
                        url = url.substring(24);
                        if (!TextUtils.isEmpty(referer)) {
                            Map<String, String> httpHeaders = new HashMap<>(1);
                            httpHeaders.put("Referer", referer);
                            web.loadUrl(url, httpHeaders);
                        } else {
                            web.loadUrl(url);
                        }

                        return true;
                    }

                    // A navigation the ad blocker blocks is cancelled by returning true. A
                    // snackbar is shown only when the preference checked with 3 is on, and its
                    // action does nothing but dismiss it.
                    if (adblockerEnabled.get()) {
                        try {
                            AdBlockResponse adBlockResponse = adBlock.getLoadUrlResponse(true, 0, web.getUrl(), url, true);
                            if (adBlockResponse != null && adBlockResponse.isBlocked()) {
                                try {
                                    if (DbUtils2.getPrefs(activity).isBlockingEnabled(3)) {
                                        openSnackBar(getString(R.string.x_is_blocked_by_adblocker, getString(R.string.load_url)), getString(R.string.dismiss), () -> {
                                        }, 3000);
                                    }
                                } catch (Throwable ignored) {
                                }

                                return true;
                            }
                        } catch (Throwable ignored) {
                        }
                    }

                    // Navigations the ad blocker allows still go through the magnet and
                    // external-app checks.
                    return shouldOverrideLoading(web, url);
                }

                @Override
                public void onPageStarted(WebView view, String unsanitizedUrl, Bitmap favicon) {
                    // Each new page clears the cosmetic scripts so the next progress update builds
                    // them for this URL.
                    String url = DbUtils2.normalizeUrl(unsanitizedUrl);
                    mWebViewUrl = url;

                    cosmeticFilters.set(null);

                    if (favicon != null) {
                        icon.setImageBitmap(favicon);
                    }

                    // The SSL state is reset from the scheme (VALID for https, NONE otherwise),
                    // except when this URL is the one that reported an error. That keeps the
                    // padlock showing INVALID after the user chose to continue.
                    if (!DbUtils2.isSameUrl(urlWithSslError, url)) {
                        sslState = URLUtil.isHttpsUrl(url) ? new SslState(SslState.Type.VALID) : new SslState(SslState.Type.NONE);
                    }

                    updateSSlState(url);

                    if (!secureUri) {
                        setSubtitle(getTextWithMaxLength(url));
                    }

                    // Passing false always clears the magnet cache, so a magnet URL reaching page
                    // start is never debounced.
                    handleMagnetUrl(view, url, false);

                    super.onPageStarted(view, url, favicon);
                }
            });

            preview.setWebChromeClient(new WebChromeClient() {

                // A random tag name created once per chrome client and passed to every CSS
                // injection this client builds.
                private final String CSS_INJECT_TAG_NAME = DownloadHelper.randomTagName(10);

                @Override
                public void onReceivedIcon(WebView view, Bitmap receivedIcon) {
                    if (receivedIcon != null) {
                        icon.setImageBitmap(receivedIcon);
                    } else {
                        icon.setImageDrawable(drawable);
                    }
                }

                // The title is the audio label for audio, "video (resolution)" when a resolution
                // was supplied, the secure message when the URI is secure and the page has a
                // title, and otherwise the page title or "untitled", cut to 256 characters. The
                // script bridge may later replace it with the measured size.
                @Override
                public void onReceivedTitle(WebView view, String inTitle) {
                    if (!isAudio) {
                        if (!TextUtils.isEmpty(videoResolution)) {
                            titleText.setText(TextUtils.concat(getString(R.string.video), " (", videoResolution, ")"));
                        } else {
                            if (!secureUri || !DbUtils2.hasValue(inTitle)) {
                                titleText.setText(getTextWithMaxLength(DbUtils2.valueOrDefault(inTitle, activity.getString(R.string.untitled))));
                            } else {
                                titleText.setText(R.string.this_is_secure_url);
                            }
                        }
                    } else {
                        titleText.setText(R.string.audio);
                    }
                }

                // Cosmetic scripts run on every progress update, so hiding is applied again as the
                // page keeps loading.
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    pbar.setProgress(newProgress);
                    try {
                        if (adblockerEnabled.get()) {
                            String url = view.getUrl();
                            // When the scripts are missing or were built for another URL, the
                            // lookup runs on the executor thread to keep it off the UI thread.
                            // Otherwise the cached scripts are evaluated at once.
                            if (cosmeticFilters.get() == null || !cosmeticFilterUrl.toString().equals(url)) {
                                cosmeticFilterExecutor.execute(() -> {
                                    try {
                                        // Checked again inside the task, because earlier queued
                                        // tasks may already have filled the cache for this URL.
                                        if (cosmeticFilters.get() == null || !cosmeticFilterUrl.toString().equals(url)) {
                                            cosmeticFilters.set(DownloadHelper.getCssInjection(adBlock, url, 0, CSS_INJECT_TAG_NAME));
                                            cosmeticFilterUrl.setLength(0);
                                            cosmeticFilterUrl.append(url);
                                        }

                                        if (cosmeticFilters.get() != null) {
                                            if (!TextUtils.isEmpty(cosmeticFilters.get().getFirst())) {
                                                DownloadHelper.evaluateJs(view, cosmeticFilters.get().getFirst());
                                            }

                                            if (!TextUtils.isEmpty(cosmeticFilters.get().getSecond())) {
                                                DownloadHelper.evaluateJs(view, cosmeticFilters.get().getSecond());
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                });
                            } else {
                                if (cosmeticFilters.get() != null) {
                                    if (!TextUtils.isEmpty(cosmeticFilters.get().getFirst())) {
                                        DownloadHelper.evaluateJs(view, cosmeticFilters.get().getFirst());
                                    }

                                    if (!TextUtils.isEmpty(cosmeticFilters.get().getSecond())) {
                                        DownloadHelper.evaluateJs(view, cosmeticFilters.get().getSecond());
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            });
        } else {
            // Same page, SSL, magnet and external-app handling as the ad-blocking client, with no
            // request interception and no whitelist scheme.
            preview.setWebViewClient(new WebViewClient() {
                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    PreviewBottomSheet.this.onFormResubmission(view, dontResend, resend);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    DownloadHelper.evaluateJs(preview, "(function() {if (document.body.childElementCount == 1) {var video = document.querySelector('body > video');if (video !== null) {var source = video.querySelectorAll('source');try {if (source.length == 1 && source[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(source[0].getAttribute('src'));return;}} catch (err134) {}if (video.videoWidth > 0) {window.PreviewInterface.onVideoResolution(source.length > 0 ? source[0].getAttribute('src') : '', video.videoWidth, video.videoHeight);} else {video.addEventListener('loadedmetadata', function() {var s = this.querySelectorAll('source');if (this.videoWidth > 0) {window.PreviewInterface.onVideoResolution(s.length > 0 ? s[0].getAttribute('src') : '', this.videoWidth, this.videoHeight);} else {try {if (s.length == 1 && s[0].getAttribute('type').startsWith('audio/')) {window.PreviewInterface.onAudioResolution(s[0].getAttribute('src'));}} catch (err134) {}}}, false);}} else {var audio = document.querySelector('body > audio');if (audio != null) {var source = audio.querySelectorAll('source');window.PreviewInterface.onAudioResolution(source.length > 0 ? source[0].getAttribute('src') : '');} else {var image = document.querySelector('body > img');if(image != null) {if(image.width > 0) {window.PreviewInterface.onImageResolution(image.src, image.width, image.height);} else {image.addEventListener('load', function() {if(this.width > 0) {window.PreviewInterface.onImageResolution(this.src, this.width, this.height);}}, false);}}}}}})();");
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String unsanitizedUrl, Bitmap favicon) {
                    String url = DbUtils2.normalizeUrl(unsanitizedUrl);

                    if (favicon != null) {
                        icon.setImageBitmap(favicon);
                    }

                    if (!DbUtils2.isSameUrl(urlWithSslError, url)) {
                        sslState = URLUtil.isHttpsUrl(url) ? new SslState(SslState.Type.VALID) : new SslState(SslState.Type.NONE);
                    }

                    updateSSlState(url);

                    if (!secureUri) {
                        setSubtitle(getTextWithMaxLength(url));
                    }

                    handleMagnetUrl(view, url, false);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    PreviewBottomSheet.this.onReceivedSslError(view, handler, error);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    return shouldOverrideLoading(view, DbUtils2.normalizeUrl(request.getUrl().toString()));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return shouldOverrideLoading(view, DbUtils2.normalizeUrl(url));
                }
            });

            // Same icon, title and progress handling as the ad-blocking client, minus cosmetic
            // injection.
            preview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedIcon(WebView view, Bitmap receivedIcon) {
                    if (receivedIcon != null) {
                        icon.setImageBitmap(receivedIcon);
                    } else {
                        icon.setImageDrawable(drawable);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String inTitle) {
                    if (!isAudio) {
                        if (!TextUtils.isEmpty(videoResolution)) {
                            titleText.setText(TextUtils.concat(getString(R.string.video), " (", videoResolution, ")"));
                        } else {
                            if (!secureUri || !DbUtils2.hasValue(inTitle)) {
                                titleText.setText(getTextWithMaxLength(DbUtils2.valueOrDefault(inTitle, activity.getString(R.string.untitled))));
                            } else {
                                titleText.setText(R.string.this_is_secure_url);
                            }
                        }
                    } else {
                        titleText.setText(R.string.audio);
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    pbar.setProgress(newProgress);
                }
            });
        }


        // The page script calls these methods on a web view background thread, not the UI thread.
        // Each one therefore posts its title change and download-button update to the UI thread.
        // The name "PreviewInterface" must match the name used by the onPageFinished scripts.
        preview.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onAudioResolution(String src) {
                preview.post(() -> {
                    titleText.setText(getString(R.string.audio));
                    enableDownloadOption(preview, src, RequestType.media);
                });
            }

            @JavascriptInterface
            public void onImageResolution(String src, int width, int height) {
                preview.post(() -> {
                    // Example: a 640 by 480 image sets the title to "Image (640x480)" in the
                    // localized wording.
                    titleText.setText(TextUtils.concat(getString(R.string.image), " (", String.valueOf(width), "x", String.valueOf(height), ")"));
                    enableDownloadOption(preview, src, RequestType.image);
                });
            }

            @JavascriptInterface
            public void onVideoResolution(String src, int width, int height) {
                preview.post(() -> {
                    titleText.setText(TextUtils.concat(getString(R.string.video), " (", String.valueOf(width), "x", String.valueOf(height), ")"));
                    enableDownloadOption(preview, src, RequestType.media);
                });
            }
        }, "PreviewInterface");

        return realView;
    }

    /**
     * When the web view has moved away from initUrl, a menu asks whether to open the initial URL
     * (item 1) or the current URL (item 2). Otherwise initUrl is opened directly. Both paths pass
     * the dialog along and dismiss the sheet after the callback.
     */
    private void openOrCopyOnClick(Activity activity, ImageView open, DialogCallback<IndexedRecord<Dialog, String>> openTabRunnable) {
        open.setOnClickListener(view -> {
            String currentUrl = preview.getUrl();
            if (!TextUtils.isEmpty(currentUrl) && !DbUtils2.isSameUrl(initUrl, currentUrl)) {
                PopupMenu popupMenu = new PopupMenu(activity, open);
                popupMenu.getMenu().add(1, 1, 1, activity.getString(R.string.initial_url));
                popupMenu.getMenu().add(1, 2, 1, activity.getString(R.string.current_url));

                popupMenu.setOnMenuItemClickListener(item -> {
                    if (item.getItemId() == 1) {
                        openTabRunnable.onResult(new IndexedRecord<>(getDialog(), initUrl));
                    } else if (item.getItemId() == 2) {
                        openTabRunnable.onResult(new IndexedRecord<>(getDialog(), currentUrl));
                    } else {
                        // Unknown item ids return early, so the sheet stays open.
                        return true;
                    }

                    dismiss();
                    return true;
                });

                popupMenu.show();
            } else {
                openTabRunnable.onResult(new IndexedRecord<>(getDialog(), initUrl));
                dismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (preview != null) {
                preview.removeJavascriptInterface("PreviewInterface");
                preview.stopLoading();
                preview.onPause();
                preview.clearHistory();
                preview.setVisibility(View.GONE);
                preview.removeAllViews();
                preview.destroyDrawingCache();
                preview.destroy();
                preview.destroy2();
            }
        } catch (Throwable ignored) {
        }

        try {
            if (cosmeticFilterExecutor != null) {
                // shutdown stops the executor from taking new tasks. A lookup already queued may
                // still run.
                cosmeticFilterExecutor.shutdown();
            }
        } catch (Throwable ignored) {
        }


        try {
            magnetDownloadCache.clear();
        } catch (Exception ignored) {
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onExpand(SearchActionView view) {
        toggleToolbarSearchLayout(true);
        if (preview != null) {
            preview.clearMatches();
        }
    }

    @Override
    public void onFindResultReceived(int activeMatchOrdinal,
                                     int numberOfMatches, boolean isDoneCounting) {
        if (isDoneCounting) {
            searchActionView.enableNextPrevious(numberOfMatches > 1);
            if (numberOfMatches > 0) {
                searchActionView.setCounterText(TextUtils.concat(String.valueOf(activeMatchOrdinal + 1), "/", String.valueOf(numberOfMatches)));
            } else {
                searchActionView.setCounterText(DbUtils2.styleText("0/0", ContextCompat.getColor(getActivity(), R.color.failureColor)));
            }
        }
    }

    /**
     * Asks before sending form data again. Yes sends the resend message and no sends the
     * dontResend message. A touch outside the dialog does not close it.
     */
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.title_form_resubmission));
        builder.setContent(getString(R.string.message_form_resubmission))
                .setCancelableOnTouchOutside(false)
                .setPositiveText(getString(R.string.action_yes))
                .setNegativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> resend.sendToTarget())
                .onNegative((dialog, which) -> dontResend.sendToTarget());

        builder.show();
    }

    @Override
    public void onNext(SearchActionView view, String query) {
        if (preview != null) {
            preview.findNext(true, this);
        }
    }

    @Override
    public void onPrevious(SearchActionView view, String query) {
        if (preview != null) {
            preview.findNext(false, this);
        }
    }

    /**
     * An empty query clears the counter, disables navigation and removes highlights. Any other
     * query starts a new search whose results come back through onFindResultReceived.
     */
    @Override
    public void onQueryTextChange(SearchActionView view, String query) {
        if (TextUtils.isEmpty(query)) {
            searchActionView.setCounterText(null);
            searchActionView.enableNextPrevious(false);
            if (preview != null) {
                preview.clearMatches();
            }
        } else {
            if (preview != null) {
                preview.findInPage(query, this);
            }
        }
    }

    @Override
    public void onQueryTextSubmit(SearchActionView view, String query) {
        if (preview != null) {
            preview.findNext(true, this);
        }
    }

    /**
     * The padlock is marked INVALID before any decision. Then an SSL exemption for the URL
     * proceeds, a saved host choice of 2 proceeds, and a saved choice of 1 cancels. Anything else
     * asks the user, and errors arriving while the dialog is open are queued and answered with the
     * same choice.
     */
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // When the error carries no URL, the web view's current URL is used as the key for both
        // the stored state and the later host lookup.
        urlWithSslError = error.getUrl();
        if (TextUtils.isEmpty(urlWithSslError)) {
            urlWithSslError = view.getUrl();
        }

        sslState = new SslState(SslState.Type.INVALID, error);
        // The state is stored per URL so getSslState can find it again, for example when this URL
        // starts loading later.
        DownloadHelper.storeSslState(urlWithSslError, new SslState(SslState.Type.INVALID, error));
        updateSSlState(urlWithSslError);

        boolean isSslExemption = DbUtils2.getPrefs(view.getContext()).isSslExempt(urlWithSslError, true);

        if (isSslExemption) {
            handler.proceed();
            return;
        }

        final String host = DbUtils2.extractHost(urlWithSslError);
        int sslChoice = DbUtils2.getSslAction(host);
        if (sslChoice == 2) {
            handler.proceed();
        } else if (sslChoice == 1) {
            handler.cancel();
        } else {
            // Only the first pending handler opens a dialog. Later ones are queued until it is
            // answered.
            if (sslErrorHandlerCache.size() == 0) {
                sslErrorHandlerCache.add(new IndexedRecord<>(host, handler));
                List<Integer> errors = DownloadHelper.getSslErrorReasons(error);
                StringBuilder errorString = new StringBuilder();

                // Each error reason becomes a " - reason" line in the warning text.
                for (Integer errorMessage : errors) {
                    errorString.append(" - ");
                    errorString.append(getString(errorMessage));
                    errorString.append('\n');
                }
                String message = getString(R.string.message_insecure_connection,
                        errorString.toString());

                MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(getActivity());
                builder.setTitle(getString(R.string.title_warning));
                int openSettingsImage = DbUtils2.isDarkTheme(getActivity()) ? R.drawable.ic_action_settings_small_dark : R.drawable.ic_action_settings_small_light;
                // The settings icon opens the privacy settings screen with a theme argument, using
                // request code 148 on the activity.
                builder.setIconWithAction(openSettingsImage, (dialog, which) -> {
                    Bundle bundle = new Bundle();
                    AppSettingInfo settings = new AppSettingInfo();
                    settings.setTheme(1);
                    bundle.putParcelable("ext_app_setting", settings);
                    Intent config = new Intent(getActivity(), SettingsActivity.class).putExtra(
                            ":android:show_fragment", SettingsActivity.TAB_PRIVACY_FRAGMENT_NAME).putExtra(":android:show_fragment_args", bundle);
                    getActivity().startActivityForResult(config, 148);
                });
                builder.setContent(message)
                        .setCancelableOnTouchOutside(false)
                        .setPositiveText(getString(R.string.action_yes))
                        .setNegativeText(getString(R.string.action_no))
                        .setCheckBoxPrompt(getString(R.string.remember_my_choice_for_this_website))
                        .setItemsCallbackMultiChoice(new Integer[]{0}, (dialog, which, text) -> true)
                        .onPositive((dialog, which) -> {
                            // A ticked checkbox stores the choice (2 proceed, 1 cancel) for every
                            // queued host. Every handler is then answered and the queue is
                            // emptied, so the next error opens a new dialog.
                            sslErrorHandlerCache.forEach(pending -> {
                                if (dialog.getCheckBoxValue() != null && dialog.getCheckBoxValue().length > 0) {
                                    DbUtils2.saveSslChoice(pending.getFirst(), 2);
                                }
                                pending.getSecond().proceed();
                            });
                            sslErrorHandlerCache.clear();
                        })
                        .onNegative((dialog, which) -> {
                            sslErrorHandlerCache.forEach(pending -> {
                                if (dialog.getCheckBoxValue() != null && dialog.getCheckBoxValue().length > 0) {
                                    DbUtils2.saveSslChoice(pending.getFirst(), 1);
                                }
                                pending.getSecond().cancel();
                            });
                            sslErrorHandlerCache.clear();
                        });

                builder.show();
            } else {
                sslErrorHandlerCache.add(new IndexedRecord<>(host, handler));
            }
        }
    }

    @Override
    public void setDisableBackPress(boolean disableBackPress) {
        this.disableBackPress.set(disableBackPress);
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager());
    }

    /**
     * A random UUID tag keeps the fragment manager from matching this sheet to any other sheet
     * that is showing.
     */
    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, UUID.randomUUID().toString());
    }

    /**
     * Takes any URL, whatever the parameter is called. The work is posted to the UI thread because
     * it is called from web-client callbacks. The padlock is hidden for empty, about:blank, file
     * or cid, and data: URLs, and for URLs with no known state. Otherwise it shows valid, invalid
     * or no-SSL according to the state type.
     */
    public void updateSSlState(String urlWithSslError) {
        try {
            if (mSslPadLock == null) {
                return;
            }

            getActivity().runOnUiThread(() -> {
                if (TextUtils.isEmpty(urlWithSslError) || "about:blank".equalsIgnoreCase(urlWithSslError) || UrlUtils.isFileOrCidUrl(urlWithSslError) || DbUtils2.startsWith(urlWithSslError, "data:")) {
                    mSslPadLock.setVisibility(View.GONE);
                    return;
                }

                SslState tempSslState = getSslState(urlWithSslError);
                if (tempSslState != null) {
                    if (tempSslState.getType() == SslState.Type.VALID) {
                        mSslPadLock.setImageResource(R.drawable.ic_ssl_valid);
                    } else if (tempSslState.getType() == SslState.Type.INVALID) {
                        mSslPadLock.setImageResource(R.drawable.ic_ssl_invalid);
                    } else {
                        mSslPadLock.setImageResource(R.drawable.ic_no_ssl);
                    }

                    mSslPadLock.setVisibility(View.VISIBLE);
                } else {
                    mSslPadLock.setVisibility(View.GONE);
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Page-preview variant. It leaves requestType, downloadRunnable and adBlock null, so the
     * download button is hidden until the page turns out to be a single media element, and the
     * plain clients are used.
     */
    public static PreviewBottomSheet newInstance(String initUrl, Boolean enableJavascript, Bitmap iconBmp, DialogCallback<IndexedRecord<Dialog, String>> openTabRunnable, boolean allowLinkCopy, boolean useProxy) {
        PreviewBottomSheet newSheet = new PreviewBottomSheet();
        newSheet.initUrl = initUrl;
        newSheet.iconBmp = iconBmp;
        newSheet.openTabRunnable = openTabRunnable;
        newSheet.allowLinkCopy = allowLinkCopy;
        newSheet.enableJavascript = enableJavascript;
        newSheet.useProxy = useProxy;

        return newSheet;
    }

    /**
     * Full variant used for link and media previews. Every field that any of the views reads is
     * set here.
     */
    public static PreviewBottomSheet newInstance(boolean incognito, String initUrl, String referer, String cookies, String userAgent, String videoResolution, Map<String, String> additionalHeaders, RequestType requestType, boolean isAudio, String title, DialogCallback<DownloadInfo> downloadRunnable, DialogCallback<IndexedRecord<Dialog, String>> openTabRunnable, boolean allowLinkCopy, IDMDownloadListener downloadListener, AdBlock adBlock, boolean secureUri, boolean useProxy) {
        PreviewBottomSheet newSheet = new PreviewBottomSheet();
        newSheet.incognito = incognito;
        newSheet.initUrl = initUrl;
        newSheet.referer = referer;
        newSheet.cookies = cookies;
        newSheet.userAgent = userAgent;
        newSheet.videoResolution = videoResolution;
        newSheet.additionalHeaders = additionalHeaders;
        newSheet.requestType = requestType;
        newSheet.isAudio = isAudio;
        newSheet.title = title;
        newSheet.downloadRunnable = downloadRunnable;
        newSheet.openTabRunnable = openTabRunnable;
        newSheet.allowLinkCopy = allowLinkCopy;
        newSheet.downloadListener = downloadListener;
        newSheet.adBlock = adBlock;
        newSheet.secureUri = secureUri;
        newSheet.useProxy = useProxy;

        return newSheet;
    }

    /**
     * A preference result of 1 runs the action at once. A result of 0 shows a "blocked" snackbar
     * whose wording depends on whether site settings caused it. Any other result shows an allow
     * prompt for six seconds. An IllegalArgumentException falls back to an allow or block dialog,
     * unless the activity is already gone.
     */
    private void openExternalAppSnackBar(WebView web, Runnable runnable) {
        try {
            Context context = web.getContext();
            AtomicBoolean override = new AtomicBoolean(false);
            int openExternalApp = DbUtils2.getPrefs(context).shouldBlockExternal(web.getOriginalUrl(), true, override);
            if (openExternalApp == 1) {
                runnable.run();
                return;
            }

            if (openExternalApp == 0) {
                openSnackBar(DbUtils2.formatBlockedMessage(context, override.get() ? R.string.action_x_blocked_due_to_site_settings : R.string.action_x_blocked_due_to_settings, context.getString(R.string.allow_website_open_external_app)), context.getString(R.string.close), () -> {
                }, 6000);
                return;
            }

            openSnackBar(context.getString(R.string.website_trying_open_app), context.getString(R.string.action_allow), runnable, 6000);
        } catch (IllegalArgumentException ignored) {
            if (isActivityDestroyed()) {
                return;
            }

            try {
                new MaterialDialog.MaterialDialogBuilder(getActivity()).setCancelable(false).setContentRes(R.string.website_trying_open_app).setPositiveTextRes(R.string.action_allow).setNegativeTextRes(R.string.action_block)
                        .onPositive((dialog, which) -> runnable.run())
                        .show();
            } catch (Throwable error) {
                error.printStackTrace();
            }
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    private void openSnackBar(CharSequence message, CharSequence actionText, Runnable runnable, int duration) {
        // Does nothing when the view was never built, for example after onCreateView dismissed
        // early.
        if (snackView != null) {
            snackView.show(message, actionText, runnable, duration);
        }
    }

    private void setSubtitle(String shortUrl) {
        if (subtitleView != null) {
            // File and cid URLs hide the subtitle, because null passed to setTextWithVisibility
            // clears it.
            subtitleView.setTextWithVisibility(UrlUtils.isFileOrCidUrl(shortUrl) ? null : shortUrl);
        }
    }

    /**
     * Returns true only when the visibility actually changed. A null view or an unchanged value
     * returns false.
     */
    private static boolean setVisibility(View view, int visibility) {
        if (view != null) {
            if (view.getVisibility() == visibility) {

                return false;
            }

            view.setVisibility(visibility);
            return true;
        }

        return false;
    }

    /**
     * Returns true to keep the web view from loading the URL: a magnet link passing the two-second
     * debounce, or any scheme handed to an external app. Any other URL updates the subtitle and
     * the YouTube flag and is left for the web view to load.
     */
    private boolean shouldOverrideLoading(WebView web, String url) {
        if (handleMagnetUrl(null, url, true)) {
            return true;
        }

        boolean insecureUrl = isMailOrIntent(url, web, null);
        if (!insecureUrl && !secureUri) {
            setSubtitle(getTextWithMaxLength(url));
        }

        if (!insecureUrl && preview != null) {
            preview.setYoutube(DbUtils2.isYoutubeUrl(url));
        }

        return insecureUrl;
    }

    /**
     * Swaps the header between its normal children and the search bar. The header height is
     * measured once, on the first call, and later calls reuse it.
     */
    private void toggleToolbarSearchLayout(boolean searchMode) {
        if (headerHeight <= 0) {
            headerHeight = header.getHeight();
        }

        for (int i = 0; i < header.getChildCount(); i++) {
            View view = header.getChildAt(i);
            int id = view.getId();
            if (id == R.id.search_actionview) {
                // The minimum height is pinned to the measured height when the search bar is
                // reached, and reset to 0 for the other children. The field records the last value
                // set so the layout call is not repeated.
                if (headerMinimumHeight != headerHeight && headerHeight > 0) {
                    headerMinimumHeight = headerHeight;
                    header.setMinimumHeight(headerHeight);
                }

                setVisibility(view, searchMode ? View.VISIBLE : View.GONE);
            } else {
                if (headerMinimumHeight != 0) {
                    headerMinimumHeight = 0;
                    header.setMinimumHeight(0);
                }

                setVisibility(view, searchMode ? View.GONE : View.VISIBLE);
            }
        }
    }
}
