package app.download;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * Data access for the downloads, threads, website_download_limit and site_settings tables. Tag
 * lookups compare upper-cased values, domain lookups do not.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {

    public final String tableName;

    // Writes a new download row. An existing row is left alone when supportsUpsert is set,
    // otherwise it is updated. After a new insert, a broadcast can be sent.
    public boolean insertDownload(DownloadInfo downloadInfo, boolean supportsUpsert, boolean sendBroadcast) {
        try {
            if (supportsUpsert) {
                if (this.existsInDb(downloadInfo.ۦۛ۟())) {
                    return true;
                }
                SQLiteDatabase db = this.database();
                // The torrent column set is used only when ۦۢۗ() is true and
                // DbUtils2.isTorrentSupported() holds. Otherwise the row gets the plain column set
                // with no info_hash, so hasDuplicateHash cannot match it.
                if (downloadInfo.ۦۢۗ() && DbUtils2.isTorrentSupported()) {
                    Torrent torrent = downloadInfo.ۦۚۘ();
                    // Torrent rows bind 54 values by position. Column names, ? marks and array
                    // entries must keep the same order and count, or values land in the wrong
                    // columns. The tag is stored upper-cased, which the upper(tag) lookups below
                    // rely on. Booleans go in as 1 or 0, is_torrent is always 1, usesaf is always
                    // 0, and pass goes through DbUtils2.encodeValue first.
                    db.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, is_torrent, is_sequential, file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, torrent_finished, new_torrent, info_hash, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, version) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.ۦۛ۟().toUpperCase(), downloadInfo.ۦۛۡ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ(), Integer.valueOf(downloadInfo.ۦۚۛ()), Integer.valueOf(downloadInfo.ۦۚ۟(true)), downloadInfo.ۦۛۗ(), DbUtils2.encodeValue(downloadInfo.ۦۙۧ()), Integer.valueOf(downloadInfo.ۦۛ۬()), Integer.valueOf(downloadInfo.ۦۙۚ().ۦۖ۫()), Long.valueOf(downloadInfo.ۦۖۘ()), Long.valueOf(downloadInfo.ۦۗۢ()), Integer.valueOf(downloadInfo.ۦ۠۠() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۗۜ()), Integer.valueOf(downloadInfo.ۦۡ۫() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۚ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۜۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘ۠()), Integer.valueOf(downloadInfo.ۦۚۧ()), Integer.valueOf(downloadInfo.ۦۜۡ() ? 1 : 0), Double.valueOf(downloadInfo.ۦۚ۬()), Integer.valueOf(downloadInfo.ۦۢۛ() ? 1 : 0), downloadInfo.ۦۛۘ(), Integer.valueOf(0), downloadInfo.ۦۙ۟(), downloadInfo.ۦۗۨ(), Integer.valueOf(downloadInfo.ۦۘۙ()), Long.valueOf(downloadInfo.ۦۘۛ()), Integer.valueOf(downloadInfo.ۦ۠ۘ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘۘ()), Integer.valueOf(downloadInfo.ۦۙۦ()), Integer.valueOf(1), Integer.valueOf(torrent.ۦۘۚ() ? 1 : 0), torrent.ۦۖ۟(), torrent.ۦۖۜ(), torrent.ۦۗۨ(), Integer.valueOf(downloadInfo.ۦۗۜ()), Integer.valueOf(downloadInfo.ۦۛۤ()), Long.valueOf(torrent.ۦۗۙ()), Long.valueOf(torrent.ۦۗۢ()), Long.valueOf(downloadInfo.ۦۘ۫()), Integer.valueOf(torrent.ۦۘۜ() ? 1 : 0), torrent.ۦۗۡ(), Integer.valueOf(downloadInfo.ۦۛۢ()), downloadInfo.ۦۙۙ(), Integer.valueOf(downloadInfo.ۦۢۚ() ? 1 : 0), downloadInfo.ۦۗۥ(), Integer.valueOf(downloadInfo.ۦۚۚ()), downloadInfo.ۦۘۗ(), downloadInfo.ۦۗۧ(), Integer.valueOf(downloadInfo.ۦ۟ۦ() ? 1 : 0), Long.valueOf(downloadInfo.ۦۖۚ()), Integer.valueOf(downloadInfo.ۦۛۖ())});
                } else {
                    // Non-torrent rows bind 59 values by position. The same ordering rule applies,
                    // and this column set has the m3u8, ffmpeg and header columns but no
                    // info_hash.
                    db.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.ۦۛ۟().toUpperCase(), downloadInfo.ۦۛۡ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ(), Integer.valueOf(downloadInfo.ۦۚۛ()), Integer.valueOf(downloadInfo.ۦۚ۟(true)), downloadInfo.ۦۛۗ(), DbUtils2.encodeValue(downloadInfo.ۦۙۧ()), Integer.valueOf(downloadInfo.ۦۛ۬()), Integer.valueOf(downloadInfo.ۦۙۚ().ۦۖ۫()), Long.valueOf(downloadInfo.ۦۖۘ()), Long.valueOf(downloadInfo.ۦۗۢ()), Integer.valueOf(downloadInfo.ۦ۠۠() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۗۜ()), Integer.valueOf(downloadInfo.ۦۡ۫() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۚ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۜۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘ۠()), Integer.valueOf(downloadInfo.ۦۚۧ()), Integer.valueOf(downloadInfo.ۦۜۡ() ? 1 : 0), Double.valueOf(downloadInfo.ۦۚ۬()), Integer.valueOf(downloadInfo.ۦۢۛ() ? 1 : 0), downloadInfo.ۦۛۘ(), Integer.valueOf(0), downloadInfo.ۦۙ۟(), downloadInfo.ۦۗۨ(), Integer.valueOf(downloadInfo.ۦۘۙ()), Long.valueOf(downloadInfo.ۦۘۛ()), Integer.valueOf(downloadInfo.ۦ۠ۘ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘۘ()), Integer.valueOf(downloadInfo.ۦۙۦ()), Integer.valueOf(downloadInfo.ۦۛۢ()), downloadInfo.ۦۙۙ(), Integer.valueOf(downloadInfo.ۦۢۚ() ? 1 : 0), downloadInfo.ۦۗۥ(), Integer.valueOf(downloadInfo.ۦۚۚ()), downloadInfo.ۦۘۗ(), downloadInfo.ۦۗۧ(), Integer.valueOf(downloadInfo.ۦ۟ۦ() ? 1 : 0), Long.valueOf(downloadInfo.ۦۖۚ()), downloadInfo.ۦۗ۫(), Integer.valueOf(downloadInfo.ۦ۟۬() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۟ۤ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۢۖ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۛۥ()), Integer.valueOf(downloadInfo.ۦۛ۫()), Integer.valueOf(downloadInfo.ۦۛۖ()), Long.valueOf(downloadInfo.ۦۘ۫()), downloadInfo.ۦۙۛ(), Integer.valueOf(downloadInfo.ۦۡۥ() ? 1 : 0), downloadInfo.ۦۘۢ(), Integer.valueOf(downloadInfo.ۦۡۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۡۤ() ? 1 : 0), downloadInfo.ۥۡ۬ۗ(), Integer.valueOf(downloadInfo.ۥۡۧۗ() ? 1 : 0), downloadInfo.ۦۘۨ(), Integer.valueOf(downloadInfo.ۦ۠ۡ() ? 1 : 0), downloadInfo.ۦۖۙ()});
                }
                // Reached only when the insert returned without throwing. The threads built for
                // this tag are handed to the download through ۦۤۦ.
                downloadInfo.ۦۤۦ(this.buildThreads(downloadInfo.ۦۛ۟()));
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
            if (this.existsInDb(downloadInfo.ۦۛ۟())) {
                // An existing row is only updated here, with no thread rebuild and no broadcast.
                this.updateDownload(downloadInfo);
                return true;
            }
            final SQLiteDatabase db2 = this.database();
            // Same torrent test as in the branch above.
            if (downloadInfo.ۦۢۗ() && DbUtils2.isTorrentSupported()) {
                final Torrent torrent2 = downloadInfo.ۦۚۘ();
                // Same column list and binding as the torrent insert in the branch above, so
                // change both copies together.
                db2.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, is_torrent, is_sequential, file_priorities, file_progress, new_trackers, torrent_down_limit, torrent_up_limit, torrent_seeders, torrent_leechers, torrent_finished, new_torrent, info_hash, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, version) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.ۦۛ۟().toUpperCase(), downloadInfo.ۦۛۡ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ(), Integer.valueOf(downloadInfo.ۦۚۛ()), Integer.valueOf(downloadInfo.ۦۚ۟(true)), downloadInfo.ۦۛۗ(), DbUtils2.encodeValue(downloadInfo.ۦۙۧ()), Integer.valueOf(downloadInfo.ۦۛ۬()), Integer.valueOf(downloadInfo.ۦۙۚ().ۦۖ۫()), Long.valueOf(downloadInfo.ۦۖۘ()), Long.valueOf(downloadInfo.ۦۗۢ()), Integer.valueOf(downloadInfo.ۦ۠۠() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۗۜ()), Integer.valueOf(downloadInfo.ۦۡ۫() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۚ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۜۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘ۠()), Integer.valueOf(downloadInfo.ۦۚۧ()), Integer.valueOf(downloadInfo.ۦۜۡ() ? 1 : 0), Double.valueOf(downloadInfo.ۦۚ۬()), Integer.valueOf(downloadInfo.ۦۢۛ() ? 1 : 0), downloadInfo.ۦۛۘ(), Integer.valueOf(0), downloadInfo.ۦۙ۟(), downloadInfo.ۦۗۨ(), Integer.valueOf(downloadInfo.ۦۘۙ()), Long.valueOf(downloadInfo.ۦۘۛ()), Integer.valueOf(downloadInfo.ۦ۠ۘ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘۘ()), Integer.valueOf(downloadInfo.ۦۙۦ()), Integer.valueOf(1), Integer.valueOf(torrent2.ۦۘۚ() ? 1 : 0), torrent2.ۦۖ۟(), torrent2.ۦۖۜ(), torrent2.ۦۗۨ(), Integer.valueOf(downloadInfo.ۦۗۜ()), Integer.valueOf(downloadInfo.ۦۛۤ()), Long.valueOf(torrent2.ۦۗۙ()), Long.valueOf(torrent2.ۦۗۢ()), Long.valueOf(downloadInfo.ۦۘ۫()), Integer.valueOf(torrent2.ۦۘۜ() ? 1 : 0), torrent2.ۦۗۡ(), Integer.valueOf(downloadInfo.ۦۛۢ()), downloadInfo.ۦۙۙ(), Integer.valueOf(downloadInfo.ۦۢۚ() ? 1 : 0), downloadInfo.ۦۗۥ(), Integer.valueOf(downloadInfo.ۦۚۚ()), downloadInfo.ۦۘۗ(), downloadInfo.ۦۗۧ(), Integer.valueOf(downloadInfo.ۦ۟ۦ() ? 1 : 0), Long.valueOf(downloadInfo.ۦۖۚ()), Integer.valueOf(downloadInfo.ۦۛۖ())});
            } else {
                // Same column list and binding as the non-torrent insert in the branch above, so
                // change both copies together.
                db2.execSQL("insert into downloads(tag, uri, path, name, threadnum, state, user, pass, type, resume, addedon, completedon, scheduled, speedlimit, wifionly, proxy, retry, advance_download_method, link_type, special_type, conversion_needed, runtime, use_uuid4_parts, useragent, usesaf, referer, contenttype, maxretries, length, hidden, m3u8threadnum, ordernum, use_referer, referer_orig, use_db_resume, cookies, thread_count_user, original_name, content_encoding, move_file, active_time, audio_uri, is_m3u8, is_m3u8_encrypted, is_split_type, part_count, m3u8_percent_completeion, version, torrent_finished, thread_percents, ffmpeg_concat_required, identifier, ffmpeg_concat_required_audio, ffmpeg_concat_required_video, additional_headers, m3u8_key_req, initial_url, secure_uri, additional_fields) " + "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{downloadInfo.ۦۛ۟().toUpperCase(), downloadInfo.ۦۛۡ(), downloadInfo.ۦۗۦ(), downloadInfo.ۦۘۖ(), Integer.valueOf(downloadInfo.ۦۚۛ()), Integer.valueOf(downloadInfo.ۦۚ۟(true)), downloadInfo.ۦۛۗ(), DbUtils2.encodeValue(downloadInfo.ۦۙۧ()), Integer.valueOf(downloadInfo.ۦۛ۬()), Integer.valueOf(downloadInfo.ۦۙۚ().ۦۖ۫()), Long.valueOf(downloadInfo.ۦۖۘ()), Long.valueOf(downloadInfo.ۦۗۢ()), Integer.valueOf(downloadInfo.ۦ۠۠() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۗۜ()), Integer.valueOf(downloadInfo.ۦۡ۫() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۠ۚ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۜۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘ۠()), Integer.valueOf(downloadInfo.ۦۚۧ()), Integer.valueOf(downloadInfo.ۦۜۡ() ? 1 : 0), Double.valueOf(downloadInfo.ۦۚ۬()), Integer.valueOf(downloadInfo.ۦۢۛ() ? 1 : 0), downloadInfo.ۦۛۘ(), Integer.valueOf(0), downloadInfo.ۦۙ۟(), downloadInfo.ۦۗۨ(), Integer.valueOf(downloadInfo.ۦۘۙ()), Long.valueOf(downloadInfo.ۦۘۛ()), Integer.valueOf(downloadInfo.ۦ۠ۘ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۘۘ()), Integer.valueOf(downloadInfo.ۦۙۦ()), Integer.valueOf(downloadInfo.ۦۛۢ()), downloadInfo.ۦۙۙ(), Integer.valueOf(downloadInfo.ۦۢۚ() ? 1 : 0), downloadInfo.ۦۗۥ(), Integer.valueOf(downloadInfo.ۦۚۚ()), downloadInfo.ۦۘۗ(), downloadInfo.ۦۗۧ(), Integer.valueOf(downloadInfo.ۦ۟ۦ() ? 1 : 0), Long.valueOf(downloadInfo.ۦۖۚ()), downloadInfo.ۦۗ۫(), Integer.valueOf(downloadInfo.ۦ۟۬() ? 1 : 0), Integer.valueOf(downloadInfo.ۦ۟ۤ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۢۖ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۛۥ()), Integer.valueOf(downloadInfo.ۦۛ۫()), Integer.valueOf(downloadInfo.ۦۛۖ()), Long.valueOf(downloadInfo.ۦۘ۫()), downloadInfo.ۦۙۛ(), Integer.valueOf(downloadInfo.ۦۡۥ() ? 1 : 0), downloadInfo.ۦۘۢ(), Integer.valueOf(downloadInfo.ۦۡۦ() ? 1 : 0), Integer.valueOf(downloadInfo.ۦۡۤ() ? 1 : 0), downloadInfo.ۥۡ۬ۗ(), Integer.valueOf(downloadInfo.ۥۡۧۗ() ? 1 : 0), downloadInfo.ۦۘۨ(), Integer.valueOf(downloadInfo.ۦ۠ۡ() ? 1 : 0), downloadInfo.ۦۖۙ()});
            }
            downloadInfo.ۦۤۦ(this.buildThreads(downloadInfo.ۦۛ۟()));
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
            // Any exception from the existence check, the insert, buildThreads, ۦۤۦ or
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
            DbUtils2.closeCursor(cursor);
        }
        // Errors are swallowed, so an empty map can mean either no rows or a failed query.
        return result;
    }
    public long getSiteSettingId(String domain) {
        if (DbUtils2.isBlank(domain)) {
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
            DbUtils2.closeCursor(cursor);
        }
    }
    public boolean hasDuplicateHash(String infoHash, String tag) {
        if (DbUtils2.isBlank(infoHash)) {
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
            DbUtils2.closeCursor(cursor);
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
            DbUtils2.closeCursor(cursor);
        }
    }
}
