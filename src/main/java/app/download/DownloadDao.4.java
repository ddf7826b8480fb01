package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadDao
        extends BaseDao<ThreadInfo> {

    public final String tableName;

    /**
     * An existing tab keeps its stored order_id, and only url, title and d_mode change. A new tab
     * uses orderId when it is positive and tabId otherwise. All errors are swallowed.
     */
    public void saveBrowserTab(int tabId, String url, String title,
                               boolean desktopMode, int orderId) {
        try {
            // A null url is stored as an empty string.
            if (url == null) url = "";
            SQLiteDatabase db = getWritableDb();
            Cursor cur = null;
            boolean exists = false;
            try {
                cur = db.rawQuery("select tab_id from browser_tab_urls where tab_id = ? limit 1",
                        new String[]{String.valueOf(tabId)});
                exists = cur.getCount() > 0;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DbUtils2.closeQuietly(cur);
            }
            // If the existence check failed, exists stays false and an insert is attempted.
            if (exists) {
                db.execSQL("update browser_tab_urls set url = ?, title = ?, d_mode = ? where tab_id = ?",
                        new Object[]{url, title, desktopMode ? 1 : 0, tabId});
            } else {
                db.execSQL("insert into browser_tab_urls(tab_id, url, title, d_mode, order_id) values(?, ?, ?, ?, ?)",
                        new Object[]{tabId, url, title, desktopMode ? 1 : 0, orderId > 0 ? orderId : tabId});
            }
        } catch (Throwable e) {}
    }

    public void saveRecentFolder(String path) {
        try {
            SQLiteDatabase db = getWritableDb();
            // The case-insensitive delete followed by an insert keeps one row per path, ignoring
            // case, and gives it a fresh row. A null path throws inside try and is ignored.
            db.execSQL("delete from recent_folders where upper(path) = ?", new Object[]{path.toUpperCase()});
            db.execSQL("insert into recent_folders(path) values(?)", new Object[]{path});
        } catch (Throwable e) {}
    }

    public void saveHostWhitelist(String host, boolean selected) {
        SQLiteDatabase db = getWritableDb();
        db.execSQL("insert into host_whitelist(host, selected) values(?, ?)",
                new Object[]{host, selected ? 1 : 0});
    }

    /**
     * Every host is inlined as a quoted literal, with single quotes doubled, into one "insert ...
     * select 'a' as host union all select 'b' as host ..." statement. This avoids one insert per
     * host. Each statement holds at most 451 selects, which stays under SQLite's default limit of
     * 500 terms in a compound select. For example, 900 hosts run as one statement of 451 and one
     * of 449.
     */
    public void insertHostWhitelistBatch(Set<String> hosts) {
        SQLiteDatabase db = getWritableDb();
        StringBuilder sb = new StringBuilder("insert into host_whitelist(host) select ");
        boolean hasTransaction = false;
        // A transaction is opened and committed only when the caller has none. Inside a caller's
        // transaction, the commit is left to the caller.
        if (!db.inTransaction()) {
            db.beginTransaction();
            hasTransaction = true;
        }
        int i = 0;
        Boolean endQuery = null;
        try {
            for (String host : hosts) {
                sb.append("'").append(host.replaceAll("'", "''"));
                sb.append("'").append(" as host union all select ");
                ++i;
                if (i > 450) {
                    endQuery = true;
                    // drop the trailing " union all select " (18 chars)
                    int last = sb.length() - 18;
                    String sql = sb.substring(0, last);
                    db.execSQL(sql);
                    sb.setLength(0);
                    sb.append("insert into host_whitelist(host) select ");
                    i = 0;
                } else {
                    endQuery = false;
                }
            }
            // A null value means the set was empty and nothing ran. True means the last flush
            // inside the loop already took every host. Only false leaves a pending statement to
            // run here.
            if (endQuery != null) {
                if (!endQuery) {
                    int len = sb.length() - 18;
                    String sql = sb.substring(0, len);
                    db.execSQL(sql);
                }
            }
            if (hasTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (hasTransaction) {
                db.endTransaction();
            }
        }
    }

    public int insertHostWhitelist(String host) {
        int id = -1;
        SQLiteDatabase db = getWritableDb();
        // The returned _id comes from a lookup by host after the insert, and -1 means no row
        // matched. With duplicate hosts, it is whichever row the query returns first.
        db.execSQL("insert into host_whitelist(host) values(?)", new Object[]{host});
        Cursor cur = null;
        cur = db.rawQuery("select _id from host_whitelist where host = ?",
                new String[]{host});
        try {
            if (cur.moveToNext()) {
                id = cur.getInt(cur.getColumnIndex("_id"));
            }
        } finally {
            DbUtils2.closeQuietly(cur);
        }
        return id;
    }

    public void saveFilterSource(FilterSource src, SQLiteDatabase db) {
        if (src == null || TextUtils.isEmpty(src.getUuid())) return;
        // Manual sources are never stored by this method. A uuid is required, because it is the
        // row key.
        if (src.getSourceType() == SourceType.MANUAL.getValue()) return;
        // Passing a db lets saveFilterSources run every save inside its single transaction.
        if (db == null) db = getWritableDb();
        boolean update = false;
        if (!TextUtils.isEmpty(src.getUuid())) {
            Cursor cur = db.rawQuery("select uuid from adblocker_filter_source_details where uuid = ? limit 1",
                    new String[]{src.getUuid()});
            try {
                update = cur.getCount() > 0;
            } finally {
                DbUtils2.closeQuietly(cur);
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("enabled", src.isEnabled() ? 1 : 0);
        cv.put("name", src.getName());
        cv.put("source_type", src.getSourceType());
        cv.put("source_url", src.getSourceUrl());
        cv.put("source_size", src.getSourceSize());
        cv.put("source_last_modified", src.getSourceLastModified());
        cv.put("local_path", src.getLocalPath(false));
        cv.put("local_size", src.getLocalSize());
        cv.put("local_last_updated", src.getLocalLastUpdated());
        cv.put("total_filter_count", src.getTotalFilterCount());
        cv.put("last_status_text", DbUtils2.toStatusText(src.getLastStatusText()));
        cv.put("order_id", src.getOrderId());
        // An update never rewrites uuid. The uuid is written only on insert.
        if (update) {
            db.update("adblocker_filter_source_details", cv,
                    "uuid = ?", new String[]{src.getUuid()});
        } else {
            cv.put("uuid", src.getUuid());
            db.insert("adblocker_filter_source_details", null, cv);
        }
    }

    public void saveFilterSources(Collection<FilterSource> srcCollection) {
        if (srcCollection == null || srcCollection.size() == 0) return;
        SQLiteDatabase db = getWritableDb();
        boolean hasTransaction = false;
        if (!db.inTransaction()) {
            db.beginTransaction();
            hasTransaction = true;
        }
        try {
            for (FilterSource fs : srcCollection) {
                saveFilterSource(fs, db);
            }
            if (hasTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (hasTransaction) {
                db.endTransaction();
            }
        }
    }

    public int insertHostSource(String host) {
        int id = -1;
        SQLiteDatabase db = getWritableDb();
        db.execSQL("insert into host_sources(host) values(?)", new Object[]{host});
        Cursor cur = null;
        // The same rule applies as in insertHostWhitelist: this returns -1 when no row matches the
        // host.
        cur = db.rawQuery("select _id from host_sources where host = ?",
                new String[]{host});
        try {
            if (cur.moveToNext()) {
                id = cur.getInt(cur.getColumnIndex("_id"));
            }
        } finally {
            DbUtils2.closeQuietly(cur);
        }
        return id;
    }

    public void saveFilterSource(FilterSource src) {
        saveFilterSource(src, null);
    }

    public void saveDomainDisableContextMenu(String uri) {
        try {
            SQLiteDatabase db = getWritableDb();
            // The domain is stored lower-cased. A null uri throws, and the error is ignored.
            db.execSQL("insert into domain_disable_context_menu(domain) values(?)",
                    new Object[]{uri.toLowerCase()});
        } catch (Throwable e) {
        }
    }

    public void disableBanners(Set<Long> bannersToDisable) {
        try {
            if (bannersToDisable == null || bannersToDisable.size() == 0) return;
            SQLiteDatabase db = getWritableDb();
            String sql = TextUtils.concat("update banner_details set disable = 1 where ",
                    DbUtils2.makePlaceholders("id", bannersToDisable.size())).toString();
            db.execSQL(sql, bannersToDisable.toArray(new Long[0]));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void deleteThreadsByTag(String tag) {
        try {
            SQLiteDatabase db = getWritableDb();
            // The case-insensitive match removes every thread row for the tag, whatever its case.
            db.execSQL("delete from threads where upper(tag) = ?",
                    new Object[]{tag.toUpperCase()});
        } catch (Exception e) {
        }
    }

    public void saveProtectedContentConsent(String host) {
        try {
            SQLiteDatabase db = getWritableDb();
            db.execSQL("delete from protected_content_consent where host = ?", new Object[]{host});
            // Deleting first keeps a single row per host, and that row is always stored with
            // selected = 0.
            db.execSQL("insert into protected_content_consent(host, selected) values(?, 0)", new Object[]{host});
        } catch (Throwable e) {
        }
    }

    public void deleteOldDownloads(int days, boolean finished) {
        if (days < 0) {
            DbUtils2.closeQuietly(null);
            return;
        }
        Cursor cur = null;
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = new StringBuilder();
            Collection<String> tagList = new HashSet<>();
            // The cutoff is a count of milliseconds before now. For example, days = 7 gives now -
            // 604,800,000, and days = 0 matches everything added before this moment.
            long createTime = DbUtils2.now() - TimeUnit.DAYS.toMillis(days);
            if (finished) {
                // When finished is true, only rows with state 105 are taken. addedon is cast, so
                // it is compared as a number, not as text.
                cur = db.rawQuery("select tag, state from downloads where state = ? and cast(addedon as long) < ?",
                        new String[]{String.valueOf(105), String.valueOf(createTime)});
            } else {
                cur = db.rawQuery("select tag, state from downloads where cast(addedon as long) < ?",
                        new String[]{String.valueOf(createTime)});
            }
            while (cur.moveToNext()) {
                String tag = cur.getString(cur.getColumnIndex("tag"));
                // Tags are upper-cased and have quotes doubled because they are inlined into the
                // in('...') lists below. The HashSet drops duplicate tags.
                tagList.add(tag.toUpperCase().replace("'", "''"));
            }
            // The cursor is closed before the deletes run on the same table. The second close in
            // finally covers the error path.
            DbUtils2.closeQuietly(cur);
            if (tagList.size() > 0) {
                String tags = TextUtils.join("','", tagList);
                tagList.clear();
                // Download rows and thread rows are removed with the same tag list, so the two
                // tables stay matched by tag.
                sb.append("delete from downloads where upper(tag) in('").append(tags).append("')");
                db.execSQL(sb.toString());
                sb.setLength(0);
                sb.append("delete from threads where upper(tag) in('").append(tags).append("')");
                db.execSQL(sb.toString());
                sb.setLength(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public void deleteRowsByIds(String table, Set<Long> ids) {
        if (TextUtils.isEmpty(table)) return;
        if (ids == null || ids.size() == 0) return;
        SQLiteDatabase db = getWritableDb();
        // The ids are joined inline as numbers, for example "_id in(3,7,9)". An empty or null set
        // returns before any SQL runs.
        String sql = TextUtils.concat("_id in(", TextUtils.join(",", ids), ")").toString();
        db.delete(table, sql, null);
    }

    public void clearBrowserTabs() {
        try {
            SQLiteDatabase db = getWritableDb();
            db.delete("browser_tab_urls", null, null);
        } catch (Throwable e) {
        }
    }

    public void deleteDownloadsByPathAndName(String path, String name) {
        Cursor cur = null;
        try {
            if (DbUtils2.isBlank(path) || DbUtils2.isBlank(name)) return;
            SQLiteDatabase db = getWritableDb();
            List<String> tagList = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            cur = db.rawQuery("select tag from downloads where upper(path) = ? and upper(name) = ?",
                    new String[]{path.toUpperCase(), name.toUpperCase()});
            while (cur.moveToNext()) {
                String tag = cur.getString(cur.getColumnIndex("tag"));
                // This is the same inlining rule as in deleteOldDownloads. Here a List is used, so
                // a repeated tag appears twice in the in-list.
                tagList.add(tag.toUpperCase().replace("'", "''"));
            }
            DbUtils2.closeQuietly(cur);
            if (tagList.size() > 0) {
                String tags = TextUtils.join("','", tagList);
                tagList.clear();
                sb.append("delete from downloads where upper(tag) in('").append(tags).append("')");
                db.execSQL(sb.toString());
                sb.setLength(0);
                sb.append("delete from threads where upper(tag) in('").append(tags).append("')");
                db.execSQL(sb.toString());
                sb.setLength(0);
            }
        } catch (Exception e) {
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public void deleteSiteSettings(Set<Long> set) {
        // split the ids into chunks of about 100 per statement
        Map<Integer, Set<Long>> map = new HashMap<>();
        int i = 0;
        for (Long l : set) {
            Set<Long> ll = map.get(i);
            // A new chunk starts once the current one holds 100 ids. For example, 250 ids become
            // chunks of 100, 100 and 50.
            if (ll == null || ll.size() > 99) {
                if (ll != null) {
                    i++;
                }
                ll = new HashSet<>();
                map.put(i, ll);
            }
            ll.add(l);
        }
        SQLiteDatabase db = getWritableDb();
        boolean hasTransaction = false;
        if (!db.inTransaction()) {
            db.beginTransaction();
            hasTransaction = true;
        }
        try {
            for (Set<Long> ll : map.values()) {
                String sets = DbUtils2.makePlaceholders("_id", ll.size());
                db.execSQL("delete from site_settings where " + sets, ll.toArray(new Long[0]));
            }
            if (hasTransaction) db.setTransactionSuccessful();
            // This runs even for an empty set, and it runs before endTransaction, so listeners are
            // told before the commit.
            DbUtils2.notifyChanged(true);
        } finally {
            if (hasTransaction) {
                try {
                    db.endTransaction();
                } catch (Throwable e) {
                }
            }
        }
    }

    public void deleteBrowserTab(int tabId) {
        try {
            SQLiteDatabase db = getWritableDb();
            db.execSQL("delete from browser_tab_urls where tab_id = ?", new Object[]{tabId});
        } catch (Throwable e) {
        }
    }

    public boolean hasCredentials(String username) {
        if (DbUtils2.isBlank(username)) return false;
        SQLiteDatabase db = getReadableDb();
        Cursor cur = null;
        try {
            // The argument is compared with lower(domain) as given, so it matches only when it is
            // already lower case. A blank argument returns false with no query.
            cur = db.rawQuery("select username from credentials where lower(domain) = ? limit 1",
                    new String[]{username});
            if (cur.getCount() > 0) return true;
            return false;
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public void clearIncognitoBrowserTabs() {
        try {
            SQLiteDatabase db = getWritableDb();
            db.delete("incognito_browser_tab_urls", null, null);
        } catch (Throwable e) {
        }
    }

    public void clearSiteSettings() {
        SQLiteDatabase db = getWritableDb();
        db.delete("site_settings", null, null);
        DbUtils2.notifyChanged(true);
        try {
            // Removing the sqlite_sequence row resets the AUTOINCREMENT counter, so new rows start
            // again from 1. A failure here is ignored, since that table exists only when some
            // table uses AUTOINCREMENT.
            db.execSQL("delete from sqlite_sequence where name='site_settings'");
        } catch (Exception e) {
            return;
        }
    }

    public void deleteThreadsAndDownloadsByTag(String tag) {
        try {
            SQLiteDatabase db = getWritableDb();
            // Threads are deleted before downloads. A null tag throws, and the error is swallowed.
            db.execSQL("delete from threads where upper(tag) = ?", new Object[]{tag.toUpperCase()});
            db.execSQL("delete from downloads where upper(tag) = ?", new Object[]{tag.toUpperCase()});
        } catch (Exception e) {
        }
    }

    public void deleteByTags(List<String> tags) {
        try {
            if (tags == null || tags.size() == 0) return;
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = new StringBuilder();
            // This builds 'A', 'B', 'C' with no trailing comma. Tags are upper-cased to match
            // upper(tag), and their quotes are doubled.
            for (int i = 0; i < tags.size(); i++) {
                sb.append("'");
                sb.append(tags.get(i).toUpperCase().replace("'", "''"));
                if (i == tags.size() - 1) {
                    sb.append("'");
                } else {
                    sb.append("', ");
                }
            }
            db.execSQL("delete from threads where upper(tag) in(" + sb.toString() + ")");
            db.execSQL("delete from downloads where upper(tag) in(" + sb.toString() + ")");
            sb.setLength(0);
        } catch (Exception e) {
        }
    }

    public List<BrowserTab> getBrowserTabs() {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getReadableDb();
            // Tabs are ordered by order_id, and tab_id breaks ties. Any error yields an empty
            // list.
            cur = db.rawQuery("select tab_id, url, title, d_mode, order_id from browser_tab_urls order by order_id, tab_id", null);
            List<BrowserTab> list = new ArrayList<>(cur.getCount());
            while (cur.moveToNext()) {
                BrowserTab bt = new BrowserTab(cur.getInt(cur.getColumnIndex("tab_id")),
                        cur.getString(cur.getColumnIndex("url")),
                        cur.getString(cur.getColumnIndex("title")),
                        cur.getInt(cur.getColumnIndex("d_mode")) == 1,
                        cur.getInt(cur.getColumnIndex("order_id")));
                list.add(bt);
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>(0);
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public List<StringPair> getBrowserTabPairs() {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getReadableDb();
            // The order matches getBrowserTabs, so pairs line up with tab order.
            cur = db.rawQuery("select url, title, d_mode from browser_tab_urls order by order_id, tab_id", null);
            List<StringPair> list = new ArrayList<>(cur.getCount());
            while (cur.moveToNext()) {
                StringPair bt = new StringPair(cur.getString(cur.getColumnIndex("url")),
                        cur.getString(cur.getColumnIndex("title")),
                        cur.getInt(cur.getColumnIndex("d_mode")) == 1);
                list.add(bt);
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>(0);
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public List<BrowserTab> getIncognitoBrowserTabs() {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getReadableDb();
            cur = db.rawQuery("select tab_id, url, title, d_mode, order_id from incognito_browser_tab_urls order by order_id, tab_id", null);
            List<BrowserTab> list = new ArrayList<>(cur.getCount());
            while (cur.moveToNext()) {
                BrowserTab bt = new BrowserTab(cur.getInt(cur.getColumnIndex("tab_id")),
                        cur.getString(cur.getColumnIndex("url")),
                        cur.getString(cur.getColumnIndex("title")),
                        cur.getInt(cur.getColumnIndex("d_mode")) == 1,
                        cur.getInt(cur.getColumnIndex("order_id")));
                list.add(bt);
            }
            return list;
        } catch (Exception e) {
            return new ArrayList<>(0);
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public Cursor rawTableQuery(String table, String orderBy) {
        if (TextUtils.isEmpty(table)) return null;
        SQLiteDatabase db = getReadableDb();
        // The caller owns the returned cursor and must close it. table and orderBy are inserted
        // into the SQL text verbatim. An empty table returns null.
        return db.rawQuery(TextUtils.isEmpty(orderBy) ?
                "select * from " + table :
                "select * from " + table + " order by " + orderBy, null);
    }

    public Map<String, String> getSourceUrlToUuidMap() {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getWritableDb();
            cur = db.rawQuery("select uuid, source_url from adblocker_filter_source_details", null);
            Map<String, String> map = new HashMap<>(cur.getCount());
            while (cur.moveToNext()) {
                // When two rows share a source_url, the later row's uuid overwrites the earlier
                // one.
                map.put(cur.getString(cur.getColumnIndex("source_url")),
                        cur.getString(cur.getColumnIndex("uuid")));
            }
            return map;
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public FilterSource getFilterSource(String uuid) {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getWritableDb();
            cur = db.rawQuery("select * from adblocker_filter_source_details where uuid = ? order by order_id limit 1",
                    new String[]{uuid});
            if (cur.moveToNext()) {
                FilterSource fs = new FilterSource(cur.getString(cur.getColumnIndex("uuid")),
                        cur.getInt(cur.getColumnIndex("order_id")));
                fs.setEnabled(cur.getInt(cur.getColumnIndex("enabled")) == 1);
                fs.setName(cur.getString(cur.getColumnIndex("name")));
                fs.setSourceType(cur.getInt(cur.getColumnIndex("source_type")));
                fs.setSourceUrl(cur.getString(cur.getColumnIndex("source_url")));
                fs.setSourceSize(cur.getLong(cur.getColumnIndex("source_size")));
                fs.setSourceLastModified(cur.getLong(cur.getColumnIndex("source_last_modified")));
                fs.setLocalPath(cur.getString(cur.getColumnIndex("local_path")));
                fs.setLocalSize(cur.getLong(cur.getColumnIndex("local_size")));
                fs.setLocalLastUpdated(cur.getLong(cur.getColumnIndex("local_last_updated")));
                fs.setTotalFilterCount(cur.getInt(cur.getColumnIndex("total_filter_count")));
                fs.setLastStatusText(cur.getString(cur.getColumnIndex("last_status_text")));
                // The display path is computed from the stored path before the fallback lookup
                // below, so it does not reflect a path found by that lookup.
                fs.setDisplayPath(DbUtils2.resolvePath(fs.getLocalPath(true)));
                // An empty stored local path falls back to a lookup by uuid, and the result is
                // kept only when it is non-empty. It is not written back to the table.
                if (TextUtils.isEmpty(fs.getLocalPath(false))) {
                    String resolvedPath = DbUtils2.getDaoProvider(DbUtils2.getAppContext())
                            .findLocalPathByUuid(fs.getUuid());
                    if (!TextUtils.isEmpty(resolvedPath)) fs.setLocalPath(resolvedPath);
                }
                return fs;
            }
        } finally {
            DbUtils2.closeQuietly(cur);
        }
        // Null means no row has this uuid.
        return null;
    }

    public Map<String, String> getUrlAppMappings() {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getReadableDb();
            cur = db.rawQuery("select domain, mapping from url_app_mapping_details", null);
            Map<String, String> urlAppMappings = new HashMap<>(cur.getCount());
            while (cur.moveToNext()) {
                urlAppMappings.put(cur.getString(cur.getColumnIndex("domain")),
                        cur.getString(cur.getColumnIndex("mapping")));
            }
            return urlAppMappings;
        } catch (Exception e) {
            return new HashMap<>(0);
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public List<FilterSource> getFilterSources(AtomicInteger activeCount) {
        SQLiteDatabase db = getWritableDb();
        return queryFilterSources(db, true, activeCount);
    }

    public Set<String> getUrlAppMappingDomains() {
        Cursor cur = null;
        try {
            SQLiteDatabase db = getReadableDb();
            cur = db.rawQuery("select domain from url_app_mapping_details", null);
            Set<String> domains = new HashSet<>(cur.getCount());
            while (cur.moveToNext()) {
                domains.add(cur.getString(cur.getColumnIndex("domain")));
            }
            return domains;
        } catch (Exception e) {
            return new HashSet<>(0);
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public boolean threadExists(String tag, int threadId) {
        SQLiteDatabase db = getReadableDb();
        Cursor cur = null;
        try {
            // A null tag throws here, because toUpperCase is called on it.
            cur = db.rawQuery("select * from threads where upper(tag) = ? and id = ? limit 1",
                    new String[]{tag.toUpperCase(), "" + threadId});
            return cur.getCount() > 0;
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

    public boolean downloadExists(String tag) {
        SQLiteDatabase db = getReadableDb();
        Cursor cur = null;
        try {
            cur = db.rawQuery("select * from downloads where upper(tag) = ? limit 1",
                    new String[]{tag != null ? tag.toUpperCase() : tag});
            return cur.getCount() > 0;
        } finally {
            DbUtils2.closeQuietly(cur);
        }
    }

}
