// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.session of the renamed jlibtorrent
// binding: holds torrents by info hash, keeps their state and reports alerts. It reaches no peer,
// tracker or DHT node: a torrent without metadata gets a metadata_failed alert at once, and
// pieces are complete only when the files on disk hash right.
package com.obmerix.jlibtorrent.swig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class session {
    public static final remove_flags_t delete_files = new remove_flags_t(1);

    private final LinkedHashMap<sha1_hash, session_torrent> torrents = new LinkedHashMap<>();
    private final LinkedBlockingQueue<alert> alerts = new LinkedBlockingQueue<>();
    private final ExecutorService disk = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "libtorrent-disk");
        t.setDaemon(true);
        return t;
    });
    private final settings_pack settings;
    private volatile ip_filter ipFilter = new ip_filter();
    private volatile boolean paused;
    private volatile boolean aborted;

    public session(session_params params) {
        settings = new settings_pack(params.settings);
    }

    public boolean is_valid() {
        return !aborted;
    }

    void post(alert a) {
        if (aborted) return;
        int max = settings.has_val(settings_pack.int_types.alert_queue_size.swigValue())
                ? settings.get_int(settings_pack.int_types.alert_queue_size.swigValue()) : 1000;
        // a full queue drops new alerts, as libtorrent does
        if (alerts.size() < max) alerts.add(a);
    }

    /** Waits up to max_wait for alerts and takes all pending ones. */
    public List<alert> pop_alerts(long maxWaitMillis) {
        List<alert> out = new ArrayList<>();
        try {
            alert first = alerts.poll(maxWaitMillis, TimeUnit.MILLISECONDS);
            if (first != null) {
                out.add(first);
                alerts.drainTo(out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out;
    }

    /** One tick: time accounting and stats alerts for the running torrents. */
    public void post_torrent_updates() {
        long now = System.currentTimeMillis();
        for (session_torrent t : list()) {
            t.tick(now);
            if (!t.paused() && !paused) post(new torrent_alert(alert.stats, new torrent_handle(t), t.name() + " stats"));
        }
    }

    private synchronized List<session_torrent> list() {
        return new ArrayList<>(torrents.values());
    }

    synchronized boolean contains(session_torrent t) {
        return torrents.get(t.infoHash) == t;
    }

    public synchronized torrent_handle find_torrent(sha1_hash ih) {
        session_torrent t = torrents.get(ih);
        // libtorrent returns an invalid handle for an unknown hash
        return t != null ? new torrent_handle(t) : new torrent_handle(null);
    }

    public synchronized List<torrent_handle> get_torrents() {
        List<torrent_handle> out = new ArrayList<>();
        for (session_torrent t : torrents.values()) out.add(new torrent_handle(t));
        return out;
    }

    public torrent_handle add_torrent(add_torrent_params p, error_code ec) {
        ec.clear();
        if (aborted) {
            ec.assign(125, "session is closing");
            return new torrent_handle(null);
        }
        if ((p.ti == null || !p.ti.is_valid()) && (p.info_hash == null || p.info_hash.is_all_zeros())) {
            ec.assign(3, "missing torrent info and info-hash");
            return new torrent_handle(null);
        }
        session_torrent t;
        synchronized (this) {
            sha1_hash ih = p.ti != null ? p.ti.info_hash() : p.info_hash;
            session_torrent old = torrents.get(ih);
            if (old != null) {
                if (p.flags.has(torrent_flags_t.duplicate_is_error)) ec.assign(4, "torrent already exists in session");
                return new torrent_handle(old);
            }
            t = new session_torrent(this, p);
            t.queuePosition = torrents.size();
            torrents.put(ih, t);
        }
        torrent_handle h = new torrent_handle(t);
        post(new torrent_alert(alert.add_torrent, h, t.name() + " added"));
        // As libtorrent, the files of a torrent added paused are checked once it is resumed.
        if (t.ti != null && (!t.paused() || p.have_pieces != null)) {
            check(t, p.have_pieces);
        } else if (t.ti == null && !t.paused()) {
            onActive(t);
        }
        return h;
    }

    /** Checks a torrent's files on the disk thread, then reports torrent_checked. */
    void check(session_torrent t, boolean[] resumeHave) {
        disk.execute(() -> {
            if (!contains(t)) return;
            t.check(resumeHave);
            post(new torrent_alert(alert.torrent_checked, new torrent_handle(t), t.name() + " checked"));
        });
    }

    /** A running torrent without metadata asks the swarm for it; none can be reached here. */
    void onActive(session_torrent t) {
        if (t.ti == null) {
            torrent_alert a = new torrent_alert(alert.metadata_failed, new torrent_handle(t), t.name() + " metadata failed: no peers reachable");
            a.error = new error_code();
            a.error.assign(10060, "no peers reachable");
            post(a);
        }
    }

    public void remove_torrent(torrent_handle h) {
        remove_torrent(h, new remove_flags_t());
    }

    public void remove_torrent(torrent_handle h, remove_flags_t flags) {
        if (h == null || h.torrent == null) return;
        session_torrent t = h.torrent;
        synchronized (this) {
            if (torrents.get(t.infoHash) != t) return;
            torrents.remove(t.infoHash);
        }
        if (flags.and_(delete_files).nonZero() && t.ti != null && !t.disabledStorage) {
            disk.execute(() -> {
                posix_wrapper posix = libtorrent.posix();
                for (int i = 0; i < t.ti.num_files(); i++) {
                    posix.remove(new File(t.savePath, t.ti.file_path(i)).getPath());
                }
                if (t.ti.num_files() > 1 || t.ti.file_path(0).contains("/")) {
                    deleteEmptyDirs(new File(t.savePath, t.ti.name()));
                }
            });
        }
        post(new torrent_alert(alert.torrent_removed, h, t.name() + " removed"));
    }

    private static void deleteEmptyDirs(File dir) {
        File[] children = dir.listFiles();
        if (children != null) for (File c : children) if (c.isDirectory()) deleteEmptyDirs(c);
        dir.delete();
    }

    public void set_ip_filter(ip_filter f) {
        ipFilter = f != null ? f : new ip_filter();
    }

    public ip_filter get_ip_filter() {
        return ipFilter;
    }

    public settings_pack get_settings() {
        return new settings_pack(settings);
    }

    public void apply_settings(settings_pack sp) {
        settings.applyFrom(sp);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean is_paused() {
        return paused;
    }

    /** The session state, as libtorrent's write_session_params: the settings dictionary. */
    public entry save_state() {
        return libtorrent.write_session_params(new session_params(get_settings()));
    }

    /** No DHT node is reachable here. */
    public long dht_nodes() {
        return 0;
    }

    public void abort() {
        aborted = true;
        synchronized (this) {
            torrents.clear();
        }
        alerts.clear();
        disk.shutdown();
    }
}
