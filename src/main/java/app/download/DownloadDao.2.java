package app.download;

import android.database.sqlite.SQLiteDatabase;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Download database access: inserts the default and extra adblocker filter sources and rebuilds the URL to app mapping table.
public class DownloadDao extends BaseDao<ThreadInfo> {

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

}
