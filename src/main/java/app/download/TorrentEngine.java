/*
 * Runs one shared BitTorrent session on top of jlibtorrent's SessionManager and drives each
 * download record (DownloadInfo) through it as a TorrentTask. Work enters through startDownload,
 * which does one of five things: queues the record until the session starts, schedules a delayed
 * retry, hands it to a TorrentLoadTask to obtain a .torrent or magnet metadata, adds it with
 * addTorrent, or resumes a torrent the session already holds. The session reports back through
 * AlertHandler, which finishes, restarts, errors or removes tasks and forwards events to the
 * DownloadListener2. torrentTasks is the shared registry, holding a task under its task id until
 * its info hash is known and under the hash afterwards. Settings are built from DbUtils2
 * preferences in start() and rebuilt in refreshSettings(), and session state is saved by
 * saveSessionState and restored by loadSessionParams. Every listener call is null-checked, so the
 * engine runs without a listener, while context is read without checks.
 */
package app.download;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.obmerix.jlibtorrent.AlertListener;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.SessionManager;
import com.obmerix.jlibtorrent.SessionParams;
import com.obmerix.jlibtorrent.SettingsPack;
import com.obmerix.jlibtorrent.Sha1Hash;
import com.obmerix.jlibtorrent.TcpEndpoint;
import com.obmerix.jlibtorrent.TorrentFlags;
import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.TorrentStatus;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.alerts.Alert;
import com.obmerix.jlibtorrent.alerts.AlertType;
import com.obmerix.jlibtorrent.alerts.MetadataReceivedAlert;
import com.obmerix.jlibtorrent.alerts.SaveResumeDataAlert;
import com.obmerix.jlibtorrent.alerts.TorrentAlert;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.bdecode_node;
import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.int_vector;
import com.obmerix.jlibtorrent.swig.ip_filter;
import com.obmerix.jlibtorrent.swig.libtorrent;
import com.obmerix.jlibtorrent.swig.session_params;
import com.obmerix.jlibtorrent.swig.settings_pack;
import com.obmerix.jlibtorrent.swig.sha1_hash;
import com.obmerix.jlibtorrent.swig.tcp_endpoint_vector;
import com.obmerix.jlibtorrent.swig.torrent_flags_t;
import com.obmerix.jlibtorrent.swig.torrent_handle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends SessionManager so that the lifecycle hooks onBeforeStart, onAfterStart, onBeforeStop and
 * onApplySettings run the engine's own bookkeeping. The shared instance lives in InstanceHolder
 * and is reached through getInstance.
 */
public class TorrentEngine extends SessionManager implements EngineInterface {

    /**
     * The ten alert kinds that AlertHandler.types() subscribes to. A case in AlertHandler.alert
     * can only run if its alert kind is listed here.
     */
    public static final int[] ALERT_TYPES = new int[]{
            AlertType.ADD_TORRENT.swig(),
            AlertType.METADATA_RECEIVED.swig(),
            AlertType.STATE_CHANGED.swig(),
            AlertType.TORRENT_FINISHED.swig(),
            AlertType.TORRENT_REMOVED.swig(),
            AlertType.TORRENT_PAUSED.swig(),
            AlertType.TORRENT_RESUMED.swig(),
            AlertType.STATS.swig(),
            AlertType.SAVE_RESUME_DATA.swig(),
            AlertType.PIECE_FINISHED.swig(),
    };

    /**
     * Registry of live tasks. A task is first stored under its task id while its info hash is
     * unknown, then re-keyed under the hash (see TorrentLoadTask). Cleanup paths call removeTask
     * with both keys because either one may be present.
     */
    public final TorrentMap<TorrentTask> torrentTasks = new TorrentMap<>();
    /**
     * Records that arrived before the session started, keyed by task id in arrival order. Access
     * is guarded by synchronizing on the map itself, and onAfterStart drains it oldest first.
     */
    public final LinkedHashMap<String, DownloadInfo> pendingDownloads = new LinkedHashMap<>();
    /**
     * Monitor notified when the engine closes, so any thread waiting on it wakes and can see that
     * closing is set.
     */
    public final Object lock = new Object();
    /**
     * Set true once the session has finished starting. startBlocking and isReady poll it.
     */
    public final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Set true by onBeforeStop or resetState and cleared again in onAfterStart.
     */
    public final AtomicBoolean closing = new AtomicBoolean(false);
    /**
     * Set by stop() and resetState(), cleared at the beginning of start(), and reported by
     * isStopRequested.
     */
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * True only while stop() or resetState() is running. getInstance waits for it to clear.
     */
    public final AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * Info hashes of tasks cancelled while a resume-data save was still pending. The
     * SAVE_RESUME_DATA alert removes the entry once the save arrives.
     */
    public final ConcurrentHashMap<String, Boolean> pendingResumes = new ConcurrentHashMap<>();
    /**
     * Wall-clock time at which the last magnet metadata fetch ended. It is used to space fetches
     * at least 5 seconds apart, and 0 means no fetch has run yet.
     */
    public final AtomicLong lastRequestTime = new AtomicLong(0);
    /**
     * The single alert listener: registered in onBeforeStart and removed in onBeforeStop.
     */
    public final AlertHandler alertHandler = new AlertHandler();
    /**
     * Single-thread executor for magnet loads. getExecutor creates it lazily and stop() shuts it
     * down.
     */
    public ExecutorService executor;
    public Context context;
    public DownloadListener2 listener;
    /**
     * Background looper for delayed retries. It is null if the constructor failed, in which case
     * startDownload falls back to the main looper.
     */
    public Handler handler;

    /**
     * Starts a dedicated HandlerThread so that retry callbacks posted by startDownload run off the
     * main thread. A failure here is only printed and leaves handler null.
     */
    public TorrentEngine() {
        try {
            HandlerThread handlerThread = new HandlerThread("TorrentEngine2");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Builds the comma-separated host:port list that start() writes to dht_bootstrap_nodes. The
     * nodes keep the order in which they are appended.
     */
    public static String dhtBootstrapNodes() {
        StringBuilder sb = new StringBuilder();
        sb.append("dht.libtorrent.org:25401");
        sb.append(",");
        sb.append("router.bittorrent.com:6881");
        sb.append(",");
        sb.append("dht.transmissionbt.com:6881");
        sb.append(",");
        sb.append("outer.silotis.us:6881");
        return sb.toString();
    }

    /**
     * Fallback settings used when no saved session state can be loaded. loadSessionParams forces
     * the same disk, buffer, cache and timeout values onto restored state, but not tickInterval or
     * seedingOutgoingConnections.
     */
    public static SettingsPack defaultSettings() {
        SettingsPack sp = new SettingsPack();
        // Byte sizes are computed as products: 5240 * 1024 = 5,365,760 bytes of queued disk
        // writes, and 2048 * 1024 = 2,097,152 bytes for the send buffer watermark.
        sp.maxQueuedDiskBytes(5240 * 1024);
        sp.sendBufferWatermark(2048 * 1024);
        sp.cacheSize(256);
        // The session ticks every 1000 ms and drops peers idle for 60 seconds. Seeding torrents
        // open no outgoing connections.
        sp.tickInterval(1000);
        sp.inactivityTimeout(60);
        sp.seedingOutgoingConnections(false);
        return sp;
    }

    /**
     * Returns the shared engine. While a stop is in progress it first polls up to 130 times,
     * waiting 100 ms on the instance monitor each time. A caller can therefore block for about 13
     * seconds, after which the instance is returned even if it is still stopping.
     */
    public static TorrentEngine getInstance() {
        if (InstanceHolder.INSTANCE.stopping.get()) {
            for (int i = 0; i < 130; i++) {
                try {
                    synchronized (InstanceHolder.INSTANCE) {
                        InstanceHolder.INSTANCE.wait(100);
                    }
                } catch (Throwable ignored) {
                }
                if (!InstanceHolder.INSTANCE.stopping.get()) {
                    break;
                }
            }
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Converts priorities to libtorrent's int vector one element at a time, in the same order. It
     * is used for prioritize_files2 on a torrent already in the session.
     */
    public static int_vector toIntVector(Priority[] priorities) {
        int_vector vector = new int_vector();
        for (int i = 0; i < priorities.length; i++) {
            vector.push_back(priorities[i].swig());
        }
        return vector;
    }

    /**
     * Registers the alert handler before the session starts, so the handler sees alerts from the
     * very beginning of the session.
     */
    @Override
    public void onBeforeStart() {
        addListener(alertHandler);
    }

    @Override
    public void onAfterStart() {
        super.onAfterStart();
        // ready is set before the IP filter and listener callback, so a listener reacting to
        // onSessionStarted already sees isReady() true.
        ready.set(true);
        if (listener != null) {
            // The listener supplies the IP filter. It is applied before onSessionStarted so the
            // filter is in place when the listener reacts.
            setIpFilter(listener.getIpFilter());
        }
        if (listener != null) {
            listener.onSessionStarted();
        }
        // Clears the closing flag left by the previous stop or resetState.
        closing.set(false);
        // Drains queued records oldest first. The loop ends only because startDownload stops
        // re-queuing once isStarted() is true. Holding the map's monitor keeps other threads from
        // adding or cancelling pending records mid-drain, and Java's reentrant locking lets
        // startDownload lock the same map on this thread.
        synchronized (pendingDownloads) {
            while (pendingDownloads.size() > 0) {
                startDownload(removeFirstValue(pendingDownloads));
            }
        }
    }

    /**
     * Persists session state each time SessionManager applies a settings pack.
     */
    @Override
    public void onApplySettings(SettingsPack sp) {
        saveSessionState();
    }

    /**
     * Removes the alert handler first so that no alert is processed against registries about to be
     * cleared. It then saves session state while the native session still exists, because
     * saveSessionState returns early without one.
     */
    @Override
    public void onBeforeStop() {
        removeListener(alertHandler);
        saveSessionState();
        try {
            // closing is flagged before waking lock waiters, so they observe the flag when they
            // resume.
            closing.set(true);
            synchronized (lock) {
                lock.notifyAll();
            }
            // Clears only the engine's registries. Torrents inside the native session are left to
            // super.stop().
            torrentTasks.clear();
            synchronized (pendingDownloads) {
                pendingDownloads.clear();
            }
        } catch (Exception e) {
            Log.e("onBeforeStop", e.getMessage());
        }
    }

    /**
     * Builds session parameters from saved state, layers user preferences on top, and starts the
     * session. Any exception while applying preferences is swallowed, so the session still starts
     * with whatever had been applied up to that point.
     */
    @Override
    public void start() {
        stopRequested.set(false);
        SessionParams params = loadSessionParams();
        try {
            SettingsPack sp = params.settings();
            // A custom user agent is applied only when the preference is non-empty. Otherwise the
            // loaded value stays.
            String agent = DbUtils2.getPreferences(context).getString("idm_pref_torrent_user_agent");
            if (!TextUtils.isEmpty(agent)) {
                setStringSetting(sp, settings_pack.string_types.user_agent.swigValue(), agent);
            }
            // Bootstrap nodes are overwritten on every start, replacing whatever the saved state
            // held.
            setStringSetting(sp, settings_pack.string_types.dht_bootstrap_nodes.swigValue(), dhtBootstrapNodes());

            // A proxy is used only when proxying is enabled in the settings and the proxy record
            // is itself enabled. Otherwise the proxy type is forced to none.
            ProxyInfo proxy = null;
            if (DbUtils2.getSettings(context).isProxyEnabled()) {
                proxy = DbUtils2.getProxyInfo();
            }
            if (proxy != null && proxy.isEnabled()) {
                settings_pack.proxy_type_t proxyType = settings_pack.proxy_type_t.none;
                // Types that support credentials switch to their password variant when a username
                // is present: SOCKS5 with a username gives socks5_pw, without one socks5. SOCKS4
                // has no password variant. Any other type leaves the type as none, while host,
                // port and credentials are still written.
                switch (proxy.getType()) {
                    case SOCKS5:
                        proxyType = TextUtils.isEmpty(proxy.getUsername())
                                ? settings_pack.proxy_type_t.socks5 :
                                settings_pack.proxy_type_t.socks5_pw;
                        break;
                    case SOCKS4:
                        proxyType = settings_pack.proxy_type_t.socks4;
                        break;
                    case HTTP:
                        proxyType = TextUtils.isEmpty(proxy.getUsername())
                                ? settings_pack.proxy_type_t.http :
                                settings_pack.proxy_type_t.http_pw;
                        break;
                }
                // Port, host, username and password are written even when empty, replacing any
                // earlier proxy values in the pack.
                setIntSetting(sp, settings_pack.int_types.proxy_type.swigValue(), proxyType.swigValue());
                setIntSetting(sp, settings_pack.int_types.proxy_port.swigValue(), proxy.getPort());
                setStringSetting(sp, settings_pack.string_types.proxy_hostname.swigValue(), proxy.getHost());
                setStringSetting(sp, settings_pack.string_types.proxy_username.swigValue(), proxy.getUsername());
                setStringSetting(sp, settings_pack.string_types.proxy_password.swigValue(), proxy.getPassword());
                // Peer connections are routed through the proxy as well.
                setBooleanSetting(sp, settings_pack.bool_types.proxy_peer_connections.swigValue(), true);
            } else {
                setIntSetting(sp, settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.none.swigValue());
            }

            // One preference feeds active downloads, seeds and the overall active limit; a limit
            // of 3, for example, allows 3 of each and 3 in total. Failures in this block are
            // ignored so the remaining settings still apply.
            try {
                sp.activeDownloads(DbUtils2.getSettings(context).getActiveLimit());
                sp.activeSeeds(DbUtils2.getSettings(context).getActiveLimit());
                sp.activeLimit(DbUtils2.getSettings(context).getActiveLimit());
                int maxPeerlistSize = DbUtils2.getSettings(context).getMaxPeerlistSize();
                // Non-positive peer-list and connection limits are treated as unset and fall back
                // to 500.
                if (maxPeerlistSize > 0) {
                    sp.maxPeerlistSize(DbUtils2.getSettings(context).getMaxPeerlistSize());
                } else {
                    sp.maxPeerlistSize(500);
                }
                int connectionsLimit = DbUtils2.getSettings(context).getConnectionsLimit();
                if (connectionsLimit > 0) {
                    sp.connectionsLimit(DbUtils2.getSettings(context).getConnectionsLimit());
                } else {
                    sp.connectionsLimit(500);
                }
            } catch (Throwable e) {
            }

            // A random port is drawn when the user asks for one or when the stored port is outside
            // 1..65535. refreshSettings draws from 37000..57000 instead of this 20000..37000
            // range.
            int port = DbUtils2.getSettings(context).getListenPort();
            if (DbUtils2.getSettings(context).isRandomPort() || port <= 0 || port > 65535) {
                port = DbUtils2.randomPort(20000, 37000);
            }
            String interfaces = "0.0.0.0:" + port + ",[::]:" + port;
            setStringSetting(sp, settings_pack.string_types.listen_interfaces.swigValue(), interfaces);

            setBooleanSetting(sp, settings_pack.bool_types.enable_dht.swigValue(), DbUtils2.getSettings(context).isDhtEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_lsd.swigValue(), DbUtils2.getSettings(context).isLsdEnabled());
            // One preference toggles both incoming and outgoing uTP.
            setBooleanSetting(sp, settings_pack.bool_types.enable_incoming_utp.swigValue(), DbUtils2.getSettings(context).isUtpEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_outgoing_utp.swigValue(), DbUtils2.getSettings(context).isUtpEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_upnp.swigValue(), DbUtils2.getSettings(context).isUpnpEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_natpmp.swigValue(), DbUtils2.getSettings(context).isNatPmpEnabled());

            // Policy codes map 1 to forced, 2 to disabled, and anything else, including 0, to
            // enabled. Outgoing uses the same mapping.
            int inPolicy = DbUtils2.getSettings(context).getInEncPolicy();
            if (inPolicy == 1) {
                setIntSetting(sp, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_forced.swigValue());
            } else if (inPolicy == 2) {
                setIntSetting(sp, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
            } else {
                setIntSetting(sp, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            }

            int outPolicy = DbUtils2.getSettings(context).getOutEncPolicy();
            if (outPolicy == 1) {
                setIntSetting(sp, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_forced.swigValue());
            } else if (outPolicy == 2) {
                setIntSetting(sp, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
            } else {
                setIntSetting(sp, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            }

            int encLevel = DbUtils2.getSettings(context).getEncLevel();
            // prefer_rc4 is reset first so that only level 1 leaves it on. Levels map 1 to both
            // with RC4 preferred, 2 to plaintext, 3 to RC4, and anything else to both.
            setBooleanSetting(sp, settings_pack.bool_types.prefer_rc4.swigValue(), false);
            if (encLevel == 1) {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue());
                setBooleanSetting(sp, settings_pack.bool_types.prefer_rc4.swigValue(), true);
            } else if (encLevel == 2) {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_plaintext.swigValue());
            } else if (encLevel == 3) {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_rc4.swigValue());
            } else {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue());
            }
            // Tracker stop announces get a zero timeout, and the alert queue holds up to 5000
            // alerts.
            setIntSetting(sp, settings_pack.int_types.stop_tracker_timeout.swigValue(), 0);
            setIntSetting(sp, settings_pack.int_types.alert_queue_size.swigValue(), 5000);
            setBooleanSetting(sp, settings_pack.bool_types.upnp_ignore_nonrouters.swigValue(), true);
        } catch (Throwable e) {
        }
        // Runs outside the try, so the session starts even if preference handling failed.
        super.start(params);
    }

    /**
     * Marks the engine as stopped and stopping, then shuts down the magnet executor. shutdown()
     * only refuses new work and does not interrupt a load already running. Next it clears
     * SessionManager's private alertsLoop field through reflection and stops the session. stopping
     * is cleared in finally, so getInstance callers are released even if super.stop() throws.
     */
    @Override
    public void stop() {
        stopRequested.set(true);
        stopping.set(true);
        try {
            if (executor != null) {
                executor.shutdown();
            }
        } catch (Throwable ignored) {
        }
        try {
            // Reflection failures, such as the field being absent, are ignored and the stop goes
            // ahead.
            Field alerts_loop = SessionManager.class.getDeclaredField("alertsLoop");
            alerts_loop.setAccessible(true);
            alerts_loop.set(this, null);
        } catch (Throwable e) {
        }
        try {
            super.stop();
        } finally {
            stopping.set(false);
        }
    }

    /**
     * Returns the magnet executor, creating a fresh single-thread executor when none exists or
     * when stop() has shut down the old one. Magnet loads therefore run one at a time.
     */
    public final ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    /**
     * Marks the task as loading, tells the listener, and runs a TorrentLoadTask.
     */
    public final void executeTask(TorrentTask task) {
        if (listener != null) {
            listener.notifyStart(task.setLoading(true));
        }
        // Only URLs that start with "magnet:?" in any case and are not existing local files go to
        // the single-thread executor. Local files and HTTP URLs use BackgroundTask's plain
        // execute().
        if (!new StorageFile(task.getInfo().getUrl()).exists() && task.getInfo().getUrl().toLowerCase().startsWith("magnet:?")) {
            new TorrentLoadTask(task).execute(getExecutor());
        } else {
            new TorrentLoadTask(task).execute();
        }
    }

    /**
     * Returns null when no native session exists, so callers must check before editing the pack.
     */
    public SettingsPack currentSettings() {
        if (swig() == null) return null;
        return settings();
    }

    /**
     * Adds a torrent to the session or, if one with the same info hash is already there, only
     * reapplies file priorities. priorities may be null, meaning all NORMAL; otherwise it must
     * have one entry per file or IllegalArgumentException is thrown. Nothing happens without a
     * session. The error code from add_torrent is discarded, and the outcome arrives later as an
     * ADD_TORRENT alert.
     */
    public void addTorrent(TorrentInfo torrentInfo, File saveDir, StorageFile resumeFile, boolean resumed, Priority[] priorities, List<TcpEndpoint> peers) {
        if (swig() == null) return;
        // Invalid torrent info is rejected before any session lookup.
        if (!torrentInfo.isValid()) throw new IllegalArgumentException("torrent info not valid");
        torrent_handle th = swig().find_torrent(torrentInfo.swig().info_hash());
        if (th != null && th.is_valid()) {
            int_vector v;
            if (priorities != null) {
                // A three-file torrent given two priorities, for example, throws instead of
                // guessing the third.
                if (torrentInfo.numFiles() != priorities.length) {
                    throw new IllegalArgumentException("priorities count should be equals to the number of files");
                }
                v = toIntVector(priorities);
            } else {
                v = toIntVector(Priority.array(Priority.NORMAL, torrentInfo.numFiles()));
            }
            th.prioritize_files2(v);
        } else {
            add_torrent_params p = null;
            long added = 0;
            int activeTime = 0;
            int seedingTime = 0;
            // resumeFile decides how earlier progress is reused. With resumed true, only the
            // added, active and seeding times are read, the file is deleted, and fresh parameters
            // are built below. With resumed false, the decoded resume parameters are used as they
            // are, and a decode error throws.
            if (resumeFile != null) {
                add_torrent_params resumeParams = null;
                int readActiveTime = 0;
                try {
                    byte[] data = DbUtils2.getResumeData(resumeFile);
                    if (data != null) {
                        error_code ec = new error_code();
                        resumeParams = add_torrent_params.read_resume_data(
                                Vectors.bytes2byte_vector(data), ec);
                        // Timings are copied only when decoding succeeded, so a corrupt file gives
                        // zero timings rather than garbage.
                        if (resumed) {
                            // only the timings are taken over, the torrent is added with fresh params
                            if (ec.value() == 0) {
                                added = resumeParams.getAdded_time();
                                readActiveTime = resumeParams.getActive_time();
                                seedingTime = resumeParams.getSeeding_time();
                            }
                            activeTime = readActiveTime;
                            // The resume file is deleted even when decoding failed, so the next
                            // add does not try it again.
                            DbUtils2.deleteResumeData(resumeFile);
                        } else {
                            if (ec.value() != 0) {
                                throw new IllegalArgumentException("Unable to read the resume data: " + ec.message());
                            }
                            p = resumeParams;
                        }
                    }
                } catch (Throwable e) {
                    p = resumeParams;
                    activeTime = readActiveTime;
                }
            }
            // Fresh parameters carry over the timings gathered above, which stay 0 when there was
            // no resume file.
            if (p == null) {
                p = add_torrent_params.create_instance();
                p.setAdded_time(added);
                p.setActive_time(activeTime);
                p.setSeeding_time(seedingTime);
            }
            // Torrent info and save path are set after the resume data is read, so they override
            // anything the resume data carried.
            p.set_ti(torrentInfo.swig());
            if (saveDir != null) {
                p.setSave_path(saveDir.getAbsolutePath());
            }
            if (priorities != null) {
                // Same count rule as the branch above: one priority per file or
                // IllegalArgumentException.
                if (torrentInfo.files().numFiles() != priorities.length) {
                    throw new IllegalArgumentException("priorities count should be equals to the number of files");
                }
                // File priorities are passed as a byte vector, each Priority narrowed to its byte
                // value.
                byte_vector v = new byte_vector();
                for (int i = 0; i < priorities.length; i++) {
                    v.push_back((byte) priorities[i].swig());
                }
                p.set_file_priorities2(v);
            }
            // Known peers, when given, are placed in the parameters so the session can contact
            // them directly.
            if (peers != null && !peers.isEmpty()) {
                tcp_endpoint_vector v = new tcp_endpoint_vector();
                for (TcpEndpoint peer : peers) {
                    v.push_back(peer.swig());
                }
                p.set_peers(v);
            }
            // AUTO_MANAGED is cleared so the session's queue does not pause or resume this torrent
            // on its own. The ADD_TORRENT alert handler resumes it explicitly, and PEX follows the
            // current preference.
            final torrent_flags_t autoManaged = TorrentFlags.AUTO_MANAGED;
            torrent_flags_t flags = p.getFlags();
            flags = flags.and_(autoManaged.inv());
            if (DbUtils2.getSettings(context).isPexEnabled()) {
                flags = flags.and_(TorrentFlags.DISABLE_PEX.inv());
            } else {
                flags = flags.or_(TorrentFlags.DISABLE_PEX);
            }
            p.setFlags(flags);
            swig().add_torrent(p, new error_code());
        }
    }

    /**
     * Performs the same registry teardown as onBeforeStop without touching the native session: it
     * flags stop and closing, wakes lock waiters, and clears torrentTasks and pendingDownloads.
     * stopping is set only while this runs, so getInstance waits on it as it would on stop().
     */
    public void resetState() {
        stopRequested.set(true);
        stopping.set(true);
        try {
            closing.set(true);
            synchronized (lock) {
                lock.notifyAll();
            }
            torrentTasks.clear();
            synchronized (pendingDownloads) {
                pendingDownloads.clear();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            stopping.set(false);
        }
    }

    /**
     * Central entry point for starting or resuming a record; it may call itself again after
     * discarding a stale torrent. Outcomes follow the order of the checks. The record is paused
     * for low battery or the data limit, queued when the session is not started, or retried later
     * when waiting for Wi-Fi or carrying state code 138. Otherwise it is loaded through
     * TorrentLoadTask when no .torrent exists yet, added via addTorrent (finished by the
     * ADD_TORRENT alert), or resumed at once when the session already holds it.
     */
    public void startDownload(DownloadInfo info) {
        if (info == null) {
            return;
        }
        // Becomes true when a magnet-backed record is switched over, so the listener also gets
        // notifyMetadataReady.
        boolean expanded = false;
        TorrentTask taskExist = null;
        try {
            // If a task already registered under this hash is auto-start and not stopped, the
            // incoming record is marked paused. Lookup errors are ignored.
            if (!TextUtils.isEmpty(info.getHash())) {
                taskExist = torrentTasks.getTask(info.getHash());
                if (taskExist != null && taskExist.getInfo() != null
                        && taskExist.getInfo().isAutoStart()
                        && !taskExist.getInfo().isStopped()) {
                    info.setPaused(true);
                }
            }
        } catch (Throwable e) {
        }
        final Torrent torrent = info.getTorrent();
        // Low battery and exceeded data usage both abort before touching the session. The record
        // gets state code 148 or 162, and any task under its hash is dropped from torrentTasks.
        // The listener receives that task's info if present, otherwise the incoming record.
        if (listener != null) {
            if (listener.isLowBattery(context)) {
                info.setStateCode(148);
                TorrentTask task = null;
                if (!DbUtils2.isEmpty(torrent.getInfoHash())) {
                    task = torrentTasks.removeTask(torrent.getInfoHash());
                }
                listener.notifyStateChanged(task != null && task.getInfo() != null ? task.getInfo() : info, false);
                return;
            }
            if (listener.isDataUsageExceededLimitInCurrentSession()) {
                info.setStateCode(162);
                TorrentTask task = null;
                if (!DbUtils2.isEmpty(torrent.getInfoHash())) {
                    task = torrentTasks.removeTask(torrent.getInfoHash());
                }
                listener.notifyStateChanged(task != null && task.getInfo() != null ? task.getInfo() : info, false);
                return;
            }
        }
        // Without a session only bookkeeping happens. A new task is created but not put in
        // torrentTasks; instead its record is queued in pendingDownloads under its task id for
        // onAfterStart. An existing task is only reset and not re-queued. Either way the task
        // shows state code 102.
        if (!isStarted()) {
            TorrentTask task = torrentTasks.getTask(info.getTaskId());
            if (task == null) {
                task = new TorrentTask(context, this, info);
                task.setDetached(false);
                synchronized (pendingDownloads) {
                    pendingDownloads.put(info.getTaskId(), info);
                }
            } else {
                task.reset();
            }
            task.getInfo().setStateCode(102);
            if (listener != null) {
                listener.notifyTaskCreated(task);
            }
            return;
        }
        // Looked up by the stored info hash. It stays null when the record has no hash yet, for
        // example a magnet or URL that has not been loaded.
        TorrentHandle handle = null;
        if (!DbUtils2.isEmpty(torrent.getInfoHash())) {
            handle = find(new Sha1Hash(torrent.getInfoHash()));
        }
        // Waiting for Wi-Fi on a disallowed network. Only the first attempt (retries below 1)
        // writes state code 128 to the database. The record itself is saved as 111 with reason
        // 128, and a task is kept or created under the hash so the delayed retry finds it.
        if (!DbUtils2.isEmpty(torrent.getInfoHash()) && info.isWaitingForWifi() && !DbUtils2.isNetworkAllowed(context)) {
            if (info.getRetries() < 1) {
                DownloadDatabase.getInstance(context).updateStateCode(info.getId(), 128);
            }
            info.setStateCode(111).setReason(128).save();
            TorrentTask task = torrentTasks.getTask(torrent.getInfoHash());
            if (task == null) {
                task = new TorrentTask(context, this, info);
                torrentTasks.put(torrent.getInfoHash(), task);
            } else {
                task.reset();
                task.setInfo(info);
            }
            if (listener != null) {
                listener.notifyProgressUpdated(task, true);
            }
            // The retry delay is at least 5000 ms; a 2000 ms setting, for example, becomes 5000.
            int retry_delay = DbUtils2.getSettings(context).getRetryDelay();
            if (retry_delay < 5000) {
                retry_delay = 5000;
            }
            // Covers a HandlerThread that failed in the constructor by posting on the main looper
            // instead.
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            TorrentEngine engine = this;
            DownloadInfo downloadInfo = info;
            // The retry goes ahead only if a task is still registered under the hash when it
            // fires, so a cancel in between drops it.
            handler.postDelayed(() -> engine.retryDownloadDelayed(downloadInfo), retry_delay);
            return;
        }
        // Records already carrying state code 138 with a known hash get the same delayed retry,
        // with reason 134 and a wait of at least 1000 ms.
        if (!DbUtils2.isEmpty(torrent.getInfoHash()) && info.getStateCode() == 138) {
            if (info.getRetries() < 1) {
                DownloadDatabase.getInstance(context).updateStateCode(info.getId(), 134);
            }
            info.setStateCode(111).setReason(134).save();
            TorrentTask task = torrentTasks.getTask(torrent.getInfoHash());
            if (task == null) {
                task = new TorrentTask(context, this, info);
                torrentTasks.put(torrent.getInfoHash(), task);
            } else {
                task.reset();
                task.setInfo(info);
            }
            if (listener != null) {
                listener.notifyProgressUpdated(task, true);
            }
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            TorrentEngine engine = this;
            DownloadInfo downloadInfo = info;
            handler.postDelayed(() -> engine.retryDownload(downloadInfo), Math.max(DbUtils2.getSettings(context).getRetryDelay(), 1000));
            return;
        }
        // The session does not know this torrent yet. The branch taken depends on whether a
        // .torrent path is recorded and whether that file exists.
        if (handle == null) {
            // With no .torrent path and no URL, there is nothing to load, so state 138 is
            // reported. With a URL, the task is registered under its task id and loaded.
            if (DbUtils2.isEmpty(torrent.getFilePath())) {
                if (DbUtils2.isEmpty(info.getUrl())) {
                    info.setStateCode(138);
                    if (listener == null) {
                        return;
                    }
                    listener.notifyStateChanged(info, false);
                    return;
                }
                TorrentTask task = new TorrentTask(context, this, info);
                torrentTasks.put(info.getTaskId(), task);
                executeTask(task);
            } else {
                // The handle is looked up again by the hash inside the file, which is the hash
                // addTorrent will use.
                File torrentPathFile = new File(torrent.getFilePath());
                if (torrentPathFile.exists()) {
                    info.setStateCode(102);
                    TorrentInfo ti = new TorrentInfo(torrentPathFile);
                    TorrentHandle h = find(ti.infoHash());
                    // Stored priorities are padded with NORMAL or truncated to the file count; one
                    // stored value on a three-file torrent, for example, gives that value followed
                    // by two NORMAL. This keeps the exact length that setFilePriorities and
                    // addTorrent require.
                    Priority[] priorityArray = new Priority[ti.numFiles()];
                    Arrays.fill(priorityArray, Priority.NORMAL);
                    List<Priority> priorities = torrent.getPriorities();
                    for (int i = 0; i < priorities.size() && i < priorityArray.length; i++) {
                        priorityArray[i] = priorities.get(i);
                    }
                    // Not in the session: the task is registered under the file's hash and added.
                    // Resuming, flags and notifications happen later, when the ADD_TORRENT alert
                    // arrives.
                    if (h == null) {
                        File saveDir = new File(info.getSaveDir());
                        StorageFile resumeFile = new StorageFile(torrent.getResumePath());
                        TorrentTask task = new TorrentTask(context, this, info);
                        task.setDetached(false);
                        if (listener != null) {
                            listener.notifyTaskCreated(task);
                        }
                        // Keyed by the hash parsed from the file, which is the key the ADD_TORRENT
                        // alert looks up.
                        torrentTasks.put(ti.infoHash().toString(), task);
                        addTorrent(ti, saveDir, resumeFile, torrent.isResumed(), priorityArray, null);
                        return;
                    } else {
                        // Already in the session under the file's hash. Priorities are reapplied
                        // before the finished check, which takes the same priority array.
                        setFilePriorities(h, priorityArray);
                        // A finished status is checked against DbUtils2.isTorrentFinished. If that
                        // confirms it and seeding after finish is off, the task is finalized and
                        // removed from the session. If it disagrees, the torrent and its resume
                        // data are discarded and startDownload runs again to add it fresh.
                        if (h.status().isFinished()) {
                            if (DbUtils2.isTorrentFinished(h, null, priorityArray, false)) {
                                if (!DbUtils2.getSettings(context).isSeedAfterFinish()) {
                                    // Both keys are cleared, and the task under the hash is reused
                                    // when present so the listener gets the same object it already
                                    // knows.
                                    torrentTasks.removeTask(info.getTaskId());
                                    TorrentTask task = torrentTasks.removeTask(info.getHash());
                                    if (task == null) {
                                        task = new TorrentTask(context, this, h, info);
                                    }
                                    // status(true) refreshes the status before the task records
                                    // its final state with the same priorities.
                                    task.getHandle().status(true);
                                    task.updateStatus(false, priorityArray);
                                    remove(task.getHandle());
                                    task.release();
                                    if (listener != null) {
                                        listener.notifyCompletedTask(task, true);
                                    }
                                    return;
                                }
                            } else {
                                torrentTasks.removeTask(info.getHash());
                                torrentTasks.removeTask(info.getTaskId());
                                remove(h);
                                DbUtils2.deleteFiles(torrent.getResumePath());
                                // On the second pass the session no longer finds the handle, so
                                // the record goes down the addTorrent path.
                                startDownload(info);
                                return;
                            }
                        }
                        // From here the torrent is resumed in place: the task is reused or created
                        // under the hash, reattached, and given its stored queue position and
                        // upload limit.
                        TorrentTask task = torrentTasks.getTask(torrent.getInfoHash());
                        if (task == null) {
                            task = new TorrentTask(context, this, h, info);
                            torrentTasks.put(torrent.getInfoHash(), task);
                        } else {
                            task.reset();
                            task.setInfo(info);
                        }
                        task.setDetached(false);
                        if (listener != null) {
                            listener.notifyTaskCreated(task);
                        }
                        // A task reused from the registry may still lack a handle; it gets the one
                        // just found.
                        if (task.getHandle() == null) {
                            task.setHandle(h);
                        }
                        // A record with a magnet link is switched over with startFromMagnet, and
                        // the listener later gets notifyMetadataReady in addition to
                        // notifyResumed.
                        if (task.getInfo().getTorrent().getMagnet() != null) {
                            expanded = true;
                            task.startFromMagnet();
                        }
                        task.setQueuePosition(task.getInfo().getQueuePosition());
                        task.setUploadLimit(task.getInfo().getUploadLimit());
                        // Flags are recomputed from the current ones. AUTO_MANAGED is cleared,
                        // SEQUENTIAL_DOWNLOAD follows the record, and DISABLE_PEX follows the
                        // preference. DbUtils2.updateTorrentFlags receives both the old and the
                        // new set.
                        final torrent_flags_t autoManaged = TorrentFlags.AUTO_MANAGED;
                        torrent_flags_t oldFlags = h.flags();
                        torrent_flags_t flags = oldFlags.and_(autoManaged.inv());
                        if (info.getTorrent().isSequential()) {
                            flags = flags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                        } else {
                            flags = flags.and_(TorrentFlags.SEQUENTIAL_DOWNLOAD.inv());
                        }
                        if (DbUtils2.getSettings(context).isPexEnabled()) {
                            flags = flags.and_(TorrentFlags.DISABLE_PEX.inv());
                        } else {
                            flags = flags.or_(TorrentFlags.DISABLE_PEX);
                        }
                        DbUtils2.updateTorrentFlags(h, oldFlags, flags);
                        // Resumed explicitly because AUTO_MANAGED is off, so the session would not
                        // resume it by itself.
                        h.resume();
                        task.setPaused(false);
                        if (listener != null) {
                            listener.notifyResumed(task);
                            if (expanded) {
                                listener.notifyMetadataReady(task);
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                } else {
                    // A .torrent path is recorded but the file is gone. With no URL, state 138 is
                    // reported; otherwise the task, kept under the record's hash, is loaded again
                    // from the URL.
                    if (DbUtils2.isEmpty(info.getUrl())) {
                        info.setStateCode(138);
                        if (listener == null) {
                            return;
                        }
                        listener.notifyStateChanged(info, false);
                        return;
                    }
                    taskExist = torrentTasks.getTask(info.getHash());
                    if (taskExist == null) {
                        taskExist = new TorrentTask(context, this, info);
                        torrentTasks.put(info.getHash(), taskExist);
                    } else {
                        taskExist.reset();
                        taskExist.setInfo(info);
                    }
                    executeTask(taskExist);
                }
            }
        } else {
            // The session already holds the torrent. The steps match the branch above, except that
            // priorities come from the .torrent when it exists and from the handle's own metadata
            // otherwise.
            TorrentTask task = torrentTasks.getTask(torrent.getInfoHash());
            Priority[] priorityArray = null;
            boolean applyPriorities = true;
            try {
                File torrentPathFile = new File(torrent.getFilePath());
                if (torrentPathFile.exists()) {
                    TorrentInfo ti = new TorrentInfo(torrentPathFile);
                    priorityArray = new Priority[ti.numFiles()];
                    try {
                        Arrays.fill(priorityArray, Priority.NORMAL);
                        List<Priority> priorities = torrent.getPriorities();
                        for (int i = 0; i < priorities.size() && i < priorityArray.length; i++) {
                            priorityArray[i] = priorities.get(i);
                        }
                    } catch (Throwable e) {
                        // If filling the array for a parsed file fails, priorities are left
                        // unapplied.
                        applyPriorities = false;
                    }
                } else {
                    priorityArray = new Priority[handle.torrentFile().numFiles()];
                    try {
                        Arrays.fill(priorityArray, Priority.NORMAL);
                        List<Priority> priorities = torrent.getPriorities();
                        for (int i = 0; i < priorities.size() && i < priorityArray.length; i++) {
                            priorityArray[i] = priorities.get(i);
                        }
                    } catch (Throwable e) {
                    }
                }
            } catch (Throwable throwable) {
            }
            // Errors while applying priorities are ignored, so a mismatch never stops the resume.
            if (applyPriorities && priorityArray != null) {
                try {
                    setFilePriorities(handle, priorityArray);
                } catch (Throwable e) {
                }
            }
            // Same finished handling as the branch above. Here priorityArray may be null when
            // neither source could be read.
            if (handle.status().isFinished()) {
                if (DbUtils2.isTorrentFinished(handle, null, priorityArray, false)) {
                    if (!DbUtils2.getSettings(context).isSeedAfterFinish()) {
                        torrentTasks.removeTask(info.getTaskId());
                        torrentTasks.removeTask(info.getHash());
                        if (task == null) {
                            task = new TorrentTask(context, this, handle, info);
                        }
                        task.getHandle().status(true);
                        task.updateStatus(false, priorityArray);
                        remove(task.getHandle());
                        task.release();
                        if (listener != null) {
                            listener.notifyCompletedTask(task, true);
                        }
                        return;
                    }
                } else {
                    // Discards the stale torrent and its resume data, then restarts the record so
                    // it is re-added from its .torrent.
                    torrentTasks.removeTask(info.getHash());
                    torrentTasks.removeTask(info.getTaskId());
                    remove(handle);
                    DbUtils2.deleteFiles(torrent.getResumePath());
                    startDownload(info);
                    return;
                }
            }
            // The rest mirrors the resume-in-place path above: reuse or create the task, reattach
            // it, apply magnet switch-over, queue position, upload limit and flags, then resume.
            if (task == null) {
                task = new TorrentTask(context, this, handle, info);
                torrentTasks.put(torrent.getInfoHash(), task);
            } else {
                task.reset();
                task.setInfo(info);
            }
            task.setDetached(false);
            if (listener != null) {
                listener.notifyTaskCreated(task);
            }
            if (task.getHandle() == null) {
                task.setHandle(handle);
            }
            if (task.getInfo().getTorrent().getMagnet() != null) {
                expanded = true;
                task.startFromMagnet();
            }
            task.setQueuePosition(task.getInfo().getQueuePosition());
            task.setUploadLimit(task.getInfo().getUploadLimit());
            final torrent_flags_t autoManaged = TorrentFlags.AUTO_MANAGED;
            torrent_flags_t oldFlags = handle.flags();
            torrent_flags_t flags = oldFlags.and_(autoManaged.inv());
            if (info.getTorrent().isSequential()) {
                flags = flags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD);
            } else {
                flags = flags.and_(TorrentFlags.SEQUENTIAL_DOWNLOAD.inv());
            }
            if (DbUtils2.getSettings(context).isPexEnabled()) {
                flags = flags.and_(TorrentFlags.DISABLE_PEX.inv());
            } else {
                flags = flags.or_(TorrentFlags.DISABLE_PEX);
            }
            DbUtils2.updateTorrentFlags(handle, oldFlags, flags);
            handle.resume();
            task.setPaused(false);
            if (listener != null) {
                listener.notifyResumed(task);
                if (expanded) {
                    listener.notifyMetadataReady(task);
                }
            }
        }
    }

    /**
     * Links a record back to a task. An existing task is marked attached, and a session torrent
     * without a task gets a new attached task. Otherwise the torrent is added from its stored
     * .torrent, with the task suspended until the ADD_TORRENT alert. Returns false only for an
     * empty hash; every other path that completes returns true.
     */
    public boolean restoreTask(DownloadInfo info) {
        if (TextUtils.isEmpty(info.getHash())) {
            return false;
        }
        TorrentTask task = torrentTasks.getTask(info.getHash());
        if (task != null) {
            task.setAttached(true);
        } else {
            TorrentHandle handle = find(new Sha1Hash(info.getHash()));
            if (handle != null) {
                task = new TorrentTask(context, this, handle, info);
                torrentTasks.put(task.getInfoHash(), task);
                task.setAttached(true);
            } else {
                Torrent torrent = info.getTorrent();
                File saveDir = new File(info.getSaveDir());
                StorageFile resumeFile = new StorageFile(torrent.getResumePath());
                // Priorities are padded or truncated to the file count, as in startDownload, so
                // addTorrent accepts them.
                TorrentInfo ti = new TorrentInfo(new File(torrent.getFilePath()));
                Priority[] priorityArray = new Priority[ti.numFiles()];
                Arrays.fill(priorityArray, Priority.NORMAL);
                List<Priority> priorities = torrent.getPriorities();
                for (int i = 0; i < priorities.size() && i < priorityArray.length; i++) {
                    priorityArray[i] = priorities.get(i);
                }
                task = new TorrentTask(context, this, info);
                task.setDetached(false);
                // Created suspended and reported at once; the ADD_TORRENT alert clears suspended
                // when needsRefresh() is true.
                task.setSuspended(true);
                if (listener != null) {
                    listener.notifyTaskCreated(task);
                }
                torrentTasks.put(ti.infoHash().toString(), task);
                addTorrent(ti, saveDir, resumeFile, torrent.isResumed(), priorityArray, null);
            }
        }
        return true;
    }

    /**
     * Recursively copies destFile (the source) to targetDir (the destination), reporting progress
     * to the listener. lastNotify and length are shared across the whole recursion. Progress is
     * therefore bytes copied over the record's total bytes for the entire tree, reported at most
     * once a second.
     */
    public final void copyFileTree(TorrentTask task, StorageFile destFile, StorageFile targetDir, AtomicLong lastNotify, AtomicLong length) throws Exception {
        // Copying onto itself is skipped, which also avoids deleting the source below.
        if (destFile.getCanonicalPath().equals(targetDir.getCanonicalPath())) {
            return;
        }
        if (!destFile.isDirectory()) {
            // An existing target file is deleted before the new copy is written.
            targetDir.deleteFile();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = destFile.openInputStream2();
                out = targetDir.openOutputStream();
                byte[] buf = new byte[16384];
                int len;
                // Copies in 16,384-byte chunks, adding each chunk to the shared byte count.
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    length.addAndGet(len);
                    if (listener != null) {
                        long now = System.currentTimeMillis();
                        // Throttles notifications to one per 1000 ms across every file in the
                        // tree.
                        if (now - lastNotify.get() >= 1000) {
                            lastNotify.set(now);
                            float progress = 0f;
                            if (task.getInfo().getTotalBytes() > 0) {
                                // Percentage in long integer arithmetic; 512 of 2048 bytes, for
                                // example, gives 25. With a non-positive total it stays 0, and
                                // values over 100 are capped when reported.
                                progress = length.get() * 100L / task.getInfo().getTotalBytes();
                            }
                            listener.notifyCopyProgress(task, progress > 100 ? 100 : progress);
                        }
                    }
                }
            } finally {
                DbUtils2.closeQuietly(in);
                DbUtils2.closeQuietly(out);
            }
        } else {
            // Directories are created first, then each child is copied to the same name under the
            // target.
            targetDir.mkdirs();
            List<StorageFile> files = destFile.listFiles();
            if (files != null) {
                for (StorageFile file : files) {
                    StorageFile _file = file;
                    StorageFile _file1 = new StorageFile(targetDir.getFile(), file.getName());
                    copyFileTree(task, _file, _file1, lastNotify, length);
                }
            }
        }
    }

    /**
     * Applies priorities only when their count matches the torrent's file count and silently does
     * nothing otherwise. A null array means all NORMAL, and a null handle is ignored.
     */
    public final void setFilePriorities(TorrentHandle torrentHandle, Priority[] priorityArray) {
        if (torrentHandle == null) return;
        if (priorityArray != null) {
            if (torrentHandle.torrentFile().numFiles() != priorityArray.length) return;
            torrentHandle.prioritizeFiles(priorityArray);
        } else {
            torrentHandle.prioritizeFiles(Priority.array(Priority.NORMAL, torrentHandle.torrentFile().numFiles()));
        }
    }

    /**
     * Cancels a record: drops it from the pending queue and detaches its task. A task without a
     * handle is removed and reported at once. If a resume-data save is pending, the notice is
     * deferred by recording the hash in pendingResumes until SAVE_RESUME_DATA arrives; otherwise
     * it is reported now while the task stays registered.
     */
    public void cancelDownload(DownloadInfo info) {
        synchronized (pendingDownloads) {
            pendingDownloads.remove(info.getTaskId());
        }
        TorrentTask task = torrentTasks.getTask(info.getHash());
        if (task != null) {
            task.setDetached(true);
            boolean canceled = false;
            if (task.getHandle() == null) {
                torrentTasks.removeTask(info.getHash());
                canceled = true;
            } else {
                if (task.isResumePending()) {
                    pendingResumes.put(task.getInfoHash(), true);
                } else {
                    canceled = true;
                }
            }
            if (canceled) {
                if (listener != null) {
                    listener.notifyRemoved(task, true);
                }
            }
        } else {
            // A session torrent with no task gets a detached task registered, so later alerts for
            // that torrent find it.
            TorrentHandle handle = find(new Sha1Hash(info.getHash()));
            if (handle != null && handle.isValid()) {
                task = new TorrentTask(context, this, handle, info);
                task.setDetached(true);
                torrentTasks.put(info.getHash(), task);
                if (task.isResumePending()) {
                    pendingResumes.put(task.getInfoHash(), true);
                } else {
                    if (listener != null) {
                        listener.notifyRemoved(task, true);
                    }
                }
            }
        }
    }

    /**
     * Removes and returns the oldest value of an insertion-ordered map, or null when it is empty.
     * Removing through the values iterator also removes the matching key.
     */
    public <KeyType, ValueType> ValueType removeFirstValue(LinkedHashMap<KeyType, ValueType> lhm) {
        if (!lhm.isEmpty()) {
            Iterator<ValueType> iterator = lhm.values().iterator();
            ValueType ret = iterator.next();
            iterator.remove();
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Pauses every task with state code 162.
     */
    public void onDataUsageExceeded() {
        pauseAllTasks(162);
    }

    /**
     * Pauses every task with state code 148.
     */
    public void onLowBattery() {
        pauseAllTasks(148);
    }

    /**
     * Moves a finished download to the configured finish folder when the record asks for it. The
     * move is skipped when no folder is set, the folder equals the save dir, or the download is a
     * directory already in that folder. It is also skipped when StorageFile.isSameStorage returns
     * true while the different-storage preference (default true) is on, or when the resolved
     * folder is the current location.
     */
    public final void moveFilesOnFinish(TorrentTask task) {
        if (task.getInfo().isMoveOnFinish()) {
            String to = DbUtils2.getPreferences(context).getString("idm_pref_move_files_download_finish_path");
            StorageFile dest = new StorageFile(task.getInfo().getSaveDir(), task.getInfo().getFileName());
            if (!TextUtils.isEmpty(to)) {
                if (!to.equals(task.getInfo().getSaveDir())) {
                    if (!dest.isDirectory() || !DbUtils2.isSameDirectory(to, dest.getPath())) {
                        boolean diffStorage = StorageFile.isSameStorage(dest, new StorageFile(to));
                        if (DbUtils2.getPreferences(context).getBoolean("idm_pref_move_files_different_storage", true)
                                && diffStorage) {
                            // do nothing
                        } else {
                            // The final folder comes from DbUtils2.resolveDestination, which is
                            // given the cataloguing preference (default true).
                            String folder = DbUtils2.resolveDestination(task.getInfo().getSaveDir(), to, DbUtils2.getPreferences(context).getBoolean("idm_pref_move_file_disable_cataloguing", true));
                            StorageFile dir = new StorageFile(folder);
                            if (dir.getFile().equals(dest.getAbsolutePath()) || dir.getFile().equals(dest.getFile())) {
                                // do nothing
                            } else {
                                StorageFile originalDestination = null;
                                StorageFile newDestination = null;
                                try {
                                    // State code 158 is set and persisted, and 0 progress is
                                    // reported, before any file is touched.
                                    task.getInfo().setStateCode(158);
                                    DownloadDatabase.getInstance(context).updateStateCode(task.getInfo().getId(), task.getInfo().getStateCode());
                                    if (listener != null) {
                                        listener.notifyCopyProgress(task, 0f);
                                    }
                                    dir.mkdirs();
                                    String oldPath = task.getInfo().getSaveDir();
                                    String oldName = task.getInfo().getFileName();
                                    // A throwaway record is used only to ask
                                    // DbUtils2.uniqueFileName for a free name in the destination
                                    // folder.
                                    DownloadInfo info = new DownloadInfo();
                                    info.setSaveDir(dir.getPath());
                                    info.setFileName(task.getInfo().getFileName());
                                    info.setFileName(DbUtils2.uniqueFileName(context, info, false));
                                    StorageFile target = new StorageFile(dir, task.getInfo().getFileName());
                                    boolean targetIsDirectory;
                                    try {
                                        newDestination = new StorageFile(dir, info.getFileName());
                                        // an existing entry with the same name is renamed out of the way first
                                        if (!target.exists() || target.renameTo(newDestination.getName())) {
                                            // When isSameStorage returned false, the data is
                                            // always copied and the source deleted. When it
                                            // returned true, a rename is tried first and copying
                                            // is only the fallback.
                                            if (!diffStorage || !dest.renameTo(target.getPath())) {
                                                AtomicLong len = new AtomicLong(0);
                                                AtomicLong lastNotify = new AtomicLong(0);
                                                copyFileTree(task, dest, target, lastNotify, len);
                                                // The source is deleted only after the whole tree
                                                // has been copied.
                                                dest.deleteFile();
                                            }
                                            // On success the record's location is updated in
                                            // memory and in the database, saved paths are moved
                                            // from the old location, and the listener gets the new
                                            // one.
                                            task.getInfo().setSaveDir(dir.getPath());
                                            task.getInfo().setFileName(target.getName());
                                            DownloadDatabase.getInstance(context).update(task.getInfo());
                                            DbUtils2.updateSavePaths(oldPath, oldName, true);
                                            if (listener != null) {
                                                listener.notifyMoved(task, task.getInfo().getSaveDir(), task.getInfo().getFileName());
                                            }
                                            return;
                                        }
                                        // Reached only when the existing entry could not be
                                        // renamed aside. The error text says whether that entry
                                        // was a file or a directory.
                                        targetIsDirectory = target.isDirectory();
                                    } catch (Throwable e) {
                                        // Records that a failure happened after the renaming
                                        // began, so the catch below tries to undo it.
                                        originalDestination = target;
                                        throw e;
                                    }
                                    throw new Exception("Unable to rename existing " + (targetIsDirectory ? "directory" : "file"));
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    // Rollback: DbUtils2.deleteResumeData is called on the target,
                                    // and the entry that was renamed aside gets its original name
                                    // back.
                                    if (originalDestination != null && !originalDestination.equals(dir)) {
                                        DbUtils2.deleteResumeData(originalDestination);
                                        if (newDestination != null) {
                                            newDestination.renameTo(originalDestination.getName());
                                        }
                                    }
                                    if (listener != null) {
                                        // Maps the failure to a download error code by message,
                                        // checked in order. "permission denied" gives 119 and any
                                        // read-only wording gives 123. A FileNotFoundException or
                                        // NullPointerException gives 119 when the relevant folder
                                        // is not writable, else 120, and anything else gives 159.
                                        // An exception without a message gets 159, even a
                                        // FileNotFoundException.
                                        DownloadException downloadException = null;
                                        if (!DbUtils2.isEmpty(e.getMessage())) {
                                            if (e.getMessage().toLowerCase().contains("permission denied")) {
                                                downloadException = new DownloadException(119, e);
                                            } else if (e.getMessage().toLowerCase().contains("read-only file system")
                                                    || e.getMessage().toLowerCase().contains("read only file system")
                                                    || e.getMessage().toLowerCase().contains("readonly file system")) {
                                                downloadException = new DownloadException(123, e);
                                            } else if (e instanceof FileNotFoundException
                                                    || e instanceof NullPointerException) {
                                                // Writability is checked on the target when the
                                                // failure came from the inner try, otherwise on the
                                                // destination folder.
                                                if (!(originalDestination != null ? originalDestination : dir).isWritable()) {
                                                    downloadException = new DownloadException(119, e);
                                                } else {
                                                    downloadException = new DownloadException(120, e);
                                                }
                                            } else {
                                                downloadException = new DownloadException(159, e);
                                            }
                                        } else {
                                            downloadException = new DownloadException(159, e);
                                        }
                                        listener.notifyError(task, downloadException);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-evaluates every task after a network change. Tasks waiting for Wi-Fi on a disallowed
     * network are blocked, saved as state 111 with reason 128, and their torrents paused. All
     * others are unblocked and passed to startDownload. Any exception ends the pass silently,
     * leaving the remaining tasks untouched.
     */
    public void updateTasksForNetwork() {
        try {
            for (TorrentTask task : torrentTasks.values()) {
                if (task.getInfo().isWaitingForWifi() && !DbUtils2.isNetworkAllowed(context)) {
                    task.setBlocked(true);
                    DownloadDatabase.getInstance(context).updateStateCode(task.getInfo().getId(), 128);
                    task.getInfo().setStateCode(111).setReason(128).saveQuietly();
                    // Only a valid handle is paused and detached; tasks still loading just get the
                    // new state.
                    if (task.getHandle() != null && task.getHandle().isValid()) {
                        task.setDetached(true);
                        task.getHandle().pause();
                    }
                    if (listener != null) {
                        listener.notifyProgressUpdated(task, true);
                    }
                } else {
                    task.setBlocked(false);
                    startDownload(task.getInfo());
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Stores reason as every task's state code. Tasks with a valid handle are paused and stay
     * registered but detached.
     */
    public final void pauseAllTasks(int reason) {
        try {
            Set<String> toClear = new HashSet<>(torrentTasks.size());
            for (TorrentTask task : torrentTasks.values()) {
                task.getInfo().setStateCode(reason).saveQuietly();
                if (task.getHandle() != null && task.getHandle().isValid()) {
                    task.setDetached(true);
                    task.getHandle().pause();
                } else {
                    // Tasks without a handle are dropped under both their task id and hash. They
                    // are collected here and removed after the loop rather than while iterating
                    // values().
                    toClear.add(task.getTaskId());
                    if (!TextUtils.isEmpty(task.getInfoHash())) {
                        toClear.add(task.getInfoHash());
                    }
                }
                if (listener != null) {
                    listener.notifyProgressUpdated(task, false);
                }
            }
            for (String key : toClear) {
                torrentTasks.removeTask(key);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Rebuilds the live session's settings from preferences, mirroring start() except that user
     * agent and bootstrap nodes are left alone and a random port comes from 37000..57000. With no
     * session, currentSettings is null, each step fails quietly, and applySettingsPack ignores the
     * null pack.
     */
    public void refreshSettings() {
        try {
            SettingsPack sp = currentSettings();
            ProxyInfo proxy = null;
            if (DbUtils2.getSettings(context).isProxyEnabled()) {
                proxy = DbUtils2.getProxyInfo();
            }
            if (proxy != null && proxy.isEnabled()) {
                settings_pack.proxy_type_t proxyType = settings_pack.proxy_type_t.none;
                switch (proxy.getType()) {
                    case SOCKS5:
                        proxyType = TextUtils.isEmpty(proxy.getUsername())
                                ? settings_pack.proxy_type_t.socks5 :
                                settings_pack.proxy_type_t.socks5_pw;
                        break;
                    case SOCKS4:
                        proxyType = settings_pack.proxy_type_t.socks4;
                        break;
                    case HTTP:
                        proxyType = TextUtils.isEmpty(proxy.getUsername())
                                ? settings_pack.proxy_type_t.http :
                                settings_pack.proxy_type_t.http_pw;
                        break;
                }
                setIntSetting(sp, settings_pack.int_types.proxy_type.swigValue(), proxyType.swigValue());
                setIntSetting(sp, settings_pack.int_types.proxy_port.swigValue(), proxy.getPort());
                setStringSetting(sp, settings_pack.string_types.proxy_hostname.swigValue(), proxy.getHost());
                setStringSetting(sp, settings_pack.string_types.proxy_username.swigValue(), proxy.getUsername());
                setStringSetting(sp, settings_pack.string_types.proxy_password.swigValue(), proxy.getPassword());
                setBooleanSetting(sp, settings_pack.bool_types.proxy_peer_connections.swigValue(), true);
            } else {
                setIntSetting(sp, settings_pack.int_types.proxy_type.swigValue(), settings_pack.proxy_type_t.none.swigValue());
            }

            try {
                sp.activeDownloads(DbUtils2.getSettings(context).getActiveLimit());
                sp.activeSeeds(DbUtils2.getSettings(context).getActiveLimit());
                sp.activeLimit(DbUtils2.getSettings(context).getActiveLimit());
                int maxPeerlistSize = DbUtils2.getSettings(context).getMaxPeerlistSize();
                if (maxPeerlistSize > 0) {
                    sp.maxPeerlistSize(DbUtils2.getSettings(context).getMaxPeerlistSize());
                } else {
                    sp.maxPeerlistSize(500);
                }
                int connectionsLimit = DbUtils2.getSettings(context).getConnectionsLimit();
                if (connectionsLimit > 0) {
                    sp.connectionsLimit(DbUtils2.getSettings(context).getConnectionsLimit());
                } else {
                    sp.connectionsLimit(500);
                }
            } catch (Throwable e) {
            }

            int port = DbUtils2.getSettings(context).getListenPort();
            if (DbUtils2.getSettings(context).isRandomPort() || port <= 0 || port > 65535) {
                port = DbUtils2.randomPort(37000, 57000);
            }
            String interfaces = "0.0.0.0:" + port + ",[::]:" + port;
            setStringSetting(sp, settings_pack.string_types.listen_interfaces.swigValue(), interfaces);

            setBooleanSetting(sp, settings_pack.bool_types.enable_dht.swigValue(), DbUtils2.getSettings(context).isDhtEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_lsd.swigValue(), DbUtils2.getSettings(context).isLsdEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_incoming_utp.swigValue(), DbUtils2.getSettings(context).isUtpEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_outgoing_utp.swigValue(), DbUtils2.getSettings(context).isUtpEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_upnp.swigValue(), DbUtils2.getSettings(context).isUpnpEnabled());
            setBooleanSetting(sp, settings_pack.bool_types.enable_natpmp.swigValue(), DbUtils2.getSettings(context).isNatPmpEnabled());

            int inPolicy = DbUtils2.getSettings(context).getInEncPolicy();
            if (inPolicy == 1) {
                setIntSetting(sp, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_forced.swigValue());
            } else if (inPolicy == 2) {
                setIntSetting(sp, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
            } else {
                setIntSetting(sp, settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            }

            int outPolicy = DbUtils2.getSettings(context).getOutEncPolicy();
            if (outPolicy == 1) {
                setIntSetting(sp, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_forced.swigValue());
            } else if (outPolicy == 2) {
                setIntSetting(sp, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_disabled.swigValue());
            } else {
                setIntSetting(sp, settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            }

            int encLevel = DbUtils2.getSettings(context).getEncLevel();
            setBooleanSetting(sp, settings_pack.bool_types.prefer_rc4.swigValue(), false);
            if (encLevel == 1) {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue());
                setBooleanSetting(sp, settings_pack.bool_types.prefer_rc4.swigValue(), true);
            } else if (encLevel == 2) {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_plaintext.swigValue());
            } else if (encLevel == 3) {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_rc4.swigValue());
            } else {
                setIntSetting(sp, settings_pack.int_types.allowed_enc_level.swigValue(), settings_pack.enc_level.pe_both.swigValue());
            }

            // Applies the rebuilt pack to the running session and saves session state.
            applySettingsPack(sp);
        } catch (Throwable e) {
        }
        // Per-task upload limits and queue positions are reapplied even if the settings step
        // failed.
        try {
            for (TorrentTask task : torrentTasks.values()) {
                task.setUploadLimit(task.getInfo().getUploadLimit());
                task.setQueuePosition(task.getInfo().getQueuePosition());
            }
        } catch (Throwable e) {
        }
    }

    public boolean isStopRequested() {
        return stopRequested.get();
    }

    /**
     * True when the session holds a valid torrent with this hash. Empty hashes and lookup errors
     * give false.
     */
    public boolean isTorrentActive(String hash) {
        try {
            if (DbUtils2.isEmpty(hash)) {
                return false;
            } else {
                TorrentHandle handle = find(new Sha1Hash(hash));
                return handle != null && handle.isValid();
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True while any cancelled task is still waiting for its resume data to be saved.
     */
    public boolean hasPendingResumes() {
        return pendingResumes.size() > 0;
    }

    /**
     * Restores session parameters from the saved state file. It falls back to defaultSettings()
     * when no path is configured, the file is missing, or decoding fails. Restored state keeps its
     * own settings except four values forced to match defaultSettings().
     */
    public SessionParams loadSessionParams() {
        try {
            String sessionPath = DbUtils2.getSessionStatePath(context);
            if (sessionPath == null) {
                return new SessionParams(defaultSettings());
            }
            StorageFile resumeFile = new StorageFile(sessionPath);
            if (resumeFile.exists()) {
                byte_vector data = Vectors.bytes2byte_vector(resumeFile.readBytes());
                bdecode_node n = new bdecode_node();
                error_code ec = new error_code();
                // bdecode returns non-zero on failure. The thrown message reaches only the log,
                // through the catch below.
                if (bdecode_node.bdecode(data, n, ec) != 0) {
                    String message = "Can't decode data: " + ec.message();
                    throw new IllegalArgumentException(message);
                }
                session_params params = libtorrent.read_session_params(n);
                // The raw buffer is cleared once the parameters have been read out of it.
                data.clear();
                SessionParams sessionParams = new SessionParams(params);
                SettingsPack pack = sessionParams.settings();
                pack.maxQueuedDiskBytes(5240 * 1024);
                pack.sendBufferWatermark(2048 * 1024);
                pack.cacheSize(256);
                pack.inactivityTimeout(60);
                return sessionParams;
            } else {
                return new SessionParams(defaultSettings());
            }
        } catch (Throwable e) {
            Log.e("TorrentEngine2", "Error loading session state: ");
            Log.e("TorrentEngine2", Log.getStackTraceString(e));
            return new SessionParams(defaultSettings());
        }
    }

    /**
     * True when the hash is known to the session or to the registry, or when a pending record has
     * the same URL. The URL comparison uses TextUtils.equals, so two nulls match. An empty hash
     * gives false without consulting the pending queue.
     */
    public boolean isDownloading(String url, String hash) {
        try {
            if (!DbUtils2.isEmpty(hash)) {
                TorrentHandle handle = find(new Sha1Hash(hash));
                boolean exist = (handle != null && handle.isValid()) || torrentTasks.containsKey(hash);
                if (exist) {
                    return true;
                }
                synchronized (pendingDownloads) {
                    for (DownloadInfo pending : pendingDownloads.values()) {
                        if (pending != null && TextUtils.equals(url, pending.getUrl())) {
                            return true;
                        }
                    }
                    return false;
                }
            } else {
                return false;
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isTorrentRunning(String hash) {
        try {
            if (DbUtils2.isEmpty(hash)) {
                return false;
            } else {
                TorrentHandle handle = find(new Sha1Hash(hash));
                // Running means the session is started and not paused, the handle is valid, its
                // refreshed status is not paused according to DbUtils2, and DbUtils2 does not
                // consider it finished (checked without priorities).
                return !isPaused() && isStarted() && handle != null
                        && handle.isValid()
                        && !DbUtils2.isPaused(handle.status(true))
                        && !DbUtils2.isTorrentFinished(handle, null, null, false);
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reports false, rather than asking the superclass, when there is no native session.
     */
    @Override
    public boolean isPaused() {
        return swig() != null && super.isPaused();
    }

    /**
     * Started means a native session object exists, independent of whether ready has been set.
     */
    @Override
    public boolean isStarted() {
        return swig() != null;
    }

    /**
     * More than 5 DHT nodes counts as enough. If stats are unavailable the answer is true, which
     * lets startBlocking stop waiting on it.
     */
    public final boolean hasEnoughDhtNodes() {
        boolean has = true;
        try {
            if (stats().dhtNodes() <= 5L) {
                has = false;
            }
        } catch (Throwable e) {
        }
        return has;
    }

    public boolean isReady() {
        return ready.get();
    }

    /**
     * Applied only to a valid session; otherwise the filter is dropped, and onAfterStart applies
     * the listener's filter again at the next start.
     */
    public void setIpFilter(ip_filter filter) {
        if (swig() != null && swig().is_valid()) {
            swig().set_ip_filter(filter);
        }
    }

    /**
     * Ignores a null pack or a missing session. Otherwise it applies the pack and saves session
     * state.
     */
    public void applySettingsPack(SettingsPack settingsPack) {
        if (settingsPack != null && swig() != null) {
            applySettings(settingsPack);
            saveSessionState();
        }
    }

    /**
     * The setting writers swallow errors per key, so one rejected value does not stop the
     * remaining settings from being applied.
     */
    public final void setIntSetting(SettingsPack pack, int key, int value) {
        try {
            pack.setInteger(key, value);
        } catch (Throwable e) {
        }
    }

    public final void setStringSetting(SettingsPack pack, int key, String value) {
        try {
            pack.setString(key, value);
        } catch (Throwable e) {
        }
    }

    public final void setBooleanSetting(SettingsPack pack, int key, boolean value) {
        try {
            pack.setBoolean(key, value);
        } catch (Throwable e) {
        }
    }

    /**
     * Starts the session and runs runnable right after start() returns. It then polls every 50 ms
     * until the engine is ready with more than 5 DHT nodes, or until timeoutMillis / 50 polls have
     * passed. A 10000 ms timeout, for example, allows 200 polls, about 10 seconds, and timeouts
     * under 50 ms skip waiting entirely.
     */
    public void startBlocking(int timeoutMillis, Runnable runnable) {
        start();
        if (runnable != null) {
            runnable.run();
        }
        try {
            int step = timeoutMillis / 50;
            int i = 0;
            while (i < step) {
                if (!ready.get() || !hasEnoughDhtNodes()) {
                    SystemClock.sleep(50L);
                    i++;
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Writes the session's saved state to the path from DbUtils2. It does nothing without a
     * session and only logs write failures.
     */
    public void saveSessionState() {
        if (swig() == null) {
            return;
        }
        try {
            StorageFile ud = new StorageFile(DbUtils2.getSessionStatePath(context));
            ud.writeBytes(saveState());
        } catch (Throwable e) {
            Log.e("TorrentEngine2", "Error saving session state: ");
            Log.e("TorrentEngine2", Log.getStackTraceString(e));
        }
    }

    /**
     * null clears the whole queue. Otherwise each string is removed as a key, and keys not present
     * are ignored.
     */
    public void removePending(List<String> removing) {
        synchronized (pendingDownloads) {
            if (removing == null) {
                pendingDownloads.clear();
            } else {
                for (String hash : removing) {
                    pendingDownloads.remove(hash);
                }
            }
        }
    }

    /**
     * False for unknown hashes and for lookup errors.
     */
    public boolean isTaskPaused(String hash) {
        try {
            TorrentTask task = torrentTasks.getTask(hash);
            if (task != null) {
                return task.isPaused();
            }
        } catch (Throwable e) {
        }
        return false;
    }

    public void setListener(DownloadListener2 listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Target of the delayed retry for state 138. It proceeds only while a task is still registered
     * under the hash.
     */
    private void retryDownload(DownloadInfo info) {
        if (torrentTasks.containsKey(info.getHash())) {
            startDownload(info);
        }
    }

    /**
     * Target of the Wi-Fi wait retry, with the same registration check.
     */
    private void retryDownloadDelayed(DownloadInfo info) {
        if (torrentTasks.containsKey(info.getHash())) {
            startDownload(info);
        }
    }

    /**
     * Each entry pairs a key with an info hash value. An entry is acted on only if the hash is
     * non-empty and the key is empty or no longer in torrentTasks. The key is then dropped from
     * the pending queue and any session torrent with that hash is removed. Failures are caught per
     * entry, so one bad hash does not stop the rest.
     */
    public void removeTorrents(HashMap<String, String> filesToDelete) {
        for (Map.Entry<String, String> deleted : filesToDelete.entrySet()) {
            try {
                if (!TextUtils.isEmpty(deleted.getValue())
                        && (TextUtils.isEmpty(deleted.getKey())
                        || !torrentTasks.containsKey(deleted.getKey()))) {
                    if (!TextUtils.isEmpty(deleted.getKey())) {
                        synchronized (pendingDownloads) {
                            pendingDownloads.remove(deleted.getKey());
                        }
                    }
                    TorrentHandle hand = find(new Sha1Hash(deleted.getValue()));
                    if (hand != null) {
                        remove(hand);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes a record's torrent, optionally with its data. Tasks with no handle or still fetching
     * metadata, and records with no task, are cleaned up here at once; a torrent that has metadata
     * is handed to task.requestRemoval instead. notifyFinished is sent only when cleanup happened
     * here. The record is removed from DownloadTaskManager at the end unless an exception aborted
     * earlier.
     */
    public void reloadDownload(DownloadInfo info, boolean removeData) {
        TorrentTask finishedTask = null;
        try {
            synchronized (pendingDownloads) {
                pendingDownloads.remove(info.getTaskId());
            }
            TorrentTask task = torrentTasks.getTask(info.getHash());
            if (task != null) {
                task.setDeleteFiles(removeData);
                // Without metadata there is nothing to finish, so removal is done directly instead
                // of waiting for an alert.
                if (task.getHandle() == null || task.getHandle().status().state() == TorrentStatus.State.DOWNLOADING_METADATA) {
                    torrentTasks.removeTask(info.getHash());
                    if (task.getHandle() != null) {
                        remove(task.getHandle());
                    }
                    try {
                        DownloadInfo info2 = DownloadTaskManager.getInstance().getDao().findByHash(task.getInfoHash(), task.getTaskId());
                        if (info2 != null) {
                            // Old files are deleted when no other record has the same hash, or
                            // when that record differs in both save dir and file name.
                            if (!info2.getSaveDir().equals(task.getInfo().getSaveDir()) && !info2.getFileName().equals(task.getInfo().getFileName())) {
                                DbUtils2.deleteOldDownload(context, task.getInfo(), task.isDeleteFiles());
                            }
                        } else {
                            DbUtils2.deleteOldDownload(context, task.getInfo(), task.isDeleteFiles());
                        }
                    } catch (Throwable e) {
                    }
                    try {
                        DownloadTaskManager.getInstance().removeDownload(task.getInfo().getId());
                    } catch (Exception e) {
                    }
                    task.release();
                    finishedTask = task;
                } else {
                    // A torrent with metadata goes through the task's own removal request.
                    task.requestRemoval(false);
                }
            } else {
                torrentTasks.removeTask(info.getTaskId());
                TorrentHandle hand = find(new Sha1Hash(info.getHash()));
                // A valid session torrent with metadata gets a registered task so its removal
                // request has something to act on.
                if (hand != null && hand.isValid() && hand.status().state() != TorrentStatus.State.DOWNLOADING_METADATA) {
                    task = new TorrentTask(context, this, hand, info);
                    task.setDeleteFiles(removeData);
                    torrentTasks.put(info.getHash(), task);
                    task.requestRemoval(false);
                } else {
                    if (hand != null) {
                        remove(hand);
                    }
                    try {
                        DownloadInfo info2 = DownloadTaskManager.getInstance().getDao().findByHash(info.getHash(), info.getTaskId());
                        // && binds tighter than ||, so deletion happens when no other record
                        // exists, or when that record's save dir and file name both differ.
                        if (info2 == null || !info2.getSaveDir().equals(info.getSaveDir()) && !info2.getFileName().equals(info.getFileName())) {
                            DbUtils2.deleteOldDownload(context, info, removeData);
                        }
                    } catch (Throwable e) {
                    }
                    try {
                        DownloadTaskManager.getInstance().removeDownload(info.getId());
                    } catch (Exception e) {
                    }
                    if (listener != null) {
                        // A bare task is built only so the listener has something to receive in
                        // notifyFinished.
                        finishedTask = new TorrentTask(context, this, info);
                    }
                }
            }
        } catch (Throwable e) {
            return;
        }
        try {
            if (finishedTask != null && listener != null) {
                listener.notifyFinished(finishedTask);
            }
        } catch (Throwable e) {
        }
        try {
            DownloadTaskManager.getInstance().removeDownload(info.getId());
        } catch (Throwable e) {
        }
    }

    /**
     * Translates session alerts into task updates. Any exception inside alert is swallowed. The
     * 2-second sleeps in the restart and completion paths hold up this callback for that long.
     */
    public final class AlertHandler implements AlertListener {

        @Override
        public int[] types() {
            return ALERT_TYPES;
        }

        @Override
        public void alert(Alert<?> a) {
            try {
                TorrentHandle th;
                TorrentTask task;
                switch (a.type()) {
                    // A torrent entered the session. If its status is already finished but the
                    // task is not removable, the torrent is removed, its resume data deleted after
                    // a 2-second pause, and startDownload adds it again. Otherwise the task is
                    // marked finished.
                    case ADD_TORRENT:
                        TorrentAlert<?> torrentAlert2 = (TorrentAlert<?>) a;
                        final Sha1Hash ih2 = torrentAlert2.handle().infoHash();
                        task = torrentTasks.getTask(ih2.toString());
                        th = find(ih2);
                        if (task != null && th != null) {
                            // Tasks created before the torrent existed get their handle here.
                            if (task.getHandle() == null) {
                                task.setHandle(th);
                            }
                            if (th.status(true).isFinished()) {
                                if (!task.isRemovable(null, null)) {
                                    torrentTasks.removeTask(task.getInfoHash());
                                    torrentTasks.removeTask(task.getTaskId());
                                    remove(th);
                                    SystemClock.sleep(2000);
                                    DbUtils2.deleteFiles(task.getInfo().getTorrent().getResumePath());
                                    startDownload(task.getInfo());
                                } else {
                                    task.setFinished(true);
                                }
                            } else {
                                // An unfinished torrent first has seed mode cleared; for
                                // non-magnet records, the save path also switches to the default
                                // magnet setting when one is configured.
                                if (task.getInfo().getTorrent().isSeedMode()) {
                                    task.getInfo().getTorrent().setSeedMode(false);
                                    if (task.getInfo().getTorrent().getMagnet() == null) {
                                        if (DbUtils2.getSettings(context).getDefaultMagnet() != null) {
                                            task.setSavePath(DbUtils2.getSettings(context).getDefaultMagnet());
                                        }
                                    }
                                }
                                // Magnet records switch over and report metadata. Queue position,
                                // upload limit and flags are then applied as in startDownload, and
                                // the torrent is resumed explicitly because AUTO_MANAGED is off.
                                if (task.getInfo().getTorrent().getMagnet() != null) {
                                    task.startFromMagnet();
                                    if (listener != null) {
                                        listener.notifyMetadataReady(task);
                                    }
                                }
                                task.setQueuePosition(task.getInfo().getQueuePosition());
                                task.setUploadLimit(task.getInfo().getUploadLimit());
                                final torrent_flags_t autoManaged = TorrentFlags.AUTO_MANAGED;
                                torrent_flags_t oldFlags = th.flags();
                                torrent_flags_t flags = oldFlags.and_(autoManaged.inv());
                                if (task.getInfo().getTorrent().isSequential()) {
                                    flags = flags.or_(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                                } else {
                                    flags = flags.and_(TorrentFlags.SEQUENTIAL_DOWNLOAD.inv());
                                }
                                if (DbUtils2.getSettings(context).isPexEnabled()) {
                                    flags = flags.and_(TorrentFlags.DISABLE_PEX.inv());
                                } else {
                                    flags = flags.or_(TorrentFlags.DISABLE_PEX);
                                }
                                DbUtils2.updateTorrentFlags(th, oldFlags, flags);
                                th.resume();
                                task.setPaused(false);
                                if (listener != null) {
                                    listener.notifyResumed(task);
                                }
                                // Tasks reporting needsRefresh leave the suspended and attached
                                // states.
                                if (task.needsRefresh()) {
                                    task.setSuspended(false);
                                    task.setAttached(false);
                                }
                            }
                        }
                        break;
                    // Saves the fetched metadata as a .torrent at the path DbUtils2 gives for this
                    // hash, without overwriting an existing file, then notifies the listener with
                    // the hex hash.
                    case METADATA_RECEIVED:
                        try {
                            MetadataReceivedAlert torrentAlert3 = (MetadataReceivedAlert) a;
                            String hash2 = torrentAlert3.handle().infoHash().toHex();
                            String torrentFilePath = DbUtils2.getTorrentFilePath(context, hash2);
                            if (!DbUtils2.isEmpty(torrentFilePath)) {
                                StorageFile torrentFile = new StorageFile(torrentFilePath);
                                if (!torrentFile.exists()) {
                                    torrentFile.writeBytes(torrentAlert3.torrentData(true));
                                }
                            }
                            if (listener != null) {
                                listener.notifyMetadata(hash2);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                    // The remaining kinds apply only to torrent alerts. A torrent with no
                    // registered task, or whose task has no handle, is removed from the session
                    // unless DbUtils2 reports it paused.
                    default:
                        if (!(a instanceof TorrentAlert)) {
                            return;
                        }
                        TorrentAlert<?> torrentAlert = (TorrentAlert<?>) a;
                        final Sha1Hash ih = torrentAlert.handle().infoHash();
                        th = find(ih);
                        task = torrentTasks.getTask(ih.toString());
                        if (task == null) {
                            if (th != null && !DbUtils2.isPaused(th.status())) {
                                remove(th);
                            }
                            return;
                        }
                        if (task.getHandle() == null && th != null) {
                            task.setHandle(th);
                        }
                        if (task.getHandle() == null) {
                            if (th != null && !DbUtils2.isPaused(th.status())) {
                                remove(th);
                            }
                            return;
                        }
                        switch (a.type()) {
                            // State changes and resumes both mark the task as running and report
                            // checking done.
                            case STATE_CHANGED:
                            case TORRENT_RESUMED:
                                task.setPaused(false);
                                if (listener != null) {
                                    listener.notifyCheckingDone(task);
                                }
                                break;
                            // A pause while finishing restarts the record through startDownload. A
                            // clean pause (no error, or task already released) drops a restartable
                            // task without metadata, or otherwise marks it paused. A pause with an
                            // error restarts unremovable finished torrents; otherwise the error is
                            // recorded as state 111, with reason 130 when there is a message and 0
                            // when there is none.
                            case TORRENT_PAUSED:
                                if (!task.isFinishing()) {
                                    if (task.isReleased() || task.getHandle().status(true).errorCode().value() == 0) {
                                        if (!task.getHandle().status().hasMetadata()) {
                                            if (task.getInfo().isRestartable()) {
                                                if (listener != null) {
                                                    listener.notifyRemoved(task, false);
                                                }
                                                torrentTasks.removeTask(task.getInfoHash());
                                                torrentTasks.removeTask(task.getTaskId());
                                            }
                                        } else {
                                            task.setPaused(true);
                                        }
                                    } else {
                                        if (task.getHandle().status().isFinished()) {
                                            if (!task.isRemovable(null, null)) {
                                                torrentTasks.removeTask(task.getInfoHash());
                                                torrentTasks.removeTask(task.getTaskId());
                                                remove(task.getHandle());
                                                SystemClock.sleep(2000);
                                                DbUtils2.deleteFiles(task.getInfo().getTorrent().getResumePath());
                                                startDownload(task.getInfo());
                                                return;
                                            }
                                        }
                                        String msg = task.getHandle().status().errorCode().message();
                                        // A "success" message is treated as no message, so the
                                        // reason falls back to 0.
                                        if (msg.equalsIgnoreCase("success")) {
                                            msg = "";
                                        }
                                        task.markError(true);
                                        task.getInfo().setStateCode(111).setReason(!DbUtils2.isEmpty(msg) ? 130 : 0).setErrorMessage(msg).save();
                                    }
                                } else {
                                    startDownload(task.getInfo());
                                }
                                break;
                            // Final cleanup once the torrent has left the session. Old files are
                            // handled according to the task's delete flag, the record is removed
                            // from the task manager, and the task is released. The listener is
                            // then told, and both registry keys are dropped.
                            case TORRENT_REMOVED:
                                task.setPaused(true);
                                try {
                                    DbUtils2.deleteOldDownload(context, task.getInfo(), task.isDeleteFiles());
                                } catch (Throwable e) {
                                }
                                try {
                                    DownloadTaskManager.getInstance().removeDownload(task.getInfo().getId());
                                } catch (Exception e) {
                                }
                                task.release();
                                try {
                                    if (listener != null) {
                                        listener.notifyFinished(task);
                                    }
                                } catch (Throwable e) {
                                }
                                torrentTasks.removeTask(task.getInfoHash());
                                torrentTasks.removeTask(task.getTaskId());
                                break;
                            // Seeding continues after finish only when the preference allows it,
                            // for tasks not yet completed and not already seeding. Such tasks are
                            // flagged for later removal and reported as queued.
                            case TORRENT_FINISHED:
                                task.setPaused(true);
                                task.setFinished(true);
                                if (!task.isCompleted() && !task.isSeeding() && DbUtils2.getSettings(context).isSeedAfterFinish()) {
                                    task.setPendingRemoval(true);
                                    if (listener != null) {
                                        listener.notifyQueued(task);
                                    }
                                }
                                break;
                            // Any newly finished piece clears the finished mark until
                            // TORRENT_FINISHED sets it again.
                            case PIECE_FINISHED:
                                task.setFinished(false);
                                break;
                            // Resume data has been written, so the pendingResumes entry from
                            // cancelDownload is cleared. A finished, removable task with seeding
                            // off is completed: removed from the session, its files moved after a
                            // 2-second pause, released and reported. Otherwise a detached
                            // restartable task, such as one cancelled while the save was pending,
                            // is reported removed and dropped.
                            case SAVE_RESUME_DATA:
                                task.onSaveResumeData((SaveResumeDataAlert) a);
                                pendingResumes.remove(task.getInfoHash());
                                if (!DbUtils2.getSettings(context).isSeedAfterFinish() && task.isRemovable(null, null)
                                        && task.getHandle().status(true).isFinished()) {
                                    task.setPaused(true);
                                    torrentTasks.removeTask(task.getInfoHash());
                                    torrentTasks.removeTask(task.getTaskId());
                                    remove(task.getHandle());
                                    SystemClock.sleep(2000);
                                    moveFilesOnFinish(task);
                                    task.release();
                                    if (listener != null) {
                                        listener.notifyCompletedTask(task, task.isSeeding());
                                    }
                                } else if (task.isDetached() && task.getInfo().isRestartable()) {
                                    if (listener != null) {
                                        listener.notifyRemoved(task, false);
                                    }
                                    torrentTasks.removeTask(task.getInfoHash());
                                    torrentTasks.removeTask(task.getTaskId());
                                }
                                break;
                            case STATS:
                                if (listener != null) {
                                    listener.notifyStats(task);
                                }
                                break;
                        }
                        break;
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Turns a record's URL into a session torrent in the background. The URL may be a local
     * .torrent file, a magnet link (metadata fetched in a separate TorrentSession, falling back to
     * parsing the link), or an HTTP download of a .torrent. loadTorrent sets the fields below and
     * onPostExecute acts on them.
     */
    public class TorrentLoadTask extends BackgroundTask<Void> {

        public TorrentTask task;
        /**
         * Set when another record with the same hash and state code 140 or 141 was found and
         * copied in.
         */
        public boolean handled = false;
        /**
         * Set once addTorrent or add_torrent has been called; the ADD_TORRENT alert then takes
         * over.
         */
        public boolean torrentAdded = false;
        /**
         * State code given to the record when nothing was added: 138 by default, 142 when a local
         * file fails to parse, or the duplicate's 140 or 141.
         */
        public int state = 138;

        public TorrentLoadTask(TorrentTask task) {
            this.task = task;
        }

        @Override
        public Void doInBackground() {
            return loadTorrent();
        }

        public final Void loadTorrent() {
            try {
                // Old resume data is deleted first, so addTorrent below does not pick up earlier
                // progress.
                DbUtils2.deleteFiles(task.getInfo().getTorrent().getResumePath());
                StorageFile sourceFile = new StorageFile(task.getInfo().getUrl());
                if (sourceFile.exists() && sourceFile.isFile()) {
                    TorrentInfo info = null;
                    try {
                        info = new TorrentInfo(new File(task.getInfo().getUrl()));
                    } catch (Throwable ignored) {
                        // An unparsable local file keeps state 142, and its name becomes the
                        // record's file name if none is set.
                        state = 142;
                        if (DbUtils2.isEmpty(task.getInfo().getFileName())) {
                            task.getInfo().setFileName(sourceFile.getName());
                        }
                    }
                    if (info != null && info.isValid()) {
                        task.setInfoHash(info.infoHash().toString());
                        // Another record with this hash in state 140 or 141 takes precedence. Its
                        // fields are copied into this record, keeping this record's URL and size,
                        // and nothing is added.
                        DownloadInfo duplicate = DownloadTaskManager.getInstance().getDao().findByHash(info.infoHash().toString(), task.getTaskId());
                        if (duplicate != null && (duplicate.getStateCode() == 140
                                || duplicate.getStateCode() == 141)) {
                            state = duplicate.getStateCode();
                            String path = task.getInfo().getUrl();
                            long size = task.getInfo().getSize();
                            task.getInfo().copyFrom(duplicate, false);
                            task.getInfo().setUrl(path);
                            task.getInfo().setSize(size);
                            handled = true;
                            return null;
                        }
                        File dest = new File(task.getInfo().getTorrent().getFilePath());
                        // The file is copied to the record's .torrent path and parsed again from
                        // there, and the task moves from its task-id key to its hash key. If the
                        // copy fails, nothing is added and onPostExecute falls back to the default
                        // state.
                        if (sourceFile.copyTo(dest)) {
                            info = new TorrentInfo(dest);
                            torrentTasks.removeTask(task.getTaskId());
                            torrentTasks.put(task.getInfoHash(), task);
                            // On a disallowed network the record is set to 128, and startDownload
                            // sends it down the delayed-retry path.
                            if (task.getInfo().isWaitingForWifi() && !DbUtils2.isNetworkAllowed(context)) {
                                task.getInfo().setStateCode(128);
                                startDownload(task.getInfo());
                            } else {
                                TorrentHandle handle = find(info.infoHash());
                                if (handle == null) {
                                    task.setDetached(false);
                                    addTorrent(info, new File(task.getInfo().getSaveDir()),
                                            new StorageFile(task.getInfo().getTorrent().getResumePath()),
                                            task.getInfo().getTorrent().isResumed(), null, null);
                                    torrentAdded = true;
                                } else {
                                    task.setHandle(handle);
                                }
                            }
                        }
                    }
                } else {
                    // Not a local file: a magnet scheme in any case selects the magnet path, and
                    // anything else is fetched over HTTP.
                    boolean magnet = false;
                    try {
                        Uri magnetUri = Uri.parse(task.getInfo().getUrl());
                        if (magnetUri != null && magnetUri.getScheme() != null && magnetUri.getScheme().equalsIgnoreCase("magnet")) {
                            magnet = true;
                        }
                    } catch (Exception e) {
                    }
                    if (magnet) {
                        try {
                            // Stop checks before and after the fetch let a cancel end the load
                            // without adding anything.
                            if (task.getInfo().isStopped()) {
                                return null;
                            }
                            // Spaces fetches apart: if the previous one ended less than 5 seconds
                            // ago, the thread sleeps a full 5 seconds, even if the last fetch
                            // ended only 4 seconds ago.
                            if (lastRequestTime.get() > 0) {
                                if (System.currentTimeMillis() - lastRequestTime.get() < 5000) {
                                    SystemClock.sleep(5000);
                                }
                            }
                            // A separate TorrentSession fetches the metadata and is given up to
                            // 5000 ms to start. 10 * 1024 * 1024 = 10,485,760 is passed as the
                            // last fetch argument.
                            TorrentSession session = new TorrentSession(context);
                            try {
                                session.startAndWait(5000);
                                byte[] data = session.fetchMagnetMetadata(task.getInfo().getUrl(), 45, true, 10 * 1024 * 1024);
                                session.stop();
                                if (task.getInfo().isStopped()) {
                                    return null;
                                }
                                // Valid metadata is saved as the record's .torrent before the
                                // duplicate check, and the listener is told the hash.
                                if (data != null) {
                                    TorrentInfo info = new TorrentInfo(data);
                                    if (info.isValid()) {
                                        StorageFile dest = new StorageFile(task.getInfo().getTorrent().getFilePath());
                                        dest.saveBytes(data);
                                        task.setInfoHash(info.infoHash().toString());
                                        if (listener != null) {
                                            listener.notifyMetadata(task.getInfoHash());
                                        }
                                        DownloadInfo duplicate = DownloadTaskManager.getInstance().getDao().findByHash(info.infoHash().toString(), task.getTaskId());
                                        if (duplicate != null && (duplicate.getStateCode() == 140
                                                || duplicate.getStateCode() == 141)) {
                                            state = duplicate.getStateCode();
                                            String path = task.getInfo().getUrl();
                                            long size = task.getInfo().getSize();
                                            task.getInfo().copyFrom(duplicate, false);
                                            task.getInfo().setUrl(path);
                                            task.getInfo().setSize(size);
                                            handled = true;
                                            return null;
                                        }
                                        // The task moves from its task-id key to its hash key, as
                                        // in the local-file path.
                                        torrentTasks.removeTask(task.getTaskId());
                                        torrentTasks.put(task.getInfoHash(), task);
                                        if (task.getInfo().isWaitingForWifi() && !DbUtils2.isNetworkAllowed(context)) {
                                            task.getInfo().setStateCode(128);
                                            startDownload(task.getInfo());
                                        } else {
                                            TorrentHandle handle = find(info.infoHash());
                                            if (handle != null) {
                                                task.setHandle(handle);
                                            } else {
                                                task.setDetached(false);
                                                addTorrent(info, new File(task.getInfo().getSaveDir()),
                                                        new StorageFile(task.getInfo().getTorrent().getResumePath()),
                                                        task.getInfo().getTorrent().isResumed(), null, null);
                                                torrentAdded = true;
                                            }
                                        }
                                        return null;
                                    }
                                }
                            } finally {
                                session.stop();
                                // The timestamp is taken when the fetch ends, whether it succeeded
                                // or not, for the spacing check above.
                                lastRequestTime.set(System.currentTimeMillis());
                            }
                        } catch (Throwable e) {
                            // a failed metadata fetch falls back to parsing the magnet link
                        }
                        if (task.getInfo().isStopped()) {
                            return null;
                        }
                        // Without metadata the magnet link is parsed into add parameters. An
                        // unparsable link ends the load with the default state.
                        error_code ec = new error_code();
                        add_torrent_params p = add_torrent_params.parse_magnet_uri(task.getInfo().getUrl(), ec);
                        if (ec.value() != 0) {
                            return null;
                        }
                        sha1_hash ih = p.getInfo_hash();
                        task.setInfoHash(ih.to_hex());
                        DownloadInfo duplicate = DownloadTaskManager.getInstance().getDao().findByHash(ih.to_hex(), task.getTaskId());
                        if (duplicate != null && (duplicate.getStateCode() == 140
                                || duplicate.getStateCode() == 141)) {
                            state = duplicate.getStateCode();
                            String path = task.getInfo().getUrl();
                            long size = task.getInfo().getSize();
                            task.getInfo().copyFrom(duplicate, false);
                            task.getInfo().setUrl(path);
                            task.getInfo().setSize(size);
                            handled = true;
                            return null;
                        }
                        torrentTasks.removeTask(task.getTaskId());
                        torrentTasks.put(task.getInfoHash(), task);
                        if (task.getInfo().isWaitingForWifi() && !DbUtils2.isNetworkAllowed(context)) {
                            task.getInfo().setStateCode(128);
                            startDownload(task.getInfo());
                        } else {
                            torrent_handle th = swig().find_torrent(ih);
                            if (th == null || !th.is_valid()) {
                                // The torrent is added with only the magnet's data and named after
                                // the URL. Its metadata is reported later by a METADATA_RECEIVED
                                // alert, which writes the .torrent.
                                p.setName(task.getInfo().getUrl());
                                p.setSave_path(task.getInfo().getSaveDir());
                                final torrent_flags_t autoManaged = TorrentFlags.AUTO_MANAGED;
                                torrent_flags_t flags = p.getFlags();
                                flags = flags.and_(autoManaged.inv());
                                if (DbUtils2.getSettings(context).isPexEnabled()) {
                                    flags = flags.and_(TorrentFlags.DISABLE_PEX.inv());
                                } else {
                                    flags = flags.or_(TorrentFlags.DISABLE_PEX);
                                }
                                p.setFlags(flags);
                                ec.clear();
                                swig().add_torrent(p, ec);
                                torrentAdded = true;
                            } else {
                                task.setHandle(new TorrentHandle(th));
                            }
                        }
                    } else {
                        // HTTP path: a referer and any saved server account's cookie and
                        // credentials are used, with a range of bytes=0- and the configured retry
                        // count. A failed connection ends the load with the default state.
                        String referer = "";
                        try {
                            referer = DbUtils2.resolveReferer(task.getInfo().getUrl());
                        } catch (Throwable e) {
                        }
                        ServerAccount serverAccount = null;
                        String cookie = "";
                        HttpResponse2 response = null;
                        StringBuilder redirectUri;
                        try {
                            try {
                                serverAccount = DbUtils2.getServerAccount(task.getInfo().getUrl());
                                if (serverAccount != null) {
                                    try {
                                        cookie = serverAccount.getCookie();
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }
                            String agent = DbUtils2.getUserAgent(context);
                            int retries = DbUtils2.getSettings(context).getRetryCount();
                            String url = task.getInfo().getUrl();
                            redirectUri = new StringBuilder();
                            response = DbUtils2.openConnection(null, redirectUri, task.getInfo().getUrl(),
                                    task.getInfo().isUseProxy(), cookie, null,
                                    serverAccount != null ? serverAccount.getUsername() : null,
                                    serverAccount != null ? serverAccount.getPassword() : null,
                                    agent, null, referer, retries, "bytes=0-", DbUtils2.DEFAULT_HEADERS,
                                    false, new AtomicBoolean(false), null, null);
                        } catch (Throwable e) {
                            return null;
                        }
                        try {
                            // A redirect replaces the record's URL, so later loads go straight to
                            // the final address.
                            if (redirectUri.length() > 0) {
                                task.getInfo().setUrl(redirectUri.toString());
                            }
                            String contentType = DbUtils2.readContentType(
                                    DbUtils2.buildLogPath(redirectUri, response.getHost(), response.getPort()),
                                    response, DbUtils2.isPartial(response, response.getStatusCode() == 206));
                            String contentDisp = DbUtils2.getDisposition(DbUtils2.buildLogPath(redirectUri, response.getHost(), response.getPort()),
                                    response.getHeader("Content-Disposition"), contentType, null);
                            // The body is treated as a .torrent only on status 200 or 206, and
                            // only when the disposition name ends in .torrent or the content type
                            // is application/x-bittorrent. Anything else adds nothing.
                            if ((response.getStatusCode() == 200 || response.getStatusCode() == 206)
                                    && ((!DbUtils2.isEmpty(contentDisp) && contentDisp.toLowerCase().endsWith(".torrent"))
                                    || (!DbUtils2.isEmpty(contentType) && contentType.equalsIgnoreCase("application/x-bittorrent")))) {
                                // The body is written to a temp file in the cache dir, which the
                                // finally block deletes.
                                StorageFile tempFile = new StorageFile(File.createTempFile("torrent", null, context.getCacheDir()));
                                InputStream in = null;
                                OutputStream out = null;
                                try {
                                    in = response.getBody().getStream();
                                    out = tempFile.openOutputStream();
                                    byte[] buffer = new byte[16384];
                                    int len;
                                    while ((len = in.read(buffer)) != -1) {
                                        out.write(buffer, 0, len);
                                    }
                                    // Streams are closed before parsing so the whole file is on
                                    // disk. Closing them again in finally does no further work.
                                    DbUtils2.closeQuietly(in);
                                    DbUtils2.closeQuietly(out);
                                    TorrentInfo info = new TorrentInfo(tempFile.getFile());
                                    if (info.isValid()) {
                                        task.setInfoHash(info.infoHash().toString());
                                        DownloadInfo duplicate = DownloadTaskManager.getInstance().getDao().findByHash(info.infoHash().toString(), task.getTaskId());
                                        if (duplicate != null && (duplicate.getStateCode() == 140
                                                || duplicate.getStateCode() == 141)) {
                                            state = duplicate.getStateCode();
                                            String path = task.getInfo().getUrl();
                                            long size = task.getInfo().getSize();
                                            task.getInfo().copyFrom(duplicate, false);
                                            task.getInfo().setUrl(path);
                                            task.getInfo().setSize(size);
                                            handled = true;
                                            return null;
                                        }
                                        File dest = new File(task.getInfo().getTorrent().getFilePath());
                                        // Same copy, re-key and add steps as the local-file path.
                                        if (tempFile.copyTo(dest)) {
                                            info = new TorrentInfo(dest);
                                            torrentTasks.removeTask(task.getTaskId());
                                            torrentTasks.put(task.getInfoHash(), task);
                                            if (task.getInfo().isWaitingForWifi() && !DbUtils2.isNetworkAllowed(context)) {
                                                task.getInfo().setStateCode(128);
                                                startDownload(task.getInfo());
                                            } else {
                                                TorrentHandle handle = find(info.infoHash());
                                                if (handle != null) {
                                                    task.setHandle(handle);
                                                } else {
                                                    task.setDetached(false);
                                                    addTorrent(info, new File(task.getInfo().getSaveDir()),
                                                            new StorageFile(task.getInfo().getTorrent().getResumePath()),
                                                            task.getInfo().getTorrent().isResumed(), null, null);
                                                    torrentAdded = true;
                                                }
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    try {
                                        if (!DbUtils2.isEmpty(task.getInfo().getTorrent().getFilePath())) {
                                            new StorageFile(task.getInfo().getTorrent().getFilePath()).deleteFile();
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                } finally {
                                    try {
                                        tempFile.deleteFile();
                                    } catch (Exception e) {
                                    }
                                    DbUtils2.closeQuietly(in);
                                    DbUtils2.closeQuietly(out);
                                }
                            }
                        } finally {
                            DbUtils2.closeQuietly(response);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Loading is cleared in finally, including on early returns.
                task.setLoading(false);
            }
            return null;
        }

        /**
         * Runs after loadTorrent. The task-id key is always dropped, leaving at most the hash key.
         * Nothing more happens when the record was stopped or a torrent was added, and state code
         * 128 only refreshes the listener.
         */
        @Override
        public void onPostExecute(Void aVoid) {
            task.setLoading(false);
            torrentTasks.removeTask(task.getTaskId());
            if (task.getInfo().isStopped()) {
                return;
            }
            if (torrentAdded) {
                return;
            }
            if (task.getInfo().getStateCode() == 128) {
                if (listener != null) {
                    listener.notifyProgressUpdated(task, true);
                }
            } else {
                // A task that was not a duplicate but ended with a valid handle is reattached and
                // marked as an error.
                if (!handled && task.getHandle() != null && task.getHandle().isValid()) {
                    task.setDetached(false);
                    task.markError(true);
                    return;
                }
                // Otherwise the record takes the load's state. 138 sends it back to startDownload;
                // any other code drops the task under its hash and reports it.
                task.getInfo().setStateCode(state);
                if (state == 138) {
                    if (listener != null) {
                        listener.notifyProgressUpdated(task, true);
                    }
                    startDownload(task.getInfo());
                } else {
                    if (listener != null) {
                        listener.notifyProgressUpdated(task, false);
                    }
                    torrentTasks.removeTask(task.getInfoHash());
                }
            }
        }
    }

    /**
     * Holds the shared engine. The JVM creates it on first access to INSTANCE, and class
     * initialization makes that creation thread-safe.
     */
    public static class InstanceHolder {
        public static final TorrentEngine INSTANCE = new TorrentEngine();
    }
}
