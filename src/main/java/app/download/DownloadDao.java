package app.download;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.core.a;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.string_vector;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// Download database access: inserts the default and extra adblocker filter sources and rebuilds the URL to app mapping table.
/**
 * Reads and upgrades rows of the downloads and threads tables and turns them into DownloadInfo
 * objects.
 */
/*
 * Reads download records from the database; this method fills a DownloadInfo
 * from one torrent download record, found by its info hash.
 */
/*
 * Queries for download items, thread records, credentials, domain limits, script rules,
 * promo items and context-menu domains.
 */
/**
 * Data access object for the download list.
 */
/**
 * Data access for the downloads, threads, website_download_limit and site_settings tables. Tag
 * lookups compare upper-cased values, domain lookups do not.
 */
/**
 * Reads site settings, download rows and per-thread rows from SQLite into the download library's
 * model objects.
 */
/**
 * Data access for the download, hosts, whitelist, credentials and site-settings tables. Most
 * methods swallow exceptions, so a failed write is silent to the caller.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {

    public final String TAG;


    public DownloadDao(Context context) {
        super(context);
        TAG = "ThreadInfoDao";
        tableName = "threads";
        name = TAG;
    }

    // Appends a "<value> as <column>" fragment for building select statements.
    public static void appendLong(StringBuilder sb, String columnName, long longVal) {
        appendLong(sb, columnName, longVal, true);
    }

    /**
     * Produces "<value> as <column>" followed by a comma unless addComma is false. The last column
     * of a select list must pass false to avoid a trailing comma: appendLong(sb, "x", 5, false)
     * gives "5 as x".
     */
    public static void appendLong(StringBuilder sb, String columnName, long longVal, boolean addComma) {
        sb.append(longVal).append(" as ").append(columnName);
        if (addComma) sb.append(",");
    }

    public static void appendString(StringBuilder sb, String columnName, String stringVal) {
        appendString(sb, columnName, stringVal, true);
    }

    /**
     * Any error is printed and swallowed, so the caller cannot tell whether the statement ran.
     */
    public static void execSafely(SQLiteDatabase db, String query) {
        try {
            db.execSQL(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is printed with Java's default double formatting, so large or small values come
     * out in exponent form, such as 1.0E10.
     */
    public static void appendDouble(StringBuilder sb, String columnName, double doubleVal, boolean addComma) {
        sb.append(doubleVal).append(" as ").append(columnName);
        if (addComma) sb.append(",");
    }

    public static void appendDouble(StringBuilder sb, String columnName, double doubleVal) {
        appendDouble(sb, columnName, doubleVal, true);
    }

    /**
     * Every table is created before loadUrlAppMapping runs, because that method writes into
     * url_app_mapping_details. A failing statement throws and stops the tables after it from being
     * created.
     */
    public static void createTables(SQLiteDatabase db) {
        // tag is unique and not null, so each download row is found by its tag. threads rows are
        // unique per (id, tag).
        db.execSQL("create table downloads(_id integer primary key autoincrement, tag text unique not null, uri text, path text, " +
                "name text, threadnum integer, state integer, user text, pass text, type integer, resume integer, addedon text, completedon text, scannable integer, " +
                "speedlimit integer, wifionly integer, proxy integer, retry integer, useragent text, usesaf integer, referer text, contenttype text, maxretries integer, " +
                "length long, hidden integer, m3u8threadnum integer, ordernum integer, is_torrent integer default 0, is_sequential integer default 0, file_priorities text, " +
                "file_progress text, new_trackers text, torrent_down_limit integer default 0, torrent_up_limit integer default 0, torrent_seeders integer default 0, " +
                "torrent_leechers integer default 0, torrent_finished long default 0, new_torrent integer default 1, info_hash text, use_referer integer default 0, " +
                "referer_orig text, use_db_resume integer default 0, scheduled integer default 1, cookies text, thread_count_user integer default 0, original_name text, " +
                "old_parts_type integer default 0, old_m3u8_type integer default 0, has_no_audio integer default 0, advance_download_method integer default 1, link_type integer default 0, " +
                "special_type integer default 0, conversion_needed integer default 0, runtime double default 0, use_uuid4_parts integer default 1, content_encoding text, " +
                "move_file integer default 0, active_time long default 0, audio_uri text, is_m3u8 integer default 0, is_m3u8_encrypted integer default 0, is_split_type integer default 0, " +
                "part_count integer default 0, m3u8_percent_completeion integer default 0, thread_percents text, version integer default 0, ffmpeg_concat_required integer default 0, " +
                "identifier text, ffmpeg_concat_required_audio integer default 0, ffmpeg_concat_required_video integer default 0, additional_headers text, m3u8_key_req integer default 0, " +
                "initial_url text, secure_uri integer default 0, additional_fields text)");
        db.execSQL("create table threads(_id integer primary key autoincrement, id integer, tag text, start long, end long, finished long, length long, uri text, " +
                "uri_resoluted text, position long, m3u8key text, m3u8iv text, split_file_type integer default 0, has_byte_range integer default 0, " +
                "content_encoding text, m3u8_thread_type integer default 0, m3u8_raw_url text, unique (id, tag))");
        db.execSQL("create table credentials(_id integer primary key autoincrement, domain text not null unique, username text, password text, use_for_subdomain integer default 0)");
        db.execSQL("create table app_version(_id integer primary key autoincrement, version integer, day integer)");
        db.execSQL("create table website_download_limit(_id integer primary key autoincrement, domain text not null unique, download_limit integer, download_link integer, referer_link integer)");
        db.execSQL("create table hosts_files(_id integer primary key autoincrement, name text not null, file_name text unique not null, added long)");
        db.execSQL("create table saved_pages(_id integer primary key autoincrement, saved long, url text not null, title text, path text not null, icon_path text, uuid text)");
        db.execSQL("create table recent_folders(_id integer primary key autoincrement, path text unique not null)");
        db.execSQL("create table domain_whitelist(_id integer primary key autoincrement, domain text unique not null)");
        db.execSQL("create table host_sources(_id integer primary key autoincrement, host text unique not null, selected int default 1)");
        db.execSQL("create table host_whitelist(_id integer primary key autoincrement, host text unique not null, selected int default 1)");
        db.execSQL("create table protected_content_consent(_id integer primary key autoincrement, host text unique not null, selected int default 1)");
        db.execSQL("create table domain_disable_context_menu(_id integer primary key autoincrement, domain text unique not null)");
        db.execSQL("create table browser_tab_urls(tab_id integer primary key, url text not null, title text, d_mode integer default 0, order_id integer)");
        db.execSQL("create table banner_details(id integer primary key, shown_counter long default 0, icon text, title text, action_text text, bg_color text, a_bg_color text, " +
                "t_text_color text, a_text_color text, ref_interval integer, disable integer default 0, url text, package_name text, tracking text, ignore_installed integer default 0, " +
                "countries text, o_package_name text, deep_link text, strict_country integer default 0, version integer default 0, is_ad integer default 0)");
        db.execSQL("create table domain_part_limit(_id integer primary key autoincrement, domain text not null unique, part_limit integer default 0, use_for_subdomain integer default 0)");
        db.execSQL("create table site_settings(_id integer primary key autoincrement, domain text not null unique, features long default 0, one_bit_store long default 0, four_bit_store long default 0, four_bit_store1 long default 0, useragent text, additional_extensions text, additional_contenttypes text)");
        db.execSQL("create table browser_shortcut_menu_strip(_id integer primary key autoincrement, action_id integer, label text, data text, data2 integer default 0, apply_icon_color integer default 0)");
        db.execSQL("create table browser_download_button_injection(script_id integer, url text, domain text, match_condition text, disable_def_av_capture integer default 1, script text)");
        db.execSQL("create table adblocker_filter_source_details(uuid text primary key, enabled integer, name text, source_type integer, source_url text, source_size long default 0, " +
                "source_last_modified long default 0, local_path text, local_size long default 0, local_last_updated long default 0, total_filter_count integer default 0, " +
                "last_status_text text, order_id integer)");
        db.execSQL("create table incognito_browser_tab_urls(tab_id integer primary key, url text not null, title text, d_mode integer default 0, order_id integer)");
        db.execSQL("create table url_app_mapping_details(_id integer primary key autoincrement, domain text unique not null, mapping text not null)");
        createAdditionalTables(db);
        // fromTable is false because the table was just created empty, so only the bundled asset
        // list is loaded.
        loadUrlAppMapping(db, false);
    }

    public static void appendBoolean(StringBuilder sb, String columnName, boolean boolVal, boolean addComma) {
        // Booleans are written as 1 or 0 to match the integer columns, which readers test with ==
        // 1.
        sb.append(boolVal ? 1 : 0).append(" as ").append(columnName);
        if (addComma) sb.append(",");
    }

    public static void appendString(StringBuilder sb, String columnName, String stringVal, boolean addComma) {
        // A null value is written as an empty string literal. Single quotes are doubled so the
        // value stays one SQL literal: it's becomes 'it''s'.
        sb.append("'").append(stringVal == null ? "" : stringVal.replaceAll("'", "''")).append("'");
        sb.append(" as ").append(columnName);
        if (addComma) sb.append(",");
    }

    public static void appendBoolean(StringBuilder sb, String columnName, boolean boolVal) {
        appendBoolean(sb, columnName, boolVal, true);
    }

    /**
     * Reads every filter source in order_id order. maxOrder is only raised to the highest order_id
     * seen, never lowered, and stays unchanged on an empty table. Any failure while reading
     * returns an empty list, never null, and drops rows already read.
     */
    public static List<FilterSource> loadFilterSources(SQLiteDatabase db, boolean updatePaths, AtomicInteger maxOrder) {
        Cursor c = null;
        try {
            c = db.rawQuery("select * from adblocker_filter_source_details order by order_id", null);
            List<FilterSource> filterSources = new ArrayList<>(c.getCount());
            Map<String, String> paths = new HashMap<>(c.getCount());

            FilterSource filterSource;
            while (c.moveToNext()) {
                filterSource = new FilterSource(c.getString(c.getColumnIndex("uuid")), c.getInt(c.getColumnIndex("order_id")));
                filterSource.setEnabled(c.getInt(c.getColumnIndex("enabled")) == 1);
                filterSource.setName(c.getString(c.getColumnIndex("name")));
                filterSource.setSourceType(c.getInt(c.getColumnIndex("source_type")));
                filterSource.setSourceUrl(c.getString(c.getColumnIndex("source_url")));
                filterSource.setSourceSize(c.getLong(c.getColumnIndex("source_size")));
                filterSource.setSourceLastModified(c.getLong(c.getColumnIndex("source_last_modified")));
                filterSource.setLocalPath(c.getString(c.getColumnIndex("local_path")));
                filterSource.setLocalSize(c.getLong(c.getColumnIndex("local_size")));
                filterSource.setLocalLastUpdated(c.getLong(c.getColumnIndex("local_last_updated")));
                filterSource.setTotalFilterCount(c.getInt(c.getColumnIndex("total_filter_count")));
                filterSource.setLastStatusText(c.getString(c.getColumnIndex("last_status_text")));
                filterSource.setDisplayPath(DbUtils.convertPath(filterSource.getLocalPath(true)));

                if (filterSource.getOrder() > maxOrder.get()) maxOrder.set(filterSource.getOrder());

                // A row with no stored local path takes the initial path recorded for its uuid in
                // prefs. The returned object carries that path even when it is not written back.
                if (TextUtils.isEmpty(filterSource.getLocalPath(false))) {
                    String path = DbUtils.getPrefs(DbUtils.getContext()).getInitialPathByUuid(filterSource.getUuid());

                    if (!TextUtils.isEmpty(path)) {
                        filterSource.setLocalPath(path);
                        paths.put(filterSource.getUuid(), path);
                    }
                }

                filterSources.add(filterSource);
            }

            try {
                // The recovered paths are written back only when updatePaths is true, at least one
                // path was recovered, and the current initial path exists. Errors here are
                // swallowed and do not affect the returned list.
                if (updatePaths && paths.size() > 0) {
                    String initialPath = DbUtils.getPrefs(DbUtils.getContext()).getInitialPath();
                    if (DbUtils.pathExists(initialPath)) {
                        new StringBuilder().append("Initial path - ").append(DbUtils.getPrefs(DbUtils.getContext()).getInitialPath());
                        boolean inTransaction = false;

                        // A transaction is opened only if none is active. Otherwise the updates
                        // join the caller's transaction, and committing or rolling back is left to
                        // the caller.
                        if (!db.inTransaction()) {
                            db.beginTransaction();

                            inTransaction = true;
                        }

                        try {
                            for (Map.Entry<String, String> entry : paths.entrySet()) {
                                db.execSQL("update adblocker_filter_source_details set local_path = ? where uuid = ?", new Object[]{entry.getValue(), entry.getKey()});
                            }

                            // Only a transaction opened here is marked successful. Ending it
                            // without this mark rolls the updates back.
                            if (inTransaction) db.setTransactionSuccessful();
                        } finally {
                            if (inTransaction) {
                                try {
                                    db.endTransaction();
                                } catch (Throwable th) {
                                }
                            }
                        }
                    }

                    paths.clear();
                }
            } catch (Throwable th) {
            }

            return filterSources;
        } catch (Throwable ex) {
            return new ArrayList<>(0);
        } finally {
            DbUtils.closeQuietly(c);
        }
    }

    /**
     * Returns 0 both for an empty table and on any error, so the two cases cannot be told apart.
     */
    public static int countFilterSources(SQLiteDatabase db) {
        Cursor c = null;

        try {
            c = db.rawQuery("select count(1) from adblocker_filter_source_details", null);
            if (c.moveToNext()) {
                return c.getInt(0);
            }
        } catch (Throwable ex) {
        } finally {
            DbUtils.closeQuietly(c);
        }

        return 0;
    }

    /**
     * Builds a domain-to-package map and saves it. When fromTable is true, existing rows are
     * loaded first in _id order. The LinkedHashMap keeps table rows ahead of asset lines.
     */
    public static void loadUrlAppMapping(SQLiteDatabase db, boolean fromTable) {
        try {
            Map<String, String> mapping = new LinkedHashMap<>();
            Cursor c = null;

            if (fromTable) {
                try {
                    c = db.rawQuery("select domain, mapping from url_app_mapping_details order by _id", null);
                    while (c.moveToNext()) {
                        mapping.put(c.getString(c.getColumnIndex("domain")), c.getString(c.getColumnIndex("mapping")));
                    }
                } finally {
                    DbUtils.closeQuietly(c);
                }
            }

            BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(new InputStreamReader(DbUtils.getContext().getAssets().open("domain_app_mapping.txt")));
                String line;
                String[] arr;
                String host, packageName;

                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is trimmed and split on runs of whitespace. "  a.com   pkg  "
                    // gives ["a.com", "pkg"]. Blank lines give one token and are skipped. Tokens
                    // after the second are ignored.
                    arr = line.trim().split("\\s+");

                    if (arr.length >= 2) {
                        host = DbUtils.normalizeHost(arr[0].trim());
                        packageName = arr[1].trim();

                        if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(packageName)) {
                            // A host already in the map keeps its first value, so table entries
                            // win over the asset file and a host repeated in the file keeps its
                            // first line. The host "intent" is never added.
                            if (!"intent".equalsIgnoreCase(host) && !mapping.containsKey(host)) {
                                mapping.put(host, packageName);
                            }
                        }
                    }
                }
            } finally {
                DbUtils.closeQuietly(bufferedReader);
            }

            // This is reached only if both the table read and the asset read succeed. Any
            // exception skips the save and is only printed.
            saveUrlAppMapping(db, mapping);

            mapping.clear();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Seeds adblocker_filter_source_details with the built-in sources, order_id 1 to 27. Rows 1 to
     * 18 are added here, 19 to 25 through insertExtraSources, then 26 and 27. Each insert swallows
     * its own failure, so one bad row does not stop the rest.
     */
    public static void insertDefaultSources(SQLiteDatabase db) {
        // Joins a caller's open transaction if there is one, and commits or ends only a
        // transaction begun here.
        boolean createTransaction = !db.inTransaction();
        if (createTransaction) {
            db.beginTransaction();
        }
        try {
            // The first source's key comes from DbUtils2.uuid rather than the "UUIDn" pattern of
            // the others, and the same value selects its local path.
            String uuid = DbUtils2.uuid;
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        uuid,
                        1,
                        "1DM filters",
                        SourceType.WEB.getCode(),
                        "https://filters.example/filters.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath(uuid),
                        1
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID2",
                        1,
                        "EasyList",
                        SourceType.WEB.getCode(),
                        "https://easylist.to/easylist/easylist.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID2"),
                        2
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID3",
                        1,
                        "uBlock filters",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/filters.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID3"),
                        3
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID4",
                        1,
                        "AdGuard Base filter",
                        SourceType.WEB.getCode(),
                        "https://filters.adtidy.org/extension/ublock/filters/2_without_easylist.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID4"),
                        4
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID5",
                        1,
                        "EasyPrivacy",
                        SourceType.WEB.getCode(),
                        "https://easylist.to/easylist/easyprivacy.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID5"),
                        5
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID6",
                        1,
                        "Peter Lowe's Ad and tracking server list",
                        SourceType.WEB.getCode(),
                        "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=1&mimetype=plaintext",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID6"),
                        6
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID7",
                        1,
                        "AakList (Anti-Adblock Killer)",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/reek/anti-adblock-killer/master/anti-adblock-killer-filters.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID7"),
                        7
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID8",
                        1,
                        "Adblock Warning Removal List",
                        SourceType.WEB.getCode(),
                        "https://easylist-downloads.adblockplus.org/antiadblockfilters.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID8"),
                        8
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID9",
                        1,
                        "uBlock filters – Unbreak",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/unbreak.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID9"),
                        9
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID10",
                        1,
                        "AdGuard Mobile Ads filter",
                        SourceType.WEB.getCode(),
                        "https://filters.adtidy.org/extension/ublock/filters/11.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID10"),
                        10
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID11",
                        0,
                        "uBlock filters – Badware risks",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/badware.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID11"),
                        11
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID12",
                        0,
                        "uBlock filters – Privacy",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/privacy.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID12"),
                        12
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID13",
                        1,
                        "uBlock filters – Resource abuse",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/resource-abuse.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID13"),
                        13
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID14",
                        0,
                        "Online Malicious URL Blocklist",
                        SourceType.WEB.getCode(),
                        "https://malware-filter.gitlab.io/malware-filter/urlhaus-filter-online.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID14"),
                        14
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID15",
                        1,
                        "AdGuard Annoyances",
                        SourceType.WEB.getCode(),
                        "https://filters.adtidy.org/extension/ublock/filters/14.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID15"),
                        15
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID16",
                        1,
                        "Fanboy's Annoyance List",
                        SourceType.WEB.getCode(),
                        "https://secure.fanboy.co.nz/fanboy-annoyance.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID16"),
                        16
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID17",
                        1,
                        "uBlock filters – Annoyances",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/uBlockOrigin/uAssets/master/filters/annoyances.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID17"),
                        17
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID18",
                        0,
                        "Easylist Cookie List",
                        SourceType.WEB.getCode(),
                        "https://secure.fanboy.co.nz/fanboy-cookiemonster.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID18"),
                        18
                    });
        } catch (Throwable ignored) {}
        // insertExtraSources is called with strict set, which skips its row count check. Starting
        // after 18, it uses order_id 19 to 25, so it must add exactly seven rows or its orders run
        // into 26 and 27 below.
        try {
            // after uuid 18
            insertExtraSources(db, 18, true);
            try {
                db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                        {
                            "UUID26",
                            1,
                            "OISD Abp Full",
                            SourceType.WEB.getCode(),
                            "https://abp.oisd.nl",
                            DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID26"),
                            26
                        });
            } catch (Throwable ignored) {}
            try {
                db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                        {
                            "UUID27",
                            1,
                            "FFAdblock (Anti-Adblock Killer)",
                            SourceType.WEB.getCode(),
                            "https://raw.githubusercontent.com/bogachenko/fuckfuckadblock/master/fuckfuckadblock.txt",
                            DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID27"),
                            27
                        });
            } catch (Throwable ignored) {}
            // Reached only if nothing escaped. An exception thrown out of insertExtraSources ends
            // a transaction begun here without success, which rolls back every insert above.
            if (createTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (createTransaction) {
                db.endTransaction();
            }
        }
    }

    /**
     * Appends the sources keyed UUID19 to UUID25 with order_id from maxUuid + 1 onward, for
     * example 19 to 25 for maxUuid 18. It opens no transaction of its own, and each failed insert
     * is ignored.
     */
    public static void insertExtraSources(SQLiteDatabase db, int maxUuid, boolean strict) {
        // unless forced, only insert when the stored sources end at maxUuid
        if (!strict) {
            // In non-strict mode nothing is inserted unless the count equals maxUuid. For example,
            // 18 counted against 18 proceeds, while a count already past 18 returns at once.
            int nextId = countFilterSources(db);
            int nextOrder = maxUuid;
            if (nextId != nextOrder) {
                return;
            }
        }
        // Each insert pre-increments, so the first row gets maxUuid + 1, and an execSQL that fails
        // still uses up its number.
        int orderId = maxUuid;
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID19",
                        0,
                        "1Hosts (Lite)",
                        SourceType.WEB.getCode(),
                        "https://badmojr.github.io/1Hosts/Lite/hosts.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID19"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID20",
                        1,
                        "Fanboy's Indian filter",
                        SourceType.WEB.getCode(),
                        "https://secure.fanboy.co.nz/fanboy-indian.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID20"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID21",
                        1,
                        "AdGuard Turkish filter",
                        SourceType.WEB.getCode(),
                        "https://filters.adtidy.org/windows/filters/13.txt?id=13",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID21"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID22",
                        1,
                        "ABPindo Indonesian filter",
                        SourceType.WEB.getCode(),
                        "https://raw.githubusercontent.com/ABPindo/indonesianadblockrules/master/subscriptions/abpindo.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID22"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID23",
                        1,
                        "AdGuard Russian filter",
                        SourceType.WEB.getCode(),
                        "https://filters.adtidy.org/windows/filters/1.txt?id=1",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID23"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID24",
                        1,
                        "AdGuard Spanish/Portuguese filter",
                        SourceType.WEB.getCode(),
                        "https://filters.adtidy.org/extension/ublock/filters/9.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID24"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
        try {
            db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)", new Object[]
                    {
                        "UUID25",
                        1,
                        "EasyList German filter",
                        SourceType.WEB.getCode(),
                        "https://easylist-downloads.adblockplus.org/easylistgermany.txt",
                        DbUtils2.getFilterStorage(DbUtils2.getContext()).getLocalPath("UUID25"),
                        ++orderId
                    });
        } catch (Throwable ignored) {}
    }

    /**
     * Replaces the whole url_app_mapping_details table with the entries of mappings, keys as
     * domain and values as mapping, inserted in the map's iteration order.
     */
    public static void replaceUrlAppMappings(SQLiteDatabase db, Map<String, String> mappings) {
        int maxRowsPerInsert = 450;
        String inserStart = "insert into url_app_mapping_details(domain,mapping) select ";
        // Joins a caller's open transaction instead of nesting one, and only a transaction begun
        // here is committed or ended here.
        boolean createTransaction = !db.inTransaction();
        if (createTransaction) {
            db.beginTransaction();
        }
        try {
            // Clearing and reinserting share one transaction. If a batch throws, the exception
            // escapes and a transaction begun here ends without success, so the old mappings come
            // back. Inside a caller's transaction, the caller decides.
            db.delete("url_app_mapping_details", null, null);
            // Restarts the autoincrement numbering for this table. A failure is ignored, as when
            // sqlite_sequence does not exist because no table uses AUTOINCREMENT.
            try {
                db.execSQL("delete from sqlite_sequence where name='url_app_mapping_details'");
            } catch (Exception ignore) {
            }
            // Null means the map was empty, so nothing is inserted and the table is left cleared.
            // True means the last row closed a batch and nothing is pending. False means rows are
            // waiting. With exactly 451 mappings the flag ends true, so no statement ending in a
            // bare "select" is run.
            Boolean sqliteOverflow = null;
            StringBuilder query = new StringBuilder(inserStart);
            List<Object> args = new ArrayList<>();
            int index = 0;
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                query.append("? as domain, ? as mapping");
                args.add(entry.getKey());
                args.add(entry.getValue());
                // Every row ends with this 18-character separator, and both executes cut exactly
                // 18 characters off the end, so its text and that length must change together.
                query.append(" union all select ");
                index++;
                // A batch is flushed only once it holds maxRowsPerInsert + 1 rows, so 1000
                // mappings run as batches of 451, 451 and a final 98. A full batch has 451
                // compound SELECT terms and 902 bound arguments, which stays under SQLite's
                // default limits of 500 terms and 999 parameters.
                if (index > maxRowsPerInsert) {
                    sqliteOverflow = true;
                    // drop the trailing " union all select " and run this batch
                    db.execSQL(query.substring(0, query.length() - 18), args.toArray());
                    query.setLength(0);
                    query.append(inserStart);
                    args.clear();
                    index = 0;
                } else {
                    sqliteOverflow = false; // hold for future execution
                }
            }
            if (sqliteOverflow != null && !sqliteOverflow) { // rows still pending, execute them
                db.execSQL(query.substring(0, query.length() - 18), args.toArray());
            }
            if (createTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (createTransaction) {
                db.endTransaction();
            }
        }
    }

    public final String tableName;

    /**
     * Each step runs when the stored version is below its number, in ascending order, so a
     * database from version 1 receives every step and one already at 40 receives only the steps
     * from 41 on. New steps go at the end with the next number. Reordering them would let a later
     * ALTER or UPDATE reach a table before it exists.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN length long");
        }
        if (oldVersion < 3) {
            //升级数据库 添加密码管理
            db.execSQL("DROP TABLE IF EXISTS credentials");
            // This drops and recreates credentials, so any rows saved before version 3 are lost.
            // The same drop-then-create pattern used throughout this method discards the named
            // table's contents each time its step runs.
            db.execSQL("create table credentials(_id integer primary key autoincrement, " +
                    "domain text not null unique, username text, password text, use_for_subdomain integer default 0)");
        }
        if (oldVersion < 7) {
            //升级数据库 增加M3U8
            execAlter(db, "ALTER TABLE downloads ADD COLUMN hidden integer");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN m3u8threadnum integer");
            execAlter(db, "ALTER TABLE threads ADD COLUMN uri text");
            execAlter(db, "ALTER TABLE threads ADD COLUMN position long");
        }
        if (oldVersion < 8) {
            //添加 app version table
            db.execSQL("DROP TABLE IF EXISTS app_version");
            db.execSQL("create table app_version(_id integer primary key autoincrement, version integer, day integer)");
        }
        if (oldVersion < 9) {
            //Download order number
            execAlter(db, "ALTER TABLE downloads ADD COLUMN ordernum integer");
        }
        if (oldVersion < 10) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_torrent integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_sequential integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN file_priorities text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN file_progress text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN new_trackers text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN torrent_down_limit integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN torrent_up_limit integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN torrent_seeders integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN torrent_leechers integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN torrent_finished long default 0");
        }
        if (oldVersion < 11) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN info_hash text");
        }
        if (oldVersion < 12) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN use_referer integer default 0");
        }
        if (oldVersion < 13) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN referer_orig text");
        }
        if (oldVersion < 14) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN use_db_resume integer default 0");
        }
        if (oldVersion < 15) {
            db.execSQL("DROP TABLE IF EXISTS website_download_limit");
            db.execSQL("create table website_download_limit(_id integer primary key autoincrement, " +
                    "domain text not null unique, download_limit integer, download_link integer, referer_link integer)");
        }
        if (oldVersion < 16) {
            db.execSQL("DROP TABLE IF EXISTS hosts_files");
            db.execSQL("create table hosts_files(_id integer primary key autoincrement, " +
                    "name text not null, file_name text unique not null, added long)");
        }
        if (oldVersion < 17) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN scheduled integer default 1");
        }
        if (oldVersion < 18) {
            execAlter(db, "ALTER TABLE threads ADD COLUMN m3u8key text");
            execAlter(db, "ALTER TABLE threads ADD COLUMN m3u8iv text");
        }
        if (oldVersion < 19) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN cookies text");
        }
        if (oldVersion < 20) {
            db.execSQL("DROP TABLE IF EXISTS saved_pages");
            db.execSQL("create table saved_pages(_id integer primary key autoincrement, " +
                    "saved long, url text not null, title text, path text not null, icon_path text, uuid text)");
        }
        if (oldVersion < 21) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN thread_count_user integer default 0");
        }
        if (oldVersion < 22) {
            //升级数据库 添加 recent folder
            db.execSQL("DROP TABLE IF EXISTS recent_folders");
            db.execSQL("create table recent_folders(_id integer primary key autoincrement, " +
                    "path text unique not null)");
        }
        if (oldVersion < 24) {
            //升级数据库 添加 domain whitelist
            db.execSQL("DROP TABLE IF EXISTS domain_whitelist");
            db.execSQL("create table domain_whitelist(_id integer primary key autoincrement, " +
                    "domain text unique not null)");
        }
        if (oldVersion < 25) {
            //升级数据库 添加列
            execAlter(db, "ALTER TABLE downloads ADD COLUMN original_name text");
        }
        if (oldVersion < 26) {
            db.execSQL("DROP TABLE IF EXISTS host_sources");
            db.execSQL("create table host_sources(_id integer primary key autoincrement, " +
                    "host text unique not null, selected int default 1)");
        }
        if (oldVersion < 27) {
            db.execSQL("DROP TABLE IF EXISTS host_whitelist");
            db.execSQL("create table host_whitelist(_id integer primary key autoincrement, " +
                    "host text unique not null, selected int default 1)");
            db.execSQL("DROP TABLE IF EXISTS protected_content_consent");
            db.execSQL("create table protected_content_consent(_id integer primary key autoincrement, " +
                    "host text unique not null, selected int default 1)");
        }
        if (oldVersion < 28) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN old_parts_type integer default 0");
            // Only rows that exist during this upgrade are marked with 1. Rows inserted later get
            // the column default of 0, which is how the two kinds are told apart.
            try {
                db.execSQL("update downloads set old_parts_type = 1");
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 29) {
            execAlter(db, "ALTER TABLE threads ADD COLUMN split_file_type integer default 0");
        }
        if (oldVersion < 30) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN old_m3u8_type integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN has_no_audio integer default 0");
            // This is the same split as old_parts_type. Existing downloads become 1 and later ones
            // keep the default 0.
            try {
                db.execSQL("update downloads set old_m3u8_type = 1");
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 31) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN advance_download_method integer default 1");
        }
        if (oldVersion < 32) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN link_type integer default 0");
        }
        if (oldVersion < 33) {
            // A database that was upgraded from below 3 already has this column, because the
            // credentials table above is created with it. This step therefore also runs against a
            // table that has the column.
            execAlter(db, "ALTER TABLE credentials ADD COLUMN use_for_subdomain integer default 0");
        }
        if (oldVersion < 34) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN special_type integer default 0");
        }
        if (oldVersion < 35) {
            execAlter(db, "ALTER TABLE threads ADD COLUMN uri_resoluted text");
        }
        if (oldVersion < 36) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN new_torrent integer default 1");
        }
        if (oldVersion < 37) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN conversion_needed integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN runtime double default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN use_uuid4_parts integer default 1");
        }
        if (oldVersion < 38) {
            // host is unique in host_sources, so if this URL is already stored the insert throws.
            // The empty catch lets the upgrade carry on.
            try {
                db.execSQL("insert into host_sources(host) values(?)",
                        new Object[]{"https://hostsfile.org/Downloads/hosts.txt"});
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 39) {
            //升级数据库 添加列
            execAlter(db, "ALTER TABLE threads ADD COLUMN has_byte_range integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN content_encoding text");
            execAlter(db, "ALTER TABLE threads ADD COLUMN content_encoding text");
        }
        if (oldVersion < 40) {
            String host = "https://raw.githubusercontent.com/EnergizedProtection/block/master/unified/formats/domains.txt";
            try {
                db.execSQL("delete from host_sources where host = ?",
                        new Object[]{host});
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 41) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN move_file integer default 0");
        }
        if (oldVersion < 42) {
            //升级数据库 添加 domain_disable_context_menu
            db.execSQL("DROP TABLE IF EXISTS domain_disable_context_menu");
            db.execSQL("create table domain_disable_context_menu(_id integer primary key autoincrement, " +
                    "domain text unique not null)");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN active_time long default 0");
        }
        if (oldVersion < 43) {
            String host = "https://hosts-file.net/ad_servers.txt";
            try {
                db.execSQL("delete from host_sources where host = ?",
                        new Object[]{host});
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 44) {
            //  升级数据库 添加 browser_tab_urls
            db.execSQL("DROP TABLE IF EXISTS browser_tab_urls");
            // This table and banner_details are created with the full later column set. Steps 45,
            // 47 and 58 still add some of these columns again, and on a database created here
            // those columns already exist.
            db.execSQL("create table browser_tab_urls(" +
                    "tab_id integer primary key, " +
                    "url text not null, " +
                    "title text, " +
                    "d_mode integer default 0, " +
                    "order_id integer)");
            //  升级数据库 添加 banner_details
            db.execSQL("DROP TABLE IF EXISTS banner_details");
            db.execSQL("create table banner_details(" +
                    "id integer primary key, " +
                    "shown_counter long default 0, " +
                    "icon text, " +
                    "title text, " +
                    "action_text text, " +
                    "bg_color text, " +
                    "a_bg_color text, " +
                    "t_text_color text, " +
                    "a_text_color text, " +
                    "ref_interval integer, " +
                    "disable integer default 0, " +
                    "url text, " +
                    "package_name text, " +
                    "tracking text, " +
                    "ignore_installed integer default 0, " +
                    "countries text, " +
                    "o_package_name text, " +
                    "deep_link text, " +
                    "strict_country integer default 0, " +
                    "version integer default 0, " +
                    "is_ad integer default 0)");
        }
        if (oldVersion < 45) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN audio_uri text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_m3u8 integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_m3u8_encrypted integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN is_split_type integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN part_count integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN m3u8_percent_completeion integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN thread_percents text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN version integer default 0");

            execAlter(db, "ALTER TABLE banner_details ADD COLUMN o_package_name text");
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN deep_link text");
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN strict_country integer default 0");
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN version integer default 0");

            //升级数据库 添加 domain_part_limit
            db.execSQL("DROP TABLE IF EXISTS domain_part_limit");
            db.execSQL("create table domain_part_limit(_id integer primary key autoincrement, " +
                    "domain text not null unique, part_limit integer default 0, use_for_subdomain integer default 0)");
        }
        if (oldVersion < 46) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required integer default 0");
        }
        if (oldVersion < 47) {
            // browser_tab_urls created at step 44 already has d_mode. This ALTER only adds
            // something for tables created without it.
            execAlter(db, "ALTER TABLE browser_tab_urls ADD COLUMN d_mode integer default 0");

            execAlter(db, "ALTER TABLE downloads ADD COLUMN identifier text");

            execAlter(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required_audio integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN ffmpeg_concat_required_video integer default 0");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN additional_headers text");

            execAlter(db, "ALTER TABLE downloads ADD COLUMN m3u8_key_req integer default 0");
            execAlter(db, "ALTER TABLE threads ADD COLUMN m3u8_thread_type integer default 0");
            //  升级数据库 添加 site settings
            db.execSQL("DROP TABLE IF EXISTS site_settings");
            db.execSQL("create table site_settings(" +
                    "_id integer primary key autoincrement, " +
                    "domain text not null unique, " +
                    "features long default 0, " +
                    "one_bit_store long default 0, " +
                    "four_bit_store long default 0, " +
                    "four_bit_store1 long default 0, " +
                    "useragent text, " +
                    "additional_extensions text, " +
                    "additional_contenttypes text)");
        }
        if (oldVersion < 48) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN initial_url text");
            execAlter(db, "ALTER TABLE downloads ADD COLUMN secure_uri integer default 0");
            execAlter(db, "ALTER TABLE threads ADD COLUMN m3u8_raw_url text");
        }
        if (oldVersion < 49) {
            //  升级数据库 添加 browser_shortcut_menu_strip
            db.execSQL("DROP TABLE IF EXISTS browser_shortcut_menu_strip");
            db.execSQL("create table browser_shortcut_menu_strip(" +
                    "_id integer primary key autoincrement, " +
                    "action_id integer, " +
                    "label text, " +
                    "data text, " +
                    "data2 integer default 0, " +
                    "apply_icon_color integer default 0)");
        }
        if (oldVersion < 50) {
            db.execSQL("DROP TABLE IF EXISTS browser_download_button_injection");
            db.execSQL("create table browser_download_button_injection(" +
                    "script_id integer, " +
                    "url text, " +
                    "domain text, " +
                    "match_condition text, " +
                    "disable_def_av_capture integer default 1, " +
                    "script text)");
        }
        if (oldVersion < 51) {
            db.execSQL("DROP TABLE IF EXISTS adblocker_filter_source_details");
            db.execSQL("create table adblocker_filter_source_details(" +
                    "uuid text primary key, " +
                    "enabled integer, " +
                    "name text, " +
                    "source_type integer, " +
                    "source_url text, " +
                    "source_size long default 0, " +
                    "source_last_modified long default 0, " +
                    "local_path text, " +
                    "local_size long default 0, " +
                    "local_last_updated long default 0, " +
                    "total_filter_count integer default 0, " +
                    "last_status_text text, " +
                    "order_id integer)");

            DownloadDao.insertDefaultFilterSources(db);
        }
        if (oldVersion < 52) {
            execAlter(db, "ALTER TABLE browser_shortcut_menu_strip ADD COLUMN apply_icon_color integer default 0");
        }
        if (oldVersion < 53) {
            DownloadDao.applyMigration(db, 18, false);
        }
        if (oldVersion < 54) {
            execAlter(db, "ALTER TABLE downloads ADD COLUMN additional_fields text");
        }
        if (oldVersion < 56) {
            try {
                // The enable and the preference removal share one try block. If the update throws,
                // the preference is kept, the error is only printed, and the upgrade goes on.
                db.execSQL("update adblocker_filter_source_details set enabled = 1 where uuid in(" +
                        "'UUID10', 'UUID20', 'UUID21', 'UUID22', 'UUID23', 'UUID24', 'UUID25')");
                DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("abf_auto_download_last_run");
            } catch (Throwable th) {
                th.printStackTrace();
            }

            // This column is already present on banner_details created at step 44.
            execAlter(db, "ALTER TABLE banner_details ADD COLUMN is_ad integer default 0");
        }
        if (oldVersion < 57) {
            execAlter(db, "ALTER TABLE saved_pages ADD COLUMN uuid text");
        }
        if (oldVersion < 58) {
            execAlter(db, "ALTER TABLE browser_tab_urls ADD COLUMN order_id integer");
            try {
                // This seeds the new order column from the tab id, so tabs that exist before this
                // step keep the order of their ids.
                db.execSQL("update browser_tab_urls set order_id = tab_id");
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        if (oldVersion < 59) {
            db.execSQL("DROP TABLE IF EXISTS incognito_browser_tab_urls");
            db.execSQL("create table incognito_browser_tab_urls(" +
                    "tab_id integer primary key, " +
                    "url text not null, " +
                    "title text, " +
                    "d_mode integer default 0, " +
                    "order_id integer)");
        }
        if (oldVersion < 60) {
            try {
                db.execSQL("update adblocker_filter_source_details set enabled = 1 where uuid in(" +
                        "'UUID13', 'UUID15', 'UUID16', 'UUID17')");
                DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("abf_auto_download_last_run");
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
        if (oldVersion < 61) {
            // Tables created at step 47 already have four_bit_store1. The ALTER matters only for
            // databases that were created at an earlier schema.
            execAlter(db, "ALTER TABLE site_settings ADD COLUMN four_bit_store1 long default 0");

            // add the OISD and FFAdblock sources when they are not present yet
            boolean oisdFound = false;
            boolean ffAdblockFound = false;

            try {
                // The counter starts at 0 and is passed to getFilterSources. Each insert below
                // then takes its order_id from incrementAndGet, so the two new rows get
                // consecutive values after whatever the counter holds after the scan.
                AtomicInteger order = new AtomicInteger(0);

                // A source counts as present if either its uuid or its host path matches. This
                // stops a second copy being added when the list already holds it under a different
                // uuid.
                for (FilterSource fs : DownloadDao.getFilterSources(db, false, order)) {
                    String host = DbUtils.getHostPath(DbUtils.getHost(fs.getSourceUrl()), "/");

                    if ("UUID26".equalsIgnoreCase(fs.getUuid()) ||
                            "abp.oisd.nl".equalsIgnoreCase(host)) {
                        oisdFound = true;
                    } else if ("UUID27".equalsIgnoreCase(fs.getUuid()) ||
                            "raw.githubusercontent.com/filter-author/fuckfuckadblock/master/fuckfuckadblock.txt".equalsIgnoreCase(host)) {
                        ffAdblockFound = true;
                    }
                }

                if (!oisdFound) {
                    try {
                        db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, " +
                                        "source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{
                                        "UUID26",
                                        1,
                                        "OISD Abp Full",
                                        SourceType.WEB.getValue(),
                                        "https://abp.oisd.nl",
                                        DbUtils2.getFileStore(DbUtils2.getAppContext()).getLocalPath("UUID26"),
                                        order.incrementAndGet()
                                });
                    } catch (Throwable ignored) {
                    }
                }

                if (!ffAdblockFound) {
                    try {
                        db.execSQL("insert into adblocker_filter_source_details(uuid, enabled, name, source_type, " +
                                        "source_url, local_path, order_id) values(?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{
                                        "UUID27",
                                        1,
                                        "FFAdblock (Anti-Adblock Killer)",
                                        SourceType.WEB.getValue(),
                                        "https://raw.githubusercontent.com/filter-author/fuckfuckadblock/master/fuckfuckadblock.txt",
                                        DbUtils2.getFileStore(DbUtils2.getAppContext()).getLocalPath("UUID27"),
                                        order.incrementAndGet()
                                });
                    } catch (Throwable ignored) {
                    }
                }

                // The last-run preference is removed only when at least one of the two sources was
                // missing. It is removed even if that insert then failed.
                if (!oisdFound || !ffAdblockFound) {
                    try {
                        DbUtils2.getPreferences(DbUtils2.getAppContext()).remove("abf_auto_download_last_run");
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        if (oldVersion < 62) {
            db.execSQL("DROP TABLE IF EXISTS url_app_mapping_details");
            db.execSQL("create table url_app_mapping_details(_id integer primary key autoincrement, " +
                    "domain text unique not null, mapping text not null)");
        }
        if (oldVersion < 63) {
            // The flag passed here is true.
            DownloadDao.updateDatabaseRows(db, true);
        }
        if (oldVersion < 64) {
            DownloadDao.execAlter(db, "ALTER TABLE browser_shortcut_menu_strip ADD COLUMN data2 integer default 0");
        }
        if (oldVersion < 65) {
            // These updates are not wrapped in try, so an SQL error here propagates out of
            // onUpgrade. Rows whose source_url does not match exactly are left unchanged.
            db.execSQL("update adblocker_filter_source_details set source_url = ? where source_url = ?",
                    new String[]{"https://malware-filter.gitlab.io/malware-filter/urlhaus-filter-online.txt",
                            "https://filter-lists.example/malware-filter/urlhaus-filter-online.txt"});
            // Matching is on the old source_url only. The name is rewritten together with the URL
            // so the row stays consistent.
            db.execSQL("update adblocker_filter_source_details set name = ?, source_url = ? where source_url = ?",
                    new String[]{"1Hosts (Lite)", "https://hosts-lists.example/1Hosts/Lite/hosts.txt",
                            "https://block.energized.pro/basic/formats/domains.txt"});
        }
    }

    /**
     * An empty or null name is ignored. The parameter shadows the tableName field.
     */
    public void clearTable(String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        // Deleting every row leaves the AUTOINCREMENT counter where it was.
        db.delete(tableName, null, null);
        try {
            // Removing the sqlite_sequence entry makes the next _id start again from 1.
            // sqlite_sequence exists only once some table uses AUTOINCREMENT, so this delete may
            // throw, and the error is ignored.
            db.execSQL("delete from sqlite_sequence where name=?", new Object[]{tableName});
        } catch (Exception ignored) {

        }
    }

    public final void deleteSiteSettings(SQLiteDatabase db, String domain) {
        if (DbUtils.isEmpty(domain)) {
            return;
        }
        // A caller that already holds a database handle can pass it in. A null handle falls back
        // to getDatabase().
        if (db == null) {
            db = getDatabase();
        }
        db.execSQL("delete from site_settings where domain = ?", new Object[]{domain});
    }

    /**
     * There are three paths. A positive id updates that row by _id. A known domain updates its
     * row. Otherwise a new row is inserted. When encryptForDb is set, user and pass are both
     * encrypted before storage.
     */
    public void saveCredentials(long id, String domain, String user, String pass, boolean forSubdomains, boolean encryptForDb, boolean notify) {
        try {
            if (DbUtils.isEmpty(domain)) {
                return;
            }
            SQLiteDatabase db = getDatabase();
            // An update by id writes the values even when user and pass are both empty, and it may
            // also change the domain.
            if (id > 0) {
                db.execSQL("update credentials set domain = ?, username = ?, password = ?, " +
                                "use_for_subdomain = ? where _id = ?",
                        new Object[]{domain, encryptForDb ? DbUtils.encrypt(user) : user,
                                encryptForDb ? DbUtils.encrypt(pass) : pass, forSubdomains ? 1 : 0, id});
            } else if (isCredentialDomain(domain)) {
                // A known domain with neither a user nor a password is left as it is, and no
                // notification is sent.
                if (DbUtils.isEmpty(user) && DbUtils.isEmpty(pass)) {
                    return;
                }
                db.execSQL("update credentials set username = ?, password = ?, " +
                                "use_for_subdomain = ? where lower(domain) = ?",
                        new Object[]{encryptForDb ? DbUtils.encrypt(user) : user,
                                encryptForDb ? DbUtils.encrypt(pass) : pass, forSubdomains ? 1 : 0, domain});
            } else {
                // No row is created when both user and pass are empty. This return skips the
                // notification.
                if (DbUtils.isEmpty(user) && DbUtils.isEmpty(pass)) {
                    return;
                }
                db.execSQL("insert into credentials(domain, username, password, use_for_subdomain) " +
                                "values(?, ?, ?, ?)",
                        new Object[]{domain, encryptForDb ? DbUtils.encrypt(user) : user,
                                encryptForDb ? DbUtils.encrypt(pass) : pass, forSubdomains ? 1 : 0});
            }
        } catch (Exception ignored) {
        }
        // Only the paths that reach the end of the try block, or that throw inside it, notify. The
        // early returns above never notify.
        if (notify) {
            DbUtils2.notifyCredentialsChanged(true);
        }
    }

    /**
     * host is unique in this table, so the old row is deleted before the insert to avoid a
     * constraint failure. The result is exactly one row for the host, with selected set to 1. The
     * two statements run separately, so the row is briefly absent between them.
     */
    public void setProtectedContentConsent(String host) {
        SQLiteDatabase db = getDatabase();
        db.execSQL("delete from protected_content_consent where host = ?", new Object[] {host});
        db.execSQL("insert into protected_content_consent(host, selected) values(?, 1)", new Object[] {host});
    }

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
                DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
                DbUtils.closeQuietly(cur);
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
        cv.put("last_status_text", DbUtils.toStatusText(src.getLastStatusText()));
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
            DbUtils.closeQuietly(cur);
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

    /**
     * Sets disable to 0 on banner_details rows whose id is in the set. A null or empty set returns
     * before any SQL, since the IN clause would have no placeholders. Errors are printed and
     * swallowed.
     */
    public void disableBanners(Set<Long> ids) {
        try {
            if (ids == null || ids.size() == 0)
                return;
            // The placeholder count and the bound array both come from the same set, so they
            // always line up.
            getWritableDatabase().execSQL(TextUtils.concat("update banner_details set disable = 0 where ", DbUtils.inClause("id", ids.size())).toString(), ids.toArray(new Long[0]));
        } catch (Throwable ex) {
            ex.printStackTrace();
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
            DbUtils.closeQuietly(null);
            return;
        }
        Cursor cur = null;
        try {
            SQLiteDatabase db = getWritableDb();
            StringBuilder sb = new StringBuilder();
            Collection<String> tagList = new HashSet<>();
            // The cutoff is a count of milliseconds before now. For example, days = 7 gives now -
            // 604,800,000, and days = 0 matches everything added before this moment.
            long createTime = DbUtils.now() - TimeUnit.DAYS.toMillis(days);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            if (DbUtils.isBlank(path) || DbUtils.isBlank(name)) return;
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
                String sets = DbUtils.makePlaceholders("_id", ll.size());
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
        if (DbUtils.isBlank(username)) return false;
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
                fs.setDisplayPath(DbUtils.resolvePath(fs.getLocalPath(true)));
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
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
            DbUtils.closeQuietly(cur);
        }
    }

    /**
     * Resolves each selected host in _id order. Because the result is a Set, hosts that resolve to
     * the same value collapse into one entry.
     */
    public Set<Integer> getWhitelistedHosts(NameResolver resolver) {
        Cursor cursor = null;
        Set<Integer> whitelistedHosts = new HashSet<Integer>();
        try {
            cursor = getDatabase().rawQuery("select host from host_whitelist where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                Integer whitelisted = resolver.resolve(host);
                whitelistedHosts.add(whitelisted);
            }
        } catch (Exception ex) {
            // On a query error, whatever was resolved so far is returned, and the finally block
            // still closes the cursor.
            return whitelistedHosts;
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return whitelistedHosts;
    }

    /**
     * Keeps row order and duplicates. On error, a partial list is returned.
     */
    public List<String> getSourceHosts() {
        Cursor cursor = null;
        List<String> sourceHosts = new ArrayList<String>();
        try {
            cursor = getDatabase().rawQuery("select host from host_sources where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                sourceHosts.add(host);
            }
        } catch (Exception e) {
            return sourceHosts;
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return sourceHosts;
    }

    /**
     * An empty domain returns false without querying. The match is exact and case-sensitive, and
     * query errors propagate after the cursor is closed.
     */
    public boolean isDomainLimited(String domain) {
        Cursor cursor = null;
        boolean limited = false;
        if (DbUtils.isEmpty(domain))
            return false;
        try {
            cursor = getDatabase().rawQuery("select domain from domain_part_limit where domain = ? limit 1", new String[] { domain });
            limited = cursor.getCount() > 0;
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return limited;
    }

    /**
     * Compares file names without regard to case. A null name or any query error yields false.
     */
    public boolean isHostsFile(String packageName) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        boolean found;
        try {
            cursor = database.rawQuery("select * from hosts_files where upper(file_name) = ? limit 1", new String[] { packageName.toUpperCase() });
            found = cursor.getCount() > 0;
        } catch (Throwable ex) {
            DbUtils.closeQuietly(cursor);
            return false;
        }
        DbUtils.closeQuietly(cursor);
        return found;
    }

    /**
     * Returns null for an empty tag or when no row matches. The tag match ignores case, and only
     * the first matching row is read. Errors outside the torrent block propagate after the cursor
     * is closed.
     */
    public DownloadInfo getDownloadByTag(String tag) {
        if (DbUtils.isEmpty(tag))
            return null;
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        DownloadInfo info = null;
        try {
            cursor = database.rawQuery("select * from downloads where upper(tag) = ?", new String[] { tag.toUpperCase() });
            if (cursor.moveToNext()) {
                info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                info.setResumable(info.getResumable() == TriState.YES ? true : false);
                info.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                // prevState is taken before the normalisation below, so it keeps the state code as
                // stored in the row.
                info.setPrevState(info.getStateCode());
                // The password column is stored encrypted and is decrypted while loading.
                info.setAuth(cursor.getString(cursor.getColumnIndex("user")), DbUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                info.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                info.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                info.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                info.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                info.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                info.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                info.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                info.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                info.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                info.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                info.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                info.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                info.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                info.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                info.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                info.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                info.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                info.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                info.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                info.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                info.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                info.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                info.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                info.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                info.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                info.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                info.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                info.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                info.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                info.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                info.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                info.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));
                // Normalise the stored state code depending on the download's current status
                if (info.isPending()) {
                    info.setStateCode(171);
                } else if (info.isReady(true, false)) {
                    info.setStateCode(145);
                } else if (info.isSkipped()) {
                    info.setStateCode(0);
                }
                // Reuses the same database handle to load the thread rows for this tag.
                List<ThreadInfo> infos = getThreadInfos(tag, database);
                if (infos != null && !infos.isEmpty()) {
                    int completed = 0, progress = 0;
                    long totalDone = 0L, totalSize = 0L;
                    boolean m3u8 = false;
                    TreeMap<Integer, Float> progressMap = new TreeMap<Integer, Float>();
                    for (ThreadInfo threadInfo : infos) {
                        // Once any thread row carries a URI, m3u8 stays true for the rest of the
                        // loop. Entries put in progressMap before that row are harmless, because
                        // the map is only used when m3u8 ends up false.
                        if (!m3u8)
                            m3u8 = !DbUtils.isEmpty(threadInfo.getUri());
                        totalDone += threadInfo.getDownloaded();
                        totalSize += threadInfo.getSize();
                        // Rows with a size of zero or less add nothing to progress and are not
                        // counted as completed. Non-m3u8 rows still get a 0 entry.
                        if (threadInfo.getSize() > 0) {
                            if (threadInfo.getDownloaded() >= threadInfo.getSize()) {
                                if (!m3u8)
                                    progressMap.put(threadInfo.getIndex(), 1F);
                                // completed counts fully downloaded parts. For m3u8 downloads it
                                // is passed to setM3u8PercentCompletion as that count, not as a
                                // percentage.
                                completed += 1;
                                progress += 100;
                            } else {
                                // The cast turns the division into floating point, so 250 of 1000
                                // bytes gives 0.25 instead of the 0 that long division would give.
                                float curProgress = (float) (double) threadInfo.getDownloaded() / threadInfo.getSize();
                                // progress is an int, so the compound assignment truncates the
                                // running sum. Three parts at 100, 100 and 25.9 percent give 225,
                                // a sum of percent points rather than an average.
                                progress += curProgress * 100;
                                if (!m3u8)
                                    progressMap.put(threadInfo.getIndex(), curProgress);
                            }
                        } else {
                            if (!m3u8)
                                progressMap.put(threadInfo.getIndex(), 0F);
                        }
                        // Any thread row with a key URI marks the download encrypted. The flag is
                        // only ever set here, never cleared.
                        if (!info.isM3u8Encrypted() && !DbUtils.isEmpty(threadInfo.getKeyUri())) {
                            info.setM3u8Encrypted(true);
                        }
                        if (threadInfo.getSplitCount() > 0 && !info.isSplitType()) {
                            info.setSplitType(true);
                        }
                    }
                    info.setThreadCount(infos.size());
                    if (info.getThreadCount() <= 0) {
                        info.setThreadCount(info.getThreadCountUser());
                    }
                    info.setFinishedBytes(totalDone);
                    info.setM3u8(m3u8);
                    if (!m3u8) {
                        info.setThreadProgress(progressMap);
                    } else {
                        info.setPartCount(infos.size());
                        info.setM3u8PercentCompletion(completed);
                        info.setPartsProgress(progress);
                    }
                    // Only non-m3u8, non-direct downloads that are not already ready get this
                    // state, and only when the thread rows cover a positive total size.
                    if (totalSize > 0 && totalDone >= totalSize && !info.isReady(true, true) && !info.isDirect() && !m3u8) {
                        info.setStateCode(105);
                    }
                    if (m3u8 && info.getStateCode() != 105 && !info.isDirect() && !info.isReady(true, true)) {
                        // Unfinished m3u8 downloads take the stored length, or keep the current one
                        if (info.hasLength()) {
                            totalSize = cursor.getLong(cursor.getColumnIndex("length"));
                            info.setLength(totalSize);
                        }
                    } else {
                        // In every other case, the length becomes the sum of the thread sizes.
                        info.setLength(totalSize);
                    }
                    // The list is cleared once its totals have been copied onto info.
                    infos.clear();
                } else {
                    // Without thread rows, a download with a thread count other than 1 and no
                    // positive length falls back to the stored length column.
                    if (info.getThreadNum() != 1 && info.getLength() <= 0) {
                        info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                    }
                }
                if (cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1 && DbUtils.isTorrentSupported()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                        // The torrent columns override the length and finished bytes derived from
                        // thread rows above. Without this, the per-thread sums would be shown for
                        // torrents.
                        info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        info.setFinishedBytes(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        // Torrent downloads are forced to one thread, resumable, and retrying with
                        // maxRetries of 0, whatever their stored columns say.
                        info.setThreadNum(1, true);
                        info.setTorrentMode(true);
                        info.setResumable(true);
                        info.setMaxRetries(0);
                        info.setRetry(true);
                        info.setType(8);
                        torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        // Live rates, progress and seeding start cleared. Of the swarm counters,
                        // only seeders and leechers are restored from the row.
                        torrent.setDownloadRate(0L);
                        torrent.setUploadRate(0L);
                        torrent.setProgress(0.0);
                        torrent.setSeeding(false);
                        torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));
                        add_torrent_params params = null;
                        if (!DbUtils.isEmpty(torrent.getResumePath())) {
                            DownloadFile file = new DownloadFile(torrent.getResumePath());
                            byte[] data = file.readBytes();
                            if (data != null) {
                                error_code ec = new error_code();
                                params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                                // If the resume data fails to decode, params is dropped. Trackers
                                // then come from the .torrent file, and the uploaded, active,
                                // seeding and have-pieces values keep the Torrent defaults.
                                if (ec.value() != 0)
                                    params = null;
                            }
                        }
                        // Priorities and progress are matched to files by index. A null or shorter
                        // array leaves the missing files at NORMAL priority and 0 bytes done. With
                        // 3 files and 2 priorities, file 2 gets NORMAL.
                        Priority[] priorities = DbUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        long[] torrentProgress = DbUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));
                        // Files and trackers are only filled in when the .torrent file exists on
                        // disk. Otherwise the Torrent is attached without them.
                        if (!DbUtils.isEmpty(torrent.getTorrentPath()) && new File(torrent.getTorrentPath()).exists()) {
                            TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getTorrentPath()));
                            torrent.setComment(torrentInfo.comment());
                            // creationDate is converted from seconds to milliseconds, so 1000
                            // becomes 1,000,000.
                            torrent.setCreationDate(torrentInfo.creationDate() * 1000L);
                            torrent.setNumPieces(torrentInfo.numPieces());
                            torrent.setPieceLength(torrentInfo.pieceLength());
                            TorrentFile[] files = new TorrentFile[torrentInfo.numFiles()];
                            FileStorage storage = torrentInfo.files();
                            for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                long done = 0L;
                                if (torrentProgress != null && i < torrentProgress.length)
                                    done = torrentProgress[i];
                                Priority priority = Priority.NORMAL;
                                if (priorities != null && i < priorities.length)
                                    priority = priorities[i];
                                TorrentFile torrentFile = new TorrentFile(i, storage.fileName(i), storage.filePath(i), done, storage.fileSize(i), priority);
                                files[i] = torrentFile;
                            }
                            Tracker[] trackers;
                            // When resume data decoded, its tracker list is used instead of the
                            // announce list in the .torrent file.
                            if (params != null) {
                                string_vector sv = params.get_trackers();
                                int size = (int) sv.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(sv.get(i), 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> list = torrentInfo.trackers();
                                int size = list.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(list.get(i).url(), 3, "");
                                }
                            }
                            torrent.setFiles(files);
                            torrent.setTrackers(trackers);
                        }
                        if (params != null) {
                            torrent.setTotalUploaded(params.getTotal_uploaded());
                            torrent.setActiveTime(params.getActive_time());
                            torrent.setSeedingTime(params.getSeeding_time());
                            torrent.setHavePieces(params.getHave_pieces().count());
                        }
                        // This guard prevents division by zero. For example, 500 bytes uploaded
                        // over a total length of 1000 gives a ratio of 0.5.
                        if (info.getTotalLength() > 0) {
                            torrent.setRatio((double) torrent.getTotalUploaded() / info.getTotalLength());
                        }
                        torrent.setNewTrackers(DbUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));
                        info.setTorrent(torrent);
                    } catch (Exception e) {
                        Log.e("ThreadInfoDao", DbUtils.formatError(e.getMessage(), e.toString()));
                    }
                }
                // move_file is read whether or not the torrent block succeeded.
                info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return info;
    }

    /**
     * Loads the downloads with the given ids, newest first by addedon, and fills in thread
     * progress and torrent details. A null or empty id array returns an empty list. Exceptions are
     * swallowed, so a failure part way returns only the rows built so far.
     */
    public List<DownloadInfo> getDownloads(final int[] resultsIds, final boolean skipFilter) {
        List<DownloadInfo> returnResult = new ArrayList<>();

        if (resultsIds == null || resultsIds.length == 0)
            return new ArrayList<>();

        try {
            SQLiteDatabase db = getDatabase();

            Map<Integer, List<ThreadInfo>> infoMap = new HashMap<>();

            // keys whose uri has already been read
            Set<Integer> uriThreadIds = new HashSet<>();

            Set<String> tagIds;


            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("select * from downloads where _id in(");


            for (int i = 0; i < resultsIds.length; i++) {
                if (i > 0) {
                    queryBuilder.append(", ");
                }
                queryBuilder.append(resultsIds[i]);
            }
            queryBuilder.append(") order by addedon desc");
            final String query = queryBuilder.toString();

            queryBuilder.setLength(0);

            Cursor cursor = null;

            //get tag ids
            try {
                cursor = db.rawQuery(query, null);

                Set<String> tmplist;
                Map<Integer, Set<String>> tagMap = new HashMap<>();
                int count = 0;
                // Splits the distinct tags into batches of at most 100, so each threads query has
                // a bounded number of bound parameters. For example, 250 rows with distinct tags
                // give batches of 100, 100 and 50. Duplicate tags collapse in the set, so a batch
                // can cover more than 100 rows.
                while (cursor.moveToNext()) {
                    tmplist = tagMap.get(count);
                    if (tmplist == null || tmplist.size() > 99) {
                        if (tmplist != null) {
                            count++;
                        }
                        tmplist = new HashSet<>();
                        tagMap.put(count, tmplist);
                    }
                    final String tmp = cursor.getString(cursor.getColumnIndex("tag"));
                    tmplist.add(tmp);
                }

                // The cursor is closed and set to null after each query, so the finally block
                // closes only a cursor left open by an exception.
                DbUtils.closeCursor(cursor);

                cursor = null;

                for (final Iterator<Set<String>> it = tagMap.values().iterator(); it.hasNext(); ) {
                    tagIds = it.next();
                    cursor = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DbUtils.makePlaceholders("tag", tagIds.size()), tagIds.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        final ThreadInfo threadInfo = new ThreadInfo();
                        threadInfo.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                        threadInfo.setTag(cursor.getString(cursor.getColumnIndex("tag")));

                        // A thread id takes its uri only from the first of its rows that has a
                        // non-empty uri. Later rows with the same id keep a null uri. The set is
                        // cleared after this pass.
                        if (!uriThreadIds.contains(threadInfo.getThreadId())) {
                            threadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                            if (!TextUtils.isEmpty(threadInfo.getUri())) {
                                uriThreadIds.add(threadInfo.getThreadId());
                            }
                        }


                        threadInfo.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                        threadInfo.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                        threadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        // If reading the m3u8key column throws, the key stays unset and the row is
                        // still used.
                        try {
                            threadInfo.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                        } catch (Throwable e) {
                            // ignore
                        }
                        List<ThreadInfo> tmplist2 = infoMap.get(threadInfo.getThreadId());
                        if (tmplist2 == null) {
                            tmplist2 = new ArrayList<>();
                            infoMap.put(threadInfo.getThreadId(), tmplist2);
                        }
                        tmplist2.add(threadInfo);
                    }
                    DbUtils.closeCursor(cursor);
                    cursor = null;
                }
                tagMap.clear();
                uriThreadIds.clear();
            } finally {
                DbUtils.closeCursor(cursor);
            }


            cursor = null;

            try {
                // Runs the same query again, so rows come back in the same addedon order as the
                // tag pass.
                cursor = db.rawQuery(query, null);
                queryBuilder.setLength(0);

                List<ThreadInfo> tmplist2;
                float progress;
                TreeMap<Integer, Float> progress2;
                while (cursor.moveToNext()) {
                    final DownloadInfo info = new DownloadInfo();
                    info.setResumable(skipFilter);
                    info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    info.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                    info.setStatusFromState(info.getStateCode());
                    info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                    info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                    info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));

                    info.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    info.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                    info.setResumeSupported(info.getResumeSupport() == TriState.YES);

                    // The password is decrypted before it is stored on the object.
                    info.setCredentials(
                            cursor.getString(cursor.getColumnIndex("user")),
                            DbUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass")))
                    );

                    info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    info.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                    info.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                    info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    info.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);

                    info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                    info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                    info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                    info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    info.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    info.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    info.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                    info.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    info.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));

                    info.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    info.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);

                    info.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    info.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);

                    info.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                    info.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));

                    info.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    info.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);

                    info.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                    info.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                    info.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                    info.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));

                    info.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                    info.setIsM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    info.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    info.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                    info.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));

                    info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    info.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));

                    info.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);

                    info.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    info.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);

                    info.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                    info.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);

                    info.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    // Remaps the state code before progress is added up, so the checks below see
                    // the remapped value.
                    if (info.isPending()) {
                        info.setStateCode(171);
                    } else if (info.isFinishedState(true, false)) {
                        info.setStateCode(145);
                    } else if (info.isQueued()) {
                        info.setStateCode(0);
                    }

                    long downloaded = 0;
                    // Thread rows are grouped by thread id, and the lookup here uses the download
                    // id.
                    tmplist2 = infoMap.get(info.getDownloadId());
                    if (tmplist2 == null || tmplist2.isEmpty()) {
                        // With no thread rows, the stored length is used only when none is set yet
                        // and the type is not 1.
                        if (info.getDownloadType() != 1 && info.getLength() <= 0) {
                            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                        }
                    } else {
                        progress2 = new TreeMap<>();

                        long totalTmp = 0;
                        boolean offsetDownloadMethod = false;
                        int completedCount = 0;
                        int totalTmp2 = 0;

                        for (ThreadInfo threadInfo : tmplist2) {

                            // Once any thread has a uri, the flag stays set for the rest of the
                            // loop. The per-part map is then discarded, and part counts are stored
                            // instead.
                            if (!offsetDownloadMethod && !DbUtils.isNullOrEmpty(threadInfo.getUri())) {
                                offsetDownloadMethod = true;
                            }

                            downloaded += threadInfo.getFinished();
                            totalTmp += threadInfo.getLength();


                            if (threadInfo.getLength() > 0) {
                                if (threadInfo.getFinished() >= threadInfo.getLength()) {
                                    // A thread counts as complete when finished reaches its
                                    // length. Threads with length 0 add nothing to the percentage
                                    // total.
                                    if (!offsetDownloadMethod)
                                        progress2.put(threadInfo.getPartIndex(), 1f);
                                    ++completedCount;
                                    totalTmp2 += 100;
                                } else {
                                    // The double cast makes this a floating division. Without it,
                                    // 50 finished of 200 would give 0 instead of 0.25.
                                    progress = (float) (double) threadInfo.getFinished() / threadInfo.getLength();
                                    // Each thread adds its percentage, truncated to int. One
                                    // finished thread plus one at 0.25 gives 100 + 25 = 125.
                                    totalTmp2 += 100f * progress;
                                    if (!offsetDownloadMethod)
                                        progress2.put(threadInfo.getPartIndex(), progress);
                                }
                            } else if (!offsetDownloadMethod) {
                                progress2.put(threadInfo.getPartIndex(), 0f);
                            }


                            if (!info.isM3u8Encrypted() && !DbUtils.isNullOrEmpty(threadInfo.getM3u8Key())) {
                                info.setM3u8Encrypted(true);
                            }

                            if (threadInfo.getSplitFileType() > 0 && !info.isSplitType()) {
                                info.setSplitType(true);
                            }
                        }
                        // If there are no thread rows, the thread count falls back to the user-set
                        // count.
                        info.setThreadCount(tmplist2.size());
                        if (info.getThreadCount() <= 0) {
                            info.setThreadCount(info.getThreadCountUser());
                        }
                        info.setDownloadedLength(downloaded);

                        info.setIsM3u8(offsetDownloadMethod);
                        if (offsetDownloadMethod) {
                            info.setPartCount(tmplist2.size());
                            info.setM3u8PercentCompletion(completedCount);
                            info.setCompletedParts(totalTmp2);
                        } else {
                            info.setThreadProgress(progress2);
                        }

                        // Sets code 105 when the threads together are fully downloaded but the row
                        // is not yet marked finished. For example, lengths 100 and 100 with 100
                        // and 100 finished give 200 >= 200. This test reads the state code after
                        // it was remapped above.
                        if (totalTmp > 0 && downloaded >= totalTmp && !info.isFinishedState(true, true) && !info.isCompletedFlag() && !offsetDownloadMethod) {
                            info.setStateCode(105);
                        }

                        // The length is the sum of the thread lengths, except for uri-based
                        // downloads that are still running. Those keep the stored length, or
                        // reread it only when isLengthNeedsRead is true.
                        if (!offsetDownloadMethod || info.getStateCode() == 105 || info.isCompletedFlag() || info.isFinishedState(true, true)) {
                            info.setLength(totalTmp);
                        } else if (info.isLengthNeedsRead()) {
                            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }


                    // The torrent block runs after the row and thread fields are set. It overrides
                    // length, downloaded length, thread count, retry settings and type with
                    // torrent values.
                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                    if (isTorrent && DbUtils.isTorrentEnabled()) {
                        try {
                            Torrent torrent = new Torrent();

                            torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                            info.setDownloadedLength(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            info.setThreadNum(1, true);
                            info.setIsTorrent(true);
                            info.setResumeSupported(true);
                            info.setMaxRetries(0);
                            info.setRetry(true);
                            info.setType(8);

                            torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                            torrent.setX(0L);
                            torrent.setY(0L);
                            torrent.setRatio(0.0);
                            torrent.setDone(false);
                            torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params resume = null;

                            if (!DbUtils.isNullOrEmpty(torrent.getInfoHash())) {
                                final byte[] data = new StorageFile(torrent.getInfoHash()).readBytes();
                                if (data != null) {
                                    error_code ec = new error_code();
                                    // Resume data is looked up by info hash. A read error drops
                                    // it, and the trackers then come from the .torrent file.
                                    resume = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                                    if (ec.value() != 0) {
                                        resume = null; //ignore resume data
                                    }
                                }
                            }

                            Priority[] priorities = DbUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                            long[] progressTmp = DbUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                            // Files, trackers and piece info are filled only when the .torrent
                            // file exists. Otherwise they stay unset.
                            if (!DbUtils.isNullOrEmpty(torrent.getTorrentFilePath()) && new File(torrent.getTorrentFilePath()).exists()) {
                                final TorrentInfo tmpTorrentInfo = new TorrentInfo(new File(torrent.getTorrentFilePath()));
                                torrent.setComment(tmpTorrentInfo.comment());
                                // Converts the creation time from seconds to milliseconds.
                                torrent.setCreationDate(tmpTorrentInfo.creationDate() * 1000L);
                                torrent.setNumPieces(tmpTorrentInfo.numPieces());
                                torrent.setPieceLength(tmpTorrentInfo.pieceLength());

                                TorrentFile[] files = new TorrentFile[tmpTorrentInfo.numFiles()];
                                FileStorage files2 = tmpTorrentInfo.files();
                                for (int i = 0; i < tmpTorrentInfo.numFiles(); i++) {
                                    long fileProgress = 0L;
                                    // If the stored progress or priority lists are shorter than
                                    // the file list, the extra files get progress 0 and NORMAL
                                    // priority.
                                    if (progressTmp != null && i < progressTmp.length) {
                                        fileProgress = progressTmp[i];
                                    }

                                    Priority priority = Priority.NORMAL;
                                    if (priorities != null && i < priorities.length) {
                                        priority = priorities[i];
                                    }
                                    files[i] = new TorrentFile(i, files2.fileName(i), files2.filePath(i), fileProgress, files2.fileSize(i), priority);
                                }


                                Tracker[] trackers = null;
                                // Trackers saved in the resume data take precedence over those in
                                // the .torrent file.
                                if (resume != null) {
                                    final string_vector vec = resume.get_trackers();
                                    // The vector size is a long, so it is narrowed to int for the
                                    // array length.
                                    trackers = new Tracker[(int) vec.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(vec.get(i), 3, "");
                                    }
                                } else {
                                    final ArrayList<AnnounceEntry> announceEntries = tmpTorrentInfo.trackers();
                                    trackers = new Tracker[announceEntries.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(announceEntries.get(i).url(), 3, "");
                                    }
                                }

                                torrent.setFiles(files);
                                torrent.setTrackers(trackers);
                            }


                            if (resume != null) {
                                torrent.setTotalUploaded(resume.getTotal_uploaded());
                                torrent.setActiveTime(resume.getActive_time());
                                torrent.setSeedingTime(resume.getSeeding_time());
                                torrent.setHavePieces(resume.getHave_pieces().count());
                            }

                            // The total length must be positive here, because a zero divisor would
                            // give Infinity or NaN.
                            if (info.getTotalLength() > 0) {
                                torrent.setRatioValue(((double) torrent.getDownloaded() / (double) info.getTotalLength()));
                            }

                            torrent.setNewTrackers(DbUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));

                            info.setTorrent(torrent);

                        } catch (Exception e) {
                            // A torrent that fails to load is only logged. The download is still
                            // added, without its torrent.
                            Log.e("ThreadInfoDao", DbUtils.buildLogMessage(e.getMessage(), e.toString()));
                        }
                    }

                    info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);


                    returnResult.add(info);
                }
            } catch (Exception ignored) {
            } finally {
                DbUtils.closeCursor(cursor);
                infoMap.clear();
            }
        } catch (Exception e) {
            //ignore
        }
        return returnResult;
    }
    public final String name;

    /**
     * Upgrades any download row below version 1 from its thread rows, then loads every download,
     * newest addedon first. Any exception is swallowed and the list built so far is returned, so a
     * failure gives a partial or empty list. A true flag is passed to every info; false leaves it
     * at the default.
     */
    public List<DownloadInfo> getDownloadInfos(boolean flag) {
        List<DownloadInfo> out = new ArrayList<>();
        try {
            SQLiteDatabase db = getDatabase();
            // c0 is reused across queries so each finally block closes whichever cursor was opened
            // last.
            Cursor c0 = null;
            // [1] Collect the tags of rows below version 1, in batches of at most 100.
            c0 = db.rawQuery("select tag from downloads where version < 1", null);
            // Batches are numbered 0, 1, 2 and a new one starts when the current one holds 100
            // tags. For example, 250 tags give batches of 100, 100 and 50, which caps the bound
            // arguments of each IN query at 100.
            final Map<Integer, Set<String>> batches = new HashMap<>();
            int batchNo = 0;
            while (c0.moveToNext()) {
                Set<String> b = batches.get(batchNo);
                if (b == null || b.size() > 99) {
                    if (b != null) batchNo++;
                    b = new HashSet<String>();
                    batches.put(batchNo, b);
                }
                b.add(c0.getString(c0.getColumnIndex("tag")));
            }
            DbUtils.closeCursor(c0);
            // With no row below version 1, the upgrade is skipped entirely.
            if (batches.size() > 0) {
                // [2] Fetch the thread rows of each batch with one IN query, grouped by tag.
                final Set<String> allTags = new HashSet<>();
                final Map<String, List<ThreadInfo>> threadMap = new HashMap<>();
                try {
                    for (Set<String> batch : batches.values()) {
                    // The placeholder count and the argument array both come from batch.size(), so
                    // they always match.
                    c0 = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DbUtils.buildInClause("tag", batch.size()), batch.toArray(new String[0]));
                        while (c0.moveToNext()) {
                            ThreadInfo item = new ThreadInfo();
                            item.O(c0.getInt(c0.getColumnIndex("id")));
                            item.ۦۗۦ(c0.getString(c0.getColumnIndex("tag")));
                            // The uri column is read only until a row of the same tag has a
                            // non-empty getUri(). After that, later rows of that tag skip the read.
                            if (!allTags.contains(item.getKey())) {
                                item.setUri(c0.getString(c0.getColumnIndex("uri")));
                                if (!TextUtils.isEmpty(item.getUri())) allTags.add(item.getKey());
                            }
                            item.setSplitFileType(c0.getInt(c0.getColumnIndex("split_file_type")));
                            item.setFinished(c0.getLong(c0.getColumnIndex("finished")));
                            item.setSize(c0.getLong(c0.getColumnIndex("length")));
                            // A failure reading m3u8key leaves it unset and the row is still
                            // grouped.
                            try { item.setM3u8Key(c0.getString(c0.getColumnIndex("m3u8key"))); } catch (Throwable ignored) {}
                            List<ThreadInfo> group = threadMap.get(item.getKey());
                            if (group == null) {
                                group = new ArrayList<>();
                                threadMap.put(item.getKey(), group);
                            }
                            group.add(item);
                        }
                        DbUtils.closeCursor(c0);
                    }
                } finally {
                    // Closes the cursor of an interrupted batch.
                    DbUtils.closeCursor(c0);
                }
                // [3] Compute the per-download totals from its threads and store them.
                try {
                    allTags.clear();
                    batches.clear();
                    final Set<Map.Entry<String, List<ThreadInfo>>> entries = threadMap.entrySet();
                    // Tags with no thread rows get no update, so they stay below version 1 and are
                    // selected again on every load.
                    if (threadMap.size() > 0) {
                        boolean startedTransaction = false;
                        // An outer transaction is joined rather than nested. Commit and end happen
                        // only when this method began it.
                        if (!db.inTransaction()) { db.beginTransaction(); startedTransaction = true; }
                        try {
                            for (final Map.Entry<String, List<ThreadInfo>> entry : entries) {
                                long torrentFinished = 0;
                                boolean isMissing = false;
                                boolean isKeyMissing = false;
                                boolean isFileType = false;
                                int torrentPercentSum = 0;
                                // TreeMap keeps the percents ordered by thread key.
                                final Map<Integer, Float> threadPercentMap = new TreeMap<>();
                                for (ThreadInfo th : entry.getValue()) {
                                    // Once isMissing is true it stays true, later threads add
                                    // nothing to threadPercentMap, and thread_percents is stored
                                    // as null.
                                    if (!isMissing && !DbUtils.isValid(th.getUri())) isMissing = true;
                                    torrentFinished += th.getFinished();
                                    // A length of 0 or less counts as 0 percent, which avoids
                                    // dividing by zero.
                                    if (th.getSize() > 0) {
                                        // Finished at or past length counts as exactly 100, so
                                        // overshoot is not added.
                                        if (th.getFinished() >= th.getSize()) {
                                            torrentPercentSum += 100;
                                            if (!isMissing) threadPercentMap.put(th.getThreadId(), 1.0F);
                                        } else {
                                            final float p = (float) (double) th.getFinished() / th.getSize();
                                            // The compound assignment narrows to int, so the
                                            // fraction is dropped. Finished 1 of length 3 gives p
                                            // = 0.333 and adds 33.
                                            torrentPercentSum += 100.0F * p;
                                            if (!isMissing) threadPercentMap.put(th.getThreadId(), p);
                                        }
                                    } else {
                                        if (!isMissing) threadPercentMap.put(th.getThreadId(), 0.0F);
                                    }
                                    // isMissing is stored as is_m3u8 and isKeyMissing as
                                    // is_m3u8_encrypted.
                                    if (!isKeyMissing && !DbUtils.isValid(th.getM3u8Key())) isKeyMissing = true;
                                    if (th.getSplitFileType() > 0 && !isFileType) isFileType = true;
                                }
                                // Integer division gives the number of whole threads' worth of
                                // progress. Threads at 100, 100 and 50 give 250 / 100 = 2.
                                final int m3u8PercentCompletion = torrentPercentSum / 100;
                                final String threadPercents = isMissing ? null : DbUtils.joinPercents(threadPercentMap.values());
                                // Setting version to 1 keeps this row out of the step [1] query
                                // next time. Column names must match the ones read in step [4],
                                // spelling included.
                                db.execSQL("update downloads set torrent_finished = ?, is_m3u8 = ?, is_m3u8_encrypted = ?, is_split_type = ?, part_count = ?, m3u8_percent_completeion = ?, version = ?, thread_percents = ? where tag = ?",
                                        new Object[]{
                                                Long.valueOf(torrentFinished),
                                                Integer.valueOf(isMissing ? 1 : 0),
                                                Integer.valueOf(isKeyMissing ? 1 : 0),
                                                Integer.valueOf(isFileType ? 1 : 0),
                                                Integer.valueOf(entry.getValue().size()),
                                                Integer.valueOf(m3u8PercentCompletion),
                                                Integer.valueOf(1),
                                                threadPercents,
                                                entry.getKey()
                                        });
                            }
                            // When an outer transaction owns the work, its owner decides whether
                            // it commits.
                            if (startedTransaction) { db.setTransactionSuccessful(); }
                        } finally {
                            if (startedTransaction) { db.endTransaction(); }
                        }
                    }
                } finally {
                    threadMap.clear();
                    DbUtils.closeCursor(c0);
                }
            }
            // [4] Load the DownloadInfo list.
            Cursor c = null;
            try {
                c = db.rawQuery("select * from downloads order by addedon desc", null);
                while (c.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.setId(c.getInt(c.getColumnIndex("_id")));
                    info.setTag(c.getString(c.getColumnIndex("tag")));
                    info.setUrl(c.getString(c.getColumnIndex("uri")));
                    info.setFolder(c.getString(c.getColumnIndex("path")));
                    info.setFileName(c.getString(c.getColumnIndex("name")));
                    // The torrent branch below calls this again with 1 and true, which replaces
                    // this value.
                    info.setThreadNum(c.getInt(c.getColumnIndex("threadnum")), false);
                    info.setResume(c.getInt(c.getColumnIndex("resume")));
                    info.setResumable(info.resumeState() == TriState.YES);
                    info.setStateCode(c.getInt(c.getColumnIndex("state")));
                    info.setPrevState(info.getStateCode());
                    info.setCredentials(c.getString(c.getColumnIndex("user")), DbUtils.decodePass(c.getString(c.getColumnIndex("pass"))));
                    info.setType(c.getInt(c.getColumnIndex("type")));
                    info.setAddedOn(c.getString(c.getColumnIndex("addedon")));
                    info.setCompletedOn(c.getString(c.getColumnIndex("completedon")));
                    info.setScheduled(c.getInt(c.getColumnIndex("scheduled")) == 1);
                    info.setSpeedLimit(c.getInt(c.getColumnIndex("speedlimit")));
                    info.setTorrentUpLimit(c.getInt(c.getColumnIndex("torrent_up_limit")));
                    info.setWifiOnly(c.getInt(c.getColumnIndex("wifionly")) == 1);
                    info.setProxy(c.getInt(c.getColumnIndex("proxy")) == 1);
                    info.setRetry(c.getInt(c.getColumnIndex("retry")) == 1);
                    info.setUserAgent(c.getString(c.getColumnIndex("useragent")));
                    info.setReferer(c.getString(c.getColumnIndex("referer")));
                    info.setContentType(c.getString(c.getColumnIndex("contenttype")));
                    info.setMaxRetries(c.getInt(c.getColumnIndex("maxretries")));
                    info.setHidden(c.getInt(c.getColumnIndex("hidden")) == 1);
                    info.setM3u8ThreadNum(c.getInt(c.getColumnIndex("m3u8threadnum")));
                    info.setOrderNum(c.getInt(c.getColumnIndex("ordernum")));
                    info.setUseReferer(c.getInt(c.getColumnIndex("use_referer")));
                    info.setUseDbResume(c.getInt(c.getColumnIndex("use_db_resume")) == 1);
                    info.setThreadCountUser(c.getInt(c.getColumnIndex("thread_count_user")));
                    info.setOriginalName(c.getString(c.getColumnIndex("original_name")));
                    info.setOldPartsType(c.getInt(c.getColumnIndex("old_parts_type")) == 1);
                    info.setOldM3u8Type(c.getInt(c.getColumnIndex("old_m3u8_type")) == 1);
                    info.setHasNoAudio(c.getInt(c.getColumnIndex("has_no_audio")) == 1);
                    info.setAdvanceDownloadMethod(c.getInt(c.getColumnIndex("advance_download_method")) == 1);
                    info.setLinkType(c.getInt(c.getColumnIndex("link_type")));
                    info.setSpecialType(c.getInt(c.getColumnIndex("special_type")));
                    info.setUseUuid4Parts(c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1);
                    info.setConversionNeeded(c.getInt(c.getColumnIndex("conversion_needed")) == 1);
                    info.setRuntime(c.getDouble(c.getColumnIndex("runtime")));
                    info.setCookies(c.getString(c.getColumnIndex("cookies")));
                    info.setRefererOrig(c.getString(c.getColumnIndex("referer_orig")));
                    info.setContentEncoding(c.getString(c.getColumnIndex("content_encoding")));
                    info.setActiveTime(c.getLong(c.getColumnIndex("active_time")));
                    info.setAudioUri(c.getString(c.getColumnIndex("audio_uri")));
                    info.setM3u8(c.getInt(c.getColumnIndex("is_m3u8")) == 1);
                    info.setM3u8Encrypted(c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.setSplitType(c.getInt(c.getColumnIndex("is_split_type")) == 1);
                    info.setPartCount(c.getInt(c.getColumnIndex("part_count")));
                    info.setM3u8PercentCompletion(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
                    info.setVersion(c.getInt(c.getColumnIndex("version")));
                    info.setFfmpegConcatRequired(c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.setIdentifier(c.getString(c.getColumnIndex("identifier")));
                    info.setFfmpegConcatRequiredAudio(c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.setFfmpegConcatRequiredVideo(c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    info.setAdditionalHeaders(c.getString(c.getColumnIndex("additional_headers")));
                    info.setM3u8KeyReq(c.getInt(c.getColumnIndex("m3u8_key_req")) == 1);
                    info.setInitialUrl(c.getString(c.getColumnIndex("initial_url")));
                    info.setSecureUri(c.getInt(c.getColumnIndex("secure_uri")) == 1);
                    info.setAdditionalFields(c.getString(c.getColumnIndex("additional_fields")));
                    // [5] Restore thread progress from the thread_percents column written in step [3].
                    info.setPartCount(info.getPartCount());
                    // The state read from the state column is replaced by the first of these
                    // checks that holds, so their order decides the result.
                    info.setThreadProgress(DbUtils.parsePercents(c.getString(c.getColumnIndex("thread_percents"))));
                    if (info.isPending()) {
                        info.setStateCode(171);
                    } else if (info.isFfmpegConcatRequired(true, false)) {
                        info.setStateCode(145);
                    } else if (info.isProxy()) {
                        info.setStateCode(0);
                    }
                    info.setLength(c.getLong(c.getColumnIndex("length")));
                    // Keep the in-memory finished value when it is already known, else read the stored one.
                    long initialTorrentFinished = (info.isM3u8() && (info.isDone() && info.getLength() > 0L)) ? info.getLength() : c.getLong(c.getColumnIndex("torrent_finished"));
                    info.setFinished(initialTorrentFinished);
                    boolean isTorrent = c.getInt(c.getColumnIndex("is_torrent")) == 1;
                    // Torrent fields load only when the row is a torrent and torrents are enabled.
                    // Otherwise it loads as an ordinary download.
                    if (isTorrent && DbUtils2.isTorrentEnabled()) {
                        try {
                            Torrent torrent = new Torrent();
                            torrent.setNewTorrent(c.getInt(c.getColumnIndex("new_torrent")) == 1);
                            torrent.setHash(c.getString(c.getColumnIndex("info_hash")));
                            // These calls replace values read from the threadnum, retry,
                            // maxretries and type columns above, so they must stay after those
                            // reads.
                            info.setThreadNum(1, true);
                            info.setRangeSupported(true);
                            info.setResumable(true);
                            info.setMaxRetries(0);
                            info.setRetry(true);
                            info.setType(8);
                            torrent.setSequential(c.getInt(c.getColumnIndex("is_sequential")) == 1);
                            // These counters start from zero and false rather than from stored
                            // values.
                            torrent.setDownloadRate(0L);
                            torrent.setUploadRate(0L);
                            torrent.ۦۙ۫(0.0d);
                            torrent.setPaused(false);
                            torrent.setSeeders(c.getInt(c.getColumnIndex("torrent_seeders")));
                            torrent.setLeechers(c.getInt(c.getColumnIndex("torrent_leechers")));
                            torrent.ۦۙۚ(DbUtils.parseTrackers(c.getString(c.getColumnIndex("new_trackers"))));
                            info.setTorrent(torrent);
                        } catch (Exception ex) {
                            // On failure the download is still listed with whatever was set before
                            // the exception, and without its torrent if the failure came before
                            // setTorrent.
                            Log.e("ThreadInfoDao", DbUtils.formatLog(ex.getMessage(), ex.toString()));
                        }
                    }
                    info.setMoveFile(c.getInt(c.getColumnIndex("move_file")) == 1);
                    if (flag) {
                        info.setPrepared(flag);
                    }
                    out.add(info);
                }
            } finally {
                DbUtils.closeCursor(c);
            }
            // Collect the downloads whose tags are passed on for resolution.
            final Map<String, DownloadInfo> tm = new HashMap<>(out.size());
            for (DownloadInfo info : out) {
                // Keyed by getTag(). On a duplicate key the later entry wins, and since the list is
                // newest first, the oldest download is kept.
                if (!info.isTorrent() && !info.isM3u8() && (info.isDone() && info.getFinished() != info.getLength())) {
                    tm.put(info.getTag(), info);
                }
            }
            resolveTagConflicts(tm);
            tm.clear();
        } catch (Exception ex) {
        }
        return out;
    }

    /**
     * Retrieves torrent download info by info hash.
     *
     * @param infoHash the torrent info hash to search for
     * @return DownloadInfo object if found, null otherwise
     */
    public DownloadInfo getTorrentDownloadInfo(String infoHash) {
        // retVal stays null on an early return, when no row matches, or when the outer catch is
        // reached.
        Cursor cursor = null;
        DownloadInfo retVal = null;

        try {
            // An empty hash, or a build without torrent support, returns null before any query is
            // run. The cursor is still null when finally runs.
            if (DbUtils.isEmpty(infoHash) || !DbUtils2.isTorrentSupported()) {
                return null;
            }
            // Both sides are uppercased, so the hash matches regardless of letter case. Only rows
            // flagged as torrents can match.
            cursor = getDb().rawQuery("select * from downloads where upper(info_hash) = ? and is_torrent = 1", new String[]{infoHash.toUpperCase()});

            while (cursor.moveToNext()) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                downloadInfo.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                downloadInfo.setState(downloadInfo.getState());
                downloadInfo.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                downloadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                downloadInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
                downloadInfo.setName(cursor.getString(cursor.getColumnIndex("name")));

                int threadNum = cursor.getInt(cursor.getColumnIndex("threadnum"));
                downloadInfo.setThreadCount(threadNum, false);

                downloadInfo.setResumeMode(cursor.getInt(cursor.getColumnIndex("resume")));
                downloadInfo.setResumable(downloadInfo.getResumable() == TriState.YES);

                String userName = cursor.getString(cursor.getColumnIndex("user"));
                // The pass column is stored encoded and is decoded before being handed to setAuth
                // together with the user name.
                String password = DbUtils.decodePassword(cursor.getString(cursor.getColumnIndex("pass")));
                downloadInfo.setAuth(userName, password);

                downloadInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                downloadInfo.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                downloadInfo.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                downloadInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                downloadInfo.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                downloadInfo.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                downloadInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                downloadInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                downloadInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                downloadInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                downloadInfo.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                downloadInfo.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                downloadInfo.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                downloadInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                downloadInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                downloadInfo.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                downloadInfo.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                downloadInfo.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                downloadInfo.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                downloadInfo.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                downloadInfo.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                downloadInfo.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                downloadInfo.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                downloadInfo.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                downloadInfo.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                downloadInfo.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                downloadInfo.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                downloadInfo.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                downloadInfo.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                downloadInfo.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                downloadInfo.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                downloadInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                downloadInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                downloadInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));

                downloadInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                downloadInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                downloadInfo.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                downloadInfo.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                downloadInfo.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                downloadInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                downloadInfo.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                downloadInfo.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                downloadInfo.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                downloadInfo.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                downloadInfo.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                downloadInfo.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                downloadInfo.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                downloadInfo.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                downloadInfo.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // The stored state code is replaced only after every column has been read. The
                // stopped check runs first and wins over the other two. If none of the three
                // match, the code loaded from the state column is kept.
                if (downloadInfo.isStopped()) {
                    downloadInfo.setStateCode(171);
                } else {
                    if (downloadInfo.matchesState(true, false)) {
                        downloadInfo.setStateCode(145);
                    } else if (downloadInfo.isFinished()) {
                        downloadInfo.setStateCode(0);
                    }
                }

                downloadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                boolean hasTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                if (hasTorrent) {
                    if (DbUtils2.isTorrentSupported()) {
                        // A failure anywhere in the torrent part is only logged. The record is
                        // still returned, without a Torrent attached, so one unreadable torrent or
                        // resume file does not lose the whole download.
                        try {
                            Torrent torrent = new Torrent();
                            torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                            downloadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                            downloadInfo.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            // These fixed values overwrite the thread count, resumable flag, retry
                            // settings and type read from the row above. They must stay after
                            // those reads or the stored columns would win.
                            downloadInfo.setThreadCount(1, true);
                            downloadInfo.setTorrentEnabled(true);
                            downloadInfo.setResumable(true);
                            downloadInfo.setMaxRetries(0);
                            downloadInfo.setRetry(true);
                            downloadInfo.setType(8);
                            torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                            // Rates, share ratio and paused state are not loaded from the row.
                            // They always start from zero and false here.
                            torrent.setDownloadRate(0L);
                            torrent.setUploadRate(0L);
                            torrent.setShareRatio(0.0);
                            torrent.setPaused(false);
                            torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params resumeData = null;
                            // Resume data is optional. A missing path, no bytes, or a non-zero
                            // error code from the parse all leave resumeData null, and the later
                            // steps then treat it as absent.
                            if (!DbUtils.isEmpty(torrent.getResumePath())) {
                                StorageFile resumeFile = new StorageFile(torrent.getResumePath());
                                byte[] bytes = resumeFile.readBytes();
                                if (bytes != null) {
                                    error_code error = new error_code();
                                    resumeData = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(bytes), error);
                                    if (error.value() != 0) {
                                        resumeData = null;
                                    }
                                }
                            }

                            Priority[] filePriorities = DbUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                            long[] fileProgress = DbUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                            // Files, trackers and piece details are filled only when the torrent
                            // file exists on disk. Otherwise the Torrent is returned without them.
                            if (!DbUtils.isEmpty(torrent.getTorrentPath()) && new File(torrent.getTorrentPath()).exists()) {
                                TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getTorrentPath()));
                                torrent.setComment(torrentInfo.comment());
                                // The torrent stores its creation date in seconds, and it is
                                // scaled to milliseconds. For example, 1,700,000,000 s becomes
                                // 1,700,000,000,000 ms.
                                torrent.setCreationDate(torrentInfo.creationDate() * 1000L);
                                torrent.setPieceCount(torrentInfo.numPieces());
                                torrent.setPieceLength(torrentInfo.pieceLength());

                                TorrentFile[] files = new TorrentFile[torrentInfo.numFiles()];
                                FileStorage storage = torrentInfo.files();
                                for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                    // The stored progress and priority lists may be null or
                                    // shorter than the file count. Missing entries fall back to 0
                                    // and NORMAL. For example, with 3 files and 2 progress values,
                                    // file 2 gets progress 0.
                                    long progress = fileProgress != null && i < fileProgress.length ? fileProgress[i] : 0L;
                                    Priority priority = filePriorities != null && i < filePriorities.length ? filePriorities[i]
                                            : Priority.NORMAL;
                                    files[i] = new TorrentFile(i, storage.fileName(i), storage.filePath(i), progress,
                                            storage.fileSize(i), priority);
                                }

                                // Trackers come from the resume data when present, otherwise from the torrent file
                                Tracker[] trackers;
                                if (resumeData != null) {
                                    string_vector trackerUrls = resumeData.get_trackers();
                                    int count = (int) trackerUrls.size();
                                    trackers = new Tracker[count];
                                    for (int i = 0; i < count; i++) {
                                        // Every tracker gets the same fixed second and third
                                        // arguments, whichever source it came from.
                                        trackers[i] = new Tracker(trackerUrls.get(i), 3, "");
                                    }
                                } else {
                                    ArrayList<AnnounceEntry> entries = torrentInfo.trackers();
                                    int size = entries.size();
                                    trackers = new Tracker[size];
                                    for (int i = 0; i < size; i++) {
                                        trackers[i] = new Tracker(entries.get(i).url(), 3, "");
                                    }
                                }
                                torrent.setFiles(files);
                                torrent.setTrackers(trackers);
                            }

                            // Without resume data, the uploaded total, active time, seeding time
                            // and have-piece count keep their defaults.
                            if (resumeData != null) {
                                torrent.setTotalUploaded(resumeData.getTotal_uploaded());
                                torrent.setActiveTime(resumeData.getActive_time());
                                torrent.setSeedingTime(resumeData.getSeeding_time());
                                torrent.setHavePieceCount(resumeData.getHave_pieces().count());
                            }
                            // This must run after the resume totals are applied, since it reads
                            // the total uploaded. The length check avoids dividing by zero. For
                            // example, 500 bytes uploaded on a length of 1,000 gives a ratio of
                            // 0.5.
                            if (downloadInfo.getLength() > 0L) {
                                torrent.setSeedRatio((double) torrent.getTotalUploaded() / downloadInfo.getLength());
                            }
                            // New trackers come from the row even when the torrent file or resume
                            // data is missing.
                            torrent.setNewTrackers(DbUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));
                            downloadInfo.setTorrent(torrent);
                        } catch (Exception e) {
                            Log.e("ThreadInfoDao", DbUtils.formatError(e.getMessage(), e.toString()));
                        }
                    }
                }

                // This is read outside the torrent branch, so it is set even when torrent parsing
                // failed or torrents are unsupported.
                boolean moveFile = cursor.getInt(cursor.getColumnIndex("move_file")) == 1;
                downloadInfo.setMoveFile(moveFile);

                retVal = downloadInfo;
                // Only the first matching row is used. Any further rows with the same hash are
                // ignored.
                break;
            }
        } catch (Exception e) {
            // Any failure while reading the record yields null
        } finally {
            DbUtils.closeQuietly(cursor);
        }

        return retVal;
    }

    /**
     * Returns the downloads whose tag is in tags, newest addedon first. Null or empty tags give an
     * empty list. Any exception ends the read, and the downloads collected so far are returned, so
     * the result is never null.
     */
    public List<DownloadInfo> queryDownloads(List<String> tags) {
        if (tags == null || tags.size() == 0) {
            return new ArrayList<>();
        }

        List<DownloadInfo> downloads = new ArrayList<>();

        String query;
        StringBuilder sb;

        try {
            sb = new StringBuilder();
            sb.append("select * from downloads where upper(tag) in(");

            for (int ix = 0; ix < tags.size(); ix++) {
                sb.append("'");
                // Single quotes are doubled to stay inside the SQL literal. A tag a'b becomes
                // 'A''B'. Upper-casing both sides makes the match case-insensitive.
                sb.append(tags.get(ix).toUpperCase().replace("'", "''"));

                // The last tag gets no trailing comma before the closing parenthesis.
                if (ix == tags.size() - 1) {
                    sb.append("'");
                } else {
                    sb.append("'");
                    sb.append(", ");
                }
            }

            sb.append(") order by addedon desc");

            query = sb.toString();
            sb.setLength(0);

            SQLiteDatabase db = getDatabase();

            HashMap<String, List<ThreadInfo>> threadInfoListMap = new HashMap<>();
            Set<String> downloadsForThreads = new HashSet<>();
            Cursor cursor = db.rawQuery(query, null);

            DownloadInfo di;
            List<ThreadInfo> tis;

            // Split the "in clause" into several blocks
            HashMap<Integer, Set<String>> idCountMap = new HashMap<>();
            String[] args;
            int counter = 0;

            // Tags are grouped into blocks of at most 100. A new block starts only once the
            // current set holds 100, so 250 distinct tags give blocks of 100, 100 and 50. This
            // keeps the bound arguments of each threads query at 100 or fewer.
            while (cursor.moveToNext()) {
                Set<String> tagIds = idCountMap.get(counter);

                if (tagIds == null || tagIds.size() > 99) {
                    if (tagIds != null) {
                        counter++;
                    }

                    tagIds = new HashSet<>();
                    idCountMap.put(counter, tagIds);
                }

                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                tagIds.add(tag);
            }

            DbUtils.closeQuietly(cursor);

            try {
                for (Set<String> tagIds : idCountMap.values()) {
                    args = tagIds.toArray(new String[0]);
                    // The in clause is built for tagIds.size() entries, matching the args array
                    // bound to it.
                    cursor = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where "
                            + DbUtils.buildInClause("tag", tagIds.size()), args);

                    try {
                        ThreadInfo threadInfo;
                        String tag;
                        List<ThreadInfo> threadInfoList;

                        while (cursor.moveToNext()) {
                            threadInfo = new ThreadInfo();
                            threadInfo.O(cursor.getInt(cursor.getColumnIndex("id")));

                            tag = cursor.getString(cursor.getColumnIndex("tag"));
                            threadInfo.ۦۗۦ(tag);

                            // The uri is read until one thread of the download has a non-empty one
                            if (!downloadsForThreads.contains(threadInfo.getKey())) {
                                threadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));

                                // A blank uri leaves the tag unmarked, so the next thread row of
                                // that tag reads its uri again.
                                if (!TextUtils.isEmpty(threadInfo.getUri())) {
                                    downloadsForThreads.add(threadInfo.getKey());
                                }
                            }

                            threadInfo.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                            threadInfo.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                            threadInfo.setSize(cursor.getLong(cursor.getColumnIndex("length")));

                            // A failure reading m3u8key leaves that field unset. The rest of the
                            // thread row is still kept.
                            try {
                                threadInfo.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                            } catch (Throwable th) {
                                // ignore
                            }

                            // Thread rows are grouped per getKey() value so each download can find
                            // its own threads.
                            threadInfoList = threadInfoListMap.get(threadInfo.getKey());

                            if (threadInfoList == null) {
                                threadInfoList = new ArrayList<>();
                                threadInfoListMap.put(threadInfo.getKey(), threadInfoList);
                            }

                            threadInfoList.add(threadInfo);
                        }
                    } finally {
                        DbUtils.closeQuietly(cursor);
                    }
                }
            } finally {
                idCountMap.clear();
                downloadsForThreads.clear();
            }

            cursor = null;

            try {
                // The same SQL as the first pass runs again, so rows come in the same addedon
                // order as the tags collected above.
                cursor = db.rawQuery(query, null);

                while (cursor.moveToNext()) {
                    di = new DownloadInfo();
                    di.setId(cursor.getInt(cursor.getColumnIndex("_id")));

                    // Initialized with a value from the database but it will be
                    // updated later using the values from the threads.
                    di.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                    di.setPrevState(di.getStateCode());

                    di.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                    di.setUrl(cursor.getString(cursor.getColumnIndex("uri")));
                    di.setFolder(cursor.getString(cursor.getColumnIndex("path")));
                    di.setFileName(cursor.getString(cursor.getColumnIndex("name")));
                    di.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    di.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                    di.setResumable(di.resumeState() == TriState.YES);

                    di.setCredentials(cursor.getString(cursor.getColumnIndex("user")),
                            DbUtils.decodePass(cursor.getString(cursor.getColumnIndex("pass"))));
                    di.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    di.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                    di.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                    di.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    di.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    di.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    di.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                    di.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    di.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    di.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                    di.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                    di.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                    di.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    di.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    di.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    di.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    di.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    di.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                    di.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    di.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                    di.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    di.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                    di.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    di.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                    di.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                    di.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                    di.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    di.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                    di.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));

                    di.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                    di.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    di.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));

                    di.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                    di.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));

                    di.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    di.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    di.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    di.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                    di.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                    di.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    di.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    di.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                    di.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    di.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    di.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    di.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                    di.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                    di.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                    di.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    // Only the first matching check applies, in this order. When none matches, the
                    // state read from the row stays.
                    if (di.isPending()) {
                        di.setStateCode(171);
                    } else if (di.isFfmpegConcatRequired(true, false)) {
                        di.setStateCode(145);
                    } else if (di.isProxy()) {
                        di.setStateCode(0);
                    }

                    tis = threadInfoListMap.get(di.getTag());

                    if (tis != null && !tis.isEmpty()) {
                        long downloaded = 0;
                        long totalLength = 0;

                        // uriOff turns true at the first thread with a non-blank uri and then
                        // stays true. Threads seen before that one have already put their
                        // fractions into percentageMap.
                        boolean uriOff = false;
                        int percent = 0;
                        TreeMap<Integer, Float> percentageMap = new TreeMap<>();

                        float percentage;
                        int completedParts = 0;

                        for (ThreadInfo ti : tis) {
                            if (!uriOff) {
                                if (!DbUtils.isBlank(ti.getUri())) {
                                    uriOff = true;
                                }
                            }

                            downloaded += ti.getFinished();
                            totalLength += ti.getSize();

                            // Each thread with a positive length adds 100 when finished, otherwise
                            // 100 times its finished fraction. The int percent truncates on every
                            // add: 250 of 750 bytes adds 33, not 33.33. Threads with length 0 add
                            // nothing here but still count in tis.size().
                            if (ti.getSize() > 0) {
                                if (ti.getFinished() >= ti.getSize()) {
                                    if (!uriOff) {
                                        percentageMap.put(ti.getThreadId(), 1.0f);
                                    }

                                    completedParts++;
                                    percent += 100;
                                } else {
                                    // The ratio is computed in float. The length is known to be
                                    // positive here, so there is no division by zero.
                                    percentage = (float) ti.getFinished() / ti.getSize();
                                    percent += 100.0f * percentage;

                                    if (!uriOff) {
                                        percentageMap.put(ti.getThreadId(), percentage);
                                    }
                                }
                            }
                            else {
                                if (!uriOff) {
                                    percentageMap.put(ti.getThreadId(), 0.0f);
                                }
                            }

                            if (!di.isM3u8Encrypted()) {
                                if (!DbUtils.isBlank(ti.getM3u8Key())) {
                                    di.setM3u8Encrypted(true);
                                }
                            }

                            if (ti.getSplitFileType() > 0) {
                                if (!di.isSplitType()) {
                                    di.setSplitType(true);
                                }
                            }
                        }

                        di.setPartCount(tis.size());

                        // When the thread count read back is not positive, getThreadNum() is used instead.
                        if (di.getThreadCountUser() <= 0) {
                            di.setPartCount(di.getThreadNum());
                        }

                        di.setFinished(downloaded);
                        di.setM3u8(uriOff);

                        // With uriOff, the part count, the completed count and the percent come
                        // from the threads. They replace the part_count and
                        // m3u8_percent_completeion values read from the row. setM3u8 likewise takes
                        // uriOff in place of is_m3u8.
                        if (uriOff) {
                            di.setPartCount(tis.size());
                            di.setM3u8PercentCompletion(completedParts);
                            di.setM3u8PercentCompletion(percent);
                        } else {
                            di.setThreadProgress(percentageMap);
                        }

                        // State 105 is set only when a positive total is fully downloaded, uriOff
                        // is false and neither the isFfmpegConcatRequired(true, true) check nor isPrepared() holds.
                        if (totalLength > 0 && downloaded >= totalLength) {
                            if (!di.isFfmpegConcatRequired(true, true)) {
                                if (!di.isPrepared()) {
                                    if (!uriOff) {
                                        di.setStateCode(105);
                                    }
                                }
                            }
                        }

                        // In these cases the length is the sum over threads. Otherwise the row's
                        // length is used only when isM3u8() holds, and stays unchanged if it doesn't.
                        if (!uriOff || di.getStateCode() == 105 || di.isPrepared() || di.isFfmpegConcatRequired(true, true)) {
                            di.setLength(totalLength);
                        } else {
                            if (di.isM3u8()) {
                                di.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                            }
                        }
                    } else {
                        // With no thread rows, the row's length is used only when getLinkType() is not 1
                        // and getSpecialType() is not positive.
                        if (di.getLinkType() != 1 && di.getSpecialType() <= 0) {
                            di.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }

                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                    // With torrents disabled, an is_torrent row is loaded like a plain download,
                    // with no torrent attached.
                    if (isTorrent) {
                        if (DbUtils.isTorrentEnabled()) {
                            try {
                                Torrent torrent = new Torrent();
                                torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                                torrent.setHash(cursor.getString(cursor.getColumnIndex("info_hash")));

                                // For torrents, length and finished bytes always come from the row
                                // and replace any values summed from threads.
                                long torrentLength = cursor.getLong(cursor.getColumnIndex("length"));
                                di.setLength(torrentLength);

                                long torrentFinishedBytes = cursor.getLong(cursor.getColumnIndex("torrent_finished"));
                                di.setFinished(torrentFinishedBytes);

                                // These fixed values overwrite threadnum, resume, maxretries,
                                // retry and type read from the row above.
                                di.setThreadNum(1, true);
                                di.setRangeSupported(true);
                                di.setResumable(true);
                                di.setMaxRetries(0);
                                di.setRetry(true);
                                di.setType(8);

                                torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);

                                // Transfer counters start at zero on every load. Only the seeders
                                // and leechers come from the row.
                                torrent.setDownloadRate(0L);
                                torrent.setUploadRate(0L);
                                torrent.ۦۙ۫(0.0);
                                torrent.setPaused(false);

                                torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                                torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                                add_torrent_params resumeParams = null;

                                // Resume data is read only when ۦۗۜ() gives a non-blank path. A
                                // null read leaves resumeParams null, and trackers then come from
                                // the torrent file.
                                if (!DbUtils.isBlank(torrent.ۦۗۜ())) {
                                    DownloadFile fl = new DownloadFile(torrent.ۦۗۜ());
                                    byte[] blob = fl.readBytes();

                                    if (blob != null) {
                                        error_code ec = new error_code();
                                        resumeParams = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(blob), ec);

                                        if (ec.value() != 0) {
                                            // Unreadable resume data is ignored
                                            resumeParams = null;
                                        }
                                    }
                                }

                                Priority[] filePriorities = DbUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                                long[] fileProgress = DbUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                                if (!DbUtils.isBlank(torrent.ۦۗۘ())) {
                                    if (new File(torrent.ۦۗۘ()).exists()) {
                                        TorrentInfo ti = new TorrentInfo(new File(torrent.ۦۗۘ()));
                                        torrent.setComment(ti.comment());
                                        // Seconds are turned into milliseconds with long
                                        // arithmetic: 1,600,000,000 becomes 1,600,000,000,000.
                                        torrent.setCreationDate(ti.creationDate() * 1000L);
                                        torrent.setPiecesTotal(ti.numPieces());
                                        torrent.setPieceLength(ti.pieceLength());

                                        TorrentFile[] torrentFiles = new TorrentFile[ti.numFiles()];
                                        FileStorage fs = ti.files();

                                        // Missing or short progress and priority arrays fall back
                                        // to 0 and Priority.NORMAL per file. Extra entries beyond
                                        // numFiles are ignored.
                                        for (int ix = 0; ix < ti.numFiles(); ix++) {
                                            long progress = 0;
                                            Priority priority = Priority.NORMAL;

                                            if (fileProgress != null && ix < fileProgress.length) {
                                                progress = fileProgress[ix];
                                            }

                                            if (filePriorities != null && ix < filePriorities.length) {
                                                priority = filePriorities[ix];
                                            }

                                            TorrentFile torrentFile = new TorrentFile(ix, fs.fileName(ix), fs.filePath(ix), progress, fs.fileSize(ix), priority);
                                            torrentFiles[ix] = torrentFile;
                                        }

                                        Tracker[] jtrackers;

                                        // Trackers come from the resume data when present, else from the torrent file
                                        if (resumeParams != null) {
                                            string_vector trackers = resumeParams.get_trackers();
                                            int numTrackers = (int) trackers.size();
                                            jtrackers = new Tracker[numTrackers];

                                            for (int ix = 0; ix < numTrackers; ix++) {
                                                jtrackers[ix] = new Tracker(trackers.get(ix), 3, "");
                                            }
                                        } else {
                                            ArrayList<AnnounceEntry> trackers = ti.trackers();
                                            jtrackers = new Tracker[trackers.size()];

                                            for (int ix = 0; ix < jtrackers.length; ix++) {
                                                jtrackers[ix] = new Tracker(trackers.get(ix).url(), 3, "");
                                            }
                                        }

                                        torrent.ۦۙۡ(torrentFiles);
                                        torrent.ۦۚۢ(jtrackers);
                                    }
                                }

                                if (resumeParams != null) {
                                    torrent.setTotalUploaded(resumeParams.getTotal_uploaded());
                                    torrent.setActiveDuration(resumeParams.getActive_time());
                                    torrent.setSeedingDuration(resumeParams.getSeeding_time());
                                    torrent.setPiecesDone(resumeParams.getHave_pieces().count());
                                }

                                // The guard avoids division by zero. The cast keeps the fraction:
                                // 3,000,000 over 2,000,000 gives 1.5, not 1.
                                if (di.getFinished() > 0) {
                                    torrent.ۦۚ۫((double) torrent.getTotalUploaded() / di.getFinished());
                                }

                                String newTrackers = cursor.getString(cursor.getColumnIndex("new_trackers"));
                                torrent.ۦۙۚ(DbUtils.parseNewTrackers(newTrackers));

                                di.setTorrent(torrent);
                            } catch (Exception e) {
                                Log.e("ThreadInfoDao", DbUtils.formatLogMessage(e.getMessage(), e.toString()));
                            }
                        }
                    }

                    // Read for every row, torrent or not.
                    di.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                    downloads.add(di);
                }
            } finally {
                DbUtils.closeQuietly(cursor);
                threadInfoListMap.clear();
            }
        } catch (Exception e) {
            // The downloads read so far are returned
        }

        return downloads;
    }

    @SuppressWarnings("ConstantConditions")
    public List<DownloadItem> findItemsByName(String name) {

        Cursor cursor = null;

        try {

            // A blank name gives an empty list, while a query failure gives null, so callers must
            // handle both.
            if (CommonUtils.isBlank(name)) {
                return new ArrayList<>(0);
            }

            // Name matching ignores case. Rows with the highest torrent_finished value come first.
            cursor = getDatabase().rawQuery("select tag, length from downloads where upper(name) = ? order by torrent_finished desc", new String[]{name.toUpperCase()});

            final List<DownloadItem> files = new ArrayList<DownloadItem>(cursor.getCount());

            while (cursor.moveToNext()) {
                files.add(new DownloadItem(cursor.getString(cursor.getColumnIndex("tag")), cursor.getLong(cursor.getColumnIndex("length"))));
            }

            return files;
        } catch (Exception e) {
            // Null here signals failure, as distinct from the empty list for a blank name.
            return null;
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    public TreeMap<String, DownloadItem> getItemsByPath(String path, String rootTag) {
        // Keys compare case-insensitively, so names differing only in case share one entry and the
        // later row wins.
        final TreeMap<String, DownloadItem> map = new TreeMap<String, DownloadItem>(String.CASE_INSENSITIVE_ORDER);

        Cursor cursor = null;

        try {
            if (CommonUtils.isBlank(path)) {
                return map;
            }

            final SQLiteDatabase database = getDatabase();

            if (TextUtils.isEmpty(rootTag)) {
                cursor = database.rawQuery("select tag, name, length from downloads where upper(path) = ?", new String[]{path.toUpperCase()});
            } else {
                // With a rootTag, the row whose tag equals it, ignoring case, is left out.
                cursor = database.rawQuery("select tag, name, length from downloads where upper(path) = ? and upper(tag) <> ?", new String[]{path.toUpperCase(), rootTag.toUpperCase()});
            }
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex("name"));

                // Rows with a null or empty name are skipped.
                if (!TextUtils.isEmpty(name)) {
                    map.put(name, new DownloadItem(cursor.getString(cursor.getColumnIndex("tag")), cursor.getLong(cursor.getColumnIndex("length"))));
                }
            }

        } catch (Exception e) {
            // entries read so far are returned
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return map;
    }

    /**
     * Thread rows are attached to their DownloadInfo by tag. The result lists items that have
     * threads first, in the order of their lowest thread id, then the remaining infos in the map's
     * iteration order.
     */
    public List<DownloadItem2> buildDownloadItems(LinkedHashMap<String, DownloadInfo> downloadInfoMap, Cancelable cancelable) {
        final LinkedHashMap<String, DownloadItem2> items = new LinkedHashMap<>();

        Cursor threadsCursor = null;

        try {

            final Set<String> keySet = new HashSet<String>(downloadInfoMap.keySet());
            // The IN clause gets one placeholder per key, and the keys are bound as given. Sorting
            // by id keeps each item's thread list in ascending id order.
            threadsCursor = getDatabase().rawQuery(new StringBuilder()
                    .append("select * from threads where ").append(CommonUtils.buildInClause("upper(tag)", keySet.size())).append(" order by id asc").toString(), keySet.toArray(new String[0]));
            keySet.clear();
            while (threadsCursor.moveToNext()) {

                // Cancelling returns an empty list rather than the items built so far.
                if (cancelable.isCancelled()) {
                    return new ArrayList<>(0);
                }

                final ThreadInfo threadInfo = new ThreadInfo();
                threadInfo.setId(threadsCursor.getInt(threadsCursor.getColumnIndex("id")));
                threadInfo.setTag(threadsCursor.getString(threadsCursor.getColumnIndex("tag")));
                threadInfo.setEnd(threadsCursor.getLong(threadsCursor.getColumnIndex("end")));
                threadInfo.setStart(threadsCursor.getLong(threadsCursor.getColumnIndex("start")));
                threadInfo.setFinished(threadsCursor.getLong(threadsCursor.getColumnIndex("finished")));
                threadInfo.setSize(threadsCursor.getLong(threadsCursor.getColumnIndex("length")));
                threadInfo.setUri(threadsCursor.getString(threadsCursor.getColumnIndex("uri")));
                threadInfo.setUriResoluted(threadsCursor.getString(threadsCursor.getColumnIndex("uri_resoluted")));
                threadInfo.setPosition(threadsCursor.getLong(threadsCursor.getColumnIndex("position")));
                // A failure reading m3u8key is ignored and that field keeps its default. Every
                // other column read here must exist, or the exception leaves the method.
                try {
                    threadInfo.setM3u8Key(threadsCursor.getString(threadsCursor.getColumnIndex("m3u8key")));
                } catch (Throwable e) {
                }
                threadInfo.setM3u8Iv(threadsCursor.getString(threadsCursor.getColumnIndex("m3u8iv")));
                threadInfo.setSplitFileType(threadsCursor.getInt(threadsCursor.getColumnIndex("split_file_type")));
                // Only the exact value 1 counts as true.
                threadInfo.setHasByteRange(threadsCursor.getInt(threadsCursor.getColumnIndex("has_byte_range")) == 1);
                threadInfo.setContentEncoding(threadsCursor.getString(threadsCursor.getColumnIndex("content_encoding")));
                threadInfo.setM3u8ThreadType(threadsCursor.getInt(threadsCursor.getColumnIndex("m3u8_thread_type")));
                threadInfo.setM3u8RawUrl(threadsCursor.getString(threadsCursor.getColumnIndex("m3u8_raw_url")));

                final DownloadItem2 downloadItem = items.get(threadInfo.getTag());

                if (downloadItem == null) {
                    final DownloadInfo downloadInfo = downloadInfoMap.get(threadInfo.getTag());

                    if (downloadInfo != null) {
                        // The new list starts as a copy of the info's existing list, so appending
                        // here does not modify the list held by the info.
                        final List<ThreadInfo> threadInfos = new ArrayList<>(downloadInfo.getPartCount());
                        threadInfos.add(threadInfo);

                        final DownloadItem2 item = new DownloadItem2(downloadInfo, threadInfos);

                        items.put(downloadInfo.getTag(), item);
                    }
                } else {
                    downloadItem.getThreadInfos().add(threadInfo);
                }
            }
            for (Map.Entry<String, DownloadInfo> entry : downloadInfoMap.entrySet()) {
                if (cancelable.isCancelled()) {
                    return new ArrayList<>(0);
                }
                // Infos with no thread rows still produce an item, with a null thread list.
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), new DownloadItem2(entry.getValue(), null));
                }
            }
            return new ArrayList<>(items.values());
        } finally {
            CommonUtils.closeQuietly(threadsCursor);
        }
    }


    public int findIdByTag(String tag) {
        final boolean isListEmpty = CommonUtils.isBlank(tag);

        if (isListEmpty) {
            return -1;
        }

        Cursor cursor = null;

        try {
            // Tag matching ignores case. Only the first matching row is used, and -1 means no row
            // matched.
            cursor = getDatabase().rawQuery("select _id from downloads where upper(tag) = ?", new String[]{tag.toUpperCase()});

            if (cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("_id"));
            }

            return -1;
        } catch (Exception e) {
            return 0;
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    public Set<Integer> getNameHashesByPath(String path, String rootTag) {
        Cursor cursor = null;

        try {

            if (CommonUtils.isBlank(path)) {
                return new HashSet<Integer>(0);
            }

            final SQLiteDatabase database = getDatabase();

            if (TextUtils.isEmpty(rootTag)) {
                cursor = database.rawQuery("select name from downloads where upper(path) = ?", new String[]{path.toUpperCase()});
            } else {
                // The exclusion works as in getItemsByPath. Names with equal hashes count once,
                // and a failure gives an empty set.
                cursor = database.rawQuery("select name from downloads where upper(path) = ? and upper(tag) <> ?", new String[]{path.toUpperCase(), rootTag.toUpperCase()});
            }
            final Set<Integer> hashedNames = new HashSet<Integer>(cursor.getCount());
            while (cursor.moveToNext()) {
                hashedNames.add(CommonUtils.hashName(cursor.getString(cursor.getColumnIndex("name"))));
            }
            return hashedNames;
        } catch (Exception e) {
            return new HashSet<Integer>(0);
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    public Set<String> getDistinctPaths() {
        final Set<String> paths = new HashSet<String>();

        Cursor cursor = null;

        try {
            cursor = getDatabase().rawQuery("select distinct path from downloads", null);

            while (cursor.moveToNext()) {
                // A NULL path column adds null to the set.
                paths.add(cursor.getString(cursor.getColumnIndex("path")));
            }
        } catch (Exception e) {
            // paths read so far are returned
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return paths;
    }

    public int getMaxOrderNum() {
        int maxOrderNum = 0;

        Cursor cursor = null;

        try {
            // The max is taken over all rows. If the query fails, the method returns 0.
            cursor = getDatabase().rawQuery("select max(ordernum) as ordernum from downloads", null);

            if (cursor.moveToNext()) {
                maxOrderNum = cursor.getInt(cursor.getColumnIndex("ordernum"));
            }
        } catch (Throwable e) {
            // falls back to 0
        }

        // This close runs after the try, so it also covers the failure path.
        CommonUtils.closeQuietly(cursor);

        return maxOrderNum;
    }

    public Map<String, ServerAccount> getCredentialsByDomain() {
        Cursor cursor = null;

        ServerAccount sa;
        final Map<String, ServerAccount> accounts = new HashMap<String, ServerAccount>();

        try {
            cursor = getDatabase().rawQuery("select _id, domain, username, password, use_for_subdomain from credentials", null);

            while (cursor.moveToNext()) {
                // A NULL domain throws here, which ends the loop, and the accounts read before it
                // are returned. Keys are lowercased, so domains differing only in case collapse
                // and the later row wins.
                final String domain = cursor.getString(cursor.getColumnIndex("domain")).toLowerCase();

                // Username and password pass through decodeField in this map.
                sa = new ServerAccount(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(), CommonUtils.decodeField(cursor.getString(cursor.getColumnIndex("username"))), CommonUtils.decodeField(cursor.getString(cursor.getColumnIndex("password"))), cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);
                accounts.put(domain, sa);
            }
        } catch (Exception e) {
            // accounts read so far are returned
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return accounts;
    }

    public List<ServerAccount> getCredentials() {
        Cursor cursor = null;

        ServerAccount sa;
        final List<ServerAccount> accounts;

        try {
            cursor = getDatabase().rawQuery("select _id, domain, username, password, use_for_subdomain from credentials", null);

            accounts = new ArrayList<ServerAccount>(cursor.getCount());

            while (cursor.moveToNext()) {
                // Username and password are taken from the columns as stored.
                sa = new ServerAccount(cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(),
                        cursor.getString(cursor.getColumnIndex("username")),
                        cursor.getString(cursor.getColumnIndex("password")),
                        cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);

                accounts.add(sa);
            }
        } catch (Exception e) {
            // Any failure discards the rows already read and gives an empty list.
            return new ArrayList<ServerAccount>(0);
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return accounts;
    }

    public Map<String, DomainPartLimit> getDomainPartLimits() {
        Cursor cursor = null;

        Map<String, DomainPartLimit> partLimits = null;

        try {
            cursor = getDatabase().rawQuery("select _id, domain, part_limit, use_for_subdomain from domain_part_limit", null);

            partLimits = new HashMap<String, DomainPartLimit>(cursor.getCount());

            while (cursor.moveToNext()) {
                // The key is the domain exactly as stored, without case folding. A repeated domain
                // keeps its last row.
                final String domain = cursor.getString(cursor.getColumnIndex("domain"));

                final DomainPartLimit partLimit = new DomainPartLimit(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")), cursor.getInt(cursor.getColumnIndex("part_limit")), cursor.getInt(cursor.getColumnIndex("use_for_subdomain")) == 1);
                partLimits.put(domain, partLimit);
            }
        } catch (Exception e) {
            // Any failure gives an empty map rather than a partial one.
            return new HashMap<>(0);
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return partLimits;
    }

    /**
     * Download button injection rules, grouped by domain.
     */
    public Map<String, List<ScriptRule>> getButtonInjectionRules() {
        Cursor cursor = null;
        try {
            // No catch here, so query or column errors reach the caller. The cursor is still
            // closed in finally.
            cursor = getDatabase().rawQuery("select * from browser_download_button_injection", null);

            final Map<String, List<ScriptRule>> scriptRuleItems = new HashMap<String, List<ScriptRule>>(cursor.getCount());
            while (cursor.moveToNext()) {
                final ScriptRule scriptRule = new ScriptRule();
                scriptRule.setScriptId(cursor.getInt(cursor.getColumnIndex("script_id")));
                scriptRule.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                scriptRule.setDomain(cursor.getString(cursor.getColumnIndex("domain")));
                scriptRule.setMatchCondition(cursor.getString(cursor.getColumnIndex("match_condition")));
                scriptRule.setDisableDefAvCapture(cursor.getInt(cursor.getColumnIndex("disable_def_av_capture")));
                scriptRule.setScript(cursor.getString(cursor.getColumnIndex("script")));

                // A rule without a domain is grouped under the domain taken from its URL.
                if (TextUtils.isEmpty(scriptRule.getDomain())) {
                    scriptRule.setDomain(CommonUtils.extractDomain(scriptRule.getUrl()));
                }

                // Rules sharing a domain stay in cursor order within their list.
                List<ScriptRule> scripts = scriptRuleItems.get(scriptRule.getDomain());
                if (scripts == null) {
                    scripts = new ArrayList<ScriptRule>();
                    scriptRuleItems.put(scriptRule.getDomain(), scripts);
                }

                scripts.add(scriptRule);
            }

            return scriptRuleItems;
        } finally {
            CommonUtils.closeQuietly(cursor);
        }
    }

    /**
     * Promotion items that are not disabled.
     */
    public List<PromoItem> getPromoItems() {
        Cursor cursor = null;
        try {
            cursor = getDatabase().rawQuery("select * from banner_details", null);
            final List<PromoItem> promoItems = new ArrayList<PromoItem>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Rows with disable set to 1 are skipped before anything else is read.
                if (cursor.getInt(cursor.getColumnIndex("disable")) == 1) {
                    continue;
                }
                final PromoItem promoItem = new PromoItem();
                promoItem.setId(cursor.getLong(cursor.getColumnIndex("id")));
                promoItem.setShownCounter(cursor.getLong(cursor.getColumnIndex("shown_counter")));
                promoItem.setIcon(cursor.getString(cursor.getColumnIndex("icon")));
                promoItem.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                promoItem.setActionText(cursor.getString(cursor.getColumnIndex("action_text")));
                promoItem.setBgColor(cursor.getString(cursor.getColumnIndex("bg_color")));
                promoItem.setActionBgColor(cursor.getString(cursor.getColumnIndex("a_bg_color")));
                promoItem.setTextColor(cursor.getString(cursor.getColumnIndex("t_text_color")));
                promoItem.setActionTextColor(cursor.getString(cursor.getColumnIndex("a_text_color")));
                promoItem.setRefInterval(cursor.getInt(cursor.getColumnIndex("ref_interval")));
                promoItem.setDisabled(false);
                promoItem.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                promoItem.setPackageName(cursor.getString(cursor.getColumnIndex("package_name")));
                promoItem.setTracking(cursor.getString(cursor.getColumnIndex("tracking")));
                promoItem.setIgnoreInstalled(cursor.getInt(cursor.getColumnIndex("ignore_installed")) == 1);
                promoItem.setCountries(cursor.getString(cursor.getColumnIndex("countries")));
                promoItem.setOriginalPackageName(cursor.getString(cursor.getColumnIndex("o_package_name")));
                promoItem.setDeepLink(cursor.getString(cursor.getColumnIndex("deep_link")));
                promoItem.setStrictCountry(cursor.getInt(cursor.getColumnIndex("strict_country")) == 1);
                promoItem.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                promoItem.setAd(cursor.getInt(cursor.getColumnIndex("is_ad")) == 1);

                // Only rows whose is_ad value is 1 are kept.
                if (promoItem.isAd()) {
                    promoItems.add(promoItem);
                }
            }

            return promoItems;
        } catch (Throwable e) {
            // On failure the trace is printed and an empty list is returned instead.
            e.printStackTrace();
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return new ArrayList<PromoItem>(0);
    }

    public Set<String> getContextMenuDisabledDomains() {
        Cursor cursor = null;
        final Set<String> domains = new HashSet<String>();
        try {
            // The query sorts by domain, but the HashSet keeps no order, so callers get no
            // ordering.
            cursor = getDatabase().rawQuery("select domain from domain_disable_context_menu order by domain asc", null);

            while (cursor.moveToNext()) {
                domains.add(cursor.getString(cursor.getColumnIndex("domain")));
            }
        } catch (Exception e) {
            // domains read so far are returned
        } finally {
            CommonUtils.closeQuietly(cursor);
        }

        return domains;
    }
    /**
     * Loads the downloads, optionally limited to the given tags.
     *
     * @return the loaded downloads, non-null
     */
    public List<DownloadInfo> getDownloads(Context context, ArrayList<String> tags) {
        List<DownloadInfo> downloads = new ArrayList<>();
        try {
            // An empty tag list means nothing was selected and gives an empty result, while null
            // means no filter at all.
            if (tags != null && tags.size() == 0) {
                return new ArrayList<>();
            }

            Cursor cursor = null;

            // Without tags, rows in state 105 are left out; the tag query built below does not
            // apply that filter.
            String sql = "select * from downloads where state <> 105 order by addedon desc";
            if (tags != null && tags.size() > 0) {
                StringBuilder sb = new StringBuilder();
                String tag;
                sb.append("select * from downloads where upper(tag) in(");
                for (int i = 0; i < tags.size(); i++) {
                    // Tags match case-insensitively, and single quotes are doubled so a tag stays
                    // inside its SQL string literal.
                    tag = tags.get(i).toUpperCase().replace("'", "''");
                    sb.append("'").append(tag);
                    if (i == tags.size() - 1) {
                        sb.append("'");
                    } else {
                        sb.append("', ");
                    }
                }
                sb.append(") order by addedon desc");
                sql = sb.toString();
                sb.setLength(0);
            }

            SQLiteDatabase db = getDatabase();

            Map<String, List<ThreadInfo>> infoMap = new HashMap<>();
            Set<String> ids = new HashSet<>();

            Map<Integer, Set<String>> batchMap = new HashMap<>();
            Set<String> batch;
            int batchIndex = 0, batchSize = 99;

            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    batch = batchMap.get(batchIndex);
                    // A new batch starts once the current one holds 100 tags (size above 99), so
                    // each threads query binds at most 100 parameters and stays under SQLite's
                    // limit on bound arguments. Tags are kept in sets, so a tag repeated within
                    // one batch is bound once.
                    if (batch == null || batch.size() > batchSize) {
                        if (batch != null) {
                            batchIndex++;
                        }
                        batch = new HashSet<>();
                        batchMap.put(batchIndex, batch);
                    }
                    String id = cursor.getString(cursor.getColumnIndex("tag"));
                    batch.add(id);
                }
                DbUtils.closeCursor(cursor);
            } catch (Exception ignored) {
                // If the first pass fails, nothing is loaded and the list comes back empty.
                return downloads;
            }

            Cursor c = null;
            String sql2;
            Set<String> ids2;

            try {
                // Threads
                for (Set<String> theseIds : batchMap.values()) {
                    sql2 = "select id, tag, uri, split_file_type, finished, length, m3u8key" +
                            " from threads where " + DbUtils.buildInClause("tag", theseIds.size());
                    ids2 = theseIds;
                    String[] args = ids2.toArray(new String[0]);
                    try {
                        c = db.rawQuery(sql2, args);
                        while (c.moveToNext()) {
                            ThreadInfo info = new ThreadInfo();
                            info.setThreadId(c.getInt(c.getColumnIndex("id")));
                            info.setTag(c.getString(c.getColumnIndex("tag")));
                            // The uri is read only until a thread of this tag has a non-empty one,
                            // so later threads of that tag keep no uri. One such thread is enough,
                            // because the progress pass below marks the whole download as split as
                            // soon as any of its threads has a uri.
                            if (!ids.contains(info.getTag())) {
                                info.setUri(c.getString(c.getColumnIndex("uri")));
                                if (!TextUtils.isEmpty(info.getUri())) {
                                    ids.add(info.getTag());
                                }
                            }
                            info.setSplitFileType(c.getInt(c.getColumnIndex("split_file_type")));
                            info.setFinished(c.getLong(c.getColumnIndex("finished")));
                            info.setLength(c.getLong(c.getColumnIndex("length")));
                            try {
                                info.setM3u8Key(c.getString(c.getColumnIndex("m3u8key")));
                            } catch (Throwable ignored) {
                                // The thread is kept without a key
                            }
                            List<ThreadInfo> list = infoMap.get(info.getTag());
                            if (list == null) {
                                list = new ArrayList<>();
                                infoMap.put(info.getTag(), list);
                            }
                            list.add(info);
                        }
                    } finally {
                        DbUtils.closeCursor(c);
                    }
                }
            } finally {
                // Clearing in finally frees the batch and uri sets even when a threads query
                // throws; that exception then reaches the outer catch.
                batchMap.clear();
                ids.clear();
            }

            float threadFinished;
            // Downloads
            try {
                // The same query runs a second time, and each row finds its own threads in infoMap
                // by tag.
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.setId(c.getInt(c.getColumnIndex("_id")));
                    info.setStateCode(c.getInt(c.getColumnIndex("state")));
                    // The priority starts as the raw stored state, before the overrides below
                    // change the state code.
                    info.setPriority(info.getStateCode());
                    info.setTag(c.getString(c.getColumnIndex("tag")));
                    info.setUri(c.getString(c.getColumnIndex("uri")));
                    info.setPath(c.getString(c.getColumnIndex("path")));
                    info.setName(c.getString(c.getColumnIndex("name")));
                    info.setThreadCount(c.getInt(c.getColumnIndex("threadnum")), false);
                    info.setResume(c.getInt(c.getColumnIndex("resume")));
                    // Resume is enabled only when the stored resume state is YES; any other value
                    // leaves it off.
                    info.setResumeEnabled(info.getResumeState() == TriState.YES);
                    String user = c.getString(c.getColumnIndex("user"));
                    String pass = DbUtils.decodePassword(c.getString(c.getColumnIndex("pass")));
                    info.setAuth(user, pass);
                    info.setType(c.getInt(c.getColumnIndex("type")));
                    info.setAddedOn(c.getString(c.getColumnIndex("addedon")));
                    info.setCompletedOn(c.getString(c.getColumnIndex("completedon")));
                    info.setScheduled(c.getInt(c.getColumnIndex("scheduled")) == 1);
                    info.setSpeedLimit(c.getInt(c.getColumnIndex("speedlimit")));
                    info.setTorrentUpLimit(c.getInt(c.getColumnIndex("torrent_up_limit")));
                    info.setWifiOnly(c.getInt(c.getColumnIndex("wifionly")) == 1);
                    info.setProxy(c.getInt(c.getColumnIndex("proxy")) == 1);
                    info.setRetry(c.getInt(c.getColumnIndex("retry")) == 1);
                    info.setUserAgent(c.getString(c.getColumnIndex("useragent")));
                    info.setReferer(c.getString(c.getColumnIndex("referer")));
                    info.setContentType(c.getString(c.getColumnIndex("contenttype")));
                    info.setMaxRetries(c.getInt(c.getColumnIndex("maxretries")));
                    info.setHidden(c.getInt(c.getColumnIndex("hidden")) == 1);
                    info.setM3u8ThreadNum(c.getInt(c.getColumnIndex("m3u8threadnum")));
                    info.setOrderNum(c.getInt(c.getColumnIndex("ordernum")));
                    info.setUseReferer(c.getInt(c.getColumnIndex("use_referer")));
                    info.setUseDbResume(c.getInt(c.getColumnIndex("use_db_resume")) == 1);
                    info.setThreadCountUser(c.getInt(c.getColumnIndex("thread_count_user")));
                    info.setOriginalName(c.getString(c.getColumnIndex("original_name")));
                    info.setOldPartsType(c.getInt(c.getColumnIndex("old_parts_type")) == 1);
                    info.setOldM3u8Type(c.getInt(c.getColumnIndex("old_m3u8_type")) == 1);
                    info.setHasNoAudio(c.getInt(c.getColumnIndex("has_no_audio")) == 1);
                    info.setAdvanceDownloadMethod(c.getInt(c.getColumnIndex("advance_download_method")) == 1);
                    info.setLinkType(c.getInt(c.getColumnIndex("link_type")));
                    info.setSpecialType(c.getInt(c.getColumnIndex("special_type")));
                    info.setUseUuid4Parts(c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1);
                    info.setConversionNeeded(c.getInt(c.getColumnIndex("conversion_needed")) == 1);
                    info.setRuntime(c.getDouble(c.getColumnIndex("runtime")));
                    info.setCookies(c.getString(c.getColumnIndex("cookies")));
                    info.setRefererOrig(c.getString(c.getColumnIndex("referer_orig")));
                    info.setContentEncoding(c.getString(c.getColumnIndex("content_encoding")));
                    info.setActiveTime(c.getLong(c.getColumnIndex("active_time")));
                    info.setAudioUri(c.getString(c.getColumnIndex("audio_uri")));
                    info.setM3u8(c.getInt(c.getColumnIndex("is_m3u8")) == 1);
                    info.setM3u8Encrypted(c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.setSplitType(c.getInt(c.getColumnIndex("is_split_type")) == 1);
                    info.setPartCount(c.getInt(c.getColumnIndex("part_count")));
                    info.setM3u8PercentCompletion(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
                    info.setVersion(c.getInt(c.getColumnIndex("version")));
                    info.setFfmpegConcatRequired(c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.setIdentifier(c.getString(c.getColumnIndex("identifier")));
                    info.setFfmpegConcatRequiredAudio(c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.setFfmpegConcatRequiredVideo(c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    info.setAdditionalHeaders(c.getString(c.getColumnIndex("additional_headers")));
                    info.setM3u8KeyReq(c.getInt(c.getColumnIndex("m3u8_key_req")) == 1);
                    info.setInitialUrl(c.getString(c.getColumnIndex("initial_url")));
                    info.setSecureUri(c.getInt(c.getColumnIndex("secure_uri")) == 1);
                    info.setAdditionalFields(c.getString(c.getColumnIndex("additional_fields")));

                    //Pending delete, finished, canceled.
                    if (info.isPendingDelete()) {
                        // The checks run in this order, so a pending delete overrides finished and
                        // finished overrides canceled.
                        info.setStateCode(171);
                    } else if (info.isFinished(true, false)) {
                        info.setStateCode(145);
                    } else if (info.isCanceled()) {
                        info.setStateCode(0);
                    }

                    // Thread Info related

                    List<ThreadInfo> threads = infoMap.get(info.getTag());
                    if (threads != null && !threads.isEmpty()) {
                        // Sums are kept in long so large multi-part downloads don't overflow.
                        long allFinished = 0, allLength = 0;
                        boolean unknownSplit = false;
                        int percent = 0;
                        int progressSum = 0;
                        TreeMap<Integer, Float> threadProgress = new TreeMap<>();
                        for (ThreadInfo thread : threads) {
                            // unknownSplit turns true at the first thread with a uri and stays
                            // true. Progress entries put for threads before that point are
                            // dropped, since threadProgress is only stored when no thread had a
                            // uri.
                            if (!unknownSplit && !DbUtils.isEmpty(thread.getUri())) {
                                unknownSplit = true;
                            }
                            allFinished += thread.getFinished();
                            allLength += thread.getLength();
                            if (thread.getLength() > 0) {
                                if (thread.getFinished() >= thread.getLength()) { //Finished thread.
                                    if (!unknownSplit) {
                                        threadFinished = 1;
                                        threadProgress.put(thread.getThreadId(), threadFinished);
                                    }
                                    // percent counts whole finished threads, not a percentage;
                                    // with 3 of 4 threads done it is 3.
                                    percent++;
                                    progressSum += 100;
                                } else { //Not finished thread.
                                    // This is the per-thread fraction: 50 of 200 bytes gives 0.25
                                    // and adds 25 to progressSum. The compound assignment
                                    // truncates to int, so 0.259 adds 25. Threads with zero or
                                    // negative length add nothing and don't count in percent.
                                    threadFinished = (float) (double) thread.getFinished() / thread.getLength();
                                    progressSum += threadFinished * 100;
                                    if (!unknownSplit) {
                                        threadProgress.put(thread.getThreadId(), threadFinished);
                                    }
                                }
                            } else if (!unknownSplit) {
                                threadProgress.put(thread.getThreadId(), 0f);
                            }

                            if (!info.isNeedSplit() && !DbUtils.isEmpty(thread.getM3u8Key())) {
                                info.setM3u8Encrypted(true);
                            }
                            if (thread.getSplitFileType() > 0 && !info.isM3u8Parsed()) {
                                info.setSplitType(true);
                            }
                        }

                        info.setThreadCount(threads.size());
                        if (info.getThreadCount() <= 0) {
                            info.setThreadCount(info.getDefaultThreadCount());
                        }

                        info.setFinished(allFinished);
                        info.setM3u8(unknownSplit);
                        if (unknownSplit) {
                            info.setPartCount(threads.size());
                            info.setM3u8PercentCompletion(percent);
                            info.setProgressSum(progressSum);
                        } else {
                            info.setThreadProgress(threadProgress);
                        }
                        if (allLength > 0) {
                            // When the threads hold every byte but the row is in neither a
                            // finished nor a completed state, a non-split download is set to 105,
                            // the state the untagged query leaves out.
                            if (allFinished >= allLength &&
                                    !info.isFinished(true, true) && !info.isCompletedState()) {
                                if (!unknownSplit) {
                                    info.setStateCode(105);
                                }
                            }
                        }
                        if (unknownSplit && info.getStateCode() != 105 &&
                                !info.isCompletedState() && !info.isFinished(true, true)) {
                            // Split downloads still in progress take their length from the
                            // downloads row, and only when the length is known. Everything else
                            // uses the sum of thread lengths: threads of 100 and 300 bytes give
                            // 400.
                            if (info.isLengthKnown()) {
                                info.setLength(c.getLong(c.getColumnIndex("length")));
                            }
                        } else {
                            info.setLength(allLength);
                        }
                    } else if (info.getType() != 1 &&
                            info.getLength() <= 0) {
                        // With no thread rows, the row's length is used for types other than 1
                        // whose length is not yet positive.
                        info.setLength(c.getLong(c.getColumnIndex("length")));
                    }

                    // Torrent rows override what the thread pass set: length and finished come
                    // from the torrent columns, with one thread, type 8, retry on and max retries
                    // 0.
                    if (c.getInt(c.getColumnIndex("is_torrent")) == 1 &&
                            DbUtils.isTorrentEnabled()) {
                        //Torrent
                        try {
                            Torrent torrentp = new Torrent();
                            torrentp.setNewTorrent(c.getInt(c.getColumnIndex("new_torrent")) == 1);
                            torrentp.setInfoHash(c.getString(c.getColumnIndex("info_hash")));
                            info.setLength(c.getLong(c.getColumnIndex("length")));
                            info.setFinished(c.getLong(c.getColumnIndex("torrent_finished")));
                            info.setThreadCount(1, true);
                            info.setPrepared(true);
                            info.setResumeEnabled(true);
                            info.setMaxRetries(0);
                            info.setRetry(true);
                            info.setType(8);
                            torrentp.setSequential(c.getInt(c.getColumnIndex("is_sequential")) == 1);

                            // Session figures start at zero on load; totals held in the resume
                            // data are filled in further down.
                            torrentp.setDownloaded(0);
                            torrentp.setActiveTime(0L);
                            torrentp.setRatio(0d);
                            torrentp.setSeeding(false);

                            torrentp.setSeeders(c.getInt(c.getColumnIndex("torrent_seeders")));
                            torrentp.setLeechers(c.getInt(c.getColumnIndex("torrent_leechers")));

                            //Resume file
                            add_torrent_params p = null;
                            // Resume data is looked up by info hash. If none exists or it fails to
                            // parse, p stays null and the trackers come from the .torrent file
                            // instead.
                            if (!DbUtils.isEmpty(torrentp.getInfoHash())) {
                                DownloadFile torrentFile2 = new DownloadFile(torrentp.getInfoHash());
                                byte[] resumeData = torrentFile2.readBytes();
                                if (resumeData != null) {
                                    error_code ec = new error_code();
                                    p = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(resumeData), ec);
                                    if (ec.value() != 0) {
                                        p = null;
                                    }
                                }
                            }

                            String torrentPrio = c.getString(c.getColumnIndex("file_priorities"));
                            Priority[] priorities = DbUtils.parsePriorities(torrentPrio);
                            String torrentProg = c.getString(c.getColumnIndex("file_progress"));
                            long[] progresses = DbUtils.parseProgress(torrentProg);
                            if (!DbUtils.isEmpty(torrentp.getTorrentPath()) &&
                                    new File(torrentp.getTorrentPath()).exists()) {
                                TorrentInfo torrentInfo = new TorrentInfo(new File(torrentp.getTorrentPath()));
                                torrentp.setComment(torrentInfo.comment());
                                // libtorrent gives the creation date in seconds; times 1000 gives
                                // milliseconds, so 5 s becomes 5000 ms.
                                torrentp.setCreationDate(torrentInfo.creationDate() * 1000);
                                torrentp.setNumPieces(torrentInfo.numPieces());
                                torrentp.setPieceLength(torrentInfo.pieceLength());

                                TorrentFile[] torrentfiles = new TorrentFile[torrentInfo.numFiles()];
                                FileStorage fs = torrentInfo.files();

                                // The stored progress and priority lists may be missing or shorter
                                // than the file count. Files past their end get 0 bytes and NORMAL
                                // priority.
                                for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                    long fprog = 0;
                                    if (progresses != null && i < progresses.length) {
                                        fprog = progresses[i];
                                    }
                                    Priority fprio = Priority.NORMAL;
                                    if (priorities != null && i < priorities.length) {
                                        fprio = priorities[i];
                                    }
                                    torrentfiles[i] = new TorrentFile(i, fs.fileName(i), fs.filePath(i), fprog, fs.fileSize(i), fprio);
                                }

                                Tracker[] trackers;
                                if (p != null) {
                                    // Trackers from resume data take precedence over those listed
                                    // in the .torrent file.
                                    string_vector t = p.get_trackers();
                                    trackers = new Tracker[(int) t.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(t.get(i), 3, "");
                                    }
                                } else {
                                    ArrayList<AnnounceEntry> t = torrentInfo.trackers();
                                    trackers = new Tracker[t.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(t.get(i).url(), 3, "");
                                    }
                                }

                                torrentp.setFiles(torrentfiles);
                                torrentp.setTrackers(trackers);
                            }

                            if (p != null) {
                                torrentp.setTotalUploaded(p.getTotal_uploaded());
                                torrentp.setTotalActiveTime(p.getActive_time());
                                torrentp.setSeedingTime(p.getSeeding_time());
                                torrentp.setPiecesCount(p.getHave_pieces().count());
                            }

                            // The guard skips the ratio for a zero or negative size instead of
                            // producing an infinite or NaN value; 500 uploaded on a size of 250
                            // gives 2.0.
                            if (info.getTotalSize() > 0) {
                                torrentp.setShareRatio((double) torrentp.getTotalUploaded() / (double) info.getTotalSize());
                            }

                            torrentp.setNewTrackers(DbUtils.parseTrackers(
                                    c.getString(c.getColumnIndex("new_trackers"))));

                            info.setTorrent(torrentp);
                        } catch (Exception e) {
                            // Any failure in the torrent part is logged and the download is still
                            // listed, without a torrent attached.
                            Log.e("ThreadInfoDao", DbUtils.formatError(e.getMessage(), e.toString()));
                        }
                    }
                    info.setMoveFile(c.getInt(c.getColumnIndex("move_file")) == 1);

                    // Finished and pending-delete downloads are left out. A scheduled one is
                    // listed only when it is Wi-Fi only and the device is on Wi-Fi right now.
                    if (!info.isFinished(true, true) &&
                            !info.isPendingDelete()
                            && (!info.isScheduled() ||
                            (info.isWifiOnly() && DbUtils.getNetworkState(context).isWifi())
                    )
                            ) {
                        downloads.add(info);
                    }
                }
            } finally {
                DbUtils.closeCursor(c);
                infoMap.clear();
            }
            return downloads;
        } catch (Exception ignored) {
            // Return what was loaded before the failure
        }
        return downloads;
    }

    /**
     * Returns the stored consent choice for the host, or -1 when no row matches or the query
     * fails. Only the first matching row is read.
     */
    public int getConsentSelected(String baseUri) {
        SQLiteDatabase db = getDatabase();
        Cursor c;
        int selected = -1;
        c = null;
        try {
            String url = "select selected from protected_content_consent where host = ?";
            c = db
                    .rawQuery(url, new String[]{
                            baseUri
                    });
            while (c.moveToNext()) {
                selected = c.getInt(c.getColumnIndex("selected"));
                break;
            }
        } catch (Throwable ignored) {
            // Unknown consent on failure
        } finally {
            DbUtils.closeCursor(c);
        }
        return selected;
    }

    public Set<String> getSavedPageKeys() {
        Cursor c = null;
        try {
            c = getDatabase().rawQuery("select uuid, url from saved_pages", null);
            // Capacity is twice the row count because each row can add two keys, the url and a
            // non-empty uuid.
            final Set<String> keys = new HashSet<>(c.getCount() * 2);

            while (c.moveToNext()) {
                keys.add(c.getString(c.getColumnIndex("url")));

                final String uuid = c.getString(c.getColumnIndex("uuid"));
                if (!TextUtils.isEmpty(uuid))
                    keys.add(uuid);
            }

            return keys;
        } catch (Exception e) {
            //do-nothing
        } finally {
            DbUtils.closeQuietly(c);
        }

        // Reached only after an exception, so callers get an empty set instead of null.
        return new HashSet<>(0);
    }

    /**
     * Loads the scheduled downloads. The threads are queried in chunks of 100 tags.
     */
    public List<DownloadInfo> getScheduledDownloads(Context c) {
        Cursor cur = null;
        List<DownloadInfo> infos = new ArrayList<>();
        HashMap<String, List<ThreadInfo>> infoGroups = new HashMap<>();

        try {
            SQLiteDatabase sd = getDatabase();
            Set<String> resolvedIdentifiers = new HashSet<>();

            cur = sd.rawQuery("select tag from downloads where scheduled = 1", null);
            Map<Integer, Set<String>> queries = new HashMap<>();
            int qIndex = 0;
            while (cur.moveToNext()) {
                Set<String> qList = queries.get(qIndex);
                // A new set starts once the current one holds 100 tags, so each IN query gets at
                // most 100 placeholders. For example, 250 distinct tags give sets 0, 1 and 2
                // holding 100, 100 and 50. Duplicate tags collapse in the HashSet and don't count
                // toward the limit.
                if (qList == null || qList.size() > 99) {
                    if (qList != null)
                        qIndex++;

                    qList = new HashSet<>();
                    queries.put(qIndex, qList);
                }

                qList.add(cur.getString(cur.getColumnIndex("tag")));
            }

            // The cursor is closed before the variable is reused for the chunk queries. Otherwise
            // the first cursor would never be closed.
            DbUtils.closeQuietly(cur);

            // Chunk keys run from 0 without gaps, so indexing by count reaches every set.
            for (int j = 0; j < queries.size(); j++) {
                Set<String> set = queries.get(j);
                if (set == null || set.isEmpty())
                    continue;

                try {
                    cur = sd.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DbUtils.buildInClause("tag", set.size()),
                            set.toArray(new String[0]));

                    while (cur.moveToNext()) {
                        ThreadInfo i = new ThreadInfo();
                        i.O(cur.getInt(cur.getColumnIndex("id")));
                        i.ۦۗۦ(cur.getString(cur.getColumnIndex("tag")));

                        // The uri column is read only until one thread row of a tag gives a
                        // non-empty value. Later rows of that tag leave it unset.
                        if (!resolvedIdentifiers.contains(i.getKey())) {
                            i.setUri(cur.getString(cur.getColumnIndex("uri")));
                            if (!TextUtils.isEmpty(i.getUri()))
                                resolvedIdentifiers.add(i.getKey());
                        }

                        i.setSplitFileType(cur.getInt(cur.getColumnIndex("split_file_type")));
                        i.setFinished(cur.getLong(cur.getColumnIndex("finished")));
                        i.setSize(cur.getLong(cur.getColumnIndex("length")));
                        // A failure reading m3u8key is ignored, so the row is still grouped with
                        // its other fields.
                        try {
                            i.setM3u8Key(cur.getString(cur.getColumnIndex("m3u8key")));
                        } catch (Throwable ignored) {
                        }

                        List<ThreadInfo> list = infoGroups.get(i.getKey());
                        if (list == null) {
                            list = new ArrayList<>();
                            infoGroups.put(i.getKey(), list);
                        }

                        list.add(i);
                    }
                } finally {
                    DbUtils.closeQuietly(cur);
                }
            }

            queries.clear();
            resolvedIdentifiers.clear();

            // Results come back in addedon descending order. The thread groups built above are
            // matched to each row by tag.
            cur = sd.rawQuery("select * from downloads where scheduled = 1 order by addedon desc",
                    null);

            while (cur.moveToNext()) {
                DownloadInfo i = new DownloadInfo();
                i.setId(cur.getInt(cur.getColumnIndex("_id")));
                i.setStateCode(cur.getInt(cur.getColumnIndex("state")));
                i.setPrevState(i.getStateCode());
                i.setTag(cur.getString(cur.getColumnIndex("tag")));
                i.setUrl(cur.getString(cur.getColumnIndex("uri")));
                i.setFolder(cur.getString(cur.getColumnIndex("path")));
                i.setFileName(cur.getString(cur.getColumnIndex("name")));

                i.setThreadNum(cur.getInt(cur.getColumnIndex("threadnum")), false);

                i.setResume(cur.getInt(cur.getColumnIndex("resume")));
                i.setResumable(i.resumeState() == TriState.YES);

                // The pass column is stored encoded and is decoded here before being set with the
                // user.
                i.setCredentials(cur.getString(cur.getColumnIndex("user")),
                        DbUtils.decodePassword(cur.getString(cur.getColumnIndex("pass"))));

                i.setType(cur.getInt(cur.getColumnIndex("type")));
                i.setAddedOn(cur.getString(cur.getColumnIndex("addedon")));
                i.setCompletedOn(cur.getString(cur.getColumnIndex("completedon")));

                i.setScheduled(cur.getInt(cur.getColumnIndex("scheduled")) == 1);

                i.setSpeedLimit(cur.getInt(cur.getColumnIndex("speedlimit")));
                i.setTorrentUpLimit(cur.getInt(cur.getColumnIndex("torrent_up_limit")));

                i.setWifiOnly(cur.getInt(cur.getColumnIndex("wifionly")) == 1);

                i.setProxy(cur.getInt(cur.getColumnIndex("proxy")) == 1);
                i.setRetry(cur.getInt(cur.getColumnIndex("retry")) == 1);

                i.setUserAgent(cur.getString(cur.getColumnIndex("useragent")));
                i.setReferer(cur.getString(cur.getColumnIndex("referer")));
                i.setContentType(cur.getString(cur.getColumnIndex("contenttype")));
                i.setMaxRetries(cur.getInt(cur.getColumnIndex("maxretries")));
                i.setHidden(cur.getInt(cur.getColumnIndex("hidden")) == 1);

                i.setM3u8ThreadNum(cur.getInt(cur.getColumnIndex("m3u8threadnum")));
                i.setOrderNum(cur.getInt(cur.getColumnIndex("ordernum")));
                i.setUseReferer(cur.getInt(cur.getColumnIndex("use_referer")));
                i.setUseDbResume(cur.getInt(cur.getColumnIndex("use_db_resume")) == 1);
                i.setThreadCountUser(cur.getInt(cur.getColumnIndex("thread_count_user")));
                i.setOriginalName(cur.getString(cur.getColumnIndex("original_name")));
                i.setOldPartsType(cur.getInt(cur.getColumnIndex("old_parts_type")) == 1);
                i.setOldM3u8Type(cur.getInt(cur.getColumnIndex("old_m3u8_type")) == 1);
                i.setHasNoAudio(cur.getInt(cur.getColumnIndex("has_no_audio")) == 1);
                i.setAdvanceDownloadMethod(cur.getInt(cur.getColumnIndex("advance_download_method")) == 1);
                i.setLinkType(cur.getInt(cur.getColumnIndex("link_type")));
                i.setSpecialType(cur.getInt(cur.getColumnIndex("special_type")));
                i.setUseUuid4Parts(cur.getInt(cur.getColumnIndex("use_uuid4_parts")) == 1);
                i.setConversionNeeded(cur.getInt(cur.getColumnIndex("conversion_needed")) == 1);

                i.setRuntime(cur.getDouble(cur.getColumnIndex("runtime")));
                i.setCookies(cur.getString(cur.getColumnIndex("cookies")));
                i.setRefererOrig(cur.getString(cur.getColumnIndex("referer_orig")));

                i.setContentEncoding(cur.getString(cur.getColumnIndex("content_encoding")));
                i.setActiveTime(cur.getLong(cur.getColumnIndex("active_time")));

                i.setAudioUri(cur.getString(cur.getColumnIndex("audio_uri")));

                i.setM3u8(cur.getInt(cur.getColumnIndex("is_m3u8")) == 1);
                i.setM3u8Encrypted(cur.getInt(cur.getColumnIndex("is_m3u8_encrypted")) == 1);
                i.setSplitType(cur.getInt(cur.getColumnIndex("is_split_type")) == 1);
                i.setPartCount(cur.getInt(cur.getColumnIndex("part_count")));
                i.setM3u8PercentCompletion(cur.getInt(cur.getColumnIndex("m3u8_percent_completeion")));
                i.setVersion(cur.getInt(cur.getColumnIndex("version")));
                i.setFfmpegConcatRequired(cur.getInt(cur.getColumnIndex("ffmpeg_concat_required")) == 1);
                i.setIdentifier(cur.getString(cur.getColumnIndex("identifier")));
                i.setFfmpegConcatRequiredAudio(cur.getInt(cur.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                i.setFfmpegConcatRequiredVideo(cur.getInt(cur.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                i.setAdditionalHeaders(cur.getString(cur.getColumnIndex("additional_headers")));
                i.setM3u8KeyReq(cur.getInt(cur.getColumnIndex("m3u8_key_req")) == 1);
                i.setInitialUrl(cur.getString(cur.getColumnIndex("initial_url")));
                i.setSecureUri(cur.getInt(cur.getColumnIndex("secure_uri")) == 1);
                i.setAdditionalFields(cur.getString(cur.getColumnIndex("additional_fields")));

                // Only the first matching check overrides the stored state, so the order of these
                // checks decides the result.
                if (i.isPending())
                    i.setStateCode(171);
                else if (i.isFfmpegConcatRequired(true, false))
                    i.setStateCode(145);
                else if (i.isProxy())
                    i.setStateCode(0);

                //Load thread infos and set length and progress
                List<ThreadInfo> tInfos = infoGroups.get(i.getTag());
                if (tInfos != null && !tInfos.isEmpty()) {
                    TreeMap<Integer, Float> threadProgress = new TreeMap<>();

                    boolean hasM3U8 = false;
                    int m3u8DownloadCount = 0;
                    int m3u8DownloadPercent = 0;
                    long finished = 0;
                    long length = 0;
                    for (ThreadInfo tInfo : tInfos) {
                        // This flag latches true at the first thread with a non-empty value. Once
                        // it is set, no more per-thread progress entries are recorded, and the map
                        // is used only if the flag stays false.
                        if (!hasM3U8 && !DbUtils.isEmpty(tInfo.getUri()))
                            hasM3U8 = true;

                        // These totals sum all threads of the tag, and the finished sum is set on
                        // the download.
                        finished += tInfo.getFinished();
                        length += tInfo.getSize();

                        // A thread whose length is 0 or less counts as 0 progress. A complete
                        // thread counts as 1f and adds 100 to the percent sum. A partial thread
                        // with 300 of 1000 finished gives p = 0.3 and adds 30.
                        if (tInfo.getSize() > 0) {
                            if (tInfo.getFinished() >= tInfo.getSize()) {
                                if (!hasM3U8)
                                    threadProgress.put(tInfo.getThreadId(), 1f);

                                m3u8DownloadCount += 1;
                                m3u8DownloadPercent += 100;
                            } else {
                                float p = (float) tInfo.getFinished() / tInfo.getSize();

                                // The int cast truncates after each addition, so 33.7 adds 33.
                                // Fractions are lost per thread, not once at the end.
                                m3u8DownloadPercent = (int) (m3u8DownloadPercent + p * 100f);

                                if (!hasM3U8)
                                    threadProgress.put(tInfo.getThreadId(), p);
                            }
                        } else {
                            if (!hasM3U8)
                                threadProgress.put(tInfo.getThreadId(), 0f);
                        }

                        if (!i.isM3u8Encrypted() && !DbUtils.isEmpty(tInfo.getM3u8Key()))
                            i.setM3u8Encrypted(true);

                        if (tInfo.getSplitFileType() > 0 && !i.isSplitType())
                            i.setSplitType(true);
                    }

                    i.setPartCount(tInfos.size());
                    if (i.getThreadCountUser() <= 0)
                        i.setPartCount(i.getThreadNum());

                    i.setFinished(finished);

                    i.setM3u8(hasM3U8);
                    if (hasM3U8) {
                        i.setPartCount(tInfos.size());
                        i.setM3u8PercentCompletion(m3u8DownloadCount);
                        i.setM3u8PercentCompletion(m3u8DownloadPercent);
                    } else
                        i.setThreadProgress(threadProgress);

                    // The completed state is forced only when a positive total is fully finished,
                    // and never for m3u8 groups.
                    if (length > 0 && finished >= length)
                        if (!i.isFfmpegConcatRequired(true, true))
                            if (!i.isPrepared()) {
                                if (!hasM3U8)
                                    i.setStateCode(105);
                            }

                    if (!hasM3U8 || i.getStateCode() == 105 || i.isPrepared() || i.isFfmpegConcatRequired(true, true))
                        i.setLength(length);
                    else {
                        if (i.isM3u8())
                            i.setLength(cur.getLong(cur.getColumnIndex("length")));
                    }
                } else if (i.getLinkType() != 1 && i.getSpecialType() <= 0)
                    i.setLength(cur.getLong(cur.getColumnIndex("length")));

                // Torrent rows overwrite the length, finished count, thread count and several
                // flags set above. This block must stay after the thread aggregation, or those
                // values would be replaced by the thread sums.
                boolean isTorrent = cur.getInt(cur.getColumnIndex("is_torrent")) == 1;
                if (isTorrent && DbUtils.isTorrentSupported()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.setNewTorrent(cur.getInt(cur.getColumnIndex("new_torrent")) == 1);
                        torrent.setHash(cur.getString(cur.getColumnIndex("info_hash")));

                        i.setLength(cur.getLong(cur.getColumnIndex("length")));

                        i.setFinished(cur.getLong(cur.getColumnIndex("torrent_finished")));
                        i.setThreadNum(1, true);

                        i.setRangeSupported(true);
                        i.setResumable(true);
                        i.setMaxRetries(0);
                        i.setRetry(true);
                        i.setType(8);

                        torrent.setSequential(cur.getInt(cur.getColumnIndex("is_sequential")) == 1);
                        torrent.setDownloadRate(0L);
                        torrent.setUploadRate(0L);
                        torrent.ۦۙ۫(0.0);
                        torrent.setPaused(false);

                        torrent.setSeeders(cur.getInt(cur.getColumnIndex("torrent_seeders")));
                        torrent.setLeechers(cur.getInt(cur.getColumnIndex("torrent_leechers")));

                        add_torrent_params params = null;
                        if (!DbUtils.isEmpty(torrent.ۦۗۜ())) {
                            StorageFile resumeFile = new StorageFile(torrent.ۦۗۜ());
                            byte[] bytes = resumeFile.readBytes();

                            if (bytes != null) {
                                error_code ec = new error_code();
                                // Resume data is optional. A non-zero error code discards it, so
                                // the trackers then come from the .torrent file, and the upload
                                // and time counters keep their zero defaults.
                                params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(bytes), ec);
                                if (ec.value() != 0)
                                    params = null;
                            }
                        }

                        Priority[] priorities = DbUtils.parsePriorities(cur.getString(cur.getColumnIndex("file_priorities")));
                        long[] fileProgress = DbUtils.parseFileProgress(cur.getString(cur.getColumnIndex("file_progress")));

                        // File and tracker details are filled only when the stored path names an
                        // existing file. Otherwise the torrent keeps no file or tracker arrays.
                        if (!DbUtils.isEmpty(torrent.ۦۗۘ()) && new File(torrent.ۦۗۘ()).exists()) {
                            TorrentInfo tf = new TorrentInfo(new File(torrent.ۦۗۘ()));

                            torrent.setComment(tf.comment());
                            // The value is widened to long before multiplying, so times past
                            // 2,147,483 seconds don't overflow int when converted to milliseconds.
                            torrent.setCreationDate((long) tf.creationDate() * 1000);
                            torrent.setPiecesTotal(tf.numPieces());
                            torrent.setPieceLength(tf.pieceLength());

                            TorrentFile[] torrentFiles = new TorrentFile[tf.numFiles()];

                            FileStorage fStorage = tf.files();
                            // If the progress or priority arrays are null or shorter than the file
                            // count, the missing indexes default to 0 bytes and Priority.NORMAL.
                            for (int j = 0; j < tf.numFiles(); j++) {
                                long download = 0;
                                if (fileProgress != null && j < fileProgress.length)
                                    download = fileProgress[j];

                                Priority priority = Priority.NORMAL;
                                if (priorities != null && j < priorities.length)
                                    priority = priorities[j];

                                torrentFiles[j] = new TorrentFile(j, fStorage.fileName(j), fStorage.filePath(j), download, fStorage.fileSize(j), priority);
                            }

                            Tracker[] trackers;
                            if (params != null) {
                                string_vector trVector = params.get_trackers();
                                int n = (int) trVector.size();

                                trackers = new Tracker[n];

                                for (int k = 0; k < n; k++)
                                    trackers[k] = new Tracker(trVector.get(k), 3, "");
                            } else {
                                ArrayList<AnnounceEntry> trackerEntries = tf.trackers();
                                int n = trackerEntries.size();
                                trackers = new Tracker[n];

                                for (int k = 0; k < n; k++)
                                    trackers[k] = new Tracker(trackerEntries.get(k).url(), 3, "");
                            }

                            torrent.ۦۙۡ(torrentFiles);
                            torrent.ۦۚۢ(trackers);
                        }

                        if (params != null) {
                            torrent.setTotalUploaded(params.getTotal_uploaded());
                            torrent.setActiveDuration(params.getActive_time());
                            torrent.setSeedingDuration(params.getSeeding_time());
                            torrent.setPiecesDone(params.getHave_pieces().count());
                        }

                        // Guarded so that a zero or negative total leaves the torrent progress
                        // unset instead of dividing by it.
                        if (i.getFinished() > 0) {
                            double progress = (double) torrent.getTotalUploaded() / i.getFinished();
                            torrent.ۦۚ۫(progress);
                        }

                        torrent.ۦۙۚ(DbUtils.parseTrackers(cur.getString(cur.getColumnIndex("new_trackers"))));

                        i.setTorrent(torrent);
                    } catch (Exception e) {
                        Log.e("ThreadInfoDao", DbUtils.firstNonEmpty(e.getMessage(), e.toString()));
                    }
                }

                i.setMoveFile(cur.getInt(cur.getColumnIndex("move_file")) == 1);

                // Only rows that pass the context check are returned.
                if (i.isStartable(c))
                    infos.add(i);
            }
        } catch (Exception ignored) {
        } finally {
            DbUtils.closeQuietly(cur);
            infoGroups.clear();
        }

        // Any exception in the outer block ends loading early. The downloads collected before it
        // are still returned.
        return infos;
    }

    public Map<String, Integer> getProtectedContentConsents() {
        Cursor c = null;
        try {
            c = getDatabase().rawQuery("select host, selected from protected_content_consent", null);
            final Map<String, Integer> hosts = new HashMap<>(c.getCount());

            while (c.moveToNext()) {
                String host = c.getString(c.getColumnIndex("host"));
                // Hosts are lower-cased, so rows differing only in case collapse and the last one
                // wins. A null host throws, and the whole map is then replaced by an empty one.
                hosts.put(host.toLowerCase(), c.getInt(c.getColumnIndex("selected")));
            }

            return hosts;
        } catch (Exception e) {
            //do-nothing
        } finally {
            DbUtils.closeQuietly(c);
        }

        return new HashMap<>(0);
    }

    public List<String> getRecentFolders() {
        List<String> list = new ArrayList<>();

        Cursor c = null;
        try {
            // At most 10 paths are returned, highest _id first.
            c = getDatabase().rawQuery("select path from recent_folders order by _id desc limit 0, 10", null);

            while (c.moveToNext())
                list.add(c.getString(c.getColumnIndex("path")));
        } catch (Exception e) {
            //do-nothing
        } finally {
            DbUtils.closeQuietly(c);
        }

        return list;
    }
    
    public List<SelectionItem> getWhitelistItems()
    {
        List<SelectionItem> siList;
        Cursor cursor = null;

        try
        {
            cursor = getDatabase().rawQuery("select _id, host, selected from host_whitelist order by _id asc", null);
            siList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext())
            {
                siList.add(new SelectionItem(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("host")),
                        cursor.getInt(cursor.getColumnIndex("selected"))));
            }
        }
        catch (Exception e)
        {
            // Any failure returns an empty list, even if some rows were already read.
            return new ArrayList<>(0);
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }

        return siList;
    }
    
    public List<SelectionItem> getSourceItems()
    {
        List<SelectionItem> siList = new ArrayList<>();
        Cursor cursor = null;

        try
        {
            cursor = getDatabase().rawQuery("select _id, host, selected from host_sources order by _id asc", null);

            while (cursor.moveToNext())
            {
                siList.add(new SelectionItem(
                        cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("host")),
                        cursor.getInt(cursor.getColumnIndex("selected"))));
            }
        }
        catch (Exception e)
        {
            // Unlike the whitelist, rows read before a failure are kept and returned.
            return siList;
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }

        return siList;
    }

    /**
     * Exceptions are not caught here and reach the caller. The cursor is still closed.
     */
    public List<a> getShortcutMenuItems()
    {
        Cursor cursor = null;

        try
        {
            cursor = getDatabase().rawQuery("select * from browser_shortcut_menu_strip order by _id", null);
            List<a> siList = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext())
            {
                a si = new a();
                si.ۦۖۧ(cursor.getInt(cursor.getColumnIndex("action_id")));
                si.ۦۖۜ(cursor.getString(cursor.getColumnIndex("label")));
                si.ۦۖۥ(cursor.getString(cursor.getColumnIndex("data")));
                // Only a stored value of exactly 1 counts as true. Any other number reads as
                // false.
                si.ۦۖۚ(cursor.getInt(cursor.getColumnIndex("data2")) == 1);
                si.ۦۖۤ(cursor.getInt(cursor.getColumnIndex("apply_icon_color")) == 1);
                siList.add(si);
            }

            return siList;
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }

    public String findAppMapping(Context context, String url, String domain)
    {
        String packageList = null;
        Cursor cursor = null;

        try
        {
            Set<String> domains;
            
            // A domain without a dot is looked up only as itself. A dotted one also gets the
            // variants DbUtils2 builds with the "*." prefix.
            if (domain.contains("."))
            {
                domains = DbUtils.wildcardVariants(domain, "*.");
            }
            else
            {
                domains = new HashSet<>(1);
            }
            
            domains.add(domain);
            
            // There is one placeholder per lookup key, so three keys give "in(?,?,?)". Only the
            // first matching row is used.
            cursor = getDatabase().rawQuery("select mapping from url_app_mapping_details where domain in(" +
                    TextUtils.join(",", Collections.nCopies(domains.size(), "?")) +
                    ") limit 1", domains.toArray(new String[0]));
            
            if (cursor.moveToNext())
            {
                packageList = cursor.getString(cursor.getColumnIndex("mapping"));
            }
        }
        catch (Throwable e)
        {
            // The cursor has to be closed here because a throw from the first block skips the
            // finally of the second block. The error is then rethrown to the caller.
            DbUtils.closeCursor(cursor);
            throw e;
        }

        // Look for an installed app whose intent filter handles the domain; failures here fall back to the stored mapping
        try
        {
            if (!TextUtils.isEmpty(url))
            {
                PackageManager pm = context.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
                IntentFilter filter;
                String host;
                
                for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER))
                {
                    filter = resolveInfo.filter;
                    
                    if (filter == null || resolveInfo.activityInfo == null)
                    {
                        continue;
                    }

                    for (int i = 0; i < filter.countDataAuthorities(); i++)
                    {
                        host = DbUtils2.normalizeHost(filter.getDataAuthority(i).getHost());
                        
                        // This matches an exact host, or a wildcard authority for the same domain.
                        // For example, domain "example.org" matches a filter host of
                        // "*.example.org". The first matching authority ends the whole search, so
                        // later activities are never looked at.
                        if (host.equals(domain) || host.startsWith("*." + domain))
                        {
                            ActivityInfo info = resolveInfo.activityInfo;
                            String packageName = info.packageName;
                            String className = info.name;

                            if (!TextUtils.isEmpty(className))
                            {
                                packageName += "/" + className;
                            }
                            
                            // With no stored mapping, or one equal to the handler found, the
                            // handler is returned alone and no duplicate is added.
                            if (TextUtils.isEmpty(packageList) || packageName.equals(packageList))
                            {
                                return packageName;
                            }
                            
                            // An installed handler that differs from the stored mapping is
                            // appended after it. For example, "pkg.one" plus
                            // "pkg.two/pkg.two.Main" gives "pkg.one,pkg.two/pkg.two.Main".
                            return packageList + "," + packageName;
                        }
                    }
                }
            }
        }
        catch (Throwable e)
        {
            
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }

        return packageList;
    }
    
    public Set<String> getWhitelistHosts()
    {
        Cursor cursor = null;
        
        try
        {
            cursor = getDatabase().rawQuery("select host from host_whitelist order by _id asc", null);
            // Duplicate hosts collapse into one entry. Any failure yields an empty set.
            Set<String> hosts = new HashSet<>(cursor.getCount());
            
            while (cursor.moveToNext())
            {
                hosts.add(cursor.getString(cursor.getColumnIndex("host")));
            }
            
            return hosts;
        }
        catch (Exception e)
        {
            return new HashSet<>(0);
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }
    
    
    /**
     * The given set is filled as a side effect with every tag read, so it must be non-null and
     * mutable. Query errors are not caught and reach the caller.
     */
    public Map<String, Set<String>> getTagsByPath(Set<String> tags)
    {
        Map<String, Set<String>> tagsByPath = new HashMap<>();
        Cursor cursor = null;
        
        try
        {
            // Rows in states 105 and 135 are left out of both the map and the tag set.
            cursor = getDatabase().rawQuery("select tag, path, name, info_hash from downloads where state not in(?, ?)",
                    new String[]{String.valueOf(105), String.valueOf(135)});
            
            while (cursor.moveToNext())
            {
                String path = cursor.getString(cursor.getColumnIndex("path"));
                Set<String> existingTags = tagsByPath.get(path);
                
                if (existingTags == null)
                {
                    existingTags = new HashSet<>();
                    tagsByPath.put(path, existingTags);
                }
                
                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                tags.add(tag);
                String infoHash = cursor.getString(cursor.getColumnIndex("info_hash"));
                
                // Rows with an info hash are keyed by a dot and the hash instead of tag and name.
                // For example, hash "AB12" is stored as ".AB12".
                if (TextUtils.isEmpty(infoHash))
                {
                    existingTags.add(tag);
                    existingTags.add(cursor.getString(cursor.getColumnIndex("name")));
                }
                else
                {
                    existingTags.add("." + infoHash);
                }
            }
            
            return tagsByPath;
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }

    public Set<String> getUpperTags()
    {
        Set<String> tags = new HashSet<>();
        Cursor cursor = null;
        
        try
        {
            cursor = getDatabase().rawQuery("select upper(tag) from downloads", null);
            
            while (cursor.moveToNext())
            {
                // The column is the unaliased expression upper(tag), so it is read by index. Tags
                // come back upper-cased for case-insensitive comparison.
                tags.add(cursor.getString(0));
            }
        }
        catch (Exception e)
        {
            
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
        
        return tags;
    }
    
    public List<String> getInjectionScriptIds()
    {
        Cursor cursor = null;

        try
        {
            cursor = getDatabase().rawQuery("select script_id from browser_download_button_injection", null);
            List<String> allowedSites = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext())
            {
                allowedSites.add(cursor.getString(cursor.getColumnIndex("script_id")));
            }

            return allowedSites;
        }
        catch (Throwable e)
        {
            return new ArrayList<>(0);
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }

    public Set<String> getUrlsAndReferers()
    {
        Cursor cursor = null;
        Set<String> locations = new HashSet<>();
        
        try
        {
            cursor = getDatabase().rawQuery("select uri, referer from downloads", null);
            
            while (cursor.moveToNext())
            {
                String uri = cursor.getString(cursor.getColumnIndex("uri"));
                locations.add(uri);
                String referer = cursor.getString(cursor.getColumnIndex("referer"));
                
                // A referer is kept only when DbUtils.isRelatedReferer accepts it for that uri.
                // The uri itself is always added.
                if (DbUtils.isRelatedReferer(uri, referer))
                {
                    locations.add(referer);
                }
            }
        }
        catch (Exception e)
        {
            
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
        
        return locations;
    }
    
    public List<HostsSource> getHostsFiles()
    {
        List<HostsSource> sources = new ArrayList<>();
        Cursor cursor = null;
        
        try
        {
            cursor = getDatabase().rawQuery("select _id, name, file_name, added from hosts_files order by added asc", null);
            
            while (cursor.moveToNext())
            {
                sources.add(new HostsSource(cursor.getInt(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("file_name")),
                        0L,
                        cursor.getLong(cursor.getColumnIndex("added"))));
            }
            
            // Online sources come first, the rest by rank
            Collections.sort(sources, new Comparator<HostsSource>()
            {
                @Override
                public int compare(HostsSource s1, HostsSource s2)
                {
                    if (s1.getSourceType() != HostsSource.SourceType.ONLINE || s2.getSourceType() != HostsSource.SourceType.ONLINE)
                    {
                        if (s1.getSourceType() == HostsSource.SourceType.ONLINE)
                        {
                            return -1;
                        }
                        if (s2.getSourceType() == HostsSource.SourceType.ONLINE)
                        {
                            return 1;
                        }
                    }
                    
                    // Two online sources are also ordered by rank, like two non-online ones.
                    return Double.compare(s1.getRank(), s2.getRank());
                }
            });
        }
        catch (Exception e)
        {
        
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
        
        return sources;
    }
    
    public List<FilterSource> getEnabledFilterSources(AtomicBoolean isIncomplete)
    {
        Cursor cursor = null;
        
        try
        {
            cursor = getWritableDatabase().rawQuery("select * from adblocker_filter_source_details where enabled = 1 order by order_id", null);
            // The list follows order_id, since the query sorts by it.
            List<FilterSource> sources = new ArrayList<>(cursor.getCount());
            FilterSource source;
            String content;
            
            while (cursor.moveToNext())
            {
                source = new FilterSource(
                        cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getInt(cursor.getColumnIndex("order_id")));
                source.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")) == 1);
                source.setName(cursor.getString(cursor.getColumnIndex("name")));
                source.setSourceType(cursor.getInt(cursor.getColumnIndex("source_type")));
                source.setSourceUrl(cursor.getString(cursor.getColumnIndex("source_url")));
                source.setSourceSize(cursor.getLong(cursor.getColumnIndex("source_size")));
                source.setSourceLastModified(cursor.getLong(cursor.getColumnIndex("source_last_modified")));
                source.setLocalPath(cursor.getString(cursor.getColumnIndex("local_path")));
                source.setLocalSize(cursor.getLong(cursor.getColumnIndex("local_size")));
                source.setLocalLastUpdated(cursor.getLong(cursor.getColumnIndex("local_last_updated")));
                source.setTotalFilterCount(cursor.getInt(cursor.getColumnIndex("total_filter_count")));
                source.setLastStatusText(cursor.getString(cursor.getColumnIndex("last_status_text")));
                // The content key comes from the normalized content. The raw content is read again
                // below for the emptiness and file checks.
                source.setContentKey(DbUtils.normalizeContent(source.getContent(true)));
                content = source.getContent(true);
                
                if (TextUtils.isEmpty(content))
                {
                    // One enabled source with empty content makes the whole result empty and
                    // raises the flag. Callers must check the flag, because an empty list is also
                    // returned when no source is enabled.
                    isIncomplete.set(true);
                    return new ArrayList<>(0);
                }
                else
                {
                    StorageFile file = new StorageFile(content);
                    
                    // Sources whose file already holds data are left out
                    if (file.isPlaceholder() && file.getSize(false) > 0)
                    {
                        continue;
                    }
                }
                
                sources.add(source);
            }
            
            return sources;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            isIncomplete.set(true);
            return new ArrayList<>(0);
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }

    public Map<String, String> getContentPaths()
    {
        Cursor cursor = null;
        Map<String, String> pathMap = new HashMap<>();

        try
        {
            // lower(path) makes the "content" prefix match regardless of case. If a tag repeats,
            // the later row replaces the earlier one.
            cursor = getDatabase().rawQuery("select tag, path from downloads where lower(path) like 'content%'", null);

            while (cursor.moveToNext())
            {
                pathMap.put(cursor.getString(cursor.getColumnIndex("tag")),
                        cursor.getString(cursor.getColumnIndex("path")));
            }
        }
        catch (Exception e)
        {
            
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }

        return pathMap;
    }
    
    public void insertThread(ThreadInfo threadInfo, DownloadInfo info)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            
            // The tag is stored upper-cased, matching the upper(tag) = ? lookups used elsewhere in
            // this class.
            db.execSQL("insert into threads" +
                    "(id, tag, start, end, finished, length, uri, uri_resoluted, position, " +
                    "m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) " +
                    "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{
                            threadInfo.getThreadId(),
                            threadInfo.getKey().toUpperCase(),
                            threadInfo.getStart(),
                            threadInfo.getEnd(),
                            threadInfo.getFinished(),
                            threadInfo.getSize(),
                            threadInfo.getUri(),
                            threadInfo.getUriResoluted(),
                            threadInfo.getPosition(),
                            threadInfo.getM3u8Key(),
                            threadInfo.getM3u8Iv(),
                            threadInfo.getSplitFileType(),
                            threadInfo.hasByteRange() ? 1 : 0,
                            threadInfo.getContentEncoding(),
                            threadInfo.getM3u8ThreadType(),
                            threadInfo.getM3u8RawUrl()});
            
            // active_time is written only when the value is positive. Any failure in either
            // statement is ignored, and the caller gets no result.
            if (info != null && info.getFinished() > 0)
            {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?",
                        new Object[]{info.getFinished(), info.getTag().toUpperCase()});
            }
        }
        catch (Exception e)
        {
            
        }
    }

    public boolean hasThread(String tag)
    {
        Cursor cursor = null;

        try
        {
            // Only threads with a non-empty uri count as present. The match ignores case. A null
            // tag throws before the query runs.
            cursor = getDatabase().rawQuery("select * from threads where upper(tag) = ? and length(uri) > 0 limit 1",
                    new String[]{tag.toUpperCase()});

            return (cursor.getCount() > 0);
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }

    public boolean hasInfoHash(String infoHash)
    {
        Cursor cursor = null;

        try
        {
            // A blank hash returns false before any query is made.
            if (DbUtils.isBlank(infoHash))
            {
                return false;
            }
            
            cursor = getDatabase().rawQuery("select info_hash from downloads where upper(info_hash) = ? limit 1",
                    new String[]{infoHash.toUpperCase()});
            
            return (cursor.getCount() > 0);
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            DbUtils.closeCursor(cursor);
        }
    }

	public void insertDownloads(List<DownloadInfo> downloads, boolean reloadIds, Cancelable cancelable) {
		final SQLiteDatabase db = getDatabase();
		int position = 0;
		// Tracks whether unflushed rows remain, as explained where the final flush happens. An
		// empty list leaves it null, so nothing is executed.
		Boolean inTrans = null;
		StringBuilder query = new StringBuilder();
		List<String> tags = new ArrayList<>(downloads.size());
		// The select values are matched to this column list by position, so every append in the
		// loop must keep the same order as the list. The insert-select-union form writes many rows
		// per statement.
		query.append("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, "
				+ "speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, "
				+ "use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, "
				+ "cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, "
				+ "m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, "
				+ "ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields, is_torrent, is_sequential, "
				+ "file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, new_torrent, info_hash) select ");
		for (DownloadInfo downloadInfo : downloads) {
			// Cancelling returns at once: batches already flushed stay inserted, pending rows are
			// dropped and ids are not reloaded.
			if (cancelable.isCancelled()) {
				return;
			}
			// Tags are collected only when ids are wanted, so the rows can be matched back to
			// their generated _id after the insert.
			if (reloadIds) {
				tags.add(downloadInfo.getTag());
			}
			Torrent torrent = downloadInfo.getTorrent();
			appendText(query, "tag", downloadInfo.getTag());
			appendText(query, "uri", downloadInfo.getUrl());
			appendText(query, "path", downloadInfo.getFolder());
			appendText(query, "name", downloadInfo.getFileName());
			appendNumber(query, "threadnum", downloadInfo.getThreadNum());
			appendNumber(query, "state", downloadInfo.getStateCode(true));
			appendText(query, "user", downloadInfo.getUserName());
			appendText(query, "pass", DbUtils.encode(downloadInfo.getPassword()));
			appendNumber(query, "type", downloadInfo.getType());
			appendNumber(query, "resume", downloadInfo.resumeState().getCode());
			appendNumber(query, "addedon", downloadInfo.addedOnTime());
			appendNumber(query, "completedon", downloadInfo.completedOnTime());
			appendFlag(query, "scheduled", downloadInfo.isScheduled());
			appendNumber(query, "speedlimit", downloadInfo.getSpeedLimit());
			appendFlag(query, "wifionly", downloadInfo.isWifiOnly());
			appendFlag(query, "proxy", downloadInfo.isProxy());
			appendFlag(query, "retry", downloadInfo.isRetry());
			appendFlag(query, "advance_download_method", downloadInfo.isAdvanceDownloadMethod());
			appendNumber(query, "link_type", downloadInfo.getLinkType());
			appendNumber(query, "special_type", downloadInfo.getSpecialType());
			appendFlag(query, "conversion_needed", downloadInfo.isConversionNeeded());
			appendValue(query, "runtime", downloadInfo.getRuntime());
			appendFlag(query, "use_uuid4_parts", downloadInfo.useUuid4Parts());
			appendText(query, "useragent", downloadInfo.getUserAgent());
			// Always stored as 0 here, whatever the download holds.
			appendNumber(query, "usesaf", 0L);
			appendText(query, "referer", downloadInfo.getReferer());
			appendText(query, "contenttype", downloadInfo.getContentType());
			appendNumber(query, "maxretries", downloadInfo.getMaxRetries());
			appendNumber(query, "length", downloadInfo.getLength());
			appendFlag(query, "hidden", downloadInfo.isHidden());
			appendNumber(query, "m3u8threadnum", downloadInfo.getM3u8ThreadNum());
			appendNumber(query, "ordernum", downloadInfo.getOrderNum());
			appendNumber(query, "use_referer", downloadInfo.getUseReferer());
			appendText(query, "referer_orig", downloadInfo.getRefererOrig());
			appendFlag(query, "use_db_resume", downloadInfo.useDbResume());
			appendText(query, "cookies", downloadInfo.getCookies());
			appendNumber(query, "thread_count_user", downloadInfo.getThreadCountUser());
			appendText(query, "original_name", downloadInfo.getOriginalName());
			appendText(query, "content_encoding", downloadInfo.getContentEncoding());
			appendFlag(query, "move_file", downloadInfo.isMoveFile());
			appendNumber(query, "active_time", downloadInfo.getActiveTime());
			appendText(query, "audio_uri", downloadInfo.getAudioUri());
			appendFlag(query, "is_m3u8", downloadInfo.isM3u8());
			appendFlag(query, "is_m3u8_encrypted", downloadInfo.isM3u8Encrypted());
			appendFlag(query, "is_split_type", downloadInfo.isSplitType());
			appendNumber(query, "part_count", downloadInfo.getPartCount());
			appendNumber(query, "m3u8_percent_completeion", downloadInfo.getM3u8PercentCompletion());
			appendNumber(query, "version", downloadInfo.getVersion());
			appendNumber(query, "torrent_finished", downloadInfo.getFinished());
			appendText(query, "thread_percents", downloadInfo.getThreadPercents());
			appendFlag(query, "ffmpeg_concat_required", downloadInfo.isFfmpegConcatRequired());
			appendText(query, "identifier", downloadInfo.getIdentifier());
			appendFlag(query, "ffmpeg_concat_required_audio", downloadInfo.isFfmpegConcatRequiredAudio());
			appendFlag(query, "ffmpeg_concat_required_video", downloadInfo.isFfmpegConcatRequiredVideo());
			appendText(query, "additional_headers", downloadInfo.getAdditionalHeaders());
			appendFlag(query, "m3u8_key_req", downloadInfo.isM3u8KeyReq());
			appendText(query, "initial_url", downloadInfo.getInitialUrl());
			appendFlag(query, "secure_uri", downloadInfo.isSecureUri());
			appendText(query, "additional_fields", downloadInfo.getAdditionalFields());
			// Without a torrent, the torrent columns get false, null or 0 instead.
			appendFlag(query, "is_torrent", torrent != null);
			appendFlag(query, "is_sequential", torrent != null && torrent.isSequential());
			appendText(query, "file_priorities", torrent != null ? torrent.getPrioritiesString() : null);
			appendText(query, "file_progress", torrent != null ? torrent.getSizesString() : null);
			appendText(query, "new_trackers", torrent != null ? torrent.getUrlsString() : null);
			appendNumber(query, "torrent_down_limit", downloadInfo.getSpeedLimit());
			appendNumber(query, "torrent_up_limit", downloadInfo.getTorrentUpLimit());
			appendNumber(query, "torrent_seeders", torrent != null ? torrent.getSeeders() : 0L);
			appendNumber(query, "torrent_leechers", torrent != null ? torrent.getLeechers() : 0L);
			appendFlag(query, "new_torrent", torrent != null && torrent.isNewTorrent());
			appendBlob(query, "info_hash", torrent != null ? torrent.ۦۗۡ() : null, false);
			query.append(" union all select ");
			// The 451st row appended since the last flush triggers a flush, so each statement
			// carries at most 451 rows. Shorter statements could be flushed sooner; longer ones
			// could exceed SQLite's statement limits.
			if (++position > 450) {
				position = 0;
				inTrans = true;
				// 18 is the length of " union all select ", the trailing separator left after the
				// last row appended.
				String newQuery = query.substring(0, query.length() - 18/* union all select */);
				db.execSQL(newQuery);
				query.setLength(0);
				query.append("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, "
						+ "speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, "
						+ "use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, "
						+ "cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, "
						+ "m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, "
						+ "ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields, is_torrent, is_sequential, "
						+ "file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, new_torrent, info_hash) select ");
			} else {
				inTrans = false;
			}
		}
		// inTrans is null when nothing was appended, true when the last row ended in a flush (only
		// the header is left), and false when rows are still pending. Only the last case needs a
		// final statement.
		if (inTrans != null && !inTrans) {
			String newQuery = query.substring(0, query.length() - 18/* union all select */);
			db.execSQL(newQuery);
		}
		query.setLength(0);
		if (reloadIds && tags.size() > 0) {
			Cursor c = null;
			try {
				for (String tag : tags) {
					if (query.length() == 0) {
						query.append("select tag, _id from downloads where tag in('");
					} else {
						query.append("','");
					}
					// Single quotes are doubled so each tag stays one SQL string literal inside
					// the in(...) list.
					query.append(tag.replace("'", "''"));
				}
				tags.clear();
				query.append("')");
				c = db.rawQuery(query.toString(), null);
				query.setLength(0);
				if (c.getCount() > 0) {
					// Maps tag to _id. If several rows share a tag, the one read last wins.
					Map<String, Integer> r = new HashMap<>(c.getCount());
					while (c.moveToNext()) {
						r.put(c.getString(0), c.getInt(1));
					}
					for (DownloadInfo downloadInfo : downloads) {
						Integer id = r.get(downloadInfo.getTag());
						// Downloads whose tag was not found keep their current id.
						if (id != null) {
							downloadInfo.setId(id);
						}
					}
					r.clear();
				}
			} finally {
				DbUtils.closeQuietly(c);
			}
		}
	}

	/**
	 * Uses the same batching as insertDownloads: rows go in through insert-select-union statements
	 * of at most 451 rows, and a cancel keeps any batches already written. The id column is
	 * written from each ThreadInfo, so the table does not assign it.
	 */
	public void insertThreads(List<ThreadInfo> threads, Cancelable cancelable) {
		final SQLiteDatabase db = getDatabase();
		int position = 0;
		Boolean inTrans = null;
		StringBuilder query = new StringBuilder();
		// The values appended below must stay in this column order.
		query.append("insert into threads(id, tag, start, end, finished, length, uri, "
				+ "uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) select ");
		for (ThreadInfo threadInfo : threads) {
			if (cancelable.isCancelled()) {
				return;
			}
			appendNumber(query, "id", threadInfo.getThreadId());
			appendText(query, "tag", threadInfo.getKey());
			appendNumber(query, "start", threadInfo.getStart());
			appendNumber(query, "end", threadInfo.getEnd());
			appendNumber(query, "finished", threadInfo.getFinished());
			appendNumber(query, "length", threadInfo.getSize());
			appendText(query, "uri", threadInfo.getUri());
			appendText(query, "uri_resoluted", threadInfo.getUriResoluted());
			appendNumber(query, "position", threadInfo.getPosition());
			appendText(query, "m3u8key", threadInfo.getM3u8Key());
			appendText(query, "m3u8iv", threadInfo.getM3u8Iv());
			appendNumber(query, "split_file_type", threadInfo.getSplitFileType());
			appendFlag(query, "has_byte_range", threadInfo.hasByteRange());
			appendText(query, "content_encoding", threadInfo.getContentEncoding());
			appendNumber(query, "m3u8_thread_type", threadInfo.getM3u8ThreadType());
			appendBlob(query, "m3u8_raw_url", threadInfo.getM3u8RawUrl(), false);
			query.append(" union all select ");
			if (++position > 450) {
				position = 0;
				inTrans = true;
				String newQuery = query.substring(0, query.length() - 18/* union all select */);
				db.execSQL(newQuery);
				query.setLength(0);
				query.append("insert into threads(id, tag, start, end, finished, length, uri, "
						+ "uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) select ");
			} else {
				inTrans = false;
			}
		}
		// A final statement runs only when rows remain after the last 451-row flush.
		if (inTrans != null && !inTrans) {
			String newQuery = query.substring(0, query.length() - 18/* union all select */);
			db.execSQL(newQuery);
		}
	}

	public boolean insertDownload(DownloadInfo downloadInfo, final boolean reloadId) {
		return insertOrUpdate(downloadInfo, reloadId, true);
	}

    // Writes a new download row. An existing row is left alone when supportsUpsert is set,
    // otherwise it is updated. After a new insert, a broadcast can be sent.
    public boolean insertDownload(DownloadInfo downloadInfo, boolean supportsUpsert, boolean sendBroadcast) {
        try {
            if (supportsUpsert) {
                if (this.existsInDb(downloadInfo.getTag())) {
                    return true;
                }
                SQLiteDatabase db = this.database();
                // The torrent column set is used only when isTorrent() is true and
                // DbUtils2.isTorrentSupported() holds. Otherwise the row gets the plain column set
                // with no info_hash, so hasDuplicateHash cannot match it.
                if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
                    Torrent torrent = downloadInfo.getTorrent();
                    // Torrent rows bind 54 values by position. Column names, ? marks and array
                    // entries must keep the same order and count, or values land in the wrong
                    // columns. The tag is stored upper-cased, which the upper(tag) lookups below
                    // rely on. Booleans go in as 1 or 0, is_torrent is always 1, usesaf is always
                    // 0, and pass goes through DbUtils.encodeValue first.
                    db.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, is_torrent, is_sequential, file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, torrent_finished, new_torrent, info_hash, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, version) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.getTag().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), Integer.valueOf(downloadInfo.getThreadNum()), Integer.valueOf(downloadInfo.getStateCode(true)), downloadInfo.getUserName(), DbUtils.encodeValue(downloadInfo.getPassword()), Integer.valueOf(downloadInfo.getType()), Integer.valueOf(downloadInfo.resumeState().getCode()), Long.valueOf(downloadInfo.addedOnTime()), Long.valueOf(downloadInfo.completedOnTime()), Integer.valueOf(downloadInfo.isScheduled() ? 1 : 0), Integer.valueOf(downloadInfo.getSpeedLimit()), Integer.valueOf(downloadInfo.isWifiOnly() ? 1 : 0), Integer.valueOf(downloadInfo.isProxy() ? 1 : 0), Integer.valueOf(downloadInfo.isRetry() ? 1 : 0), Integer.valueOf(downloadInfo.isAdvanceDownloadMethod() ? 1 : 0), Integer.valueOf(downloadInfo.getLinkType()), Integer.valueOf(downloadInfo.getSpecialType()), Integer.valueOf(downloadInfo.isConversionNeeded() ? 1 : 0), Double.valueOf(downloadInfo.getRuntime()), Integer.valueOf(downloadInfo.useUuid4Parts() ? 1 : 0), downloadInfo.getUserAgent(), Integer.valueOf(0), downloadInfo.getReferer(), downloadInfo.getContentType(), Integer.valueOf(downloadInfo.getMaxRetries()), Long.valueOf(downloadInfo.getLength()), Integer.valueOf(downloadInfo.isHidden() ? 1 : 0), Integer.valueOf(downloadInfo.getM3u8ThreadNum()), Integer.valueOf(downloadInfo.getOrderNum()), Integer.valueOf(1), Integer.valueOf(torrent.isSequential() ? 1 : 0), torrent.getPrioritiesString(), torrent.getSizesString(), torrent.getUrlsString(), Integer.valueOf(downloadInfo.getSpeedLimit()), Integer.valueOf(downloadInfo.getTorrentUpLimit()), Long.valueOf(torrent.getSeeders()), Long.valueOf(torrent.getLeechers()), Long.valueOf(downloadInfo.getFinished()), Integer.valueOf(torrent.isNewTorrent() ? 1 : 0), torrent.ۦۗۡ(), Integer.valueOf(downloadInfo.getUseReferer()), downloadInfo.getRefererOrig(), Integer.valueOf(downloadInfo.useDbResume() ? 1 : 0), downloadInfo.getCookies(), Integer.valueOf(downloadInfo.getThreadCountUser()), downloadInfo.getOriginalName(), downloadInfo.getContentEncoding(), Integer.valueOf(downloadInfo.isMoveFile() ? 1 : 0), Long.valueOf(downloadInfo.getActiveTime()), Integer.valueOf(downloadInfo.getVersion())});
                } else {
                    // Non-torrent rows bind 59 values by position. The same ordering rule applies,
                    // and this column set has the m3u8, ffmpeg and header columns but no
                    // info_hash.
                    db.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.getTag().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), Integer.valueOf(downloadInfo.getThreadNum()), Integer.valueOf(downloadInfo.getStateCode(true)), downloadInfo.getUserName(), DbUtils.encodeValue(downloadInfo.getPassword()), Integer.valueOf(downloadInfo.getType()), Integer.valueOf(downloadInfo.resumeState().getCode()), Long.valueOf(downloadInfo.addedOnTime()), Long.valueOf(downloadInfo.completedOnTime()), Integer.valueOf(downloadInfo.isScheduled() ? 1 : 0), Integer.valueOf(downloadInfo.getSpeedLimit()), Integer.valueOf(downloadInfo.isWifiOnly() ? 1 : 0), Integer.valueOf(downloadInfo.isProxy() ? 1 : 0), Integer.valueOf(downloadInfo.isRetry() ? 1 : 0), Integer.valueOf(downloadInfo.isAdvanceDownloadMethod() ? 1 : 0), Integer.valueOf(downloadInfo.getLinkType()), Integer.valueOf(downloadInfo.getSpecialType()), Integer.valueOf(downloadInfo.isConversionNeeded() ? 1 : 0), Double.valueOf(downloadInfo.getRuntime()), Integer.valueOf(downloadInfo.useUuid4Parts() ? 1 : 0), downloadInfo.getUserAgent(), Integer.valueOf(0), downloadInfo.getReferer(), downloadInfo.getContentType(), Integer.valueOf(downloadInfo.getMaxRetries()), Long.valueOf(downloadInfo.getLength()), Integer.valueOf(downloadInfo.isHidden() ? 1 : 0), Integer.valueOf(downloadInfo.getM3u8ThreadNum()), Integer.valueOf(downloadInfo.getOrderNum()), Integer.valueOf(downloadInfo.getUseReferer()), downloadInfo.getRefererOrig(), Integer.valueOf(downloadInfo.useDbResume() ? 1 : 0), downloadInfo.getCookies(), Integer.valueOf(downloadInfo.getThreadCountUser()), downloadInfo.getOriginalName(), downloadInfo.getContentEncoding(), Integer.valueOf(downloadInfo.isMoveFile() ? 1 : 0), Long.valueOf(downloadInfo.getActiveTime()), downloadInfo.getAudioUri(), Integer.valueOf(downloadInfo.isM3u8() ? 1 : 0), Integer.valueOf(downloadInfo.isM3u8Encrypted() ? 1 : 0), Integer.valueOf(downloadInfo.isSplitType() ? 1 : 0), Integer.valueOf(downloadInfo.getPartCount()), Integer.valueOf(downloadInfo.getM3u8PercentCompletion()), Integer.valueOf(downloadInfo.getVersion()), Long.valueOf(downloadInfo.getFinished()), downloadInfo.getThreadPercents(), Integer.valueOf(downloadInfo.isFfmpegConcatRequired() ? 1 : 0), downloadInfo.getIdentifier(), Integer.valueOf(downloadInfo.isFfmpegConcatRequiredAudio() ? 1 : 0), Integer.valueOf(downloadInfo.isFfmpegConcatRequiredVideo() ? 1 : 0), downloadInfo.getAdditionalHeaders(), Integer.valueOf(downloadInfo.isM3u8KeyReq() ? 1 : 0), downloadInfo.getInitialUrl(), Integer.valueOf(downloadInfo.isSecureUri() ? 1 : 0), downloadInfo.getAdditionalFields()});
                }
                // Reached only when the insert returned without throwing. The threads built for
                // this tag are handed to the download through setThreads.
                downloadInfo.setThreads(this.buildThreads(downloadInfo.getTag()));
                // Only a fresh insert sends this broadcast. Rows that already exist never do.
                if (sendBroadcast) {
                    try {
                        // A failed broadcast is swallowed because the row is already stored and
                        // the call still counts as a success.
                        DbUtils2.appContext().sendBroadcast(new Intent("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED"));
                    } catch (Throwable throwable) {
                    }
                }
                return true;
            }
            if (this.existsInDb(downloadInfo.getTag())) {
                // An existing row is only updated here, with no thread rebuild and no broadcast.
                this.updateDownload(downloadInfo);
                return true;
            }
            final SQLiteDatabase db2 = this.database();
            // Same torrent test as in the branch above.
            if (downloadInfo.isTorrent() && DbUtils2.isTorrentSupported()) {
                final Torrent torrent2 = downloadInfo.getTorrent();
                // Same column list and binding as the torrent insert in the branch above, so
                // change both copies together.
                db2.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, is_torrent, is_sequential, file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, torrent_finished, new_torrent, info_hash, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, version) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.getTag().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), Integer.valueOf(downloadInfo.getThreadNum()), Integer.valueOf(downloadInfo.getStateCode(true)), downloadInfo.getUserName(), DbUtils.encodeValue(downloadInfo.getPassword()), Integer.valueOf(downloadInfo.getType()), Integer.valueOf(downloadInfo.resumeState().getCode()), Long.valueOf(downloadInfo.addedOnTime()), Long.valueOf(downloadInfo.completedOnTime()), Integer.valueOf(downloadInfo.isScheduled() ? 1 : 0), Integer.valueOf(downloadInfo.getSpeedLimit()), Integer.valueOf(downloadInfo.isWifiOnly() ? 1 : 0), Integer.valueOf(downloadInfo.isProxy() ? 1 : 0), Integer.valueOf(downloadInfo.isRetry() ? 1 : 0), Integer.valueOf(downloadInfo.isAdvanceDownloadMethod() ? 1 : 0), Integer.valueOf(downloadInfo.getLinkType()), Integer.valueOf(downloadInfo.getSpecialType()), Integer.valueOf(downloadInfo.isConversionNeeded() ? 1 : 0), Double.valueOf(downloadInfo.getRuntime()), Integer.valueOf(downloadInfo.useUuid4Parts() ? 1 : 0), downloadInfo.getUserAgent(), Integer.valueOf(0), downloadInfo.getReferer(), downloadInfo.getContentType(), Integer.valueOf(downloadInfo.getMaxRetries()), Long.valueOf(downloadInfo.getLength()), Integer.valueOf(downloadInfo.isHidden() ? 1 : 0), Integer.valueOf(downloadInfo.getM3u8ThreadNum()), Integer.valueOf(downloadInfo.getOrderNum()), Integer.valueOf(1), Integer.valueOf(torrent2.isSequential() ? 1 : 0), torrent2.getPrioritiesString(), torrent2.getSizesString(), torrent2.getUrlsString(), Integer.valueOf(downloadInfo.getSpeedLimit()), Integer.valueOf(downloadInfo.getTorrentUpLimit()), Long.valueOf(torrent2.getSeeders()), Long.valueOf(torrent2.getLeechers()), Long.valueOf(downloadInfo.getFinished()), Integer.valueOf(torrent2.isNewTorrent() ? 1 : 0), torrent2.ۦۗۡ(), Integer.valueOf(downloadInfo.getUseReferer()), downloadInfo.getRefererOrig(), Integer.valueOf(downloadInfo.useDbResume() ? 1 : 0), downloadInfo.getCookies(), Integer.valueOf(downloadInfo.getThreadCountUser()), downloadInfo.getOriginalName(), downloadInfo.getContentEncoding(), Integer.valueOf(downloadInfo.isMoveFile() ? 1 : 0), Long.valueOf(downloadInfo.getActiveTime()), Integer.valueOf(downloadInfo.getVersion())});
            } else {
                // Same column list and binding as the non-torrent insert in the branch above, so
                // change both copies together.
                db2.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.getTag().toUpperCase(), downloadInfo.getUrl(), downloadInfo.getFolder(), downloadInfo.getFileName(), Integer.valueOf(downloadInfo.getThreadNum()), Integer.valueOf(downloadInfo.getStateCode(true)), downloadInfo.getUserName(), DbUtils.encodeValue(downloadInfo.getPassword()), Integer.valueOf(downloadInfo.getType()), Integer.valueOf(downloadInfo.resumeState().getCode()), Long.valueOf(downloadInfo.addedOnTime()), Long.valueOf(downloadInfo.completedOnTime()), Integer.valueOf(downloadInfo.isScheduled() ? 1 : 0), Integer.valueOf(downloadInfo.getSpeedLimit()), Integer.valueOf(downloadInfo.isWifiOnly() ? 1 : 0), Integer.valueOf(downloadInfo.isProxy() ? 1 : 0), Integer.valueOf(downloadInfo.isRetry() ? 1 : 0), Integer.valueOf(downloadInfo.isAdvanceDownloadMethod() ? 1 : 0), Integer.valueOf(downloadInfo.getLinkType()), Integer.valueOf(downloadInfo.getSpecialType()), Integer.valueOf(downloadInfo.isConversionNeeded() ? 1 : 0), Double.valueOf(downloadInfo.getRuntime()), Integer.valueOf(downloadInfo.useUuid4Parts() ? 1 : 0), downloadInfo.getUserAgent(), Integer.valueOf(0), downloadInfo.getReferer(), downloadInfo.getContentType(), Integer.valueOf(downloadInfo.getMaxRetries()), Long.valueOf(downloadInfo.getLength()), Integer.valueOf(downloadInfo.isHidden() ? 1 : 0), Integer.valueOf(downloadInfo.getM3u8ThreadNum()), Integer.valueOf(downloadInfo.getOrderNum()), Integer.valueOf(downloadInfo.getUseReferer()), downloadInfo.getRefererOrig(), Integer.valueOf(downloadInfo.useDbResume() ? 1 : 0), downloadInfo.getCookies(), Integer.valueOf(downloadInfo.getThreadCountUser()), downloadInfo.getOriginalName(), downloadInfo.getContentEncoding(), Integer.valueOf(downloadInfo.isMoveFile() ? 1 : 0), Long.valueOf(downloadInfo.getActiveTime()), downloadInfo.getAudioUri(), Integer.valueOf(downloadInfo.isM3u8() ? 1 : 0), Integer.valueOf(downloadInfo.isM3u8Encrypted() ? 1 : 0), Integer.valueOf(downloadInfo.isSplitType() ? 1 : 0), Integer.valueOf(downloadInfo.getPartCount()), Integer.valueOf(downloadInfo.getM3u8PercentCompletion()), Integer.valueOf(downloadInfo.getVersion()), Long.valueOf(downloadInfo.getFinished()), downloadInfo.getThreadPercents(), Integer.valueOf(downloadInfo.isFfmpegConcatRequired() ? 1 : 0), downloadInfo.getIdentifier(), Integer.valueOf(downloadInfo.isFfmpegConcatRequiredAudio() ? 1 : 0), Integer.valueOf(downloadInfo.isFfmpegConcatRequiredVideo() ? 1 : 0), downloadInfo.getAdditionalHeaders(), Integer.valueOf(downloadInfo.isM3u8KeyReq() ? 1 : 0), downloadInfo.getInitialUrl(), Integer.valueOf(downloadInfo.isSecureUri() ? 1 : 0), downloadInfo.getAdditionalFields()});
            }
            downloadInfo.setThreads(this.buildThreads(downloadInfo.getTag()));
            if (!sendBroadcast) {
                return true;
            }
            try {
                // Same broadcast as above. Both paths return true whether or not it could be sent.
                DbUtils2.appContext().sendBroadcast(new Intent("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED"));
                return true;
            } catch (Throwable ignored) {
                return true;
            }
        } catch (Exception ignored) {
            // Any exception from the existence check, the insert, buildThreads, setThreads or
            // updateDownload ends here, so false can be returned even after the row was written.
            return false;
        }
    }
    public Map<String, WebsiteLimit> getWebsiteLimits() {
        Map<String, WebsiteLimit> result = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = this.readableDatabase().rawQuery("select _id, domain, download_limit, download_link, referer_link from website_download_limit", null);
            while (cursor.moveToNext()) {
                // The domain is lower-cased, and only a stored value of exactly 1 counts as true
                // for download_link and referer_link. A null domain throws, and the map then holds
                // only the rows read before it.
                WebsiteLimit limit = new WebsiteLimit(cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(), cursor.getInt(cursor.getColumnIndex("download_limit")), cursor.getInt(cursor.getColumnIndex("download_link")) == 1, cursor.getInt(cursor.getColumnIndex("referer_link")) == 1);
                // Domains that differ only in case share one key, so the later row replaces the
                // earlier one.
                result.put(cursor.getString(cursor.getColumnIndex("domain")).toLowerCase(), limit);
            }
        } catch (Exception e) {
        } finally {
            DbUtils.closeCursor(cursor);
        }
        // Errors are swallowed, so an empty map can mean either no rows or a failed query.
        return result;
    }
    public long getSiteSettingId(String domain) {
        if (DbUtils.isBlank(domain)) {
            // -1 stands for both a blank domain and no matching row.
            return -1L;
        }
        Cursor cursor = null;
        try {
            // The domain is compared exactly and is case-sensitive, unlike the upper(tag) lookups.
            // Query errors are not caught and reach the caller.
            cursor = this.readableDatabase().rawQuery("select _id from site_settings where domain = ? limit 1", new String[]{domain});
            if (!cursor.moveToNext()) {
                return -1L;
            }
            return cursor.getLong(0);
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }
    public boolean hasDuplicateHash(String infoHash, String tag) {
        if (DbUtils.isBlank(infoHash)) {
            return false;
        }
        Cursor cursor = null;
        try {
            // Rows with the same tag are excluded, so a download is never counted as a duplicate
            // of itself. A null tag throws inside the try and ends as false.
            cursor = this.readableDatabase().rawQuery("select info_hash from downloads where upper(info_hash) = ? and upper(tag) <> ? limit 1", new String[]{infoHash.toUpperCase(), tag.toUpperCase()});
            return cursor.getCount() > 0;
        } catch (Exception e) {
        } finally {
            DbUtils.closeCursor(cursor);
        }
        // Reached only after an exception, so a failed query reads as "no duplicate".
        return false;
    }
    public boolean hasM3u8Key(String tag) {
        SQLiteDatabase db = this.readableDatabase();
        Cursor cursor = null;
        try {
            // An empty m3u8key counts as absent. A null tag or a query error is not caught here
            // and reaches the caller.
            cursor = db.rawQuery("select * from threads where upper(tag) = ? and m3u8key is not null and length(m3u8key) > 0 limit 1", new String[]{tag.toUpperCase()});
            return cursor.getCount() > 0;
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    /**
     * Maps each site_settings row to its domain. When two rows share a domain, the later one wins.
     * Any failure returns an empty map instead of throwing, and the cursor is always closed.
     */
    public Map<String, WebsiteSettingsInfo> getSiteSettings() {
        Map<String, WebsiteSettingsInfo> siteSettings;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from site_settings", null);
            siteSettings = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                WebsiteSettingsInfo siteSettingsInfo = new WebsiteSettingsInfo();
                siteSettingsInfo.setDomain(domain);
                siteSettingsInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                siteSettingsInfo.setFeatures(cursor.getLong(cursor.getColumnIndex("features")));
                siteSettingsInfo.setOneBitStore(cursor.getLong(cursor.getColumnIndex("one_bit_store")));
                siteSettingsInfo.setFourBitStore(cursor.getLong(cursor.getColumnIndex("four_bit_store")));
                siteSettingsInfo.setFourBitStore1(cursor.getLong(cursor.getColumnIndex("four_bit_store1")));
                siteSettingsInfo.setUseragent(cursor.getString(cursor.getColumnIndex("useragent")));
                siteSettingsInfo.setAdditionalExtensions(cursor.getString(cursor.getColumnIndex("additional_extensions")));
                siteSettingsInfo.setAdditionalContenttypes(cursor.getString(cursor.getColumnIndex("additional_contenttypes")));
                siteSettings.put(domain, siteSettingsInfo);
            }
        } catch (Exception e) {
            // Rows mapped before the failure are dropped, so callers get either all rows or none.
            siteSettings = new HashMap<>(0);
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return siteSettings;
    }

    /**
     * Uses the caller's database rather than the DAO's own. Tags match case-insensitively and
     * results are ordered by id. Errors are not caught, so they reach the caller, but the cursor
     * is still closed.
     */
    public final List<ThreadInfo> getThreadsFrom(String tag, SQLiteDatabase database) {
        String sql = "select * from threads where upper(tag) = ? order by id asc";
        Cursor cursor = null;
        List<ThreadInfo> threads = new ArrayList<>();
        try {
            // The tag is upper-cased here and the column through upper(), so the match ignores
            // case on both sides.
            cursor = database.rawQuery(sql, new String[]{tag.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));

                    // A failure reading m3u8key only leaves the key unset, so the rest of the
                    // thread row still loads.
                    try {
                        info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    } catch (Throwable ignored) {
                    }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                // Only a stored 1 counts as true. Any other value reads as false.
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                threads.add(info);
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return threads;
    }

    /**
     * Looks up the first download whose info hash matches case-insensitively, skipping the row
     * whose tag equals except. A null or empty hash returns null without querying. Any exception
     * while querying or mapping, including a null except, also returns null.
     */
    public DownloadInfo getDownloadInfo(String sha1Hash, String except) {
        if (DbUtils.isNullOrEmpty(sha1Hash))
            return null;

        DownloadInfo info = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from downloads where upper(info_hash) = ? and upper(tag) <> ?",
                    new String[]{sha1Hash.toUpperCase(), except.toUpperCase()});
            // Only the first matching row is used when several share the hash.
            if (cursor.moveToNext()) {
                info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                // Resumable is derived from the resume value just set, so the order of these two
                // calls matters.
                info.setResumable(info.getResumable() == TriState.YES);
                info.setCredentials(cursor.getString(cursor.getColumnIndex("user")),
                        DbUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                info.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUseragent(cursor.getString(cursor.getColumnIndex("useragent")));
                info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                info.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                info.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                info.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                info.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                info.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                info.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                info.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                info.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                info.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                info.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                info.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                info.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                info.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                info.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                info.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                info.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                info.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                info.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                info.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                info.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                info.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                info.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                info.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                info.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                info.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                info.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                info.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                info.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                info.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                info.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                info.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // These state codes depend on flags and settings read above, so they must stay
                // after that mapping.
                if (info.isErrored()) {
                    info.setStateCode(145 + 26);
                } else if (info.matchesState(true, false)) {
                    info.setStateCode(145);
                } else if (info.isIdle()) {
                    info.setStateCode(0);
                }

                // Length is set after the state checks and before the torrent block, which reads
                // it for the share ratio.
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                boolean torrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                // The torrent branch runs only when the row is flagged as a torrent and torrent
                // support is reported. Otherwise the row loads as a plain download.
                if (torrent && DbUtils2.isTorrentSupported()) {
                    try {
                        Torrent inf = new Torrent();
                        inf.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        inf.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));

                        // Torrent downloads always use one thread, are resumable, retry with a
                        // max-retries value of 0, and get type 8, whatever the row holds.
                        info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        info.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        info.setThreadNum(1, true);
                        info.setTorrentEnabled(true);
                        info.setResumable(true);
                        info.setMaxRetries(0);
                        info.setRetry(true);
                        info.setType(8);

                        inf.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        // Transfer counters, progress and seeding start at zero here instead of
                        // being read from the row.
                        inf.setDownloadedBytes(0L);
                        inf.setUploadedBytes(0L);
                        inf.setProgress(0.0);
                        inf.setSeeding(false);
                        inf.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        inf.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        String resumePath = inf.getResumePath();
                        byte[] resumeData = null;
                        if (!DbUtils.isNullOrEmpty(resumePath)) {
                            StorageFile file = new StorageFile(resumePath);
                            resumeData = file.readBytes();
                        }

                        add_torrent_params params = null;
                        // A resume file that fails to decode is treated as absent. Trackers then
                        // come from the .torrent file, and the upload, time and piece totals
                        // further down are not set.
                        if (resumeData != null) {
                            byte[] data = resumeData;
                            error_code ec = new error_code();
                            byte_vector v = Vectors.bytes2byte_vector(data);
                            params = add_torrent_params.read_resume_data(v, ec);
                            if (ec.value() != 0) {
                                params = null;
                            }
                        }

                        Priority[] priorities = DbUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        long[] fileProgress = DbUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                        String torrentPath = inf.getTorrentPath();
                        // Without a readable .torrent file on disk, the torrent keeps no file
                        // list, trackers, comment or piece info. Only the fields set from the row
                        // and resume data remain.
                        if (!DbUtils.isNullOrEmpty(torrentPath) && new File(torrentPath).exists()) {
                            TorrentInfo torrentInfo = new TorrentInfo(new File(torrentPath));
                            inf.setComment(torrentInfo.comment());
                            // The creation date is multiplied by 1000, turning seconds into
                            // milliseconds. For example, 1500000000 becomes 1500000000000.
                            inf.setCreationDate(torrentInfo.creationDate() * 1000L);
                            inf.setNumPieces(torrentInfo.numPieces());
                            inf.setPieceLength(torrentInfo.pieceLength());
                            TorrentFile[] torrentFiles = new TorrentFile[torrentInfo.numFiles()];
                            FileStorage storage = torrentInfo.files();
                            // Stored per-file progress and priorities are matched to files by
                            // index. Missing entries fall back to 0 and NORMAL, and extra entries
                            // are ignored. For example, with 3 files and only 2 stored priorities,
                            // the third file gets NORMAL.
                            for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                long progress = 0;
                                if (fileProgress != null && i < fileProgress.length)
                                    progress = fileProgress[i];
                                Priority priority = Priority.NORMAL;
                                if (priorities != null && i < priorities.length)
                                    priority = priorities[i];
                                torrentFiles[i] = new TorrentFile(i, storage.fileName(i),
                                        storage.filePath(i), progress, storage.fileSize(i), priority);
                            }

                            Tracker[] trackers;
                            // Trackers come from the resume data when it decoded, otherwise from
                            // the .torrent file. Every tracker gets 3 and an empty string.
                            if (params != null) {
                                string_vector stringVector = params.get_trackers();
                                int size = (int) stringVector.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    String url = stringVector.get(i);
                                    trackers[i] = new Tracker(url, 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> trackerEntries = torrentInfo.trackers();
                                int size = trackerEntries.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    AnnounceEntry entry = trackerEntries.get(i);
                                    trackers[i] = new Tracker(entry.url(), 3, "");
                                }
                            }
                            inf.setTorrentFiles(torrentFiles);
                            inf.setTrackers(trackers);
                        }

                        if (params != null) {
                            inf.setTotalUploaded(params.getTotal_uploaded());
                            inf.setActiveTime(params.getActive_time());
                            inf.setSeedingTime(params.getSeeding_time());
                            inf.setHavePieces(params.getHave_pieces().count());
                        }

                        // Share ratio is total uploaded divided by download length. For example,
                        // 500 uploaded of 1000 gives 0.5. It is skipped when length is zero or
                        // less, so no division by zero happens.
                        if (info.getLength() > 0) {
                            inf.setShareRatio(inf.getTotalUploaded() / (double) info.getLength());
                        }

                        String newTrackers = cursor.getString(cursor.getColumnIndex("new_trackers"));
                        inf.setNewTrackers(DbUtils.parseTrackers(newTrackers));

                        info.setTorrent(inf);
                    } catch (Exception e) {
                        Log.e("ThreadInfoDao", DbUtils.firstNonEmpty(e.getMessage(), e.toString()));
                    }
                }

                int oldState = cursor.getInt(cursor.getColumnIndex("state"));
                // The stored state goes into the object unchanged. Only the local copy is
                // overridden below, and that copy only picks the state code.
                info.setState(oldState);

                long length = cursor.getLong(cursor.getColumnIndex("length"));
                long torrentFinished = cursor.getLong(cursor.getColumnIndex("torrent_finished"));
                // A positive length that differs from torrent_finished forces the local state to
                // 106, so it can never match 105 or 135 below and the code becomes 140. For
                // example, length 1000 with torrent_finished 400 gives 140 even if the stored
                // state was 105. When length is zero or less, the stored state decides. This check
                // reads torrent_finished for every row, not only torrent rows.
                if (length > 0) {
                    if (length != torrentFinished) {
                        oldState = 106;
                    }
                }

                // Only a stored state of 105 or 135 that survives the length check gives code 141.
                // Every other value gives 140.
                if (oldState != 105 && oldState != 135) {
                    info.setStateCode(140);
                } else {
                    info.setStateCode(141);
                }

                info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
            }
        } catch (Exception error) {
            info = null;
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return info;
    }

    /**
     * Returns the single thread with this tag, matched case-insensitively, and this id, or null if
     * none exists. Query errors are not caught.
     */
    public ThreadInfo getThread(String tag, int threadId) {
        ThreadInfo info = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from threads where upper(tag) = ? and id = ? limit 1",
                    new String[]{tag.toUpperCase(), String.valueOf(threadId)});
            if (cursor.moveToNext()) {
                info = new ThreadInfo();
                info.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));

                    try {
                        info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    } catch (Throwable ignored) {
                    }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));
            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return info;
    }

    /**
     * Same row mapping and ordering as getThreadsFrom, but it uses this DAO's database and returns
     * a LinkedList. An unknown tag gives an empty list.
     */
    public List<ThreadInfo> getThreads(String tag) {
        String sql = "select * from threads where upper(tag) = ? order by id asc";
        List<ThreadInfo> threads = new LinkedList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery(sql, new String[]{tag.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));

                    try {
                        info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    } catch (Throwable ignored) {
                    }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                threads.add(info);

            }
        } finally {
            DbUtils.closeQuietly(cursor);
        }
        return threads;
    }

	public List<DownloadInfo> getSecureDownloads() {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			// Rows in state 105 and torrent rows are skipped. The state is passed as a bound
			// string argument rather than concatenated.
			c = db.rawQuery("select * from downloads where is_torrent <> 1 and secure_uri == 1 and state <> ?", new String[] { String.valueOf(105) });
			while (c.moveToNext()) {
				DownloadInfo fi = new DownloadInfo();
				fi.setId(c.getInt(c.getColumnIndex("_id")));
				fi.setTag(c.getString(c.getColumnIndex("tag")));
				fi.setUrl(c.getString(c.getColumnIndex("uri")));
				fi.setFolder(c.getString(c.getColumnIndex("path")));
				fi.setFileName(c.getString(c.getColumnIndex("name")));
				fi.setThreadNum(c.getInt(c.getColumnIndex("threadnum")), false);
				fi.setResume(c.getInt(c.getColumnIndex("resume")));
				// This reads back from fi, so it must stay after the setters above it.
				fi.setResumable(fi.resumeState() == TriState.YES);
				fi.setStateCode(c.getInt(c.getColumnIndex("state")));
				// This is derived from fi's own state, so keep it after the state setter above.
				fi.setPrevState(fi.getStateCode());
				fi.setCredentials(c.getString(c.getColumnIndex("user")), DbUtils.decodePassword(c.getString(c.getColumnIndex("pass"))));
				fi.setType(c.getInt(c.getColumnIndex("type")));
				fi.setAddedOn(c.getString(c.getColumnIndex("addedon")));
				fi.setCompletedOn(c.getString(c.getColumnIndex("completedon")));
				fi.setScheduled(c.getInt(c.getColumnIndex("scheduled")) == 1);
				fi.setSpeedLimit(c.getInt(c.getColumnIndex("speedlimit")));
				fi.setTorrentUpLimit(c.getInt(c.getColumnIndex("torrent_up_limit")));
				fi.setWifiOnly(c.getInt(c.getColumnIndex("wifionly")) == 1);
				fi.setProxy(c.getInt(c.getColumnIndex("proxy")) == 1);
				fi.setRetry(c.getInt(c.getColumnIndex("retry")) == 1);
				fi.setUserAgent(c.getString(c.getColumnIndex("useragent")));
				fi.setReferer(c.getString(c.getColumnIndex("referer")));
				fi.setContentType(c.getString(c.getColumnIndex("contenttype")));
				
				fi.setMaxRetries(c.getInt(c.getColumnIndex("maxretries")));
				fi.setHidden(c.getInt(c.getColumnIndex("hidden")) == 1);
				fi.setM3u8ThreadNum(c.getInt(c.getColumnIndex("m3u8threadnum")));
				fi.setOrderNum(c.getInt(c.getColumnIndex("ordernum")));
				fi.setUseReferer(c.getInt(c.getColumnIndex("use_referer")));
				fi.setUseDbResume(c.getInt(c.getColumnIndex("use_db_resume")) == 1);
				fi.setThreadCountUser(c.getInt(c.getColumnIndex("thread_count_user")));
				fi.setOriginalName(c.getString(c.getColumnIndex("original_name")));
				fi.setOldPartsType(c.getInt(c.getColumnIndex("old_parts_type")) == 1);
				fi.setOldM3u8Type(c.getInt(c.getColumnIndex("old_m3u8_type")) == 1);
				fi.setHasNoAudio(c.getInt(c.getColumnIndex("has_no_audio")) == 1);
				fi.setAdvanceDownloadMethod(c.getInt(c.getColumnIndex("advance_download_method")) == 1);
				fi.setLinkType(c.getInt(c.getColumnIndex("link_type")));
				fi.setSpecialType(c.getInt(c.getColumnIndex("special_type")));
				fi.setUseUuid4Parts(c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1);
				fi.setConversionNeeded(c.getInt(c.getColumnIndex("conversion_needed")) == 1);
				fi.setRuntime(c.getDouble(c.getColumnIndex("runtime")));
				fi.setCookies(c.getString(c.getColumnIndex("cookies")));
				fi.setRefererOrig(c.getString(c.getColumnIndex("referer_orig")));
				fi.setContentEncoding(c.getString(c.getColumnIndex("content_encoding")));
				fi.setActiveTime(c.getLong(c.getColumnIndex("active_time")));
				fi.setAudioUri(c.getString(c.getColumnIndex("audio_uri")));
				fi.setM3u8(c.getInt(c.getColumnIndex("is_m3u8")) == 1);
				fi.setM3u8Encrypted(c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1);
				fi.setSplitType(c.getInt(c.getColumnIndex("is_split_type")) == 1);
				fi.setPartCount(c.getInt(c.getColumnIndex("part_count")));
				fi.setM3u8PercentCompletion(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
				fi.setVersion(c.getInt(c.getColumnIndex("version")));
				fi.setFfmpegConcatRequired(c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1);
				fi.setIdentifier(c.getString(c.getColumnIndex("identifier")));
				fi.setFfmpegConcatRequiredAudio(c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
				fi.setFfmpegConcatRequiredVideo(c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1);
				fi.setAdditionalHeaders(c.getString(c.getColumnIndex("additional_headers")));
				fi.setM3u8KeyReq(c.getInt(c.getColumnIndex("m3u8_key_req")) == 1);
				fi.setInitialUrl(c.getString(c.getColumnIndex("initial_url")));
				fi.setSecureUri(c.getInt(c.getColumnIndex("secure_uri")) == 1);
				fi.setAdditionalFields(c.getString(c.getColumnIndex("additional_fields")));
				// This is also derived from fi, so it must follow the column setters above.
				fi.setPartCount(fi.getPartCount());
				fi.setThreadProgress(DbUtils.parseThreadPercents(c.getString(c.getColumnIndex("thread_percents"))));
				// These checks override the stored state in order, and the first match wins: 171,
				// then 145, then 0. If none match, the value read from the "state" column stays.
				if (fi.isPending()) {
					fi.setStateCode(171);
				}
				else if (fi.isFfmpegConcatRequired(true, false)) {
					fi.setStateCode(145);
				}
				else if (fi.isProxy()) {
					fi.setStateCode(0);
				}
				// Length is set before the torrent check below reads fi.
				fi.setLength(c.getLong(c.getColumnIndex("length")));
				long tfinished;
				// When all three checks pass and the in-memory value is positive, it wins.
				// Otherwise the stored "torrent_finished" column is used.
				if (fi.isM3u8() && fi.isDone() && fi.getLength() > 0) {
					tfinished = fi.getLength();
				}
				else {
					tfinished = c.getLong(c.getColumnIndex("torrent_finished")); 
				}
				fi.setFinished(tfinished);
				fi.setMoveFile(c.getInt(c.getColumnIndex("move_file")) == 1);
				list.add(fi);
			}
		}
		finally {
			DbUtils.close(c);
		}
		return list;
	}
	
	public List<SavedPage> getSavedPages() {
		Cursor cursor = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			cursor = db.rawQuery("select _id, saved, url, title, path, icon_path, uuid from saved_pages order by _id desc", null);
			// The list is presized from the cursor's row count. Any exception yields an empty list
			// instead of a partial one.
			List<SavedPage> list = new ArrayList<SavedPage>(cursor.getCount());
			while (cursor.moveToNext()) {
				SavedPage page = new SavedPage(cursor.getString(cursor.getColumnIndex("uuid")),
						cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getLong(cursor.getColumnIndex("saved")),
						cursor.getString(cursor.getColumnIndex("url")),
						cursor.getString(cursor.getColumnIndex("title")),
						cursor.getString(cursor.getColumnIndex("path")),
						cursor.getString(cursor.getColumnIndex("icon_path")));
				list.add(page);
			}
			return list;
		}
		catch (Exception e) {
			return new ArrayList<SavedPage>(0);
		}
		finally {
			DbUtils.close(cursor);
		}
	}
	
	public void deleteHostsFile(int id, String fileName) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// This deletes every row matching either the id or the file name, so it can remove
			// more than one row.
			db.execSQL("delete from hosts_files where _id = ? or file_name = ?", new Object[] { id, fileName });
		}
		catch (Exception e) {}
	}
	
	public void deleteHostSource(SelectionItem item) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from host_sources where _id = ? or host = ?", new Object[] { item.getId(), item.getHost() });
	}
	
	public void deleteHostWhitelist(SelectionItem item) {
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from host_whitelist where _id = ? or host = ?", new Object[] { item.getId(), item.getHost() });
	}
	
	public void deleteHostWhitelistItems(Collection<SelectionItem> items) {
		if (items == null || items.size() == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		// Sets drop duplicate ids and hosts, so each value is bound only once.
		Set<String> ids = new HashSet<String>(items.size());
		Set<String> hosts = new HashSet<String>(items.size());
		for (SelectionItem si : items) {
			if (si == null) {
				continue;
			}
			ids.add(String.valueOf(si.getId()));
			// This flushes once the set passes 99 entries, so each IN clause carries at most 100
			// bound arguments. Ids and hosts are deleted in separate statements, so a row matching
			// either one is removed.
			if (ids.size() > 99) {
				String sql = DbUtils.buildInClause("_id", ids.size());
				db.delete("host_whitelist", sql, ids.toArray(new String[0]));
				ids.clear();
			}
			// Null items are skipped above, and empty hosts are never added.
			if (!TextUtils.isEmpty(si.getHost())) {
				hosts.add(si.getHost());
			}
			if (hosts.size() > 99) {
				String sql = DbUtils.buildInClause("host", hosts.size());
				db.delete("host_whitelist", sql, hosts.toArray(new String[0]));
				hosts.clear();
			}
		}
		if (ids.size() > 0) {
			String sql = DbUtils.buildInClause("_id", ids.size());
			db.delete("host_whitelist", sql, ids.toArray(new String[0]));
			ids.clear();
		}
		if (hosts.size() > 0) {
			String sql = DbUtils.buildInClause("host", hosts.size());
			db.delete("host_whitelist", sql, hosts.toArray(new String[0]));
			hosts.clear();
		}
	}
	
	public void deleteRecentFolder(String folder) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The match ignores case on both sides. A null folder throws inside the try and is
			// swallowed.
			String rawSql = "delete from recent_folders where upper(path) = ?";
			db.execSQL(rawSql, new Object[] { folder.toUpperCase() });
		}
		catch (Throwable httpe) {}
	}
	
	public void deleteWebsiteDownloadLimit(String domain) {
		try {
			if (DbUtils.isBlank(domain)) {
				// This return skips the notification below. A failed delete is swallowed and still
				// notifies.
				return;
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("delete from website_download_limit where lower(domain) = ?", new Object[] { domain });
		}
		catch (Exception e) {}
		DbUtils2.notifyWebsiteChanged(true);
	}
	
	public void clearHostWhitelist() {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("host_whitelist", null, null);
			// Resets the AUTOINCREMENT counter so new ids start over. A failure here is swallowed
			// along with the delete.
			db.execSQL("delete from sqlite_sequence where name='host_whitelist'");
		}
		catch (Exception e) {}
	}
	
	public void deleteCredentials(String domain) {
		try {
			if (DbUtils.isBlank(domain)) {
				return;
			}
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("delete from credentials where lower(domain) = ?", new Object[] { domain });
		}
		catch (Exception e) {}
		// As with website limits, this notifies after a failed delete but not after a blank
		// domain.
		DbUtils2.notifyCredentialsChanged(true);
	}
	
	public void deleteSavedPage(int id) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("delete from saved_pages where _id = ?", new Object[] { id });
		}
		catch (Exception e) {}
	}
	
	public void deleteBannerDetails(Set<Long> ids) {
		try {
			if (ids == null || ids.size() == 0) {
				return;
			}
			String sql = "delete from banner_details where " + DbUtils.buildInClause("id", ids.size());
			// Each id is bound to its own placeholder from buildInClause, so the placeholder count
			// must equal ids.size().
			getWritableDatabase().execSQL(sql, ids.toArray(new Long[0]));
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void clearDomainPartLimit() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("domain_part_limit", null, null);
		// Listeners are notified before the counter reset. A failed reset does not undo the delete
		// or the notification.
		DbUtils2.notifyDomainPartChanged(true);
		try {
			db.execSQL("delete from sqlite_sequence where name='domain_part_limit'");
		}
		catch (Exception e) {}
	}
	
	public void clearCredentials() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("credentials", null, null);
		DbUtils2.notifyCredentialsChanged(true);
		try {
			db.execSQL("delete from sqlite_sequence where name='credentials'");
		}
		catch (Exception e) {}
	}
	
	public void deleteDomainPartLimit(String domain) {
		if (DbUtils.isBlank(domain)) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		db.execSQL("delete from domain_part_limit where domain = ?", new Object[] { domain });
		DbUtils2.notifyDomainPartChanged(true);
	}
	
	public boolean isDownloadDone(String tag) {
		try {
			DownloadInfo di = getDownloadInfo(tag);
			if (di != null) {
				// Returns false when no download exists for the tag or when any error occurs.
				return di.isDone();
			}
		}
		catch (Throwable e) {}
		return false;
	}
	
	public boolean exists(String table, String whereClause, String... args) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try {
			// Only args are bound. The table and whereClause are pasted into the SQL as given.
			// With "limit 1" the count is 0 or 1.
			String query = "select * from " + table + " where " + whereClause + " limit 1";
			c = db.rawQuery(query, args);
			return c.getCount() > 0;
		}
		finally {
			DbUtils.close(c);
		}
	}
	
	public void insertThread(ThreadInfo threadInfo) {
		try {
			// Inserts only when no row exists yet for this pair. The tag is stored upper-cased.
			if (hasThread(threadInfo.getKey(), threadInfo.getThreadId()) == false) {
				SQLiteDatabase db = getWritableDatabase();
				db.execSQL("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, " +
						"has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url)" +
						" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {
						threadInfo.getThreadId(), threadInfo.getKey().toUpperCase(), threadInfo.getStart(),
						threadInfo.getEnd(), threadInfo.getFinished(), threadInfo.getSize(),
						threadInfo.getUri(), threadInfo.getUriResoluted(), threadInfo.getPosition(),
						threadInfo.getM3u8Key(), threadInfo.getM3u8Iv(), threadInfo.getSplitFileType(),
						(threadInfo.hasByteRange() ? 1 : 0), threadInfo.getContentEncoding(),
						threadInfo.getM3u8ThreadType(), threadInfo.getM3u8RawUrl()
					});
			}
		}
		catch (Exception e) {}
	}
	
	public void deleteFilterSource(FilterSource fs) {
		// Sources without a uuid and manual sources are left in the table.
		if (fs == null || TextUtils.isEmpty(fs.getUuid()) || fs.getSourceType() == SourceType.MANUAL.getValue()) {
			return;
		}
		getWritableDatabase().delete("adblocker_filter_source_details", "uuid = ?", new String[] { fs.getUuid() });
	}
	
	public final void deleteSiteSettingsById(SQLiteDatabase db, long id) {
		// A non-positive id is a no-op. A null db falls back to the writable database, which lets
		// saveWebsiteSettings pass its own transactional handle.
		if (id <= 0) {
			return;
		}
		if (db == null) {
			db = getWritableDatabase();
		}
		db.execSQL("delete from site_settings where _id = ?", new Object[] { id });
	}
	
	public void clearWebsiteDownloadLimit() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("website_download_limit", null, null);
		DbUtils2.notifyWebsiteChanged(true);
		try {
			db.execSQL("delete from sqlite_sequence where name='website_download_limit'");
		}
		catch (Exception e) {}
	}
	
	public void removeSiteSettingsById(long id) {
		deleteSiteSettingsById(null, id);
	}
	
	public void saveWebsiteSettings(Collection<WebsiteSettingsInfo> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		// A transaction is opened only if the caller isn't already in one, in which case the
		// caller owns the commit. If the loop throws, setTransactionSuccessful is skipped and
		// endTransaction rolls back every change in the batch.
		boolean transact = !db.inTransaction();
		try {
			if (transact) {
				db.beginTransaction();
			}
			for (WebsiteSettingsInfo i : list) {
				if (i.hasFlags()) {
					upsertSiteSettings(db, i);
				}
				else if (i.getId() > 0) {
					// Delete by id
					deleteSiteSettingsById(db, i.getId());
				}
				else {
					// Delete by domain
					deleteSiteSettings(db, i.getOrigin());
				}
			}
			if (transact) {
				db.setTransactionSuccessful();
			}
		}
		finally {
			if (transact) {
				try {
					db.endTransaction();
				}
				catch (Throwable e) {}
			}
		}
	}
	
	public void updateDownloadState(List<String> tags, int state) {
		try {
			if (tags == null || tags.size() == 0) {
				return;
			}
			SQLiteDatabase db = getWritableDatabase();
			StringBuilder csb = new StringBuilder();
			for (int i = 0; i < tags.size(); i++) {
				csb.append("'");
				// Tags are upper-cased and single quotes doubled to form SQL string literals,
				// matched against upper(tag). For example, "a'b" becomes 'A''B'.
				csb.append(tags.get(i).toUpperCase().replace("'", "''"));
				if (i == tags.size() - 1) {
					csb.append("'");
				}
				else {
					csb.append("', ");
				}
			}
			// The int state is concatenated directly. Every tag goes into one IN list.
			String sql = "update downloads set state = " + state + " where upper(tag) in(" + csb.toString() + ")";
			db.execSQL(sql);
			csb.setLength(0);
		}
		catch (Exception e) {}
	}
	
	public final void upsertSiteSettings(SQLiteDatabase db, WebsiteSettingsInfo settings) {
		// A blank domain is ignored. The row is located by domain, not by the id on the settings
		// object.
		if (DbUtils.isBlank(settings.getOrigin())) {
			return;
		}
		if (db == null) {
			db = getWritableDatabase();
		}
		long id = findSiteSettingsId(settings.getOrigin());
		if (id > 0) {
			// The existing id is written back onto settings before the update binds it as the
			// WHERE value.
			settings.setId(id);
			String sql = "update site_settings set features = ?, one_bit_store = ?, four_bit_store = ?, four_bit_store1 = ?, " +
				"useragent = ?, additional_extensions = ?, additional_contenttypes = ? where _id = ?";
			db.execSQL(sql, new Object[] { settings.getAvailableFlags(), settings.getAllowedFlags(), settings.getFieldLow(),
				settings.getFieldHigh(), settings.getLabel(), settings.getPrimaryValue(),
				settings.getSecondaryValue(), settings.getId() });
		}
		else {
			ContentValues cv = new ContentValues();
			cv.put("domain", settings.getOrigin());
			cv.put("features", settings.getAvailableFlags());
			cv.put("one_bit_store", settings.getAllowedFlags());
			cv.put("four_bit_store", settings.getFieldLow());
			cv.put("four_bit_store1", settings.getFieldHigh());
			cv.put("useragent", settings.getLabel());
			cv.put("additional_extensions", settings.getPrimaryValue());
			cv.put("additional_contenttypes", settings.getSecondaryValue());
			// SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id.
			long newId = db.insert("site_settings", null, cv);
			settings.setId(newId);
		}
	}
	
	public void saveSiteSettings(WebsiteSettingsInfo settings) {
		upsertSiteSettings(null, settings);
	}
	
	public void saveHostsFile(HostsSource source) {
		try {
			if (source == null || DbUtils.isBlank(source.getFileName())) {
				return;
			}
			SQLiteDatabase db = getWritableDatabase();
			// Online sources are upserted by file name, ignoring case. Any other source type
			// always inserts a new row.
			if (source.getSourceType() == HostsSource.SourceType.ONLINE) {
				if (hasHostsFile(source.getFileName())) {
					db.execSQL("update hosts_files set name = ?, added = ? where upper(file_name) = ?", new Object[] { source.getName(), source.getAdded(), source.getFileName().toUpperCase() });
				}
				else {
					db.execSQL("insert into hosts_files(name, file_name, added) values(?, ?, ?)", new Object[] { source.getName(), source.getFileName(), source.getAdded() });
				}
			}
			else {
				db.execSQL("insert into hosts_files(name, file_name, added) values(?, ?, ?)", new Object[] { source.getName(), source.getFileName(), source.getAdded() });
			}
		}
		catch (Exception e) {}
	}
	
	public void updateBrowserTabOrder(Map<Integer, Integer> orderMap) {
		try {
			if (orderMap == null || orderMap.size() == 0) {
				return;
			}
			SQLiteDatabase db = getWritableDatabase();
			StringBuilder csb = new StringBuilder();
			// This builds one CASE update. For example, {3→0, 7→1} produces "… case when tab_id =
			// 3 then 0 when tab_id = 7 then 1 end where tab_id in(3,7)".
			StringBuilder sb = new StringBuilder("update browser_tab_urls set order_id = case");
			for (Map.Entry<Integer, Integer> entry : orderMap.entrySet()) {
				sb.append(" when tab_id = ");
				sb.append(entry.getKey());
				sb.append(" then ");
				sb.append(entry.getValue());
				if (csb.length() > 0) {
					csb.append(",");
				}
				csb.append(entry.getKey());
			}
			// The IN list limits the update to the mapped tabs. Without it, the CASE has no ELSE,
			// so every other tab's order_id would be set to NULL.
			sb.append(" end where tab_id in(");
			sb.append(csb);
			sb.append(")");
			csb.setLength(0);
			db.execSQL(sb.toString());
			sb.setLength(0);
		}
		catch (Throwable e) {}
	}

    /**
     * An empty domain is ignored entirely. A positive id updates that row, including its domain.
     * Otherwise the row is matched by domain, so one domain never gets a second row from this
     * path.
     */
    public void setDomainPartLimit(long id, String domain, int partLimit, boolean useForSubdomain, boolean refreshRules) {
        if (!DbUtils.isEmpty(domain)) {
            SQLiteDatabase db = getDatabase();
            if (id > 0) {
                db.execSQL("update domain_part_limit set domain = ?, part_limit = ?, use_for_subdomain = ? where _id = ?", new Object[]{domain, partLimit, useForSubdomain ? 1 : 0, id});
            } else {
                if (domainExists(domain)) {
                    db.execSQL("update domain_part_limit set part_limit = ?, use_for_subdomain = ? where domain = ?", new Object[]{partLimit, useForSubdomain ? 1 : 0, domain});
                } else {
                    db.execSQL("insert into domain_part_limit(domain, part_limit, use_for_subdomain) values(?, ?, ?)", new Object[]{domain, partLimit, useForSubdomain ? 1 : 0});
                }
            }
            // The rule refresh runs only after the write, and only when asked.
            if (refreshRules) {
                DbUtils2.refreshPartLimits(true);
            }
        }
    }

    public void updateSavedPageTitle(int id, String title) {
        try {
            getDatabase().execSQL("update saved_pages set title = ? where _id = ?", new Object[]{title, id});
        } catch (Exception ignore) {
        }
    }

    public void saveWebsiteLimit(WebsiteLimit limit, boolean refreshRules) {
        try {
            // A null limit or empty domain returns inside the try, so no refresh happens. A failed
            // write, however, is swallowed and the refresh below still runs.
            if (limit == null || DbUtils.isEmpty(limit.getDomain())) return;
            SQLiteDatabase db = getDatabase();
            if (limit.getId() > 0) {
                db.execSQL("update website_download_limit set domain = ?, download_limit = ?, download_link = ?, referer_link = ? where _id = ?", new Object[]{limit.getDomain(), limit.getDownloadLimit(), limit.isDownloadLink() ? 1 : 0, limit.isRefererLink() ? 1 : 0, limit.getId()});
            } else {
                if (websiteLimitExists(limit.getDomain())) {
                    // The lowercased column is compared with the domain exactly as given.
                    db.execSQL("update website_download_limit set download_limit = ?, download_link = ?, referer_link = ? where lower(domain) = ?", new Object[]{limit.getDownloadLimit(), limit.isDownloadLink() ? 1 : 0, limit.isRefererLink() ? 1 : 0, limit.getDomain()});
                } else {
                    db.execSQL("insert into website_download_limit(domain, download_limit, download_link, referer_link) values(?, ?, ?, ?)", new Object[]{limit.getDomain(), limit.getDownloadLimit(), limit.isDownloadLink() ? 1 : 0, limit.isRefererLink() ? 1 : 0});
                }
            }
        } catch (Exception ignore) {
        }
        if (refreshRules) {
            DbUtils2.refreshWebsiteLimits(true);
        }
    }

    public void saveUrlAppMapping(UrlAppMappingRecord record, String message) throws Exception {
        SQLiteDatabase db = getDatabase();
        if (record.getId() > 0) {
            db.execSQL("update url_app_mapping_details set domain = ?, mapping = ? where _id = ?", new Object[]{record.getDomain(), record.getMapping(), record.getId()});
        } else {
            // A new record whose domain is already stored fails with an exception. Updates by id
            // do not check for duplicates.
            if (recordExists("url_app_mapping_details", "domain = ?", record.getDomain())) {
                throw new Exception(DbUtils.buildErrorMessage(message, "Record already exists"));
            }
            ContentValues values = new ContentValues();
            values.put("domain", record.getDomain());
            values.put("mapping", record.getMapping());
            long id = db.insert("url_app_mapping_details", null, values);
            // The id returned by insert, -1 on failure, is written back into the record.
            record.setId(id);
        }
    }

    public boolean saveSavedPage(SavedPage page) {
        // A page needs both url and path. Otherwise nothing is written and false is returned.
        if (page == null || DbUtils.isEmpty(page.getUrl()) || DbUtils.isEmpty(page.getPath())) {
            return false;
        }

        // A missing uuid is generated and set on the page itself, so the caller sees the stored
        // value.
        if (DbUtils.isEmpty(page.getUuid())) {
            page.setUuid(UUID.randomUUID().toString());
        }
        SQLiteDatabase db = getDatabase();
        db.execSQL("insert into saved_pages(saved, url, title, path, icon_path, uuid) values(?, ?, ?, ?, ?, ?)", new Object[]{page.getSaved(), page.getUrl(), page.getTitle(), page.getPath(), page.getIconPath(), page.getUuid()});


        return true;
    }

    public void saveBanners(List<PromoItem> promoItems, boolean upgrade) {

        if (promoItems != null) {

            SQLiteDatabase db = null;
            Cursor c = null;
            boolean exists = false;
            boolean inTransaction = false;
            try {
                // An empty list returns before the database is touched. The finally block still
                // runs, but with db null it ends nothing.
                if (promoItems.size() == 0) return;
                db = getDatabase();
                // Each method here begins its own transaction only when none is open. Inside a
                // caller's transaction, the commit or rollback is left to that caller.
                inTransaction = !db.inTransaction();
                if (inTransaction) {
                    db.beginTransaction();
                }
                for (PromoItem promoItem : promoItems) {
                    try {
                        c = db.rawQuery("select id from banner_details where id = ? limit 1", new String[]{String.valueOf(promoItem.getId())});
                        // A failed lookup counts as "not existing", so the item falls through to
                        // an insert.
                        exists = c.getCount() > 0;
                    } catch (Throwable ex0) {
                        exists = false;
                        ex0.printStackTrace();
                    } finally {
                        DbUtils.closeQuietly(c);
                        c = null;
                    }
                    if (exists) {
                        // Only the upgrade path overwrites shown_counter. A plain refresh keeps
                        // the locally stored counter for banners that already exist.
                        if (upgrade) {
                            db.execSQL("update banner_details set shown_counter = ?, icon = ?, title = ?, action_text = ?, bg_color = ?, a_bg_color = ?, t_text_color = ?, a_text_color = ?, ref_interval = ?, disable = ?, url = ?, package_name = ?, tracking = ?, ignore_installed = ?, countries = ?, o_package_name = ?, deep_link = ?, strict_country = ?, version = ?, is_ad = ? where id = ?",
                                    new Object[]{promoItem.getShownCounter(),
                                            promoItem.getIcon(), promoItem.getTitle(),
                                            promoItem.getActionText(), promoItem.getBgColor(),
                                            promoItem.getABgColor(), promoItem.getTTextColor(),
                                            promoItem.getATextColor(), promoItem.getRefInterval(),
                                            promoItem.isDisabled() ? 1 : 0, promoItem.getUrl(),
                                            promoItem.getPackageName(), promoItem.getTracking(),
                                            promoItem.isIgnoreInstalled() ? 1 : 0,
                                            promoItem.getCountries(), promoItem.getOPackageName(), promoItem.getDeepLink(),
                                            promoItem.isStrictCountry() ? 1 : 0, promoItem.getVersion(), promoItem.isAd() ? 1 : 0, promoItem.getId()
                                    });
                        } else {
                            db.execSQL("update banner_details set icon = ?, title = ?, action_text = ?, bg_color = ?, a_bg_color = ?, t_text_color = ?, a_text_color = ?, ref_interval = ?, disable = ?, url = ?, package_name = ?, tracking = ?, ignore_installed = ?, countries = ?, o_package_name = ?, deep_link = ?, strict_country = ?, version = ?, is_ad = ? where id = ?",
                                    new Object[]{
                                            promoItem.getIcon(), promoItem.getTitle(),
                                            promoItem.getActionText(), promoItem.getBgColor(),
                                            promoItem.getABgColor(), promoItem.getTTextColor(),
                                            promoItem.getATextColor(), promoItem.getRefInterval(),
                                            promoItem.isDisabled() ? 1 : 0, promoItem.getUrl(),
                                            promoItem.getPackageName(), promoItem.getTracking(),
                                            promoItem.isIgnoreInstalled() ? 1 : 0,
                                            promoItem.getCountries(), promoItem.getOPackageName(), promoItem.getDeepLink(),
                                            promoItem.isStrictCountry() ? 1 : 0, promoItem.getVersion(), promoItem.isAd() ? 1 : 0, promoItem.getId()
                                    });
                        }
                    } else {
                        db.execSQL("insert into banner_details(id, shown_counter, icon, title, action_text, bg_color, a_bg_color, t_text_color, a_text_color, ref_interval, disable, url, package_name, tracking, ignore_installed, countries, o_package_name, deep_link, strict_country, version, is_ad) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{promoItem.getId(), promoItem.getShownCounter(),
                                        promoItem.getIcon(), promoItem.getTitle(),
                                        promoItem.getActionText(), promoItem.getBgColor(),
                                        promoItem.getABgColor(), promoItem.getTTextColor(),
                                        promoItem.getATextColor(), promoItem.getRefInterval(),
                                        promoItem.isDisabled() ? 1 : 0, promoItem.getUrl(),
                                        promoItem.getPackageName(), promoItem.getTracking(),
                                        promoItem.isIgnoreInstalled() ? 1 : 0,
                                        promoItem.getCountries(), promoItem.getOPackageName(),
                                        promoItem.getDeepLink(), promoItem.isStrictCountry() ? 1 : 0,
                                        promoItem.getVersion(), promoItem.isAd() ? 1 : 0
                                });
                    }
                }
                // Any exception above skips this call, so a transaction begun here is rolled back
                // for the whole list, not just one item.
                if (inTransaction) {
                    db.setTransactionSuccessful();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                try {
                    if (db != null && inTransaction) {
                        db.endTransaction();
                    }
                } catch (Throwable th) {//ignore
                }
            }
        }
    }

    public void saveRecord(long id, String key, String value, String key2, boolean refreshDefaults) {
        // Delegates with both trailing flags set to true.
        upsertRecord(id, key, value, key2, refreshDefaults, true, true);
    }


    public void clearFilterSources() {
        boolean inTransaction = false;

        SQLiteDatabase db = getDatabase();
        inTransaction = !db.inTransaction();
        if (inTransaction) {
            db.beginTransaction();
        }
        try {
            // The delete and the re-insert of defaults share one transaction. A failure in
            // insertDefaultFilterSources rolls back the delete, and the exception propagates.
            db.delete("adblocker_filter_source_details", null, null);
            insertDefaultFilterSources(db);
            if (inTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
        }
    }

    public void replaceIncognitoTabs(List<BrowserTab> browserTabs) {
        // An empty or null list returns early, so the stored incognito tabs are kept rather than
        // cleared.
        if (browserTabs == null || browserTabs.size() == 0) return;
        boolean inTransaction = false;
        SQLiteDatabase db = getDatabase();
        inTransaction = !db.inTransaction();
        if (inTransaction) {
            db.beginTransaction();
        }
        try {
            db.delete("incognito_browser_tab_urls", null, null);
            for (BrowserTab browserTab : browserTabs) {
                // Tabs with data: URLs are never stored.
                if (DbUtils2.startsWith(browserTab.getUrl(), "data:")) continue;
                db.execSQL("insert into incognito_browser_tab_urls(tab_id, url, title, d_mode, order_id) values(?, ?, ?, ?, ?)",
                        new Object[]{browserTab.getTabId(), browserTab.getUrl(), browserTab.getTitle(),
                                browserTab.isDMode() ? 1 : 0, browserTab.getOrderId()});
            }
            if (inTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
        }

    }

    public void saveParams(Map<String, String> params) {
        SQLiteDatabase db = getDatabase();
        insertParams(db, params);
    }

    public void updateHostWhitelist(SelectionItem item) {
        SQLiteDatabase db = getDatabase();
        // The row is matched by id or by host, so more than one row can be updated.
        db.execSQL("update host_whitelist set selected = ?, host = ? where _id = ? or host = ?", new Object[]{item.isSelected() ? 1 : 0, item.getHost(), item.getId(), item.getHost()});
    }

    public void updateHostSources(SelectionItem item) {
        getDatabase().execSQL("update host_sources set selected = ?, host = ? where _id = ? or host = ?", new Object[]{item.isSelected() ? 1 : 0, item.getHost(), item.getId(), item.getHost()});
    }

    /**
     * Sums the finished counts of all thread rows per tag, then writes each sum to
     * downloads.torrent_finished and back into the matching DownloadInfo. Any failure is printed
     * and swallowed, so callers never see an exception from here.
     */
    public final void updateThreadFinished(Map<String, DownloadInfo> infoMap) {
        if (infoMap == null || infoMap.size() == 0) return;
        Cursor c = null;
        SQLiteDatabase db = null;
        // Tags are queried in batches to keep the number of bound arguments small
        Map<Integer, Set<String>> tagBatches = new HashMap<Integer, Set<String>>();
        Set<String> tagBatch = null;
        int batchIndex = 0;
        for (String tag : infoMap.keySet()) {
            tagBatch = tagBatches.get(batchIndex);
            // A new batch starts once the current one holds 100 tags, so each query binds at most
            // 100 arguments. For example, 250 tags give batches of 100, 100 and 50.
            if (tagBatch == null || tagBatch.size() > 99) {
                if (tagBatch != null) {
                    batchIndex++;
                }
                tagBatch = new HashSet<String>();
                tagBatches.put(batchIndex, tagBatch);
            }
            tagBatch.add(tag);
        }
        if (tagBatches.size() > 0) {
            Map<String, Long> tagFinishedMap = new HashMap<String, Long>();
            try {
                db = getDatabase();
                String tag;
                long finished;
                // The batches are read in hash order, not index order. That is harmless because
                // results are merged per tag below.
                for (Set<String> set : tagBatches.values()) {
                    try {
                        c = db.rawQuery("select tag, sum(finished) as size from threads where " + DbUtils.inPlaceholders("tag", set.size()) + " group by tag", set.toArray(new String[0]));
                        while (c.moveToNext()) {
                            tag = c.getString(c.getColumnIndex("tag"));
                            finished = c.getLong(c.getColumnIndex("size"));
                            // If the same tag comes back in more than one result row, its sums are
                            // added rather than overwritten.
                            Long oldFinished = tagFinishedMap.get(tag);
                            if (oldFinished == null) {
                                tagFinishedMap.put(tag, finished);
                            } else {
                                tagFinishedMap.put(tag, oldFinished + finished);
                            }
                        }
                    } finally {
                        DbUtils.closeQuietly(c);
                    }
                }
                tagBatches.clear();
                if (tagFinishedMap.size() > 0) {
                    // The read phase runs outside any transaction. Only the writes are grouped,
                    // and only when no transaction is already open.
                    final boolean beginTransaction = !db.inTransaction();
                    if (beginTransaction) {
                        db.beginTransaction();
                    }
                    try {
                        for (Map.Entry<String, Long> entry : tagFinishedMap.entrySet()) {
                            DownloadInfo info = infoMap.get(entry.getKey());
                            if (info != null) {
                                // A sum is stored only when it does not exceed info.getLength(). Tags
                                // with larger sums, and tags not present in infoMap, leave both
                                // the row and the object unchanged.
                                if (entry.getValue() <= info.getLength()) {
                                    db.execSQL("update downloads set torrent_finished = ? where tag = ?", new Object[]{entry.getValue(), entry.getKey()});
                                    info.setFinished(entry.getValue());
                                }
                            }
                        }
                        if (beginTransaction) {
                            db.setTransactionSuccessful();
                        }
                    } finally {
                        if (beginTransaction) {
                            db.endTransaction();
                        }
                    }
                }
            } catch (Throwable ex0) {
                ex0.printStackTrace();
            } finally {
                tagFinishedMap.clear();
            }
        }
    }

    public void replaceShortcutMenu(List<a> shortcutMenuList) {
        boolean inTransaction = false;
        SQLiteDatabase db = getDatabase();
        inTransaction = !db.inTransaction();
        if (inTransaction) {
            db.beginTransaction();
        }
        try {
            // The table is emptied even when shortcutMenuList is null, which leaves no entries at
            // all.
            db.delete("browser_shortcut_menu_strip", null, null);
            try {
                // Resetting the AUTOINCREMENT counter makes new rows number from 1 again. This is
                // ignored when SQLite has no sqlite_sequence table.
                db.execSQL("delete from sqlite_sequence where name='browser_shortcut_menu_strip'");
            } catch (Throwable ex) {
                //ignore
            }
            if (shortcutMenuList != null) {
                for (a shortcutMenu : shortcutMenuList) {
                    db.execSQL("insert into browser_shortcut_menu_strip(action_id, label, data, data2, apply_icon_color) values(?, ?, ?, ?, ?)",
                            new Object[]{shortcutMenu.ۦۖۨ(), shortcutMenu.ۦۖ۠(), shortcutMenu.ۦۖ۬(),
                                    shortcutMenu.ۦۖۢ() ? 1 : 0, shortcutMenu.ۦۖۦ() ? 1 : 0}
                    );
                }
            }
            if (inTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (inTransaction) {
                try {
                    db.endTransaction();
                } catch (Throwable ex) {
                    //ignore
                }
            }
        }
    }

    public void updateLength(String tag, long length) {
        try {
            // Matching is case-insensitive on tag. A null tag throws inside the try and is
            // swallowed.
            getDatabase().execSQL("update downloads set length = ? where upper(tag) = ?", new Object[]{length, tag.toUpperCase()});
        } catch (Exception ignore) {
        }
    }

    /**
     * tagSet must not be null. Tags are uppercased and matched against upper(tag), so the match
     * ignores case.
     */
    public void updateM3u8Keys(Set<String> tagSet, String otMdKey, String iv) {
        if (tagSet.size() > 0) {
            SQLiteDatabase db = getDatabase();
            String[] tags = new String[tagSet.size()];
            int index = 0;
            for (String tag : tagSet) {
                tags[index++] = String.valueOf(tag).toUpperCase();
            }
            String placeholders = placeholders(tags.length);
            // Slot 0 is reserved for the value being set and slots 1..n hold the tags. For
            // example, tags {a, b} give args [key, "A", "B"] with placeholders "?, ?".
            Object[] args = new Object[tags.length + 1];
            System.arraycopy(tags, 0, args, 1, tags.length);
            StringBuilder sql = new StringBuilder();
            // Every matching thread row gets the new key and has its IV cleared, even when a new
            // IV follows.
            sql.append("update threads set m3u8key = ?, m3u8iv = null where upper(tag) in(");
            sql.append(placeholders);
            sql.append(")");
            args[0] = otMdKey;
            db.execSQL(sql.toString(), args);
            sql.setLength(0);

            if (!TextUtils.isEmpty(iv)) {
                // The IV is written only to the rows whose id is 0. All other rows of the tag keep
                // a null IV.
                sql.append("update threads set m3u8iv = ? where upper(tag) in(");
                sql.append(placeholders);
                sql.append(") and id = 0");
                // The tag arguments from the first statement are reused. Only slot 0 changes.
                args[0] = iv;
                db.execSQL(sql.toString(), args);
                sql.setLength(0);
            }
        }

    }

    /**
     * Builds "?, ?, ?" for count 3, and an empty string for 0 or less.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        return sb.toString();
    }

    public void replaceScriptInjections(Collection<ScriptRule> rules) {
        if (rules == null || rules.size() == 0) return;
        boolean inTransaction = false;
        SQLiteDatabase db = getDatabase();
        inTransaction = !db.inTransaction();
        if (inTransaction) {
            db.beginTransaction();
        }
        try {
            String script;
            for (ScriptRule rule : rules) {
                try {
                    // Existing rows for the script_id are removed first. A rule with an empty
                    // script therefore acts as a delete.
                    db.delete("browser_download_button_injection", "script_id = ?", new String[]{String.valueOf(rule.getScriptId())});
                    if (!TextUtils.isEmpty(rule.getScript())) {
                        script = new String(Base64.decode(DbUtils.normalizeScript(rule.getScript()), Base64.NO_WRAP));
                        db.execSQL("insert into browser_download_button_injection(script_id, url, domain, match_condition, disable_def_av_capture, script) values(?, ?, ?, ?, ?, ?)",
                                new Object[]{rule.getScriptId(), rule.getUrl(), rule.getDomain(),
                                        rule.getMatchCondition(), rule.getDisableDefAvCapture(), script});
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (inTransaction) {
                db.setTransactionSuccessful();
            }

            try {
                // This refresh runs after the transaction is marked successful but before
                // endTransaction commits it.
                DbUtils2.refreshScriptRules(true);
            } catch (Throwable ex0) {
                ex0.printStackTrace();
            }

        } finally {
            if (inTransaction) {
                try {
                    db.endTransaction();
                } catch (Throwable ex) {
                    //ignore
                }
            }
        }
    }

    public void updateDownloadProgress(DownloadInfo info, String threadPercents) {
        try {
            SQLiteDatabase db = getDatabase();
            // The flag returned by info.isM3u8() selects which progress column is written. In the
            // first branch threadPercents is not used. Errors are swallowed.
            if (info.isM3u8()) {
                db.execSQL("update downloads set active_time = ?, torrent_finished = ?, m3u8_percent_completeion = ? where tag = ?", new Object[]{info.getActiveTime(), info.getFinished(), info.getM3u8PercentCompletion(), info.getTag()});
            } else {
                db.execSQL("update downloads set active_time = ?, torrent_finished = ?, thread_percents = ? where tag = ?", new Object[]{info.getActiveTime(), info.getFinished(), threadPercents, info.getTag()});
            }
        } catch (Throwable ex) {
            //ignore
        }
    }

    public void updatePaths(Map<String, String> pathMaps) {
        try {
            // All paths are written in one transaction unless a caller's transaction is open. Any
            // error is swallowed.
            if (pathMaps == null || pathMaps.size() == 0) return;
            boolean inTransaction = false;
            SQLiteDatabase db = getDatabase();
            inTransaction = !db.inTransaction();
            if (inTransaction) {
                db.beginTransaction();
            }
            try {
                for (Map.Entry<String, String> entry : pathMaps.entrySet()) {
                    db.execSQL("update downloads set path = ? where upper(tag) = ?", new Object[]{entry.getValue(), entry.getKey().toUpperCase()});
                }

                if (inTransaction) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (inTransaction) {
                    db.endTransaction();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void updateUri(String tag, String uri) {
        try {
            getDatabase().execSQL("update downloads set uri = ? where upper(tag) = ?", new Object[]{uri, tag.toUpperCase()});
        } catch (Exception ignore) {
        }
    }

    public void updatePathAndName(String tag, String newPath, String newName) {
        // Unlike the neighbouring updates, errors here, including a null tag, propagate to the
        // caller.
        getDatabase().execSQL("update downloads set path = ?, name = ? where upper(tag) = ?", new Object[]{newPath, newName, tag.toUpperCase()});
    }

    public void updateUris(String tag, DownloadInfo downloadInfo, List<ThreadInfo> threads) {
        try {
            boolean transactionStarted = false;
            SQLiteDatabase db = getWritableDatabase();
            tag = tag.toUpperCase();
            if (!db.inTransaction()) {
                db.beginTransaction();
                transactionStarted = true;
            }

            try {
                db.execSQL("update downloads set uri = ?, audio_uri = ?, cookies = ?, additional_headers = ?, initial_url = ? where upper(tag) = ?", new Object[]{
                        downloadInfo.getUrl(),
                        downloadInfo.getAudioUri(),
                        downloadInfo.getCookies(),
                        downloadInfo.getAdditionalHeaders(),
                        downloadInfo.getInitialUrl(),
                        tag
                });
                if (threads != null && threads.size() > 0) {
                    for (ThreadInfo threadInfo : threads) {
                        db.execSQL("update threads set uri = ?, uri_resoluted = ? where upper(tag) = ? and id = ?", new Object[]{
                                threadInfo.getUri(),
                                threadInfo.getUriResoluted(),
                                tag,
                                threadInfo.getThreadId()
                        });
                    }
                }
                if (transactionStarted) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (transactionStarted) {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
        }
    }

    public void clearThreads(String tag) {
        this.deleteThreads(null, tag);
    }

    public void clearNewTrackers(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        try {
            getWritableDatabase().execSQL("update downloads set new_trackers = '' where upper(tag) = ?", new Object[]{
                    downloadInfo.getTag().toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public void updateShownCounter(long infoId, long counter) {
        try {
            getWritableDatabase().execSQL("update banner_details set shown_counter = ? where id = ?", new Object[]{
                    counter,
                    infoId
            });
        } catch (Throwable th) {
        }
    }

    public void updateOrderNums(Collection<DownloadInfo> downloads) {
        if (downloads == null || downloads.size() == 0) {
            return;
        }
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            StringBuilder query = new StringBuilder("update downloads set ordernum = case _id");

            for (DownloadInfo download: downloads) {
                query.append(" when ").append(download.getId()).append(" then ").append(download.getOrderNum());
            }
            query.append(" else ordernum end");
            String sql = query.toString();
            query.setLength(0);
            db.execSQL(sql);
        } catch (Throwable th) {
        }
    }

    public boolean hasWebsiteLimit(String domain) {
        if (DbUtils.isBlank(domain)) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select domain from website_download_limit where lower(domain) = ? limit 1", new String[]{
                    domain
            });
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            DbUtils.closeCursor(cursor);
        }
        return false;
    }

    public boolean hasDownloadWithUri(String uri) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select * from downloads where uri = ? limit 1", new String[]{
                    uri
            });
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            DbUtils.closeCursor(cursor);
        }
    }

    public void updateThreadInfo(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ", new Object[]{
                    threadInfo.getFinished(),
                    threadInfo.getEnd(),
                    threadInfo.getSize(),
                    threadInfo.getUri(),
                    threadInfo.getUriResoluted(),
                    threadInfo.getPosition(),
                    threadInfo.getM3u8Key(),
                    threadInfo.getM3u8Iv(),
                    threadInfo.getSplitFileType(),
                    threadInfo.hasByteRange() ? 1 : 0,
                    threadInfo.getContentEncoding(),
                    threadInfo.getM3u8ThreadType(),
                    threadInfo.getM3u8RawUrl(),
                    threadInfo.getKey().toUpperCase(),
                    threadInfo.getThreadId()
            });
            if (downloadInfo != null && downloadInfo.getFinished() > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{
                        downloadInfo.getFinished(),
                        downloadInfo.getTag().toUpperCase()
                });
            }
        } catch (Exception e) {
        }
    }

    // Inserts the threads as compound selects, executed in batches of at most 451 rows.
    public void insertThreads(String tag, List<ThreadInfo> threads) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean transactionStarted = false;
        if (!db.inTransaction()) {
            db.beginTransaction();
            transactionStarted = true;
        }
        try {
            tag = tag.toUpperCase().replaceAll("'", "''");
            Boolean longQuery = null;
            StringBuilder query = new StringBuilder("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) select ");
            int i = 0;
            for (ThreadInfo threadInfo: threads) {
                appendLong(query, "id", threadInfo.getThreadId());
                appendString(query, "tag", tag);
                appendLong(query, "start", threadInfo.getStart());
                appendLong(query, "end", threadInfo.getEnd());
                appendLong(query, "finished", threadInfo.getFinished());
                appendLong(query, "length", threadInfo.getSize());
                appendString(query, "uri", threadInfo.getUri());
                appendString(query, "uri_resoluted", threadInfo.getUriResoluted());
                appendLong(query, "position", threadInfo.getPosition());
                appendString(query, "m3u8key", threadInfo.getM3u8Key());
                appendString(query, "m3u8iv", threadInfo.getM3u8Iv());
                appendLong(query, "split_file_type", threadInfo.getSplitFileType());
                appendBoolean(query, "has_byte_range", threadInfo.hasByteRange());
                appendString(query, "content_encoding", threadInfo.getContentEncoding());
                appendLong(query, "m3u8_thread_type", threadInfo.getM3u8ThreadType());
                appendText(query, "m3u8_raw_url", threadInfo.getM3u8RawUrl(), false);
                query.append(" union all select ");
                i++;
                if (i > 450) {
                    longQuery = true;

                    String sql = query.substring(0, query.length() - 18);
                    query.setLength(0);
                    db.execSQL(sql);
                    query.append("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) select ");
                    i = 0;
                } else {
                    longQuery = false;
                }
            }

            if (longQuery != null && !longQuery) {
                String sql = query.substring(0, query.length() - 18);
                query.setLength(0);
                db.execSQL(sql);
            }
            if (transactionStarted) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (transactionStarted) {
                db.endTransaction();
            }
        }
    }

    public void updateState(String tag, int state) {
        try {
            getWritableDatabase().execSQL("update downloads set state = ? where upper(tag) = ?", new Object[]{
                    state,
                    tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public boolean updateThreadFinished(String tag, Map<Integer, Long> threadFinishedMap) {
        if (threadFinishedMap == null) {
            return false;
        }
        boolean transactionStarted = false;
        SQLiteDatabase db = null;
        boolean hasError = false;
        try {
            tag = tag.toUpperCase();
            db = this.getWritableDatabase();
            if (!db.inTransaction()) {
                db.beginTransaction();
                transactionStarted = true;
            }
            for (Map.Entry<Integer, Long> entry: threadFinishedMap.entrySet()) {
                try {
                    db.execSQL("update threads set finished = ? where upper(tag) = ? and id = ?", new Object[]{
                            entry.getValue(),
                            tag,
                            entry.getKey()
                    });
                } catch (Exception e) {
                    hasError = true;
                }
            }
            if (transactionStarted) {
                db.setTransactionSuccessful();
            }
        } catch (Throwable th) {
            if (db != null && transactionStarted) {
                try {
                    db.endTransaction();
                } catch (Throwable th2) {
                }
            }
            return false;
        } 
        boolean success = hasError ? false : true;
        if (transactionStarted) {
            try {
                db.endTransaction();
            } catch (Throwable th3) {
            }
        }
        return success;
    }

    public boolean isNewerThanStored(String tag, int id) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select max(id) from threads where tag = ?", new String[]{
                    tag
            });
            if (cursor.moveToNext()) {
                if (id >= cursor.getInt(0)) {
                    return false;
                }
            }
        } catch (Throwable th) {
        } finally {
            DbUtils.closeCursor(cursor);
        }
        return true;

    }
    
    public void updateThread(String tag, int id, long finished, long activeTimeMillis) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update threads set finished = ? where upper(tag) = ? and id = ? ", new Object[]{
                    finished,
                    tag.toUpperCase(),
                    id
            });
            if (activeTimeMillis > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{
                        activeTimeMillis,
                        tag.toUpperCase()
                });
            }
        } catch (Exception e) {
        }
    }

    public void updateThreadDetails(String tag, int id, long finished, long end, long length, String uri, String uriResoluted, long position, String m3u8Key, String m3u8Iv, int splitFileType, boolean hasByteRange, String contentEncoding, long activeTimeMillis, int m3u8ThreadType, String m3u8RawUrl) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ", new Object[]{
                    finished,
                    end,
                    length,
                    uri,
                    uriResoluted,
                    position,
                    m3u8Key,
                    m3u8Iv,
                    splitFileType,
                    hasByteRange ? 1 : 0,
                    contentEncoding,
                    m3u8ThreadType,
                    m3u8RawUrl,
                    tag.toUpperCase(),
                    id
            });
            if (activeTimeMillis > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{
                        activeTimeMillis,
                        tag.toUpperCase()
                });
            }
        } catch (Exception e) {
        }
    }

    public void updateScheduled(String tag, int scheduled) {
        getWritableDatabase().execSQL("update downloads set scheduled = ? where upper(tag) = ?", new Object[]{
                scheduled,
                tag.toUpperCase()
        });
    }

    public void updateDownload(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        try {
            String query;
            Object[] objArr;
            SQLiteDatabase db = this.getWritableDatabase();
            if (!downloadInfo.isTorrent() || !DbUtils.isTorrentEnabled()) {
                if (downloadInfo.isM3u8() && downloadInfo.isDone()) {
                    downloadInfo.setLength(downloadInfo.getFinished());
                }
                query = "update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, type = ?, resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, special_type = ?, conversion_needed = ?, runtime = ?, use_uuid4_parts = ?, useragent = ?, usesaf = ?, referer = ?, contenttype = ?, maxretries = ?, threadnum = ?, length = ?, hidden = ?, m3u8threadnum = ?, ordernum = ?, is_torrent = 0, use_referer = ?, referer_orig = ?, use_db_resume = ?, cookies = ?, thread_count_user = ?, original_name = ?, content_encoding = ?, move_file = ?, active_time = ?, audio_uri = ?, is_m3u8 = ?, is_m3u8_encrypted = ?, is_split_type = ?, part_count = ?, m3u8_percent_completeion = ?, version = ?, torrent_finished = ?, thread_percents = ?, ffmpeg_concat_required = ?, identifier = ?, ffmpeg_concat_required_audio = ?, ffmpeg_concat_required_video = ?, additional_headers = ?, m3u8_key_req = ?, initial_url = ?, secure_uri = ?, additional_fields = ? where upper(tag) = ?";
                objArr = new Object[59];
                objArr[0] = downloadInfo.getUrl();
                objArr[1] = downloadInfo.getFolder();
                objArr[2] = downloadInfo.getFileName();
                objArr[3] = downloadInfo.getStateCode(true);
                objArr[4] = downloadInfo.getUserName();
                objArr[5] = DbUtils.encrypt(downloadInfo.getPassword());
                objArr[6] = downloadInfo.getType();
                objArr[7] = downloadInfo.resumeState().getCode();
                objArr[8] = downloadInfo.addedOnTime();
                objArr[9] = downloadInfo.completedOnTime();
                objArr[10] = downloadInfo.isScheduled() ? 1 : 0;
                objArr[11] = downloadInfo.getSpeedLimit();
                objArr[12] = downloadInfo.isWifiOnly() ? 1 : 0;
                objArr[13] = downloadInfo.isProxy() ? 1 : 0;
                objArr[14] = downloadInfo.isRetry() ? 1 : 0;
                objArr[15] = downloadInfo.isAdvanceDownloadMethod() ? 1 : 0;
                objArr[16] = downloadInfo.getLinkType();
                objArr[17] = downloadInfo.getSpecialType();
                objArr[18] = downloadInfo.isConversionNeeded() ? 1 : 0;
                objArr[19] = downloadInfo.getRuntime();
                objArr[20] = downloadInfo.useUuid4Parts() ? 1 : 0;
                objArr[21] = downloadInfo.getUserAgent();
                objArr[22] = 0; // usesaf
                objArr[23] = downloadInfo.getReferer();
                objArr[24] = downloadInfo.getContentType();
                objArr[25] = downloadInfo.getMaxRetries();
                objArr[26] = downloadInfo.getThreadNum();
                objArr[27] = downloadInfo.getLength();
                objArr[28] = downloadInfo.isHidden() ? 1 : 0;
                objArr[29] = downloadInfo.getM3u8ThreadNum();
                objArr[30] = downloadInfo.getOrderNum();
                objArr[31] = downloadInfo.getUseReferer();
                objArr[32] = downloadInfo.getRefererOrig();
                objArr[33] = downloadInfo.useDbResume() ? 1 : 0;
                objArr[34] = downloadInfo.getCookies();
                objArr[35] = downloadInfo.getThreadCountUser();
                objArr[36] = downloadInfo.getOriginalName();
                objArr[37] = downloadInfo.getContentEncoding();
                objArr[38] = downloadInfo.isMoveFile() ? 1 : 0;
                objArr[39] = downloadInfo.getActiveTime();
                objArr[40] = downloadInfo.getAudioUri();
                objArr[41] = downloadInfo.isM3u8() ? 1 : 0;
                objArr[42] = downloadInfo.isM3u8Encrypted() ? 1 : 0;
                objArr[43] = downloadInfo.isSplitType() ? 1 : 0;
                objArr[44] = downloadInfo.getPartCount();
                objArr[45] = downloadInfo.getM3u8PercentCompletion();
                objArr[46] = downloadInfo.getVersion();
                objArr[47] = downloadInfo.getFinished();
                objArr[48] = downloadInfo.getThreadPercents();
                objArr[49] = downloadInfo.isFfmpegConcatRequired() ? 1 : 0;
                objArr[50] = downloadInfo.getIdentifier();
                objArr[51] = downloadInfo.isFfmpegConcatRequiredAudio() ? 1 : 0;
                objArr[52] = downloadInfo.isFfmpegConcatRequiredVideo() ? 1 : 0;
                objArr[53] = downloadInfo.getAdditionalHeaders();
                objArr[54] = downloadInfo.isM3u8KeyReq() ? 1 : 0;
                objArr[55] = downloadInfo.getInitialUrl();
                objArr[56] = downloadInfo.isSecureUri() ? 1 : 0;
                objArr[57] = downloadInfo.getAdditionalFields();
                objArr[58] = downloadInfo.getTag().toUpperCase();
                db.execSQL(query, objArr);
            } else {
                Torrent torrent = downloadInfo.getTorrent();
                query = "update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, type = ?, resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, special_type = ?, conversion_needed = ?, runtime = ?, use_uuid4_parts = ?, useragent = ?, usesaf = ?, referer = ?, contenttype = ?, maxretries = ?, threadnum = ?, length = ?, hidden = ?, m3u8threadnum = ?, ordernum = ?, is_torrent = ?, is_sequential = ?, file_priorities = ?, file_progress = ?, new_trackers = ?, torrent_down_limit = ?, torrent_up_limit = ?, torrent_seeders = ?, torrent_leechers = ?, torrent_finished = ?, new_torrent = ?, info_hash = ?, use_referer = ?, referer_orig = ?, use_db_resume = ?, cookies = ?, thread_count_user = ?, original_name = ?, content_encoding = ?, move_file = ?, active_time = ?, version = ? where upper(tag) = ?";
                objArr = new Object[54];
                objArr[0] = downloadInfo.getUrl();
                objArr[1] = downloadInfo.getFolder();
                objArr[2] = downloadInfo.getFileName();
                objArr[3] = downloadInfo.getStateCode(true);
                objArr[4] = downloadInfo.getUserName();
                objArr[5] = DbUtils.encrypt(downloadInfo.getPassword());
                objArr[6] = downloadInfo.getType();
                objArr[7] = downloadInfo.resumeState().getCode();
                objArr[8] = downloadInfo.addedOnTime();
                objArr[9] = downloadInfo.completedOnTime();
                objArr[10] = downloadInfo.isScheduled() ? 1 : 0;
                objArr[11] = downloadInfo.getSpeedLimit();
                objArr[12] = downloadInfo.isWifiOnly() ? 1 : 0;
                objArr[13] = downloadInfo.isProxy() ? 1 : 0;
                objArr[14] = downloadInfo.isRetry() ? 1 : 0;
                objArr[15] = downloadInfo.isAdvanceDownloadMethod() ? 1 : 0;
                objArr[16] = downloadInfo.getLinkType();
                objArr[17] = downloadInfo.getSpecialType();
                objArr[18] = downloadInfo.isConversionNeeded() ? 1 : 0;
                objArr[19] = downloadInfo.getRuntime();
                objArr[20] = downloadInfo.useUuid4Parts() ? 1 : 0;
                objArr[21] = downloadInfo.getUserAgent();
                objArr[22] = 0; // usesaf
                objArr[23] = downloadInfo.getReferer();
                objArr[24] = downloadInfo.getContentType();
                objArr[25] = downloadInfo.getMaxRetries();
                objArr[26] = downloadInfo.getThreadNum();
                objArr[27] = downloadInfo.getLength();
                objArr[28] = downloadInfo.isHidden() ? 1 : 0;
                objArr[29] = downloadInfo.getM3u8ThreadNum();
                objArr[30] = downloadInfo.getOrderNum();
                objArr[31] = 1;
                objArr[32] = torrent.isSequential() ? 1 : 0;
                objArr[33] = torrent.getPrioritiesString();
                objArr[34] = torrent.getSizesString();
                objArr[35] = torrent.getUrlsString();
                objArr[36] = downloadInfo.getSpeedLimit();
                objArr[37] = downloadInfo.getTorrentUpLimit();
                objArr[38] = torrent.getSeeders();
                objArr[39] = torrent.getLeechers();
                objArr[40] = downloadInfo.getFinished();
                objArr[41] = torrent.isNewTorrent() ? 1 : 0;
                objArr[42] = torrent.ۦۗۡ();
                objArr[43] = downloadInfo.getUseReferer();
                objArr[44] = downloadInfo.getRefererOrig();
                objArr[45] = downloadInfo.useDbResume() ? 1 : 0;
                objArr[46] = downloadInfo.getCookies();
                objArr[47] = downloadInfo.getThreadCountUser();
                objArr[48] = downloadInfo.getOriginalName();
                objArr[49] = downloadInfo.getContentEncoding();
                objArr[50] = downloadInfo.isMoveFile() ? 1 : 0;
                objArr[51] = downloadInfo.getActiveTime();
                objArr[52] = downloadInfo.getVersion();
                objArr[53] = downloadInfo.getTag().toUpperCase();
                db.execSQL(query, objArr);
            }
        } catch (Exception e) {
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }



    // The pieces call some helpers by a second name; these lead to the one that does the work.

    public static void execAlter(SQLiteDatabase db, String query) {
        execSafely(db, query);
    }

    public static void appendNumber(StringBuilder sb, String columnName, long longVal) {
        appendLong(sb, columnName, longVal);
    }

    public static void appendNumber(StringBuilder sb, String columnName, long longVal, boolean addComma) {
        appendLong(sb, columnName, longVal, addComma);
    }

    public static void appendFlag(StringBuilder sb, String columnName, boolean boolVal) {
        appendBoolean(sb, columnName, boolVal);
    }

    public static void appendFlag(StringBuilder sb, String columnName, boolean boolVal, boolean addComma) {
        appendBoolean(sb, columnName, boolVal, addComma);
    }

    public static void appendText(StringBuilder sb, String columnName, String stringVal) {
        appendString(sb, columnName, stringVal);
    }

    public static void appendText(StringBuilder sb, String columnName, String stringVal, boolean addComma) {
        appendString(sb, columnName, stringVal, addComma);
    }

    public static void appendBlob(StringBuilder sb, String columnName, String stringVal, boolean addComma) {
        appendString(sb, columnName, stringVal, addComma);
    }

    public static void appendValue(StringBuilder sb, String columnName, double doubleVal) {
        appendDouble(sb, columnName, doubleVal);
    }

    public static void appendValue(StringBuilder sb, String columnName, double doubleVal, boolean addComma) {
        appendDouble(sb, columnName, doubleVal, addComma);
    }

    public static void insertDefaultFilterSources(SQLiteDatabase db) {
        insertDefaultSources(db);
    }

    public static List<FilterSource> queryFilterSources(SQLiteDatabase db, boolean updatePaths, AtomicInteger maxOrder) {
        return loadFilterSources(db, updatePaths, maxOrder);
    }

    public boolean insertOrUpdate(DownloadInfo downloadInfo, boolean supportsUpsert, boolean sendBroadcast) {
        return insertDownload(downloadInfo, supportsUpsert, sendBroadcast);
    }

    public boolean existsInDb(String tag) {
        return downloadExists(tag);
    }

    public List<ThreadInfo> buildThreads(String tag) {
        return getThreads(tag);
    }

    public List<ThreadInfo> getThreadInfos(String tag, SQLiteDatabase db) {
        return getThreads(tag);
    }

    public void deleteThreads(SQLiteDatabase db, String tag) {
        deleteThreadsByTag(tag);
    }

    public boolean recordExists(String table, String whereClause, String... args) {
        return exists(table, whereClause, args);
    }

    public boolean domainExists(String domain) {
        return exists("domain_part_limit", "domain = ?", domain);
    }

    public boolean websiteLimitExists(String domain) {
        return exists("website_download_limit", "domain = ?", domain);
    }

    public boolean isCredentialDomain(String domain) {
        return exists("credentials", "domain = ?", domain);
    }

    public DownloadInfo getDownloadInfo(String tag) {
        return getDownloadByTag(tag);
    }

    /** The rows a new database starts with beyond its tables: the built-in filter sources. */
    public static void createAdditionalTables(SQLiteDatabase db) {
        insertDefaultSources(db);
    }

    public static void applyMigration(SQLiteDatabase db, int maxUuid, boolean strict) {
        insertExtraSources(db, maxUuid, strict);
    }

    public static void updateDatabaseRows(SQLiteDatabase db, boolean fromTable) {
        loadUrlAppMapping(db, fromTable);
    }

    public void resolveTagConflicts(Map<String, DownloadInfo> infoMap) {
        updateThreadFinished(infoMap);
    }

    public void upsertRecord(long id, String domain, String user, String pass, boolean forSubdomains, boolean encryptForDb, boolean notify) {
        saveCredentials(id, domain, user, pass, forSubdomains, encryptForDb, notify);
    }

    public boolean hasHostsFile(String fileName) {
        return isHostsFile(fileName);
    }

    /** Keeps the given values in the app's "download_params" preferences. */
    public void insertParams(SQLiteDatabase db, Map<String, String> params) {
        android.content.SharedPreferences.Editor editor = context.getSharedPreferences("download_params", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : params.entrySet()) editor.putString(entry.getKey(), entry.getValue());
        editor.apply();
    }

    public static void saveUrlAppMapping(SQLiteDatabase db, Map<String, String> mappings) {
        replaceUrlAppMappings(db, mappings);
    }

    public static List<FilterSource> getFilterSources(SQLiteDatabase db, boolean updatePaths, AtomicInteger maxOrder) {
        return loadFilterSources(db, updatePaths, maxOrder);
    }

    public boolean hasThread(String tag, int threadId) {
        return threadExists(tag, threadId);
    }

    public long findSiteSettingsId(String domain) {
        return getSiteSettingId(domain);
    }
}
