/*
 * Carries out one background sync run per intent, choosing its path from intent extras. With
 * extra_parse_ab_list it only re-parses filter sources. With create_folders it prepares the
 * download folder and then updates filter lists. Otherwise it also fetches remote settings and
 * banners, saves bookmark thumbnails and clears temporary pages before the filter update. Every
 * path ends in the finally block, which kills the process. The shared cancelSignal is set in
 * onDestroy and passed to downloads and FilterManager so they can stop early.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.view.BannerManager;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.CancelSignal;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadManager;
import app.download.DownloadUtils;
import app.download.FilterManager;
import app.download.FilterSource;
import app.download.ParamMap;
import app.download.SourceType;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

/**
 * Background service that syncs settings and updates the ad-block filter lists.
 */
public class CheckAppVersion extends IntentService {
    /**
     * Shared by every download and parse this service starts. onDestroy flips it so that long
     * loops can stop between steps.
     */
    public final CancelSignal cancelSignal = new CancelSignal();

    public CheckAppVersion() {
        super("CheckAppVersion");
    }

    /**
     * Uses find rather than matches, so the anchors in the caller's pattern decide whether the
     * whole name must match.
     */
    public static boolean matchesName(Pattern pattern, File file, String name) {
        return pattern.matcher(name).find();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        BrowserApp.initApp(getApplication(), getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Cancels before super.onDestroy so that work still running on the worker thread sees the
        // signal.
        cancelSignal.cancel();
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Records whether startForeground was really called, so the finally block stops the
        // foreground state only in that case.
        boolean foreground = false;

        try {
            foreground = startForegroundNotice(getString(R.string.syncing_settings));
            DbUtils2.setSyncing(getApplicationContext(), true);

            DbUtils2.resetSync();

            // The early return still runs the finally block, so the process is killed after
            // parsing too.
            if (intent != null && intent.getBooleanExtra("extra_parse_ab_list", false)) {
                parseSourceFiles();
                return;
            }

            final String downloadFolder = DbUtils2.getPrefs(getApplicationContext()).getDownloadFolder();

            if (!DbUtils2.isUsable(downloadFolder)) {
                StorageFile folder = new StorageFile(downloadFolder);
                if (folder.exists()) {
                    if (!DbUtils2.getPrefs(getApplicationContext()).isCustomFolder()) {
                        DbUtils2.moveFile(folder.getFile(), DbUtils2.getPrefs(getApplicationContext()).getDefaultFolder());
                    } else {
                        folder.mkdirs();
                    }
                }
            }
            // The download folder's category folders (Torrents...), on the start's check and after a folder pick.
            DownloadUtils.createFolders(new File(downloadFolder), true);

            // This path skips the remote fetch and the cleanups below and goes straight to the
            // filter update.
            if (intent != null && (intent.getBooleanExtra("create_folders", false))) {
                updateFilterLists();
                return;
            }

            // fetch remote settings
            boolean saveThumbnails = false;
            try {
                final AtomicInteger counter = new AtomicInteger();
                if (DbUtils2.isNetworkAvailable(this)) {
                    // The banner lists are saved only when the map has entries. A key that is
                    // absent is passed on as null.
                    final Map<String, String> banner = DbUtils2.getSourceMap(getApplicationContext(), 30234);
                    if (banner.size() > 0)
                        BannerManager.getInstance().save(banner.get("b_i_list"), banner.get("b_e_list"), banner.get("b_d_list"), banner.get("b_r_list"));

                    final ParamMap paramMap = DbUtils2.getParamMap(getApplicationContext());

                    DownloadHelper.updateSettings(getApplicationContext(), paramMap.getSettingsItems());

                    try {
                        // Wrapped in its own try so that a failing broadcast does not skip the
                        // remote-settings fetch that follows.
                        final Intent settings = new Intent("idm.internet.download.manager.plus:action_refresh_settings").putExtra("items", paramMap.getSettingsItems());
                        sendBroadcast(settings);
                    } catch (Throwable ignore) {
                    }

                    // When this returns false, any leftover idm_plus_update.apk is deleted from
                    // the external, internal and cache locations.
                    if (!DbUtils2.fetchRemoteSettings(this, 30234, counter)) {
                        // remove leftover update packages
                        final String externalFolder = DbUtils2.getStoragePath(getApplicationContext(), false);
                        if (!DbUtils2.isUsable(externalFolder)) {
                            new StorageFile(externalFolder + "/Android/data/" + this.getPackageName() + "/files", "idm_plus_update.apk").delete();
                        }
                        final String internalFolder = DbUtils2.getStoragePath(getApplicationContext(), true);
                        if (!DbUtils2.isUsable(internalFolder)) {
                            new StorageFile(internalFolder + "/Android/data/" + this.getPackageName() + "/files", "idm_plus_update.apk").delete();
                        }

                        new StorageFile(getCacheDir(), "idm_plus_update.apk").delete();
                    }
                    // Reached only if nothing above threw and the network was available, so
                    // thumbnails are fetched only after a successful settings run.
                    saveThumbnails = true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // save missing bookmark thumbnails
            if (saveThumbnails) {
                try {
                    final File cacheFolder = getCacheDir();
                    final List<BookMarkItem> bookMarkItemList = DownloadHelper.loadBookmarks(getApplicationContext());
                    for (BookMarkItem bookMarkItem : bookMarkItemList) {
                        try {
                            if (!bookMarkItem.isJavaScript() && !bookMarkItem.isFolder()) {
                                // Thumbnails are cached as "b_" plus the URL's hashCode plus
                                // ".png". For example, a hash of -123 gives b_-123.png, and an
                                // existing file skips the download. The per-item try lets one bad
                                // bookmark not stop the rest.
                                if (!new File(cacheFolder, "b_".concat(String.valueOf(bookMarkItem.getUrl().hashCode())).concat(".png")).exists()) {
                                    DownloadHelper.saveThumbnail(this, bookMarkItem.getUrl(), DbUtils2.getPrefs(this).getDownloadPath(), null);
                                }
                            }
                        } catch (Throwable ignore) {
                        }
                    }
                    bookMarkItemList.clear();
                } catch (Throwable ignore) {
                }
            }

            // remove hosts.txt
            try {
                new StorageFile(this.getFilesDir(), "hosts.txt").delete();
            } catch (Throwable ignore) {
            }

            try {
                new StorageFile(DbUtils2.getPrefs(getApplicationContext()).getDownloadFolder(), ".tmppages").deleteRecursively();
            } catch (Throwable ignore) {
            }

            try {
                new StorageFile(getCacheDir(), "archived_pages").deleteRecursively();
            } catch (Throwable ignore) {
            }

            updateFilterLists();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (foreground) stopForeground(true);
            // Ends the whole process after every run, including early returns and caught
            // exceptions. This also ends anything else running in it.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Picks only enabled, non-manual sources whose files need a refresh. It hands them to
     * FilterManager and then broadcasts ACTION_REFRESH_ADBLOCK so listeners reload.
     */
    public final void parseSourceFiles() {
        startForegroundNotice(getString(R.string.parsing_source_files));
        final List<FilterSource> allSources = DownloadDatabase.getInstance(getApplicationContext()).loadSources(new AtomicInteger());
        List<FilterSource> parsedSources = new ArrayList<>(allSources.size());
        for (FilterSource source : allSources) {
            if (source.isEnabled() && source.getSourceType() != SourceType.MANUAL.getId() && DbUtils2.needsRefresh(source.getPath(true))) {
                parsedSources.add(source);
            }
        }
        final FilterManager filterManager = new FilterManager(null);
        filterManager.updateSources(getApplicationContext(), parsedSources, cancelSignal);

        try {
            sendBroadcast(new Intent("intent.action.ACTION_REFRESH_ADBLOCK"));
        } catch (Throwable ignore) {
        }
    }

    /**
     * Runs in four stages: prepare the filter folder, sync the built-in source by version, wipe
     * hosts files and do a full download on the first run, or else run a timed or pending-only
     * update.
     */
    public final void updateFilterLists() {
        final File filesDir = getFilesDir();

        long lastRun = 0;

        // create the filter folder
        try {
            // The stored path template has {{internal}} and {{external}} placeholders, which are
            // replaced with storage roots. An empty result or a failed mkdirs of its parent ends
            // the update early, while an exception here is ignored.
            String f = DbUtils2.getPrefs(this).getString("dummy");
            f = f.replace("{{internal}}", DbUtils2.getStoragePath(DbUtils2.getAppContext(), true));
            f = f.replace("{{external}}", DbUtils2.getStoragePath(DbUtils2.getAppContext(), false));
            if (TextUtils.isEmpty(f) || !new StorageFile(new StorageFile(f).getParent()).mkdirs()) {
                Log.e("AdblockerListSource", "Unable to create folder to save filters");
                return;
            }
        } catch (Throwable e) {
        }

        try {
            // local_1dmfv is raised after a successful download, after a download that flagged an
            // error, or when the source row is missing. A download that just returns false leaves
            // it unchanged, so the next run retries.
            final int version = DbUtils2.getPreferenceStore(this).getInt("srv_1dmfv");
            if (version > DbUtils2.getPreferenceStore(this).getInt("local_1dmfv")) {
                FilterSource oneDMfilterSource = DownloadDatabase.getInstance(getApplicationContext()).findSource(DbUtils2.FILTER_SOURCE_ID);

                if (oneDMfilterSource != null) {
                    final AtomicBoolean errorAtomic = new AtomicBoolean(false);
                    if (DownloadHelper.downloadSourceTracked(this, oneDMfilterSource, false, DbUtils2.getFilterSettings(getApplicationContext()).getFilterFolder(), cancelSignal, errorAtomic)) {
                        DbUtils2.getPreferenceStore(this).putInt("local_1dmfv", version);
                        DownloadDatabase.getInstance(getApplicationContext()).updateSource(oneDMfilterSource);
                    } else if (errorAtomic.get()) {
                        DbUtils2.getPreferenceStore(this).putInt("local_1dmfv", version);
                    }
                } else {
                    DbUtils2.getPreferenceStore(this).putInt("local_1dmfv", version);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            lastRun = DbUtils2.getPreferenceStore(this).getLong("abf_auto_download_last_run");

            // A last-run time of zero or less is treated as the first run. The old hosts files are
            // cleared and every source is downloaded in toaster mode, and the time is stored only
            // if downloadFilters returns true.
            if (lastRun <= 0) {
                try {
                    DbUtils2.deleteFile(new File(filesDir, "hosts.txt"));
                } catch (Throwable ignore) {
                }
                try {
                    DbUtils2.deleteFile(new File(filesDir, "hosts-online.txt"));
                } catch (Throwable ignore) {
                }
                try {
                    // Matches names such as hosts-42.txt. hosts-online.txt has no digits and is
                    // deleted separately above.
                    final Pattern pattern = Pattern.compile("^hosts-[\\d]+\\.txt$");
                    final File[] hostFiles = filesDir.listFiles((dir, name) -> matchesName(pattern, dir, name));
                    if (hostFiles != null) {
                        for (File file : hostFiles) {
                            DbUtils2.deleteFile(file);
                        }
                    }
                } catch (Throwable ignore) {
                }

                final List<FilterSource> sources = DownloadDatabase.getInstance(getApplicationContext()).loadSources(new AtomicInteger());
                if (downloadFilters(sources, true)) {
                    DbUtils2.getPreferenceStore(this).putLong("abf_auto_download_last_run", System.currentTimeMillis());
                }
            } else {
                // auto update after a given period
                List<FilterSource> newSources;
                if (DbUtils2.getFilterSettings(this).isAutoUpdateEnabled()) {
                    final int days = DbUtils2.getFilterSettings(this).getAutoUpdateDays();
                    // The timestamp is stored before downloading, so a failed download waits for
                    // the next period. For example, days = 7 needs 604,800,000 ms to have passed
                    // since the normalized last run.
                    if (days > 0 && DbUtils2.currentTime() - DbUtils2.normalizeTime(lastRun) >= TimeUnit.DAYS.toMillis(days)) {

                        DbUtils2.getPreferenceStore(this).putLong("abf_auto_download_last_run", System.currentTimeMillis());

                        newSources = DownloadDatabase.getInstance(getApplicationContext()).loadSources(new AtomicInteger());
                    } else {
                        return;
                    }
                } else {
                    // When the auto-update setting is off, a separate stored day count together
                    // with shouldAutoDownload decides the period instead.
                    final int days = DbUtils2.getPreferenceStore(this).getInt("abfauis");
                    if (days > 0 && DbUtils2.shouldAutoDownload(this)) {
                        if (DbUtils2.currentTime() - DbUtils2.normalizeTime(lastRun) >= TimeUnit.DAYS.toMillis(days)) {

                            DbUtils2.getPreferenceStore(this).putLong("abf_auto_download_last_run", System.currentTimeMillis());

                            newSources = DownloadDatabase.getInstance(getApplicationContext()).loadSources(new AtomicInteger());
                        } else {
                            return;
                        }
                    } else {
                        final AtomicBoolean error = new AtomicBoolean(false);
                        final List<FilterSource> sources = DownloadDatabase.getInstance(getApplicationContext()).loadPending(error);
                        // When no period applies, only pending sources are downloaded. This
                        // happens only if loading them reported no error and there are at least
                        // four.
                        if (!error.get() && sources.size() >= 4) {
                            downloadFilters(sources, false);
                        }
                        return;
                    }
                }

                downloadFilters(newSources, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only on API 26 and above with notifications allowed, and returns whether
     * startForeground ran. Every call reuses id 2, so later calls replace the text of the same
     * notification.
     */
    public final boolean startForegroundNotice(CharSequence message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && DbUtils2.isNotificationAllowed(getApplicationContext())) {
            final DownloadManager.DownloadRecord builder = new DownloadManager.DownloadRecord(getApplicationContext(), DownloadHelper.getChannelId(this));
            builder.setContentTitle(message).setSmallIcon(R.drawable.idm_notification_white);
            // -1 is 0xFFFFFFFF, which is opaque white.
            builder.setColor(-1);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentText(getString(R.string.my_app_name));
            builder.setOngoing(true);
            startForeground(2, builder.build());
            return true;
        }
        return false;
    }

    public final boolean downloadFilters(final List<FilterSource> sourceList, final boolean showToaster) {
        // A null or empty list counts as success, so the first-run caller records its timestamp.
        if (sourceList == null || sourceList.size() == 0) return true;

        boolean isUpdated = false;
        boolean isRefreshed = false;

        List<FilterSource> parsedSources = new ArrayList<>(sourceList.size());

        for (FilterSource source : sourceList) {
            final String path = source.getPath(true);
            // Only enabled WEB or LOCAL sources with both a path and a URL are handled. Any other
            // source is ignored.
            if (!TextUtils.isEmpty(path) && source.isEnabled() && (source.getSourceType() == SourceType.WEB.getId() || source.getSourceType() == SourceType.LOCAL.getId()) && !TextUtils.isEmpty(source.getUrl())) {
                final boolean refresh = DbUtils2.needsRefresh(path);
                // In toaster mode, a source whose file needs a refresh is not downloaded again.
                // Its stored row gets the file's length, modified time and zip timestamp, and is
                // marked unchanged and updated.
                if (showToaster && refresh) {
                    isRefreshed = true;
                    final StorageFile file = new StorageFile(path);
                    source.setLength(file.getLength(false)).setStatus(getString(R.string.file_not_changed)).setVersion(getZipTimestamp(file)).setModified(file.getLastModified(false)).setUpdated(true);
                    DownloadDatabase.getInstance(getApplicationContext()).updateSource(source);
                } else {
                    parsedSources.add(source);
                }
            }
        }

        if (parsedSources.size() > 0) {
            final File file = this.getFilesDir();

            File file1 = new File(file, "abnfp.bin");
            File file2 = new File(file, "abnhp.bin");
            File file3 = new File(file, "abcfp.bin");
            // A missing file among these three forces the parse step below, even if no download
            // succeeds.
            if (!file1.exists() || !file2.exists() || !file3.exists()) {
                isRefreshed = true;
            }

            for (FilterSource source : parsedSources) {
                new StringBuilder().append("Downloading ").append(source.getName());

                startForegroundNotice(TextUtils.concat(getString(R.string.downloading), " ", source.getName()));

                if (DownloadHelper.downloadSource(this, source, false, DbUtils2.getFilterSettings(getApplicationContext()).getFilterFolder(), cancelSignal)) {
                    isUpdated = true;
                    isRefreshed = true;
                }
                // After a cancel, the source row is left unwritten so that a partial result is not
                // stored.
                if (!cancelSignal.isCancelled()) {
                    DownloadDatabase.getInstance(getApplicationContext()).updateSource(source);
                }
            }
        } else {
            // with nothing downloaded, the result follows the refreshed sources
            isUpdated = isRefreshed;
        }

        // Re-selects, from the whole database, every enabled non-manual source whose file needs a
        // refresh. The sources parsed are therefore not limited to the ones downloaded in this
        // call.
        if (isRefreshed) {
            final List<FilterSource> allSources = DownloadDatabase.getInstance(getApplicationContext()).loadSources(new AtomicInteger());
            parsedSources = new ArrayList<>(allSources.size());
            for (FilterSource source : allSources) {
                if (source.isEnabled() && source.getSourceType() != SourceType.MANUAL.getId() && DbUtils2.needsRefresh(source.getPath(true))) {
                    parsedSources.add(source);
                }
            }

            startForegroundNotice(getString(R.string.parsing_source_files));
            final FilterManager filterManager = new FilterManager(null);
            filterManager.updateSources(getApplicationContext(), parsedSources, cancelSignal);

            try {
                sendBroadcast(new Intent("intent.action.ACTION_REFRESH_ADBLOCK"));
            } catch (Throwable ignore) {
            }
        }

        // Outside toaster mode the result is always true. In toaster mode it is true only if a
        // download succeeded, or, when nothing was queued, if a source was refreshed.
        return !showToaster || isUpdated;
    }

    /**
     * Reads the first zip entry's comment as a number, with -1 as the fallback, and clamps it to
     * at least 0. A file that is not a zip, or a zip with no entries, throws and yields 0, and the
     * finally block closes the zip.
     */
    public final long getZipTimestamp(final StorageFile file) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file.getFile());
            return Math.max(0, DbUtils2.parseLongOrDefault(zipFile.entries().nextElement().getComment(), -1));
        } catch (Throwable e) {
            return 0;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Throwable e) {

                }
            }
        }
    }
}
