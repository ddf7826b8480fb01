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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public class DownloadDao extends BaseDao<ThreadInfo> {

    public final String tableName;

    /**
     * Sets disable to 0 on banner_details rows whose id is in the set. A null or empty set returns
     * before any SQL, since the IN clause would have no placeholders. Errors are printed and
     * swallowed.
     */
    public void disableBanners(Set<Long> ids) {
        try {
            if (ids == null || ids.size() == 0)
                return;
            // The placeholder count and the bound array both come from the same set, so they
            // always line up.
            getWritableDatabase().execSQL(TextUtils.concat("update banner_details set disable = 0 where ", DownloadUtils.inClause("id", ids.size())).toString(), ids.toArray(new Long[0]));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves each selected host in _id order. Because the result is a Set, hosts that resolve to
     * the same value collapse into one entry.
     */
    public Set<Integer> getWhitelistedHosts(NameResolver resolver) {
        Cursor cursor = null;
        Set<Integer> whitelistedHosts = new HashSet<Integer>();
        try {
            cursor = getDatabase().rawQuery("select host from host_whitelist where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                Integer whitelisted = resolver.resolve(host);
                whitelistedHosts.add(whitelisted);
            }
        } catch (Exception ex) {
            // On a query error, whatever was resolved so far is returned, and the finally block
            // still closes the cursor.
            return whitelistedHosts;
        } finally {
            DownloadUtils.closeQuietly(cursor);
        }
        return whitelistedHosts;
    }

    /**
     * Keeps row order and duplicates. On error, a partial list is returned.
     */
    public List<String> getSourceHosts() {
        Cursor cursor = null;
        List<String> sourceHosts = new ArrayList<String>();
        try {
            cursor = getDatabase().rawQuery("select host from host_sources where selected > 0 order by _id asc", null);
            while (cursor.moveToNext()) {
                String host = cursor.getString(cursor.getColumnIndex("host"));
                sourceHosts.add(host);
            }
        } catch (Exception e) {
            return sourceHosts;
        } finally {
            DownloadUtils.closeQuietly(cursor);
        }
        return sourceHosts;
    }

    /**
     * An empty domain returns false without querying. The match is exact and case-sensitive, and
     * query errors propagate after the cursor is closed.
     */
    public boolean isDomainLimited(String domain) {
        Cursor cursor = null;
        boolean limited = false;
        if (DownloadUtils.isEmpty(domain))
            return false;
        try {
            cursor = getDatabase().rawQuery("select domain from domain_part_limit where domain = ? limit 1", new String[] { domain });
            limited = cursor.getCount() > 0;
        } finally {
            DownloadUtils.closeQuietly(cursor);
        }
        return limited;
    }

    /**
     * Compares file names without regard to case. A null name or any query error yields false.
     */
    public boolean isHostsFile(String packageName) {
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        boolean found;
        try {
            cursor = database.rawQuery("select * from hosts_files where upper(file_name) = ? limit 1", new String[] { packageName.toUpperCase() });
            found = cursor.getCount() > 0;
        } catch (Throwable ex) {
            DownloadUtils.closeQuietly(cursor);
            return false;
        }
        DownloadUtils.closeQuietly(cursor);
        return found;
    }

    /**
     * Returns null for an empty tag or when no row matches. The tag match ignores case, and only
     * the first matching row is read. Errors outside the torrent block propagate after the cursor
     * is closed.
     */
    public DownloadInfo getDownloadByTag(String tag) {
        if (DownloadUtils.isEmpty(tag))
            return null;
        SQLiteDatabase database = getDatabase();
        Cursor cursor = null;
        DownloadInfo info = null;
        try {
            cursor = database.rawQuery("select * from downloads where upper(tag) = ?", new String[] { tag.toUpperCase() });
            if (cursor.moveToNext()) {
                info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                info.setResumable(info.getResumable() == TriState.YES ? true : false);
                info.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                // prevState is taken before the normalisation below, so it keeps the state code as
                // stored in the row.
                info.setPrevState(info.getStateCode());
                // The password column is stored encrypted and is decrypted while loading.
                info.setAuth(cursor.getString(cursor.getColumnIndex("user")), DownloadUtils.decrypt(cursor.getString(cursor.getColumnIndex("pass"))));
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
                info.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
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
                // Normalise the stored state code depending on the download's current status
                if (info.isDone()) {
                    info.setStateCode(171);
                } else if (info.isReady(true, false)) {
                    info.setStateCode(145);
                } else if (info.isSkipped()) {
                    info.setStateCode(0);
                }
                // Reuses the same database handle to load the thread rows for this tag.
                List<ThreadInfo> infos = getThreadInfos(tag, database);
                if (infos != null && !infos.isEmpty()) {
                    int completed = 0, progress = 0;
                    long totalDone = 0L, totalSize = 0L;
                    boolean m3u8 = false;
                    TreeMap<Integer, Float> progressMap = new TreeMap<Integer, Float>();
                    for (ThreadInfo threadInfo : infos) {
                        // Once any thread row carries a URI, m3u8 stays true for the rest of the
                        // loop. Entries put in progressMap before that row are harmless, because
                        // the map is only used when m3u8 ends up false.
                        if (!m3u8)
                            m3u8 = !DownloadUtils.isEmpty(threadInfo.getUri());
                        totalDone += threadInfo.getDownloaded();
                        totalSize += threadInfo.getSize();
                        // Rows with a size of zero or less add nothing to progress and are not
                        // counted as completed. Non-m3u8 rows still get a 0 entry.
                        if (threadInfo.getSize() > 0) {
                            if (threadInfo.getDownloaded() >= threadInfo.getSize()) {
                                if (!m3u8)
                                    progressMap.put(threadInfo.getIndex(), 1F);
                                // completed counts fully downloaded parts. For m3u8 downloads it
                                // is passed to setM3u8PercentCompletion as that count, not as a
                                // percentage.
                                completed += 1;
                                progress += 100;
                            } else {
                                // The cast turns the division into floating point, so 250 of 1000
                                // bytes gives 0.25 instead of the 0 that long division would give.
                                float curProgress = (float) (double) threadInfo.getDownloaded() / threadInfo.getSize();
                                // progress is an int, so the compound assignment truncates the
                                // running sum. Three parts at 100, 100 and 25.9 percent give 225,
                                // a sum of percent points rather than an average.
                                progress += curProgress * 100;
                                if (!m3u8)
                                    progressMap.put(threadInfo.getIndex(), curProgress);
                            }
                        } else {
                            if (!m3u8)
                                progressMap.put(threadInfo.getIndex(), 0F);
                        }
                        // Any thread row with a key URI marks the download encrypted. The flag is
                        // only ever set here, never cleared.
                        if (!info.isM3u8Encrypted() && !DownloadUtils.isEmpty(threadInfo.getKeyUri())) {
                            info.setM3u8Encrypted(true);
                        }
                        if (threadInfo.getSplitCount() > 0 && !info.isSplitType()) {
                            info.setSplitType(true);
                        }
                    }
                    info.setThreadCount(infos.size());
                    if (info.getThreadCount() <= 0) {
                        info.setThreadCount(info.getThreadCountUser());
                    }
                    info.setFinishedBytes(totalDone);
                    info.setM3u8(m3u8);
                    if (!m3u8) {
                        info.setThreadProgress(progressMap);
                    } else {
                        info.setPartCount(infos.size());
                        info.setM3u8PercentCompletion(completed);
                        info.setPartsProgress(progress);
                    }
                    // Only non-m3u8, non-direct downloads that are not already ready get this
                    // state, and only when the thread rows cover a positive total size.
                    if (totalSize > 0 && totalDone >= totalSize && !info.isReady(true, true) && !info.isDirect() && !m3u8) {
                        info.setStateCode(105);
                    }
                    if (m3u8 && info.getStateCode() != 105 && !info.isDirect() && !info.isReady(true, true)) {
                        // Unfinished m3u8 downloads take the stored length, or keep the current one
                        if (info.hasLength()) {
                            totalSize = cursor.getLong(cursor.getColumnIndex("length"));
                            info.setLength(totalSize);
                        }
                    } else {
                        // In every other case, the length becomes the sum of the thread sizes.
                        info.setLength(totalSize);
                    }
                    // The list is cleared once its totals have been copied onto info.
                    infos.clear();
                } else {
                    // Without thread rows, a download with a thread count other than 1 and no
                    // positive length falls back to the stored length column.
                    if (info.getThreadNum() != 1 && info.getLength() <= 0) {
                        info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                    }
                }
                if (cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1 && DownloadUtils.isTorrentSupported()) {
                    try {
                        Torrent torrent = new Torrent();
                        torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                        // The torrent columns override the length and finished bytes derived from
                        // thread rows above. Without this, the per-thread sums would be shown for
                        // torrents.
                        info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        info.setFinishedBytes(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        // Torrent downloads are forced to one thread, resumable, and retrying with
                        // maxRetries of 0, whatever their stored columns say.
                        info.setThreadNum(1, true);
                        info.setTorrentMode(true);
                        info.setResumable(true);
                        info.setMaxRetries(0);
                        info.setRetry(true);
                        info.setType(8);
                        torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        // Live rates, progress and seeding start cleared. Of the swarm counters,
                        // only seeders and leechers are restored from the row.
                        torrent.setDownloadRate(0L);
                        torrent.setUploadRate(0L);
                        torrent.setProgress(0.0);
                        torrent.setSeeding(false);
                        torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));
                        add_torrent_params params = null;
                        if (!DownloadUtils.isEmpty(torrent.getResumePath())) {
                            DownloadFile file = new DownloadFile(torrent.getResumePath());
                            byte[] data = file.readData();
                            if (data != null) {
                                error_code ec = new error_code();
                                params = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(data), ec);
                                // If the resume data fails to decode, params is dropped. Trackers
                                // then come from the .torrent file, and the uploaded, active,
                                // seeding and have-pieces values keep the Torrent defaults.
                                if (ec.value() != 0)
                                    params = null;
                            }
                        }
                        // Priorities and progress are matched to files by index. A null or shorter
                        // array leaves the missing files at NORMAL priority and 0 bytes done. With
                        // 3 files and 2 priorities, file 2 gets NORMAL.
                        Priority[] priorities = DownloadUtils.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        long[] torrentProgress = DownloadUtils.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));
                        // Files and trackers are only filled in when the .torrent file exists on
                        // disk. Otherwise the Torrent is attached without them.
                        if (!DownloadUtils.isEmpty(torrent.getTorrentPath()) && new File(torrent.getTorrentPath()).exists()) {
                            TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getTorrentPath()));
                            torrent.setComment(torrentInfo.comment());
                            // creationDate is converted from seconds to milliseconds, so 1000
                            // becomes 1,000,000.
                            torrent.setCreationDate(torrentInfo.creationDate() * 1000L);
                            torrent.setNumPieces(torrentInfo.numPieces());
                            torrent.setPieceLength(torrentInfo.pieceLength());
                            TorrentFile[] files = new TorrentFile[torrentInfo.numFiles()];
                            FileStorage storage = torrentInfo.files();
                            for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                long done = 0L;
                                if (torrentProgress != null && i < torrentProgress.length)
                                    done = torrentProgress[i];
                                Priority priority = Priority.NORMAL;
                                if (priorities != null && i < priorities.length)
                                    priority = priorities[i];
                                TorrentFile torrentFile = new TorrentFile(i, storage.fileName(i), storage.filePath(i), done, storage.fileSize(i), priority);
                                files[i] = torrentFile;
                            }
                            Tracker[] trackers;
                            // When resume data decoded, its tracker list is used instead of the
                            // announce list in the .torrent file.
                            if (params != null) {
                                string_vector sv = params.get_trackers();
                                int size = (int) sv.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(sv.get(i), 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> list = torrentInfo.trackers();
                                int size = list.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    trackers[i] = new Tracker(list.get(i).url(), 3, "");
                                }
                            }
                            torrent.setFiles(files);
                            torrent.setTrackers(trackers);
                        }
                        if (params != null) {
                            torrent.setTotalUploaded(params.getTotal_uploaded());
                            torrent.setActiveTime(params.getActive_time());
                            torrent.setSeedingTime(params.getSeeding_time());
                            torrent.setHavePieces(params.getHave_pieces().count());
                        }
                        // This guard prevents division by zero. For example, 500 bytes uploaded
                        // over a total length of 1000 gives a ratio of 0.5.
                        if (info.getTotalLength() > 0) {
                            torrent.setRatio((double) torrent.getTotalUploaded() / info.getTotalLength());
                        }
                        torrent.setNewTrackers(DownloadUtils.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));
                        info.setTorrent(torrent);
                    } catch (Exception e) {
                        Log.e("ThreadInfoDao", DownloadUtils.formatError(e.getMessage(), e.toString()));
                    }
                }
                // move_file is read whether or not the torrent block succeeded.
                info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
            }
        } finally {
            DownloadUtils.closeQuietly(cursor);
        }
        return info;
    }
}
