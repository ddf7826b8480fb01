package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/*
 * Queries for download items, thread records, credentials, domain limits, script rules,
 * promo items and context-menu domains.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {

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
    public List<DownloadWithThreads> buildDownloadItems(LinkedHashMap<String, DownloadInfo> downloadInfoMap, Cancelable cancelable) {
        final LinkedHashMap<String, DownloadWithThreads> items = new LinkedHashMap<>();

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
                threadInfo.ۦۗۛ(threadsCursor.getLong(threadsCursor.getColumnIndex("length")));
                threadInfo.setUri(threadsCursor.getString(threadsCursor.getColumnIndex("uri")));
                threadInfo.ۦۘۥ(threadsCursor.getString(threadsCursor.getColumnIndex("uri_resoluted")));
                threadInfo.ۦۗ۠(threadsCursor.getLong(threadsCursor.getColumnIndex("position")));
                // A failure reading m3u8key is ignored and that field keeps its default. Every
                // other column read here must exist, or the exception leaves the method.
                try {
                    threadInfo.ۦۗۙ(threadsCursor.getString(threadsCursor.getColumnIndex("m3u8key")));
                } catch (Throwable e) {
                }
                threadInfo.ۦۗۜ(threadsCursor.getString(threadsCursor.getColumnIndex("m3u8iv")));
                threadInfo.ۦۗۘ(threadsCursor.getInt(threadsCursor.getColumnIndex("split_file_type")));
                // Only the exact value 1 counts as true.
                threadInfo.ۦۗۥ(threadsCursor.getInt(threadsCursor.getColumnIndex("has_byte_range")) == 1);
                threadInfo.ۦۗۢ(threadsCursor.getString(threadsCursor.getColumnIndex("content_encoding")));
                threadInfo.ۦۗ۟(threadsCursor.getInt(threadsCursor.getColumnIndex("m3u8_thread_type")));
                threadInfo.ۦۗۚ(threadsCursor.getString(threadsCursor.getColumnIndex("m3u8_raw_url")));

                final DownloadWithThreads downloadItem = items.get(threadInfo.getTag());

                if (downloadItem == null) {
                    final DownloadInfo downloadInfo = downloadInfoMap.get(threadInfo.getTag());

                    if (downloadInfo != null) {
                        // The new list starts as a copy of the info's existing list, so appending
                        // here does not modify the list held by the info.
                        final List<ThreadInfo> threadInfos = new ArrayList<>(downloadInfo.ۦۛۥ());
                        threadInfos.add(threadInfo);

                        final DownloadWithThreads item = new DownloadWithThreads(downloadInfo, threadInfos);

                        items.put(downloadInfo.ۦۛ۟(), item);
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
                    items.put(entry.getKey(), new DownloadWithThreads(entry.getValue(), null));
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

}
