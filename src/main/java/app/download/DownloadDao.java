package app.download;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadDao extends BaseDao<ThreadInfo> {

    public final String TAG;


    public DownloadDao(Context context) {
        super(context);
        TAG = "ThreadInfoDao";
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


}
