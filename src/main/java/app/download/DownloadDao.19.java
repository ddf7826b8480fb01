package app.download;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DownloadDao extends BaseDao<ThreadInfo> {
    public final String tableName;

    public void updateUris(String tag, DownloadInfo downloadInfo, List<ThreadInfo> threads) {
        try {
            boolean transactionStarted = false;
            SQLiteDatabase db = getWritableDatabase();
            tag = tag.toUpperCase();
            if (!db.inTransaction()) {
                db.beginTransaction();
                transactionStarted = true;
            }

            try {
                db.execSQL("update downloads set uri = ?, audio_uri = ?, cookies = ?, additional_headers = ?, initial_url = ? where upper(tag) = ?", new Object[]{
                        downloadInfo.ۦۛۡ(),
                        downloadInfo.ۦۗ۫(),
                        downloadInfo.ۦۗۥ(),
                        downloadInfo.ۥۡ۬ۗ(),
                        downloadInfo.ۦۘۨ(),
                        tag
                });
                if (threads != null && threads.size() > 0) {
                    for (ThreadInfo threadInfo : threads) {
                        db.execSQL("update threads set uri = ?, uri_resoluted = ? where upper(tag) = ? and id = ?", new Object[]{
                                threadInfo.ۦۗ۫(),
                                threadInfo.ۦۗۤ(),
                                tag,
                                threadInfo.ۦۖۦ()
                        });
                    }
                }
                if (transactionStarted) {
                    db.setTransactionSuccessful();
                }
            } finally {
                if (transactionStarted) {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
        }
    }

    public void clearThreads(String tag) {
        this.deleteThreads(null, tag);
    }

    public void clearNewTrackers(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        try {
            getWritableDatabase().execSQL("update downloads set new_trackers = '' where upper(tag) = ?", new Object[]{
                    downloadInfo.ۦۛ۟().toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public void updateShownCounter(long infoId, long counter) {
        try {
            getWritableDatabase().execSQL("update banner_details set shown_counter = ? where id = ?", new Object[]{
                    counter,
                    infoId
            });
        } catch (Throwable th) {
        }
    }

    public void updateOrderNums(Collection<DownloadInfo> downloads) {
        if (downloads == null || downloads.size() == 0) {
            return;
        }
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            StringBuilder query = new StringBuilder("update downloads set ordernum = case _id");

            for (DownloadInfo download: downloads) {
                query.append(" when ").append(download.ۦۘۥ()).append(" then ").append(download.ۦۙۦ());
            }
            query.append(" else ordernum end");
            String sql = query.toString();
            query.setLength(0);
            db.execSQL(sql);
        } catch (Throwable th) {
        }
    }

    public boolean hasWebsiteLimit(String domain) {
        if (DownloadUtils.isBlank(domain)) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select domain from website_download_limit where lower(domain) = ? limit 1", new String[]{
                    domain
            });
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
        return false;
    }

    public boolean hasDownloadWithUri(String uri) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select * from downloads where uri = ? limit 1", new String[]{
                    uri
            });
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
    }

    public void updateThreadInfo(ThreadInfo threadInfo, DownloadInfo downloadInfo) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ", new Object[]{
                    threadInfo.ۦۖۡ(),
                    threadInfo.ۦۖ۠(),
                    threadInfo.ۦۖۤ(),
                    threadInfo.ۦۗ۫(),
                    threadInfo.ۦۗۤ(),
                    threadInfo.ۦۖۙ(),
                    threadInfo.ۦۖۚ(),
                    threadInfo.ۦۖۥ(),
                    threadInfo.ۦۖۜ(),
                    threadInfo.ۦۗۡ() ? 1 : 0,
                    threadInfo.ۦۖۢ(),
                    threadInfo.ۦۖۘ(),
                    threadInfo.ۦۖۛ(),
                    threadInfo.ۦۖۧ().toUpperCase(),
                    threadInfo.ۦۖۦ()
            });
            if (downloadInfo != null && downloadInfo.ۦۖۛ() > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{
                        downloadInfo.ۦۖۛ(),
                        downloadInfo.ۦۛ۟().toUpperCase()
                });
            }
        } catch (Exception e) {
        }
    }

    // Inserts the threads as compound selects, executed in batches of at most 451 rows.
    public void insertThreads(String tag, List<ThreadInfo> threads) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean transactionStarted = false;
        if (!db.inTransaction()) {
            db.beginTransaction();
            transactionStarted = true;
        }
        try {
            tag = tag.toUpperCase().replaceAll("'", "''");
            Boolean longQuery = null;
            StringBuilder query = new StringBuilder("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) select ");
            int i = 0;
            for (ThreadInfo threadInfo: threads) {
                appendLong(query, "id", threadInfo.ۦۖۦ());
                appendString(query, "tag", tag);
                appendLong(query, "start", threadInfo.ۥۡ۬ۗ());
                appendLong(query, "end", threadInfo.ۦۖ۠());
                appendLong(query, "finished", threadInfo.ۦۖۡ());
                appendLong(query, "length", threadInfo.ۦۖۤ());
                appendString(query, "uri", threadInfo.ۦۗ۫());
                appendString(query, "uri_resoluted", threadInfo.ۦۗۤ());
                appendLong(query, "position", threadInfo.ۦۖۙ());
                appendString(query, "m3u8key", threadInfo.ۦۖۚ());
                appendString(query, "m3u8iv", threadInfo.ۦۖۥ());
                appendLong(query, "split_file_type", threadInfo.ۦۖۜ());
                appendBoolean(query, "has_byte_range", threadInfo.ۦۗۡ());
                appendString(query, "content_encoding", threadInfo.ۦۖۢ());
                appendLong(query, "m3u8_thread_type", threadInfo.ۦۖۘ());
                appendText(query, "m3u8_raw_url", threadInfo.ۦۖۛ(), false);
                query.append(" union all select ");
                i++;
                if (i > 450) {
                    longQuery = true;

                    String sql = query.substring(0, query.length() - 18);
                    query.setLength(0);
                    db.execSQL(sql);
                    query.append("insert into threads(id, tag, start, end, finished, length, uri, uri_resoluted, position, m3u8key, m3u8iv, split_file_type, has_byte_range, content_encoding, m3u8_thread_type, m3u8_raw_url) select ");
                    i = 0;
                } else {
                    longQuery = false;
                }
            }

            if (longQuery != null && !longQuery) {
                String sql = query.substring(0, query.length() - 18);
                query.setLength(0);
                db.execSQL(sql);
            }
            if (transactionStarted) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (transactionStarted) {
                db.endTransaction();
            }
        }
    }

    public void updateState(String tag, int state) {
        try {
            getWritableDatabase().execSQL("update downloads set state = ? where upper(tag) = ?", new Object[]{
                    state,
                    tag.toUpperCase()
            });
        } catch (Exception e) {
        }
    }

    public boolean updateThreadFinished(String tag, Map<Integer, Long> threadFinishedMap) {
        if (threadFinishedMap == null) {
            return false;
        }
        boolean transactionStarted = false;
        SQLiteDatabase db = null;
        boolean hasError = false;
        try {
            tag = tag.toUpperCase();
            db = this.getWritableDatabase();
            if (!db.inTransaction()) {
                db.beginTransaction();
                transactionStarted = true;
            }
            for (Map.Entry<Integer, Long> entry: threadFinishedMap.entrySet()) {
                try {
                    db.execSQL("update threads set finished = ? where upper(tag) = ? and id = ?", new Object[]{
                            entry.getValue(),
                            tag,
                            entry.getKey()
                    });
                } catch (Exception e) {
                    hasError = true;
                }
            }
            if (transactionStarted) {
                db.setTransactionSuccessful();
            }
        } catch (Throwable th) {
            if (db != null && transactionStarted) {
                try {
                    db.endTransaction();
                } catch (Throwable th2) {
                }
            }
            return false;
        } 
        boolean success = hasError ? false : true;
        if (transactionStarted) {
            try {
                db.endTransaction();
            } catch (Throwable th3) {
            }
        }
        return success;
    }

    public boolean isNewerThanStored(String tag, int id) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("select max(id) from threads where tag = ?", new String[]{
                    tag
            });
            if (cursor.moveToNext()) {
                if (id >= cursor.getInt(0)) {
                    return false;
                }
            }
        } catch (Throwable th) {
        } finally {
            DownloadUtils.closeCursor(cursor);
        }
        return true;

    }
    
    public void updateThread(String tag, int id, long finished, long activeTimeMillis) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update threads set finished = ? where upper(tag) = ? and id = ? ", new Object[]{
                    finished,
                    tag.toUpperCase(),
                    id
            });
            if (activeTimeMillis > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{
                        activeTimeMillis,
                        tag.toUpperCase()
                });
            }
        } catch (Exception e) {
        }
    }

    public void updateThreadDetails(String tag, int id, long finished, long end, long length, String uri, String uriResoluted, long position, String m3u8Key, String m3u8Iv, int splitFileType, boolean hasByteRange, String contentEncoding, long activeTimeMillis, int m3u8ThreadType, String m3u8RawUrl) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("update threads set finished = ?, end = ?, length = ?, uri = ?, uri_resoluted = ?, position = ?, m3u8key = ?, m3u8iv = ?, split_file_type = ?, has_byte_range = ?, content_encoding = ?, m3u8_thread_type = ?, m3u8_raw_url = ? where upper(tag) = ? and id = ? ", new Object[]{
                    finished,
                    end,
                    length,
                    uri,
                    uriResoluted,
                    position,
                    m3u8Key,
                    m3u8Iv,
                    splitFileType,
                    hasByteRange ? 1 : 0,
                    contentEncoding,
                    m3u8ThreadType,
                    m3u8RawUrl,
                    tag.toUpperCase(),
                    id
            });
            if (activeTimeMillis > 0) {
                db.execSQL("update downloads set active_time = ? where upper(tag) = ?", new Object[]{
                        activeTimeMillis,
                        tag.toUpperCase()
                });
            }
        } catch (Exception e) {
        }
    }

    public void updateScheduled(String tag, int scheduled) {
        getWritableDatabase().execSQL("update downloads set scheduled = ? where upper(tag) = ?", new Object[]{
                scheduled,
                tag.toUpperCase()
        });
    }

    public void updateDownload(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        try {
            String query;
            Object[] objArr;
            SQLiteDatabase db = this.getWritableDatabase();
            if (!downloadInfo.ۦۢۗ() || !DownloadUtils.isTorrentEnabled()) {
                if (downloadInfo.ۦ۟ۙ() && downloadInfo.ۦۜۛ()) {
                    downloadInfo.ۦۤۤ(downloadInfo.ۦۘ۫());
                }
                query = "update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, type = ?, resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, special_type = ?, conversion_needed = ?, runtime = ?, use_uuid4_parts = ?, useragent = ?, usesaf = ?, referer = ?, contenttype = ?, maxretries = ?, threadnum = ?, length = ?, hidden = ?, m3u8threadnum = ?, ordernum = ?, is_torrent = 0, use_referer = ?, referer_orig = ?, use_db_resume = ?, cookies = ?, thread_count_user = ?, original_name = ?, content_encoding = ?, move_file = ?, active_time = ?, audio_uri = ?, is_m3u8 = ?, is_m3u8_encrypted = ?, is_split_type = ?, part_count = ?, m3u8_percent_completeion = ?, version = ?, torrent_finished = ?, thread_percents = ?, ffmpeg_concat_required = ?, identifier = ?, ffmpeg_concat_required_audio = ?, ffmpeg_concat_required_video = ?, additional_headers = ?, m3u8_key_req = ?, initial_url = ?, secure_uri = ?, additional_fields = ? where upper(tag) = ?";
                objArr = new Object[59];
                objArr[0] = downloadInfo.ۦۛۡ();
                objArr[1] = downloadInfo.ۦۗۦ();
                objArr[2] = downloadInfo.ۦۘۖ();
                objArr[3] = downloadInfo.ۦۚ۟(true);
                objArr[4] = downloadInfo.ۦۛۗ();
                objArr[5] = DownloadUtils.encrypt(downloadInfo.ۦۙۧ());
                objArr[6] = downloadInfo.ۦۛ۬();
                objArr[7] = downloadInfo.ۦۙۚ().ۦۖ۫();
                objArr[8] = downloadInfo.ۦۖۘ();
                objArr[9] = downloadInfo.ۦۗۢ();
                objArr[10] = downloadInfo.ۦ۠۠() ? 1 : 0;
                objArr[11] = downloadInfo.ۦۗۜ();
                objArr[12] = downloadInfo.ۦۡ۫() ? 1 : 0;
                objArr[13] = downloadInfo.ۦ۠ۦ() ? 1 : 0;
                objArr[14] = downloadInfo.ۦ۠ۚ() ? 1 : 0;
                objArr[15] = downloadInfo.ۦۜۦ() ? 1 : 0;
                objArr[16] = downloadInfo.ۦۘ۠();
                objArr[17] = downloadInfo.ۦۚۧ();
                objArr[18] = downloadInfo.ۦۜۡ() ? 1 : 0;
                objArr[19] = downloadInfo.ۦۚ۬();
                objArr[20] = downloadInfo.ۦۢۛ() ? 1 : 0;
                objArr[21] = downloadInfo.ۦۛۘ();
                objArr[22] = 0; // usesaf
                objArr[23] = downloadInfo.ۦۙ۟();
                objArr[24] = downloadInfo.ۦۗۨ();
                objArr[25] = downloadInfo.ۦۘۙ();
                objArr[26] = downloadInfo.ۦۚۛ();
                objArr[27] = downloadInfo.ۦۘۛ();
                objArr[28] = downloadInfo.ۦ۠ۘ() ? 1 : 0;
                objArr[29] = downloadInfo.ۦۘۘ();
                objArr[30] = downloadInfo.ۦۙۦ();
                objArr[31] = downloadInfo.ۦۛۢ();
                objArr[32] = downloadInfo.ۦۙۙ();
                objArr[33] = downloadInfo.ۦۢۚ() ? 1 : 0;
                objArr[34] = downloadInfo.ۦۗۥ();
                objArr[35] = downloadInfo.ۦۚۚ();
                objArr[36] = downloadInfo.ۦۘۗ();
                objArr[37] = downloadInfo.ۦۗۧ();
                objArr[38] = downloadInfo.ۦ۟ۦ() ? 1 : 0;
                objArr[39] = downloadInfo.ۦۖۚ();
                objArr[40] = downloadInfo.ۦۗ۫();
                objArr[41] = downloadInfo.ۦ۟۬() ? 1 : 0;
                objArr[42] = downloadInfo.ۦ۟ۤ() ? 1 : 0;
                objArr[43] = downloadInfo.ۦۢۖ() ? 1 : 0;
                objArr[44] = downloadInfo.ۦۛۥ();
                objArr[45] = downloadInfo.ۦۛ۫();
                objArr[46] = downloadInfo.ۦۛۖ();
                objArr[47] = downloadInfo.ۦۘ۫();
                objArr[48] = downloadInfo.ۦۙۛ();
                objArr[49] = downloadInfo.ۦۡۥ() ? 1 : 0;
                objArr[50] = downloadInfo.ۦۘۢ();
                objArr[51] = downloadInfo.ۦۡۦ() ? 1 : 0;
                objArr[52] = downloadInfo.ۦۡۤ() ? 1 : 0;
                objArr[53] = downloadInfo.ۥۡ۬ۗ();
                objArr[54] = downloadInfo.ۥۡۧۗ() ? 1 : 0;
                objArr[55] = downloadInfo.ۦۘۨ();
                objArr[56] = downloadInfo.ۦ۠ۡ() ? 1 : 0;
                objArr[57] = downloadInfo.ۦۖۙ();
                objArr[58] = downloadInfo.ۦۛ۟().toUpperCase();
                db.execSQL(query, objArr);
            } else {
                Torrent torrent = downloadInfo.ۦۚۘ();
                query = "update downloads set uri = ?, path = ?, name = ?, state = ?, user = ?, pass = ?, type = ?, resume = ?, addedon = case when length(addedon) > 1 then addedon else ? end, completedon = case when length(completedon) > 1 then completedon else ? end, scheduled = ?, speedlimit = ?, wifionly = ?, proxy = ?, retry = ?, advance_download_method = ?, link_type = ?, special_type = ?, conversion_needed = ?, runtime = ?, use_uuid4_parts = ?, useragent = ?, usesaf = ?, referer = ?, contenttype = ?, maxretries = ?, threadnum = ?, length = ?, hidden = ?, m3u8threadnum = ?, ordernum = ?, is_torrent = ?, is_sequential = ?, file_priorities = ?, file_progress = ?, new_trackers = ?, torrent_down_limit = ?, torrent_up_limit = ?, torrent_seeders = ?, torrent_leechers = ?, torrent_finished = ?, new_torrent = ?, info_hash = ?, use_referer = ?, referer_orig = ?, use_db_resume = ?, cookies = ?, thread_count_user = ?, original_name = ?, content_encoding = ?, move_file = ?, active_time = ?, version = ? where upper(tag) = ?";
                objArr = new Object[54];
                objArr[0] = downloadInfo.ۦۛۡ();
                objArr[1] = downloadInfo.ۦۗۦ();
                objArr[2] = downloadInfo.ۦۘۖ();
                objArr[3] = downloadInfo.ۦۚ۟(true);
                objArr[4] = downloadInfo.ۦۛۗ();
                objArr[5] = DownloadUtils.encrypt(downloadInfo.ۦۙۧ());
                objArr[6] = downloadInfo.ۦۛ۬();
                objArr[7] = downloadInfo.ۦۙۚ().ۦۖ۫();
                objArr[8] = downloadInfo.ۦۖۘ();
                objArr[9] = downloadInfo.ۦۗۢ();
                objArr[10] = downloadInfo.ۦ۠۠() ? 1 : 0;
                objArr[11] = downloadInfo.ۦۗۜ();
                objArr[12] = downloadInfo.ۦۡ۫() ? 1 : 0;
                objArr[13] = downloadInfo.ۦ۠ۦ() ? 1 : 0;
                objArr[14] = downloadInfo.ۦ۠ۚ() ? 1 : 0;
                objArr[15] = downloadInfo.ۦۜۦ() ? 1 : 0;
                objArr[16] = downloadInfo.ۦۘ۠();
                objArr[17] = downloadInfo.ۦۚۧ();
                objArr[18] = downloadInfo.ۦۜۡ() ? 1 : 0;
                objArr[19] = downloadInfo.ۦۚ۬();
                objArr[20] = downloadInfo.ۦۢۛ() ? 1 : 0;
                objArr[21] = downloadInfo.ۦۛۘ();
                objArr[22] = 0; // usesaf
                objArr[23] = downloadInfo.ۦۙ۟();
                objArr[24] = downloadInfo.ۦۗۨ();
                objArr[25] = downloadInfo.ۦۘۙ();
                objArr[26] = downloadInfo.ۦۚۛ();
                objArr[27] = downloadInfo.ۦۘۛ();
                objArr[28] = downloadInfo.ۦ۠ۘ() ? 1 : 0;
                objArr[29] = downloadInfo.ۦۘۘ();
                objArr[30] = downloadInfo.ۦۙۦ();
                objArr[31] = 1;
                objArr[32] = torrent.ۦۘۚ() ? 1 : 0;
                objArr[33] = torrent.ۦۖ۟();
                objArr[34] = torrent.ۦۖۜ();
                objArr[35] = torrent.ۦۗۨ();
                objArr[36] = downloadInfo.ۦۗۜ();
                objArr[37] = downloadInfo.ۦۛۤ();
                objArr[38] = torrent.ۦۗۙ();
                objArr[39] = torrent.ۦۗۢ();
                objArr[40] = downloadInfo.ۦۘ۫();
                objArr[41] = torrent.ۦۘۜ() ? 1 : 0;
                objArr[42] = torrent.ۦۗۡ();
                objArr[43] = downloadInfo.ۦۛۢ();
                objArr[44] = downloadInfo.ۦۙۙ();
                objArr[45] = downloadInfo.ۦۢۚ() ? 1 : 0;
                objArr[46] = downloadInfo.ۦۗۥ();
                objArr[47] = downloadInfo.ۦۚۚ();
                objArr[48] = downloadInfo.ۦۘۗ();
                objArr[49] = downloadInfo.ۦۗۧ();
                objArr[50] = downloadInfo.ۦ۟ۦ() ? 1 : 0;
                objArr[51] = downloadInfo.ۦۖۚ();
                objArr[52] = downloadInfo.ۦۛۖ();
                objArr[53] = downloadInfo.ۦۛ۟().toUpperCase();
                db.execSQL(query, objArr);
            }
        } catch (Exception e) {
        }
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
