package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.browser.BrowserPresenter;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.controller.UIController;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.BrowserTabGrabberInfo;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.ProxyUtils;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.DbUtils2;
import app.download.DownloadTask3;
import app.download.MethodAnnotation;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.TaskExecutor;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;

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
public abstract class BrowserActivity extends MyAppCompatActivity implements UIController, WClient {

    private static final int REQUEST_FILE_CHOOSER = 1111;
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\b(?:https?|ftp)://[^\\s\"'<>]+");
    private static volatile Class<?> currentBrowserClass;
    private static final Set<Class<?>> openBrowsers = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public final TabsManager mTabsManager = new TabsManager();
    BrowserPresenter mPresenter;

    @Inject
    AdBlock mAdBlock;

    @Inject
    ProxyUtils mProxyUtils;

    private EditText mSearch;
    private ProgressBar mProgressBar;
    private FrameLayout mBrowserFrame;
    private TextView mTabCount;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;

    /**
     * The page resources screen's refresh: the tab it shows answers with its current resources
     * under the holder id the screen passed.
     */
    private final BroadcastReceiver mRefreshResources = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LightningView tab = getTabById(intent.getIntExtra("extra_tab_id", -1));
            if (tab != null) {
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
        if (lightningView == null) {
            materialDialog.dismiss();
            return;
        }
        lightningView.setDesktopMode(desktopMode.isChecked());
        WebSettings settings = lightningView.getWebView().getSettings();
        String agent = userAgent.getText().toString().trim();
        if (!agent.isEmpty()) {
            settings.setUserAgentString(agent);
        }
        Map<String, String> requestHeaders = lightningView.getRequestHeaders();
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
        settings.setTextZoom(50 + textZoom.getProgress() * 10);
        settings.setMinimumFontSize(1 + minimumFontSize.getProgress());
        settings.setDefaultFontSize(1 + defaultFontSize.getProgress());
        settings.setJavaScriptEnabled(javascript.isChecked());
        settings.setLoadsImagesAutomatically(images.isChecked());
        android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(lightningView.getWebView(), cookies.isChecked());
        settings.setJavaScriptCanOpenWindowsAutomatically(popups.isChecked());
        settings.setSaveFormData(formData.isChecked());
        materialDialog.dismiss();
        if (dialog != null && dialog != materialDialog) {
            dialog.dismiss();
        }
        lightningView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mSearch = findViewById(R.id.browser_url);
        mProgressBar = findViewById(R.id.browser_progress);
        mBrowserFrame = findViewById(R.id.browser_content);
        mTabCount = findViewById(R.id.browser_tabs);
        mPresenter = new BrowserPresenter(this, isIncognito());
        mTabCount.setOnClickListener(v -> showTabs());
        mSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE
                    || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                searchTheWeb(mSearch.getText().toString());
                return true;
            }
            return false;
        });
        handleIntent(getIntent(), true);
        BrowserApp.getBus(this).register(this);
        openBrowsers.add(getClass());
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
                mPresenter.newTab(pair.getFirst(), event.isOpenInBackgroundTab(), null, current != null ? current.getId() : -1, null);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, false);
    }

    /**
     * A VIEW intent opens its link in a new tab, "extra_url_list_from_clipboard" every link in the
     * clipboard, "extra_open_new_tab" an empty tab; a first start with none of these opens one.
     */
    private void handleIntent(Intent intent, boolean first) {
        List<String> urls = new ArrayList<>();
        if (intent != null) {
            if (intent.getData() != null) {
                urls.add(intent.getDataString());
            } else if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                urls.addAll(findUrls(intent.getStringExtra(Intent.EXTRA_TEXT)));
            }
            if (intent.getBooleanExtra("extra_url_list_from_clipboard", false)) {
                urls.addAll(findUrls(getClipboardText()));
            }
        }
        if (urls.isEmpty() && (first && mTabsManager.size() == 0 || intent != null && intent.getBooleanExtra("extra_open_new_tab", false))) {
            urls.add("about:blank");
        }
        for (String url : urls) {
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
                text.append(clip.getItemAt(i).coerceToText(this)).append('\n');
            }
            return text.toString();
        } catch (Throwable th) {
            return "";
        }
    }

    static List<String> findUrls(String text) {
        List<String> urls = new ArrayList<>();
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
            mPresenter.newTab(url, false, null, -1, null);
        } else {
            tab.loadUrl(url);
        }
        mSearch.clearFocus();
    }

    // region tabs
    public LightningView createTab(String url, boolean incognito, DownloadInfo downloadInfo, int openerTabId, Bundle state) {
        return new LightningView(this, url, incognito, downloadInfo, openerTabId, state, mPresenter, mAdBlock, mProxyUtils, this);
    }

    public void setTabView(LightningView tab) {
        WebView view = tab.getWebView();
        if (view.getParent() == mBrowserFrame) {
            return;
        }
        removeTabView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mBrowserFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.requestFocus();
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
        if (mSearch == null || mSearch.hasFocus()) {
            return;
        }
        mSearch.setText(url == null || url.startsWith("about:") ? "" : url);
    }

    @Override
    public void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
        mProgressBar.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void updateHistory(String title, String url) {
        LightningView tab = mTabsManager.getCurrentTab();
        if (isIncognito() || TextUtils.isEmpty(url) || url.startsWith("about:")) {
            return;
        }
        TaskExecutor.getInstance().addToHistory(this, tab != null ? tab.getId() : -1, url, title,
                tab != null && tab.isDesktopMode(null, false), tab != null ? tab.getOrderId() : 0);
    }

    @Override
    public void tabChanged(LightningView tab, boolean scrollToTab) {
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
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        setRequestedOrientation(requestedOrientation);
        ((ViewGroup) getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ((ViewGroup) getWindow().getDecorView()).removeView(mCustomView);
        mCustomView = null;
        if (mCustomViewCallback != null) {
            try {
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
        if (resultMsg == null) {
            return;
        }
        LightningView tab = mPresenter.newTab(null, background, null, parent != null ? parent.getId() : -1, null);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tab.getWebView());
        resultMsg.sendToTarget();
        if (closeParent && parent != null) {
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
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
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
            onActivityResult(REQUEST_FILE_CHOOSER, Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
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
        if (!common.PermissionManager.getInstance().notifyPermissionsChange(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void showSnackView(String message, String action, Runnable onAction, boolean indefinite, int duration) {
        Toast.makeText(this, message, indefinite || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @Override
    public TaskHost getLoadingOverlaySubject() {
        return this;
    }
    // endregion

    // region WClient: what the tabs' pages load, kept as the tab's captured links
    @Override
    public void onDownloadStart(int tabId, String url) {
        LightningView tab = getTabById(tabId);
        if (tab != null) {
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
        if (tab != null && !reload) {
            tab.getCapturedUrl().clear();
            tab.getCapturedUrl().setPageUrl(url);
        }
    }

    @Override
    public void onPotentialM3u8AesKey(int tabId, String keyUrl, String playlistUrl, String referer, String cookies) {
        LightningView tab = getTabById(tabId);
        if (tab != null) {
            tab.getCapturedUrl().addPotentialM3u8Key(keyUrl, referer);
        }
    }

    @Override
    public void onResourcesNotFetched(int tabId, Set<String> resources, boolean complete) {
        LightningView tab = getTabById(tabId);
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
        if (tab != null && !TextUtils.isEmpty(url)) {
            tab.getCapturedUrl().addResource(url);
        }
    }
    // endregion

    /**
     * A download from the tab was added: its link leaves the tab's captured links.
     */
    public void removeCapturedUrl(String url, LightningView tab) {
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
            intent.putExtra("extra_download_info", downloadInfo.ۦۖ۬(true));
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
        LightningView tab = mTabsManager.getCurrentTab();
        int id = item.getItemId();
        if (id == R.id.action_new_tab) {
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
                String url = tab.getUrl(), title = tab.getTitle(), userAgent = tab.getUserAgent();
                TaskExecutor.getInstance().execute(() -> {
                    String html = DbUtils2.fetchHtml(url, null, null, false, 30000, userAgent, null, null, null, null, null, false, null);
                    runOnUiThread(() -> {
                        DataHolder.getInstance().save("extra_title", title);
                        DataHolder.getInstance().save("extra_html", html);
                        startActivity(new Intent(this, TextViewerActivity.class));
                    });
                });
            }
        } else if (id == R.id.action_grabber) {
            if (tab != null) {
                List<StringPair> pages = new ArrayList<>();
                pages.add(new StringPair(tab.getUrl(), null));
                String uuid = DataHolder.getInstance().save(java.util.UUID.randomUUID().toString(), pages);
                startActivity(new Intent(this, GrabberActivity.class)
                        .putExtra("extra_download_info_uuid", uuid)
                        .putExtra("ua", tab.getUserAgent()));
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null && tab.canGoBack()) {
            tab.goBack();
            return;
        }
        if (tab != null && mTabsManager.size() > 1) {
            mPresenter.deleteTab(tab);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        currentBrowserClass = getClass();
        LightningView tab = mTabsManager.getCurrentTab();
        if (tab != null) {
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
        if (currentBrowserClass == getClass()) {
            currentBrowserClass = null;
        }
        BrowserApp.getBus(this).unregister(this);
        unregisterReceiver(mRefreshResources);
        openBrowsers.remove(getClass());
        mTabsManager.shutdown();
        super.onDestroy();
    }
    // endregion
}
