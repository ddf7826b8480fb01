package app.download;

import android.database.Cursor;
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

/*
 * Reads download records from the database; this method fills a DownloadInfo
 * from one torrent download record, found by its info hash.
 */
public class DownloadDao extends BaseDao<ThreadInfo> {

    /**
     * Retrieves torrent download info by info hash.
     *
     * @param infoHash the torrent info hash to search for
     * @return DownloadInfo object if found, null otherwise
     */
    public DownloadInfo getTorrentDownloadInfo(String infoHash) {
        // retVal stays null on an early return, when no row matches, or when the outer catch is
        // reached.
        Cursor cursor = null;
        DownloadInfo retVal = null;

        try {
            // An empty hash, or a build without torrent support, returns null before any query is
            // run. The cursor is still null when finally runs.
            if (DbUtils2.isEmpty(infoHash) || !DbUtils2.isTorrentSupported()) {
                return null;
            }
            // Both sides are uppercased, so the hash matches regardless of letter case. Only rows
            // flagged as torrents can match.
            cursor = getDb().rawQuery("select * from downloads where upper(info_hash) = ? and is_torrent = 1", new String[]{infoHash.toUpperCase()});

            while (cursor.moveToNext()) {
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                downloadInfo.setStateCode(cursor.getInt(cursor.getColumnIndex("state")));
                downloadInfo.setState(downloadInfo.getState());
                downloadInfo.setTag(cursor.getString(cursor.getColumnIndex("tag")));
                downloadInfo.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                downloadInfo.setPath(cursor.getString(cursor.getColumnIndex("path")));
                downloadInfo.setName(cursor.getString(cursor.getColumnIndex("name")));

                int threadNum = cursor.getInt(cursor.getColumnIndex("threadnum"));
                downloadInfo.setThreadCount(threadNum, false);

                downloadInfo.setResumeMode(cursor.getInt(cursor.getColumnIndex("resume")));
                downloadInfo.setResumable(downloadInfo.getResumable() == TriState.YES);

                String userName = cursor.getString(cursor.getColumnIndex("user"));
                // The pass column is stored encoded and is decoded before being handed to setAuth
                // together with the user name.
                String password = DbUtils2.decodePassword(cursor.getString(cursor.getColumnIndex("pass")));
                downloadInfo.setAuth(userName, password);

                downloadInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
                downloadInfo.setAddedOn(cursor.getString(cursor.getColumnIndex("addedon")));
                downloadInfo.setCompletedOn(cursor.getString(cursor.getColumnIndex("completedon")));
                downloadInfo.setScheduled(cursor.getInt(cursor.getColumnIndex("scheduled")) == 1);
                downloadInfo.setSpeedLimit(cursor.getInt(cursor.getColumnIndex("speedlimit")));
                downloadInfo.setTorrentUpLimit(cursor.getInt(cursor.getColumnIndex("torrent_up_limit")));
                downloadInfo.setWifiOnly(cursor.getInt(cursor.getColumnIndex("wifionly")) == 1);
                downloadInfo.setProxy(cursor.getInt(cursor.getColumnIndex("proxy")) == 1);
                downloadInfo.setRetry(cursor.getInt(cursor.getColumnIndex("retry")) == 1);
                downloadInfo.setUserAgent(cursor.getString(cursor.getColumnIndex("useragent")));
                downloadInfo.setReferer(cursor.getString(cursor.getColumnIndex("referer")));
                downloadInfo.setContentType(cursor.getString(cursor.getColumnIndex("contenttype")));
                downloadInfo.setMaxRetries(cursor.getInt(cursor.getColumnIndex("maxretries")));
                downloadInfo.setHidden(cursor.getInt(cursor.getColumnIndex("hidden")) == 1);
                downloadInfo.setM3u8ThreadNum(cursor.getInt(cursor.getColumnIndex("m3u8threadnum")));
                downloadInfo.setOrderNum(cursor.getInt(cursor.getColumnIndex("ordernum")));
                downloadInfo.setUseReferer(cursor.getInt(cursor.getColumnIndex("use_referer")));
                downloadInfo.setUseDbResume(cursor.getInt(cursor.getColumnIndex("use_db_resume")) == 1);
                downloadInfo.setThreadCountUser(cursor.getInt(cursor.getColumnIndex("thread_count_user")));
                downloadInfo.setOriginalName(cursor.getString(cursor.getColumnIndex("original_name")));
                downloadInfo.setOldPartsType(cursor.getInt(cursor.getColumnIndex("old_parts_type")) == 1);
                downloadInfo.setOldM3u8Type(cursor.getInt(cursor.getColumnIndex("old_m3u8_type")) == 1);
                downloadInfo.setHasNoAudio(cursor.getInt(cursor.getColumnIndex("has_no_audio")) == 1);
                downloadInfo.setAdvanceDownloadMethod(cursor.getInt(cursor.getColumnIndex("advance_download_method")) == 1);
                downloadInfo.setLinkType(cursor.getInt(cursor.getColumnIndex("link_type")));
                downloadInfo.setSpecialType(cursor.getInt(cursor.getColumnIndex("special_type")));
                downloadInfo.setUseUuid4Parts(cursor.getInt(cursor.getColumnIndex("use_uuid4_parts")) == 1);
                downloadInfo.setConversionNeeded(cursor.getInt(cursor.getColumnIndex("conversion_needed")) == 1);
                downloadInfo.setRuntime(cursor.getDouble(cursor.getColumnIndex("runtime")));
                downloadInfo.setCookies(cursor.getString(cursor.getColumnIndex("cookies")));
                downloadInfo.setRefererOrig(cursor.getString(cursor.getColumnIndex("referer_orig")));
                downloadInfo.setContentEncoding(cursor.getString(cursor.getColumnIndex("content_encoding")));
                downloadInfo.setActiveTime(cursor.getLong(cursor.getColumnIndex("active_time")));
                downloadInfo.setAudioUri(cursor.getString(cursor.getColumnIndex("audio_uri")));

                downloadInfo.setM3u8(cursor.getInt(cursor.getColumnIndex("is_m3u8")) == 1);
                downloadInfo.setM3u8Encrypted(cursor.getInt(cursor.getColumnIndex("is_m3u8_encrypted")) == 1);
                downloadInfo.setSplitType(cursor.getInt(cursor.getColumnIndex("is_split_type")) == 1);
                downloadInfo.setPartCount(cursor.getInt(cursor.getColumnIndex("part_count")));
                downloadInfo.setM3u8PercentCompletion(cursor.getInt(cursor.getColumnIndex("m3u8_percent_completeion")));
                downloadInfo.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                downloadInfo.setFfmpegConcatRequired(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required")) == 1);
                downloadInfo.setIdentifier(cursor.getString(cursor.getColumnIndex("identifier")));
                downloadInfo.setFfmpegConcatRequiredAudio(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_audio")) == 1);
                downloadInfo.setFfmpegConcatRequiredVideo(cursor.getInt(cursor.getColumnIndex("ffmpeg_concat_required_video")) == 1);
                downloadInfo.setAdditionalHeaders(cursor.getString(cursor.getColumnIndex("additional_headers")));
                downloadInfo.setM3u8KeyReq(cursor.getInt(cursor.getColumnIndex("m3u8_key_req")) == 1);
                downloadInfo.setInitialUrl(cursor.getString(cursor.getColumnIndex("initial_url")));
                downloadInfo.setSecureUri(cursor.getInt(cursor.getColumnIndex("secure_uri")) == 1);
                downloadInfo.setAdditionalFields(cursor.getString(cursor.getColumnIndex("additional_fields")));

                // The stored state code is replaced only after every column has been read. The
                // stopped check runs first and wins over the other two. If none of the three
                // match, the code loaded from the state column is kept.
                if (downloadInfo.isStopped()) {
                    downloadInfo.setStateCode(171);
                } else {
                    if (downloadInfo.matchesState(true, false)) {
                        downloadInfo.setStateCode(145);
                    } else if (downloadInfo.isFinished()) {
                        downloadInfo.setStateCode(0);
                    }
                }

                downloadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));

                boolean hasTorrent = cursor.getInt(cursor.getColumnIndex("is_torrent")) == 1;
                if (hasTorrent) {
                    if (DbUtils2.isTorrentSupported()) {
                        // A failure anywhere in the torrent part is only logged. The record is
                        // still returned, without a Torrent attached, so one unreadable torrent or
                        // resume file does not lose the whole download.
                        try {
                            Torrent torrent = new Torrent();
                            torrent.setNewTorrent(cursor.getInt(cursor.getColumnIndex("new_torrent")) == 1);
                            torrent.setInfoHash(cursor.getString(cursor.getColumnIndex("info_hash")));
                            downloadInfo.setLength(cursor.getLong(cursor.getColumnIndex("length")));
                            downloadInfo.setTorrentFinished(cursor.getLong(cursor.getColumnIndex("torrent_finished")));
                            // These fixed values overwrite the thread count, resumable flag, retry
                            // settings and type read from the row above. They must stay after
                            // those reads or the stored columns would win.
                            downloadInfo.setThreadCount(1, true);
                            downloadInfo.setTorrentEnabled(true);
                            downloadInfo.setResumable(true);
                            downloadInfo.setMaxRetries(0);
                            downloadInfo.setRetry(true);
                            downloadInfo.setType(8);
                            torrent.setSequential(cursor.getInt(cursor.getColumnIndex("is_sequential")) == 1);
                            // Rates, share ratio and paused state are not loaded from the row.
                            // They always start from zero and false here.
                            torrent.setDownloadRate(0L);
                            torrent.setUploadRate(0L);
                            torrent.setShareRatio(0.0);
                            torrent.setPaused(false);
                            torrent.setSeeders(cursor.getInt(cursor.getColumnIndex("torrent_seeders")));
                            torrent.setLeechers(cursor.getInt(cursor.getColumnIndex("torrent_leechers")));

                            add_torrent_params resumeData = null;
                            // Resume data is optional. A missing path, no bytes, or a non-zero
                            // error code from the parse all leave resumeData null, and the later
                            // steps then treat it as absent.
                            if (!DbUtils2.isEmpty(torrent.getResumePath())) {
                                StorageFile resumeFile = new StorageFile(torrent.getResumePath());
                                byte[] bytes = resumeFile.readBytes();
                                if (bytes != null) {
                                    error_code error = new error_code();
                                    resumeData = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(bytes), error);
                                    if (error.value() != 0) {
                                        resumeData = null;
                                    }
                                }
                            }

                            Priority[] filePriorities = DbUtils2.parsePriorities(cursor.getString(cursor.getColumnIndex("file_priorities")));
                            long[] fileProgress = DbUtils2.parseProgress(cursor.getString(cursor.getColumnIndex("file_progress")));

                            // Files, trackers and piece details are filled only when the torrent
                            // file exists on disk. Otherwise the Torrent is returned without them.
                            if (!DbUtils2.isEmpty(torrent.getTorrentPath()) && new File(torrent.getTorrentPath()).exists()) {
                                TorrentInfo torrentInfo = new TorrentInfo(new File(torrent.getTorrentPath()));
                                torrent.setComment(torrentInfo.comment());
                                // The torrent stores its creation date in seconds, and it is
                                // scaled to milliseconds. For example, 1,700,000,000 s becomes
                                // 1,700,000,000,000 ms.
                                torrent.setCreationDate(torrentInfo.creationDate() * 1000L);
                                torrent.setPieceCount(torrentInfo.numPieces());
                                torrent.setPieceLength(torrentInfo.pieceLength());

                                TorrentFile[] files = new TorrentFile[torrentInfo.numFiles()];
                                FileStorage storage = torrentInfo.files();
                                for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                    // The stored progress and priority lists may be null or
                                    // shorter than the file count. Missing entries fall back to 0
                                    // and NORMAL. For example, with 3 files and 2 progress values,
                                    // file 2 gets progress 0.
                                    long progress = fileProgress != null && i < fileProgress.length ? fileProgress[i] : 0L;
                                    Priority priority = filePriorities != null && i < filePriorities.length ? filePriorities[i]
                                            : Priority.NORMAL;
                                    files[i] = new TorrentFile(i, storage.fileName(i), storage.filePath(i), progress,
                                            storage.fileSize(i), priority);
                                }

                                // Trackers come from the resume data when present, otherwise from the torrent file
                                Tracker[] trackers;
                                if (resumeData != null) {
                                    string_vector trackerUrls = resumeData.get_trackers();
                                    int count = (int) trackerUrls.size();
                                    trackers = new Tracker[count];
                                    for (int i = 0; i < count; i++) {
                                        // Every tracker gets the same fixed second and third
                                        // arguments, whichever source it came from.
                                        trackers[i] = new Tracker(trackerUrls.get(i), 3, "");
                                    }
                                } else {
                                    ArrayList<AnnounceEntry> entries = torrentInfo.trackers();
                                    int size = entries.size();
                                    trackers = new Tracker[size];
                                    for (int i = 0; i < size; i++) {
                                        trackers[i] = new Tracker(entries.get(i).url(), 3, "");
                                    }
                                }
                                torrent.setFiles(files);
                                torrent.setTrackers(trackers);
                            }

                            // Without resume data, the uploaded total, active time, seeding time
                            // and have-piece count keep their defaults.
                            if (resumeData != null) {
                                torrent.setTotalUploaded(resumeData.getTotal_uploaded());
                                torrent.setActiveTime(resumeData.getActive_time());
                                torrent.setSeedingTime(resumeData.getSeeding_time());
                                torrent.setHavePieceCount(resumeData.getHave_pieces().count());
                            }
                            // This must run after the resume totals are applied, since it reads
                            // the total uploaded. The length check avoids dividing by zero. For
                            // example, 500 bytes uploaded on a length of 1,000 gives a ratio of
                            // 0.5.
                            if (downloadInfo.getLength() > 0L) {
                                torrent.setSeedRatio((double) torrent.getTotalUploaded() / downloadInfo.getLength());
                            }
                            // New trackers come from the row even when the torrent file or resume
                            // data is missing.
                            torrent.setNewTrackers(DbUtils2.parseTrackers(cursor.getString(cursor.getColumnIndex("new_trackers"))));
                            downloadInfo.setTorrent(torrent);
                        } catch (Exception e) {
                            Log.e("ThreadInfoDao", DbUtils2.formatError(e.getMessage(), e.toString()));
                        }
                    }
                }

                // This is read outside the torrent branch, so it is set even when torrent parsing
                // failed or torrents are unsupported.
                boolean moveFile = cursor.getInt(cursor.getColumnIndex("move_file")) == 1;
                downloadInfo.setMoveFile(moveFile);

                retVal = downloadInfo;
                // Only the first matching row is used. Any further rows with the same hash are
                // ignored.
                break;
            }
        } catch (Exception e) {
            // Any failure while reading the record yields null
        } finally {
            DbUtils2.closeQuietly(cursor);
        }

        return retVal;
    }

}
