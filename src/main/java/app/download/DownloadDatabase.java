package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's download database: one SQLite file whose tables are created and upgraded by
 * DownloadDao (createTables, onUpgrade), reached through getInstance. It stores the downloads and
 * their threads, and the lists the screens keep beside them (hosts, folders, filter sources,
 * banners, menu strip, DRM consent).
 */
public class DownloadDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "download.db";
    public static final int DATABASE_VERSION = 65;

    private static volatile DownloadDatabase instance;

    public final Context context;

    public static DownloadDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDatabase.class) {
                if (instance == null) {
                    Context app = context.getApplicationContext();
                    instance = new DownloadDatabase(app != null ? app : context);
                }
            }
        }
        return instance;
    }

    /** The instance once any caller has opened it, or null before. */
    public static DownloadDatabase peekInstance() {
        return instance;
    }

    public static DownloadDatabase database(Context context) {
        return getInstance(context);
    }

    public DownloadDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /** The schema is DownloadDao's (createTables); it is reached by name so each builds alone. */
    @Override
    public void onCreate(SQLiteDatabase db) {
        callDao("createTables", db, null, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callDao("onUpgrade", db, oldVersion, newVersion);
    }

    private static void callDao(String method, SQLiteDatabase db, Integer oldVersion, Integer newVersion) {
        try {
            Class<?> dao = Class.forName("app.download.DownloadDao");
            if (oldVersion == null) {
                dao.getMethod(method, SQLiteDatabase.class).invoke(null, db);
            } else {
                dao.getMethod(method, SQLiteDatabase.class, int.class, int.class).invoke(null, db, oldVersion, newVersion);
            }
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("DownloadDao is not in the build", e);
        }
    }

    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    private static void close(Cursor c) {
        if (c != null) {
            try {
                c.close();
            } catch (Throwable ignored) {
            }
        }
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    // ------------------------------------------------------------------ downloads

    private static ContentValues toValues(DownloadInfo i) {
        ContentValues v = new ContentValues();
        v.put("tag", i.tag);
        v.put("uri", i.url);
        v.put("path", i.folder);
        v.put("name", i.fileName);
        v.put("threadnum", i.threadNum);
        v.put("state", i.stateCode);
        v.put("user", i.userName);
        v.put("pass", i.password);
        v.put("type", i.type);
        v.put("resume", i.resume);
        v.put("addedon", i.addedOn);
        v.put("completedon", i.completedOn);
        v.put("scannable", i.scannable ? 1 : 0);
        v.put("speedlimit", i.speedLimit);
        v.put("wifionly", i.wifiOnly ? 1 : 0);
        v.put("proxy", i.proxy ? 1 : 0);
        v.put("retry", i.retry ? 1 : 0);
        v.put("useragent", i.userAgent);
        v.put("usesaf", i.useSaf ? 1 : 0);
        v.put("referer", i.referer);
        v.put("contenttype", i.contentType);
        v.put("maxretries", i.maxRetries);
        v.put("length", i.length);
        v.put("hidden", i.hidden ? 1 : 0);
        v.put("m3u8threadnum", i.m3u8ThreadNum);
        v.put("ordernum", i.orderNum);
        v.put("is_torrent", i.isTorrent() ? 1 : 0);
        v.put("is_sequential", i.sequential ? 1 : 0);
        v.put("file_priorities", i.filePriorities);
        v.put("file_progress", i.fileProgress);
        v.put("new_trackers", i.trackers == null ? null : TextUtils.join("\n", i.trackers));
        v.put("torrent_down_limit", i.torrentDownLimit);
        v.put("torrent_up_limit", i.torrentUpLimit);
        v.put("torrent_seeders", i.seeders);
        v.put("torrent_leechers", i.leechers);
        v.put("torrent_finished", i.torrentFinished);
        v.put("new_torrent", i.newTorrent ? 1 : 0);
        v.put("info_hash", i.infoHash);
        v.put("use_referer", i.useReferer);
        v.put("referer_orig", i.refererOrig);
        v.put("use_db_resume", i.useDbResume ? 1 : 0);
        v.put("scheduled", i.scheduled ? 1 : 0);
        v.put("cookies", i.cookies);
        v.put("thread_count_user", i.threadCountUser);
        v.put("original_name", i.originalName);
        v.put("old_parts_type", i.oldPartsType ? 1 : 0);
        v.put("old_m3u8_type", i.oldM3u8Type ? 1 : 0);
        v.put("has_no_audio", i.hasNoAudio ? 1 : 0);
        v.put("advance_download_method", i.advanceDownloadMethod ? 1 : 0);
        v.put("link_type", i.linkType);
        v.put("special_type", i.specialType);
        v.put("conversion_needed", i.conversionNeeded ? 1 : 0);
        v.put("runtime", i.runtime);
        v.put("use_uuid4_parts", i.useUuid4Parts ? 1 : 0);
        v.put("content_encoding", i.contentEncoding);
        v.put("move_file", i.moveFile ? 1 : 0);
        v.put("active_time", i.activeTime);
        v.put("audio_uri", i.audioUri);
        v.put("is_m3u8", i.m3u8 ? 1 : 0);
        v.put("is_m3u8_encrypted", i.m3u8Encrypted ? 1 : 0);
        v.put("is_split_type", i.splitType ? 1 : 0);
        v.put("part_count", i.partCount);
        v.put("m3u8_percent_completeion", i.m3u8PercentCompletion);
        v.put("thread_percents", i.threadPercents);
        v.put("version", i.version);
        v.put("ffmpeg_concat_required", i.ffmpegConcatRequired ? 1 : 0);
        v.put("identifier", i.identifier);
        v.put("ffmpeg_concat_required_audio", i.ffmpegConcatRequiredAudio ? 1 : 0);
        v.put("ffmpeg_concat_required_video", i.ffmpegConcatRequiredVideo ? 1 : 0);
        v.put("additional_headers", i.additionalHeaders);
        v.put("m3u8_key_req", i.m3u8KeyReq ? 1 : 0);
        v.put("initial_url", i.initialUrl);
        v.put("secure_uri", i.secureUri ? 1 : 0);
        v.put("additional_fields", i.additionalFields);
        return v;
    }

    private static String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 ? null : c.getString(i);
    }

    private static int num(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 ? 0 : c.getInt(i);
    }

    private static long lng(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        return i < 0 ? 0 : c.getLong(i);
    }

    private static boolean bool(Cursor c, String col) {
        return num(c, col) == 1;
    }

    private static DownloadInfo fromCursor(Cursor c) {
        DownloadInfo i = new DownloadInfo();
        i.id = num(c, "_id");
        i.tag = str(c, "tag");
        i.url = str(c, "uri");
        i.folder = str(c, "path");
        i.fileName = str(c, "name");
        i.threadNum = num(c, "threadnum");
        i.stateCode = num(c, "state");
        i.userName = str(c, "user");
        i.password = str(c, "pass");
        i.type = num(c, "type");
        i.resume = num(c, "resume");
        i.addedOn = str(c, "addedon");
        i.completedOn = str(c, "completedon");
        i.scannable = bool(c, "scannable");
        i.speedLimit = num(c, "speedlimit");
        i.wifiOnly = bool(c, "wifionly");
        i.proxy = bool(c, "proxy");
        i.retry = bool(c, "retry");
        i.userAgent = str(c, "useragent");
        i.useSaf = bool(c, "usesaf");
        i.referer = str(c, "referer");
        i.contentType = str(c, "contenttype");
        i.maxRetries = num(c, "maxretries");
        i.length = lng(c, "length");
        i.hidden = bool(c, "hidden");
        i.m3u8ThreadNum = num(c, "m3u8threadnum");
        i.orderNum = num(c, "ordernum");
        i.sequential = bool(c, "is_sequential");
        i.filePriorities = str(c, "file_priorities");
        i.fileProgress = str(c, "file_progress");
        String trackers = str(c, "new_trackers");
        i.trackers = TextUtils.isEmpty(trackers) ? null : trackers.split("\n");
        i.torrentDownLimit = num(c, "torrent_down_limit");
        i.torrentUpLimit = num(c, "torrent_up_limit");
        i.seeders = num(c, "torrent_seeders");
        i.leechers = num(c, "torrent_leechers");
        i.torrentFinished = lng(c, "torrent_finished");
        i.newTorrent = bool(c, "new_torrent");
        i.infoHash = str(c, "info_hash");
        i.useReferer = num(c, "use_referer");
        i.refererOrig = str(c, "referer_orig");
        i.useDbResume = bool(c, "use_db_resume");
        i.scheduled = bool(c, "scheduled");
        i.cookies = str(c, "cookies");
        i.threadCountUser = num(c, "thread_count_user");
        i.originalName = str(c, "original_name");
        i.oldPartsType = bool(c, "old_parts_type");
        i.oldM3u8Type = bool(c, "old_m3u8_type");
        i.hasNoAudio = bool(c, "has_no_audio");
        i.advanceDownloadMethod = bool(c, "advance_download_method");
        i.linkType = num(c, "link_type");
        i.specialType = num(c, "special_type");
        i.conversionNeeded = bool(c, "conversion_needed");
        int rt = c.getColumnIndex("runtime");
        i.runtime = rt < 0 ? 0 : c.getDouble(rt);
        i.useUuid4Parts = bool(c, "use_uuid4_parts");
        i.contentEncoding = str(c, "content_encoding");
        i.moveFile = bool(c, "move_file");
        i.activeTime = lng(c, "active_time");
        i.audioUri = str(c, "audio_uri");
        i.m3u8 = bool(c, "is_m3u8");
        i.m3u8Encrypted = bool(c, "is_m3u8_encrypted");
        i.splitType = bool(c, "is_split_type");
        i.partCount = num(c, "part_count");
        i.m3u8PercentCompletion = num(c, "m3u8_percent_completeion");
        i.threadPercents = str(c, "thread_percents");
        i.version = num(c, "version");
        i.ffmpegConcatRequired = bool(c, "ffmpeg_concat_required");
        i.identifier = str(c, "identifier");
        i.ffmpegConcatRequiredAudio = bool(c, "ffmpeg_concat_required_audio");
        i.ffmpegConcatRequiredVideo = bool(c, "ffmpeg_concat_required_video");
        i.additionalHeaders = str(c, "additional_headers");
        i.m3u8KeyReq = bool(c, "m3u8_key_req");
        i.initialUrl = str(c, "initial_url");
        i.secureUri = bool(c, "secure_uri");
        i.additionalFields = str(c, "additional_fields");
        if (bool(c, "is_torrent")) i.setIsTorrent(true);
        return i;
    }

    /** The downloads a where-clause picks, newest first, each with its downloaded bytes from its threads. */
    private List<DownloadInfo> queryDownloads(String where, String[] args) {
        List<DownloadInfo> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select * from downloads" + (where == null ? "" : " where " + where) + " order by _id desc", args);
            while (c.moveToNext()) list.add(fromCursor(c));
        } finally {
            close(c);
        }
        for (DownloadInfo info : list) {
            info.finished = finishedBytes(info.tag);
        }
        return list;
    }

    private long finishedBytes(String tag) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select sum(finished) from threads where tag = ?", new String[]{tag});
            return c.moveToNext() ? c.getLong(0) : 0;
        } finally {
            close(c);
        }
    }

    public List<DownloadInfo> getAll() {
        return queryDownloads(null, null);
    }

    public List<DownloadInfo> getAllDownloads() {
        return queryDownloads(null, null);
    }

    public List<DownloadInfo> loadDownloadInfos(Context context) {
        return queryDownloads(null, null);
    }

    public List<DownloadInfo> getDownloadInfos(Context context, ArrayList<String> tags) {
        return getDownloadInfosByTags(tags);
    }

    public List<DownloadInfo> getDownloadInfosByTags(List<String> tags) {
        if (tags == null || tags.isEmpty()) return new ArrayList<>(0);
        return queryDownloads("tag in (" + placeholders(tags.size()) + ")", tags.toArray(new String[0]));
    }

    public List<DownloadInfo> getDownloadInfosByIds(int[] ids, boolean hiddenToo) {
        if (ids == null || ids.length == 0) return new ArrayList<>(0);
        String[] args = new String[ids.length];
        for (int n = 0; n < ids.length; n++) args[n] = String.valueOf(ids[n]);
        return queryDownloads("_id in (" + placeholders(ids.length) + ")" + (hiddenToo ? "" : " and hidden != 1"), args);
    }

    /** The downloads that are finished (true) or not finished (false). */
    public List<DownloadInfo> getDownloadInfosByState(boolean finished) {
        return queryDownloads(finished ? "state = ?" : "state != ?", new String[]{String.valueOf(DownloadInfo.STATE_FINISHED)});
    }

    public DownloadInfo getDownloadInfo(String tag) {
        List<DownloadInfo> list = queryDownloads("tag = ?", new String[]{tag});
        return list.isEmpty() ? null : list.get(0);
    }

    public DownloadInfo findInfo(String tag) {
        return getDownloadInfo(tag);
    }

    public DownloadInfo findDownload(String infoHash) {
        List<DownloadInfo> list = queryDownloads("info_hash = ?", new String[]{infoHash});
        return list.isEmpty() ? null : list.get(0);
    }

    public boolean hasDownloadInfo(String infoHash) {
        return count("select count(1) from downloads where info_hash = ?", infoHash) > 0;
    }

    public boolean contains(String infoHash) {
        return hasDownloadInfo(infoHash);
    }

    /** Whether another download (not tag) uses the same torrent. */
    public boolean isTorrentStored(String infoHash, String tag) {
        return count("select count(1) from downloads where info_hash = ? and tag != ?", infoHash, tag) > 0;
    }

    public boolean isFileInUse(String infoHash, String tag) {
        return isTorrentStored(infoHash, tag);
    }

    private long count(String sql, String... args) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            return c.moveToNext() ? c.getLong(0) : 0;
        } finally {
            close(c);
        }
    }

    public List<String> getIds() {
        return strings("select tag from downloads order by _id", (String[]) null);
    }

    /** The ids of the downloads of this link saved in this folder. */
    public Set<Integer> getTaskIds(String url, String folder) {
        Set<Integer> ids = new LinkedHashSet<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select _id from downloads where uri = ? and path = ?", new String[]{url, folder});
            while (c.moveToNext()) ids.add(c.getInt(0));
        } finally {
            close(c);
        }
        return ids;
    }

    /** Writes the download (new row, or the row of its tag) and its threads, in one transaction. */
    public void insert(DownloadInfo info, List threads) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            saveRow(db, info);
            if (threads != null) {
                db.delete("threads", "tag = ?", new String[]{info.tag});
                for (Object t : threads) insertThread(db, (ThreadInfo) t, info);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insert(DownloadInfo info) {
        insert(info, null);
    }

    public void addTask(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void saveTask(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void saveInfo(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void update(DownloadInfo info, List threads) {
        insert(info, threads);
    }

    public void update(DownloadInfo info) {
        insert(info, null);
    }

    public void saveDownload(DownloadInfo info) {
        insert(info, null);
    }

    public boolean insertDownload(DownloadInfo info, boolean reloadId) {
        insert(info, null);
        return true;
    }

    public void updateDownload(DownloadInfo info) {
        insert(info, null);
    }

    public void updateDownloads(Collection<DownloadInfo> downloads) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (DownloadInfo info : downloads) saveRow(db, info);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveThreads(DownloadInfo info, List<ThreadInfo> threads) {
        insert(info, threads == null ? new ArrayList<ThreadInfo>() : threads);
    }

    /** Replaces the row of tag with info (taking info's settings under the old tag). */
    public void saveOrUpdate(String tag, DownloadInfo info, List threads) {
        String own = info.tag;
        int id = info.id;
        try {
            info.tag = tag;
            DownloadInfo old = getDownloadInfo(tag);
            info.id = old != null ? old.id : 0;
            insert(info, threads);
        } finally {
            info.tag = own;
            info.id = id;
        }
    }

    private void saveRow(SQLiteDatabase db, DownloadInfo info) {
        if (TextUtils.isEmpty(info.tag)) info.tag = java.util.UUID.randomUUID().toString();
        ContentValues v = toValues(info);
        int n = db.update("downloads", v, "tag = ?", new String[]{info.tag});
        if (n == 0) {
            long id = db.insert("downloads", null, v);
            if (id > 0) info.id = (int) id;
        }
    }

    private static void insertThread(SQLiteDatabase db, ThreadInfo t, DownloadInfo info) {
        ContentValues v = new ContentValues();
        v.put("id", t.getThreadId());
        v.put("tag", info != null ? info.tag : t.getKey());
        v.put("start", t.getStart());
        v.put("end", t.getEnd());
        v.put("finished", t.getFinished());
        v.put("length", t.getTotal());
        v.put("uri", info != null ? info.url : null);
        db.insertWithOnConflict("threads", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertThreadInfo(ThreadInfo thread, DownloadInfo info) {
        insertThread(getWritableDatabase(), thread, info);
    }

    public List<ThreadInfo> getThreadInfos(String tag) {
        List<ThreadInfo> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select * from threads where tag = ? order by id", new String[]{tag});
            while (c.moveToNext()) {
                ThreadInfo t = new ThreadInfo(num(c, "id"), str(c, "tag"), lng(c, "start"), lng(c, "end"), lng(c, "finished"), lng(c, "length"));
                list.add(t);
            }
        } finally {
            close(c);
        }
        return list;
    }

    public List<ThreadInfo> ۦۚۦ(String tag) {
        return getThreadInfos(tag);
    }

    public ThreadInfo getThreadInfo(String tag, int threadId) {
        for (ThreadInfo t : getThreadInfos(tag)) {
            if (t.getThreadId() == threadId) return t;
        }
        return null;
    }

    /** Stores one thread's progress; only the columns of the threads table are kept. */
    public void updateThreadFull(int downloadId, int threadId, int start, int end, long length, long completed, int status,
                                 int speed, long lastModified, String etag, int statusCode, int retryCount, long updateTime,
                                 long downloadedBytes, long timestamp, long size) {
        String tag = tagOf(downloadId);
        if (tag == null) return;
        ContentValues v = new ContentValues();
        v.put("start", start);
        v.put("end", end);
        v.put("finished", completed);
        v.put("length", length);
        getWritableDatabase().update("threads", v, "tag = ? and id = ?", new String[]{tag, String.valueOf(threadId)});
    }

    private String tagOf(int id) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select tag from downloads where _id = ?", new String[]{String.valueOf(id)});
            return c.moveToNext() ? c.getString(0) : null;
        } finally {
            close(c);
        }
    }

    public void updateStateCode(int id, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        getWritableDatabase().update("downloads", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void updateState(String tag, int state) {
        ContentValues v = new ContentValues();
        v.put("state", state);
        getWritableDatabase().update("downloads", v, "tag = ?", new String[]{tag});
    }

    public void setPriority(String tag, int order) {
        ContentValues v = new ContentValues();
        v.put("ordernum", order);
        getWritableDatabase().update("downloads", v, "tag = ?", new String[]{tag});
    }

    public void setPriority(List<String> tags, int order) {
        for (String tag : tags) setPriority(tag, order);
    }

    public void renameDownload(int id, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        getWritableDatabase().update("downloads", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** Points every download saved in folder at its new folder. */
    public void move(String folder, String newFolder) {
        ContentValues v = new ContentValues();
        v.put("path", newFolder);
        getWritableDatabase().update("downloads", v, "path = ?", new String[]{folder});
    }

    public void updateFolder(long id, String folder) {
        ContentValues v = new ContentValues();
        v.put("path", folder);
        getWritableDatabase().update("downloads", v, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes the download of tag with its threads. */
    public void delete(String tag) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("threads", "tag = ?", new String[]{tag});
        db.delete("downloads", "tag = ?", new String[]{tag});
    }

    public void removeDownloadInfo(String tag) {
        delete(tag);
    }

    public void deleteAll(List<String> tags) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String tag : tags) {
                db.delete("threads", "tag = ?", new String[]{tag});
                db.delete("downloads", "tag = ?", new String[]{tag});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeDownloadInfos(List<String> tags) {
        deleteAll(tags);
    }

    /** Sets the decryption key and iv of every thread of the given downloads. */
    public void updateDecryptionKeys(Set<String> tags, String key, String iv) {
        ContentValues v = new ContentValues();
        v.put("m3u8key", key);
        v.put("m3u8iv", iv);
        for (String tag : tags) getWritableDatabase().update("threads", v, "tag = ?", new String[]{tag});
    }

    /** Downloads of this link, keyed by tag, with the length each has. */
    public List<TagLength> getDownloadItems(String url) {
        return new ArrayList<>(getDownloadItemMap(url, null).values());
    }

    public TreeMap<String, TagLength> getDownloadItemMap(String url, String folder) {
        TreeMap<String, TagLength> map = new TreeMap<>();
        Cursor c = null;
        try {
            c = folder == null
                    ? getReadableDatabase().rawQuery("select tag, name, path, length, state from downloads where uri = ?", new String[]{url})
                    : getReadableDatabase().rawQuery("select tag, name, path, length, state from downloads where uri = ? and path = ?", new String[]{url, folder});
            while (c.moveToNext()) {
                map.put(c.getString(0), new TagLength(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getInt(4)));
            }
        } finally {
            close(c);
        }
        return map;
    }

    // ------------------------------------------------------------------ folders, names, history

    private List<String> strings(String sql, String... args) {
        List<String> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery(sql, args);
            while (c.moveToNext()) list.add(c.getString(0));
        } finally {
            close(c);
        }
        return list;
    }

    public Set<String> getDownloadFolders() {
        return new LinkedHashSet<>(strings("select distinct path from downloads where path is not null", (String[]) null));
    }

    public Set<String> getCategoryFolders() {
        return new LinkedHashSet<>(strings("select path from recent_folders order by _id desc", (String[]) null));
    }

    /** The file names of the downloads, grouped by folder; every name is also added to allNames. */
    public Map<String, Set<String>> getFileNamesByFolder(Set<String> allNames) {
        Map<String, Set<String>> map = new HashMap<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select path, name from downloads", null);
            while (c.moveToNext()) {
                String path = c.getString(0), name = c.getString(1);
                if (path == null || name == null) continue;
                Set<String> names = map.get(path);
                if (names == null) map.put(path, names = new HashSet<>());
                names.add(name);
                if (allNames != null) allNames.add(name);
            }
        } finally {
            close(c);
        }
        return map;
    }

    public List<String> getFolderHistory() {
        return strings("select path from recent_folders order by _id desc limit 0, 10", (String[]) null);
    }

    /** Remembers a folder as the most recent one. */
    public void saveLocation(String path) {
        if (TextUtils.isEmpty(path)) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("recent_folders", "upper(path) = ?", new String[]{path.toUpperCase()});
        ContentValues v = new ContentValues();
        v.put("path", path);
        db.insert("recent_folders", null, v);
    }

    public void removeFolder(String path) {
        getWritableDatabase().delete("recent_folders", "upper(path) = ?", new String[]{path == null ? "" : path.toUpperCase()});
    }

    /** The links typed before, newest first (kept in browser_tab_urls under tab id -1 and below). */
    public Set<String> getHistoryUrls() {
        return new LinkedHashSet<>(strings("select url from browser_tab_urls where tab_id < 0 order by tab_id", (String[]) null));
    }

    public void insertHistory(String url) {
        saveUrlHistory(url, null);
    }

    public void saveSearch(String text) {
        saveUrlHistory(text, null);
    }

    /** Saves a batch link with its credentials when flag is set, like a typed link. */
    public void saveHistory(long id, String url, String user, String pass, boolean flag) {
        if (flag) saveUrlHistory(url, user);
    }

    private void saveUrlHistory(String url, String title) {
        if (TextUtils.isEmpty(url)) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("browser_tab_urls", "tab_id < 0 and url = ?", new String[]{url});
        long min = count("select min(tab_id) from browser_tab_urls where tab_id < 0");
        ContentValues v = new ContentValues();
        v.put("tab_id", Math.min(min, 0) - 1);
        v.put("url", url);
        v.put("title", title);
        db.insert("browser_tab_urls", null, v);
    }

    // ------------------------------------------------------------------ hosts and consent

    public List<String> getHosts() {
        return strings("select host from host_whitelist order by _id asc", (String[]) null);
    }

    public List<String> getHostUrls() {
        return strings("select host from host_sources where selected > 0 order by _id asc", (String[]) null);
    }

    public List<SelectionItem> getSelections() {
        List<SelectionItem> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select _id, host, selected from host_sources order by _id asc", null);
            while (c.moveToNext()) list.add(new SelectionItem(c.getLong(0), c.getString(1), c.getInt(2) > 0));
        } finally {
            close(c);
        }
        return list;
    }

    public void insertHosts(Set<String> hosts) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String host : hosts) {
                ContentValues v = new ContentValues();
                v.put("host", host);
                db.insertWithOnConflict("host_whitelist", null, v, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteHosts(Collection hosts) {
        SQLiteDatabase db = getWritableDatabase();
        for (Object host : hosts) db.delete("host_whitelist", "host = ?", new String[]{String.valueOf(host)});
    }

    public void deleteAllHosts() {
        getWritableDatabase().delete("host_whitelist", null, null);
    }

    /** The title last saved for a page of this host, or the host itself. */
    public String fetchTitle(String host) {
        List<String> titles = strings("select title from saved_pages where url like ? and title is not null order by saved desc limit 1", "%" + host + "%");
        return titles.isEmpty() ? host : titles.get(0);
    }

    /** 1 allowed, 0 blocked, -1 not asked yet. */
    public int getDrmDecision(String host) {
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select selected from protected_content_consent where host = ?", new String[]{host});
            return c.moveToNext() ? c.getInt(0) : -1;
        } finally {
            close(c);
        }
    }

    public void saveDrmAllow(String host) {
        saveDrm(host, 1);
    }

    public void saveDrmBlock(String host) {
        saveDrm(host, 0);
    }

    private void saveDrm(String host, int selected) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("protected_content_consent", "host = ?", new String[]{host});
        ContentValues v = new ContentValues();
        v.put("host", host);
        v.put("selected", selected);
        db.insert("protected_content_consent", null, v);
    }

    // ------------------------------------------------------------------ generic tables

    public Cursor query(String table, String orderBy) {
        return getReadableDatabase().query(table, null, null, null, null, null, orderBy);
    }

    public void deleteAll(String table) {
        getWritableDatabase().delete(table, null, null);
    }

    public void deleteByIds(String table, Set<Long> ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (Long id : ids) db.delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void addMappings(Map<String, String> map) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<String, String> e : map.entrySet()) {
                ContentValues v = new ContentValues();
                v.put("domain", e.getKey());
                v.put("mapping", e.getValue());
                db.insertWithOnConflict("url_app_mapping_details", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Saves the site settings, replacing the row of each origin. */
    public void saveWebsites(Collection websites) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object o : websites) {
                com.aspsine.multithreaddownload.WebsiteSettingsInfo w = (com.aspsine.multithreaddownload.WebsiteSettingsInfo) o;
                ContentValues v = new ContentValues();
                v.put("domain", w.getOrigin());
                v.put("features", w.getFieldLow());
                v.put("four_bit_store", w.getFieldHigh());
                db.insertWithOnConflict("site_settings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void saveWebsites(List<com.aspsine.multithreaddownload.WebsiteSettingsInfo> websites) {
        saveWebsites((Collection) websites);
    }

    // ------------------------------------------------------------------ filter sources

    private static FilterSource sourceFrom(Cursor c) {
        FilterSource s = new FilterSource(str(c, "uuid"), num(c, "order_id"));
        s.setEnabled(bool(c, "enabled"));
        s.setName(str(c, "name"));
        s.setSourceType(num(c, "source_type"));
        s.setSourceUrl(str(c, "source_url"));
        s.setSourceSize(lng(c, "source_size"));
        s.setSourceLastModified(lng(c, "source_last_modified"));
        s.setLocalPath(str(c, "local_path"));
        s.setLocalSize(lng(c, "local_size"));
        s.setLocalLastUpdated(lng(c, "local_last_updated"));
        s.setTotalFilterCount(num(c, "total_filter_count"));
        s.setLastStatusText(str(c, "last_status_text"));
        return s;
    }

    /** Every filter source in order; maxOrder is raised to the highest order seen. */
    public List<FilterSource> loadSources(AtomicInteger maxOrder) {
        List<FilterSource> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select * from adblocker_filter_source_details order by order_id", null);
            while (c.moveToNext()) {
                FilterSource s = sourceFrom(c);
                if (maxOrder != null && s.getOrder() > maxOrder.get()) maxOrder.set(s.getOrder());
                list.add(s);
            }
        } finally {
            close(c);
        }
        return list;
    }

    /** The enabled sources not yet downloaded; error is set when they can't be read. */
    public List<FilterSource> loadPending(AtomicBoolean error) {
        List<FilterSource> list = new ArrayList<>();
        try {
            for (FilterSource s : loadSources(new AtomicInteger())) {
                if (s.isEnabled() && s.getLocalLastUpdated() <= 0) list.add(s);
            }
        } catch (Throwable e) {
            if (error != null) error.set(true);
        }
        return list;
    }

    /** Marks every source as not downloaded, so each is fetched again. */
    public void resetSources() {
        ContentValues v = new ContentValues();
        v.put("local_last_updated", 0);
        v.put("local_size", 0);
        getWritableDatabase().update("adblocker_filter_source_details", v, null, null);
    }

    // ------------------------------------------------------------------ banners and menu strip

    private void setDisabled(Set<Long> ids, int disable) {
        ContentValues v = new ContentValues();
        v.put("disable", disable);
        for (Long id : ids) getWritableDatabase().update("banner_details", v, "id = ?", new String[]{String.valueOf(id)});
    }

    public void addDisabledIds(Set<Long> ids) {
        setDisabled(ids, 1);
    }

    public void addEnabledIds(Set<Long> ids) {
        setDisabled(ids, 0);
    }

    public void addDeletedIds(Set<Long> ids) {
        for (Long id : ids) getWritableDatabase().delete("banner_details", "id = ?", new String[]{String.valueOf(id)});
    }

    public void updateShowCount(long id, long count) {
        ContentValues v = new ContentValues();
        v.put("shown_counter", count);
        getWritableDatabase().update("banner_details", v, "id = ?", new String[]{String.valueOf(id)});
    }

    public List<PromoItem> getAllPromoItems() {
        List<PromoItem> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select * from banner_details order by id", null);
            while (c.moveToNext()) list.add(PromoItem.fromCursor(c));
        } finally {
            close(c);
        }
        return list;
    }

    /** Replaces the stored banners with items; keepCounters keeps the shown counts of those kept. */
    public void replacePromoItems(List<PromoItem> items, boolean keepCounters) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Map<Long, Long> counters = new HashMap<>();
            if (keepCounters) {
                Cursor c = null;
                try {
                    c = db.rawQuery("select id, shown_counter from banner_details", null);
                    while (c.moveToNext()) counters.put(c.getLong(0), c.getLong(1));
                } finally {
                    close(c);
                }
            }
            db.delete("banner_details", null, null);
            for (PromoItem item : items) {
                ContentValues v = item.toValues();
                Long shown = counters.get(v.getAsLong("id"));
                if (shown != null) v.put("shown_counter", shown);
                db.insert("banner_details", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<com.aspsine.multithreaddownload.core.DownloadType> getAllMenuItems() {
        List<com.aspsine.multithreaddownload.core.DownloadType> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().rawQuery("select * from browser_shortcut_menu_strip order by _id", null);
            while (c.moveToNext()) {
                list.add(new com.aspsine.multithreaddownload.core.DownloadType(num(c, "action_id"), str(c, "label"), str(c, "data"),
                        num(c, "data2"), bool(c, "apply_icon_color")));
            }
        } finally {
            close(c);
        }
        return list;
    }
}
