package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.Tracker;
import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.FileStorage;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.string_vector;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads site settings, download rows and per-thread rows from SQLite into the download library's
 * model objects.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {

    /**
     * Maps each site_settings row to its domain. When two rows share a domain, the later one wins.
     * Any failure returns an empty map instead of throwing, and the cursor is always closed.
     */
    public Map<String, WebsiteSettingsInfo> getSiteSettings() {
        Map<String, WebsiteSettingsInfo> siteSettings;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from site_settings", null);
            siteSettings = new HashMap<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String domain = cursor.getString(cursor.getColumnIndex("domain"));
                WebsiteSettingsInfo siteSettingsInfo = new WebsiteSettingsInfo();
                siteSettingsInfo.setDomain(domain);
                siteSettingsInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                siteSettingsInfo.setFeatures(cursor.getLong(cursor.getColumnIndex("features")));
                siteSettingsInfo.setOneBitStore(cursor.getLong(cursor.getColumnIndex("one_bit_store")));
                siteSettingsInfo.setFourBitStore(cursor.getLong(cursor.getColumnIndex("four_bit_store")));
                siteSettingsInfo.setFourBitStore1(cursor.getLong(cursor.getColumnIndex("four_bit_store1")));
                siteSettingsInfo.setUseragent(cursor.getString(cursor.getColumnIndex("useragent")));
                siteSettingsInfo.setAdditionalExtensions(cursor.getString(cursor.getColumnIndex("additional_extensions")));
                siteSettingsInfo.setAdditionalContenttypes(cursor.getString(cursor.getColumnIndex("additional_contenttypes")));
                siteSettings.put(domain, siteSettingsInfo);
            }
        } catch (Exception e) {
            // Rows mapped before the failure are dropped, so callers get either all rows or none.
            siteSettings = new HashMap<>(0);
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
        return siteSettings;
    }

    /**
     * Uses the caller's database rather than the DAO's own. Tags match case-insensitively and
     * results are ordered by id. Errors are not caught, so they reach the caller, but the cursor
     * is still closed.
     */
    public final List<ThreadInfo> getThreadsFrom(String tag, SQLiteDatabase database) {
        String sql = "select * from threads where upper(tag) = ? order by id asc";
        Cursor cursor = null;
        List<ThreadInfo> threads = new ArrayList<>();
        try {
            // The tag is upper-cased here and the column through upper(), so the match ignores
            // case on both sides.
            cursor = database.rawQuery(sql, new String[]{tag.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));

                    // A failure reading m3u8key only leaves the key unset, so the rest of the
                    // thread row still loads.
                    try {
                        info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    } catch (Throwable ignored) {
                    }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                // Only a stored 1 counts as true. Any other value reads as false.
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                threads.add(info);
            }
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
        return threads;
    }

    /**
     * Looks up the first download whose info hash matches case-insensitively, skipping the row
     * whose tag equals except. A null or empty hash returns null without querying. Any exception
     * while querying or mapping, including a null except, also returns null.
     */
    public DownloadInfo getDownloadInfo(String sha1Hash, String except) {
        if (DbUtils2.isNullOrEmpty(sha1Hash))
            return null;

        DownloadInfo info = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from downloads where upper(info_hash) = ? and upper(tag) <> ?",
                    new String[]{sha1Hash.toUpperCase(), except.toUpperCase()});
            // Only the first matching row is used when several share the hash.
            if (cursor.moveToNext()) {
                info = new DownloadInfo();
                info.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setPath(cursor.getString(cursor.getColumnIndex("path")));
                info.setName(cursor.getString(cursor.getColumnIndex("name")));
                info.setThreadNum(cursor.getInt(cursor.getColumnIndex("threadnum")), false);
                info.setResume(cursor.getInt(cursor.getColumnIndex("resume")));
                // Resumable is derived from the resume value just set, so the order of these two
                // calls matters.
                info.setResumable(info.getResumable() == TriState.YES);
                info.setCredentials(cursor.getString(cursor.getColumnIndex("user")),
                        DbUtils2.decryptPassword(cursor.getString(cursor.getColumnIndex("pass"))));
                info.setType(cursor.getInt(cursor.getColumnIndex("type")));
                info.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                info.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                info.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                info.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                info.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                info.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                info.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                info.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                info.setUseragent(cursor.getString(cursor.getColumnIndex("useragent")));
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

                // These state codes depend on flags and settings read above, so they must stay
                // after that mapping.
                if (info.isErrored()) {
                    info.setStateCode(145 + 26);
                } else if (info.matchesState(true, false)) {
                    info.setStateCode(145);
                } else if (info.isIdle()) {
                    info.setStateCode(0);
                }

                // Length is set after the state checks and before the torrent block, which reads
                // it for the share ratio.
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                boolean torrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                // The torrent branch runs only when the row is flagged as a torrent and torrent
                // support is reported. Otherwise the row loads as a plain download.
                if (torrent && DbUtils2.isTorrentSupported()) {
                    try {
                        Torrent inf = new Torrent();
                        inf.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                        inf.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));

                        // Torrent downloads always use one thread, are resumable, retry with a
                        // max-retries value of 0, and get type 8, whatever the row holds.
                        info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                        info.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                        info.setThreadNum(1, true);
                        info.setTorrentEnabled(true);
                        info.setResumable(true);
                        info.setMaxRetries(0);
                        info.setRetry(true);
                        info.setType(8);

                        inf.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                        // Transfer counters, progress and seeding start at zero here instead of
                        // being read from the row.
                        inf.setDownloadedBytes(0L);
                        inf.setUploadedBytes(0L);
                        inf.setProgress(0.0);
                        inf.setSeeding(false);
                        inf.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                        inf.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                        String resumePath = inf.getResumePath();
                        byte[] resumeData = null;
                        if (!DbUtils2.isNullOrEmpty(resumePath)) {
                            StorageFile file = new StorageFile(resumePath);
                            resumeData = file.readBytes();
                        }

                        add_torrent_params params = null;
                        // A resume file that fails to decode is treated as absent. Trackers then
                        // come from the .torrent file, and the upload, time and piece totals
                        // further down are not set.
                        if (resumeData != null) {
                            byte[] data = resumeData;
                            error_code ec = new error_code();
                            byte_vector v = Vectors.bytes2byte_vector(data);
                            params = add_torrent_params.read_resume_data(v, ec);
                            if (ec.value() != 0) {
                                params = null;
                            }
                        }

                        Priority[] priorities = DbUtils2.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                        long[] fileProgress = DbUtils2.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                        String torrentPath = inf.getTorrentPath();
                        // Without a readable .torrent file on disk, the torrent keeps no file
                        // list, trackers, comment or piece info. Only the fields set from the row
                        // and resume data remain.
                        if (!DbUtils2.isNullOrEmpty(torrentPath) && new File(torrentPath).exists()) {
                            TorrentInfo torrentInfo = new TorrentInfo(new File(torrentPath));
                            inf.setComment(torrentInfo.comment());
                            // The creation date is multiplied by 1000, turning seconds into
                            // milliseconds. For example, 1500000000 becomes 1500000000000.
                            inf.setCreationDate(torrentInfo.creationDate() * 1000L);
                            inf.setNumPieces(torrentInfo.numPieces());
                            inf.setPieceLength(torrentInfo.pieceLength());
                            TorrentFile[] torrentFiles = new TorrentFile[torrentInfo.numFiles()];
                            FileStorage storage = torrentInfo.files();
                            // Stored per-file progress and priorities are matched to files by
                            // index. Missing entries fall back to 0 and NORMAL, and extra entries
                            // are ignored. For example, with 3 files and only 2 stored priorities,
                            // the third file gets NORMAL.
                            for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                long progress = 0;
                                if (fileProgress != null && i < fileProgress.length)
                                    progress = fileProgress[i];
                                Priority priority = Priority.NORMAL;
                                if (priorities != null && i < priorities.length)
                                    priority = priorities[i];
                                torrentFiles[i] = new TorrentFile(i, storage.fileName(i),
                                        storage.filePath(i), progress, storage.fileSize(i), priority);
                            }

                            Tracker[] trackers;
                            // Trackers come from the resume data when it decoded, otherwise from
                            // the .torrent file. Every tracker gets 3 and an empty string.
                            if (params != null) {
                                string_vector stringVector = params.get_trackers();
                                int size = (int) stringVector.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    String url = stringVector.get(i);
                                    trackers[i] = new Tracker(url, 3, "");
                                }
                            } else {
                                ArrayList<AnnounceEntry> trackerEntries = torrentInfo.trackers();
                                int size = trackerEntries.size();
                                trackers = new Tracker[size];
                                for (int i = 0; i < size; i++) {
                                    AnnounceEntry entry = trackerEntries.get(i);
                                    trackers[i] = new Tracker(entry.url(), 3, "");
                                }
                            }
                            inf.setTorrentFiles(torrentFiles);
                            inf.setTrackers(trackers);
                        }

                        if (params != null) {
                            inf.setTotalUploaded(params.getTotal_uploaded());
                            inf.setActiveTime(params.getActive_time());
                            inf.setSeedingTime(params.getSeeding_time());
                            inf.setHavePieces(params.getHave_pieces().count());
                        }

                        // Share ratio is total uploaded divided by download length. For example,
                        // 500 uploaded of 1000 gives 0.5. It is skipped when length is zero or
                        // less, so no division by zero happens.
                        if (info.getLength() > 0) {
                            inf.setShareRatio(inf.getTotalUploaded() / (double) info.getLength());
                        }

                        String newTrackers = cursor.getString(cursor.getColumnIndex("new_trackers"));
                        inf.setNewTrackers(DbUtils2.parseTrackers(newTrackers));

                        info.setTorrent(inf);
                    } catch (Exception e) {
                        Log.e("ThreadInfoDao", DbUtils2.firstNonEmpty(e.getMessage(), e.toString()));
                    }
                }

                int oldState = cursor.getInt(cursor.getColumnIndex("state"));
                // The stored state goes into the object unchanged. Only the local copy is
                // overridden below, and that copy only picks the state code.
                info.setState(oldState);

                long length = cursor.getLong(cursor.getColumnIndex("length"));
                long torrentFinished = cursor.getLong(cursor.getColumnIndex("torrent_finished"));
                // A positive length that differs from torrent_finished forces the local state to
                // 106, so it can never match 105 or 135 below and the code becomes 140. For
                // example, length 1000 with torrent_finished 400 gives 140 even if the stored
                // state was 105. When length is zero or less, the stored state decides. This check
                // reads torrent_finished for every row, not only torrent rows.
                if (length > 0) {
                    if (length != torrentFinished) {
                        oldState = 106;
                    }
                }

                // Only a stored state of 105 or 135 that survives the length check gives code 141.
                // Every other value gives 140.
                if (oldState != 105 && oldState != 135) {
                    info.setStateCode(140);
                } else {
                    info.setStateCode(141);
                }

                info.setMoveFile(cursor.getInt(cursor.getColumnIndex("move_file")) == 1);
            }
        } catch (Exception error) {
            info = null;
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
        return info;
    }

    /**
     * Returns the single thread with this tag, matched case-insensitively, and this id, or null if
     * none exists. Query errors are not caught.
     */
    public ThreadInfo getThread(String tag, int threadId) {
        ThreadInfo info = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery("select * from threads where upper(tag) = ? and id = ? limit 1",
                    new String[]{tag.toUpperCase(), String.valueOf(threadId)});
            if (cursor.moveToNext()) {
                info = new ThreadInfo();
                info.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));

                    try {
                        info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    } catch (Throwable ignored) {
                    }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));
            }
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
        return info;
    }

    /**
     * Same row mapping and ordering as getThreadsFrom, but it uses this DAO's database and returns
     * a LinkedList. An unknown tag gives an empty list.
     */
    public List<ThreadInfo> getThreads(String tag) {
        String sql = "select * from threads where upper(tag) = ? order by id asc";
        List<ThreadInfo> threads = new LinkedList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getDatabase();
            cursor = database.rawQuery(sql, new String[]{tag.toUpperCase()});
            while (cursor.moveToNext()) {
                ThreadInfo info = new ThreadInfo();
                info.setThreadId(cursor.getInt(cursor.getColumnIndex("id")));
                info.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                info.setEnd(cursor.getLong(cursor.getColumnIndex("end")));
                info.setStart(cursor.getLong(cursor.getColumnIndex("start")));
                info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
                info.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                info.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                info.setUriResoluted(cursor.getString(cursor.getColumnIndex("uri_resoluted")));
                info.setPosition(cursor.getLong(cursor.getColumnIndex("position")));

                    try {
                        info.setM3u8Key(cursor.getString(cursor.getColumnIndex("m3u8key")));
                    } catch (Throwable ignored) {
                    }

                info.setM3u8Iv(cursor.getString(cursor.getColumnIndex("m3u8iv")));
                info.setSplitFileType(cursor.getInt(cursor.getColumnIndex("split_file_type")));
                info.setHasByteRange(cursor.getInt(cursor.getColumnIndex("has_byte_range")) == 1);
                info.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                info.setM3u8ThreadType(cursor.getInt(cursor.getColumnIndex("m3u8_thread_type")));
                info.setM3u8RawUrl(cursor.getString(cursor.getColumnIndex("m3u8_raw_url")));

                threads.add(info);

            }
        } finally {
            DbUtils2.closeQuietly(cursor);
        }
        return threads;
    }

}
