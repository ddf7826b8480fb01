package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.core.a;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DownloadDao extends BaseDao<ThreadInfo> {
    public final String tableName;

    /**
     * An empty domain is ignored entirely. A positive id updates that row, including its domain.
     * Otherwise the row is matched by domain, so one domain never gets a second row from this
     * path.
     */
    public void setDomainPartLimit(long id, String domain, int partLimit, boolean useForSubdomain, boolean refreshRules) {
        if (!DbUtils2.isEmpty(domain)) {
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
            if (limit == null || DbUtils2.isEmpty(limit.getDomain())) return;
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
                throw new Exception(DbUtils2.buildErrorMessage(message, "Record already exists"));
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
        if (page == null || DbUtils2.isEmpty(page.getUrl()) || DbUtils2.isEmpty(page.getPath())) {
            return false;
        }

        // A missing uuid is generated and set on the page itself, so the caller sees the stored
        // value.
        if (DbUtils2.isEmpty(page.getUuid())) {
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
                        DbUtils2.closeQuietly(c);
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
                        c = db.rawQuery("select tag, sum(finished) as size from threads where " + DbUtils2.inPlaceholders("tag", set.size()) + " group by tag", set.toArray(new String[0]));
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
                        DbUtils2.closeQuietly(c);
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
                                // A sum is stored only when it does not exceed info.ۦۘۛ(). Tags
                                // with larger sums, and tags not present in infoMap, leave both
                                // the row and the object unchanged.
                                if (entry.getValue() <= info.ۦۘۛ()) {
                                    db.execSQL("update downloads set torrent_finished = ? where tag = ?", new Object[]{entry.getValue(), entry.getKey()});
                                    info.ۦۥۗ(entry.getValue());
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
                        script = new String(Base64.decode(DbUtils2.normalizeScript(rule.getScript()), Base64.NO_WRAP));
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
            // The flag returned by info.ۦ۟۬() selects which progress column is written. In the
            // first branch threadPercents is not used. Errors are swallowed.
            if (info.ۦ۟۬()) {
                db.execSQL("update downloads set active_time = ?, torrent_finished = ?, m3u8_percent_completeion = ? where tag = ?", new Object[]{info.ۦۖۚ(), info.ۦۘ۫(), info.ۦۛ۫(), info.ۦۛ۟()});
            } else {
                db.execSQL("update downloads set active_time = ?, torrent_finished = ?, thread_percents = ? where tag = ?", new Object[]{info.ۦۖۚ(), info.ۦۘ۫(), threadPercents, info.ۦۛ۟()});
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
                    db.execSQL("update downloads set upper(path) = ? where upper(tag) = ?", new Object[]{entry.getValue().toUpperCase(), entry.getKey().toUpperCase()});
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
}
