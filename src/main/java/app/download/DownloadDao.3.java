package app.download;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadDao extends BaseDao<ThreadInfo> {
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
                    String host = DbUtils2.getHostPath(DbUtils2.getHost(fs.getSourceUrl()), "/");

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
        if (DbUtils2.isEmpty(domain)) {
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
            if (DbUtils2.isEmpty(domain)) {
                return;
            }
            SQLiteDatabase db = getDatabase();
            // An update by id writes the values even when user and pass are both empty, and it may
            // also change the domain.
            if (id > 0) {
                db.execSQL("update credentials set domain = ?, username = ?, password = ?, " +
                                "use_for_subdomain = ? where _id = ?",
                        new Object[]{domain, encryptForDb ? DbUtils2.encrypt(user) : user,
                                encryptForDb ? DbUtils2.encrypt(pass) : pass, forSubdomains ? 1 : 0, id});
            } else if (isCredentialDomain(domain)) {
                // A known domain with neither a user nor a password is left as it is, and no
                // notification is sent.
                if (DbUtils2.isEmpty(user) && DbUtils2.isEmpty(pass)) {
                    return;
                }
                db.execSQL("update credentials set username = ?, password = ?, " +
                                "use_for_subdomain = ? where lower(domain) = ?",
                        new Object[]{encryptForDb ? DbUtils2.encrypt(user) : user,
                                encryptForDb ? DbUtils2.encrypt(pass) : pass, forSubdomains ? 1 : 0, domain});
            } else {
                // No row is created when both user and pass are empty. This return skips the
                // notification.
                if (DbUtils2.isEmpty(user) && DbUtils2.isEmpty(pass)) {
                    return;
                }
                db.execSQL("insert into credentials(domain, username, password, use_for_subdomain) " +
                                "values(?, ?, ?, ?)",
                        new Object[]{domain, encryptForDb ? DbUtils2.encrypt(user) : user,
                                encryptForDb ? DbUtils2.encrypt(pass) : pass, forSubdomains ? 1 : 0});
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

}
