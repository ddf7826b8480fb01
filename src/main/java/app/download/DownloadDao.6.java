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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DownloadDao extends FilterHolder<ThreadInfo> {

    /**
     * Loads the downloads with the given ids, newest first by addedon, and fills in thread
     * progress and torrent details. A null or empty id array returns an empty list. Exceptions are
     * swallowed, so a failure part way returns only the rows built so far.
     */
    public List<DownloadInfo> getDownloads(final int[] resultsIds, final boolean skipFilter) {
        List<DownloadInfo> returnResult = new ArrayList<>();

        if (resultsIds == null || resultsIds.length == 0)
            return new ArrayList<>();

        try {
            SQLiteDatabase db = getDatabase();

            Map<Integer, List<ThreadInfo>> infoMap = new HashMap<>();

            // keys whose uri has already been read
            Set<Integer> uriThreadIds = new HashSet<>();

            Set<String> tagIds;


            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("select * from downloads where _id in(");


            for (int i = 0; i < resultsIds.length; i++) {
                if (i > 0) {
                    queryBuilder.append(", ");
                }
                queryBuilder.append(resultsIds[i]);
            }
            queryBuilder.append(") order by addedon desc");
            final String query = queryBuilder.toString();

            queryBuilder.setLength(0);

            Cursor cursor = null;

            //get tag ids
            try {
                cursor = db.rawQuery(query, null);

                Set<String> tmplist;
                Map<Integer, Set<String>> tagMap = new HashMap<>();
                int count = 0;
                // Splits the distinct tags into batches of at most 100, so each threads query has
                // a bounded number of bound parameters. For example, 250 rows with distinct tags
                // give batches of 100, 100 and 50. Duplicate tags collapse in the set, so a batch
                // can cover more than 100 rows.
                while (cursor.moveToNext()) {
                    tmplist = tagMap.get(count);
                    if (tmplist == null || tmplist.size() > 99) {
                        if (tmplist != null) {
                            count++;
                        }
                        tmplist = new HashSet<>();
                        tagMap.put(count, tmplist);
                    }
                    final String tmp = cursor.getString(cursor.getColumnIndex("tag"));
                    tmplist.add(tmp);
                }

                // The cursor is closed and set to null after each query, so the finally block
                // closes only a cursor left open by an exception.
                DownloadUtils.closeCursor(cursor);

                cursor = null;

                for (final Iterator<Set<String>> it = tagMap.values().iterator(); it.hasNext(); ) {
                    tagIds = it.next();
                    cursor = db.rawQuery("select id, tag, uri, split_file_type, finished, length, m3u8key from threads where " + DownloadUtils.makePlaceholders("tag", tagIds.size()), tagIds.toArray(new String[0]));
                    while (cursor.moveToNext()) {
                        final ThreadInfo threadInfo = new ThreadInfo();
                        threadInfo.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                        threadInfo.setTag(cursor.getString(cursor.getColumnIndex("tag")));

                        // A thread id takes its uri only from the first of its rows that has a
                        // non-empty uri. Later rows with the same id keep a null uri. The set is
                        // cleared after this pass.
                        if (!uriThreadIds.contains(threadInfo.getThreadId())) {
                            threadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                            if (!TextUtils.isEmpty(threadInfo.getUri())) {
                                uriThreadIds.add(threadInfo.getThreadId());
                            }
                        }


                        threadInfo.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                        threadInfo.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                        threadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        // If reading the m3u8key column throws, the key stays unset and the row is
                        // still used.
                        try {
                            threadInfo.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                        } catch (Throwable e) {
                            // ignore
                        }
                        List<ThreadInfo> tmplist2 = infoMap.get(threadInfo.getThreadId());
                        if (tmplist2 == null) {
                            tmplist2 = new ArrayList<>();
                            infoMap.put(threadInfo.getThreadId(), tmplist2);
                        }
                        tmplist2.add(threadInfo);
                    }
                    DownloadUtils.closeCursor(cursor);
                    cursor = null;
                }
                tagMap.clear();
                uriThreadIds.clear();
            } finally {
                DownloadUtils.closeCursor(cursor);
            }


            cursor = null;

            try {
                // Runs the same query again, so rows come back in the same addedon order as the
                // tag pass.
                cursor = db.rawQuery(query, null);
                queryBuilder.setLength(0);

                List<ThreadInfo> tmplist2;
                float progress;
                TreeMap<Integer, Float> progress2;
                while (cursor.moveToNext()) {
                    final DownloadInfo info = new DownloadInfo();
                    info.setResumable(skipFilter);
                    info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    info.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                    info.setStatusFromState(info.getStateCode());
                    info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                    info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                    info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                    info.setName(cursor.getString(cursor.getColumnIndex("name")));

                    info.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                    info.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                    info.setResumeSupported(info.getResumeSupport() == TriState.YES);

                    // The password is decrypted before it is stored on the object.
                    info.setCredentials(
                            cursor.getString(cursor.getColumnIndex("user")),
                            DownloadUtils.decryptPassword(cursor.getString(cursor.getColumnIndex("pass")))
                    );

                    info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    info.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                    info.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                    info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                    info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                    info.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                    info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);

                    info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                    info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                    info.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                    info.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                    info.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                    info.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                    info.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                    info.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                    info.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                    info.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                    info.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                    info.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                    info.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));

                    info.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                    info.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);

                    info.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                    info.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);

                    info.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                    info.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));

                    info.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                    info.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);

                    info.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                    info.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                    info.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                    info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                    info.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));

                    info.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));
                    info.setIsM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                    info.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                    info.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                    info.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                    info.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));

                    info.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    info.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                    info.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));

                    info.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                    info.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);

                    info.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                    info.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);

                    info.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                    info.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);

                    info.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                    // Remaps the state code before progress is added up, so the checks below see
                    // the remapped value.
                    if (info.isPending()) {
                        info.setStateCode(171);
                    } else if (info.isFinishedState(true, false)) {
                        info.setStateCode(145);
                    } else if (info.isQueued()) {
                        info.setStateCode(0);
                    }

                    long downloaded = 0;
                    // Thread rows are grouped by thread id, and the lookup here uses the download
                    // id.
                    tmplist2 = infoMap.get(info.getDownloadId());
                    if (tmplist2 == null || tmplist2.isEmpty()) {
                        // With no thread rows, the stored length is used only when none is set yet
                        // and the type is not 1.
                        if (info.getDownloadType() != 1 && info.getLength() <= 0) {
                            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                        }
                    } else {
                        progress2 = new TreeMap<>();

                        long totalTmp = 0;
                        boolean offsetDownloadMethod = false;
                        int completedCount = 0;
                        int totalTmp2 = 0;

                        for (ThreadInfo threadInfo : tmplist2) {

                            // Once any thread has a uri, the flag stays set for the rest of the
                            // loop. The per-part map is then discarded, and part counts are stored
                            // instead.
                            if (!offsetDownloadMethod && !DownloadUtils.isNullOrEmpty(threadInfo.getUri())) {
                                offsetDownloadMethod = true;
                            }

                            downloaded += threadInfo.getFinished();
                            totalTmp += threadInfo.getLength();


                            if (threadInfo.getLength() > 0) {
                                if (threadInfo.getFinished() >= threadInfo.getLength()) {
                                    // A thread counts as complete when finished reaches its
                                    // length. Threads with length 0 add nothing to the percentage
                                    // total.
                                    if (!offsetDownloadMethod)
                                        progress2.put(threadInfo.getPartIndex(), 1f);
                                    ++completedCount;
                                    totalTmp2 += 100;
                                } else {
                                    // The double cast makes this a floating division. Without it,
                                    // 50 finished of 200 would give 0 instead of 0.25.
                                    progress = (float) (double) threadInfo.getFinished() / threadInfo.getLength();
                                    // Each thread adds its percentage, truncated to int. One
                                    // finished thread plus one at 0.25 gives 100 + 25 = 125.
                                    totalTmp2 += 100f * progress;
                                    if (!offsetDownloadMethod)
                                        progress2.put(threadInfo.getPartIndex(), progress);
                                }
                            } else if (!offsetDownloadMethod) {
                                progress2.put(threadInfo.getPartIndex(), 0f);
                            }


                            if (!info.isM3u8Encrypted() && !DownloadUtils.isNullOrEmpty(threadInfo.getM3u8Key())) {
                                info.setM3u8Encrypted(true);
                            }

                            if (threadInfo.getSplitFileType() > 0 && !info.isSplitType()) {
                                info.setSplitType(true);
                            }
                        }
                        // If there are no thread rows, the thread count falls back to the user-set
                        // count.
                        info.setThreadCount(tmplist2.size());
                        if (info.getThreadCount() <= 0) {
                            info.setThreadCount(info.getThreadCountUser());
                        }
                        info.setDownloadedLength(downloaded);

                        info.setIsM3u8(offsetDownloadMethod);
                        if (offsetDownloadMethod) {
                            info.setPartCount(tmplist2.size());
                            info.setM3u8PercentCompletion(completedCount);
                            info.setCompletedParts(totalTmp2);
                        } else {
                            info.setThreadProgress(progress2);
                        }

                        // Sets code 105 when the threads together are fully downloaded but the row
                        // is not yet marked finished. For example, lengths 100 and 100 with 100
                        // and 100 finished give 200 >= 200. This test reads the state code after
                        // it was remapped above.
                        if (totalTmp > 0 && downloaded >= totalTmp && !info.isFinishedState(true, true) && !info.isCompletedFlag() && !offsetDownloadMethod) {
                            info.setStateCode(105);
                        }

                        // The length is the sum of the thread lengths, except for uri-based
                        // downloads that are still running. Those keep the stored length, or
                        // reread it only when isLengthNeedsRead is true.
                        if (!offsetDownloadMethod || info.getStateCode() == 105 || info.isCompletedFlag() || info.isFinishedState(true, true)) {
                            info.setLength(totalTmp);
                        } else if (info.isLengthNeedsRead()) {
                            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        }
                    }


                    // The torrent block runs after the row and thread fields are set. It overrides
                    // length, downloaded length, thread count, retry settings and type with
                    // torrent values.
                    boolean isTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                    if (isTorrent && DownloadUtils.isTorrentEnabled()) {
                        try {
                            Torrent torrent = new Torrent();

                            torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                            info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                            info.setDownloadedLength(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            info.setThreadNum(1, true);
                            info.setIsTorrent(true);
                            info.setResumeSupported(true);
                            info.setMaxRetries(0);
                            info.setRetry(true);
                            info.setType(8);

                            torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                            torrent.setX(0L);
                            torrent.setY(0L);
                            torrent.setRatio(0.0);
                            torrent.setDone(false);
                            torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params resume = null;

                            if (!DownloadUtils.isNullOrEmpty(torrent.getInfoHash())) {
                                final byte[] data = new StorageFile(torrent.getInfoHash()).openInputStream2();
                                if (data != null) {
                                    error_code ec = new error_code();
                                    // Resume data is looked up by info hash. A read error drops
                                    // it, and the trackers then come from the .torrent file.
                                    resume = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                                    if (ec.value() != 0) {
                                        resume = null; //ignore resume data
                                    }
                                }
                            }

                            Priority[] priorities = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                            long[] progressTmp = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                            // Files, trackers and piece info are filled only when the .torrent
                            // file exists. Otherwise they stay unset.
                            if (!DownloadUtils.isNullOrEmpty(torrent.getTorrentFilePath()) && new File(torrent.getTorrentFilePath()).exists()) {
                                final TorrentInfo tmpTorrentInfo = new TorrentInfo(new File(torrent.getTorrentFilePath()));
                                torrent.setComment(tmpTorrentInfo.comment());
                                // Converts the creation time from seconds to milliseconds.
                                torrent.setCreationDate(tmpTorrentInfo.creationDate() * 1000L);
                                torrent.setNumPieces(tmpTorrentInfo.numPieces());
                                torrent.setPieceLength(tmpTorrentInfo.pieceLength());

                                TorrentFile[] files = new TorrentFile[tmpTorrentInfo.numFiles()];
                                FileStorage files2 = tmpTorrentInfo.files();
                                for (int i = 0; i < tmpTorrentInfo.numFiles(); i++) {
                                    long fileProgress = 0L;
                                    // If the stored progress or priority lists are shorter than
                                    // the file list, the extra files get progress 0 and NORMAL
                                    // priority.
                                    if (progressTmp != null && i < progressTmp.length) {
                                        fileProgress = progressTmp[i];
                                    }

                                    Priority priority = Priority.NORMAL;
                                    if (priorities != null && i < priorities.length) {
                                        priority = priorities[i];
                                    }
                                    files[i] = new TorrentFile(i, files2.fileName(i), files2.filePath(i), fileProgress, files2.fileSize(i), priority);
                                }


                                Tracker[] trackers = null;
                                // Trackers saved in the resume data take precedence over those in
                                // the .torrent file.
                                if (resume != null) {
                                    final string_vector vec = resume.get_trackers();
                                    // The vector size is a long, so it is narrowed to int for the
                                    // array length.
                                    trackers = new Tracker[(int) vec.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(vec.get(i), 3, "");
                                    }
                                } else {
                                    final ArrayList<AnnounceEntry> announceEntries = tmpTorrentInfo.trackers();
                                    trackers = new Tracker[announceEntries.size()];
                                    for (int i = 0; i < trackers.length; i++) {
                                        trackers[i] = new Tracker(announceEntries.get(i).url(), 3, "");
                                    }
                                }

                                torrent.setFiles(files);
                                torrent.setTrackers(trackers);
                            }


                            if (resume != null) {
                                torrent.setTotalUploaded(resume.getTotal_uploaded());
                                torrent.setActiveTime(resume.getActive_time());
                                torrent.setSeedingTime(resume.getSeeding_time());
                                torrent.setHavePieces(resume.getHave_pieces().count());
                            }

                            // The total length must be positive here, because a zero divisor would
                            // give Infinity or NaN.
                            if (info.getTotalLength() > 0) {
                                torrent.setRatioValue(((double) torrent.getDownloaded() / (double) info.getTotalLength()));
                            }

                            torrent.setNewTrackers(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));

                            info.setTorrent(torrent);

                        } catch (Exception e) {
                            // A torrent that fails to load is only logged. The download is still
                            // added, without its torrent.
                            Log.e("ThreadInfoDao", DownloadUtils.buildLogMessage(e.getMessage(), e.toString()));
                        }
                    }

                    info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);


                    returnResult.add(info);
                }
            } catch (Exception ignored) {
            } finally {
                DownloadUtils.closeCursor(cursor);
                infoMap.clear();
            }
        } catch (Exception e) {
            //ignore
        }
        return returnResult;
    }

}
