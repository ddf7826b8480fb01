package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDao extends BaseDao<ThreadInfo> {

	public final String tableName;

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
				tags.add(downloadInfo.ۦۛ۟());
			}
			Torrent torrent = downloadInfo.ۦۚۘ();
			appendText(query, "tag", downloadInfo.ۦۛ۟());
			appendText(query, "uri", downloadInfo.ۦۛۡ());
			appendText(query, "path", downloadInfo.ۦۗۦ());
			appendText(query, "name", downloadInfo.ۦۘۖ());
			appendNumber(query, "threadnum", downloadInfo.ۦۚۛ());
			appendNumber(query, "state", downloadInfo.ۦۚ۟(true));
			appendText(query, "user", downloadInfo.ۦۛۗ());
			appendText(query, "pass", DbUtils2.encode(downloadInfo.ۦۙۧ()));
			appendNumber(query, "type", downloadInfo.ۦۛ۬());
			appendNumber(query, "resume", downloadInfo.ۦۙۚ().ۦۖ۫());
			appendNumber(query, "addedon", downloadInfo.ۦۖۘ());
			appendNumber(query, "completedon", downloadInfo.ۦۗۢ());
			appendFlag(query, "scheduled", downloadInfo.ۦ۠۠());
			appendNumber(query, "speedlimit", downloadInfo.ۦۗۜ());
			appendFlag(query, "wifionly", downloadInfo.ۦۡ۫());
			appendFlag(query, "proxy", downloadInfo.ۦ۠ۦ());
			appendFlag(query, "retry", downloadInfo.ۦ۠ۚ());
			appendFlag(query, "advance_download_method", downloadInfo.ۦۜۦ());
			appendNumber(query, "link_type", downloadInfo.ۦۘ۠());
			appendNumber(query, "special_type", downloadInfo.ۦۚۧ());
			appendFlag(query, "conversion_needed", downloadInfo.ۦۜۡ());
			appendValue(query, "runtime", downloadInfo.ۦۚ۬());
			appendFlag(query, "use_uuid4_parts", downloadInfo.ۦۢۛ());
			appendText(query, "useragent", downloadInfo.ۦۛۘ());
			// Always stored as 0 here, whatever the download holds.
			appendNumber(query, "usesaf", 0L);
			appendText(query, "referer", downloadInfo.ۦۙ۟());
			appendText(query, "contenttype", downloadInfo.ۦۗۨ());
			appendNumber(query, "maxretries", downloadInfo.ۦۘۙ());
			appendNumber(query, "length", downloadInfo.ۦۘۛ());
			appendFlag(query, "hidden", downloadInfo.ۦ۠ۘ());
			appendNumber(query, "m3u8threadnum", downloadInfo.ۦۘۘ());
			appendNumber(query, "ordernum", downloadInfo.ۦۙۦ());
			appendNumber(query, "use_referer", downloadInfo.ۦۛۢ());
			appendText(query, "referer_orig", downloadInfo.ۦۙۙ());
			appendFlag(query, "use_db_resume", downloadInfo.ۦۢۚ());
			appendText(query, "cookies", downloadInfo.ۦۗۥ());
			appendNumber(query, "thread_count_user", downloadInfo.ۦۚۚ());
			appendText(query, "original_name", downloadInfo.ۦۘۗ());
			appendText(query, "content_encoding", downloadInfo.ۦۗۧ());
			appendFlag(query, "move_file", downloadInfo.ۦ۟ۦ());
			appendNumber(query, "active_time", downloadInfo.ۦۖۚ());
			appendText(query, "audio_uri", downloadInfo.ۦۗ۫());
			appendFlag(query, "is_m3u8", downloadInfo.ۦ۟۬());
			appendFlag(query, "is_m3u8_encrypted", downloadInfo.ۦ۟ۤ());
			appendFlag(query, "is_split_type", downloadInfo.ۦۢۖ());
			appendNumber(query, "part_count", downloadInfo.ۦۛۥ());
			appendNumber(query, "m3u8_percent_completeion", downloadInfo.ۦۛ۫());
			appendNumber(query, "version", downloadInfo.ۦۛۖ());
			appendNumber(query, "torrent_finished", downloadInfo.ۦۘ۫());
			appendText(query, "thread_percents", downloadInfo.ۦۙۛ());
			appendFlag(query, "ffmpeg_concat_required", downloadInfo.ۦۡۥ());
			appendText(query, "identifier", downloadInfo.ۦۘۢ());
			appendFlag(query, "ffmpeg_concat_required_audio", downloadInfo.ۦۡۦ());
			appendFlag(query, "ffmpeg_concat_required_video", downloadInfo.ۦۡۤ());
			appendText(query, "additional_headers", downloadInfo.ۥۡ۬ۗ());
			appendFlag(query, "m3u8_key_req", downloadInfo.ۥۡۧۗ());
			appendText(query, "initial_url", downloadInfo.ۦۘۨ());
			appendFlag(query, "secure_uri", downloadInfo.ۦ۠ۡ());
			appendText(query, "additional_fields", downloadInfo.ۦۖۙ());
			// Without a torrent, the torrent columns get false, null or 0 instead.
			appendFlag(query, "is_torrent", torrent != null);
			appendFlag(query, "is_sequential", torrent != null && torrent.ۦۘۚ());
			appendText(query, "file_priorities", torrent != null ? torrent.ۦۖ۟() : null);
			appendText(query, "file_progress", torrent != null ? torrent.ۦۖۜ() : null);
			appendText(query, "new_trackers", torrent != null ? torrent.ۦۗۨ() : null);
			appendNumber(query, "torrent_down_limit", downloadInfo.ۦۗۜ());
			appendNumber(query, "torrent_up_limit", downloadInfo.ۦۛۤ());
			appendNumber(query, "torrent_seeders", torrent != null ? torrent.ۦۗۙ() : 0L);
			appendNumber(query, "torrent_leechers", torrent != null ? torrent.ۦۗۢ() : 0L);
			appendFlag(query, "new_torrent", torrent != null && torrent.ۦۘۜ());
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
						Integer id = r.get(downloadInfo.ۦۛ۟());
						// Downloads whose tag was not found keep their current id.
						if (id != null) {
							downloadInfo.ۦۤۦ(id);
						}
					}
					r.clear();
				}
			} finally {
				DbUtils2.closeQuietly(c);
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
			appendNumber(query, "id", threadInfo.ۦۖۦ());
			appendText(query, "tag", threadInfo.ۦۖۧ());
			appendNumber(query, "start", threadInfo.ۥۡ۬ۗ());
			appendNumber(query, "end", threadInfo.ۦۖ۠());
			appendNumber(query, "finished", threadInfo.ۦۖۡ());
			appendNumber(query, "length", threadInfo.ۦۖۤ());
			appendText(query, "uri", threadInfo.ۦۗ۫());
			appendText(query, "uri_resoluted", threadInfo.ۦۗۤ());
			appendNumber(query, "position", threadInfo.ۦۖۙ());
			appendText(query, "m3u8key", threadInfo.ۦۖۚ());
			appendText(query, "m3u8iv", threadInfo.ۦۖۥ());
			appendNumber(query, "split_file_type", threadInfo.ۦۖۜ());
			appendFlag(query, "has_byte_range", threadInfo.ۦۗۡ());
			appendText(query, "content_encoding", threadInfo.ۦۖۢ());
			appendNumber(query, "m3u8_thread_type", threadInfo.ۦۖۘ());
			appendBlob(query, "m3u8_raw_url", threadInfo.ۦۖۛ(), false);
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
}
