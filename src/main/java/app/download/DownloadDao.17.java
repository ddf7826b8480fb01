package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data access for the download, hosts, whitelist, credentials and site-settings tables. Most
 * methods swallow exceptions, so a failed write is silent to the caller.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {
	
	public final String tableName;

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
				fi.ۦۤۦ(c.getInt(c.getColumnIndex("_id")));
				fi.ۦۤ۫(c.getString(c.getColumnIndex("tag")));
				fi.ۦۨۗ(c.getString(c.getColumnIndex("uri")));
				fi.ۦۤۖ(c.getString(c.getColumnIndex("path")));
				fi.ۦۥۨ(c.getString(c.getColumnIndex("name")));
				fi.ۦۨ۠(c.getInt(c.getColumnIndex("threadnum")), false);
				fi.ۦۧۚ(c.getInt(c.getColumnIndex("resume")));
				// This reads back from fi, so it must stay after the setters above it.
				fi.ۦۡۛ(fi.ۦۙۚ() == TriState.YES);
				fi.ۦۦۦ(c.getInt(c.getColumnIndex("state")));
				// This is derived from fi's own state, so keep it after the state setter above.
				fi.ۦۥ۠(fi.ۦۚۨ());
				fi.ۦۢۡ(c.getString(c.getColumnIndex("user")), DbUtils2.decodePassword(c.getString(c.getColumnIndex("pass"))));
				fi.ۦۨۙ(c.getInt(c.getColumnIndex("type")));
				fi.ۦۡۢ(c.getString(c.getColumnIndex("addedon")));
				fi.ۦۢۤ(c.getString(c.getColumnIndex("completedon")));
				fi.ۦۦۨ(c.getInt(c.getColumnIndex("scheduled")) == 1);
				fi.ۦۤۗ(c.getInt(c.getColumnIndex("speedlimit")));
				fi.ۦۨۖ(c.getInt(c.getColumnIndex("torrent_up_limit")));
				fi.ۦۧۧ(c.getInt(c.getColumnIndex("wifionly")) == 1);
				fi.ۦۥۤ(c.getInt(c.getColumnIndex("proxy")) == 1);
				fi.ۦۧۖ(c.getInt(c.getColumnIndex("retry")) == 1);
				fi.ۦۧۡ(c.getString(c.getColumnIndex("useragent")));
				fi.ۦۧۜ(c.getString(c.getColumnIndex("referer")));
				fi.ۦۢ۟(c.getString(c.getColumnIndex("contenttype")));
				
				fi.ۦۦۜ(c.getInt(c.getColumnIndex("maxretries")));
				fi.ۦۤۨ(c.getInt(c.getColumnIndex("hidden")) == 1);
				fi.ۦۦ۟(c.getInt(c.getColumnIndex("m3u8threadnum")));
				fi.ۦۥ۟(c.getInt(c.getColumnIndex("ordernum")));
				fi.ۦۧ۬(c.getInt(c.getColumnIndex("use_referer")));
				fi.ۦۧ۫(c.getInt(c.getColumnIndex("use_db_resume")) == 1);
				fi.ۦۨۛ(c.getInt(c.getColumnIndex("thread_count_user")));
				fi.ۦۥ۫(c.getString(c.getColumnIndex("original_name")));
				fi.ۦۥۢ(c.getInt(c.getColumnIndex("old_parts_type")) == 1);
				fi.ۦۥۡ(c.getInt(c.getColumnIndex("old_m3u8_type")) == 1);
				fi.ۦۥۖ(c.getInt(c.getColumnIndex("has_no_audio")) == 1);
				fi.ۦۢ۬(c.getInt(c.getColumnIndex("advance_download_method")) == 1);
				fi.ۦۤۥ(c.getInt(c.getColumnIndex("link_type")));
				fi.ۦۦۢ(c.getInt(c.getColumnIndex("special_type")));
				fi.ۦۧۤ(c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1);
				fi.ۦۢۜ(c.getInt(c.getColumnIndex("conversion_needed")) == 1);
				fi.ۦۦ۫(c.getDouble(c.getColumnIndex("runtime")));
				fi.ۦۢۢ(c.getString(c.getColumnIndex("cookies")));
				fi.ۦۧۙ(c.getString(c.getColumnIndex("referer_orig")));
				fi.ۦۢۨ(c.getString(c.getColumnIndex("content_encoding")));
				fi.ۦۡۜ(c.getLong(c.getColumnIndex("active_time")));
				fi.ۦۢۦ(c.getString(c.getColumnIndex("audio_uri")));
				fi.ۦۤۢ(c.getInt(c.getColumnIndex("is_m3u8")) == 1);
				fi.ۦۦۛ(c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1);
				fi.ۦۦۡ(c.getInt(c.getColumnIndex("is_split_type")) == 1);
				fi.ۦۨ۟(c.getInt(c.getColumnIndex("part_count")));
				fi.ۦۨۘ(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
				fi.ۦۧۢ(c.getInt(c.getColumnIndex("version")));
				fi.ۦۧۥ(c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1);
				fi.ۦۤۧ(c.getString(c.getColumnIndex("identifier")));
				fi.ۦۧۦ(c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
				fi.ۦۨ۬(c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1);
				fi.ۦۡ۠(c.getString(c.getColumnIndex("additional_headers")));
				fi.ۦۦۚ(c.getInt(c.getColumnIndex("m3u8_key_req")) == 1);
				fi.ۦۤ۬(c.getString(c.getColumnIndex("initial_url")));
				fi.ۦۦ۬(c.getInt(c.getColumnIndex("secure_uri")) == 1);
				fi.ۦۡ۟(c.getString(c.getColumnIndex("additional_fields")));
				// This is also derived from fi, so it must follow the column setters above.
				fi.ۦۨۚ(fi.ۦۛۨ());
				fi.ۦۥۦ(DbUtils2.parseThreadPercents(c.getString(c.getColumnIndex("thread_percents"))));
				// These checks override the stored state in order, and the first match wins: 171,
				// then 145, then 0. If none match, the value read from the "state" column stays.
				if (fi.ۦۜ۟()) {
					fi.ۦۦۦ(171);
				}
				else if (fi.ۦ۟ۧ(true, false)) {
					fi.ۦۦۦ(145);
				}
				else if (fi.ۦۜ۠()) {
					fi.ۦۦۦ(0);
				}
				// Length is set before the torrent check below reads fi.
				fi.ۦۤۤ(c.getLong(c.getColumnIndex("length")));
				long tfinished;
				// When all three checks pass and the in-memory value is positive, it wins.
				// Otherwise the stored "torrent_finished" column is used.
				if (fi.ۦ۟۬() && fi.ۦۜۛ() && fi.ۦۘۛ() > 0) {
					tfinished = fi.ۦۘۛ();
				}
				else {
					tfinished = c.getLong(c.getColumnIndex("torrent_finished")); 
				}
				fi.ۦۥۗ(tfinished);
				fi.ۦۥۧ(c.getInt(c.getColumnIndex("move_file")) == 1);
				list.add(fi);
			}
		}
		finally {
			DbUtils2.close(c);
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
			DbUtils2.close(cursor);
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
				String sql = DbUtils2.buildInClause("_id", ids.size());
				db.delete("host_whitelist", sql, ids.toArray(new String[0]));
				ids.clear();
			}
			// Null items are skipped above, and empty hosts are never added.
			if (!TextUtils.isEmpty(si.getHost())) {
				hosts.add(si.getHost());
			}
			if (hosts.size() > 99) {
				String sql = DbUtils2.buildInClause("host", hosts.size());
				db.delete("host_whitelist", sql, hosts.toArray(new String[0]));
				hosts.clear();
			}
		}
		if (ids.size() > 0) {
			String sql = DbUtils2.buildInClause("_id", ids.size());
			db.delete("host_whitelist", sql, ids.toArray(new String[0]));
			ids.clear();
		}
		if (hosts.size() > 0) {
			String sql = DbUtils2.buildInClause("host", hosts.size());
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
			if (DbUtils2.isBlank(domain)) {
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
			if (DbUtils2.isBlank(domain)) {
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
			String sql = "delete from banner_details where " + DbUtils2.buildInClause("id", ids.size());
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
		if (DbUtils2.isBlank(domain)) {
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
				return di.ۦۜۛ();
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
			DbUtils2.close(c);
		}
	}
	
	public void insertThread(ThreadInfo threadInfo) {
		try {
			// Inserts only when no row exists yet for this pair. The tag is stored upper-cased.
			if (hasThread(threadInfo.ۦۖۧ(), threadInfo.ۦۖۦ()) == false) {
				SQLiteDatabase db = getWritableDatabase();
				db.execSQL("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, " +
						"has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url)" +
						" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {
						threadInfo.ۦۖۦ(), threadInfo.ۦۖۧ().toUpperCase(), threadInfo.ۥۡ۬ۗ(),
						threadInfo.ۦۖ۠(), threadInfo.ۦۖۡ(), threadInfo.ۦۖۤ(),
						threadInfo.ۦۗ۫(), threadInfo.ۦۗۤ(), threadInfo.ۦۖۙ(),
						threadInfo.ۦۖۚ(), threadInfo.ۦۖۥ(), threadInfo.ۦۖۜ(),
						(threadInfo.ۦۗۡ() ? 1 : 0), threadInfo.ۦۖۢ(),
						threadInfo.ۦۖۘ(), threadInfo.ۦۖۛ()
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
				if (i.ۦۙۢ()) {
					upsertSiteSettings(db, i);
				}
				else if (i.ۦۗۖ() > 0) {
					// Delete by id
					deleteSiteSettingsById(db, i.ۦۗۖ());
				}
				else {
					// Delete by domain
					deleteSiteSettings(db, i.ۦۗۢ());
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
		if (DbUtils2.isBlank(settings.ۦۗۢ())) {
			return;
		}
		if (db == null) {
			db = getWritableDatabase();
		}
		long id = findSiteSettingsId(settings.ۦۗۢ());
		if (id > 0) {
			// The existing id is written back onto settings before the update binds it as the
			// WHERE value.
			settings.ۦۛۡ(id);
			String sql = "update site_settings set features = ?, one_bit_store = ?, four_bit_store = ?, four_bit_store1 = ?, " +
				"useragent = ?, additional_extensions = ?, additional_contenttypes = ? where _id = ?";
			db.execSQL(sql, new Object[] { settings.ۦۗۜ(), settings.ۦۘۨ(), settings.ۦۗ۠(),
				settings.ۦۗۗ(), settings.ۦۙۧ(), settings.ۦۖۦ(),
				settings.ۦۖۡ(), settings.ۦۗۖ() });
		}
		else {
			ContentValues cv = new ContentValues();
			cv.put("domain", settings.ۦۗۢ());
			cv.put("features", settings.ۦۗۜ());
			cv.put("one_bit_store", settings.ۦۘۨ());
			cv.put("four_bit_store", settings.ۦۗ۠());
			cv.put("four_bit_store1", settings.ۦۗۗ());
			cv.put("useragent", settings.ۦۙۧ());
			cv.put("additional_extensions", settings.ۦۖۦ());
			cv.put("additional_contenttypes", settings.ۦۖۡ());
			// SQLiteDatabase.insert returns -1 on failure, and that value is stored as the id.
			long newId = db.insert("site_settings", null, cv);
			settings.ۦۛۡ(newId);
		}
	}
	
	public void saveSiteSettings(WebsiteSettingsInfo settings) {
		upsertSiteSettings(null, settings);
	}
	
	public void saveHostsFile(HostsSource source) {
		try {
			if (source == null || DbUtils2.isBlank(source.getFileName())) {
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
}
