package app.download;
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
import java.util.Set;
import java.util.TreeMap;

public class DownloadDao extends BaseDao<ThreadInfo> {

    /**
     * Returns the downloads whose tag is in tags, newest addedon first. Null or empty tags give an
     * empty list. Any exception ends the read, and the downloads collected so far are returned, so
     * the result is never null.
     */
    public List<DownloadInfo> queryDownloads(List<String> tags) {
        if (tags == null || tags.size() == 0) {
            return new ArrayList<>();
        }

        List<DownloadInfo> downloads = new ArrayList<>();

        String query;
        StringBuilder sb;

        try {
            sb = new StringBuilder();
            sb.append("select * from downloads where upper(tag) in(");

            for (int ix = 0; ix < tags.size(); ix++) {
                sb.append("'");
                // Single quotes are doubled to stay inside the SQL literal. A tag a'b becomes
                // 'A''B'. Upper-casing both sides makes the match case-insensitive.
                sb.append(tags.get(ix).toUpperCase().replace("'", "''"));

                // The last tag gets no trailing comma before the closing parenthesis.
                if (ix == tags.size() - 1) {
                    sb.append("'");
                } else {
                    sb.append("'");
                    sb.append(", ");
                }
            }

            sb.append(") order by addedon desc");

            query = sb.toString();
            sb.setLength(0);

            SQLiteDatabase db = getDatabase();

            HashMap<String, List<ThreadInfo>> threadInfoListMap = new HashMap<>();
            Set<String> downloadsForThreads = new HashSet<>();
            Cursor cursor = db.rawQuery(query, null);

            DownloadInfo di;
            List<ThreadInfo> tis;

            // Split the "in clause" into several blocks
            HashMap<Integer, Set<String>> idCountMap = new HashMap<>();
            String[] args;
            int counter = 0;

            // Tags are grouped into blocks of at most 100. A new block starts only once the
            // current set holds 100, so 250 distinct tags give blocks of 100, 100 and 50. This
            // keeps the bound arguments of each threads query at 100 or fewer.
            while (cursor.moveToNext()) {
                Set<String> tagIds = idCountMap.get(counter);

                if (tagIds == null || tagIds.size() > 99) {
                    if (tagIds != null) {
                        counter++;
                    }

                    tagIds = new HashSet<>();
                    idCountMap.put(counter, tagIds);
                }

                String tag = cursor.getString(cursor.getColumnIndex("tag"));
                tagIds.add(tag);
            }

            DownloadUtils.closeQuietly(cursor);

            try {
                for (Set<String> tagIds : idCountMap.values()) {
                    args = tagIds.toArray(new String[0]);
                    // The in clause is built for tagIds.size() entries, matching the args array
                    // bound to it.
                    cursor = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where "
                            + DownloadUtils.buildInClause("tag", tagIds.size()), args);

                    try {
                        ThreadInfo threadInfo;
                        String tag;
                        List<ThreadInfo> threadInfoList;

                        while (cursor.moveToNext()) {
                            threadInfo = new ThreadInfo();
                            threadInfo.O(cursor.getInt(cursor.getColumnIndex("id")));

                            tag = cursor.getString(cursor.getColumnIndex("tag"));
                            threadInfo.ۦۗۦ(tag);

                            // The uri is read until one thread of the download has a non-empty one
                            if (!downloadsForThreads.contains(threadInfo.ۦۖۧ())) {
                                threadInfo.ۦۘۤ(cursor.getString(cursor.getColumnIndex("uri")));

                                // A blank uri leaves the tag unmarked, so the next thread row of
                                // that tag reads its uri again.
                                if (!TextUtils.isEmpty(threadInfo.ۦۗ۫())) {
                                    downloadsForThreads.add(threadInfo.ۦۖۧ());
                                }
                            }

                            threadInfo.ۦۗۘ(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                            threadInfo.ۦۗۨ(cursor.getLong(cursor.getColumnIndex("finished")));
                            threadInfo.ۦۗۛ(cursor.getLong(cursor.getColumnIndex("length")));

                            // A failure reading m3u8key leaves that field unset. The rest of the
                            // thread row is still kept.
                            try {
                                threadInfo.ۦۗۙ(cursor.getString(cursor.getColumnIndex("m3u8key")));
                            } catch (Throwable th) {
                                // ignore
                            }

                            // Thread rows are grouped per ۦۖۧ() value so each download can find
                            // its own threads.
                            threadInfoList = threadInfoListMap.get(threadInfo.ۦۖۧ());

                            if (threadInfoList == null) {
                                threadInfoList = new ArrayList<>();
                                threadInfoListMap.put(threadInfo.ۦۖۧ(), threadInfoList);
                            }

                            threadInfoList.add(threadInfo);
                        }
                    } finally {
                        DownloadUtils.closeQuietly(cursor);
                    }
                }
            } finally {
                idCountMap.clear();
                downloadsForThreads.clear();
            }

            cursor = null;

            try {
                // The same SQL as the first pass runs again, so rows come in the same addedon
                // order as the tags collected above.
                cursor = db.rawQuery(query, null);

                while (cursor.moveToNext()) {
                    di = new DownloadInfo();
                    di.ۦۤۦ(cursor.getInt(cursor.getColumnIndex("_id")));

                    // Initialized with a value from the database but it will be
                    // updated later using the values from the threads.
                    di.ۦۦۦ(cursor.getInt(cursor.getColumnIndex("state")));
                    di.ۦۥ۠(di.ۦۚۨ());

                    di.ۦۤ۫(cursor.getString(cursor.getColumnIndex("tag")));
                    di.ۦۨۗ(cursor.getString(cursor.getColumnIndex("uri")));
                    di.ۦۤۖ(cursor.getString(cursor.getColumnIndex("path")));
                    di.ۦۥۨ(cursor.getString(cursor.getColumnIndex("name")));
                    di.ۦۨ۠(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    di.ۦۧۚ(cursor.getInt(cursor.getColumnIndex("resume")));
                    di.ۦۡۛ(di.ۦۙۚ() == TriState.YES);

                    di.ۦۢۡ(cursor.getString(cursor.getColumnIndex("user")),
                            DownloadUtils.decodePass(cursor.getString(cursor.getColumnIndex("pass"))));
                    di.ۦۨۙ(cursor.getInt(cursor.getColumnIndex("type")));
                    di.ۦۡۢ(cursor.getString(cursor.getColumnIndex("addedon")));
                    di.ۦۢۤ(cursor.getString(cursor.getColumnIndex("completedon")));
                    di.ۦۦۨ(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    di.ۦۤۗ(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    di.ۦۨۖ(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    di.ۦۧۧ(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                    di.ۦۥۤ(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    di.ۦۧۖ(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    di.ۦۧۡ(cursor.getString(cursor.getColumnIndex("useragent")));
                    di.ۦۧۜ(cursor.getString(cursor.getColumnIndex("referer")));
                    di.ۦۢ۟(cursor.getString(cursor.getColumnIndex("contenttype")));
                    di.ۦۦۜ(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    di.ۦۤۨ(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    di.ۦۦ۟(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    di.ۦۥ۟(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    di.ۦۧ۬(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    di.ۦۧ۫(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                    di.ۦۨۛ(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    di.ۦۥ۫(cursor.getString(cursor.getColumnIndex("original_name")));
                    di.ۦۥۢ(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    di.ۦۥۡ(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                    di.ۦۥۖ(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    di.ۦۢ۬(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                    di.ۦۤۥ(cursor.getInt(cursor.getColumnIndex("link_type")));
                    di.ۦۦۢ(cursor.getInt(cursor.getColumnIndex("special_type")));
                    di.ۦۧۤ(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    di.ۦۢۜ(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                    di.ۦۦ۫(cursor.getDouble(cursor.getColumnIndex("runtime")));

                    di.ۦۢۢ(cursor.getString(cursor.getColumnIndex("cookies")));
                    di.ۦۧۙ(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    di.ۦۢۨ(cursor.getString(cursor.getColumnIndex("content_encoding")));

                    di.ۦۡۜ(cursor.getLong(cursor.getColumnIndex("active_time")));
                    di.ۦۢۦ(cursor.getString(cursor.getColumnIndex("audio_uri")));

                    di.ۦۤۢ(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    di.ۦۦۛ(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    di.ۦۦۡ(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    di.ۦۨ۟(cursor.getInt(cursor.getColumnIndex("part_count")));
                    di.ۦۨۘ(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                    di.ۦۧۢ(cursor.getInt(cursor.getColumnIndex("version")));
                    di.ۦۧۥ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    di.ۦۤۧ(cursor.getString(cursor.getColumnIndex("identifier")));
                    di.ۦۧۦ(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    di.ۦۨ۬(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    di.ۦۡ۠(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    di.ۦۦۚ(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                    di.ۦۤ۬(cursor.getString(cursor.getColumnIndex("initial_url")));
                    di.ۦۦ۬(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                    di.ۦۡ۟(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    // Only the first matching check applies, in this order. When none matches, the
                    // state read from the row stays.
                    if (di.ۦۜ۟()) {
                        di.ۦۦۦ(171);
                    } else if (di.ۦ۟ۧ(true, false)) {
                        di.ۦۦۦ(145);
                    } else if (di.ۦۜ۠()) {
                        di.ۦۦۦ(0);
                    }

                    tis = threadInfoListMap.get(di.ۦۛ۟());

                    if (tis != null && !tis.isEmpty()) {
                        long downloaded = 0;
                        long totalLength = 0;

                        // uriOff turns true at the first thread with a non-blank uri and then
                        // stays true. Threads seen before that one have already put their
                        // fractions into percentageMap.
                        boolean uriOff = false;
                        int percent = 0;
                        TreeMap<Integer, Float> percentageMap = new TreeMap<>();

                        float percentage;
                        int completedParts = 0;

                        for (ThreadInfo ti : tis) {
                            if (!uriOff) {
                                if (!DownloadUtils.isBlank(ti.ۦۗ۫())) {
                                    uriOff = true;
                                }
                            }

                            downloaded += ti.ۦۖۡ();
                            totalLength += ti.ۦۖۤ();

                            // Each thread with a positive length adds 100 when finished, otherwise
                            // 100 times its finished fraction. The int percent truncates on every
                            // add: 250 of 750 bytes adds 33, not 33.33. Threads with length 0 add
                            // nothing here but still count in tis.size().
                            if (ti.ۦۖۤ() > 0) {
                                if (ti.ۦۖۡ() >= ti.ۦۖۤ()) {
                                    if (!uriOff) {
                                        percentageMap.put(ti.ۦۖۦ(), 1.0f);
                                    }

                                    completedParts++;
                                    percent += 100;
                                } else {
                                    // The ratio is computed in float. The length is known to be
                                    // positive here, so there is no division by zero.
                                    percentage = (float) ti.ۦۖۡ() / ti.ۦۖۤ();
                                    percent += 100.0f * percentage;

                                    if (!uriOff) {
                                        percentageMap.put(ti.ۦۖۦ(), percentage);
                                    }
                                }
                            }
                            else {
                                if (!uriOff) {
                                    percentageMap.put(ti.ۦۖۦ(), 0.0f);
                                }
                            }

                            if (!di.ۦ۟ۤ()) {
                                if (!DownloadUtils.isBlank(ti.ۦۖۚ())) {
                                    di.ۦۦۛ(true);
                                }
                            }

                            if (ti.ۦۖۜ() > 0) {
                                if (!di.ۦۢۖ()) {
                                    di.ۦۦۡ(true);
                                }
                            }
                        }

                        di.ۦۨۚ(tis.size());

                        // When the thread count read back is not positive, ۦۚۛ() is used instead.
                        if (di.ۦۚۗ() <= 0) {
                            di.ۦۨۚ(di.ۦۚۛ());
                        }

                        di.ۦۥۗ(downloaded);
                        di.ۦۤۢ(uriOff);

                        // With uriOff, the part count, the completed count and the percent come
                        // from the threads. They replace the part_count and
                        // m3u8_percent_completeion values read from the row. ۦۤۢ likewise takes
                        // uriOff in place of is_m3u8.
                        if (uriOff) {
                            di.ۦۨ۟(tis.size());
                            di.ۦۨۘ(completedParts);
                            di.ۦۦۙ(percent);
                        } else {
                            di.ۦۥۦ(percentageMap);
                        }

                        // State 105 is set only when a positive total is fully downloaded, uriOff
                        // is false and neither the ۦ۟ۧ(true, true) check nor ۦ۟ۛ() holds.
                        if (totalLength > 0 && downloaded >= totalLength) {
                            if (!di.ۦ۟ۧ(true, true)) {
                                if (!di.ۦ۟ۛ()) {
                                    if (!uriOff) {
                                        di.ۦۦۦ(105);
                                    }
                                }
                            }
                        }

                        // In these cases the length is the sum over threads. Otherwise the row's
                        // length is used only when ۦ۟ۙ() holds, and stays unchanged if it doesn't.
                        if (!uriOff || di.ۦۚۨ() == 105 || di.ۦ۟ۛ() || di.ۦ۟ۧ(true, true)) {
                            di.ۦۤۤ(totalLength);
                        } else {
                            if (di.ۦ۟ۙ()) {
                                di.ۦۤۤ(cursor.getLong(cursor.getColumnIndex("length")));
                            }
                        }
                    } else {
                        // With no thread rows, the row's length is used only when ۦۘ۠() is not 1
                        // and ۦۚۧ() is not positive.
                        if (di.ۦۘ۠() != 1 && di.ۦۚۧ() <= 0) {
                            di.ۦۤۤ(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }

                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;

                    // With torrents disabled, an is_torrent row is loaded like a plain download,
                    // with no torrent attached.
                    if (isTorrent) {
                        if (DownloadUtils.isTorrentEnabled()) {
                            try {
                                Torrent torrent = new Torrent();
                                torrent.ۦۙۙ(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                                torrent.ۦۙ۟(cursor.getString(cursor.getColumnIndex("info_hash")));

                                // For torrents, length and finished bytes always come from the row
                                // and replace any values summed from threads.
                                long torrentLength = cursor.getLong(cursor.getColumnIndex("length"));
                                di.ۦۤۤ(torrentLength);

                                long torrentFinishedBytes = cursor.getLong(cursor.getColumnIndex("torrent_finished"));
                                di.ۦۥۗ(torrentFinishedBytes);

                                // These fixed values overwrite threadnum, resume, maxretries,
                                // retry and type read from the row above.
                                di.ۦۨ۠(1, true);
                                di.ۦۧ۠(true);
                                di.ۦۡۛ(true);
                                di.ۦۦۜ(0);
                                di.ۦۧۖ(true);
                                di.ۦۨۙ(8);

                                torrent.ۦۚۥ(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);

                                // Transfer counters start at zero on every load. Only the seeders
                                // and leechers come from the row.
                                torrent.ۦۙۧ(0L);
                                torrent.ۦۚ۠(0L);
                                torrent.ۦۙ۫(0.0);
                                torrent.ۦۙۛ(false);

                                torrent.ۦۚۧ(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                                torrent.ۦۙۖ(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                                add_torrent_params resumeParams = null;

                                // Resume data is read only when ۦۗۜ() gives a non-blank path. A
                                // null read leaves resumeParams null, and trackers then come from
                                // the torrent file.
                                if (!DownloadUtils.isBlank(torrent.ۦۗۜ())) {
                                    DownloadFile fl = new DownloadFile(torrent.ۦۗۜ());
                                    byte[] blob = fl.readBytes();

                                    if (blob != null) {
                                        error_code ec = new error_code();
                                        resumeParams = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(blob), ec);

                                        if (ec.value() != 0) {
                                            // Unreadable resume data is ignored
                                            resumeParams = null;
                                        }
                                    }
                                }

                                Priority[] filePriorities = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                                long[] fileProgress = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                                if (!DownloadUtils.isBlank(torrent.ۦۗۘ())) {
                                    if (new File(torrent.ۦۗۘ()).exists()) {
                                        TorrentInfo ti = new TorrentInfo(new File(torrent.ۦۗۘ()));
                                        torrent.ۦۙۥ(ti.comment());
                                        // Seconds are turned into milliseconds with long
                                        // arithmetic: 1,600,000,000 becomes 1,600,000,000,000.
                                        torrent.ۦۚۨ(ti.creationDate() * 1000L);
                                        torrent.ۦۚ۟(ti.numPieces());
                                        torrent.ۦۙۘ(ti.pieceLength());

                                        TorrentFile[] torrentFiles = new TorrentFile[ti.numFiles()];
                                        FileStorage fs = ti.files();

                                        // Missing or short progress and priority arrays fall back
                                        // to 0 and Priority.NORMAL per file. Extra entries beyond
                                        // numFiles are ignored.
                                        for (int ix = 0; ix < ti.numFiles(); ix++) {
                                            long progress = 0;
                                            Priority priority = Priority.NORMAL;

                                            if (fileProgress != null && ix < fileProgress.length) {
                                                progress = fileProgress[ix];
                                            }

                                            if (filePriorities != null && ix < filePriorities.length) {
                                                priority = filePriorities[ix];
                                            }

                                            TorrentFile torrentFile = new TorrentFile(ix, fs.fileName(ix), fs.filePath(ix), progress, fs.fileSize(ix), priority);
                                            torrentFiles[ix] = torrentFile;
                                        }

                                        Tracker[] jtrackers;

                                        // Trackers come from the resume data when present, else from the torrent file
                                        if (resumeParams != null) {
                                            string_vector trackers = resumeParams.get_trackers();
                                            int numTrackers = (int) trackers.size();
                                            jtrackers = new Tracker[numTrackers];

                                            for (int ix = 0; ix < numTrackers; ix++) {
                                                jtrackers[ix] = new Tracker(trackers.get(ix), 3, "");
                                            }
                                        } else {
                                            ArrayList<AnnounceEntry> trackers = ti.trackers();
                                            jtrackers = new Tracker[trackers.size()];

                                            for (int ix = 0; ix < jtrackers.length; ix++) {
                                                jtrackers[ix] = new Tracker(trackers.get(ix).url(), 3, "");
                                            }
                                        }

                                        torrent.ۦۙۡ(torrentFiles);
                                        torrent.ۦۚۢ(jtrackers);
                                    }
                                }

                                if (resumeParams != null) {
                                    torrent.ۦۚۡ(resumeParams.getTotal_uploaded());
                                    torrent.ۦۘۗ(resumeParams.getActive_time());
                                    torrent.ۦۚۤ(resumeParams.getSeeding_time());
                                    torrent.ۦۙۨ(resumeParams.getHave_pieces().count());
                                }

                                // The guard avoids division by zero. The cast keeps the fraction:
                                // 3,000,000 over 2,000,000 gives 1.5, not 1.
                                if (di.ۦۘ۫() > 0) {
                                    torrent.ۦۚ۫((double) torrent.ۦۘۥ() / di.ۦۘ۫());
                                }

                                String newTrackers = cursor.getString(cursor.getColumnIndex("new_trackers"));
                                torrent.ۦۙۚ(DownloadUtils.parseNewTrackers(newTrackers));

                                di.ۦۨۡ(torrent);
                            } catch (Exception e) {
                                Log.e("ThreadInfoDao", DownloadUtils.formatLogMessage(e.getMessage(), e.toString()));
                            }
                        }
                    }

                    // Read for every row, torrent or not.
                    di.ۦۥۧ(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);

                    downloads.add(di);
                }
            } finally {
                DownloadUtils.closeQuietly(cursor);
                threadInfoListMap.clear();
            }
        } catch (Exception e) {
            // The downloads read so far are returned
        }

        return downloads;
    }
}
