package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.ProxyUtils;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.OperationResult;
import app.download.DialogAsyncTask;
import app.download.DialogCallback;
import app.download.DownloadDatabase;
import app.download.WebsiteLimit;
import app.download.Sentiment;
import app.download.DownloadComparator;
import app.download.BackgroundTask;
import app.download.TorrentListException;
import app.download.DownloadItem2;
import app.download.MaterialDialog;
import app.download.DownloadInfoComparator;
import app.download.DbUtils2;
import app.download.FilterSource;
import app.download.DownloadTaskManager;
import app.download.ManualFilter;
import app.download.DomainPartLimit;
import app.download.ServerAccount;
import app.download.DownloadEntry2;
import app.download.DownloadEntry3;
import app.download.StorageFile;
import app.download.LabeledCount;
import app.download.FilterDatabase;
import app.download.DownloadService2;
import app.download.SavedPage;
import app.download.TaskExecutor;
import app.download.SelectionItem;
import app.download.ZipWriter;
import app.download.TaskCancelledException;

import idm.clone.internet.download.manager.pro.R;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import toan.android.floatingactionmenu.FloatingActionButton;

public class MainActivity extends MyAppCompatActivity
        implements NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {

    public MaterialEditText locationEdit;
    public String savedLocation;
    public MaterialEditText nameEdit;
    public FloatingActionButton fab;
    public Toolbar toolbar;
    public DownloadPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public DownloadServiceConnection serviceConnection;
    public DownloadService2 downloadService;
    public TextView titleText, subtitleText;
    public ExecutorService executor;
    public NavigationController navigationController;
    public TextView emptyView;
    public RecyclerView recyclerView;
    @Inject
    public ProxyUtils proxyUtils;
    public DialogState dialogState;
    @Inject
    public HistoryDatabase historyDatabase;
    public ViewGroup container;
    public ETextView urlText;
    public final DownloadReceiver receiver = new DownloadReceiver();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> idPairs = new ConcurrentHashMap<>();
    public int pendingCount = 0;
    public int lastPosition = -1;
    public volatile int sortOrder = R.id.date_desc;
    public final AtomicBoolean locationEnabled = new AtomicBoolean(false);
    public boolean refreshing = false;
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService workExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public volatile boolean stopped = false;
    public boolean pendingReload = false;
    public final UpdateReceiver updateReceiver = new UpdateReceiver(null);
    public boolean isFirstLoad = false;
    public final AtomicBoolean dialogShown = new AtomicBoolean(false);
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();
    public final AtomicBoolean loading = new AtomicBoolean(false);

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (intent != null && intent.getBooleanExtra("close_app", false)) {
                closeApp(true);
                return;
            }
            if (requestCode == 155) {
                if (resultCode != RESULT_OK) {
                    throw new Exception(getString(R.string.no_file_selected));
                }
                Uri uri = intent.getData();
                String path;
                String scheme = uri.getScheme();
                if (scheme.equalsIgnoreCase("file")) {
                    path = uri.getPath();
                } else if (scheme.equalsIgnoreCase("content")) {
                    path = StorageFile.getPathFromUri(getApplicationContext(), uri);
                } else {
                    path = intent.getDataString();
                }
                DownloadInfo info = new DownloadInfo(true).ۦۤۖ(DbUtils2.getSaveDirectory(getApplicationContext(), DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadFolder(), 8, false));
                info.ۦۧۧ(DbUtils2.getSettings(getApplicationContext(), false).getAgent()).ۦۨۗ(path).ۦۧۖ(DbUtils2.getSettings(getApplicationContext(), false).getCookie()).ۦۦۜ(DbUtils2.getSettings(getApplicationContext(), false).getReferer()).ۦۥۤ(false).ۦۨ۠(DbUtils2.getSettings(getApplicationContext(), false).getProxy(), true).ۦۤۘ(getApplicationContext());
                Torrent torrent = new Torrent();
                torrent.ۦۚۥ(DbUtils2.getDownloadSettings(getApplicationContext()).getNamesString());
                info.ۦۨۡ(torrent);
                startDownload(info, new AtomicBoolean(true), false, null, null);
                return;
            }
            if (requestCode == 150 || requestCode == 151) {
                final DialogCallback<Boolean> callback = result -> onPermissionResult(requestCode, result);
                Boolean granted;
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    final String determinePath = DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadFolder();
                    String currentPath = StorageFile.getRealPath(getApplicationContext(), uri);
                    boolean equals = currentPath.equals(determinePath);
                    if (equals || !currentPath.startsWith(determinePath + "/")) {
                        final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        getContentResolver().takePersistableUriPermission(uri, takeFlags);
                        DbUtils2.setPersistedUri(getApplicationContext(), true);
                    }
                    if (!equals) {
                        new MaterialDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.title_error) + "!").setMessage(getBoldString(R.string.err_access_to_x_was_granted_need_y_access, new CharSequence[]{currentPath, determinePath})).setPositiveTextRes(R.string.action_yes).setNegativeTextRes(R.string.action_no)
                                .setPositiveCallback((dialog, action) -> retryWithLocation(determinePath, requestCode, dialog, action))
                                .setNegativeCallback((dialog, action) -> onNegativeChoice(callback, dialog, action))
                                .setOnCancelListener(dialogInterface -> onDialogDismissed(callback, dialogInterface)).show();
                        return;
                    }
                    granted = Boolean.TRUE;
                } else {
                    granted = Boolean.FALSE;
                }
                callback.onResult(granted);
                return;
            }
            if (requestCode == 141) {
                if (resultCode == RESULT_OK) {
                    Uri treeUri = intent.getData();
                    // Persist access permissions.
                    final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                    DbUtils2.setPersistedUri(getApplicationContext(), true);
                }
            } else if (requestCode == 135) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                BackgroundTask task = new FetchTask(false);
                task.execute();
            } else if (requestCode == 133 || requestCode == 134) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                String filePath = intent.getStringExtra("result");
                if (DbUtils2.isEmpty(filePath)) {
                    return;
                }
                String extraData = intent.getStringExtra("extra_data");
                ArrayList<String> files;
                if (DbUtils2.isEmpty(extraData)) {
                    files = (ArrayList<String>) intent.getSerializableExtra("extra_return_object");
                } else {
                    files = new ArrayList<>();
                    files.add(extraData);
                }
                if (files == null || files.isEmpty()) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.some_error_occurred_try_again));
                    return;
                }
                StorageFile parent = new StorageFile(filePath);
                if (!parent.canWrite()) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.write_access_denied_use_other_location));
                    return;
                }
                FileTransferTask task = new FileTransferTask(files, parent, requestCode == 134);
                task.execute();
            } else if (requestCode == 116) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                new LocationTask(false, false).execute();
                navigationController.select("nav_download_location_selection", DownloadHelper.getSelectionTitle(this));
                BackgroundTask task = new FetchTask(false, true);
                task.execute();
            } else if (requestCode == 122) {
                new LocationTask(true, true).execute();
                pagerAdapter.refresh();
            } else if (requestCode == 121) {
                BackgroundTask task = new FetchTask(false);
                task.execute();
            } else if (requestCode == 120) {
                BackgroundTask task = new FetchTask(false);
                task.execute();
            } else if (requestCode == 114) {
                String path;
                if (resultCode == RESULT_OK && !DbUtils2.isEmpty(path = intent.getStringExtra("result"))) {
                    new ResultPathTask(path).execute();
                } else {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.some_error_occurred_try_again));
                }
            } else if (requestCode == 123) {
                if (locationEdit != null && resultCode == RESULT_OK) {
                    String path = intent.getStringExtra("result");
                    if (!DbUtils2.isEmpty(path)) {
                        locationEnabled.set(true);
                        locationEdit.setEnabled(true);
                        locationEdit.setTextProgrammatically(path);
                        locationEdit.setSelection(locationEdit.length());
                        DownloadTaskManager.getInstance().getStore().saveLocation(path);
                    }
                }
            } else if (requestCode == 124) {
                if (locationEdit != null && nameEdit != null && resultCode == RESULT_OK) {
                    String path = intent.getStringExtra("result");
                    if (!DbUtils2.isEmpty(path)) {
                        File fi = new File(path);
                        nameEdit.setText(fi.getName());
                        locationEdit.setTextProgrammatically(fi.getParentFile().getAbsolutePath());
                    }
                }
            } else if (requestCode == 126) {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    final int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    DbUtils2.setPersistedUri(getApplicationContext(), true);
                    String path = StorageFile.getRealPath(getApplicationContext(), uri);
                    if (!DbUtils2.isSamePath(getApplicationContext(), path)) {
                        DbUtils2.getDownloadSettings(getApplicationContext()).setSavePath(path);
                        DbUtils2.getDownloadSettings(getApplicationContext()).setWritable(new StorageFile(path).canWrite());
                        DbUtils2.getPrefs(getApplicationContext()).putString("external_card_path", path);
                    }
                    DbUtils2.getDownloadSettings(getApplicationContext()).setDownloadFolder(path);
                    DbUtils2.getPrefs(getApplicationContext()).putString("download_folder_new", path);
                    new LocationTask(false, false).execute();
                    navigationController.select("nav_download_location_selection", DownloadHelper.getSelectionTitle(this));
                    try {
                        sendBroadcast(new Intent("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED"));
                    } catch (Throwable e) {

                    }
                    BackgroundTask task = new FetchTask(false, true);
                    task.execute();
                } else if (DbUtils2.isEmpty(DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadFolder())) {
                    if (!DbUtils2.isEmpty(DbUtils2.getDownloadSettings(getApplicationContext()).getDefaultFolder(false))) {
                        DbUtils2.getDownloadSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDownloadSettings(getApplicationContext()).getDefaultFolder(false));
                        DbUtils2.getPrefs(getApplicationContext()).putString("download_folder_new", DbUtils2.getDownloadSettings(getApplicationContext()).getDefaultFolder(false));
                    } else {
                        DbUtils2.getDownloadSettings(getApplicationContext()).setDownloadFolder(DbUtils2.getDefaultFolder());
                        DbUtils2.getPrefs(getApplicationContext()).putString("download_folder_new", DbUtils2.getDefaultFolder());
                    }
                    new LocationTask(false, false).execute();
                    navigationController.select("nav_download_location_selection", DownloadHelper.getSelectionTitle(this));
                    BackgroundTask task = new FetchTask(false, true);
                    task.execute();
                }
            } else if (requestCode == 128) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                final String chosen = intent == null ? null : intent.getStringExtra("result");
                if (DbUtils2.isEmpty(chosen)) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_path));
                    return;
                }
                BackgroundTask asyncTask = new DialogAsyncTask(this, true) {
                    public OperationResult result;

                    private void shareExportedFile(MaterialDialog dialog, Sentiment action) {
                        try {
                            Context context = MainActivity.this;
                            DbUtils2.shareFile(context, context.getString(R.string.action_share), null, result.getMessage().toString());
                        } catch (Throwable e) {
                            DbUtils2.showToast(MainActivity.this.getApplicationContext(), e.getMessage());
                        }
                    }

                    @Override
                    public Void doInBackground() {
                        StorageFile file = null;
                        ZipWriter writer = null;
                        try {
                            List<StringPair> images = new ArrayList<>();
                            Object returnObject = intent.getSerializableExtra("extra_return_object");
                            List<Integer> optionList = DownloadHelper.getOptions(returnObject);
                            if (optionList.size() == 0) {
                                throw new Exception(MainActivity.this.getString(R.string.no_option_selected));
                            }
                            file = new StorageFile(chosen + "/1DM_Data_" + DbUtils2.dateFormat.format(new Date()) + ".1dmbak");
                            writer = new ZipWriter(file);
                            if (optionList.contains(0)) {
                                Map<String, String> settings = new HashMap<>();
                                for (DownloadEntry3 entry : DbUtils2.getPrefs(MainActivity.this.getApplicationContext()).getEntries()) {
                                    settings.put(entry.getKey(), entry.getValue());
                                }
                                settings.put("abmfe", String.valueOf(DbUtils2.getTrialDays()));
                                if (DbUtils2.getUltimateDaysLeft() > 0L) {
                                    settings.put("abmflut", String.valueOf(DbUtils2.getUltimateDaysLeft()));
                                }
                                if (!TextUtils.isEmpty(DbUtils2.getOriginalId()))
                                    settings.put("dbfrl", DbUtils2.getOriginalId());
                                String v = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext()).getString("belpo", null);
                                if (!TextUtils.isEmpty(v))
                                    settings.put("belpo", v);
                                writer.writeJson("idm_settings.json", settings);
                                settings.clear();
                                List<DownloadEntry2> messages = DownloadHelper.getEntries();
                                List<com.aspsine.multithreaddownload.core.a> shortcuts = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getShortcuts();
                                List allShortcuts = new ArrayList<>((messages != null ? messages.size() : 0) + (shortcuts != null ? shortcuts.size() : 0));
                                if (messages != null)
                                    allShortcuts.addAll(messages);
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                if (shortcuts != null && shortcuts.size() > 0) {
                                    allShortcuts.addAll(shortcuts);
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_browser_menu_strip.json", shortcuts);
                                    shortcuts.clear();
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                }
                                if (allShortcuts.size() > 0) {
                                    File dir = new File(MainActivity.this.getFilesDir(), "icons");
                                    for (com.aspsine.multithreaddownload.core.a shortcut : (List<com.aspsine.multithreaddownload.core.a>) allShortcuts) {
                                        if (isCancelled()) {
                                            throw new TaskCancelledException();
                                        }
                                        try {
                                            StorageFile iconFile = new StorageFile(dir, shortcut.getIconKey() + ".png");
                                            if (iconFile.exists()) {
                                                InputStream ips = null;
                                                try {
                                                    ips = iconFile.openInputStream2();
                                                    writer.putEntry(new ZipEntry("shortcut_icon_" + iconFile.getName()));
                                                    byte[] buffer = new byte[8096];
                                                    int read;
                                                    while ((read = ips.read(buffer)) >= 0) {
                                                        writer.write(buffer, 0, read);
                                                    }
                                                    writer.closeEntry();
                                                } catch (Throwable e) {

                                                }
                                                DbUtils2.closeQuietly(ips);
                                            }
                                        } catch (Throwable e) {

                                        }
                                    }
                                    allShortcuts.clear();
                                }
                            }
                            if (optionList.contains(1)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                List<DownloadInfo> downloadInfos = DownloadTaskManager.getInstance().getDownloads(false);
                                Collections.sort(downloadInfos, new DownloadComparator(MainActivity.sortOrderValue(MainActivity.this)));
                                Map<Integer, LinkedHashMap<String, DownloadInfo>> downloadInfoMaps = new HashMap<>();
                                int localKey = 0;
                                for (DownloadInfo downloadInfo : downloadInfos) {
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                    LinkedHashMap<String, DownloadInfo> infoMap = downloadInfoMaps.get(localKey);
                                    if (infoMap == null || infoMap.size() > 450) {
                                        if (infoMap != null) {
                                            localKey++;
                                        }
                                        infoMap = new LinkedHashMap<>();
                                        downloadInfoMaps.put(localKey, infoMap);
                                    }
                                    infoMap.put(downloadInfo.ۦۛ۟(), downloadInfo);
                                }
                                downloadInfos.clear();
                                for (Map.Entry<Integer, LinkedHashMap<String, DownloadInfo>> entry : downloadInfoMaps.entrySet()) {
                                    List<DownloadItem2> downloadItem2List = DownloadTaskManager.getInstance().getStore().getItems(entry.getValue(), this);
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                    Collections.sort(downloadItem2List, new DownloadInfoComparator(MainActivity.sortOrderValue(MainActivity.this)));
                                    for (final DownloadItem2 downloadItem2 : downloadItem2List) {
                                        if (isCancelled()) {
                                            throw new TaskCancelledException();
                                        }
                                        String data = MainActivity.buildXml(MainActivity.this, documentBuilder, downloadItem2.getInfo(), downloadItem2.getThreads(), true, true);
                                        writer.writeJson("download_info_" + downloadItem2.getInfo().ۦۘۥ() + ".json", data);
                                    }
                                    downloadItem2List.clear();
                                    entry.getValue().clear();
                                }
                                downloadInfoMaps.clear();
                            }
                            if (optionList.contains(2)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_bookmarks.json", DownloadHelper.getBookmarks(MainActivity.this.getApplicationContext()));
                            }
                            if (optionList.contains(3)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_history.json", MainActivity.this.historyDatabase.getAllHistoryRecordsForExport(this));
                            }
                            if (optionList.contains(4)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<StringPair> stringPairs = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getLastSavedTabs();
                                if (stringPairs.size() > 0) {
                                    writer.writeJson("key_last_saved_tabs_2.json", stringPairs);
                                    stringPairs.clear();
                                }
                            }
                            if (optionList.contains(5)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<ServerAccount> serverAccounts = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getPasswords();
                                if (serverAccounts != null) {
                                    writer.writeJson("key_passwords.json", serverAccounts);
                                    serverAccounts.clear();
                                }
                            }
                            if (optionList.contains(6)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<SavedPage> savedPages = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getSavedPages();
                                if (savedPages.size() > 0) {
                                    for (SavedPage page : savedPages) {
                                        if (isCancelled()) {
                                            throw new TaskCancelledException();
                                        }
                                        String entryName = new File(page.getFilePath()).getName();
                                        if (!DbUtils2.startsWith(entryName, "page_")) {
                                            entryName = "page_filename_" + entryName;
                                        }
                                        String newFileName = "icon_" + DbUtils2.join(page.getIconPath(), UUID.randomUUID().toString()) + ".png";
                                        images.add(new StringPair(page.getFilePath(), entryName));
                                        images.add(new StringPair(page.getIconFile(), newFileName));
                                        page.setFileName(entryName);
                                        page.setIconFile(newFileName);
                                    }
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_saved_pages.json", savedPages);
                                    savedPages.clear();
                                }
                            }
                            if (optionList.contains(7)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, DomainPartLimit> limits = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getDomainLimits();
                                if (limits != null) {
                                    writer.writeJson("key_domain_part_limit.json", limits.values());
                                    limits.clear();
                                }
                            }
                            if (optionList.contains(8)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                final Map<String, WebsiteLimit> limits = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getWebsiteLimits();
                                if (limits != null) {
                                    writer.writeJson("key_website_limit.json", limits.values());
                                    limits.clear();
                                }
                            }
                            if (optionList.contains(9)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<SelectionItem> whiteList = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getWhitelist();
                                if (whiteList != null) {
                                    writer.writeJson("key_adblock_whitelist2.json", whiteList);
                                    whiteList.clear();
                                }
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<FilterSource> filterSources = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getFilterSources(new AtomicInteger(0));
                                if (filterSources != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_adblock_filter_sources.json", filterSources);
                                    filterSources.clear();
                                }
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(MainActivity.this.getApplicationContext());
                                List<ManualFilter> userFilters = filterDatabase.getManualFilters();
                                if (userFilters != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_adblock_manual_filters.json", userFilters);
                                    userFilters.clear();
                                }
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                List<LabeledCount> badFilters = filterDatabase.getBadFilters();
                                if (badFilters != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_adblock_bad_filters.json", badFilters);
                                    badFilters.clear();
                                }
                            }
                            if (optionList.contains(10)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, Integer> domains = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getDrmResponses();
                                if (domains != null) {
                                    writer.writeJson("key_drm_video_play_response.json", domains);
                                    domains.clear();
                                }
                            }
                            if (optionList.contains(11)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Set<String> domains = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getContextMenuChoices();
                                if (domains != null) {
                                    writer.writeJson("key_disable_context_menu_response.json", domains);
                                    domains.clear();
                                }
                            }
                            if (optionList.contains(12)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, WebsiteSettingsInfo> domains = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getSiteSettings();
                                if (domains != null) {
                                    writer.writeJsonWithKey(TaskExecutor.getInstance().getKey(), "key_site_settings.json", domains.values());
                                    domains.clear();
                                }
                            }
                            if (optionList.contains(13)) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                Map<String, String> mappings = DownloadDatabase.getDatabase(MainActivity.this.getApplicationContext()).getAppMappings();
                                if (mappings != null) {
                                    writer.writeJson("key_domain_to_app_mapping.json", mappings);
                                    mappings.clear();
                                }
                            }
                            if (images.size() > 0) {
                                if (isCancelled()) {
                                    throw new TaskCancelledException();
                                }
                                for (StringPair item : images) {
                                    if (isCancelled()) {
                                        throw new TaskCancelledException();
                                    }
                                    InputStream inputStream = null;
                                    try {
                                        StorageFile source = new StorageFile(item.ۦۖۨ());
                                        inputStream = source.openInputStream2();
                                        writer.putEntry(new ZipEntry(item.ۦۖ۬()));
                                        try {
                                            byte[] buffer = new byte[8096];
                                            int read;
                                            while ((read = inputStream.read(buffer)) >= 0) {
                                                writer.write(buffer, 0, read);
                                            }
                                            writer.closeEntry();
                                        } catch (Throwable e) {

                                        }
                                    } catch (Throwable e) {

                                    }
                                    DbUtils2.closeQuietly(inputStream);
                                }
                                images.clear();
                            }
                            if (isCancelled()) {
                                throw new TaskCancelledException();
                            }
                            writer.flush();
                            DbUtils2.closeQuietly(writer);
                            result = new OperationResult(false, file.getPath());
                        } catch (Throwable e) {
                            DbUtils2.closeQuietly(writer);
                            DbUtils2.deleteFile(file);
                            if (e instanceof TaskCancelledException) {
                                result = null;
                            } else {
                                result = new OperationResult(true, e.getMessage());
                            }
                        } finally {
                            DbUtils2.closeQuietly(writer);
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        if (result != null) {
                            if (result.isError()) {
                                DbUtils2.showToast(MainActivity.this.getApplicationContext(), result.getMessage());
                            } else {
                                new MaterialDialog.Builder(MainActivity.this).setTitleRes(R.string.information).setCancelable(false).setMessage(MainActivity.this.getBoldString(R.string.export_settings_success, new CharSequence[]{result.getMessage()})).setPositiveTextRes(R.string.action_ok).setNeutralTextRes(R.string.action_share).setNeutralCallback((dialog, action) -> shareExportedFile(dialog, action)).show();
                            }
                        }
                    }
                };
                asyncTask.execute();
            } else if (requestCode == 129) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                try {
                    String chosen = intent == null ? null : intent.getStringExtra("result");
                    if (DbUtils2.isEmpty(chosen)) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_file));
                        return;
                    }
                    StorageFile file = new StorageFile(chosen);
                    if (!file.exists()) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_file));
                        return;
                    }
                    // Maps the list position of each choice to the section index used by the import
                    final Map<Integer, Integer> positions = new HashMap<>(13);
                    positions.put(0, 0);
                    positions.put(1, 12);
                    positions.put(2, 1);
                    positions.put(3, 2);
                    positions.put(4, 3);
                    positions.put(5, 4);
                    positions.put(6, 5);
                    positions.put(7, 6);
                    positions.put(8, 7);
                    positions.put(9, 8);
                    positions.put(10, 9);
                    positions.put(11, 10);
                    positions.put(12, 11);
                    positions.put(13, 13);
                    new MaterialDialog.Builder(this).setTitle(getString(R.string.import_data)).setCancelable(false).setAutoDismiss(false).setItems(getString(R.string.settings), getString(R.string.site_settings), getString(R.string.action_download), getString(R.string.action_bookmarks), getString(R.string.action_history), getString(R.string.last_saved_tabs), getString(R.string.hint_password), getString(R.string.saved_pages), getString(R.string.limit_number_of_part_for_domains), getString(R.string.website_concurrent_limit), getString(R.string.hosts_and_filters), getString(R.string.drm_video_playback_response), getString(R.string.force_enable_context_menu_choices), getString(R.string.domain_to_app_mapping)).setMultiChoiceItems(new Integer[]{
                            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
                    }, (dialog1, which, text) -> onMultiChoiceSelected(dialog1, which, text)).setNegativeText(getString(R.string.action_cancel)).setPositiveText(getString(R.string.action_import)).setNegativeCallback((dialog2, action) -> onImportConfirmed(dialog2, action)).setPositiveCallback(new MultiChoiceListener(this, positions, file)).setOnDismissListener(dialogInterface -> onImportDismissed(dialogInterface)).show();
                } catch (Throwable e) {
                    DbUtils2.showToast(getApplicationContext(), e.getMessage());
                }
            } else if (requestCode == 130) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                final String chosen = intent == null ? null : intent.getStringExtra("result");
                if (DbUtils2.isEmpty(chosen)) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_path));
                    return;
                }
                BackgroundTask asyncTask = new DialogAsyncTask(this) {
                    public StorageFile exportFile = null;

                    @Override
                    public Void doInBackground() throws IOException, ParserConfigurationException, TransformerException {
                        try {
                            OutputStream stream = null;
                            String id = intent.getStringExtra("extra_data");
                            DownloadInfo info = DbUtils2.isEmpty(id) ? null : (DownloadInfo) MainActivity.downloadInfoMap(MainActivity.this).get(id);
                            if (info != null) {
                                try {
                                    try {
                                        try {
                                            exportFile = new StorageFile(chosen + "/1DM_Download_" + info.ۦۘۖ() + "_" + DbUtils2.dateFormat.format(new Date()) + ".1dm");
                                            stream = exportFile.openOutputStream();
                                        } catch (IOException e) {
                                            DbUtils2.closeQuietly(stream);
                                            DbUtils2.deleteFile(exportFile);
                                            exportFile = new StorageFile(chosen + "/1DM_Download_" + DbUtils2.dateFormat.format(new Date()) + ".1dm");
                                            stream = exportFile.openOutputStream();
                                        }
                                    } catch (Exception e) {
                                        DbUtils2.deleteFile(exportFile);
                                        throw e;
                                    }
                                    try {
                                        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                        String data = MainActivity.buildXml(MainActivity.this, documentBuilder, info, DownloadTaskManager.getInstance().getStore().getExtra(info.ۦۛ۟()), false, false);
                                        stream.write(DbUtils2.toBytes(data).getBytes("UTF-8"));
                                        stream.flush();
                                    } catch (Exception e) {
                                        DbUtils2.deleteFile(exportFile);
                                        throw e;
                                    }
                                } finally {
                                    DbUtils2.closeQuietly(stream);
                                }
                            }
                            return null;
                        } catch (Throwable thrown) {
                            throw sneakyRethrow(thrown);
                        }
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        if (exportFile != null) {
                            DbUtils2.showMessage(MainActivity.this.getApplicationContext(), Html.fromHtml(MainActivity.this.getString(R.string.export_download_success, "<b>" + exportFile.getPath() + "</b>")));
                        }
                    }

                    // Rethrows any throwable without declaring it
                    private <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                };
                asyncTask.execute();
            } else if (requestCode == 131) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                try {
                    final String chosen = intent == null ? null : intent.getStringExtra("result");
                    if (DbUtils2.isEmpty(chosen)) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_file));
                        return;
                    }
                    new DialogAsyncTask(this) {
                        public DownloadItem2 info;

                        @Override
                        public Void doInBackground() throws Exception {
                            String content = DbUtils2.readText(DbUtils2.openStream(new StorageFile(chosen)));
                            if (DbUtils2.isEmpty(content)) {
                                throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                            }
                            try {
                                DownloadItem2 parsed = MainActivity.parseInfo(MainActivity.this, DocumentBuilderFactory.newInstance().newDocumentBuilder(), content, false);
                                info = parsed;
                                if (parsed == null || parsed.getInfo() == null) {
                                    throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                                }
                                if (DownloadTaskManager.getInstance().getStore().hasDownload(info.getInfo().ۦۛۡ())) {
                                    throw new TorrentListException(MainActivity.this.getString(R.string.download_exists));
                                }
                                if (!info.getInfo().ۦۢۘ()) {
                                    throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                                }
                                info.getInfo().ۦۖۡ().ۦۤۖ("");
                                for (ThreadInfo threadInfo : info.getThreads()) {
                                    threadInfo.ۦۗۦ(info.getInfo().ۦۛ۟());
                                }
                                return null;
                            } catch (Throwable e) {
                                if (e instanceof TorrentListException) {
                                    throw e;
                                }
                                throw new Exception(MainActivity.this.getString(R.string.invalid_file));
                            }
                        }

                        @Override
                        public void onPostExecute(Void unused) {
                            super.onPostExecute(unused);
                            DownloadItem2 item = info;
                            if (item != null && item.getInfo() != null && info.getInfo().ۦۢۘ()) {
                                MainActivity.restoreInfo(MainActivity.this, info.getInfo(), info.getThreads());
                            } else {
                                DbUtils2.showToast(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.invalid_file));
                            }
                        }
                    }.execute();
                } catch (Throwable e) {
                    DbUtils2.showToast(getApplicationContext(), e.getMessage());
                }
            } else if (requestCode == 138) {
                updateMenuItem(findMenuItem(R.id.action_disable_battery_optimization), DbUtils2.isBatteryOptimized(getApplicationContext()));
            } else if (requestCode == 154) {
                if (!DbUtils2.isSchedulerEnabled(getApplicationContext())) {
                    DbUtils2.showMessage(getApplicationContext(), getString(R.string.you_can_set_the_scheduler_now));
                } else {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.permission_denied));
                }
            } else if (requestCode == 144) {
                if (resultCode != RESULT_OK) {
                    return;
                }
                final String filePath = intent == null ? null : intent.getStringExtra("result");
                if (TextUtils.isEmpty(filePath)) {
                    DbUtils2.showToast(getApplicationContext(), getString(R.string.invalid_path));
                    return;
                }
                BackgroundTask asyncTask = new DialogAsyncTask(this) {
                    public OperationResult result;

                    @Override
                    public Void doInBackground() {
                        try {
                            Object returnObject = intent.getSerializableExtra("extra_return_object");
                            List<Integer> optionList = DownloadHelper.getOptions(returnObject);
                            if (optionList.size() > 0) {
                                boolean encoded = optionList.contains(0);
                                final StringBuilder content = new StringBuilder();
                                List<DownloadInfo> downloadInfos = new ArrayList<>(MainActivity.downloadInfoMap(MainActivity.this).size());
                                for (DownloadInfo info : (Collection<DownloadInfo>) MainActivity.downloadInfoMap(MainActivity.this).values()) {
                                    if (info.ۦ۠ۡ() || (!optionList.contains(2) || !optionList.contains(3) || !optionList.contains(4))
                                            && (!optionList.contains(2) || !info.ۦۜۚ())
                                            && (!optionList.contains(3) || !info.ۦۜۛ())
                                            && (!optionList.contains(1) || info.ۦۜۚ() || info.ۦۜۛ())) {
                                        continue;
                                    }
                                    downloadInfos.add(info);
                                }
                                Collections.sort(downloadInfos, new DownloadComparator(MainActivity.sortOrderValue(MainActivity.this)));
                                int i = 0;
                                for (DownloadInfo info : downloadInfos) {
                                    content.append(info.ۦۛۡ());
                                    if (encoded) {
                                        content.append("\t");
                                        content.append(info.ۦۘۖ());
                                    }
                                    content.append("\n");
                                    i++;
                                }
                                downloadInfos.clear();
                                if (content.length() > 0) {
                                    StorageFile file = new StorageFile(filePath + "/1DM_export-" + DbUtils2.dateFormat.format(new Date()) + ".txt");
                                    OutputStream outputStream = file.openOutputStream();
                                    outputStream.write(content.toString().getBytes("UTF-8"));
                                    outputStream.flush();
                                    outputStream.close();
                                    result = new OperationResult(false, MainActivity.this.getString(R.string.download_exported, "" + i, "\"" + file.getPath() + "\""));
                                } else {
                                    result = new OperationResult(true, MainActivity.this.getString(R.string.no_download_link_export));
                                }
                            }
                        } catch (Exception e) {
                            result = new OperationResult(true, e.getMessage());
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void unused) {
                        super.onPostExecute(unused);
                        if (result != null) {
                            if (result.isError()) {
                                DbUtils2.showToast(MainActivity.this.getApplicationContext(), result.getMessage());
                            } else {
                                DbUtils2.showMessage(MainActivity.this.getApplicationContext(), result.getMessage());
                            }
                        }
                    }
                };
                asyncTask.execute();
            }
        } catch (Throwable e) {

        }
    }

}
