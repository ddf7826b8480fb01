/*
 * Gives the screens and the download engine one shared access point to the app's SQLite store.
 * getInstance builds a single DownloadDatabase, and openHelper keeps a single Helper tied to the
 * application context; both sit in volatile statics guarded by a class-level lock. Most methods
 * are other names for a DownloadDao call, so several public names reach the same query. The rest
 * run their own SQL on tables such as downloads, threads, browser_tab_urls, host_sources and
 * banner_details, or read and write the "download_params" and "tiles" SharedPreferences. Building
 * an instance also points DownloadInfo.store at this instance's updateDownload.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.core.DownloadType;
import com.aspsine.multithreaddownload.core.a;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's download database, as the screens and the engine reach it (getInstance): the
 * DownloadDao over the one SQLite file (Helper), with the calls its users make under their own
 * names leading to the DAO method that does the work.
 */
public class DownloadDatabase extends DownloadDao {
    public static final String DATABASE_NAME = "download.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. When it is
     * higher, it calls onUpgrade with both numbers. A file that does not exist yet gets onCreate
     * instead. DownloadDao.onUpgrade therefore sees exactly these two values.
     */
    public static final int DATABASE_VERSION = 65;

    /**
     * Both fields are volatile so that the double-checked locking below never hands another thread
     * a reference to an object that is only partly built.
     */
    private static volatile Helper helper;
    private static volatile DownloadDatabase instance;

    /** Opens the SQLite file: DownloadDao creates the tables and runs the upgrade steps. */
    public static class Helper extends SQLiteOpenHelper {
        public Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DownloadDao.createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DownloadDao.onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * The context the current helper was built with. openHelper compares it by identity and builds
     * a new Helper when a different application context arrives.
     */
    private static volatile Context helperApp;

    /** The database file of the running Application (the one BrowserApp put in DbUtils2.appContext). */
    public static Helper openHelper(Context context) {
        // The context is chosen in this order: DbUtils2.appContext, then the caller's application
        // context, then the caller's context itself. Holding an application context rather than a
        // screen keeps the helper from pinning an Activity.
        Context app = DbUtils2.appContext != null ? DbUtils2.appContext
                : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The first check runs without a lock as a fast path. The check is repeated under the
        // class lock so that two threads racing here build only one Helper.
        if (helper == null || helperApp != app) {
            synchronized (DownloadDatabase.class) {
                if (helper == null || helperApp != app) {
                    helperApp = app;
                    helper = new Helper(app);
                }
            }
        }
        return helper;
    }

    /**
     * Only the context of the very first call builds the instance. Later calls return that same
     * object and do not use their context argument.
     */
    public static DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDatabase.class) {
                if (instance == null) {
                    instance = new DownloadDatabase(context);
                }
            }
        }
        return instance;
    }

    public static DownloadDatabase getDatabase(Context context) {
        return getInstance(context);
    }

    public static DownloadDatabase database(Context context) {
        return getInstance(context);
    }

    public DownloadDatabase(Context context) {
        // The DownloadDao constructor runs first, so the database is ready before the hook below
        // is set.
        super(context);
        // The static hook is global. Each new DownloadDatabase points it at its own
        // updateDownload, so the most recently constructed instance receives the stores.
        DownloadInfo.store = this::updateDownload;
    }

    /**
     * Closing is null-safe and swallows anything thrown. A close inside a finally block therefore
     * never replaces the value being returned or an exception already in flight.
     */
    private static void close(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Collects column 0 of every result row in order and returns an empty list when nothing
     * matches. args may be null for queries that have no placeholders, as getHistoryUrls passes
     * it.
     */
    private List<String> strings(String sql, String... args) {
        List<String> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            while (c.moveToNext()) list.add(c.getString(0));
        } finally {
            close(c);
        }
        return list;
    }

    // ------------------------------------------------------------------ downloads

    public List<DownloadInfo> getAll() {
        return getDownloadInfos(false);
    }

    public List<DownloadInfo> getAllDownloads() {
        return getDownloadInfos(false);
    }

    public List<DownloadInfo> loadDownloadInfos(Context context) {
        return getDownloadInfos(false);
    }

    /**
     * Unlike the no-argument variants, this filters by the given tags through getDownloads.
     */
    public List<DownloadInfo> getDownloadInfos(Context context, ArrayList<String> tags) {
        return getDownloads(context, tags);
    }

    public List<DownloadInfo> getDownloadInfosByTags(List<String> tags) {
        return queryDownloads(tags);
    }

    public List<DownloadInfo> getDownloadInfosByIds(int[] ids, boolean skipFilter) {
        return getDownloads(ids, skipFilter);
    }

    /** Every download; a true flag is passed to each one (see DownloadDao.getDownloadInfos). */
    public List<DownloadInfo> getDownloadInfosByState(boolean flag) {
        return getDownloadInfos(flag);
    }

    public DownloadInfo findInfo(String tag) {
        return getDownloadByTag(tag);
    }

    public DownloadInfo findDownload(String infoHash) {
        return getTorrentDownloadInfo(infoHash);
    }

    public DownloadInfo findTorrentDownload(String infoHash) {
        return getTorrentDownloadInfo(infoHash);
    }

    public DownloadInfo findByHash(String infoHash, String exceptTag) {
        return getDownloadInfo(infoHash, exceptTag);
    }

    public boolean hasDownloadInfo(String infoHash) {
        return hasInfoHash(infoHash);
    }

    public boolean contains(String infoHash) {
        return hasInfoHash(infoHash);
    }

    /** Whether a download other than tag uses the same torrent. */
    public boolean isTorrentStored(String infoHash, String tag) {
        return hasDuplicateHash(infoHash, tag);
    }

    public boolean isFileInUse(String infoHash, String tag) {
        return hasDuplicateHash(infoHash, tag);
    }

    public Set<String> getIds() {
        return getUpperTags();
    }

    /** The ids of the downloads of this link saved in this folder. */
    public Set<Integer> getTaskIds(String url, String folder) {
        Set<Integer> ids = new LinkedHashSet<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select _id from downloads where uri = ? and path = ?", new String[]{url, folder});
            while (c.moveToNext()) ids.add(c.getInt(0));
        } finally {
            close(c);
        }
        return ids;
    }

    /** Saves the download (a new row, or the row of its tag updated) and replaces its thread rows. */
    public void insert(DownloadInfo info, List threads) {
        if (downloadExists(info.tag)) {
            updateDownload(info);
        } else {
            insertDownload(info, true, true);
        }
        if (threads != null) {
            deleteThreadsByTag(info.tag);
            insertThreads(info.tag, toThreads(threads));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<ThreadInfo> toThreads(List threads) {
        List<ThreadInfo> list = new ArrayList<>(threads.size());
        for (Object t : threads) if (t instanceof ThreadInfo) list.add((ThreadInfo) t);
        return list;
    }

    public void insert(DownloadInfo info) {
        insert(info, null);
    }

    public void addTask(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void saveTask(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void saveInfo(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void saveDownload(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void saveDownload(DownloadInfo info) {
        insert(info, null);
    }

    public void update(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void update(DownloadInfo info) {
        updateDownload(info);
    }

    public void saveThreads(DownloadInfo info, List<ThreadInfo> threads) {
        // A null list becomes an empty one, so insert deletes every thread row of the tag and
        // inserts none. A null here therefore clears the rows rather than keeping them.
        insert(info, threads == null ? new ArrayList<ThreadInfo>() : threads);
    }

    /** Gives the row of tag info's settings and link (the existing download is refreshed in place). */
    public void saveOrUpdate(String tag, DownloadInfo info, List threads) {
        // Null threads stay null for updateUris. Otherwise only the ThreadInfo elements are passed
        // on.
        updateUris(tag, info, threads == null ? null : toThreads(threads));
    }

    public void replaceDownload(String tag, DownloadInfo info, List threads) {
        saveOrUpdate(tag, info, threads);
    }

    public void updateDownloads(Collection<DownloadInfo> downloads) {
        for (DownloadInfo info : downloads) updateDownload(info);
    }

    /**
     * Addresses the row by its numeric _id, not by its tag.
     */
    public void updateStateCode(int id, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        getWritableDatabase().update("downloads", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void setPriority(String tag, int order) {
        ContentValues v = new ContentValues();
        v.put("ordernum", order);
        // Both sides are upper-cased, so the tag matches regardless of case: "abc" updates the row
        // stored as "ABC".
        getWritableDatabase().update("downloads", v, "upper(tag) = ?", new String[]{tag.toUpperCase()});
    }

    public void setPriority(List<String> tags, int order) {
        for (String tag : tags) setPriority(tag, order);
    }

    public void renameDownload(int id, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        getWritableDatabase().update("downloads", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void rename(int id, String name) {
        renameDownload(id, name);
    }

    /** Frees the name: the stored download at folder/name is renamed (see rename). */
    public void move(String folder, String name) {
        rename(folder, name);
    }

    public void updateFolder(long id, String folder) {
        ContentValues v = new ContentValues();
        v.put("path", folder);
        getWritableDatabase().update("downloads", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** Remembers the folder the download was queued into as a recent folder and saves it there. */
    public void addToFolder(String folder, DownloadInfo info, List<String> folders) {
        // The folder is recorded as recent before the download is touched. The caller's list gains
        // the folder only when it is not already in it, and the info is then stored with its new
        // folder.
        saveRecentFolder(folder);
        if (folders != null && !folders.contains(folder)) folders.add(folder);
        info.setFolder(folder);
        updateDownload(info);
    }

    public void delete(String tag) {
        deleteThreadsAndDownloadsByTag(tag);
    }

    public void removeDownloadInfo(String tag) {
        deleteThreadsAndDownloadsByTag(tag);
    }

    public void deleteAll(List<String> tags) {
        deleteByTags(tags);
    }

    public void removeDownloadInfos(List<String> tags) {
        deleteByTags(tags);
    }

    public void updateDecryptionKeys(Set<String> tags, String key, String iv) {
        updateM3u8Keys(tags, key, iv);
    }

    /** The stored download (other than exceptTag) that writes the file name in folder, or null. */
    public TagLength findByName(String folder, String name, String exceptTag) {
        Cursor c = null;
        try {
            // Name and path must match exactly, with case counted, unlike rename's
            // case-insensitive lookup. limit 1 returns only the first match. A null exceptTag is
            // sent as an empty string so the placeholder always has a value.
            c = getReadableDatabase().rawQuery("select tag, name, path, length, state from downloads where path = ? and name = ? and upper(tag) != ? limit 1",
                    new String[]{folder, name, exceptTag == null ? "" : exceptTag.toUpperCase()});
            // The selected columns tag, name, path, length and state feed the TagLength
            // constructor in that same order.
            return c.moveToNext() ? new TagLength(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4)) : null;
        } finally {
            close(c);
        }
    }

    /** Downloads of this link, with their name, folder and length, to spot a repeat. */
    public List<TagLength> getDownloadItems(String url) {
        // Passing a null folder searches every folder. The list comes out in tag order because it
        // is copied from a TreeMap.
        return new ArrayList<>(getDownloadItemMap(url, null).values());
    }

    public TreeMap<String, TagLength> getDownloadItemMap(String url, String folder) {
        TreeMap<String, TagLength> map = new TreeMap<>();
        Cursor c = null;
        try {
            // Which of the two queries runs depends only on whether folder is null. Both read the
            // same five columns.
            c = folder == null
                    ? getReadableDatabase().rawQuery("select tag, name, path, length, state from downloads where uri = ?", new String[]{url})
                    : getReadableDatabase().rawQuery("select tag, name, path, length, state from downloads where uri = ? and path = ?", new String[]{url, folder});
            while (c.moveToNext()) {
                // Entries are keyed by tag, so the map is sorted by tag. If a tag appears in two
                // rows, the later row wins.
                map.put(c.getString(0), new TagLength(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4)));
            }
        } finally {
            close(c);
        }
        return map;
    }

    // ------------------------------------------------------------------ threads

    public List<ThreadInfo> getThreadInfos(String tag) {
        return getThreads(tag);
    }

    public List<ThreadInfo> ۦۚۦ(String tag) {
        return getThreads(tag);
    }

    public ThreadInfo getThreadInfo(String tag, int threadId) {
        return getThread(tag, threadId);
    }

    public boolean hasThreadInfo(String tag, int threadId) {
        return threadExists(tag, threadId);
    }

    public void insertThreadInfo(ThreadInfo thread, DownloadInfo info) {
        insertThread(thread, info);
    }

    public void updateThread(ThreadInfo thread, DownloadInfo info) {
        updateThreadInfo(thread, info);
    }

    /** Whether the thread has written all its bytes. */
    public boolean isThreadComplete(String tag, int threadId) {
        // A missing thread is never complete, and neither is one whose length is 0 or less. For
        // example, length 1000 with finished 1000 gives true, while length 0 with finished 500
        // gives false.
        ThreadInfo t = getThread(tag, threadId);
        return t != null && t.getLength() > 0 && t.getFinished() >= t.getLength();
    }

    /** Keeps the bytes a thread had written when it failed. */
    public void updateThreadError(String tag, int threadId, long finished, long completed) {
        ContentValues v = new ContentValues();
        // Stores the larger of the two counts. For example, finished 100 and completed 250 write
        // 250.
        v.put("finished", Math.max(finished, completed));
        // Matches the tag case-insensitively together with the thread id. A thread row that does
        // not exist is left unwritten.
        getWritableDatabase().update("threads", v, "upper(tag) = ? and id = ?", new String[]{tag.toUpperCase(), String.valueOf(threadId)});
    }

    /** Stores one thread's progress; only the columns of the threads table are kept. */
    public void updateThreadFull(int downloadId, int threadId, long start, long end, long length, long completed, int status,
                                 int speed, long lastModified, String etag, int statusCode, int retryCount, long updateTime,
                                 long downloadedBytes, long timestamp, long size) {
        String tag = null;
        Cursor c = null;
        try {
            // Only the _id is known, so the tag that keys the threads table is looked up first.
            c = getReadableDatabase().rawQuery("select tag from downloads where _id = ?", new String[]{String.valueOf(downloadId)});
            if (c.moveToNext()) tag = c.getString(0);
        } finally {
            close(c);
        }
        // When no download has this id, nothing is written.
        if (tag == null) return;
        ContentValues v = new ContentValues();
        v.put("start", start);
        v.put("end", end);
        // The completed argument, not downloadedBytes, becomes the stored finished count.
        v.put("finished", completed);
        v.put("length", length);
        getWritableDatabase().update("threads", v, "upper(tag) = ? and id = ?", new String[]{tag.toUpperCase(), String.valueOf(threadId)});
    }

    // ------------------------------------------------------------------ folders and history

    public Set<String> getDownloadFolders() {
        return getDistinctPaths();
    }

    public Set<String> getCategoryFolders() {
        // The copy keeps getRecentFolders' order and drops repeated paths.
        return new LinkedHashSet<>(getRecentFolders());
    }

    /** The file names of the downloads, grouped by folder; every name is also added to allNames. */
    public Map<String, Set<String>> getFileNamesByFolder(Set<String> allNames) {
        Map<String, Set<String>> map = new HashMap<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select path, name from downloads", null);
            while (c.moveToNext()) {
                String path = c.getString(0), name = c.getString(1);
                // Rows that lack a path or a name are skipped, so neither the map nor allNames
                // ever receives a null.
                if (path == null || name == null) continue;
                Set<String> names = map.get(path);
                if (names == null) map.put(path, names = new HashSet<>());
                names.add(name);
                // allNames is optional. Because it is a Set, a name used in several folders is
                // added to it only once.
                if (allNames != null) allNames.add(name);
            }
        } finally {
            close(c);
        }
        return map;
    }

    public List<String> getFolderHistory() {
        return getRecentFolders();
    }

    public void saveLocation(String path) {
        saveRecentFolder(path);
    }

    public void removeFolder(String path) {
        deleteRecentFolder(path);
    }

    /** The links typed before, newest first (kept in browser_tab_urls under tab ids below 0). */
    public Set<String> getHistoryUrls() {
        // History rows use negative tab_ids, and each newer entry gets a smaller number. Ordering
        // ascending therefore puts the newest first, and the LinkedHashSet keeps that order while
        // dropping repeats.
        return new LinkedHashSet<>(strings("select url from browser_tab_urls where tab_id < 0 order by tab_id", (String[]) null));
    }

    public void insertHistory(String url) {
        saveUrlHistory(url, null);
    }

    public void saveSearch(String text) {
        saveUrlHistory(text, null);
    }

    /** Saves a batch link, with the name it was added under, when flag is set. */
    public void saveHistory(long id, String url, String user, String pass, boolean flag) {
        // Only url and user reach the history, with user stored as the title. Nothing is saved
        // when flag is false.
        if (flag) saveUrlHistory(url, user);
    }

    private void saveUrlHistory(String url, String title) {
        // A null or empty text is never stored.
        if (TextUtils.isEmpty(url)) return;
        SQLiteDatabase db = getWritableDatabase();
        // An earlier copy of the same text is removed first, so repeating an entry moves it to the
        // front instead of listing it twice.
        db.delete("browser_tab_urls", "tab_id < 0 and url = ?", new String[]{url});
        long min = 0;
        Cursor c = null;
        try {
            c = db.rawQuery("select min(tab_id) from browser_tab_urls where tab_id < 0", null);
            // With no history rows, min(...) is null, and Android's SQLite cursor reads that null
            // as 0.
            if (c.moveToNext()) min = c.getLong(0);
        } finally {
            close(c);
        }
        ContentValues v = new ContentValues();
        // The new id is one below the current minimum. Entries at -1 and -2 give -3, which sorts
        // first. An empty history gives Math.min(0, 0) - 1 = -1.
        v.put("tab_id", Math.min(min, 0) - 1);
        v.put("url", url);
        v.put("title", title);
        db.insert("browser_tab_urls", null, v);
    }

    public List<StringPair> getLastSavedTabs() {
        return getBrowserTabPairs();
    }

    // ------------------------------------------------------------------ credentials, limits, mappings

    public void insertRecord(long id, String domain, String user, String pass, boolean forSubdomains) {
        saveRecord(id, domain, user, pass, forSubdomains);
    }

    public List<ServerAccount> getPasswords() {
        return getCredentials();
    }

    public Map<String, DomainPartLimit> getDomainLimits() {
        return getDomainPartLimits();
    }

    public void insertDomainPartLimit(long id, String domain, int partLimit, int useForSubdomain, boolean refresh) {
        // Only the value 1 counts as true for the subdomain flag; 0, 2 and any other number give
        // false.
        setDomainPartLimit(id, domain, partLimit, useForSubdomain == 1, refresh);
    }

    public void insertWebsiteLimit(WebsiteLimit limit, boolean refresh) {
        saveWebsiteLimit(limit, refresh);
    }

    public void insertOrReplace(WebsiteLimit limit, boolean refresh) {
        saveWebsiteLimit(limit, refresh);
    }

    public Map<String, String> getAppMappings() {
        return getUrlAppMappings();
    }

    public Set<String> getAppMappingKeys() {
        return getUrlAppMappingDomains();
    }

    public void addMappings(Map<String, String> map) {
        // The writable database is opened here and handed to the DAO call.
        replaceUrlAppMappings(getWritableDatabase(), map);
    }

    /** Saves the mapping, or throws with message when its domain already has one. */
    public void addRecordIfAbsent(UrlAppMappingRecord record, String message) throws Exception {
        saveUrlAppMapping(record, message);
    }

    public void insertUrlMapping(UrlAppMappingRecord record, String message) throws Exception {
        saveUrlAppMapping(record, message);
    }

    public void addWebsiteSettings(WebsiteSettingsInfo settings) {
        saveSiteSettings(settings);
    }

    public void saveWebsites(Collection websites) {
        List<WebsiteSettingsInfo> list = new ArrayList<>(websites.size());
        // Elements that are not WebsiteSettingsInfo are dropped without an error before the list
        // is saved.
        for (Object o : websites) if (o instanceof WebsiteSettingsInfo) list.add((WebsiteSettingsInfo) o);
        saveWebsiteSettings(list);
    }

    public void saveWebsites(List<WebsiteSettingsInfo> websites) {
        saveWebsiteSettings(websites);
    }

    // ------------------------------------------------------------------ hosts, consent, context menu

    public List<SelectionItem> getWhitelist() {
        return getWhitelistItems();
    }

    public Set<String> getSelectionKeys() {
        // Returns a fresh HashSet, so the caller can change it without touching the DAO's result.
        return new HashSet<>(getSourceHosts());
    }

    public void insertSelection(String host, int selected) {
        // The host row is added first. A selected value of 0 or less then forces its selected
        // column to 0, while a positive value leaves whatever insertHostSource stored.
        insertHostSource(host);
        if (selected <= 0) {
            ContentValues v = new ContentValues();
            v.put("selected", 0);
            getWritableDatabase().update("host_sources", v, "host = ?", new String[]{host});
        }
    }

    public void updateSelection(SelectionItem item) {
        updateHostSources(item);
    }

    public void updateHost(SelectionItem item) {
        updateHostWhitelist(item);
    }

    /** The title last saved for a page of this host, or the host itself. */
    public String fetchTitle(String host) {
        // The host is wrapped in % so it matches anywhere in a saved page's url, and any % or _
        // inside the host also act as LIKE wildcards. Rows without a title are ignored, and the
        // newest saved page wins.
        List<String> titles = strings("select title from saved_pages where url like ? and title is not null order by saved desc limit 1", "%" + host + "%");
        return titles.isEmpty() ? host : titles.get(0);
    }

    /** 1 allowed, 0 blocked, -1 not asked yet. */
    public int getDrmDecision(String host) {
        return getConsentSelected(host);
    }

    public void saveDrmAllow(String host) {
        setProtectedContentConsent(host);
    }

    public void saveDrmBlock(String host) {
        saveProtectedContentConsent(host);
    }

    public Map<String, Integer> getDrmResponses() {
        return getProtectedContentConsents();
    }

    public Set<String> getContextMenuChoices() {
        return getContextMenuDisabledDomains();
    }

    public void disableEntry(String domain) {
        saveDomainDisableContextMenu(domain);
    }

    public void enableEntry(String domain) {
        // Deleting the row reverses disableEntry for that exact domain.
        getWritableDatabase().delete("domain_disable_context_menu", "domain = ?", new String[]{domain});
    }

    // ------------------------------------------------------------------ saved pages and settings export

    public boolean hasSavedPage(SavedPage page) {
        // A null page gives false. Otherwise the page's uuid is looked up among the saved-page
        // keys.
        return page != null && getSavedPageKeys().contains(page.getUuid());
    }

    public Set<String> getExistingKeys() {
        return getSavedPageKeys();
    }

    /** The keys of the saved pages already here, which an import skips. */
    public Set<String> getExcludedKeys() {
        return getSavedPageKeys();
    }

    /** A domain whose context menu the browser leaves alone. */
    public void addExcludedKey(String domain) {
        saveDomainDisableContextMenu(domain);
    }

    /** Each filter source's url with its uuid. */
    public Map<String, String> getStringEntries() {
        return getSourceUrlToUuidMap();
    }

    public void clearStringPairs() {
        clearBrowserTabs();
    }

    public List<a> getShortcuts() {
        return getShortcutMenuItems();
    }

    /** The menu strip shortcuts as the strip shows them. */
    public List<DownloadType> getAllMenuItems() {
        // Items that are already DownloadType are passed through unchanged.
        List<a> items = getShortcutMenuItems();
        List<DownloadType> list = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            for (a item : items) {
                if (item instanceof DownloadType) {
                    list.add((DownloadType) item);
                } else {
                    // Each other item is copied into a new DownloadType with its action, title,
                    // data, data2 and icon-colour flag. Its uuid and orderId are set separately
                    // because the constructor does not take them.
                    DownloadType type = new DownloadType(item.action, item.title, item.data, item.data2, item.applyIconColor);
                    type.uuid = item.uuid;
                    type.orderId = item.orderId;
                    list.add(type);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public void saveMenuStrip(List items) {
        // The cast is unchecked, so the element types are not verified at this point.
        replaceShortcutMenu((List<a>) items);
    }

    public Map<String, List<ScriptRule>> loadScriptRules() {
        return getButtonInjectionRules();
    }

    // ------------------------------------------------------------------ any table (ObjectCrudActivity)

    public Cursor query(String table, String orderBy) {
        return rawTableQuery(table, orderBy);
    }

    public void deleteAll(String table) {
        clearTable(table);
    }

    public void deleteByIds(String table, Set<Long> ids) {
        deleteRowsByIds(table, ids);
    }

    // ------------------------------------------------------------------ filter sources

    public List<FilterSource> loadSources(AtomicInteger maxOrder) {
        return getFilterSources(maxOrder);
    }

    public List<FilterSource> loadPending(AtomicBoolean error) {
        return getEnabledFilterSources(error);
    }

    public FilterSource findSource(String uuid) {
        return getFilterSource(uuid);
    }

    public void saveSource(FilterSource source) {
        saveFilterSource(source);
    }

    public void updateSource(FilterSource source) {
        saveFilterSource(source);
    }

    public void removeSource(FilterSource source) {
        deleteFilterSource(source);
    }

    public void insertFilterSources(Collection<FilterSource> sources) {
        saveFilterSources(sources);
    }

    /** Removes every filter source and puts the built-in ones back. */
    public void resetSources() {
        // The sources are cleared before the defaults are inserted, so the built-in sources end up
        // as the only rows.
        clearFilterSources();
        insertDefaultSources(getWritableDatabase());
    }

    // ------------------------------------------------------------------ banners

    public void addDisabledIds(Set<Long> ids) {
        disableBanners(ids);
    }

    public void addDeletedIds(Set<Long> ids) {
        deleteBannerDetails(ids);
    }

    public void addEnabledIds(Set<Long> ids) {
        ContentValues v = new ContentValues();
        v.put("disable", 0);
        // Each id runs its own update. An empty set writes nothing, and an id with no row changes
        // nothing.
        for (Long id : ids) getWritableDatabase().update("banner_details", v, "id = ?", new String[]{String.valueOf(id)});
    }

    public void updateShowCount(long id, long count) {
        updateShownCounter(id, count);
    }

    public List<PromoItem> getAllPromoItems() {
        return getPromoItems();
    }

    public void replacePromoItems(List<PromoItem> items, boolean upgrade) {
        saveBanners(items, upgrade);
    }

    // ------------------------------------------------------------------ more of the callers' names

    public void addDownload(long id, String domain, String user, String pass, boolean forSubdomains) {
        saveRecord(id, domain, user, pass, forSubdomains);
    }

    public void insertStringPair(long tabId, String url, String title, boolean desktopMode, int order) {
        // The long tab id is narrowed to int. A value beyond the int range, such as 2147483648,
        // wraps around to a negative number.
        saveBrowserTab((int) tabId, url, title, desktopMode, order);
    }

    /** The names of the stored downloads in a folder. */
    public Set<String> getFileNames(String folder, String exceptTag) {
        // Returns a new HashSet built from the map's keys, so changes to the set do not reach the
        // map.
        return new HashSet<>(getItemsByPath(folder, exceptTag).keySet());
    }

    public Set<String> getNamesFor(String folder, String exceptTag) {
        return getFileNames(folder, exceptTag);
    }

    public Set<String> getCategories(String folder, String exceptTag) {
        return getFileNames(folder, exceptTag);
    }

    /** Whether a download of this link has finished. */
    public boolean isCompleted(String url) {
        Cursor c = null;
        try {
            // Counts the rows with this exact uri whose state equals DownloadInfo.STATE_FINISHED.
            // Any count above 0 means true.
            c = getReadableDatabase().rawQuery("select count(1) from downloads where uri = ? and state = ?",
                    new String[]{url, String.valueOf(DownloadInfo.STATE_FINISHED)});
            return c.moveToNext() && c.getInt(0) > 0;
        } finally {
            close(c);
        }
    }

    public void updateInfo(DownloadInfo info) {
        updateDownload(info);
    }

    /** Saves a download in the given state; true when it was written. */
    public boolean saveItem(DownloadInfo info, int state, boolean sendBroadcast) {
        // The state is set on the object before the write, so the object keeps the new state even
        // when insertDownload returns false.
        info.setStateCode(state);
        return insertDownload(info, true, sendBroadcast);
    }

    /** Gives the stored download at folder/name a free name, so a new one can take that name. */
    public void rename(String folder, String name) {
        Cursor c = null;
        String tag = null;
        try {
            // The name is compared upper-cased on both sides, so "Video.MP4" finds "video.mp4".
            // Because of limit 1, only one stored download gets renamed.
            c = getReadableDatabase().rawQuery("select tag from downloads where path = ? and upper(name) = ? limit 1",
                    new String[]{folder, name == null ? "" : name.toUpperCase()});
            if (c.moveToNext()) tag = c.getString(0);
        } finally {
            close(c);
        }
        // When no stored download has this name, nothing is renamed.
        if (tag == null) return;
        Set<String> taken = new HashSet<>();
        // The taken names are upper-cased so the free-name search ignores case, just like the
        // lookup above.
        for (String s : getFileNames(folder, null)) if (s != null) taken.add(s.toUpperCase());
        // The extension is split only when the dot is not the first character. ".nomedia"
        // therefore keeps the whole name as its base and becomes ".nomedia (1)".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // The counter climbs until the candidate is free. For example, "Report.pdf" with
        // "report.pdf" and "Report (1).pdf" taken becomes "Report (2).pdf". A name that is not
        // taken at all is kept as it is.
        for (int n = 1; taken.contains(candidate.toUpperCase()); n++) candidate = base + " (" + n + ")" + ext;
        // The folder stays the same and only the name changes, written to the row of the tag found
        // above.
        updatePathAndName(tag, folder, candidate);
    }

    public void deleteById(long id) {
        removeSiteSettingsById(id);
    }

    public void deleteByUrl(String domain) {
        deleteSiteSettings(getWritableDatabase(), domain);
    }

    public void insertServerAccount(long id, String domain, String user, String pass, String authType,
                                    boolean forSubdomains, boolean notify) {
        saveCredentials(id, domain, user, pass, forSubdomains, true, notify);
    }

    /** Whether the downloads saved in this folder were set to be moved when done. */
    public boolean shouldMoveFile(String folder) {
        Cursor c = null;
        try {
            // True when at least one download in this exact folder has move_file set to 1.
            c = getReadableDatabase().rawQuery("select count(1) from downloads where path = ? and move_file = 1", new String[]{folder});
            return c.moveToNext() && c.getInt(0) > 0;
        } finally {
            close(c);
        }
    }

    // The values kept beside the tables (the "download_params" preferences insertParams writes).

    private android.content.SharedPreferences params() {
        // Private preferences that live next to the database. setBoolean and setLastUrl write into
        // them, always as strings.
        return context.getSharedPreferences("download_params", Context.MODE_PRIVATE);
    }

    public Collection<DownloadEntry3> getDownloadEntries() {
        List<DownloadEntry3> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : params().getAll().entrySet()) {
            // Each value is turned into text with String.valueOf, so a null becomes "null". The
            // order follows the map returned by getAll.
            list.add(new DownloadEntry3(e.getKey(), String.valueOf(e.getValue())));
        }
        return list;
    }

    public void setBoolean(String key, boolean value) {
        // The flag is stored as the text "true" or "false", so it must be read back with
        // getString, not getBoolean.
        params().edit().putString(key, String.valueOf(value)).apply();
    }

    // Quick-settings tiles, each kept as its JSON under its id in the "tiles" preferences.

    public void updateTile(String tileId, String json) {
        context.getSharedPreferences("tiles", Context.MODE_PRIVATE).edit().putString(tileId, json).apply();
    }

    public void removeTile(String tileId) {
        context.getSharedPreferences("tiles", Context.MODE_PRIVATE).edit().remove(tileId).apply();
    }

    public String getTile(String tileId) {
        // Returns null when no tile with this id has been saved.
        return context.getSharedPreferences("tiles", Context.MODE_PRIVATE).getString(tileId, null);
    }

    public void updateDownload(String tag, DownloadInfo info, List threads) {
        saveOrUpdate(tag, info, threads);
    }

    public void saveInfo(WebsiteSettingsInfo settings) {
        saveSiteSettings(settings);
    }

    /** Stores a thread's progress, the thread found by its url and id. */
    public void updateThreadInfo(String url, int threadId, long finished, long length) {
        ContentValues v = new ContentValues();
        v.put("finished", finished);
        // A length of 0 or less leaves the stored length unchanged, and only finished is written.
        if (length > 0) v.put("length", length);
        // Unlike the tag-based updates, this matches the thread by its uri and id.
        getWritableDatabase().update("threads", v, "uri = ? and id = ?", new String[]{url, String.valueOf(threadId)});
    }

    /** Frees the name: the stored download at folder/name is renamed (see rename). */
    public void updateState(String folder, String name) {
        rename(folder, name);
    }

    /** Replaces the thread rows of a download. */
    public void saveThreads(String tag, List<ThreadInfo> threads) {
        // The old rows are always deleted. A null list therefore leaves the download with no
        // thread rows at all.
        deleteThreadsByTag(tag);
        if (threads != null) insertThreads(tag, threads);
    }

    /** Gives the stored download tag info's link (the existing link's record is updated; its parts and bytes stay). */
    public void saveTaskList(String tag, DownloadInfo info, List threads) {
        saveOrUpdate(tag, info, threads);
    }

    public boolean insertDownload(DownloadInfo info, List threads) {
        insert(info, threads);
        return true;
    }

    /** The thread of a download found by its url and id, or null. */
    public ThreadInfo findThreadInfo(String url, int threadId) {
        Cursor c = null;
        try {
            // Finds the tag through the url first, then reads the full thread through getThread by
            // that tag.
            c = getReadableDatabase().rawQuery("select tag from threads where uri = ? and id = ? limit 1", new String[]{url, String.valueOf(threadId)});
            if (!c.moveToNext()) return null;
            return getThread(c.getString(0), threadId);
        } finally {
            close(c);
        }
    }

    public void removeTasks(List<String> tags) {
        deleteByTags(tags);
    }

    // ------------------------------------------------------------------ the task manager's stores
    // (DownloadTaskManager hands this database out as its dao, repository, store, queue, ...)

    public void addFile(long id, String domain, String user, String pass, boolean forSubdomains) {
        saveRecord(id, domain, user, pass, forSubdomains);
    }

    public void addRecord(long id, String domain, String user, String pass, boolean forSubdomains) {
        saveRecord(id, domain, user, pass, forSubdomains);
    }

    public void insertTask(long id, String domain, String user, String pass, boolean forSubdomains) {
        saveRecord(id, domain, user, pass, forSubdomains);
    }

    /** Queues the download into folder. */
    public void addItem(DownloadInfo info, String folder, boolean sendBroadcast) {
        // A null or empty folder keeps the folder the info already has.
        if (!TextUtils.isEmpty(folder)) info.setFolder(folder);
        if (downloadExists(info.tag)) {
            updateDownload(info);
        } else {
            insertDownload(info, true, sendBroadcast);
        }
    }

    public void addRecentFolder(String path) {
        saveRecentFolder(path);
    }

    public void addRecentPath(String path) {
        saveRecentFolder(path);
    }

    public void saveFolder(String path) {
        saveRecentFolder(path);
    }

    public void removeRecentFolder(String path) {
        deleteRecentFolder(path);
    }

    public void removeRecentPath(String path) {
        deleteRecentFolder(path);
    }

    public List<String> getRecentPaths() {
        return getRecentFolders();
    }

    /** The folders offered when a path is typed. */
    public List<String> getLinks() {
        return getRecentFolders();
    }

    /** The links typed before (newest first). */
    public List<String> getRecentLinks() {
        // Copying from the LinkedHashSet keeps the newest-first order.
        return new ArrayList<>(getHistoryUrls());
    }

    public void saveRecent(String url) {
        insertHistory(url);
    }

    public Set<String> getExistingUrls() {
        // Downloads without a uri are left out, and repeated links are collapsed by the HashSet.
        return new HashSet<>(strings("select uri from downloads where uri is not null", (String[]) null));
    }

    public boolean hasDownload(String url) {
        return hasDownloadWithUri(url);
    }

    public void createFolder(String folder, String name) {
        rename(folder, name);
    }

    public void saveDownloadInfo(String folder, String name) {
        rename(folder, name);
    }

    /** Drops the stored downloads at folder/name (their file is being replaced). */
    public void deleteFileRecord(String folder, String name) {
        deleteDownloadsByPathAndName(folder, name);
    }

    public void removeExisting(String folder, String name) {
        deleteDownloadsByPathAndName(folder, name);
    }

    public void deleteByDomain(String domain) {
        deleteWebsiteDownloadLimit(domain);
    }

    public void deleteRecord(int savedPageId) {
        deleteSavedPage(savedPageId);
    }

    public void deleteTask(DownloadInfo info) {
        delete(info.tag);
    }

    public DownloadInfo findDownloadInfo(String infoHash) {
        return getTorrentDownloadInfo(infoHash);
    }

    /** The thread rows of a download, for its export. */
    public List<ThreadInfo> getExtra(String tag) {
        return getThreads(tag);
    }

    public List<DownloadItem2> getItems(java.util.LinkedHashMap<String, DownloadInfo> infos, Cancelable cancelable) {
        return buildDownloadItems(infos, cancelable);
    }

    public void insertAll(List<DownloadInfo> downloads) {
        for (DownloadInfo info : downloads) insert(info, null);
    }

    /** Gives the stored download tag info's link ("update existing link"): its parts and bytes stay. */
    public void insertWithName(String tag, DownloadInfo info, List threads) {
        saveOrUpdate(tag, info, threads);
    }

    /** Whether another download (not id) has the same torrent. */
    public boolean isActive(String infoHash, int id) {
        Cursor c = null;
        try {
            // The hash is compared upper-cased, so case does not matter, and the row with the
            // given id is excluded. A null hash is sent as an empty string.
            c = getReadableDatabase().rawQuery("select count(1) from downloads where upper(info_hash) = ? and _id != ?",
                    new String[]{infoHash == null ? "" : infoHash.toUpperCase(), String.valueOf(id)});
            return c.moveToNext() && c.getInt(0) > 0;
        } finally {
            close(c);
        }
    }

    public void save(DownloadInfo info) {
        updateDownload(info);
    }

    public void saveCookies(List<ScriptRule> rules) {
        replaceScriptInjections(rules);
    }

    public void setLastUrl(String url) {
        params().edit().putString("last_url", url).apply();
    }

    /** Gives the download of id the new link and threads. */
    public void updateLink(int id, DownloadInfo info, List threads) {
        String tag = null;
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select tag from downloads where _id = ?", new String[]{String.valueOf(id)});
            // The download's tag is found from its numeric id. When no row has that id, nothing is
            // saved.
            if (c.moveToNext()) tag = c.getString(0);
        } finally {
            close(c);
        }
        if (tag != null) saveOrUpdate(tag, info, threads);
    }

    public void updateLocation(String tag, String folder, String name) {
        updatePathAndName(tag, folder, name);
    }

    /** Stores the progress; the parts' shares (when given) as the thread_percents text. */
    public void updateProgress(DownloadInfo info, List<?> partProgress) {
        String percents = null;
        if (partProgress != null) {
            StringBuilder sb = new StringBuilder();
            // The shares are joined with commas using each element's string form. For example,
            // [0.5, 1.0] becomes "0.5,1.0", and an empty list gives an empty string. A null list
            // passes null.
            for (Object o : partProgress) {
                if (sb.length() > 0) sb.append(',');
                sb.append(o);
            }
            percents = sb.toString();
        }
        updateDownloadProgress(info, percents);
    }

    public boolean updateThreadProgress(String tag, Map<Integer, Long> finishedByThread) {
        return updateThreadFinished(tag, finishedByThread);
    }

    public void updateTotalSize(String tag, long length) {
        updateLength(tag, length);
    }

    public DownloadInfo findByHash(String infoHash) {
        return getTorrentDownloadInfo(infoHash);
    }

    /** Saves a new download (an existing row of its tag is updated) and its thread rows; true when written. */
    public boolean addTask(DownloadInfo info, List threads, boolean sendBroadcast) {
        // Unlike insert, this passes false as the second argument to insertDownload.
        boolean written = insertDownload(info, false, sendBroadcast);
        // The thread rows are replaced only when the download was written. When the write fails,
        // the old rows stay.
        if (written && threads != null) {
            deleteThreadsByTag(info.tag);
            insertThreads(info.tag, toThreads(threads));
        }
        return written;
    }

    public boolean addDownload(DownloadInfo info, List threads, boolean sendBroadcast) {
        return addTask(info, threads, sendBroadcast);
    }

    /** Drops the stored downloads at folder/name (the file is overwritten and its old download removed). */
    public void insertRecord(String folder, String name) {
        deleteDownloadsByPathAndName(folder, name);
    }

    public void update(String tag, DownloadInfo info, List threads) {
        saveOrUpdate(tag, info, threads);
    }

    /** Stores each thread's finished bytes (thread id to bytes). */
    public boolean saveThreads(String tag, Map<Integer, Long> finishedByThread) {
        return updateThreadFinished(tag, finishedByThread);
    }
}
