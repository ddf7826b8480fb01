package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads and upgrades rows of the downloads and threads tables and turns them into DownloadInfo
 * objects.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {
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
            DbUtils2.closeCursor(c0);
            // With no row below version 1, the upgrade is skipped entirely.
            if (batches.size() > 0) {
                // [2] Fetch the thread rows of each batch with one IN query, grouped by tag.
                final Set<String> allTags = new HashSet<>();
                final Map<String, List<ThreadInfo>> threadMap = new HashMap<>();
                try {
                    for (Set<String> batch : batches.values()) {
                    // The placeholder count and the argument array both come from batch.size(), so
                    // they always match.
                    c0 = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DbUtils2.buildInClause("tag", batch.size()), batch.toArray(new String[0]));
                        while (c0.moveToNext()) {
                            ThreadInfo item = new ThreadInfo();
                            item.O(c0.getInt(c0.getColumnIndex("id")));
                            item.ۦۗۦ(c0.getString(c0.getColumnIndex("tag")));
                            // The uri column is read only until a row of the same tag has a
                            // non-empty ۦۗ۫(). After that, later rows of that tag skip the read.
                            if (!allTags.contains(item.ۦۖۧ())) {
                                item.ۦۘۤ(c0.getString(c0.getColumnIndex("uri")));
                                if (!TextUtils.isEmpty(item.ۦۗ۫())) allTags.add(item.ۦۖۧ());
                            }
                            item.ۦۗۘ(c0.getInt(c0.getColumnIndex("split_file_type")));
                            item.ۦۗۨ(c0.getLong(c0.getColumnIndex("finished")));
                            item.ۦۗۛ(c0.getLong(c0.getColumnIndex("length")));
                            // A failure reading m3u8key leaves it unset and the row is still
                            // grouped.
                            try { item.ۦۗۙ(c0.getString(c0.getColumnIndex("m3u8key"))); } catch (Throwable ignored) {}
                            List<ThreadInfo> group = threadMap.get(item.ۦۖۧ());
                            if (group == null) {
                                group = new ArrayList<>();
                                threadMap.put(item.ۦۖۧ(), group);
                            }
                            group.add(item);
                        }
                        DbUtils2.closeCursor(c0);
                    }
                } finally {
                    // Closes the cursor of an interrupted batch.
                    DbUtils2.closeCursor(c0);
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
                                    if (!isMissing && !DbUtils2.isValid(th.ۦۗ۫())) isMissing = true;
                                    torrentFinished += th.ۦۖۡ();
                                    // A length of 0 or less counts as 0 percent, which avoids
                                    // dividing by zero.
                                    if (th.ۦۖۤ() > 0) {
                                        // Finished at or past length counts as exactly 100, so
                                        // overshoot is not added.
                                        if (th.ۦۖۡ() >= th.ۦۖۤ()) {
                                            torrentPercentSum += 100;
                                            if (!isMissing) threadPercentMap.put(th.ۦۖۦ(), 1.0F);
                                        } else {
                                            final float p = (float) (double) th.ۦۖۡ() / th.ۦۖۤ();
                                            // The compound assignment narrows to int, so the
                                            // fraction is dropped. Finished 1 of length 3 gives p
                                            // = 0.333 and adds 33.
                                            torrentPercentSum += 100.0F * p;
                                            if (!isMissing) threadPercentMap.put(th.ۦۖۦ(), p);
                                        }
                                    } else {
                                        if (!isMissing) threadPercentMap.put(th.ۦۖۦ(), 0.0F);
                                    }
                                    // isMissing is stored as is_m3u8 and isKeyMissing as
                                    // is_m3u8_encrypted.
                                    if (!isKeyMissing && !DbUtils2.isValid(th.ۦۖۚ())) isKeyMissing = true;
                                    if (th.ۦۖۜ() > 0 && !isFileType) isFileType = true;
                                }
                                // Integer division gives the number of whole threads' worth of
                                // progress. Threads at 100, 100 and 50 give 250 / 100 = 2.
                                final int m3u8PercentCompletion = torrentPercentSum / 100;
                                final String threadPercents = isMissing ? null : DbUtils2.joinPercents(threadPercentMap.values());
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
                    DbUtils2.closeCursor(c0);
                }
            }
            // [4] Load the DownloadInfo list.
            Cursor c = null;
            try {
                c = db.rawQuery("select * from downloads order by addedon desc", null);
                while (c.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.ۦۤۦ(c.getInt(c.getColumnIndex("_id")));
                    info.ۦۤ۫(c.getString(c.getColumnIndex("tag")));
                    info.ۦۨۗ(c.getString(c.getColumnIndex("uri")));
                    info.ۦۤۖ(c.getString(c.getColumnIndex("path")));
                    info.ۦۥۨ(c.getString(c.getColumnIndex("name")));
                    // The torrent branch below calls this again with 1 and true, which replaces
                    // this value.
                    info.ۦۨ۠(c.getInt(c.getColumnIndex("threadnum")), false);
                    info.ۦۧۚ(c.getInt(c.getColumnIndex("resume")));
                    info.ۦۡۛ(info.ۦۙۚ() == TriState.YES);
                    info.ۦۦۦ(c.getInt(c.getColumnIndex("state")));
                    info.ۦۥ۠(info.ۦۚۨ());
                    info.ۦۢۡ(c.getString(c.getColumnIndex("user")), DbUtils2.decodePass(c.getString(c.getColumnIndex("pass"))));
                    info.ۦۨۙ(c.getInt(c.getColumnIndex("type")));
                    info.ۦۡۢ(c.getString(c.getColumnIndex("addedon")));
                    info.ۦۢۤ(c.getString(c.getColumnIndex("completedon")));
                    info.ۦۦۨ(c.getInt(c.getColumnIndex("scheduled")) == 1);
                    info.ۦۤۗ(c.getInt(c.getColumnIndex("speedlimit")));
                    info.ۦۨۖ(c.getInt(c.getColumnIndex("torrent_up_limit")));
                    info.ۦۧۧ(c.getInt(c.getColumnIndex("wifionly")) == 1);
                    info.ۦۥۤ(c.getInt(c.getColumnIndex("proxy")) == 1);
                    info.ۦۧۖ(c.getInt(c.getColumnIndex("retry")) == 1);
                    info.ۦۧۡ(c.getString(c.getColumnIndex("useragent")));
                    info.ۦۧۜ(c.getString(c.getColumnIndex("referer")));
                    info.ۦۢ۟(c.getString(c.getColumnIndex("contenttype")));
                    info.ۦۦۜ(c.getInt(c.getColumnIndex("maxretries")));
                    info.ۦۤۨ(c.getInt(c.getColumnIndex("hidden")) == 1);
                    info.ۦۦ۟(c.getInt(c.getColumnIndex("m3u8threadnum")));
                    info.ۦۥ۟(c.getInt(c.getColumnIndex("ordernum")));
                    info.ۦۧ۬(c.getInt(c.getColumnIndex("use_referer")));
                    info.ۦۧ۫(c.getInt(c.getColumnIndex("use_db_resume")) == 1);
                    info.ۦۨۛ(c.getInt(c.getColumnIndex("thread_count_user")));
                    info.ۦۥ۫(c.getString(c.getColumnIndex("original_name")));
                    info.ۦۥۢ(c.getInt(c.getColumnIndex("old_parts_type")) == 1);
                    info.ۦۥۡ(c.getInt(c.getColumnIndex("old_m3u8_type")) == 1);
                    info.ۦۥۖ(c.getInt(c.getColumnIndex("has_no_audio")) == 1);
                    info.ۦۢ۬(c.getInt(c.getColumnIndex("advance_download_method")) == 1);
                    info.ۦۤۥ(c.getInt(c.getColumnIndex("link_type")));
                    info.ۦۦۢ(c.getInt(c.getColumnIndex("special_type")));
                    info.ۦۧۤ(c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1);
                    info.ۦۢۜ(c.getInt(c.getColumnIndex("conversion_needed")) == 1);
                    info.ۦۦ۫(c.getDouble(c.getColumnIndex("runtime")));
                    info.ۦۢۢ(c.getString(c.getColumnIndex("cookies")));
                    info.ۦۧۙ(c.getString(c.getColumnIndex("referer_orig")));
                    info.ۦۢۨ(c.getString(c.getColumnIndex("content_encoding")));
                    info.ۦۡۜ(c.getLong(c.getColumnIndex("active_time")));
                    info.ۦۢۦ(c.getString(c.getColumnIndex("audio_uri")));
                    info.ۦۤۢ(c.getInt(c.getColumnIndex("is_m3u8")) == 1);
                    info.ۦۦۛ(c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.ۦۦۡ(c.getInt(c.getColumnIndex("is_split_type")) == 1);
                    info.ۦۨ۟(c.getInt(c.getColumnIndex("part_count")));
                    info.ۦۨۘ(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
                    info.ۦۧۢ(c.getInt(c.getColumnIndex("version")));
                    info.ۦۧۥ(c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.ۦۤۧ(c.getString(c.getColumnIndex("identifier")));
                    info.ۦۧۦ(c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.ۦۨ۬(c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    info.ۦۡ۠(c.getString(c.getColumnIndex("additional_headers")));
                    info.ۦۦۚ(c.getInt(c.getColumnIndex("m3u8_key_req")) == 1);
                    info.ۦۤ۬(c.getString(c.getColumnIndex("initial_url")));
                    info.ۦۦ۬(c.getInt(c.getColumnIndex("secure_uri")) == 1);
                    info.ۦۡ۟(c.getString(c.getColumnIndex("additional_fields")));
                    // [5] Restore thread progress from the thread_percents column written in step [3].
                    info.ۦۨۚ(info.ۦۛۨ());
                    // The state read from the state column is replaced by the first of these
                    // checks that holds, so their order decides the result.
                    info.ۦۥۦ(DbUtils2.parsePercents(c.getString(c.getColumnIndex("thread_percents"))));
                    if (info.ۦۜ۟()) {
                        info.ۦۦۦ(171);
                    } else if (info.ۦ۟ۧ(true, false)) {
                        info.ۦۦۦ(145);
                    } else if (info.ۦۜ۠()) {
                        info.ۦۦۦ(0);
                    }
                    info.ۦۤۤ(c.getLong(c.getColumnIndex("length")));
                    // Keep the in-memory finished value when it is already known, else read the stored one.
                    long initialTorrentFinished = (info.ۦ۟۬() && (info.ۦۜۛ() && info.ۦۘۛ() > 0L)) ? info.ۦۘۛ() : c.getLong(c.getColumnIndex("torrent_finished"));
                    info.ۦۥۗ(initialTorrentFinished);
                    boolean isTorrent = c.getInt(c.getColumnIndex("is_torrent")) == 1;
                    // Torrent fields load only when the row is a torrent and torrents are enabled.
                    // Otherwise it loads as an ordinary download.
                    if (isTorrent && DbUtils2.isTorrentEnabled()) {
                        try {
                            Torrent torrent = new Torrent();
                            torrent.ۦۙۙ(c.getInt(c.getColumnIndex("new_torrent")) == 1);
                            torrent.ۦۙ۟(c.getString(c.getColumnIndex("info_hash")));
                            // These calls replace values read from the threadnum, retry,
                            // maxretries and type columns above, so they must stay after those
                            // reads.
                            info.ۦۨ۠(1, true);
                            info.ۦۧ۠(true);
                            info.ۦۡۛ(true);
                            info.ۦۦۜ(0);
                            info.ۦۧۖ(true);
                            info.ۦۨۙ(8);
                            torrent.ۦۚۥ(c.getInt(c.getColumnIndex("is_sequential")) == 1);
                            // These counters start from zero and false rather than from stored
                            // values.
                            torrent.ۦۙۧ(0L);
                            torrent.ۦۚ۠(0L);
                            torrent.ۦۙ۫(0.0d);
                            torrent.ۦۙۛ(false);
                            torrent.ۦۚۧ(c.getInt(c.getColumnIndex("torrent_seeders")));
                            torrent.ۦۙۖ(c.getInt(c.getColumnIndex("torrent_leechers")));
                            torrent.ۦۙۚ(DbUtils2.parseTrackers(c.getString(c.getColumnIndex("new_trackers"))));
                            info.ۦۨۡ(torrent);
                        } catch (Exception ex) {
                            // On failure the download is still listed with whatever was set before
                            // the exception, and without its torrent if the failure came before
                            // ۦۨۡ.
                            Log.e("ThreadInfoDao", DbUtils2.formatLog(ex.getMessage(), ex.toString()));
                        }
                    }
                    info.ۦۥۧ(c.getInt(c.getColumnIndex("move_file")) == 1);
                    if (flag) {
                        info.ۦۦۗ(flag);
                    }
                    out.add(info);
                }
            } finally {
                DbUtils2.closeCursor(c);
            }
            // Collect the downloads whose tags are passed on for resolution.
            final Map<String, DownloadInfo> tm = new HashMap<>(out.size());
            for (DownloadInfo info : out) {
                // Keyed by ۦۛ۟(). On a duplicate key the later entry wins, and since the list is
                // newest first, the oldest download is kept.
                if (!info.ۦۢۗ() && !info.ۦ۟۬() && (info.ۦۜۛ() && info.ۦۘ۫() != info.ۦۘۛ())) {
                    tm.put(info.ۦۛ۟(), info);
                }
            }
            resolveTagConflicts(tm);
            tm.clear();
        } catch (Exception ex) {
        }
        return out;
    }

}
