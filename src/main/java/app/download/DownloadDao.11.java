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

/**
 * Data access object for the download list.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {
    /**
     * Loads the downloads, optionally limited to the given tags.
     *
     * @return the loaded downloads, non-null
     */
    public List<DownloadInfo> getDownloads(Context context, ArrayList<String> tags) {
        List<DownloadInfo> downloads = new ArrayList<>();
        try {
            // An empty tag list means nothing was selected and gives an empty result, while null
            // means no filter at all.
            if (tags != null && tags.size() == 0) {
                return new ArrayList<>();
            }

            Cursor cursor = null;

            // Without tags, rows in state 105 are left out; the tag query built below does not
            // apply that filter.
            String sql = "select * from downloads where state <> 105 order by addedon desc";
            if (tags != null && tags.size() > 0) {
                StringBuilder sb = new StringBuilder();
                String tag;
                sb.append("select * from downloads where upper(tag) in(");
                for (int i = 0; i < tags.size(); i++) {
                    // Tags match case-insensitively, and single quotes are doubled so a tag stays
                    // inside its SQL string literal.
                    tag = tags.get(i).toUpperCase().replace("'", "''");
                    sb.append("'").append(tag);
                    if (i == tags.size() - 1) {
                        sb.append("'");
                    } else {
                        sb.append("', ");
                    }
                }
                sb.append(") order by addedon desc");
                sql = sb.toString();
                sb.setLength(0);
            }

            SQLiteDatabase db = getDatabase();

            Map<String, List<ThreadInfo>> infoMap = new HashMap<>();
            Set<String> ids = new HashSet<>();

            Map<Integer, Set<String>> batchMap = new HashMap<>();
            Set<String> batch;
            int batchIndex = 0, batchSize = 99;

            try {
                cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    batch = batchMap.get(batchIndex);
                    // A new batch starts once the current one holds 100 tags (size above 99), so
                    // each threads query binds at most 100 parameters and stays under SQLite's
                    // limit on bound arguments. Tags are kept in sets, so a tag repeated within
                    // one batch is bound once.
                    if (batch == null || batch.size() > batchSize) {
                        if (batch != null) {
                            batchIndex++;
                        }
                        batch = new HashSet<>();
                        batchMap.put(batchIndex, batch);
                    }
                    String id = cursor.getString(cursor.getColumnIndex("tag"));
                    batch.add(id);
                }
                DownloadUtils.closeCursor(cursor);
            } catch (Exception ignored) {
                // If the first pass fails, nothing is loaded and the list comes back empty.
                return downloads;
            }

            Cursor c = null;
            String sql2;
            Set<String> ids2;

            try {
                // Threads
                for (Set<String> theseIds : batchMap.values()) {
                    sql2 = "select id, tag, uri, split_file_type, finished, length, m3u8key" +
                            " from threads where " + DownloadUtils.buildInClause("tag", theseIds.size());
                    ids2 = theseIds;
                    String[] args = ids2.toArray(new String[0]);
                    try {
                        c = db.rawQuery(sql2, args);
                        while (c.moveToNext()) {
                            ThreadInfo info = new ThreadInfo();
                            info.setThreadId(c.getInt(c.getColumnIndex("id")));
                            info.setTag(c.getString(c.getColumnIndex("tag")));
                            // The uri is read only until a thread of this tag has a non-empty one,
                            // so later threads of that tag keep no uri. One such thread is enough,
                            // because the progress pass below marks the whole download as split as
                            // soon as any of its threads has a uri.
                            if (!ids.contains(info.getTag())) {
                                info.setUri(c.getString(c.getColumnIndex("uri")));
                                if (!TextUtils.isEmpty(info.getUri())) {
                                    ids.add(info.getTag());
                                }
                            }
                            info.setSplitFileType(c.getInt(c.getColumnIndex("split_file_type")));
                            info.setFinished(c.getLong(c.getColumnIndex("finished")));
                            info.setLength(c.getLong(c.getColumnIndex("length")));
                            try {
                                info.setM3u8Key(c.getString(c.getColumnIndex("m3u8key")));
                            } catch (Throwable ignored) {
                                // The thread is kept without a key
                            }
                            List<ThreadInfo> list = infoMap.get(info.getTag());
                            if (list == null) {
                                list = new ArrayList<>();
                                infoMap.put(info.getTag(), list);
                            }
                            list.add(info);
                        }
                    } finally {
                        DownloadUtils.closeCursor(c);
                    }
                }
            } finally {
                // Clearing in finally frees the batch and uri sets even when a threads query
                // throws; that exception then reaches the outer catch.
                batchMap.clear();
                ids.clear();
            }

            float threadFinished;
            // Downloads
            try {
                // The same query runs a second time, and each row finds its own threads in infoMap
                // by tag.
                c = db.rawQuery(sql, null);
                while (c.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.setId(c.getInt(c.getColumnIndex("_id")));
                    info.setStateCode(c.getInt(c.getColumnIndex("state")));
                    // The priority starts as the raw stored state, before the overrides below
                    // change the state code.
                    info.setPriority(info.getStateCode());
                    info.setTag(c.getString(c.getColumnIndex("tag")));
                    info.setUri(c.getString(c.getColumnIndex("uri")));
                    info.setPath(c.getString(c.getColumnIndex("path")));
                    info.setName(c.getString(c.getColumnIndex("name")));
                    info.setThreadCount(c.getInt(c.getColumnIndex("threadnum")), false);
                    info.setResume(c.getInt(c.getColumnIndex("resume")));
                    // Resume is enabled only when the stored resume state is YES; any other value
                    // leaves it off.
                    info.setResumeEnabled(info.getResumeState() == TriState.YES);
                    String user = c.getString(c.getColumnIndex("user"));
                    String pass = DownloadUtils.decodePassword(c.getString(c.getColumnIndex("pass")));
                    info.setAuth(user, pass);
                    info.setType(c.getInt(c.getColumnIndex("type")));
                    info.setAddedOn(c.getString(c.getColumnIndex("addedon")));
                    info.setCompletedOn(c.getString(c.getColumnIndex("completedon")));
                    info.setScheduled(c.getInt(c.getColumnIndex("scheduled")) == 1);
                    info.setSpeedLimit(c.getInt(c.getColumnIndex("speedlimit")));
                    info.setTorrentUpLimit(c.getInt(c.getColumnIndex("torrent_up_limit")));
                    info.setWifiOnly(c.getInt(c.getColumnIndex("wifionly")) == 1);
                    info.setProxy(c.getInt(c.getColumnIndex("proxy")) == 1);
                    info.setRetry(c.getInt(c.getColumnIndex("retry")) == 1);
                    info.setUserAgent(c.getString(c.getColumnIndex("useragent")));
                    info.setReferer(c.getString(c.getColumnIndex("referer")));
                    info.setContentType(c.getString(c.getColumnIndex("contenttype")));
                    info.setMaxRetries(c.getInt(c.getColumnIndex("maxretries")));
                    info.setHidden(c.getInt(c.getColumnIndex("hidden")) == 1);
                    info.setM3u8ThreadNum(c.getInt(c.getColumnIndex("m3u8threadnum")));
                    info.setOrderNum(c.getInt(c.getColumnIndex("ordernum")));
                    info.setUseReferer(c.getInt(c.getColumnIndex("use_referer")));
                    info.setUseDbResume(c.getInt(c.getColumnIndex("use_db_resume")) == 1);
                    info.setThreadCountUser(c.getInt(c.getColumnIndex("thread_count_user")));
                    info.setOriginalName(c.getString(c.getColumnIndex("original_name")));
                    info.setOldPartsType(c.getInt(c.getColumnIndex("old_parts_type")) == 1);
                    info.setOldM3u8Type(c.getInt(c.getColumnIndex("old_m3u8_type")) == 1);
                    info.setHasNoAudio(c.getInt(c.getColumnIndex("has_no_audio")) == 1);
                    info.setAdvanceDownloadMethod(c.getInt(c.getColumnIndex("advance_download_method")) == 1);
                    info.setLinkType(c.getInt(c.getColumnIndex("link_type")));
                    info.setSpecialType(c.getInt(c.getColumnIndex("special_type")));
                    info.setUseUuid4Parts(c.getInt(c.getColumnIndex("use_uuid4_parts")) == 1);
                    info.setConversionNeeded(c.getInt(c.getColumnIndex("conversion_needed")) == 1);
                    info.setRuntime(c.getDouble(c.getColumnIndex("runtime")));
                    info.setCookies(c.getString(c.getColumnIndex("cookies")));
                    info.setRefererOrig(c.getString(c.getColumnIndex("referer_orig")));
                    info.setContentEncoding(c.getString(c.getColumnIndex("content_encoding")));
                    info.setActiveTime(c.getLong(c.getColumnIndex("active_time")));
                    info.setAudioUri(c.getString(c.getColumnIndex("audio_uri")));
                    info.setM3u8(c.getInt(c.getColumnIndex("is_m3u8")) == 1);
                    info.setM3u8Encrypted(c.getInt(c.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.setSplitType(c.getInt(c.getColumnIndex("is_split_type")) == 1);
                    info.setPartCount(c.getInt(c.getColumnIndex("part_count")));
                    info.setM3u8PercentCompletion(c.getInt(c.getColumnIndex("m3u8_percent_completeion")));
                    info.setVersion(c.getInt(c.getColumnIndex("version")));
                    info.setFfmpegConcatRequired(c.getInt(c.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.setIdentifier(c.getString(c.getColumnIndex("identifier")));
                    info.setFfmpegConcatRequiredAudio(c.getInt(c.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.setFfmpegConcatRequiredVideo(c.getInt(c.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                    info.setAdditionalHeaders(c.getString(c.getColumnIndex("additional_headers")));
                    info.setM3u8KeyReq(c.getInt(c.getColumnIndex("m3u8_key_req")) == 1);
                    info.setInitialUrl(c.getString(c.getColumnIndex("initial_url")));
                    info.setSecureUri(c.getInt(c.getColumnIndex("secure_uri")) == 1);
                    info.setAdditionalFields(c.getString(c.getColumnIndex("additional_fields")));

                    //Pending delete, finished, canceled.
                    if (info.isPendingDelete()) {
                        // The checks run in this order, so a pending delete overrides finished and
                        // finished overrides canceled.
                        info.setStateCode(171);
                    } else if (info.isFinished(true, false)) {
                        info.setStateCode(145);
                    } else if (info.isCanceled()) {
                        info.setStateCode(0);
                    }

                    // Thread Info related

                    List<ThreadInfo> threads = infoMap.get(info.getTag());
                    if (threads != null && !threads.isEmpty()) {
                        // Sums are kept in long so large multi-part downloads don't overflow.
                        long allFinished = 0, allLength = 0;
                        boolean unknownSplit = false;
                        int percent = 0;
                        int progressSum = 0;
                        TreeMap<Integer, Float> threadProgress = new TreeMap<>();
                        for (ThreadInfo thread : threads) {
                            // unknownSplit turns true at the first thread with a uri and stays
                            // true. Progress entries put for threads before that point are
                            // dropped, since threadProgress is only stored when no thread had a
                            // uri.
                            if (!unknownSplit && !DownloadUtils.isEmpty(thread.getUri())) {
                                unknownSplit = true;
                            }
                            allFinished += thread.getFinished();
                            allLength += thread.getLength();
                            if (thread.getLength() > 0) {
                                if (thread.getFinished() >= thread.getLength()) { //Finished thread.
                                    if (!unknownSplit) {
                                        threadFinished = 1;
                                        threadProgress.put(thread.getThreadId(), threadFinished);
                                    }
                                    // percent counts whole finished threads, not a percentage;
                                    // with 3 of 4 threads done it is 3.
                                    percent++;
                                    progressSum += 100;
                                } else { //Not finished thread.
                                    // This is the per-thread fraction: 50 of 200 bytes gives 0.25
                                    // and adds 25 to progressSum. The compound assignment
                                    // truncates to int, so 0.259 adds 25. Threads with zero or
                                    // negative length add nothing and don't count in percent.
                                    threadFinished = (float) (double) thread.getFinished() / thread.getLength();
                                    progressSum += threadFinished * 100;
                                    if (!unknownSplit) {
                                        threadProgress.put(thread.getThreadId(), threadFinished);
                                    }
                                }
                            } else if (!unknownSplit) {
                                threadProgress.put(thread.getThreadId(), 0f);
                            }

                            if (!info.isNeedSplit() && !DownloadUtils.isEmpty(thread.getM3u8Key())) {
                                info.setM3u8Encrypted(true);
                            }
                            if (thread.getSplitFileType() > 0 && !info.isM3u8Parsed()) {
                                info.setSplitType(true);
                            }
                        }

                        info.setThreadCount(threads.size());
                        if (info.getThreadCount() <= 0) {
                            info.setThreadCount(info.getDefaultThreadCount());
                        }

                        info.setFinished(allFinished);
                        info.setM3u8(unknownSplit);
                        if (unknownSplit) {
                            info.setPartCount(threads.size());
                            info.setM3u8PercentCompletion(percent);
                            info.setProgressSum(progressSum);
                        } else {
                            info.setThreadProgress(threadProgress);
                        }
                        if (allLength > 0) {
                            // When the threads hold every byte but the row is in neither a
                            // finished nor a completed state, a non-split download is set to 105,
                            // the state the untagged query leaves out.
                            if (allFinished >= allLength &&
                                    !info.isFinished(true, true) && !info.isCompletedState()) {
                                if (!unknownSplit) {
                                    info.setStateCode(105);
                                }
                            }
                        }
                        if (unknownSplit && info.getStateCode() != 105 &&
                                !info.isCompletedState() && !info.isFinished(true, true)) {
                            // Split downloads still in progress take their length from the
                            // downloads row, and only when the length is known. Everything else
                            // uses the sum of thread lengths: threads of 100 and 300 bytes give
                            // 400.
                            if (info.isLengthKnown()) {
                                info.setLength(c.getLong(c.getColumnIndex("length")));
                            }
                        } else {
                            info.setLength(allLength);
                        }
                    } else if (info.getType() != 1 &&
                            info.getLength() <= 0) {
                        // With no thread rows, the row's length is used for types other than 1
                        // whose length is not yet positive.
                        info.setLength(c.getLong(c.getColumnIndex("length")));
                    }

                    // Torrent rows override what the thread pass set: length and finished come
                    // from the torrent columns, with one thread, type 8, retry on and max retries
                    // 0.
                    if (c.getInt(c.getColumnIndex("is_torrent")) == 1 &&
                            DownloadUtils.isTorrentEnabled()) {
                        //Torrent
                        try {
                            Torrent torrentp = new Torrent();
                            torrentp.setNewTorrent(c.getInt(c.getColumnIndex("new_torrent")) == 1);
                            torrentp.setInfoHash(c.getString(c.getColumnIndex("info_hash")));
                            info.setLength(c.getLong(c.getColumnIndex("length")));
                            info.setFinished(c.getLong(c.getColumnIndex("torrent_finished")));
                            info.setThreadCount(1, true);
                            info.setPrepared(true);
                            info.setResumeEnabled(true);
                            info.setMaxRetries(0);
                            info.setRetry(true);
                            info.setType(8);
                            torrentp.setSequential(c.getInt(c.getColumnIndex("is_sequential")) == 1);

                            // Session figures start at zero on load; totals held in the resume
                            // data are filled in further down.
                            torrentp.setDownloaded(0);
                            torrentp.setActiveTime(0L);
                            torrentp.setRatio(0d);
                            torrentp.setSeeding(false);

                            torrentp.setSeeders(c.getInt(c.getColumnIndex("torrent_seeders")));
                            torrentp.setLeechers(c.getInt(c.getColumnIndex("torrent_leechers")));

                            //Resume file
                            add_torrent_params p = null;
                            // Resume data is looked up by info hash. If none exists or it fails to
                            // parse, p stays null and the trackers come from the .torrent file
                            // instead.
                            if (!DownloadUtils.isEmpty(torrentp.getInfoHash())) {
                                DownloadFile torrentFile2 = new DownloadFile(torrentp.getInfoHash());
                                byte[] resumeData = torrentFile2.openInputStream2();
                                if (resumeData != null) {
                                    error_code ec = new error_code();
                                    p = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(resumeData), ec);
                                    if (ec.value() != 0) {
                                        p = null;
                                    }
                                }
                            }

                            String torrentPrio = c.getString(c.getColumnIndex("file_priorities"));
                            Priority[] priorities = DownloadUtils.parsePriorities(torrentPrio);
                            String torrentProg = c.getString(c.getColumnIndex("file_progress"));
                            long[] progresses = DownloadUtils.parseProgress(torrentProg);
                            if (!DownloadUtils.isEmpty(torrentp.getTorrentPath()) &&
                                    new File(torrentp.getTorrentPath()).exists()) {
                                TorrentInfo torrentInfo = new TorrentInfo(new File(torrentp.getTorrentPath()));
                                torrentp.setComment(torrentInfo.comment());
                                // libtorrent gives the creation date in seconds; times 1000 gives
                                // milliseconds, so 5 s becomes 5000 ms.
                                torrentp.setCreationDate(torrentInfo.creationDate() * 1000);
                                torrentp.setNumPieces(torrentInfo.numPieces());
                                torrentp.setPieceLength(torrentInfo.pieceLength());

                                TorrentFile[] torrentfiles = new TorrentFile[torrentInfo.numFiles()];
                                FileStorage fs = torrentInfo.files();

                                // The stored progress and priority lists may be missing or shorter
                                // than the file count. Files past their end get 0 bytes and NORMAL
                                // priority.
                                for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                    long fprog = 0;
                                    if (progresses != null && i < progresses.length) {
                                        fprog = progresses[i];
                                    }
                                    Priority fprio = Priority.NORMAL;
                                    if (priorities != null && i < priorities.length) {
                                        fprio = priorities[i];
                                    }
                                    torrentfiles[i] = new TorrentFile(i, fs.fileName(i), fs.filePath(i), fprog, fs.fileSize(i), fprio);
                                }

                                Tracker[] trackers;
                                if (p != null) {
                                    // Trackers from resume data take precedence over those listed
                                    // in the .torrent file.
                                    string_vector t = p.get_trackers();
                                    trackers = new Tracker[(int) t.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(t.get(i), 3, "");
                                    }
                                } else {
                                    ArrayList<AnnounceEntry> t = torrentInfo.trackers();
                                    trackers = new Tracker[t.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(t.get(i).url(), 3, "");
                                    }
                                }

                                torrentp.setFiles(torrentfiles);
                                torrentp.setTrackers(trackers);
                            }

                            if (p != null) {
                                torrentp.setTotalUploaded(p.getTotal_uploaded());
                                torrentp.setTotalActiveTime(p.getActive_time());
                                torrentp.setSeedingTime(p.getSeeding_time());
                                torrentp.setPiecesCount(p.getHave_pieces().count());
                            }

                            // The guard skips the ratio for a zero or negative size instead of
                            // producing an infinite or NaN value; 500 uploaded on a size of 250
                            // gives 2.0.
                            if (info.getTotalSize() > 0) {
                                torrentp.setShareRatio((double) torrentp.getTotalUploaded() / (double) info.getTotalSize());
                            }

                            torrentp.setNewTrackers(DownloadUtils.parseTrackers(
                                    c.getString(c.getColumnIndex("new_trackers"))));

                            info.setTorrent(torrentp);
                        } catch (Exception e) {
                            // Any failure in the torrent part is logged and the download is still
                            // listed, without a torrent attached.
                            Log.e("ThreadInfoDao", DownloadUtils.formatError(e.getMessage(), e.toString()));
                        }
                    }
                    info.setMoveFile(c.getInt(c.getColumnIndex("move_file")) == 1);

                    // Finished and pending-delete downloads are left out. A scheduled one is
                    // listed only when it is Wi-Fi only and the device is on Wi-Fi right now.
                    if (!info.isFinished(true, true) &&
                            !info.isPendingDelete()
                            && (!info.isScheduled() ||
                            (info.isWifiOnly() && DownloadUtils.getNetworkState(context).isWifi())
                    )
                            ) {
                        downloads.add(info);
                    }
                }
            } finally {
                DownloadUtils.closeCursor(c);
                infoMap.clear();
            }
            return downloads;
        } catch (Exception ignored) {
            // Return what was loaded before the failure
        }
        return downloads;
    }

    /**
     * Returns the stored consent choice for the host, or -1 when no row matches or the query
     * fails. Only the first matching row is read.
     */
    public int getConsentSelected(String baseUri) {
        SQLiteDatabase db = getDatabase();
        Cursor c;
        int selected = -1;
        c = null;
        try {
            String url = "select selected from protected_content_consent where host = ?";
            c = db
                    .rawQuery(url, new String[]{
                            baseUri
                    });
            while (c.moveToNext()) {
                selected = c.getInt(c.getColumnIndex("selected"));
                break;
            }
        } catch (Throwable ignored) {
            // Unknown consent on failure
        } finally {
            DownloadUtils.closeCursor(c);
        }
        return selected;
    }

}
