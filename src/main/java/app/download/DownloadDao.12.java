package app.download;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.string_vector;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DownloadDao extends BaseDao<ThreadInfo> {

    public Set<String> getSavedPageKeys() {
        Cursor c = null;
        try {
            c = getDatabase().rawQuery("select uuid, url from saved_pages", null);
            // Capacity is twice the row count because each row can add two keys, the url and a
            // non-empty uuid.
            final Set<String> keys = new HashSet<>(c.getCount() * 2);

            while (c.moveToNext()) {
                keys.add(c.getString(c.getColumnIndex("url")));

                final String uuid = c.getString(c.getColumnIndex("uuid"));
                if (!TextUtils.isEmpty(uuid))
                    keys.add(uuid);
            }

            return keys;
        } catch (Exception e) {
            //do-nothing
        } finally {
            DownloadUtils.closeQuietly(c);
        }

        // Reached only after an exception, so callers get an empty set instead of null.
        return new HashSet<>(0);
    }

    /**
     * Loads the scheduled downloads. The threads are queried in chunks of 100 tags.
     */
    public List<DownloadInfo> getScheduledDownloads(Context c) {
        Cursor cur = null;
        List<DownloadInfo> infos = new ArrayList<>();
        HashMap<String, List<ThreadInfo>> infoGroups = new HashMap<>();

        try {
            SQLiteDatabase sd = getDatabase();
            Set<String> resolvedIdentifiers = new HashSet<>();

            cur = sd.rawQuery("select tag from downloads where scheduled = 1", null);
            Map<Integer, Set<String>> queries = new HashMap<>();
            int qIndex = 0;
            while (cur.moveToNext()) {
                Set<String> qList = queries.get(qIndex);
                // A new set starts once the current one holds 100 tags, so each IN query gets at
                // most 100 placeholders. For example, 250 distinct tags give sets 0, 1 and 2
                // holding 100, 100 and 50. Duplicate tags collapse in the HashSet and don't count
                // toward the limit.
                if (qList == null || qList.size() > 99) {
                    if (qList != null)
                        qIndex++;

                    qList = new HashSet<>();
                    queries.put(qIndex, qList);
                }

                qList.add(cur.getString(cur.getColumnIndex("tag")));
            }

            // The cursor is closed before the variable is reused for the chunk queries. Otherwise
            // the first cursor would never be closed.
            DownloadUtils.closeQuietly(cur);

            // Chunk keys run from 0 without gaps, so indexing by count reaches every set.
            for (int j = 0; j < queries.size(); j++) {
                Set<String> set = queries.get(j);
                if (set == null || set.isEmpty())
                    continue;

                try {
                    cur = sd.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DownloadUtils.buildInClause("tag", set.size()),
                            set.toArray(new String[0]));

                    while (cur.moveToNext()) {
                        ThreadInfo i = new ThreadInfo();
                        app.download.O(cur.getInt(cur.getColumnIndex("id")));
                        i.ۦۗۦ(cur.getString(cur.getColumnIndex("tag")));

                        // The uri column is read only until one thread row of a tag gives a
                        // non-empty value. Later rows of that tag leave it unset.
                        if (!resolvedIdentifiers.contains(i.ۦۖۧ())) {
                            i.ۦۘۤ(cur.getString(cur.getColumnIndex("uri")));
                            if (!TextUtils.isEmpty(i.ۦۗ۫()))
                                resolvedIdentifiers.add(i.ۦۖۧ());
                        }

                        i.ۦۗۘ(cur.getInt(cur.getColumnIndex("split_file_type")));
                        i.ۦۗۨ(cur.getLong(cur.getColumnIndex("finished")));
                        i.ۦۗۛ(cur.getLong(cur.getColumnIndex("length")));
                        // A failure reading m3u8key is ignored, so the row is still grouped with
                        // its other fields.
                        try {
                            i.ۦۗۙ(cur.getString(cur.getColumnIndex("m3u8key")));
                        } catch (Throwable ignored) {
                        }

                        List<ThreadInfo> list = infoGroups.get(i.ۦۖۧ());
                        if (list == null) {
                            list = new ArrayList<>();
                            infoGroups.put(i.ۦۖۧ(), list);
                        }

                        list.add(i);
                    }
                } finally {
                    DownloadUtils.closeQuietly(cur);
                }
            }

            queries.clear();
            resolvedIdentifiers.clear();

            // Results come back in addedon descending order. The thread groups built above are
            // matched to each row by tag.
            cur = sd.rawQuery("select * from downloads where scheduled = 1 order by addedon desc",
                    null);

            while (cur.moveToNext()) {
                DownloadInfo i = new DownloadInfo();
                i.ۦۤۦ(cur.getInt(cur.getColumnIndex("_id")));
                i.ۦۦۦ(cur.getInt(cur.getColumnIndex("state")));
                i.ۦۥ۠(i.ۦۚۨ());
                i.ۦۤ۫(cur.getString(cur.getColumnIndex("tag")));
                i.ۦۨۗ(cur.getString(cur.getColumnIndex("uri")));
                i.ۦۤۖ(cur.getString(cur.getColumnIndex("path")));
                i.ۦۥۨ(cur.getString(cur.getColumnIndex("name")));

                i.ۦۨ۠(cur.getInt(cur.getColumnIndex("threadnum")), false);

                i.ۦۧۚ(cur.getInt(cur.getColumnIndex("resume")));
                i.ۦۡۛ(i.ۦۙۚ() == TriState.YES);

                // The pass column is stored encoded and is decoded here before being set with the
                // user.
                i.ۦۢۡ(cur.getString(cur.getColumnIndex("user")),
                        DownloadUtils.decodePassword(cur.getString(cur.getColumnIndex("pass"))));

                i.ۦۨۙ(cur.getInt(cur.getColumnIndex("type")));
                i.ۦۡۢ(cur.getString(cur.getColumnIndex("addedon")));
                i.ۦۢۤ(cur.getString(cur.getColumnIndex("completedon")));

                i.ۦۦۨ(cur.getInt(cur.getColumnIndex("scheduled")) == 1);

                i.ۦۤۗ(cur.getInt(cur.getColumnIndex("speedlimit")));
                i.ۦۨۖ(cur.getInt(cur.getColumnIndex("torrent_up_limit")));

                i.ۦۧۧ(cur.getInt(cur.getColumnIndex("wifionly")) == 1);

                i.ۦۥۤ(cur.getInt(cur.getColumnIndex("proxy")) == 1);
                i.ۦۧۖ(cur.getInt(cur.getColumnIndex("retry")) == 1);

                i.ۦۧۡ(cur.getString(cur.getColumnIndex("useragent")));
                i.ۦۧۜ(cur.getString(cur.getColumnIndex("referer")));
                i.ۦۢ۟(cur.getString(cur.getColumnIndex("contenttype")));
                i.ۦۦۜ(cur.getInt(cur.getColumnIndex("maxretries")));
                i.ۦۤۨ(cur.getInt(cur.getColumnIndex("hidden")) == 1);

                i.ۦۦ۟(cur.getInt(cur.getColumnIndex("m3u8threadnum")));
                i.ۦۥ۟(cur.getInt(cur.getColumnIndex("ordernum")));
                i.ۦۧ۬(cur.getInt(cur.getColumnIndex("use_referer")));
                i.ۦۧ۫(cur.getInt(cur.getColumnIndex("use_db_resume")) == 1);
                i.ۦۨۛ(cur.getInt(cur.getColumnIndex("thread_count_user")));
                i.ۦۥ۫(cur.getString(cur.getColumnIndex("original_name")));
                i.ۦۥۢ(cur.getInt(cur.getColumnIndex("old_parts_type")) == 1);
                i.ۦۥۡ(cur.getInt(cur.getColumnIndex("old_m3u8_type")) == 1);
                i.ۦۥۖ(cur.getInt(cur.getColumnIndex("has_no_audio")) == 1);
                i.ۦۢ۬(cur.getInt(cur.getColumnIndex("advance_download_method")) == 1);
                i.ۦۤۥ(cur.getInt(cur.getColumnIndex("link_type")));
                i.ۦۦۢ(cur.getInt(cur.getColumnIndex("special_type")));
                i.ۦۧۤ(cur.getInt(cur.getColumnIndex("use_uuid4_parts")) == 1);
                i.ۦۢۜ(cur.getInt(cur.getColumnIndex("conversion_needed")) == 1);

                i.ۦۦ۫(cur.getDouble(cur.getColumnIndex("runtime")));
                i.ۦۢۢ(cur.getString(cur.getColumnIndex("cookies")));
                i.ۦۧۙ(cur.getString(cur.getColumnIndex("referer_orig")));

                i.ۦۢۨ(cur.getString(cur.getColumnIndex("content_encoding")));
                i.ۦۡۜ(cur.getLong(cur.getColumnIndex("active_time")));

                i.ۦۢۦ(cur.getString(cur.getColumnIndex("audio_uri")));

                i.ۦۤۢ(cur.getInt(cur.getColumnIndex("is_m3u8")) == 1);
                i.ۦۦۛ(cur.getInt(cur.getColumnIndex("is_m3u8_encrypted")) == 1);
                i.ۦۦۡ(cur.getInt(cur.getColumnIndex("is_split_type")) == 1);
                i.ۦۨ۟(cur.getInt(cur.getColumnIndex("part_count")));
                i.ۦۨۘ(cur.getInt(cur.getColumnIndex("m3u8_percent_completeion")));
                i.ۦۧۢ(cur.getInt(cur.getColumnIndex("version")));
                i.ۦۧۥ(cur.getInt(cur.getColumnIndex("ffmpeg_concat_required")) == 1);
                i.ۦۤۧ(cur.getString(cur.getColumnIndex("identifier")));
                i.ۦۧۦ(cur.getInt(cur.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                i.ۦۨ۬(cur.getInt(cur.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                i.ۦۡ۠(cur.getString(cur.getColumnIndex("additional_headers")));
                i.ۦۦۚ(cur.getInt(cur.getColumnIndex("m3u8_key_req")) == 1);
                i.ۦۤ۬(cur.getString(cur.getColumnIndex("initial_url")));
                i.ۦۦ۬(cur.getInt(cur.getColumnIndex("secure_uri")) == 1);
                i.ۦۡ۟(cur.getString(cur.getColumnIndex("additional_fields")));

                // Only the first matching check overrides the stored state, so the order of these
                // checks decides the result.
                if (i.ۦۜ۟())
                    i.ۦۦۦ(171);
                else if (i.ۦ۟ۧ(true, false))
                    i.ۦۦۦ(145);
                else if (i.ۦۜ۠())
                    i.ۦۦۦ(0);

                //Load thread infos and set length and progress
                List<ThreadInfo> tInfos = infoGroups.get(i.ۦۛ۟());
                if (tInfos != null && !tInfos.isEmpty()) {
                    TreeMap<Integer, Float> threadProgress = new TreeMap<>();

                    boolean hasM3U8 = false;
                    int m3u8DownloadCount = 0;
                    int m3u8DownloadPercent = 0;
                    long finished = 0;
                    long length = 0;
                    for (ThreadInfo tInfo : tInfos) {
                        // This flag latches true at the first thread with a non-empty value. Once
                        // it is set, no more per-thread progress entries are recorded, and the map
                        // is used only if the flag stays false.
                        if (!hasM3U8 && !DownloadUtils.isEmpty(tInfo.ۦۗ۫()))
                            hasM3U8 = true;

                        // These totals sum all threads of the tag, and the finished sum is set on
                        // the download.
                        finished += tInfo.ۦۖۡ();
                        length += tInfo.ۦۖۤ();

                        // A thread whose length is 0 or less counts as 0 progress. A complete
                        // thread counts as 1f and adds 100 to the percent sum. A partial thread
                        // with 300 of 1000 finished gives p = 0.3 and adds 30.
                        if (tInfo.ۦۖۤ() > 0) {
                            if (tInfo.ۦۖۡ() >= tInfo.ۦۖۤ()) {
                                if (!hasM3U8)
                                    threadProgress.put(tInfo.ۦۖۦ(), 1f);

                                m3u8DownloadCount += 1;
                                m3u8DownloadPercent += 100;
                            } else {
                                float p = (float) tInfo.ۦۖۡ() / tInfo.ۦۖۤ();

                                // The int cast truncates after each addition, so 33.7 adds 33.
                                // Fractions are lost per thread, not once at the end.
                                m3u8DownloadPercent = (int) (m3u8DownloadPercent + p * 100f);

                                if (!hasM3U8)
                                    threadProgress.put(tInfo.ۦۖۦ(), p);
                            }
                        } else {
                            if (!hasM3U8)
                                threadProgress.put(tInfo.ۦۖۦ(), 0f);
                        }

                        if (!i.ۦ۟ۤ() && !DownloadUtils.isEmpty(tInfo.ۦۖۚ()))
                            i.ۦۦۛ(true);

                        if (tInfo.ۦۖۜ() > 0 && !i.ۦۢۖ())
                            i.ۦۦۡ(true);
                    }

                    i.ۦۨۚ(tInfos.size());
                    if (i.ۦۚۗ() <= 0)
                        i.ۦۨۚ(i.ۦۚۛ());

                    i.ۦۥۗ(finished);

                    i.ۦۤۢ(hasM3U8);
                    if (hasM3U8) {
                        i.ۦۨ۟(tInfos.size());
                        i.ۦۨۘ(m3u8DownloadCount);
                        i.ۦۦۙ(m3u8DownloadPercent);
                    } else
                        i.ۦۥۦ(threadProgress);

                    // The completed state is forced only when a positive total is fully finished,
                    // and never for m3u8 groups.
                    if (length > 0 && finished >= length)
                        if (!i.ۦ۟ۧ(true, true))
                            if (!i.ۦ۟ۛ()) {
                                if (!hasM3U8)
                                    i.ۦۦۦ(105);
                            }

                    if (!hasM3U8 || i.ۦۚۨ() == 105 || i.ۦ۟ۛ() || i.ۦ۟ۧ(true, true))
                        i.ۦۤۤ(length);
                    else {
                        if (i.ۦ۟ۙ())
                            i.ۦۤۤ(cur.getLong(cur.getColumnIndex("length")));
                    }
                } else if (i.ۦۘ۠() != 1 && i.ۦۚۧ() <= 0)
                    i.ۦۤۤ(cur.getLong(cur.getColumnIndex("length")));

                // Torrent rows overwrite the length, finished count, thread count and several
                // flags set above. This block must stay after the thread aggregation, or those
                // values would be replaced by the thread sums.
                boolean isTorrent = cur.getInt(cur.getColumnIndex("is_torrent")) == 1;
                if (isTorrent && DownloadUtils.isTorrentSupported()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.ۦۙۙ(cur.getInt(cur.getColumnIndex("new_torrent")) == 1);
                        torrent.ۦۙ۟(cur.getString(cur.getColumnIndex("info_hash")));

                        i.ۦۤۤ(cur.getLong(cur.getColumnIndex("length")));

                        i.ۦۥۗ(cur.getLong(cur.getColumnIndex("torrent_finished")));
                        i.ۦۨ۠(1, true);

                        i.ۦۧ۠(true);
                        i.ۦۡۛ(true);
                        i.ۦۦۜ(0);
                        i.ۦۧۖ(true);
                        i.ۦۨۙ(8);

                        torrent.ۦۚۥ(cur.getInt(cur.getColumnIndex("is_sequential")) == 1);
                        torrent.ۦۙۧ(0L);
                        torrent.ۦۚ۠(0L);
                        torrent.ۦۙ۫(0.0);
                        torrent.ۦۙۛ(false);

                        torrent.ۦۚۧ(cur.getInt(cur.getColumnIndex("torrent_seeders")));
                        torrent.ۦۙۖ(cur.getInt(cur.getColumnIndex("torrent_leechers")));

                        add_torrent_params params = null;
                        if (!DownloadUtils.isEmpty(torrent.ۦۗۜ())) {
                            StorageFile resumeFile = new StorageFile(torrent.ۦۗۜ());
                            byte[] bytes = resumeFile.openInputStream2();

                            if (bytes != null) {
                                error_code ec = new error_code();
                                // Resume data is optional. A non-zero error code discards it, so
                                // the trackers then come from the .torrent file, and the upload
                                // and time counters keep their zero defaults.
                                params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(bytes), ec);
                                if (ec.value() != 0)
                                    params = null;
                            }
                        }

                        Priority[] priorities = DownloadUtils.parsePriorities(cur.getString(cur.getColumnIndex("file_priorities")));
                        long[] fileProgress = DownloadUtils.parseFileProgress(cur.getString(cur.getColumnIndex("file_progress")));

                        // File and tracker details are filled only when the stored path names an
                        // existing file. Otherwise the torrent keeps no file or tracker arrays.
                        if (!DownloadUtils.isEmpty(torrent.ۦۗۘ()) && new File(torrent.ۦۗۘ()).exists()) {
                            TorrentInfo tf = new TorrentInfo(new File(torrent.ۦۗۘ()));

                            torrent.ۦۙۥ(tf.comment());
                            // The value is widened to long before multiplying, so times past
                            // 2,147,483 seconds don't overflow int when converted to milliseconds.
                            torrent.ۦۚۨ((long) tf.creationDate() * 1000);
                            torrent.ۦۚ۟(tf.numPieces());
                            torrent.ۦۙۘ(tf.pieceLength());

                            TorrentFile[] torrentFiles = new TorrentFile[tf.numFiles()];

                            FileStorage fStorage = tf.files();
                            // If the progress or priority arrays are null or shorter than the file
                            // count, the missing indexes default to 0 bytes and Priority.NORMAL.
                            for (int j = 0; j < tf.numFiles(); j++) {
                                long download = 0;
                                if (fileProgress != null && j < fileProgress.length)
                                    download = fileProgress[j];

                                Priority priority = Priority.NORMAL;
                                if (priorities != null && j < priorities.length)
                                    priority = priorities[j];

                                torrentFiles[j] = new TorrentFile(j, fStorage.fileName(j), fStorage.filePath(j), download, fStorage.fileSize(j), priority);
                            }

                            Tracker[] trackers;
                            if (params != null) {
                                string_vector trVector = params.get_trackers();
                                int n = (int) trVector.size();

                                trackers = new Tracker[n];

                                for (int k = 0; k < n; k++)
                                    trackers[k] = new Tracker(trVector.get(k), 3, "");
                            } else {
                                ArrayList<AnnounceEntry> trackerEntries = tf.trackers();
                                int n = trackerEntries.size();
                                trackers = new Tracker[n];

                                for (int k = 0; k < n; k++)
                                    trackers[k] = new Tracker(trackerEntries.get(k).url(), 3, "");
                            }

                            torrent.ۦۙۡ(torrentFiles);
                            torrent.ۦۚۢ(trackers);
                        }

                        if (params != null) {
                            torrent.ۦۚۡ(params.getTotal_uploaded());
                            torrent.ۦۘۗ(params.getActive_time());
                            torrent.ۦۚۤ(params.getSeeding_time());
                            torrent.ۦۙۨ(params.getHave_pieces().count());
                        }

                        // Guarded so that a zero or negative total leaves the torrent progress
                        // unset instead of dividing by it.
                        if (i.ۦۘ۫() > 0) {
                            double progress = (double) torrent.ۦۘۥ() / i.ۦۘ۫();
                            torrent.ۦۚ۫(progress);
                        }

                        torrent.ۦۙۚ(DownloadUtils.parseTrackers(cur.getString(cur.getColumnIndex("new_trackers"))));

                        i.ۦۨۡ(torrent);
                    } catch (Exception e) {
                        Log.e("ThreadInfoDao", DownloadUtils.firstNonEmpty(e.getMessage(), e.toString()));
                    }
                }

                i.ۦۥۧ(cur.getInt(cur.getColumnIndex("move_file")) == 1);

                // Only rows that pass the context check are returned.
                if (i.ۦ۠ۛ(c))
                    infos.add(i);
            }
        } catch (Exception ignored) {
        } finally {
            DownloadUtils.closeQuietly(cur);
            infoGroups.clear();
        }

        // Any exception in the outer block ends loading early. The downloads collected before it
        // are still returned.
        return infos;
    }

    public Map<String, Integer> getProtectedContentConsents() {
        Cursor c = null;
        try {
            c = getDatabase().rawQuery("select host, selected from protected_content_consent", null);
            final Map<String, Integer> hosts = new HashMap<>(c.getCount());

            while (c.moveToNext()) {
                String host = c.getString(c.getColumnIndex("host"));
                // Hosts are lower-cased, so rows differing only in case collapse and the last one
                // wins. A null host throws, and the whole map is then replaced by an empty one.
                hosts.put(host.toLowerCase(), c.getInt(c.getColumnIndex("selected")));
            }

            return hosts;
        } catch (Exception e) {
            //do-nothing
        } finally {
            DownloadUtils.closeQuietly(c);
        }

        return new HashMap<>(0);
    }

    public List<String> getRecentFolders() {
        List<String> list = new ArrayList<>();

        Cursor c = null;
        try {
            // At most 10 paths are returned, highest _id first.
            c = getDatabase().rawQuery("select path from recent_folders order by _id desc limit 0, 10", null);

            while (c.moveToNext())
                list.add(c.getString(c.getColumnIndex("path")));
        } catch (Exception e) {
            //do-nothing
        } finally {
            DownloadUtils.closeQuietly(c);
        }

        return list;
    }
}
