/*
 * Hosts the tabbed browser: address bar, progress bar, a frame showing the current tab's web view
 * and an optional shortcut strip. Tabs are created through createTab, then opened, switched or
 * closed through mPresenter, while mTabsManager holds them. Intents, bus events, menu items, strip
 * items and the Back button all funnel into handleIntent, the presenter or runMenuAction, so one
 * action takes one path from every entry point. As UIController and WClient it receives page
 * callbacks and records loaded links in each tab's captured links. Static state records which
 * browser classes are open and which resumed last, and onCreate registers the bus and the resource
 * receiver that onDestroy unregisters.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.adapters.ShortcutMenuStripAdapter;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.database.BookmarkManager;
import acr.browser.lightning.dialog.LightningDialogBuilder;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.BrowserTabGrabberInfo;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.MenuStripCallback;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.utils.ShortcutMenuStrip;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.EWebHistoryItem;
import acr.browser.lightning.view.LightningView;
import acr.browser.lightning.view.WClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.core.DownloadType;
import com.aspsine.multithreaddownload.core.MenuStripItem;
import com.aspsine.multithreaddownload.core.a;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.DownloadTask3;
import app.download.MethodAnnotation;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.SettingsClickListener;
import app.download.TaskExecutor;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.ExitAppUiAndDownloadService;
import idm.internet.download.manager.IDMSettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * The browser screen: an address bar over the web view of the current tab, the tabs kept by
 * mTabsManager and opened or closed through the presenter. MainActivity is the normal browser,
 * IncognitoActivity the private one.
 */
public abstract class BrowserActivity extends MyAppCompatActivity implements UIController, WClient, MenuStripCallback {

    /**
     * Request code for the file picker; onActivityResult answers only this code itself and passes
     * every other code to super.
     */
    private static final int REQUEST_FILE_CHOOSER = 1111;
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?|ftp)://[^\\s\"'<>]+");
    /**
     * Written in onResume and onDestroy, read through getCurrentBrowserClass from any caller,
     * hence volatile.
     */
    private static volatile Class<?> currentBrowserClass;
    /**
     * Classes of the browser screens between onCreate and onDestroy. It holds classes, not
     * instances, so two instances of one class share a single entry and the first to be destroyed
     * removes it.
     */
    private static final Set<Class<?>> openBrowsers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Read throughout for the current tab, tab lookups by id and the tab list; shut down in
     * onDestroy.
     */
    public final TabsManager mTabsManager = new TabsManager();
    /**
     * Created in onCreate with the incognito flag; every tab opened, switched or closed here goes
     * through it.
     */
    BrowserPresenter mPresenter;

    /**
     * Injected in onCreate and handed to every tab by createTab, so injection has to happen before
     * any tab is made.
     */
    @Inject
    AdBlock mAdBlock;

    @Inject
    ProxyUtils mProxyUtils;

    /**
     * Used to load the strip's items and to find the bookmarklet a strip item runs.
     */
    @Inject
    BookmarkManager mBookmarkManager;

    private EditText mSearch;
    private ProgressBar mProgressBar;
    private FrameLayout mBrowserFrame;
    private RecyclerView mMenuStrip;
    private TextView mTabCount;
    private View mCustomView;
    /**
     * Callback of the full-screen view; answered once in onHideCustomView and then dropped.
     */
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Orientation before a full-screen view was shown, restored when it hides.
     */
    private int mOriginalOrientation;
    /**
     * Pending file request of the Uri[] form; answered with null if a newer request replaces it,
     * otherwise in onActivityResult.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Pending file request of the single-Uri form, answered and cleared in onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * The page resources screen's refresh: the tab it shows answers with its current resources
     * under the holder id the screen passed.
     */
    private final BroadcastReceiver mRefreshResources = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing tab id reads as -1; when no tab matches, nothing is saved and the result
            // code stays unset.
            LightningView tab = getTabById(intent.getIntExtra("extra_tab_id", -1));
            if (tab != null) {
                // Saved under the id the screen sent, so it can read the fresh list back from
                // DataHolder.
                DataHolder.getInstance().save(intent.getStringExtra("extra_data_holder_uuid"), tab.getResources());
                setResultCode(Activity.RESULT_OK);
            }
        }
    };

    /**
     * The browser screen class most recently shown, or null when none is open.
     */
    public static Class<?> getCurrentBrowserClass() {
        return currentBrowserClass;
    }

    public abstract boolean isIncognito();

    /**
     * The tab settings dialog's OK: desktop mode, user agent, request headers, encoding, text
     * zoom, font sizes, JavaScript, images, cookies, pop-up windows and form data for the tab,
     * which then reloads.
     */
    public static void applySettings(BrowserActivity activity, Dialog dialog, LightningView lightningView, CheckBox desktopMode,
                                     EditText userAgent, List headers, MaterialEditText encoding, SeekBar textZoom,
                                     SeekBar minimumFontSize, SeekBar defaultFontSize, CheckBox javascript, CheckBox images,
                                     CheckBox cookies, CheckBox popups, CheckBox formData, MaterialDialog materialDialog,
                                     Sentiment sentiment) {
        // With the tab gone before OK, only the dialog closes and nothing is applied.
        if (lightningView == null) {
            materialDialog.dismiss();
            return;
        }
        lightningView.setDesktopMode(desktopMode.isChecked());
        WebSettings settings = lightningView.getWebView().getSettings();
        String agent = userAgent.getText().toString().trim();
        // An empty field keeps the tab's current user agent.
        if (!agent.isEmpty()) {
            settings.setUserAgentString(agent);
        }
        Map<String, String> requestHeaders = lightningView.getRequestHeaders();
        // Headers are replaced, not merged: the dialog's list is the whole set, and rows with an
        // empty name are dropped.
        requestHeaders.clear();
        if (headers != null) {
            for (Object header : headers) {
                StringPair pair = (StringPair) header;
                if (!TextUtils.isEmpty(pair.getFirst())) {
                    requestHeaders.put(pair.getFirst(), pair.getSecond());
                }
            }
        }
        String charset = encoding.getText().toString().trim();
        if (!charset.isEmpty()) {
            settings.setDefaultTextEncodingName(charset);
        }
        // The bars hold offsets, as in seekBar: text zoom progress 5 gives 50 + 5 * 10 = 100; font
        // size progress 11 gives 12.
        settings.setTextZoom(50 + textZoom.getProgress() * 10);
        settings.setMinimumFontSize(1 + minimumFontSize.getProgress());
        settings.setDefaultFontSize(1 + defaultFontSize.getProgress());
        settings.setJavaScriptEnabled(javascript.isChecked());
        settings.setLoadsImagesAutomatically(images.isChecked());
        // Third-party cookies are set per web view through CookieManager, not through WebSettings.
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(lightningView.getWebView(), cookies.isChecked());
        settings.setJavaScriptCanOpenWindowsAutomatically(popups.isChecked());
        settings.setSaveFormData(formData.isChecked());
        materialDialog.dismiss();
        // The outer dialog closes too, unless it is the very dialog just dismissed.
        if (dialog != null && dialog != materialDialog) {
            dialog.dismiss();
        }
        // Reloaded so the page is fetched again with the new settings and headers.
        lightningView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes before anything that creates tabs, since createTab passes the injected
        // fields to each tab.
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guarded in case no action bar is set; the toolbar shows no title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mSearch = findViewById(R.id.browser_url);
        mProgressBar = findViewById(R.id.browser_progress);
        mBrowserFrame = findViewById(R.id.browser_content);
        mTabCount = findViewById(R.id.browser_tabs);
        mMenuStrip = findViewById(R.id.menu_strip);
        // The presenter must exist before handleIntent, which opens tabs through it.
        mPresenter = new BrowserPresenter(this, isIncognito());
        // Tapping the tab count opens the list of open tabs.
        mTabCount.setOnClickListener(v -> showTabs());
        mSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Go, Done or an Enter key press all submit the address bar; other actions are left to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                searchTheWeb(mSearch.getText().toString());
                return true;
            }
            return false;
        });
        // first is true here, so a start with no link opens one empty tab.
        handleIntent(getIntent(), true);
        setupMenuStrip();
        // Registered so onOpenUrlInNewTab receives events; unregistered in onDestroy.
        BrowserApp.getBus(this).register(this);
        openBrowsers.add(getClass());
        // Each screen listens on its own action, so a refresh from an incognito resource list
        // reaches only the incognito browser.
        registerReceiver(mRefreshResources, new IntentFilter(isIncognito() ? "idm.internet.download.manager.plus:action_refresh_page_resources_incognito"
                : "idm.internet.download.manager.plus:action_refresh_page_resources"));
    }

    /**
     * Links a list screen (history, page resources) asks to open: new tabs here when this is the
     * browser they are meant for, else the other browser screen is started with them.
     */
    @MethodAnnotation
    public void onOpenUrlInNewTab(BrowserEvents.OpenUrlInNewTab event) {
        boolean incognito = event.location == BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO;
        // When the links belong to the other screen, that screen is started once per link, but
        // only if it is not open; when it is open, nothing is done here.
        if (incognito != isIncognito()) {
            Class<?> target = incognito ? IncognitoActivity.class : MainActivity.class;
            if (!openBrowsers.contains(target)) {
                for (StringPair pair : event.urls) {
                    startActivity(new Intent(this, target)
                            .setData(Uri.parse(pair.getFirst())).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("extra_called_from_within_app", true));
                }
            }
            return;
        }
        LightningView current = mTabsManager.getCurrentTab();
        for (StringPair pair : event.urls) {
            if (!TextUtils.isEmpty(pair.getFirst())) {
                // Each link opens as a child of the current tab, or with no opener (-1) when there
                // is none; links with no text are skipped.
                mPresenter.newTab(pair.getFirst(), event.isOpenInBackgroundTab(), null, current != null ? current.getId() : -1, null);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent instead of the one that started
        // the screen.
        setIntent(intent);
        // first is false, so an intent with no link and no flag opens no tab.
        handleIntent(intent, false);
    }

    /**
     * A VIEW intent opens its link in a new tab, "extra_url_list_from_clipboard" every link in the
     * clipboard, "extra_open_new_tab" an empty tab; a first start with none of these opens one.
     */
    private void handleIntent(Intent intent, boolean first) {
        List<String> urls = new ArrayList<>();
        if (intent != null) {
            // A data Uri wins; SEND text is searched for links only when the intent carries no
            // data.
            if (intent.getData() != null) {
                urls.add(intent.getDataString());
            } else if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                urls.addAll(findUrls(intent.getStringExtra(Intent.EXTRA_TEXT)));
            }
            // The clipboard flag adds its links on top of the intent's own.
            if (intent.getBooleanExtra("extra_url_list_from_clipboard", false)) {
                urls.addAll(findUrls(getClipboardText()));
            }
        }
        // Example: a first start with no tabs and no links opens about:blank; a later intent with
        // extra_open_new_tab does the same even when tabs exist.
        if (urls.isEmpty() && (first && mTabsManager.size() == 0 || intent != null && intent.getBooleanExtra("extra_open_new_tab", false))) {
            urls.add("about:blank");
        }
        for (String url : urls) {
            // Opened in order, in the foreground, with no opener tab.
            mPresenter.newTab(url, false, null, -1, null);
        }
    }

    private String getClipboardText() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard.getPrimaryClip();
            if (clip == null) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < clip.getItemCount(); i++) {
                // Items are joined with a newline so links from separate items never run together.
                text.append(clip.getItemAt(i).coerceToText(this)).append('\n');
            }
            return text.toString();
        } catch (Throwable th) {
            // Any failure reading the clipboard gives an empty text, so findUrls finds nothing.
            return "";
        }
    }

    static List<String> findUrls(String text) {
        List<String> urls = new ArrayList<>();
        // Null text gives an empty list.
        if (text != null) {
            Matcher matcher = URL_PATTERN.matcher(text);
            while (matcher.find()) {
                urls.add(matcher.group());
            }
        }
        return urls;
    }

    /**
     * What was typed in the address bar: a link opens as it is, anything else is searched for.
     */
    void searchTheWeb(String query) {
        String text = query.trim();
        // Blank input does nothing.
        if (text.isEmpty()) {
            return;
        }
        String url;
        if (URLUtil.isValidUrl(text) && !URLUtil.isJavaScriptUrl(text)) {
            url = text;
        } else if (!text.contains(" ") && text.contains(".")) {
            url = "http://" + text;
        } else {
            url = "https://www.google.com/search?q=" + Uri.encode(text);
        }
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab == null) {
            // With no tab open, the link opens in a new one.
            mPresenter.newTab(url, false, null, -1, null);
        } else {
            tab.loadUrl(url);
        }
        // Dropping focus lets updateUrl write to the bar again, since it skips while the bar has
        // focus.
        mSearch.clearFocus();
    }

    // region tabs
    public LightningView createTab(String url, boolean incognito, DownloadInfo downloadInfo, int openerTabId, Bundle state) {
        // Every tab gets this screen as its UI and web client, plus the injected ad block and
        // proxy helpers.
        return new LightningView(this, url, incognito, downloadInfo, openerTabId, state, mPresenter, mAdBlock, mProxyUtils, this);
    }

    public void setTabView(LightningView tab) {
        WebView view = tab.getWebView();
        // Already shown: nothing to do.
        if (view.getParent() == mBrowserFrame) {
            return;
        }
        removeTabView();
        // A view can have only one parent, so it is taken from any other parent first; addView
        // would throw otherwise.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mBrowserFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.requestFocus();
        // Shows the tab's link in the address bar, unless the user is typing there.
        updateUrl(tab.getUrl(), true);
    }

    /**
     * The open tabs, the current one marked; the tab picked is shown.
     */
    private void showTabs() {
        List<LightningView> tabs = mTabsManager.getAllTabs();
        CharSequence[] items = new CharSequence[tabs.size()];
        for (int i = 0; i < items.length; i++) {
            LightningView tab = tabs.get(i);
            // Rows are numbered from 1, but the 0-based index of the picked row goes to
            // tabChanged, so row n + 1 selects list position n.
            items[i] = new BrowserTabGrabberInfo(i + 1, tab, tab == mTabsManager.getCurrentTab(), false, tab.getTitle(), tab.getUrl()).getText(this);
        }
        new MaterialDialog.Builder(this).title(R.string.tabs).items(items)
                .itemsCallback((dialog, view, which, text) -> mPresenter.tabChanged(which)).show();
    }

    public void removeTabView() {
        mBrowserFrame.removeAllViews();
    }

    public void updateTabNumber(int number) {
        mTabCount.setText(String.valueOf(number));
    }

    public void onTabClosed(LightningView tab, int position) {
        // Removed only when it is the view shown, so closing a background tab leaves the page on
        // screen.
        if (tab.getWebView().getParent() == mBrowserFrame) {
            mBrowserFrame.removeView(tab.getWebView());
        }
    }

    public void closeBrowser() {
        finish();
    }

    @Override
    public TabsManager getTabModel() {
        return mTabsManager;
    }

    @Override
    public LightningView getTabById(int tabId) {
        return mTabsManager.getTabById(tabId);
    }
    // endregion

    // region UIController
    @Override
    public void updateUrl(String url, boolean shortUrl) {
        // Skipped while the user is typing so their text is not replaced; mSearch is null before
        // onCreate looks it up.
        if (mSearch == null || mSearch.hasFocus()) {
            return;
        }
        // Null links and about: pages show an empty bar.
        mSearch.setText(url == null || url.startsWith("about:") ? "" : url);
    }

    @Override
    public void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        // Hidden at 100, visible for any lower value.
        mProgressBar.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void updateHistory(String title, String url) {
        LightningView tab = mTabsManager.getCurrentTab();
        // Incognito, empty and about: pages never reach history.
        if (isIncognito() || TextUtils.isEmpty(url) || url.startsWith("about:")) {
            return;
        }
        // With no current tab, the entry gets tab id -1, no desktop mode and order 0.
        TaskExecutor.getInstance().addToHistory(this, tab != null ? tab.getId() : -1, url, title,
                tab != null && tab.isDesktopMode(null, false), tab != null ? tab.getOrderId() : 0);
    }

    @Override
    public void tabChanged(LightningView tab, boolean scrollToTab) {
        // Only the current tab's title goes to the window title; changes in other tabs are
        // ignored.
        if (tab == mTabsManager.getCurrentTab()) {
            setTitle(tab.getTitle());
        }
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        onShowCustomView(view, callback, getRequestedOrientation());
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, int requestedOrientation) {
        // Only one full-screen view at a time: a second one is refused at once by telling its
        // callback it was hidden.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        // Saved before the switch so onHideCustomView can restore it.
        mOriginalOrientation = getRequestedOrientation();
        setRequestedOrientation(requestedOrientation);
        ((ViewGroup) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        // Nothing is shown, so there is nothing to remove and no orientation to restore.
        if (mCustomView == null) {
            return;
        }
        ((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
        mCustomView = null;
        setRequestedOrientation(mOriginalOrientation);
        if (mCustomViewCallback != null) {
            try {
                // The view is already removed, so an exception from the page's callback is
                // ignored.
                mCustomViewCallback.onCustomViewHidden();
            } catch (Throwable ignored) {
            }
            mCustomViewCallback = null;
        }
    }

    /**
     * A page opens a window: a new tab after the parent takes the window's web view, and the
     * parent closes when asked.
     */
    @Override
    public void onCreateWindow(LightningView parent, String parentUrl, Message resultMsg, boolean closeParent, boolean background) {
        // Without the message there is no way to hand over a web view, so no tab is made.
        if (resultMsg == null) {
            return;
        }
        LightningView tab = mPresenter.newTab(null, background, null, parent != null ? parent.getId() : -1, null);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        // The new web view is set on the transport before sendToTarget, which completes the page's
        // window request.
        transport.setWebView(tab.getWebView());
        resultMsg.sendToTarget();
        if (closeParent && parent != null) {
            // The parent closes only after the new tab has taken over the window.
            mPresenter.deleteTab(parent);
        }
    }

    @Override
    public void onCloseWindow(LightningView tab) {
        mPresenter.deleteTab(tab);
    }

    @Override
    public void showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        if (mFilePathCallback != null) {
            // An earlier request still open is answered with null so that page is not left
            // waiting.
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        // Without parameters, any file type is offered.
        Intent intent = params != null ? params.createIntent() : new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        startChooser(intent.addCategory(Intent.CATEGORY_OPENABLE));
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        startChooser(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
    }

    private void startChooser(Intent intent) {
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_file)), REQUEST_FILE_CHOOSER);
        } catch (Throwable th) {
            // When no chooser can start, it is handled as a cancel so the waiting page gets null.
            onActivityResult(REQUEST_FILE_CHOOSER, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Cancelled or empty results give null; a Uri[] request then gets null, not an empty
        // array.
        Uri result = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
            mFilePathCallback = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission manager sees the result first; super handles only results it did not
        // claim.
        if (!common.PermissionManager.getInstance().notifyPermissionsChange(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void showSnackView(String message, String action, Runnable onAction, boolean indefinite, int duration) {
        // Shown as a toast, long when indefinite or when duration is over 2000.
        Toast.makeText(this, message, indefinite || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public TaskHost getLoadingOverlaySubject() {
        // This screen is its own loading overlay host.
        return this;
    }
    // endregion

    // region WClient: what the tabs' pages load, kept as the tab's captured links
    @Override
    public void onDownloadStart(int tabId, String url) {
        // Each WClient callback looks the tab up by id and does nothing once the tab has closed.
        LightningView tab = getTabById(tabId);
        if (tab != null) {
            // A started download marks its link done in the tab's captured links.
            tab.getCapturedUrl().markDownloadLinkComplete(url);
        }
    }

    @Override
    public void onLoadResource(WebView view, int tabId, String url, String method, String pageUrl, String userAgent, int type, Map<String, String> headers) {
        LightningView tab = getTabById(tabId);
        if (tab != null) {
            tab.getCapturedUrl().addResource(url);
        }
    }

    @Override
    public void onPageLoadStart(WebView view, String url, int tabId, boolean reload) {
        LightningView tab = getTabById(tabId);
        // A new page clears the captured links and records the page link; a reload keeps what was
        // captured.
        if (tab != null && !reload) {
            tab.getCapturedUrl().clear();
            tab.getCapturedUrl().setPageUrl(url);
        }
    }

    @Override
    public void onPotentialM3u8AesKey(int tabId, String keyUrl, String playlistUrl, String referer, String cookies) {
        LightningView tab = getTabById(tabId);
        if (tab != null) {
            // Of the key callback's values, only the key link and the referer reach the captured
            // links.
            tab.getCapturedUrl().addPotentialM3u8Key(keyUrl, referer);
        }
    }

    @Override
    public void onResourcesNotFetched(int tabId, Set<String> resources, boolean complete) {
        LightningView tab = getTabById(tabId);
        // Skipped links are recorded only once the report is complete; partial reports add
        // nothing.
        if (tab != null && complete) {
            for (String url : resources) {
                tab.getCapturedUrl().addSkippedUrl(url);
            }
        }
    }

    @Override
    public void onResponse(int tabId, String url, int statusCode, String contentType, String contentDisposition, String fileName,
                           String referer, String userAgent, String cookies, long contentLength, boolean resumable, String pageUrl,
                           String pageTitle, List<DownloadTask3> tasks, String mimeType, boolean isStream, String method, int width,
                           int height, int duration, String quality, boolean audioOnly, String postData, String extra) {
        LightningView tab = getTabById(tabId);
        // Of all the response details only the link is kept, and an empty link is ignored.
        if (tab != null && !TextUtils.isEmpty(url)) {
            tab.getCapturedUrl().addResource(url);
        }
    }
    // endregion

    /**
     * A download from the tab was added: its link leaves the tab's captured links.
     */
    public void removeCapturedUrl(String url, LightningView tab) {
        // Null tab or empty link: nothing to remove.
        if (tab != null && !TextUtils.isEmpty(url)) {
            tab.getCapturedUrl().removeDownloadLink(url);
        }
    }

    /**
     * Tells the download list that downloadInfo was added or changed.
     */
    public void sendBroadCast(DownloadInfo downloadInfo) {
        try {
            Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.plus:action_download_broad_cast");
            // The extra carries downloadInfo.copy(true), not the object itself.
            intent.putExtra("extra_download_info", downloadInfo.copy(true));
            sendBroadcast(intent);
        } catch (Throwable th) {
            //
        }
    }

    // region menu and life cycle
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids runMenuAction does not know fall through to the platform handling.
        return runMenuAction(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * What a browser menu item (or the shortcut strip's item for it) does; false for an id that
     * is none of them.
     */
    private boolean runMenuAction(int id) {
        // Fetched once; every branch that needs a tab checks it for null and does nothing without
        // one.
        LightningView tab = mTabsManager.getCurrentTab();
        if (id == R.id.action_new_tab) {
            // The new blank tab opens with the current tab as its opener.
            mPresenter.newTab("about:blank", false, null, tab != null ? tab.getId() : -1, null);
        } else if (id == R.id.action_close_tab) {
            if (tab != null) {
                mPresenter.deleteTab(tab);
            }
        } else if (id == R.id.action_reload) {
            if (tab != null) {
                tab.reload();
            }
        } else if (id == R.id.action_forward) {
            if (tab != null && tab.canGoForward()) {
                tab.goForward();
            }
        } else if (id == R.id.action_history) {
            startActivity(new Intent(this, BrowserHistoryActivity.class));
        } else if (id == R.id.action_page_resources) {
            if (tab != null) {
                // The resources pass through DataHolder under a random key; the tab id lets the
                // list screen ask mRefreshResources for a fresh copy later.
                String uuid = DataHolder.getInstance().save(java.util.UUID.randomUUID().toString(), tab.getResources());
                startActivity(new Intent(this, PageResourceListActivity.class)
                        .putExtra("extra_url", tab.getUrl())
                        .putExtra("extra_data_holder_uuid", uuid)
                        .putExtra("extra_tab_id", tab.getId())
                        .putExtra("extra_incognito", isIncognito())
                        .putExtra("extra_useragent", tab.getUserAgent()));
            }
        } else if (id == R.id.action_view_page_source) {
            if (tab != null) {
                // Read here on the UI thread; the background lambda uses only these copies.
                String url = tab.getUrl(), title = tab.getTitle(), userAgent = tab.getUserAgent();
                TaskExecutor.getInstance().execute(() -> {
                    // Fetched off the UI thread with a 30000 timeout argument; the result comes
                    // back through runOnUiThread before startActivity.
                    String html = DbUtils2.fetchHtml(url, null, null, false, 30000, userAgent, null, null, null, null, null, false, null);
                    runOnUiThread(() -> {
                        // Title and HTML are handed over through DataHolder under fixed keys
                        // rather than in the intent.
                        DataHolder.getInstance().save("extra_title", title);
                        DataHolder.getInstance().save("extra_html", html);
                        startActivity(new Intent(this, TextViewerActivity.class));
                    });
                });
            }
        } else if (id == R.id.action_grabber) {
            if (tab != null) {
                List<StringPair> pages = new ArrayList<>();
                // The grabber gets a one-page list: the current link, with no second value.
                pages.add(new StringPair(tab.getUrl(), null));
                String uuid = DataHolder.getInstance().save(java.util.UUID.randomUUID().toString(), pages);
                startActivity(new Intent(this, GrabberActivity.class)
                        .putExtra("extra_download_info_uuid", uuid)
                        .putExtra("ua", tab.getUserAgent()));
            }
        } else if (id == R.id.action_tab_settings) {
            if (tab != null) {
                showTabSettings(tab);
            }
        } else {
            // Unknown id: false lets onOptionsItemSelected try super.
            return false;
        }
        return true;
    }

    /**
     * The tab's own settings, filled from the tab: desktop mode, user agent (empty keeps the
     * tab's), request headers ("Name: value" a line), text encoding, text zoom, font sizes,
     * JavaScript, images, third-party cookies, pages opening windows and form data; OK applies
     * them to the tab through SettingsClickListener.
     */
    private void showTabSettings(LightningView tab) {
        View view = getLayoutInflater().inflate(R.layout.dialog_tab_settings, null, false);
        WebSettings settings = tab.getWebView().getSettings();
        CheckBox desktopMode = view.findViewById(R.id.desktop_mode);
        // Every field starts from the tab's current state, so OK with no edits keeps that state.
        desktopMode.setChecked(tab.isDesktopMode(null, false));
        EditText userAgent = view.findViewById(R.id.user_agent);
        EditText headersText = view.findViewById(R.id.request_headers);
        // This same list goes to SettingsClickListener, so edits in the text field are what OK
        // applies.
        List<StringPair> headers = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> header : tab.getRequestHeaders().entrySet()) {
            headers.add(new StringPair(header.getKey(), header.getValue()));
            lines.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
        }
        // One "Name: value" line per header, trimmed so there is no trailing newline.
        headersText.setText(lines.toString().trim());
        headersText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Rebuilt from the whole text on every edit. A line needs a colon after at least
                // one character: "Accept: text/html" gives (Accept, text/html), while ":x" and
                // "plain" are dropped.
                headers.clear();
                for (String line : text.toString().split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.add(new StringPair(line.substring(0, colon).trim(), line.substring(colon + 1).trim()));
                    }
                }
            }
        });
        MaterialEditText encoding = view.findViewById(R.id.text_encoding);
        encoding.setText(settings.getDefaultTextEncodingName());
        // Text zoom starts at 50 in steps of 10; both font sizes start at 1 in steps of 1.
        SeekBar textZoom = seekBar(view, R.id.text_zoom, R.id.text_zoom_text, R.string.text_zoom_x, 50, 10, settings.getTextZoom());
        SeekBar minimumFontSize = seekBar(view, R.id.minimum_font_size, R.id.minimum_font_size_text, R.string.minimum_font_size_x, 1, 1, settings.getMinimumFontSize());
        SeekBar defaultFontSize = seekBar(view, R.id.default_font_size, R.id.default_font_size_text, R.string.default_font_size_x, 1, 1, settings.getDefaultFontSize());
        CheckBox javascript = view.findViewById(R.id.javascript);
        javascript.setChecked(settings.getJavaScriptEnabled());
        CheckBox images = view.findViewById(R.id.load_images);
        images.setChecked(settings.getLoadsImagesAutomatically());
        CheckBox cookies = view.findViewById(R.id.third_party_cookies);
        cookies.setChecked(android.webkit.CookieManager.getInstance().acceptThirdPartyCookies(tab.getWebView()));
        CheckBox popups = view.findViewById(R.id.popups);
        popups.setChecked(settings.getJavaScriptCanOpenWindowsAutomatically());
        CheckBox formData = view.findViewById(R.id.save_form_data);
        formData.setChecked(settings.getSaveFormData());
        // The field starts empty; the hint shows the tab's current agent, which an empty field
        // keeps.
        userAgent.setHint(TextUtils.concat(getString(R.string.user_agent_hint), "\n", settings.getUserAgentString()));
        new MaterialDialog.Builder(this).title(R.string.tab_settings).customView(view, false)
                .positiveText(R.string.action_ok).negativeText(R.string.action_cancel)
                .onPositive(new SettingsClickListener(this, null, tab, desktopMode, userAgent, headers, encoding,
                        textZoom, minimumFontSize, defaultFontSize, javascript, images, cookies, popups, formData))
                .show();
    }

    /**
     * A seek bar of the tab settings whose value is first + progress * step, shown in its label.
     */
    private SeekBar seekBar(View view, int id, int labelId, int label, int first, int step, int value) {
        SeekBar bar = view.findViewById(id);
        TextView text = view.findViewById(labelId);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the real value, not the raw progress.
                text.setText(getString(label, String.valueOf(first + progress * step)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Integer division: text zoom 125 gives (125 - 50) / 10 = 7, shown as 120; font size 16
        // gives progress 15. A value below first gives a negative progress, which the bar clamps
        // to 0.
        bar.setProgress((value - first) / step);
        // Set here because setProgress does not call the listener when the progress stays
        // unchanged, as at 0.
        text.setText(getString(label, String.valueOf(first + bar.getProgress() * step)));
        return bar;
    }

    // region shortcut menu strip and the Back button's settings
    /**
     * The shortcut menu strip, when it is enabled and holds items: the saved items (labelled when
     * labels are on) beside the page on the saved side, laid out by the saved gravity.
     */
    private void setupMenuStrip() {
        ShortcutMenuStrip strip = Utils.getShortcutMenuStrip();
        if (strip.getMenuItems().isEmpty()) {
            // Items load only while the strip's list is empty; later calls reuse it.
            strip.loadMenuItems(getApplicationContext(), mBookmarkManager);
        }
        // Marks the strip as current for this screen; onResume rebuilds only when isRefresh
        // reports a change.
        strip.setRefresh(this, false);
        // A disabled or empty strip is hidden and left without an adapter.
        if (!strip.isEnabled() || !strip.hasMenu()) {
            mMenuStrip.setVisibility(View.GONE);
            mMenuStrip.setAdapter(null);
            return;
        }
        boolean horizontal = strip.isHorizontal();
        List<MenuStripItem> items = new ArrayList<>();
        for (DownloadType item : strip.getMenuItemsCopy(isIncognito())) {
            // With labels on, an item with no title gets its display name.
            if (strip.isEnableLabel() && TextUtils.isEmpty(item.getTitle())) {
                item.setTitle(item.getName(this).toString());
            }
            items.add(item);
        }
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this, horizontal ? FlexDirection.ROW : FlexDirection.COLUMN, FlexWrap.NOWRAP);
        int gravity = strip.getGravity();
        // CENTER centres, RIGHT or BOTTOM packs to the end, and any other gravity packs to the
        // start.
        layoutManager.setJustifyContent(gravity == ShortcutMenuStrip.CENTER ? JustifyContent.CENTER
                : gravity == ShortcutMenuStrip.RIGHT || gravity == ShortcutMenuStrip.BOTTOM ? JustifyContent.FLEX_END : JustifyContent.FLEX_START);
        mMenuStrip.setLayoutManager(layoutManager);
        mMenuStrip.setAdapter(new ShortcutMenuStripAdapter(isIncognito(), mMenuStrip, items, this, horizontal, color(strip.getIconColor()),
                color(strip.getTextColor()), DbUtils2.isDarkTheme(this), strip.isEnableLabel(), gravity, strip.getMinItemHeightOrWidthPixel()));
        // With no saved colour, the layout's own background stays.
        if (!TextUtils.isEmpty(strip.getBackGroundColor())) {
            mMenuStrip.setBackgroundColor(color(strip.getBackGroundColor()));
        }
        LinearLayout body = findViewById(R.id.browser_body);
        // A horizontal strip sits above or below the page, so the body stacks vertically; a
        // vertical strip sits beside the page.
        body.setOrientation(horizontal ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Removed before being added back at its position, since adding a view that still has a
        // parent throws.
        body.removeView(mMenuStrip);
        int thickness = strip.getThicknessResolved(getResources());
        // LEFT or TOP puts the strip first (index 0), any other position puts it after the page
        // (index 1); thickness sets its height or width.
        body.addView(mMenuStrip, strip.getPosition() == ShortcutMenuStrip.LEFT || strip.getPosition() == ShortcutMenuStrip.TOP ? 0 : 1,
                horizontal ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness)
                        : new LinearLayout.LayoutParams(thickness, ViewGroup.LayoutParams.MATCH_PARENT));
        // Weight 1 with zero size along the stacking axis lets the page fill whatever the strip
        // leaves.
        mBrowserFrame.setLayoutParams(horizontal ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mMenuStrip.setVisibility(View.VISIBLE);
    }

    private static int color(String color) {
        try {
            // Empty or unparseable colours give 0, which is fully transparent.
            return TextUtils.isEmpty(color) ? 0 : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /**
     * A strip item runs the browser's own code for its action. Items whose action the project
     * holds no code for do nothing: dark mode, scanning a QR code, logging in through another
     * browser, printing, saving a page, saved pages, page sources in another app, adding to the
     * home screen, bookmarks and adding bookmarks, the settings search, the search engine, the
     * home page, hand mode, the URL editor, hiding the status bar, full screen, reading aloud,
     * exiting the app with its tabs remembered, loading lazy tabs, saving incognito tabs, the
     * download folder, downloading from the clipboard, opening in an app, batch downloads and
     * web page shortcuts.
     */
    @Override
    public void onClick(ShortcutMenuStripAdapter menuStrip, int id, a type) {
        LightningView tab = mTabsManager.getCurrentTab();
        switch (type.getAction()) {
            case ShortcutMenuStrip.Action.MENU_STRIP_SETTING:
                startActivity(new Intent(this, ShortcutMenuStripSettingsActivity.class));
                break;
            case ShortcutMenuStrip.Action.NEW_TAB:
                runMenuAction(R.id.action_new_tab);
                break;
            case ShortcutMenuStrip.Action.SWITCH_TAB:
                // Opens the other browser screen; REORDER_TO_FRONT brings an open one forward.
                startActivity(new Intent(this, isIncognito() ? MainActivity.class : IncognitoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_called_from_within_app", true));
                break;
            case ShortcutMenuStrip.Action.RETURN_IDM:
                returnToDownloadManager();
                break;
            case ShortcutMenuStrip.Action.CLOSE_ALL_TABS:
                closeAllTabs();
                break;
            case ShortcutMenuStrip.Action.CLOSE_CURRENT_TAB:
                runMenuAction(R.id.action_close_tab);
                break;
            case ShortcutMenuStrip.Action.CLOSE_OTHER_TABS:
                closeOtherTabs(tab);
                break;
            case ShortcutMenuStrip.Action.EXIT_BROWSER:
                // Closes every tab through the presenter; nothing else happens here.
                mPresenter.closeAllTabs();
                break;
            case ShortcutMenuStrip.Action.REMEMBER_TABS_EXIT_BROWSER:
                // Keeps the tabs and the activity, and only sends the task to the back.
                moveTaskToBack(true);
                break;
            case ShortcutMenuStrip.Action.EXIT_APP:
                mPresenter.closeAllTabs();
                startActivity(new Intent(this, ExitAppUiAndDownloadService.class));
                break;
            case ShortcutMenuStrip.Action.CLONE_TAB:
                if (tab != null) {
                    // The clone opens as a child of the tab and copies its desktop mode.
                    mPresenter.newTab(tab.getUrl(), false, null, tab.getId(), null).setDesktopMode(tab.isDesktopMode(null, false));
                }
                break;
            case ShortcutMenuStrip.Action.GRABBER:
                runMenuAction(R.id.action_grabber);
                break;
            case ShortcutMenuStrip.Action.HISTORY:
                runMenuAction(R.id.action_history);
                break;
            case ShortcutMenuStrip.Action.OPEN_URLS_FROM_CLIPBOARD:
                // Reuses handleIntent with only the clipboard flag; it is not a first start, so a
                // clipboard with no link opens no tab.
                handleIntent(new Intent().putExtra("extra_url_list_from_clipboard", true), false);
                break;
            case ShortcutMenuStrip.Action.CLEAR_BROWSING_DATA:
                startActivity(new Intent(this, BrowserHistoryActivity.class).putExtra("extra_clear_browsing_data", true));
                break;
            case ShortcutMenuStrip.Action.VIEW_PAGE_SOURCE:
                runMenuAction(R.id.action_view_page_source);
                break;
            case ShortcutMenuStrip.Action.FIND_IN_PAGE:
                if (tab != null) {
                    // The typed text is searched in the current tab's page.
                    new MaterialDialog.Builder(this).title(R.string.action_find).input(getString(R.string.action_find), null,
                            (dialog, input) -> tab.getWebView().findAllAsync(input.toString())).positiveText(R.string.action_find).show();
                }
                break;
            case ShortcutMenuStrip.Action.COPY_LINK:
                if (tab != null) {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(tab.getTitle(), tab.getUrl()));
                }
                break;
            case ShortcutMenuStrip.Action.SHARE_LINK:
                if (tab != null) {
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, tab.getTitle()).putExtra(Intent.EXTRA_TEXT, tab.getUrl()), getString(R.string.share_link)));
                }
                break;
            case ShortcutMenuStrip.Action.READER_MODE:
                if (tab != null) {
                    startActivity(new Intent(this, ReadingActivity.class).putExtra("ReadingUrl", tab.getUrl()));
                }
                break;
            case ShortcutMenuStrip.Action.HOSTS_MANAGEMENT:
                startActivity(new Intent(this, AdblockerSourceManagementActivity.class));
                break;
            case ShortcutMenuStrip.Action.SITE_SETTINGS:
                startActivity(new Intent(this, WebsiteSettingsListActivity.class));
                break;
            case ShortcutMenuStrip.Action.SITE_SETTINGS_WEBSITE:
            case ShortcutMenuStrip.Action.POPUP_HANDLING:
                // Only pages with a host, so about: pages and empty links open nothing.
                if (tab != null && !TextUtils.isEmpty(Uri.parse(tab.getUrl()).getHost())) {
                    Intent intent = new Intent(this, WebSiteSettingsActivity.class).putExtra("extra_domain", Uri.parse(tab.getUrl()).getHost());
                    if (type.getAction() == ShortcutMenuStrip.Action.POPUP_HANDLING) {
                        intent.putExtra("ext_highlight_keys", new int[]{8});
                    }
                    startActivity(intent);
                }
                break;
            case ShortcutMenuStrip.Action.SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case ShortcutMenuStrip.Action.TEXT_SIZE:
                // Opens the tab settings dialog, which holds the zoom and font size bars.
                runMenuAction(R.id.action_tab_settings);
                break;
            case ShortcutMenuStrip.Action.DRM_PROTECTED_PLAY:
                LightningDialogBuilder.openDrmProtectionHandlePicker(this);
                break;
            case ShortcutMenuStrip.Action.GO_BACK:
                if (tab != null && tab.canGoBack()) {
                    tab.goBack();
                }
                break;
            case ShortcutMenuStrip.Action.GO_FORWARD:
                runMenuAction(R.id.action_forward);
                break;
            case ShortcutMenuStrip.Action.REFRESH_PAGE:
                runMenuAction(R.id.action_reload);
                break;
            case ShortcutMenuStrip.Action.BOOKMARKLET:
                for (BookMarkItem bookmark : mBookmarkManager.getAllJavascriptBookmarks(this, false)) {
                    // Loads every bookmarklet whose uuid matches this strip item; with no tab,
                    // nothing loads.
                    if (tab != null && TextUtils.equals(bookmark.getUuid(), type.getUuid())) {
                        tab.loadUrl(bookmark.getUrl());
                    }
                }
                break;
            case ShortcutMenuStrip.Action.IDM_SETTINGS:
                startActivity(new Intent(this, IDMSettingsActivity.class));
                break;
            case ShortcutMenuStrip.Action.TOGGLE_DESKTOP_MODE:
                if (tab != null) {
                    tab.setDesktopMode(!tab.isDesktopMode(null, false));
                    // Reloaded so the page is fetched again in the new mode.
                    tab.reload();
                }
                break;
            case ShortcutMenuStrip.Action.SWITCH_TO_PREVIOUS_TAB:
            case ShortcutMenuStrip.Action.SWITCH_TO_NEXT_TAB:
                if (mTabsManager.size() > 1) {
                    int step = type.getAction() == ShortcutMenuStrip.Action.SWITCH_TO_NEXT_TAB ? 1 : -1;
                    // Wraps around: with 3 tabs and the first current, previous gives (0 - 1 + 3)
                    // % 3 = 2, the last; next from 2 gives 0. With one tab, nothing happens.
                    mPresenter.tabChanged((mTabsManager.indexOfCurrentTab() + step + mTabsManager.size()) % mTabsManager.size());
                }
                break;
            case ShortcutMenuStrip.Action.URL_BACK_STACK:
                showUrlStack(-1);
                break;
            case ShortcutMenuStrip.Action.URL_FORWARD_STACK:
                showUrlStack(1);
                break;
            case ShortcutMenuStrip.Action.URL_FULL_STACK:
                showUrlStack(0);
                break;
            case ShortcutMenuStrip.Action.OPEN_TAB_DRAWER:
                showTabs();
                break;
            case ShortcutMenuStrip.Action.VIEW_PAGE_RESOURCES:
                runMenuAction(R.id.action_page_resources);
                break;
            case ShortcutMenuStrip.Action.RELOAD_ALL_TABS:
                reloadAllTabs();
                break;
            case ShortcutMenuStrip.Action.OPEN_LAST_CLOSED_TAB:
                mPresenter.reopenLastClosedTab();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(ShortcutMenuStripAdapter menuStripAdapter, View view, int id, a type) {
        // Long presses on strip items are not consumed here.
        return false;
    }

    /**
     * The pages of the tab's history: before the current one (direction -1), after it (1) or all
     * of them (0), the current one marked; the page picked is opened.
     */
    private void showUrlStack(int direction) {
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab == null) {
            return;
        }
        // The list is a copy, so the indexes below stay fixed even if the tab navigates meanwhile.
        WebBackForwardList history = tab.getWebView().copyBackForwardList();
        int current = history.getCurrentIndex();
        // Example with 5 entries and current 2: back shows 0..1, forward 3..4, and full 0..4 with
        // 2 marked.
        int first = direction > 0 ? current + 1 : 0;
        int last = direction < 0 ? current - 1 : history.getSize() - 1;
        List<CharSequence> rows = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            rows.add(new EWebHistoryItem(history.getItemAtIndex(i), i == current).getText(i));
        }
        // No page in the range, as with forward at the newest page: no dialog.
        if (rows.isEmpty()) {
            return;
        }
        new MaterialDialog.Builder(this).title(direction < 0 ? R.string.url_back_stack : direction > 0 ? R.string.url_forward_stack : R.string.url_stack)
                .items(rows).itemsCallback((dialog, view, which, text) -> tab.getWebView().goBackOrForward(first + which - current)).show();
    }

    private void closeOtherTabs(LightningView keep) {
        // A null keep closes all tabs.
        for (LightningView tab : mTabsManager.getAllTabs()) {
            if (tab != keep) {
                mPresenter.deleteTab(tab);
            }
        }
    }

    /**
     * Closes every tab but leaves the browser open on a new empty one.
     */
    private void closeAllTabs() {
        // The new tab is made first, so the others close while the browser still has a tab.
        closeOtherTabs(mPresenter.newTab("about:blank", false, null, -1, null));
    }

    private void reloadAllTabs() {
        for (LightningView tab : mTabsManager.getAllTabs()) {
            tab.reload();
        }
    }

    private void returnToDownloadManager() {
        // REORDER_TO_FRONT brings an existing instance of the main screen forward instead of
        // stacking a new one.
        startActivity(new Intent(this, DownloadHelper.getMainClass(this, true)).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * A long press of Back is watched for only when its setting has an action.
     */
    @Override
    public boolean isBackButtonLongPressRequired() {
        return DbUtils2.getPreferences(this).isBackButtonLongPress();
    }

    /**
     * The action chosen for a long press of Back: 1 close the tab, 2 the other tabs, 3 all tabs,
     * 4 all tabs and the browser, 5 leave the browser keeping its tabs, 6 the tab's history to
     * pick a page from, 7 the download manager, 8 reload every tab (9, lazy tabs, has none to
     * load: tabs load when they open).
     */
    @Override
    public void onBackLongPressed() {
        LightningView tab = mTabsManager.getCurrentTab();
        // Any value outside 1 to 8 does nothing.
        switch (DbUtils2.getPreferences(this).getBackButtonLongPress()) {
            case 1:
                runMenuAction(R.id.action_close_tab);
                break;
            case 2:
                closeOtherTabs(tab);
                break;
            case 3:
                closeAllTabs();
                break;
            case 4:
                mPresenter.closeAllTabs();
                break;
            case 5:
                moveTaskToBack(true);
                break;
            case 6:
                showUrlStack(0);
                break;
            case 7:
                returnToDownloadManager();
                break;
            case 8:
                reloadAllTabs();
                break;
            default:
                break;
        }
    }
    // endregion

    @Override
    public void onBackPressed() {
        // Back first leaves full screen, then goes back in the tab's history, and only then runs
        // the chosen action.
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
            return;
        }
        // With no page to go back to, the action chosen for Back: 1 close the tab (the last one
        // closes the browser), 2 close all tabs and the browser, 3 leave the browser keeping its
        // tabs, 4 return to the download manager, 0 nothing.
        switch (DbUtils2.getPreferences(this).getBackButtonPress()) {
            case 1:
                if (tab != null) {
                    mPresenter.deleteTab(tab);
                } else {
                    // With no tab, Back falls to the default handling.
                    super.onBackPressed();
                }
                break;
            case 2:
                mPresenter.closeAllTabs();
                break;
            case 3:
                moveTaskToBack(true);
                break;
            case 4:
                returnToDownloadManager();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recorded on every resume, so it names the browser last brought to front.
        currentBrowserClass = getClass();
        // Rebuilt only when the strip settings changed since setRefresh last marked them.
        if (Utils.getShortcutMenuStrip().isRefresh(this)) {
            setupMenuStrip();
        }
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null) {
            // Only the current tab is resumed and paused; background tabs are left as they are.
            tab.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null) {
            tab.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only when this class is the one recorded, so another browser resumed later stays
        // recorded.
        if (currentBrowserClass == getClass()) {
            currentBrowserClass = null;
        }
        BrowserApp.getBus(this).unregister(this);
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mRefreshResources);
        openBrowsers.remove(getClass());
        // Tabs are shut down before the activity itself is torn down by super.
        mTabsManager.shutdown();
        super.onDestroy();
    }
    // endregion
}
