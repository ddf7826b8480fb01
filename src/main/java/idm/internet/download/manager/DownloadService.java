/*
 * Turns the screens' requests into intents for one long-lived service, which keeps three maps of
 * work by download tag: queue for waiting HTTP downloads in insertion order, transfers for running
 * ones, and torrents for those handed to the torrent engine. Each command in onStartCommand first
 * goes foreground, then changes the maps through enqueue, pause or delete, and ends with schedule,
 * updateForeground and stopIfIdle, so slots are refilled and the service stops once all three maps
 * are empty. Download callbacks arrive on other threads and are posted to the main-thread handler
 * before they touch the maps, the database or the screens. A TaskEvents leaves transfers only in
 * its end(), which then schedules the queue again; that is how a freed slot starts the next queued
 * download.
 */
package idm.internet.download.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadManager;
import app.download.DownloadService2;
import app.download.DownloadConfig;
import app.download.DownloadEventListener;
import app.download.DownloadException;
import app.download.DownloadTaskManager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The download service the screens start and bind to. Every static call below sends an intent to
 * the service; the service keeps a queue of downloads, runs up to {@link #maxParallel} of them as
 * multi-part HTTP downloads (a DownloadTask4 each, through {@link DownloadTaskManager}, reporting
 * to a {@link TaskEvents}), stores their state and part progress in
 * {@link DownloadDatabase}, broadcasts each change ("action_download_broad_cast" with the
 * DownloadInfo) and shows a foreground notification while anything runs.
 */
public class DownloadService extends Service {

    /**
     * Every action below is this prefix plus a suffix, and onStartCommand matches them with
     * equals, so senders must use these exact strings; the torrent sub-actions in the
     * ACTION_TORRENT branch are built from the same prefix.
     */
    public static final String PREFIX = "idm.internet.download.manager.plus:";
    public static final String ACTION_START = PREFIX + "action_start_download";
    public static final String ACTION_START_ALL = PREFIX + "action_start_all";
    public static final String ACTION_START_FOLDER = PREFIX + "action_start_folder";
    public static final String ACTION_START_SCHEDULED = PREFIX + "action_start_scheduled";
    public static final String ACTION_PAUSE = PREFIX + "action_pause_download";
    public static final String ACTION_PAUSE_ALL = PREFIX + "action_pause_all";
    public static final String ACTION_DELETE = PREFIX + "action_delete_download";
    public static final String ACTION_UPDATE = PREFIX + "action_update_download";
    public static final String ACTION_RESTART_SERVICE = PREFIX + "action_restart_service";
    public static final String ACTION_TORRENT = PREFIX + "action_torrent";
    public static final String ACTION_MERGE = PREFIX + "action_merge_download";
    public static final String ACTION_DECRYPT = PREFIX + "action_decrypt_download";
    public static final String ACTION_SET_REFERRERS = PREFIX + "action_set_referrers";
    public static final String ACTION_SMART_DOWNLOAD = PREFIX + "action_smart_download";
    public static final String ACTION_PASSWORD_SYNC = PREFIX + "action_password_sync";
    public static final String ACTION_BATCH = PREFIX + "action_batch_download";
    public static final String ACTION_MAIN_APP_STARTED = PREFIX + "action_main_app_started";
    public static final String ACTION_MAIN_APP_STOPPED = PREFIX + "action_main_app_stopped";
    public static final String ACTION_EXIT_SERVICE = PREFIX + "action_exit_service_tile";
    public static final String ACTION_IP_FILTER = PREFIX + "action_ip_filter_changed";
    public static final String EXTRA_IP_FILTER_PATH = "ip_filter_path";
    /**
     * Sent by broadcast() on each state or progress change, limited to this app's package, with a
     * copy of the DownloadInfo under EXTRA_INFO.
     */
    public static final String ACTION_BROADCAST = PREFIX + "action_download_broad_cast";
    public static final String ACTION_SERVICE_STARTED = PREFIX + "action_service_started";
    public static final String ACTION_SERVICE_STOPPED = PREFIX + "action_service_stopped";
    public static final String ACTION_DOWNLOAD_FINISHED = PREFIX + "action_download_finished";
    /** The overlay page's Apply changes (OverlayLoadTask): the overlay window takes the new settings. */
    public static final String ACTION_OVERLAY_REFRESH = PREFIX + "action_overlay_refresh_settings";

    /**
     * Extra keys shared by the static senders and onStartCommand; a key renamed on one side only
     * makes the service read a default (null, false or an empty list) and do nothing.
     */
    public static final String EXTRA_INFO = "extra_download_info";
    public static final String EXTRA_INFO_LIST = "extra_download_info_list";
    public static final String EXTRA_TAGS = "extra_download_tags";
    public static final String EXTRA_RESTART = "extra_restart";
    public static final String EXTRA_FORCE = "extra_force";
    public static final String EXTRA_QUEUE_ONLY = "extra_queue_only";
    public static final String EXTRA_DELETE_FILES = "extra_delete_files";
    public static final String EXTRA_FOLDER = "extra_folder";

    /**
     * The same id is passed to every startForeground call, so the running-downloads notification
     * is replaced in place rather than added again.
     */
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "idm_download_channel";

    /** How many downloads run at the same time. */
    public static volatile int maxParallel = 3;
    public static volatile boolean smartDownload = false;
    /**
     * True from onCreate to onDestroy; send() reads it to choose between startForegroundService
     * and startService.
     */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static volatile DownloadService instance;

    /**
     * Insertion order decides the start order in schedule; putting a tag that is already queued
     * keeps its old place. Iterating this synchronized map needs a synchronized (queue) block, as
     * getAllTasks and schedule use.
     */
    public final Map<String, DownloadInfo> queue = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Running HTTP downloads by tag; its size is what schedule compares with maxParallel, and a
     * tag found here makes enqueue ignore the download.
     */
    public final Map<String, TaskEvents> transfers = new ConcurrentHashMap<>();
    /**
     * Tag to referrer, filled by ACTION_SET_REFERRERS; startTransfer uses an entry only when the
     * download has no referrer of its own.
     */
    public final Map<String, String> referrers = new ConcurrentHashMap<>();
    /**
     * Shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Binder calls and download callbacks post here, so map changes, database writes and
     * broadcasts from those threads run one after another on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public DownloadDatabase database;
    /**
     * Tracks whether startForeground is in effect, so updateForeground calls stopForeground only
     * once when work runs out.
     */
    public boolean foreground = false;
    /** Torrent downloads run in the torrent engine, started with the first one. */
    public app.download.TorrentEngine torrentEngine;
    public TorrentEvents torrentEvents;
    /**
     * Torrent downloads started by startTransfer; they keep the service alive and foreground but
     * do not count against maxParallel.
     */
    public final Map<String, DownloadInfo> torrents = new ConcurrentHashMap<>();
    /**
     * Filled on every engine report in TorrentEvents.update; ACTION_TORRENT looks tasks up here to
     * recheck or reannounce.
     */
    public final Map<String, app.download.TorrentTask> torrentTasks = new ConcurrentHashMap<>();
    /**
     * Received-bytes counter of this app's uid when the service is created, reset in
     * onSessionStarted; the data-limit check measures from it.
     */
    public long sessionStartRx = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid());
    /**
     * Set and cleared by ACTION_MAIN_APP_STARTED and ACTION_MAIN_APP_STOPPED.
     */
    public volatile boolean mainAppRunning = false;
    /** The overlay window (Settings, Overlay): shown while downloads run and the window is on. */
    public app.download.OverlayNotifier overlay;

    // ---------------------------------------------------------------------------------------
    // Static calls of the screens
    // ---------------------------------------------------------------------------------------

    public static boolean isServiceRunning(Context context) {
        // Answers from the static flag only, so context is not read; it is true from the service's
        // onCreate until its onDestroy.
        return running.get();
    }

    public static void send(Context context, Intent intent) {
        // Makes the intent explicit for this service whatever action it carries.
        intent.setClass(context, DownloadService.class);
        try {
            // From API 26 a service that is not yet running must be started with
            // startForegroundService and must then call startForeground quickly, which
            // onStartCommand does before anything else; a running service gets a plain
            // startService.
            if (Build.VERSION.SDK_INT >= 26 && !running.get()) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            // A background start can be refused; a plain start is tried then.
            context.startService(intent);
        }
    }

    /**
     * The service prefers EXTRA_INFO over EXTRA_INFO_LIST and EXTRA_TAGS, so this whole-object
     * form is enqueued as given, without reading the database row.
     */
    public static Intent startIntent(DownloadInfo info, boolean restart) {
        return new Intent(ACTION_START).putExtra(EXTRA_INFO, info).putExtra(EXTRA_RESTART, restart);
    }

    /**
     * Copies the tags into an ArrayList because putStringArrayListExtra accepts only that type;
     * the order is that of the collection.
     */
    public static Intent tagsIntent(String action, Collection<String> tags) {
        return new Intent(action).putStringArrayListExtra(EXTRA_TAGS, new ArrayList<>(tags));
    }

    /**
     * Null entries are skipped and a null collection gives an empty list, which makes the service
     * do nothing for that command.
     */
    public static ArrayList<String> tagsOf(Collection<DownloadInfo> infos) {
        ArrayList<String> tags = new ArrayList<>();
        if (infos != null) {
            for (DownloadInfo info : infos) {
                if (info != null) {
                    tags.add(info.getTag());
                }
            }
        }
        return tags;
    }

    /**
     * The start, resume and restart helpers below all end in one of the two startDownload forms:
     * this one ships the object, the tag form lets the service load the row from the database.
     */
    public static void startDownload(Context context, DownloadInfo info, boolean restart) {
        send(context, startIntent(info, restart));
    }

    /**
     * The service loads each tag's row through enqueueTags; a tag with no row in the database is
     * skipped.
     */
    public static void startDownload(Context context, String tag) {
        send(context, tagsIntent(ACTION_START, Collections.singletonList(tag)));
    }

    public static void start(Context context, DownloadInfo info, boolean restart) {
        startDownload(context, info, restart);
    }

    public static void start(Context context, String tag) {
        startDownload(context, tag);
    }

    public static void start(Context context, List<DownloadInfo> infos, boolean force, int sortOrder) {
        startDownloads(context, infos, force, sortOrder);
    }

    public static void startTask(Context context, DownloadInfo info, boolean restart) {
        startDownload(context, info, restart);
    }

    public static void startSilent(Context context, DownloadInfo info, boolean restart) {
        startDownload(context, info, restart);
    }

    public static void startWithOptions(Context context, DownloadInfo info, boolean restart) {
        startDownload(context, info, restart);
    }

    public static void startDownloadById(Context context, String tag) {
        startDownload(context, tag);
    }

    public static void resumeDownload(Context context, DownloadInfo info, boolean restart) {
        startDownload(context, info, restart);
    }

    public static void resumeDownload(Context context, DownloadInfo info) {
        startDownload(context, info, false);
    }

    public static void resumeDownload(Context context, String tag) {
        startDownload(context, tag);
    }

    public static void restartDownload(Context context, DownloadInfo info, boolean restart) {
        startDownload(context, info, restart);
    }

    /**
     * Unlike the other tag forms this adds EXTRA_RESTART, so enqueue zeroes the stored parts and
     * progress and deletes the partial file before queuing.
     */
    public static void restartDownload(Context context, String tag) {
        send(context, tagsIntent(ACTION_START, Collections.singletonList(tag)).putExtra(EXTRA_RESTART, true));
    }

    /** Starts (or, with force, starts even past the parallel limit) the given downloads in order. */
    public static void startDownloads(Context context, List<DownloadInfo> infos, boolean force, int sortOrder) {
        // Both the tags and the full list are sent; onStartCommand uses the list when it is not
        // empty and falls back to the tags otherwise.
        send(context, tagsIntent(ACTION_START, tagsOf(infos)).putExtra(EXTRA_FORCE, force)
                .putParcelableArrayListExtra(EXTRA_INFO_LIST, new ArrayList<>(infos)));
    }

    public static void startAll(Context context, List<DownloadInfo> infos, boolean force, int sortOrder) {
        startDownloads(context, infos, force, sortOrder);
    }

    /**
     * With EXTRA_FORCE, enqueue calls startTransfer right away, so these run even when maxParallel
     * downloads are already running.
     */
    public static void forceStartDownloads(Context context, List<DownloadInfo> infos, boolean restart, int sortOrder) {
        send(context, tagsIntent(ACTION_START, tagsOf(infos)).putExtra(EXTRA_FORCE, true).putExtra(EXTRA_RESTART, restart)
                .putParcelableArrayListExtra(EXTRA_INFO_LIST, new ArrayList<>(infos)));
    }

    /** Adds the downloads to the queue without starting them. */
    public static void queueDownloads(Context context, List<DownloadInfo> infos, boolean force, int sortOrder) {
        // EXTRA_QUEUE_ONLY only stops enqueue's forced start; the schedule call that ends
        // onStartCommand still starts queued downloads while fewer than maxParallel run.
        send(context, tagsIntent(ACTION_START, tagsOf(infos)).putExtra(EXTRA_QUEUE_ONLY, true)
                .putParcelableArrayListExtra(EXTRA_INFO_LIST, new ArrayList<>(infos)));
    }

    /** Downloads inserted by the link importer: started unless only queued. */
    public static void notifyInserted(Context context, List<DownloadInfo> infos, boolean queueOnly, int sortOrder) {
        // Both branches pass force false, so the flag only decides whether EXTRA_QUEUE_ONLY is
        // set.
        if (queueOnly) {
            queueDownloads(context, infos, false, sortOrder);
        } else {
            startDownloads(context, infos, false, sortOrder);
        }
    }

    /**
     * Tag form: the service reads each row from the database and queues it.
     */
    public static void startPendingDownloads(Context context, List<String> tags) {
        send(context, tagsIntent(ACTION_START, tags));
    }

    /**
     * The torrent page changed the IP filter: the running torrent session reloads it from
     * ipFilterPath ("" when filtering was switched off).
     */
    public static void startPendingDownloads(Context context, String ipFilterPath) {
        // Same name as the tags overload and chosen by the argument type; the service only acts on
        // it once the torrent engine exists.
        send(context, new Intent(ACTION_IP_FILTER).putExtra(EXTRA_IP_FILTER_PATH, ipFilterPath));
    }

    /**
     * The service queues every unfinished, non-torrent row in the database.
     */
    public static void startAll(Context context) {
        send(context, new Intent(ACTION_START_ALL));
    }

    /**
     * The service queues only rows marked scheduled, subject to the scheduler's Wi-Fi setting and
     * speed limit.
     */
    public static void startScheduled(Context context) {
        send(context, new Intent(ACTION_START_SCHEDULED));
    }

    /**
     * The folder is compared with the last path element of each download's folder, so it is a
     * name: "Video" matches a download saved in ".../Download/Video".
     */
    public static void startFolder(Context context, String folder) {
        send(context, new Intent(ACTION_START_FOLDER).putExtra(EXTRA_FOLDER, folder));
    }

    public static void setSmartDownload(Context context, boolean enabled) {
        send(context, new Intent(ACTION_SMART_DOWNLOAD).putExtra("enabled", enabled));
    }

    /**
     * The service pauses by tag whether the download is a torrent, running or only queued.
     */
    public static void pauseDownload(Context context, DownloadInfo info) {
        send(context, tagsIntent(ACTION_PAUSE, Collections.singletonList(info.getTag())));
    }

    public static void stopDownload(Context context, String tag) {
        send(context, tagsIntent(ACTION_PAUSE, Collections.singletonList(tag)));
    }

    /**
     * The service writes the row and broadcasts it; restart only queues it again, because enqueue
     * is then called with restart false and the progress is kept.
     */
    public static void updateDownload(Context context, DownloadInfo info, boolean restart) {
        send(context, new Intent(ACTION_UPDATE).putExtra(EXTRA_INFO, info).putExtra(EXTRA_RESTART, restart));
    }

    public static void saveDownloadInfo(Context context, DownloadInfo info, boolean restart) {
        updateDownload(context, info, restart);
    }

    /**
     * Sends no keep_record extra, so the service removes the row and the part files but leaves the
     * downloaded file.
     */
    public static void removeDownload(Context context, DownloadInfo info) {
        deleteDownload(context, info, false);
    }

    public static void deleteDownload(Context context, DownloadInfo info, boolean deleteFiles) {
        deleteDownloads(context, Collections.singletonList(info), deleteFiles);
    }

    /**
     * Every given download is stopped if running, dropped from the queue, and its row removed
     * unless keep_record is sent.
     */
    public static void deleteDownloads(Context context, List<DownloadInfo> infos, boolean deleteFiles) {
        send(context, tagsIntent(ACTION_DELETE, tagsOf(infos)).putExtra(EXTRA_DELETE_FILES, deleteFiles));
    }

    public static void deleteActiveDownloads(Context context, List<DownloadInfo> infos, boolean deleteFiles) {
        deleteDownloads(context, infos, deleteFiles);
    }

    /** Removes the download and, with deleteFiles, its file; keepRecord keeps its row. */
    public static void deleteFiles(Context context, DownloadInfo info, boolean deleteFiles, boolean keepRecord) {
        // EXTRA_DELETE_FILES is always true here, and keep_record is true whenever deleteFiles or
        // keepRecord asks for it: deleteFiles(ctx, info, false, false) sends delete-files true and
        // keep_record true, so the file goes and the row stays.
        send(context, tagsIntent(ACTION_DELETE, Collections.singletonList(info.getTag()))
                .putExtra(EXTRA_DELETE_FILES, true).putExtra("keep_record", keepRecord || !deleteFiles));
    }

    /** Stops the downloads and deletes their files and rows. */
    public static void deleteFiles(Context context, ArrayList<String> tags) {
        send(context, tagsIntent(ACTION_DELETE, tags).putExtra(EXTRA_DELETE_FILES, true));
    }

    /** Downloads the browser handed over (tag to file path): stopped and removed with their files. */
    public static void deleteBrowserDownloads(Context context, Map<String, String> downloads) {
        // Only the keys are sent; the service takes each file's place from the running download or
        // the database row, not from the map's paths.
        send(context, tagsIntent(ACTION_DELETE, downloads.keySet()).putExtra(EXTRA_DELETE_FILES, true));
    }

    /**
     * No delete-files flag: delete(tag, false, false) leaves files to the torrent engine's reload
     * and removes the row.
     */
    public static void removeTorrents(Context context, ArrayList<String> tags) {
        send(context, tagsIntent(ACTION_DELETE, tags));
    }

    /**
     * The service compares torrent_action with PREFIX plus "action_torrent_force_recheck" or
     * "action_torrent_force_announce"; any other value, or a torrent with no task yet, does
     * nothing.
     */
    public static void sendTorrentAction(Context context, DownloadInfo info, String action) {
        send(context, new Intent(ACTION_TORRENT).putExtra(EXTRA_INFO, info).putExtra("torrent_action", action));
    }

    public static void forceRecheck(Context context, DownloadInfo info, String action) {
        sendTorrentAction(context, info, action);
    }

    /**
     * The audio and video flags travel as plain boolean extras next to the download.
     */
    public static void mergeDownload(Context context, DownloadInfo info, boolean audioOnly, boolean videoOnly) {
        send(context, new Intent(ACTION_MERGE).putExtra(EXTRA_INFO, info).putExtra("audio_only", audioOnly).putExtra("video_only", videoOnly));
    }

    public static void decryptDownload(Context context, DownloadInfo info) {
        send(context, new Intent(ACTION_DECRYPT).putExtra(EXTRA_INFO, info));
    }

    /**
     * Copied into a HashMap so it can travel as a Serializable extra; the service adds the entries
     * to its referrers map with putAll.
     */
    public static void setReferrers(Context context, Map<String, String> referrers) {
        send(context, new Intent(ACTION_SET_REFERRERS).putExtra("referrers", new HashMap<>(referrers)));
    }

    public static void startPasswordSync(Context context) {
        send(context, new Intent(ACTION_PASSWORD_SYNC));
    }

    /** Adds one download per URL (names, cookie, user agent, referrer and headers shared) and starts them. */
    public static void startBatch(Context context, ArrayList<String> urls, ArrayList<String> fileNames, String cookie,
                                  String userAgent, String referrer, Map<String, String> headers, boolean secureUri) {
        // Runs on the caller's thread and inserts the rows itself before sending the start intent,
        // so the service finds each download already stored.
        ArrayList<DownloadInfo> infos = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            // Falls back to fileNameOf(url) when the names list is null, shorter than the URLs or
            // has an empty entry at that index.
            String name = fileNames != null && i < fileNames.size() && !TextUtils.isEmpty(fileNames.get(i))
                    ? fileNames.get(i) : fileNameOf(url);
            DownloadInfo info = new DownloadInfo();
            // A fresh random tag per URL, so the same URL given twice becomes two separate
            // downloads.
            info.setTag(java.util.UUID.randomUUID().toString());
            // Each goes to its category's folder under the download folder, as a batch from the list does.
            info.setUrl(url).setFileName(name).setFolder(DbUtils2.getCategoryDirectory(context,
                    DbUtils2.getSettings(context).getDownloadDir(), DbUtils2.getTypeOf(name, null), true));
            info.setCookies(cookie).setUserAgent(userAgent).setReferer(referrer).setSecureUri(secureUri);
            if (headers != null && !headers.isEmpty()) {
                // Headers are joined one per line as "Name: value"; the trim drops the last
                // newline, so {A=1, B=2} gives "A: 1\nB: 2" in the map's iteration order.
                StringBuilder extra = new StringBuilder();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    extra.append(header.getKey()).append(": ").append(header.getValue()).append('\n');
                }
                info.setAdditionalHeaders(extra.toString().trim());
            }
            infos.add(info);
        }
        DownloadDatabase database = DownloadDatabase.getInstance(context);
        for (DownloadInfo info : infos) {
            database.insert(info);
        }
        // Force false: the batch waits in the queue and starts through schedule within
        // maxParallel.
        startDownloads(context, infos, false, 0);
    }

    public static void restart(Context context) {
        send(context, new Intent(ACTION_RESTART_SERVICE));
    }

    public static String fileNameOf(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        return TextUtils.isEmpty(name) ? "download" : name;
    }

    // ---------------------------------------------------------------------------------------
    // The service
    // ---------------------------------------------------------------------------------------

    public final DownloadService2.Stub binder = new DownloadService2.Stub() {
        // Counts running and queued HTTP downloads only; a tag that is only in torrents answers
        // false.
        @Override
        public boolean containsTask(String tag) {
            return transfers.containsKey(tag) || queue.containsKey(tag);
        }

        @Override
        public void addTasks(List<String> tags) {
            // Posted so enqueue and schedule run on the main thread rather than on the binder
            // thread that delivered the call.
            handler.post(() -> enqueueTags(tags, false, false, false));
        }

        @Override
        public List<DownloadInfo> getAllTasks() {
            // Running downloads first, then queued ones; running entries are the live objects the
            // download threads update, while fetchProgress hands out copies.
            List<DownloadInfo> list = new ArrayList<>();
            for (TaskEvents transfer : transfers.values()) {
                list.add(transfer.info);
            }
            synchronized (queue) {
                list.addAll(queue.values());
            }
            return list;
        }

        /** Whether the service is downloading anything. */
        @Override
        public boolean isServiceRunning() {
            // Only running HTTP downloads count; queued ones and torrents give false.
            return !transfers.isEmpty();
        }

        @Override
        public boolean setTaskPath(String tag, String path, boolean move) {
            // A running download is refused; otherwise the queued object, or else the stored row,
            // gets the new folder.
            TaskEvents transfer = transfers.get(tag);
            if (transfer != null) {
                return false;
            }
            DownloadInfo info = queue.get(tag);
            if (info == null) {
                info = getDatabase().getDownloadInfo(tag);
            }
            if (info == null) {
                return false;
            }
            File from = new File(info.getFolder(), info.getFileName());
            File to = new File(path, info.getFileName());
            // With move, a failed rename (for example across storage volumes) returns false and
            // the folder stays; a file that does not exist yet only has its folder changed.
            if (move && from.exists() && !from.renameTo(to)) {
                return false;
            }
            info.setFolder(path);
            getDatabase().update(info);
            return true;
        }

        @Override
        public DownloadInfo getTaskByName(String name) {
            for (DownloadInfo info : getAllTasks()) {
                if (name != null && name.equals(info.getFileName())) {
                    return info;
                }
            }
            return null;
        }

        @Override
        public List<DownloadInfo> fetchProgress() {
            List<DownloadInfo> list = new ArrayList<>();
            for (TaskEvents transfer : transfers.values()) {
                // Copies each running download so the caller gets a snapshot rather than the
                // object the download threads keep changing.
                list.add(transfer.info.copy(true));
            }
            return list;
        }

        @Override
        public List<DownloadInfo> getDownloadList() {
            return getAllTasks();
        }

        // Matches by uuid, not tag, with a linear scan over running and queued downloads; torrents
        // are not searched.
        public DownloadInfo findByUuid(String uuid) {
            for (DownloadInfo info : getAllTasks()) {
                if (uuid != null && uuid.equals(info.getUuid())) {
                    return info;
                }
            }
            return null;
        }

        @Override
        public boolean isRunning(String uuid) {
            for (TaskEvents transfer : transfers.values()) {
                if (uuid != null && uuid.equals(transfer.info.getUuid())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public DownloadInfo getInfo(String uuid) {
            return findByUuid(uuid);
        }

        @Override
        public DownloadInfo getCachedInfo(String uuid) {
            DownloadInfo info = findByUuid(uuid);
            if (info != null) {
                return info;
            }
            // Falls back to every stored row, so a download that is neither running nor queued is
            // still found.
            for (DownloadInfo stored : getDatabase().getAllDownloads()) {
                if (uuid != null && uuid.equals(stored.getUuid())) {
                    return stored;
                }
            }
            return null;
        }

        @Override
        public boolean canRecover(String uuid, String path, boolean withFiles) {
            // The answer depends only on whether path names an existing file; uuid and withFiles
            // are not read.
            return !TextUtils.isEmpty(path) && new File(path).exists();
        }

        @Override
        public void removeTorrents(List<String> tags) {
            handler.post(() -> {
                for (String tag : tags) {
                    // Files are kept and the row deleted for each tag.
                    delete(tag, false, false);
                }
            });
        }

        @Override
        public void removeDownloads(List<String> tags) {
            handler.post(() -> {
                for (String tag : tags) {
                    // Files are deleted and the row kept for each tag.
                    delete(tag, true, true);
                }
            });
        }

        @Override
        public DownloadInfo getTask(String tag) {
            // A running download wins over a queued entry; torrents are not looked at.
            TaskEvents transfer = transfers.get(tag);
            if (transfer != null) {
                return transfer.info;
            }
            return queue.get(tag);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so static callers and send() see the service as running while the rest of
        // setup runs.
        instance = this;
        running.set(true);
        database = DownloadDatabase.getInstance(getApplicationContext());
        // The channel must exist before the first startForeground, which the first onStartCommand
        // makes.
        createChannel();
        // From API 33 a receiver registered at runtime must state whether it is exported; not
        // exported limits it to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(exitReceiver, new IntentFilter(ACTION_EXIT_SERVICE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(exitReceiver, new IntentFilter(ACTION_EXIT_SERVICE));
        }
        // Package-limited so only this app's receivers learn that the service started.
        sendBroadcast(new Intent(ACTION_SERVICE_STARTED).setPackage(getPackageName()));
    }

    /** The exit tile and the exit screens broadcast ACTION_EXIT_SERVICE: every download stops and the service ends. */
    public final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // pauseAll takes queued downloads out and asks running ones to pause; the clear
            // catches anything left, and the paused callbacks that come later are handled by
            // end().
            pauseAll();
            synchronized (queue) {
                queue.clear();
            }
            stopSelf();
        }
    };

    /**
     * Created lazily too because binder calls and static helpers can reach it before or without
     * onCreate setting the field.
     */
    public DownloadDatabase getDatabase() {
        if (database == null) {
            database = DownloadDatabase.getInstance(getApplicationContext());
        }
        return database;
    }

    /**
     * Notification channels exist only from API 26; the channel is created once, and low
     * importance keeps the ongoing notification silent.
     */
    public void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.my_app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go foreground at once, even for a
        // command that ends up queuing nothing; updateForeground below leaves it when idle.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Marks the foreground state so updateForeground knows to leave it when nothing is running
        // or queued.
        foreground = true;
        // An intent without an action does no work: the service drops the notification if idle and
        // stops.
        if (intent == null || intent.getAction() == null) {
            updateForeground();
            stopIfIdle();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        try {
            // EXTRA_INFO wins over EXTRA_INFO_LIST, which wins over EXTRA_TAGS, so a sender that
            // fills several gets only the first one used.
            if (ACTION_START.equals(action)) {
                boolean restart = intent.getBooleanExtra(EXTRA_RESTART, false);
                boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
                boolean queueOnly = intent.getBooleanExtra(EXTRA_QUEUE_ONLY, false);
                DownloadInfo info = intent.getParcelableExtra(EXTRA_INFO);
                ArrayList<DownloadInfo> infos = intent.getParcelableArrayListExtra(EXTRA_INFO_LIST);
                if (info != null) {
                    enqueue(info, restart, force, queueOnly);
                } else if (infos != null && !infos.isEmpty()) {
                    for (DownloadInfo item : infos) {
                        enqueue(item, restart, force, queueOnly);
                    }
                } else {
                    enqueueTags(intent.getStringArrayListExtra(EXTRA_TAGS), restart, force, queueOnly);
                }
            } else if (ACTION_START_ALL.equals(action) || ACTION_START_SCHEDULED.equals(action)) {
                com.aspsine.multithreaddownload.util.Scheduler scheduler = DbUtils2.getSchedulerStatus(getApplicationContext());
                boolean scheduledRun = ACTION_START_SCHEDULED.equals(action);
                if (scheduledRun && scheduler.isAlarmClock()) {
                    // An alarm-clock start fires once: the next day's is set at each run.
                    DbUtils2.scheduleAlarm(getApplicationContext(), scheduler, MainActivity.class, DownloadService.class, false);
                }
                // The scheduler's Wi-Fi only holds its run while the phone is not on Wi-Fi.
                if (!scheduledRun || !scheduler.isWifi() || DbUtils2.isWifiConnected(this)) {
                    // Every stored row is read; enqueue skips downloads already running, so an
                    // all-start does not disturb them.
                    for (DownloadInfo info : getDatabase().getAllDownloads()) {
                        if (!info.isFinished() && !info.isTorrent()
                                && (ACTION_START_ALL.equals(action) || info.isScheduled())) {
                            // The scheduler's limit is set on the object before enqueue stores it,
                            // so the row carries the limit too.
                            if (scheduledRun && scheduler.isSpeedLimitEnabled()) {
                                info.setSpeedLimit(scheduler.getDownLimit(false));
                            }
                            enqueue(info, false, false, false);
                        }
                    }
                }
            } else if (ACTION_START_FOLDER.equals(action)) {
                String folder = intent.getStringExtra(EXTRA_FOLDER);
                for (DownloadInfo info : getDatabase().getAllDownloads()) {
                    // A download with no folder would make new File(null) throw; the catch below
                    // then ends this branch for the remaining rows.
                    if (!info.isFinished() && folder != null && folder.equals(new File(info.getFolder()).getName())) {
                        enqueue(info, false, false, false);
                    }
                }
            } else if (ACTION_PAUSE.equals(action)) {
                List<String> tags = intent.getStringArrayListExtra(EXTRA_TAGS);
                if (tags != null) {
                    for (String tag : tags) {
                        pause(tag);
                    }
                }
            } else if (ACTION_PAUSE_ALL.equals(action)) {
                pauseAll();
            } else if (ACTION_DELETE.equals(action)) {
                List<String> tags = intent.getStringArrayListExtra(EXTRA_TAGS);
                if (tags != null) {
                    for (String tag : tags) {
                        // keep_record defaults to false, so senders that omit it remove the row.
                        delete(tag, intent.getBooleanExtra(EXTRA_DELETE_FILES, false), intent.getBooleanExtra("keep_record", false));
                    }
                }
            } else if (ACTION_UPDATE.equals(action)) {
                DownloadInfo info = intent.getParcelableExtra(EXTRA_INFO);
                if (info != null) {
                    // Only the row and the screens get the new values; a queued or running object
                    // for the same tag keeps its own state, and restart re-queues only if the
                    // download is not running.
                    getDatabase().update(info);
                    broadcast(info);
                    if (intent.getBooleanExtra(EXTRA_RESTART, false)) {
                        enqueue(info, false, false, false);
                    }
                }
            } else if (ACTION_SET_REFERRERS.equals(action)) {
                @SuppressWarnings("unchecked")
                Map<String, String> map = (Map<String, String>) intent.getSerializableExtra("referrers");
                if (map != null) {
                    referrers.putAll(map);
                }
            } else if (ACTION_SMART_DOWNLOAD.equals(action)) {
                smartDownload = intent.getBooleanExtra("enabled", false);
            } else if (ACTION_RESTART_SERVICE.equals(action)) {
                // Iterates over a copy of the keys because pausing and end() change transfers.
                // requeue is set before pause, since enqueue right after returns early while the
                // tag is still running; the re-queue happens in end() when onPaused arrives.
                for (String tag : new ArrayList<>(transfers.keySet())) {
                    TaskEvents transfer = transfers.get(tag);
                    if (transfer != null) {
                        DownloadInfo info = transfer.info;
                        transfer.requeue = true;
                        transfer.pause();
                        enqueue(info, false, false, false);
                    }
                }
            } else if (ACTION_TORRENT.equals(action)) {
                DownloadInfo info = intent.getParcelableExtra(EXTRA_INFO);
                // Looked up by tag in the tasks the engine has reported; nothing happens before
                // its first report.
                app.download.TorrentTask task = info == null ? null : torrentTasks.get(info.getTag());
                if (task != null) {
                    String torrentAction = intent.getStringExtra("torrent_action");
                    if ((PREFIX + "action_torrent_force_recheck").equals(torrentAction)) {
                        task.recheck(true);
                    } else if ((PREFIX + "action_torrent_force_announce").equals(torrentAction)) {
                        task.reannounce();
                    }
                }
            } else if (ACTION_MAIN_APP_STARTED.equals(action)) {
                mainAppRunning = true;
            } else if (ACTION_MAIN_APP_STOPPED.equals(action)) {
                mainAppRunning = false;
            } else if (ACTION_IP_FILTER.equals(action)) {
                if (torrentEngine != null) {
                    String path = intent.getStringExtra(EXTRA_IP_FILTER_PATH);
                    // torrentEvents is non-null here because torrentEngine() creates it before
                    // setting the engine field; a null path becomes "" and the load callback is
                    // ignored.
                    torrentEvents.ipFilterManager.loadFilter((loaded, file) -> { }, path == null ? "" : path);
                    torrentEngine.setIpFilter(torrentEvents.ipFilterManager.getIpFilter());
                }
            } else if (ACTION_EXIT_SERVICE.equals(action)) {
                // Returns before schedule so nothing queued gets started again while the service
                // stops.
                pauseAll();
                stopSelf();
                return START_NOT_STICKY;
            } else if (ACTION_OVERLAY_REFRESH.equals(action)) {
                if (overlay != null) {
                    overlay.postRefreshAll();
                }
            }
            // ACTION_MERGE, ACTION_DECRYPT and ACTION_PASSWORD_SYNC are served by the media
            // engine; HTTP downloads have nothing to do for them.
        } catch (Throwable t) {
            // A failure in any branch is only printed; the command still goes through schedule,
            // updateForeground and stopIfIdle.
            t.printStackTrace();
        }
        // Order matters: start what now fits, then show or drop the notification for the result,
        // then stop only if all three maps are empty.
        schedule();
        updateForeground();
        stopIfIdle();
        // Not sticky: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public void enqueueTags(List<String> tags, boolean restart, boolean force, boolean queueOnly) {
        if (tags == null) {
            return;
        }
        for (String tag : tags) {
            // Each tag's stored row is loaded; tags with no row are skipped.
            DownloadInfo info = getDatabase().getDownloadInfo(tag);
            if (info != null) {
                enqueue(info, restart, force, queueOnly);
            }
        }
        // Needed for the binder's addTasks, which does not go through onStartCommand's closing
        // schedule.
        schedule();
    }

    /** Puts the download in the queue (restart drops its parts and starts from zero). */
    public void enqueue(DownloadInfo info, boolean restart, boolean force, boolean queueOnly) {
        String tag = info.getTag();
        // An empty tag or one already running is ignored, so starting a running download again
        // changes nothing.
        if (TextUtils.isEmpty(tag) || transfers.containsKey(tag)) {
            return;
        }
        // A download sent only as an object gets its row inserted before the state update below.
        if (getDatabase().getDownloadInfo(tag) == null) {
            getDatabase().insert(info);
        }
        if (restart) {
            // A media download's parts are its segments: they stay, from zero.
            List<ThreadInfo> segments = new ArrayList<>();
            // Keeps only parts that have a URI, each reset to zero done; parts without one are
            // dropped when the list is saved.
            for (ThreadInfo part : getDatabase().getThreads(tag)) {
                if (!TextUtils.isEmpty(part.getUri())) {
                    segments.add(part.setFinished(0));
                }
            }
            getDatabase().saveThreads(info, segments);
            info.setFinished(0L);
            info.progress = 0;
            // The partial file is deleted so the restarted download writes from byte zero.
            new File(info.getFolder(), info.getFileName()).delete();
        }
        info.setStateCode(DownloadInfo.STATE_QUEUED);
        getDatabase().update(info);
        // Put after the row is saved and before the broadcast, so a screen reacting to the
        // broadcast already finds the download queued.
        queue.put(tag, info);
        broadcast(info);
        // Forced starts skip schedule's parallel and site-limit checks; startTransfer still holds
        // Wi-Fi-only downloads off Wi-Fi.
        if (force && !queueOnly) {
            startTransfer(info);
        }
    }

    /** Starts queued downloads while fewer than maxParallel run. */
    public synchronized void schedule() {
        List<DownloadInfo> waiting;
        synchronized (queue) {
            waiting = new ArrayList<>(queue.values());
        }
        for (DownloadInfo info : waiting) {
            // Only HTTP transfers count: a torrent start leaves transfers unchanged, so queued
            // torrents ahead of the limit all start.
            if (transfers.size() >= maxParallel) {
                break;
            }
            // Skipped downloads keep their place in the queue. With maxParallel 3, two running and
            // queue [A, B, C] where A's site is at its limit, B starts, the size reaches 3, and C
            // waits.
            if (!websiteLimitReached(info) && !waitsForWifi(info)) {
                startTransfer(info);
            }
        }
        updateForeground();
    }

    /**
     * A Wi-Fi only download off Wi-Fi stays queued (as the list's own start asks first); the
     * service watches the connection and schedules the queue again once Wi-Fi is on.
     */
    public boolean waitsForWifi(DownloadInfo info) {
        // A download that is not Wi-Fi only, or any download while Wi-Fi is connected, never
        // waits.
        if (!info.isWifiOnly() || DbUtils2.isWifiConnected(this)) {
            return false;
        }
        // Registered once for the life of the service; onDestroy unregisters it when the flag is
        // set.
        if (!wifiWatched) {
            wifiWatched = true;
            registerReceiver(wifiReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return true;
    }

    public boolean wifiWatched;
    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change with Wi-Fi connected runs schedule again, which starts
            // waiting Wi-Fi-only downloads within the limits.
            if (DbUtils2.isWifiConnected(context)) {
                schedule();
            }
        }
    };

    public synchronized void startTransfer(DownloadInfo info) {
        String tag = info.getTag();
        // Checked again because enqueue's forced start reaches here without schedule's checks; the
        // download then stays queued.
        if (waitsForWifi(info)) {
            return;
        }
        // Removed from queue before the running check, so a tag that is somehow in both maps ends
        // up only in transfers.
        queue.remove(tag);
        if (transfers.containsKey(tag)) {
            return;
        }
        // Torrents go to the engine and into torrents; they get no TaskEvents and never enter
        // transfers.
        if (info.isTorrent()) {
            torrents.put(tag, info);
            info.setStateCode(DownloadInfo.STATE_STARTED);
            getDatabase().update(info);
            broadcast(info);
            torrentEngine().startDownload(info);
            return;
        }
        String referer = referrers.get(tag);
        if (TextUtils.isEmpty(info.getReferer()) && !TextUtils.isEmpty(referer)) {
            info.setReferer(referer);
        }
        TaskEvents events = new TaskEvents(info);
        // Put before the task starts, so isDownloadPaused answers false from the first callback
        // and schedule counts the new slot at once.
        transfers.put(tag, events);
        info.setStateCode(DownloadInfo.STATE_STARTED);
        getDatabase().update(info);
        broadcast(info);
        // Not a new mission and the file kept: the parts stored for the tag go on from where
        // they stopped (enqueue drops them first for a restart).
        DownloadTaskManager.getInstance().startTaskWithOptions(getApplicationContext(), new DownloadConfig(info), false, true, tag, events);
    }

    /** The site limit (WebsiteDownloadLimit) a download counts against: its link's site, else its referrer's. */
    public static app.download.WebsiteLimit websiteLimitOf(DownloadInfo info) {
        // The link's own site counts only when its limit applies to download links; otherwise the
        // referrer's site counts only when its limit applies to referrer links.
        app.download.WebsiteLimit limit = app.download.DownloadUtils.getWebsiteLimit(info.getUrl());
        if (limit != null && limit.isDownloadLink()) {
            return limit;
        }
        limit = app.download.DownloadUtils.getWebsiteLimit(info.getReferer());
        return limit != null && limit.isRefererLink() ? limit : null;
    }

    /** Whether as many downloads of the download's site run as its limit allows. */
    public boolean websiteLimitReached(DownloadInfo info) {
        app.download.WebsiteLimit limit = websiteLimitOf(info);
        if (limit == null) {
            return false;
        }
        // Counts running downloads whose limit resolves to the same domain: with a limit of 2 and
        // two running from that domain, a third stays queued.
        int running = 0;
        for (TaskEvents transfer : transfers.values()) {
            app.download.WebsiteLimit other = websiteLimitOf(transfer.info);
            if (other != null && limit.getDomain().equals(other.getDomain())) {
                running++;
            }
        }
        return running >= limit.getLimit();
    }


    public void pause(String tag) {
        // Checked in this order: a torrent is cancelled in the engine, a running download is asked
        // to pause, and a queued one is removed and marked paused right away.
        TaskEvents transfer = transfers.get(tag);
        DownloadInfo torrent = torrents.remove(tag);
        if (torrent != null && torrentEngine != null) {
            torrentEngine.cancelDownload(torrent);
            torrent.setStateCode(DownloadInfo.STATE_PAUSED);
            getDatabase().update(torrent);
            broadcast(torrent);
        } else if (transfer != null) {
            // The state change waits for the task's onPaused, which goes through end().
            transfer.pause();
        } else {
            DownloadInfo info = queue.remove(tag);
            if (info != null) {
                info.setStateCode(DownloadInfo.STATE_PAUSED);
                getDatabase().update(info);
                broadcast(info);
            }
        }
    }

    /** Pauses every running HTTP and torrent download and every queued one. */
    public void pauseAll() {
        // Collects the tags first because pause changes the maps while the loop runs.
        List<String> tags = new ArrayList<>(queue.keySet());
        tags.addAll(transfers.keySet());
        tags.addAll(torrents.keySet());
        for (String tag : tags) {
            pause(tag);
        }
    }

    public void delete(String tag, boolean deleteFiles, boolean keepRecord) {
        // Takes the tag out of all three maps before cancelling, so isDownloadPaused already
        // answers true and end()'s later removal finds nothing.
        TaskEvents transfer = transfers.remove(tag);
        DownloadInfo info = queue.remove(tag);
        DownloadInfo torrent = torrents.remove(tag);
        if (torrent != null && torrentEngine != null) {
            torrentEngine.reloadDownload(torrent, deleteFiles);
            torrentTasks.remove(tag);
            info = torrent;
            // The engine's reload takes care of the torrent's files, so the plain file delete
            // below is skipped.
            deleteFiles = false;
        }
        if (transfer != null) {
            transfer.cancel();
            info = transfer.info;
        }
        if (info == null) {
            // A download that is neither running nor queued is taken from its stored row, so its
            // file and parts can still be found.
            info = getDatabase().getDownloadInfo(tag);
        }
        if (deleteFiles && info != null) {
            new File(info.getFolder(), info.getFileName()).delete();
        }
        // Without keepRecord the row and the parts folder both go; with it the row stays as it
        // was.
        if (!keepRecord) {
            getDatabase().delete(tag);
            if (info != null) DbUtils2.deleteTempFiles(this, DbUtils2.getPartsFolder(info));
        }
        if (info != null) {
            // The stopped state is only broadcast, not written, so a kept row keeps its earlier
            // state.
            info.setStateCode(DownloadInfo.STATE_STOPPED);
            broadcast(info);
        }
        // The freed slot is refilled from the queue.
        schedule();
    }

    public void broadcast(DownloadInfo info) {
        // Package-limited so the download info reaches only this app's receivers; it carries a
        // copy, not the live object.
        Intent intent = new Intent(ACTION_BROADCAST).setPackage(getPackageName());
        intent.putExtra(EXTRA_INFO, info.copy(true));
        sendBroadcast(intent);
    }

    public void updateForeground() {
        // Queued downloads count as active too, so the notification stays while downloads wait for
        // Wi-Fi or a site slot.
        boolean active = !transfers.isEmpty() || !queue.isEmpty() || !torrents.isEmpty();
        if (active) {
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
        } else if (foreground) {
            // true removes the notification along with the foreground state.
            stopForeground(true);
            foreground = false;
        }
        updateOverlay();
    }

    /** Creates the overlay window while downloads run and the overlay page's window is on (with the permission); removes it otherwise. */
    public void updateOverlay() {
        // Shown only while HTTP downloads run; torrents alone never bring up the overlay.
        boolean show = !transfers.isEmpty() && DbUtils2.getSettings(this).canShowOverlay(this);
        if (show && overlay == null) {
            overlay = new app.download.OverlayNotifier(getApplicationContext());
        } else if (!show && overlay != null) {
            overlay.postRemoveAll();
            overlay = null;
        }
        if (overlay == null) {
            return;
        }
        if (overlay.combinedMode) {
            // Combined mode shows running out of running plus queued, e.g. 2 running and 3 queued
            // gives "2 / 5", and an unknown percent (-1) shows as 0.
            overlay.updateCombined(transfers.size() + " / " + (transfers.size() + queue.size()), Math.max(0, progressPercent()));
        } else {
            for (TaskEvents transfer : transfers.values()) {
                overlay.updateDownload(transfer.info);
            }
        }
    }

    /** The running downloads' progress together, in percent; -1 while no size is known. */
    public int progressPercent() {
        long done = 0;
        long total = 0;
        for (TaskEvents transfer : transfers.values()) {
            // An unknown length (-1) adds 0 to the total while its bytes still add to done: 50 MB
            // of 200 MB plus 10 MB of unknown size gives 60 * 100 / 200 = 30.
            done += transfer.downloaded.get();
            total += Math.max(0, transfer.length);
        }
        return total > 0 ? (int) (done * 100 / total) : -1;
    }

    /**
     * The running-downloads notification, as the Notification page sets it (read as BrowserSettings
     * reads those keys): with Notifications off it never alerts and has neither progress bar nor
     * buttons; Show progress bar and Action buttons (Pause all, Exit) add theirs; Hide on lock
     * screen makes it secret there.
     */
    public Notification buildNotification() {
        // Built afresh on each call, so the count and progress reflect the maps at this moment.
        DownloadManager.DownloadRecord builder = new DownloadManager.DownloadRecord(getApplicationContext(), CHANNEL_ID);
        app.download.PreferenceStore2<Object, Object> settings = DbUtils2.getSettings(this);
        // Notifications on by default; when off, neither the progress bar nor the buttons below
        // are added.
        boolean notifications = settings.getBoolean("idm_pref_notifications", true);
        builder.setSmallIcon(R.drawable.idm_notification_white)
                .setContentTitle(getString(R.string.my_app_name))
                .setContentText(transfers.size() + " / " + (transfers.size() + queue.size()))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(!notifications)
                .setVisibility(settings.getBoolean("hide_dn_lock_sc", false) ? NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PRIVATE)
                .setWhen(System.currentTimeMillis());
        if (notifications && settings.getBoolean("idm_pref_show_progressbar_notification", true)) {
            int percent = progressPercent();
            if (percent >= 0) {
                builder.setProgress(100, percent, false);
            } else if (!transfers.isEmpty()) {
                // Something runs but no size is known yet, so the bar is shown as indeterminate.
                builder.setProgress(0, 0, true);
            }
        }
        if (notifications && settings.getBoolean("idm_pref_show_action_buttons_notification", true)) {
            // Each action has its own request code and action string, so the two service
            // PendingIntents stay separate.
            builder.addAction(R.drawable.ic_action_pause_dark, getString(R.string.pause_all), PendingIntent.getService(this, 1,
                    new Intent(this, DownloadService.class).setAction(ACTION_PAUSE_ALL), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.addAction(R.drawable.ic_action_close_dark, getString(R.string.exit), PendingIntent.getService(this, 2,
                    new Intent(this, DownloadService.class).setAction(ACTION_EXIT_SERVICE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Names the activity class by string and adds FLAG_ACTIVITY_NEW_TASK because it is started
        // from outside an activity.
        Intent open = new Intent().setClassName(getApplicationContext(), "idm.internet.download.manager.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return builder.build();
    }

    /**
     * Move files when download finishes (Settings, Automation): the finished file goes to the
     * picked folder (to its category folder there unless cataloguing is off), unless the
     * download's "do not move file" box was ticked.
     */
    public void moveFinished(DownloadInfo info) {
        app.download.PreferenceStore2<Object, Object> settings = DbUtils2.getSettings(this);
        String to = settings.getMoveFolder();
        // Skipped for downloads marked not to move, or when the settings give no usable target or
        // have moving switched off.
        if (info.isDisableFileMove() || !settings.shouldMoveFile(to) || !settings.isFileMoveEnabled(false)) {
            return;
        }
        // The cataloguing setting defaults to true when it was never stored.
        String folder = DbUtils2.resolveDestination(info.getFolder(), to, settings.getBoolean("idm_pref_move_file_disable_cataloguing", true));
        File from = new File(info.getFolder(), info.getFileName());
        // Nothing to do when the file is missing or already sits in the target folder.
        if (!from.isFile() || new File(folder).getAbsoluteFile().equals(from.getAbsoluteFile().getParentFile())) {
            return;
        }
        // A name unique in the target folder keeps an existing file there from being overwritten.
        File moved = new File(folder, DbUtils2.uniqueName(folder, info.getFileName()));
        DbUtils2.moveFile(from, moved);
        // The download's place changes only when the new file exists and the old one is gone; a
        // failed move leaves the record pointing at the old file.
        if (moved.isFile() && !from.exists()) {
            info.setFolder(folder);
            info.setFileName(moved.getName());
        }
    }

    public void stopIfIdle() {
        // Torrents keep the service alive as well as running and queued HTTP downloads.
        if (transfers.isEmpty() && queue.isEmpty() && torrents.isEmpty()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that is not registered throws, hence the catch around both
            // calls.
            unregisterReceiver(exitReceiver);
            if (wifiWatched) unregisterReceiver(wifiReceiver);
        } catch (Throwable ignored) {
        }
        // Asks each running download to pause; their callbacks are posted to the main handler
        // after the service has gone.
        for (TaskEvents transfer : transfers.values()) {
            transfer.pause();
        }
        executor.shutdown();
        if (torrentEngine != null) {
            // The engine's session state is saved before it stops.
            torrentEngine.saveSessionState();
            torrentEngine.stop();
        }
        running.set(false);
        instance = null;
        // Sent after running is cleared, so a receiver calling isServiceRunning gets false.
        sendBroadcast(new Intent(ACTION_SERVICE_STOPPED).setPackage(getPackageName()));
        super.onDestroy();
    }

    /** The battery and data-limit checks the downloads share with the torrent engine's listener. */
    public TorrentEvents torrentEvents() {
        // Created lazily; TaskEvents uses it for the battery and data checks even when no torrent
        // has run.
        if (torrentEvents == null) {
            torrentEvents = new TorrentEvents();
        }
        return torrentEvents;
    }

    /** The torrent engine, started on first use with this service as its listener. */
    public app.download.TorrentEngine torrentEngine() {
        // Context and listener are set before start so the engine's first reports reach
        // TorrentEvents.
        if (torrentEngine == null) {
            torrentEngine = app.download.TorrentEngine.getInstance();
            torrentEngine.setContext(getApplicationContext());
            torrentEngine.setListener(torrentEvents());
            torrentEngine.start();
        }
        return torrentEngine;
    }

    /** The torrent engine's reports: stored in the download, told to the screens. */
    public class TorrentEvents implements app.download.DownloadListener2 {
        public final IpFilterManager ipFilterManager = new IpFilterManager();

        public void update(app.download.TorrentTask task, int state) {
            DownloadInfo info = task.getInfo();
            // Reports for a task with no download info are ignored.
            if (info == null) {
                return;
            }
            // Stored on the engine's calling thread, before the post, so ACTION_TORRENT can find
            // the task at once.
            torrentTasks.put(info.getTag(), task);
            handler.post(() -> {
                // State 0 means a progress-only report: the download keeps its state and is just
                // saved and broadcast.
                if (state != 0) {
                    info.setStateCode(state);
                }
                // Finished, failed and stopped torrents leave torrents, which lets stopIfIdle end
                // the service once nothing else runs.
                if (state == DownloadInfo.STATE_FINISHED || state == DownloadInfo.STATE_FAILED || state == DownloadInfo.STATE_STOPPED) {
                    torrents.remove(info.getTag());
                }
                getDatabase().update(info);
                broadcast(info);
                if (state == DownloadInfo.STATE_FINISHED) {
                    sendBroadcast(new Intent(ACTION_DOWNLOAD_FINISHED).setPackage(getPackageName()).putExtra(EXTRA_INFO, info.copy(true)));
                }
                updateForeground();
                stopIfIdle();
            });
        }

        /**
         * Start and resume report downloading, creation reports started, and the progress, copy,
         * move, metadata and check reports pass 0 to keep the current state.
         */
        @Override public void notifyStart(app.download.TorrentTask task) { update(task, DownloadInfo.STATE_DOWNLOADING); }
        @Override public void notifyTaskCreated(app.download.TorrentTask task) { update(task, DownloadInfo.STATE_STARTED); }
        @Override public void notifyResumed(app.download.TorrentTask task) { update(task, DownloadInfo.STATE_DOWNLOADING); }
        @Override public void notifyProgressUpdated(app.download.TorrentTask task, boolean saved) { update(task, 0); }
        @Override public void notifyCopyProgress(app.download.TorrentTask task, float progress) { update(task, 0); }
        @Override public void notifyMoved(app.download.TorrentTask task, String saveDir, String fileName) { update(task, 0); }
        @Override public void notifyError(app.download.TorrentTask task, app.download.DownloadException exc) { update(task, DownloadInfo.STATE_FAILED); }
        @Override public void notifyMetadataReady(app.download.TorrentTask task) { update(task, 0); }
        /** The engine has dropped the finished torrent, seeding or not: it is stored finished and leaves the running ones. */
        @Override
        public void notifyCompletedTask(app.download.TorrentTask task, boolean completed) {
            DownloadInfo info = task.getInfo();
            // The whole length is recorded as done and progress set to 100 before the finished
            // state is saved.
            info.setFinished(info.getLength());
            info.progress = 100;
            info.setCompleteTime(System.currentTimeMillis());
            update(task, DownloadInfo.STATE_FINISHED);
            // update() puts the task back into torrentTasks on this thread, so the removal must
            // come after it.
            torrentTasks.remove(info.getTag());
        }
        @Override public void notifyRemoved(app.download.TorrentTask task, boolean deleted) { update(task, DownloadInfo.STATE_STOPPED); }
        @Override public void notifyFinished(app.download.TorrentTask task) { update(task, DownloadInfo.STATE_FINISHED); }
        @Override public void notifyCheckingDone(app.download.TorrentTask task) { update(task, 0); }
        @Override public void notifyQueued(app.download.TorrentTask task) { update(task, DownloadInfo.STATE_QUEUED); }
        /**
         * Resume data is saved on each stats report before the download is stored and broadcast.
         */
        @Override public void notifyStats(app.download.TorrentTask task) { task.saveResumeData(false); update(task, 0); }

        @Override
        public void notifyStateChanged(DownloadInfo info, boolean changed) {
            handler.post(() -> {
                // Written and broadcast on the main thread, like the other reports.
                getDatabase().update(info);
                broadcast(info);
            });
        }

        @Override
        public void notifyMetadata(String infoHash) {
            // Package-limited broadcast carrying the torrent's info hash under "info_hash".
            sendBroadcast(new Intent(PREFIX + "action_torrent_announce_recheck_status").setPackage(getPackageName())
                    .putExtra("info_hash", infoHash));
        }

        @Override
        public void onSessionStarted() {
            // The data-limit check measures received bytes from this point on.
            sessionStartRx = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid());
        }

        @Override
        public com.obmerix.jlibtorrent.swig.ip_filter getIpFilter() {
            // Loads the filter again each time the engine asks, with a null path and an ignored
            // callback.
            ipFilterManager.loadFilter((loaded, path) -> { }, null);
            return ipFilterManager.getIpFilter();
        }

        /** Battery below 15 % and not charging. */
        @Override
        public boolean isLowBattery(Context context) {
            android.os.BatteryManager battery = (android.os.BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (battery == null) {
                return false;
            }
            // The capacity property is a percentage; requiring more than 0 leaves out unknown
            // readings, so 14 while not charging gives true and 0 gives false.
            int level = battery.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY);
            return level > 0 && level < 15 && !battery.isCharging();
        }

        /** Received bytes of this session above the limit (MB) set in "idm_pref_session_data_limit"; 0 means none. */
        @Override
        public boolean isDataUsageExceededLimitInCurrentSession() {
            // Read from the default shared preferences as a long, in megabytes.
            long limitMb = android.preference.PreferenceManager.getDefaultSharedPreferences(DownloadService.this)
                    .getLong("idm_pref_session_data_limit", 0L);
            if (limitMb <= 0) {
                return false;
            }
            long received = android.net.TrafficStats.getUidRxBytes(android.os.Process.myUid()) - sessionStartRx;
            // Compared in bytes: a limit of 100 becomes 104,857,600.
            return received > limitMb * 1024L * 1024L;
        }
    }

    /**
     * A running HTTP download's events, from its DownloadTask4 (on the download's threads): stored
     * in the DownloadInfo and the database and told to the screens, on the main thread.
     */
    public class TaskEvents implements DownloadEventListener {
        public final DownloadInfo info;
        /**
         * Written on the download's threads; progressPercent reads it from the main thread, hence
         * the atomic.
         */
        public final AtomicLong downloaded = new AtomicLong();
        /**
         * -1 until the size is known; volatile for the same cross-thread reads.
         */
        public volatile long length = -1;
        /**
         * Only read and written inside posted runnables, so it stays on the main thread.
         */
        public long lastSaved = 0;
        /** Queued again once its pause has ended it (the service restart). */
        public boolean requeue = false;

        public TaskEvents(DownloadInfo info) {
            this.info = info;
        }

        public void pause() {
            // Only asks the task manager; the state changes when onPaused arrives and calls end().
            DownloadTaskManager.getInstance().pauseTask(info.getTag());
        }

        public void cancel() {
            // Only asks the task manager; onCancelled then ends the transfer as stopped.
            DownloadTaskManager.getInstance().cancelTask(info.getTag(), false);
        }

        /** The download left the running ones with this state. */
        public void end(int state) {
            handler.post(() -> {
                // Freeing the slot first lets the schedule call below start the next queued
                // download.
                transfers.remove(info.getTag());
                if (overlay != null) {
                    overlay.postDismiss(info.getTag());
                }
                info.setStateCode(state);
                getDatabase().update(info);
                broadcast(info);
                if (state == DownloadInfo.STATE_FINISHED) {
                    sendBroadcast(new Intent(ACTION_DOWNLOAD_FINISHED).setPackage(getPackageName()).putExtra(EXTRA_INFO, info.copy(true)));
                }
                // Only a pause ends in a re-queue; a failure or cancel during a service restart
                // leaves the download out.
                if (requeue && state == DownloadInfo.STATE_PAUSED) {
                    enqueue(info, false, false, false);
                }
                // Refills the slot, then stops the service if nothing is left.
                schedule();
                stopIfIdle();
            });
        }

        @Override
        public boolean isDownloadPaused() {
            // True once the tag has left transfers, which delete does before cancelling the task.
            return !transfers.containsKey(info.getTag());
        }

        @Override
        public boolean isDataUsageExceededLimitInCurrentSession() {
            return torrentEvents().isDataUsageExceededLimitInCurrentSession();
        }

        @Override
        public boolean isLowBattery(Context context) {
            return torrentEvents().isLowBattery(context);
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onConnecting() {
        }

        @Override
        public void onInfoLoaded(String url, String audioUrl, long fileSize, boolean successful, String contentType, String downloadPath,
                                 int partCount, String displayName, String contentMd5, int index, String referrer, int timeOffset,
                                 int contentEncoding, DownloadInfo loaded) {
            // The length is taken from info, not from the fileSize argument.
            length = info.getLength();
            handler.post(() -> {
                info.setStateCode(DownloadInfo.STATE_DOWNLOADING);
                getDatabase().update(info);
                broadcast(info);
            });
        }

        @Override
        public void onProgressDetail(long done, long fileSize, TreeMap<Integer, Float> partsProgress, long averageSpeed,
                                     long remainingTime, long elapsed, long maxCountdownTime, long countDownToPause) {
            // Set on the download thread before the post, so progressPercent sees the new values
            // without waiting for the handler.
            downloaded.set(done);
            length = fileSize;
            handler.post(() -> {
                // Integer percent of the reported size: 30 MB of 120 MB gives 25; an unknown size
                // gives 0.
                info.progress = fileSize > 0 ? (int) (done * 100 / fileSize) : 0;
                long now = System.currentTimeMillis();
                // The row and notification are refreshed at most every 2 seconds, while the
                // broadcast goes out on every report.
                if (now - lastSaved >= 2000) {
                    lastSaved = now;
                    getDatabase().update(info);
                    updateForeground();
                }
                broadcast(info);
                if (overlay != null) {
                    updateOverlay();
                }
            });
        }

        @Override
        public void onPaused() {
            end(DownloadInfo.STATE_PAUSED);
        }

        @Override
        public void onCancelled() {
            end(DownloadInfo.STATE_STOPPED);
        }

        @Override
        public void onComplete() {
            // Records the known length, or the bytes received when no length was ever reported.
            info.setFinished(length > 0 ? length : downloaded.get());
            info.progress = 100;
            info.setCompleteTime(System.currentTimeMillis());
            // Moved before end() so end's database update stores the new folder and name.
            moveFinished(info);
            end(DownloadInfo.STATE_FINISHED);
        }

        @Override
        public void onFailed(DownloadException e, int status, long fileSize, int lastProgress) {
            // The error, status and progress arguments are not kept; only the failed state is
            // stored.
            end(DownloadInfo.STATE_FAILED);
        }

        // The HTTP download reports nothing the service keeps through these.
        @Override public void onPartProgress(long done, long sessionDownloaded, long speed) { }
        @Override public void onCreateFile(long fileSize, long endPosition) { }
        @Override public void onProgressPercent(float percent) { }
        @Override public void onDownloadError(DownloadException e) { }
        @Override public void onConnectTorrent(String magnetUri) { }
        @Override public void onPartPercent(int status, float percent) { }
        @Override public void onSegmentProgress(int status, long fileSize, long done, long speed) { }
        @Override public void onPartResult(int index, boolean successful) { }
        @Override public void onFileInfo(String displayName, String contentMd5, int acceptsRanges) { }
        @Override public void onUrlChanged(String url, String ip) { }
        @Override public void onUrlsResolved(ArrayList<String> urls, boolean domainFailed) { }
        @Override public void onStateChanged(boolean normalUrl, boolean moveToMse, boolean resuming) { }
        @Override public void onSpeedChanged(float speed) { }
        @Override public void onSpeedReported(float speed) { }
    }

}
