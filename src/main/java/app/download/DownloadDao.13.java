package app.download;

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

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.core.a;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadDao extends BaseDao<ThreadInfo>
{
    public final String name;
    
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
                domains = DbUtils2.wildcardVariants(domain, "*.");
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
                
                // A referer is kept only when DbUtils2.isRelatedReferer accepts it for that uri.
                // The uri itself is always added.
                if (DbUtils2.isRelatedReferer(uri, referer))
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
                source.setContentKey(DbUtils2.normalizeContent(source.getContent(true)));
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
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
                            threadInfo.ۦۖۦ(),
                            threadInfo.ۦۖۧ().toUpperCase(),
                            threadInfo.ۥۡ۬ۗ(),
                            threadInfo.ۦۖ۠(),
                            threadInfo.ۦۖۡ(),
                            threadInfo.ۦۖۤ(),
                            threadInfo.ۦۗ۫(),
                            threadInfo.ۦۗۤ(),
                            threadInfo.ۦۖۙ(),
                            threadInfo.ۦۖۚ(),
                            threadInfo.ۦۖۥ(),
                            threadInfo.ۦۖۜ(),
                            threadInfo.ۦۗۡ() ? 1 : 0,
                            threadInfo.ۦۖۢ(),
                            threadInfo.ۦۖۘ(),
                            threadInfo.ۦۖۛ()});
            
            // active_time is written only when the value is positive. Any failure in either
            // statement is ignored, and the caller gets no result.
            if (info != null && info.ۦۖۛ() > 0)
            {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?",
                        new Object[]{info.ۦۖۛ(), info.ۦۛ۟().toUpperCase()});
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
            DbUtils2.closeCursor(cursor);
        }
    }

    public boolean hasInfoHash(String infoHash)
    {
        Cursor cursor = null;

        try
        {
            // A blank hash returns false before any query is made.
            if (DbUtils2.isBlank(infoHash))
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
            DbUtils2.closeCursor(cursor);
        }
    }
}
