package idm.internet.download.manager;

import acr.browser.lightning.activity.GrabberActivity;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.ProxyUtils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.google.android.material.tabs.TabLayout;
import com.google.android.vending.licensing.util.Base64;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.DialogCallback;
import app.download.DialogAction;
import app.download.DownloadItem2;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.StorageFile;
import app.download.SettingsMigrationHelper;
import app.download.BrowserSettings;
import app.download.RatingDialog;

import idm.clone.internet.download.manager.pro.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerException;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import org.xml.sax.SAXException;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener,
        MegaFolderDialog.FilesLoadedListener {

    public MaterialEditText inputEditText;
    public MaterialProgressBar progressBar;
    public FloatingActionsMenu fabMenu;
    public String query;
    public MaterialEditText secondaryEditText;
    public FloatingActionButton fabButton;
    public TabLayout tabLayout;
    public DownloadAdapter downloadAdapter;
    public DownloadServiceConnection serviceConnection;
    public androidx.appcompat.app.a actionBar;
    public DrawerLayout drawerLayout;
    public ExecutorService backgroundExecutor;
    public NavigationAdapter navigationAdapter;
    @Inject
    public ProxyUtils proxyUtils;
    public StateHolder stateHolder;
    public ETextView statusText;
    /**
     * Concurrent maps, since both are reachable through static accessors alongside the executors
     * below.
     */
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfoMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairMap = new ConcurrentHashMap<>();
    /**
     * -1 means no item is selected.
     */
    public int selectedPosition = -1;
    public volatile int sortOrder = R.id.date_desc;

    public final AtomicBoolean isLoading = new AtomicBoolean(false);
    public boolean pendingReload = false;
    /**
     * Each of these runs its tasks one at a time in submission order, so work on one executor
     * never overlaps.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService fileExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    public boolean importing = false;

    public final UpdateReceiver updateReceiver = new UpdateReceiver(null);
    public boolean exitPending = false;
    public final AtomicBoolean grabbing = new AtomicBoolean(false);
    public final AtomicBoolean refreshRunning = new AtomicBoolean(false);

    /**
     * Static forwarders that let helper classes holding an activity reference reach its members
     * and methods.
     */
    public static void callOnDownloadUpdated(MainActivity activity, DownloadInfo info) {
        activity.onDownloadUpdated(info);
    }

    public static void callRefreshList(MainActivity activity) {
        activity.refreshList();
    }

    public static androidx.appcompat.app.a getActionBarOf(MainActivity activity) {
        return activity.actionBar;
    }

    public static StateHolder setStateHolder(MainActivity activity, StateHolder holder) {
        activity.stateHolder = holder;
        return holder;
    }

    public static void callHandleDownloads(MainActivity activity, Collection collection) {
        activity.handleDownloads(collection);
    }

    public static AtomicBoolean getCancelFlag(MainActivity activity) {
        return activity.cancelFlag;
    }

    public static ExecutorService getSingleExecutor(MainActivity activity) {
        return activity.singleExecutor;
    }

    public static AtomicBoolean getRefreshRunning(MainActivity activity) {
        return activity.refreshRunning;
    }

    public static void callHandleSelection(MainActivity activity, int value) {
        activity.handleSelection(value);
    }

    public static ConcurrentHashMap getPairMap(MainActivity activity) {
        return activity.pairMap;
    }

    public static UpdateReceiver getUpdateReceiver(MainActivity activity) {
        return activity.updateReceiver;
    }

    public static void callUpdateEmptyView(MainActivity activity) {
        activity.updateEmptyView();
    }

    public static boolean isImporting(MainActivity activity) {
        return activity.importing;
    }

    public static boolean setPendingReload(MainActivity activity, boolean value) {
        activity.pendingReload = value;
        return value;
    }

    public static void callSetLoading(MainActivity activity, boolean value) {
        activity.setLoading(value);
    }

    public static boolean setExitPending(MainActivity activity, boolean value) {
        activity.exitPending = value;
        return value;
    }

    public static FloatingActionsMenu getFabMenu(MainActivity activity) {
        return activity.fabMenu;
    }

    public static void callUpdateTabs(MainActivity activity) {
        activity.updateTabs();
    }

    /**
     * This and the other two trimmed-text wrappers all delegate to the same getTrimmedText.
     */
    public static String trimmedText(TextView view) {
        return MyAppCompatActivity.getTrimmedText(view);
    }

    public static String trimmedInput(TextView view) {
        return MyAppCompatActivity.getTrimmedText(view);
    }

    public static TabLayout getTabLayout(MainActivity activity) {
        return activity.tabLayout;
    }

    public static boolean isPendingReload(MainActivity activity) {
        return activity.pendingReload;
    }

    public static MaterialProgressBar getProgressBar(MainActivity activity) {
        return activity.progressBar;
    }

    public static void callUpdateMenuItem(MainActivity activity, MenuItem item, boolean value) {
        activity.updateMenuItem(item, value);
    }

    public static MaterialEditText setSecondaryEditText(MainActivity activity, MaterialEditText text) {
        activity.secondaryEditText = text;
        return text;
    }

    public static String trimmedValue(TextView view) {
        return MyAppCompatActivity.getTrimmedText(view);
    }

    public static void callUpdateThreads(MainActivity activity, DownloadInfo info, List list) {
        activity.updateThreads(info, list);
    }

    public static MaterialEditText setInputEditText(MainActivity activity, MaterialEditText text) {
        activity.inputEditText = text;
        return text;
    }

    public static String callExportToXml(MainActivity activity, DocumentBuilder builder, DownloadInfo info, List list,
            boolean first, boolean second) throws IOException, TransformerException {
        return activity.exportToXml(builder, info, list, first, second);
    }

    public static DownloadItem2 callParseXml(MainActivity activity, DocumentBuilder builder, String xml, boolean flag)
            throws IOException, SAXException {
        return activity.parseXml(builder, xml, flag);
    }

    public static void callSetImporting(MainActivity activity, boolean value) {
        activity.setImporting(value);
    }

    public static void callNotifyDataChanged(MainActivity activity) {
        activity.notifyDataChanged();
    }

    public static NavigationAdapter getNavigationAdapter(MainActivity activity) {
        return activity.navigationAdapter;
    }

    public static AtomicBoolean getLoadingFlag(MainActivity activity) {
        return activity.isLoading;
    }

    public static void callBindThreadView(MainActivity activity, View view, View childView, DownloadInfo info,
            ThreadInfo threadInfo) {
        activity.bindThreadView(view, childView, info, threadInfo);
    }

    /**
     * A requestCode of 151 forces a refresh; any other code loads without forcing. The Boolean is
     * unboxed, so a null flag throws NullPointerException.
     */
    private void startLoadTask(int requestCode, Boolean flag) {
        new LoadTask(false, flag.booleanValue()).setForceRefresh(requestCode == 151).execute();
    }

    private void onExportTemp(String path, int dialogId, MaterialDialog dialog, DialogAction which) {
        try {
            startActivityForResult(DownloadHelper.createIntent(new StorageFile(path)), dialogId);
        } catch (Exception e) {
            DbUtils2.showToast(getApplicationContext(), e.getMessage());
        }
    }

    public static boolean onSelectionAllowed(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return false;
    }

    public static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    public static void onOptionsCancel(DialogCallback callback, MaterialDialog dialog, DialogAction which) {
        callback.setResult(false);
    }

    public static void onOptionsDismiss(DialogCallback callback, DialogInterface dialog) {
        callback.setResult(false);
    }

    public static boolean ignoreItemClick(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        return false;
    }

    private void applyLanguage(SettingsMigrationHelper preferences, MaterialDialog dialog, DialogAction which) {
        int index = dialog.getSelectedIndex();
        List<String> languages = Arrays.asList(getResources().getStringArray(R.array.languages_iso_code));
        String lang;
        // An index outside the array, such as -1 when nothing is selected, falls back to "en".
        if (index >= 0 && index < languages.size()) {
            lang = languages.get(index);
        } else {
            lang = "en";
        }
        // The language is written to both stores before recreate(), so the recreated activity
        // reads the new value.
        DbUtils2.getPrefs(getApplicationContext()).setLanguage(lang);
        preferences.setString("idm_pref_language", lang);
        recreate();
    }

    private void updateSelectAllButton(DialogInterface dialog) {
        // Only MaterialDialog instances get the upper-cased "select all" label.
        if (dialog instanceof MaterialDialog) {
            ((MaterialDialog) dialog).setActionText(getString(R.string.select_all).toUpperCase(), true);
        }
    }

    private void onMegaLinkSelected(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Only the first list item opens the link; other positions do nothing.
        if (position == 0) {
            DownloadHelper.openUrl(this, "https://mega.nz/login/aff=AFFILIATE_ID");
        }
    }

    public static void clearDialogInput(MaterialDialog dialog, DialogAction which) {
        // Guards against a dialog without an input view.
        if (dialog.getInputView() != null) {
            dialog.getInputView().setText("");
        }
    }

    public static boolean ignoreSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return false;
    }

    private void onChangelog(View v) {
        openInternalPage("file:///android_asset/changelog.html?app=1", getString(R.string.changelog), true);
    }

    private void onContact(View v) {
        DbUtils2.openLink(this, "https://www.app-site.example/contact", true);
    }

    private void onPrivacyPolicy(View v) {
        openInternalPage("https://www.app-site.example/idmp/ppa.html?hl=" + DbUtils2.getLocale(getApplicationContext()),
                getString(R.string.privacy_policy), true);
    }

    private void onWebSearch(MenuItem item, View actionView) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getSearchActivity(getApplicationContext(), true))
                .setAction(Intent.ACTION_WEB_SEARCH)
                .putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true)
                .putExtra(SearchManager.QUERY, query)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 120);
        // Collapses the action view 200 ms after the search activity has been started, not in the
        // same frame.
        actionView.postDelayed(item::collapseActionView, 200L);
    }

    public static boolean ignoreChoices(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        return false;
    }

    public static ExecutorService getFileExecutor(MainActivity activity) {
        return activity.fileExecutor;
    }

    private void onFolderPicker(View v) {
        fabMenu.ۦۖۘ();
        try {
            // A failure to start the picker is ignored with no feedback, while the menu call above
            // has already run.
            startActivityForResult(new Intent(this, FolderPicker.class)
                    .putExtra("type", 114)
                    .putExtra("path", DbUtils2.getDefaultPath()), 114);
        } catch (Exception ignored) {
        }
    }

    private void openDownloadOptions(DownloadInfo info) {
        // Passes a fresh AtomicBoolean set to true and no extra arguments.
        showDownloadOptions(info, new AtomicBoolean(true), false, null, null);
    }

    private void exportIds(MaterialDialog dialog, DialogAction which) {
        Integer[] ids = dialog.getSelectedIndices();
        // With no selection, no picker is opened and the dialog stays as it is.
        if (ids != null && ids.length > 0) {
            startActivityForResult(new Intent(this, FolderPicker.class)
                    .putExtra("type", 140)
                    .putExtra("extra_return_object", ids), 144);
        }
    }

    private boolean onWebSearchLong(View v) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getBrowserActivity(getApplicationContext(), false))
                .putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 120);
        return true;
    }

    public static void callShowMessage(MainActivity activity, int code, String message) {
        activity.showMessage(code, message);
    }

    // Shows the encoded notice dialog, or the rating prompt when showRating is set.
    private void showRatingOrNotice(boolean showRating) {
        if (!showRating) {
            MainActivity activity = this;
            Activity current;
            // Anchors on DbUtils2.currentActivity when it is set, and on this activity otherwise.
            new MaterialDialog.MaterialDialogBuilder((current = DbUtils2.currentActivity) == null ? this : current)
                    .setCancelable(false)
                    .setAutoDismiss(false)
                    .setContent(DbUtils2.fromBase64(DbUtils2.decode(Base64.parse(new String(
                            MyAppCompatActivity.getEncodedPayloadA())))))
                    .setPositiveText(DbUtils2.fromBase64(DbUtils2.decode(Base64.parse(new String(
                            MyAppCompatActivity.getEncodedPayloadC())))))
                    .setNeutralText(DbUtils2.fromBase64(DbUtils2.decode(Base64.parse(new String(
                            MyAppCompatActivity.getEncodedPayloadD())))))
                    .onNeutral((d, w) -> activity.onShareApp(d, w))
                    .onPositive((d, w) -> dismissNotice(d, w))
                    .setCallback(new NoticeCallback(this)).show();
        } else {
            try {
                RatingDialog ratingDialog = new RatingDialog(this);
                ratingDialog.setThresholds(10, 4, 20, 7);
                ratingDialog.setMessage(getString(R.string.rating_desc));
                ratingDialog.setTitle(getString(R.string.rate, getString(R.string.my_app_name)));
                ratingDialog.setPositiveText(getString(R.string.sure));
                ratingDialog.setLaterText(getString(R.string.later));
                ratingDialog.setNeverText(getString(R.string.never));
                ratingDialog.show();
            } catch (Exception ignored) {
            }
        }
    }

    public static void dismissRating(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void onShareApp(MaterialDialog dialog, DialogAction which) {
        DbUtils2.shareText(getApplicationContext(), DbUtils2.fromBase64(DbUtils2.decode(Base64.parse(new String(
                MyAppCompatActivity.getEncodedPayloadB())))), true, false);
        dialog.dismiss();
    }

    public static void dismissNotice(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void guardedClick(View.OnClickListener listener, View v) {
        // The listener runs only when the action bar check returns true; otherwise the login
        // prompt is shown instead.
        if (actionBar.ۦۖ۬()) {
            listener.onClick(v);
        } else {
            showLoginPrompt();
        }
    }

    private void onNewDownload(View v) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getSearchActivity(getApplicationContext(), true))
                .putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 120);
    }

    private void onFolderSelect(View v) {
        startActivityForResult(new Intent(this, FolderPicker.class)
                .putExtra("type", 114), 145);
    }

    public static void closeDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    private void onPrefCheckedConfirm(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        settings.setAutoUpdate(checkBox.isChecked(), true);
        // The view is refreshed only after the setting has been saved.
        refreshView();
    }

    private boolean onActivityResultPicker(EditText inputView, int requestCode, int resultCode, Intent data) {
        // Only request 145 is handled here. It still returns true on cancel or an empty path,
        // which marks the result as consumed.
        if (requestCode == 145) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("result");
                if (!TextUtils.isEmpty(path)) {
                    // Runs only for RESULT_OK with a non-empty "result" path.
                    new DecodeTextTask(this, this, path, inputView).execute();
                }
            }
            return true;
        }
        return false;
    }

    public static void loadUrlOnShow(WebView webView, String url, DialogInterface dialog) {
        ((MaterialDialog) dialog).getActionButton(DialogAction.NEUTRAL).setEnabled(false);
        webView.loadUrl(url);
    }

    private void addEnteredLinks(EditText inputView, MaterialDialog dialog, DialogAction which) {
        Collection<String> links = DbUtils2.extractLinks(inputView.getText().toString().trim(), true, true, false);
        if (links.size() > 0) {
            ArrayList<StringPair> pairs = new ArrayList<>(links.size());
            for (String link : links) {
                pairs.add(new StringPair(link));
            }
            // The pairs already hold their own StringPair objects, so clearing the extracted
            // collection does not affect what is sent.
            links.clear();
            startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getSearchActivity(getApplicationContext(), false))
                            .putExtra("reordered", true)
                            .putExtra("extra_called_from_within_app", true)
                            .putExtra("extra_url_title_list", pairs)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    120);
            dialog.dismiss();
        } else {
            // Only this branch leaves the dialog open, so the user can correct the text.
            inputView.setError(getString(R.string.no_link_found));
        }
    }

    private void openGrabber(EditText inputView, MaterialDialog dialog, DialogAction which) {
        Collection<String> links = DbUtils2.extractLinks(inputView.getText().toString().trim(), true, true, false);
        if (links.size() > 0) {
            List<StringPair> pairs = new ArrayList<>(links.size());
            // Drops exact duplicates and keeps first-seen order, so links "a, b, a" become two
            // pairs, a then b.
            Set<String> seen = new HashSet<>(links.size());
            for (String link : links) {
                if (!seen.contains(link)) {
                    seen.add(link);
                    pairs.add(new StringPair(link));
                }
            }
            // The pairs are stored in DataHolder under a fresh random UUID, and the intent carries
            // only the value returned by save, not the list itself.
            startActivityForResult(new Intent(this, GrabberActivity.class)
                    .putExtra("extra_download_info_uuid", DataHolder.getInstance()
                            .save(UUID.randomUUID().toString(), pairs))
                    .putExtra("proxy", DbUtils2.getPrefs(getApplicationContext()).getProxy()), 135);
        } else {
            inputView.setError(getString(R.string.no_link_found));
        }
        // Dismisses even when no link was found, so the error set on the input is shown only while
        // the dialog is closing. addEnteredLinks instead keeps its dialog open on that path.
        dialog.dismiss();
    }

    public static void onToggleMode(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        // Stores the inverse of the checkbox, so a checked box sets the flag to false.
        settings.setEnabledFlag(!checkBox.isChecked(), true);
    }

    private void onToggleAndRefresh(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        // DownloadHelper.refresh runs after the flag is stored, so it sees the new value.
        settings.setEnabledFlag(!checkBox.isChecked(), true);
        DownloadHelper.refresh(this);
    }

    private void onHelpFaq(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example/idmp/faq?id=2")));
        } catch (Throwable e) {
            DbUtils2.showToast(getApplicationContext(), e.getMessage());
        }
    }

    public static void onAutoUpdateChecked(BrowserSettings settings, CheckBox checkBox, MaterialDialog dialog, DialogAction which) {
        settings.setAutoUpdate(checkBox.isChecked(), true);
    }

    private void onClearDataConfirm(MaterialDialog dialog, DialogAction which) {
        // Passes -1 and true to ClearDataTask; the confirm dialog notes that the app will close
        // and reopen.
        new ClearDataTask(this, this, true, -1).execute();
    }

    private void confirmClearData(MaterialDialog dialog, DialogAction which) {
        MainActivity activity = this;
        new MaterialDialog.MaterialDialogBuilder(this)
                .setAutoDismiss(false)
                .setTitle(getString(R.string.confirm))
                .setContent(TextUtils.concat(Html.fromHtml(getString(R.string.q_clear_data, getString(R.string.my_app_name))),
                        "\n\n", getString(R.string.note_app_will_close_reopen)))
                .setNegativeText(R.string.action_cancel)
                .setPositiveText(getString(R.string.yes))
                .onPositive((d, w) -> activity.onClearDataConfirm(d, w)).show();
    }

    private void copyText(TextView textView, MaterialDialog dialog, View v) {
        // The copied text is prefixed with the app name and a blank line.
        if (DbUtils2.copyToClipboard(this, TextUtils.concat(getString(R.string.my_app_name), "\n\n", textView.getText()))) {
            DbUtils2.showInfoToast(getActivity(), getString(R.string.message_text_copied));
        } else {
            DbUtils2.showToast(getActivity(), getString(R.string.unable_to_copy_text));
        }
    }

    private void onRefreshTick(MaterialDialog dialog, DialogAction which) {
        DbUtils2.clearCache(getApplicationContext());
    }

    private void onClearCache(View v) {
        DbUtils2.clearCache(getApplicationContext());
    }

    private void onClearHistory(View v) {
        DbUtils2.clearHistory(getApplicationContext());
    }

    private void onRefreshConfirm(MaterialDialog dialog, DialogAction which) {
        reloadDownloads();
    }

    private void onImportFolder(MaterialDialog dialog, DialogAction which) {
        startActivityForResult(new Intent(this, FolderPicker.class)
                .putExtra("type", 114)
                .putExtra("extra_file_extensions", new String[]{"idmbak", "1dmbak"}), 129);
    }

    // Streams from the thread's location only for single-part downloads that have thread info.
    private void onStream(DownloadInfo info, ThreadInfo threadInfo, boolean flag, View v) {
        // && binds tighter than ||: the info's own value is used when threadInfo is null, or when
        // the first check is not 1 and the second returns false. Otherwise the thread's value is
        // used.
        DbUtils2.streamMedia(this, info.ۦۘ۠() != 1 && !info.ۥۡۤۗ() || threadInfo == null ? info.ۦۛۡ() : threadInfo.ۦۗ۬(),
                info.ۦۛ۬(), info.ۦۗۨ(), info.ۦۙ۠(), info.ۦۗۥ(), info.ۦۛۘ(), info.ۦۖۖ(),
                getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), flag);
    }

    private void onOpenDownloadDialog(DownloadInfo info, boolean flag, View v) {
        DownloadDialogs.showDownloadDialog(this, false, info.ۦۛۡ(), info.ۦۙ۠(), info.ۦۗۥ(), info.ۦۛۘ(),
                null, info.ۦۖۖ(), flag, false, null, info.ۦ۠ۡ(), info.ۦ۠ۦ());
    }

    private void onSettings(View v) {
        startActivityForResult(new Intent(getApplicationContext(), IDMSettingsActivity.class), 122);
        MainActivity activity = this;
        // onSettingsClosed runs 100 ms after the settings activity is launched, on the drawer's
        // message queue.
        drawerLayout.postDelayed(() -> activity.onSettingsClosed(), 100L);
    }
}
