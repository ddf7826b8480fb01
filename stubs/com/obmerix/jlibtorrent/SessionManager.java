// Stand-in for com.obmerix.jlibtorrent.SessionManager of the renamed jlibtorrent binding: starts
// and stops the session, and runs the alerts loop that hands each alert to the listeners whose
// types() include it. A tick (the tick_interval setting, 1 s by default) also posts stats alerts.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.alerts.Alert;
import com.obmerix.jlibtorrent.alerts.AlertType;
import com.obmerix.jlibtorrent.alerts.MetadataReceivedAlert;
import com.obmerix.jlibtorrent.alerts.SaveResumeDataAlert;
import com.obmerix.jlibtorrent.alerts.TorrentAlert;
import com.obmerix.jlibtorrent.swig.alert;
import com.obmerix.jlibtorrent.swig.remove_flags_t;
import com.obmerix.jlibtorrent.swig.session;
import com.obmerix.jlibtorrent.swig.session_params;
import com.obmerix.jlibtorrent.swig.settings_pack;
import com.obmerix.jlibtorrent.swig.torrent_alert;
import com.obmerix.jlibtorrent.swig.torrent_handle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SessionManager {
    private final CopyOnWriteArrayList<AlertListener> listeners = new CopyOnWriteArrayList<>();
    private final ReentrantLock sync = new ReentrantLock();
    private volatile session session;
    private Thread alertsLoop;

    public SessionManager() {
    }

    public session swig() {
        return session;
    }

    public void addListener(AlertListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AlertListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        start(new SessionParams());
    }

    public void start(SessionParams params) {
        sync.lock();
        try {
            if (session != null) return;
            onBeforeStart();
            session s = new session(params.swig());
            session = s;
            alertsLoop = new Thread(() -> alertsLoop(s), "SessionManager-alertsLoop");
            alertsLoop.setDaemon(true);
            alertsLoop.start();
            onAfterStart();
        } finally {
            sync.unlock();
        }
    }

    public void stop() {
        sync.lock();
        try {
            session s = session;
            if (s == null) return;
            onBeforeStop();
            session = null;
            s.abort();
            Thread loop = alertsLoop;
            alertsLoop = null;
            if (loop != null) loop.interrupt();
            onAfterStop();
        } finally {
            sync.unlock();
        }
    }

    public void restart() {
        sync.lock();
        try {
            stop();
            start();
        } finally {
            sync.unlock();
        }
    }

    public boolean isRunning() {
        return session != null;
    }

    public boolean isPaused() {
        session s = session;
        return s != null && s.is_paused();
    }

    public void pause() {
        session s = session;
        if (s != null) s.pause();
    }

    public void resume() {
        session s = session;
        if (s != null) s.resume();
    }

    public SettingsPack settings() {
        session s = session;
        return s != null ? new SettingsPack(s.get_settings()) : null;
    }

    public void applySettings(SettingsPack sp) {
        session s = session;
        if (s == null || sp == null) return;
        s.apply_settings(sp.swig());
        onApplySettings(sp);
    }

    /**
     * Only the DHT node count is carried here, and it is 0 before start. The library's
     * SessionStats also holds rates and transfer totals.
     */
    public SessionStats stats() {
        session s = session;
        return new SessionStats(s != null ? s.dht_nodes() : 0);
    }

    /** The bencoded session state (its settings), or null before start. */
    public byte[] saveState() {
        session s = session;
        return s != null ? s.save_state().encode() : null;
    }

    /** null when the torrent is not in the session. */
    public TorrentHandle find(Sha1Hash infoHash) {
        session s = session;
        if (s == null) return null;
        torrent_handle th = s.find_torrent(infoHash.swig());
        return th != null && th.is_valid() ? new TorrentHandle(th) : null;
    }

    public void remove(TorrentHandle th) {
        session s = session;
        if (s != null && th != null) s.remove_torrent(th.swig());
    }

    public void remove(TorrentHandle th, remove_flags_t options) {
        session s = session;
        if (s != null && th != null) s.remove_torrent(th.swig(), options);
    }

    protected void onBeforeStart() {
    }

    protected void onAfterStart() {
    }

    protected void onBeforeStop() {
    }

    protected void onAfterStop() {
    }

    protected void onApplySettings(SettingsPack sp) {
    }

    private void alertsLoop(session s) {
        long lastTick = System.currentTimeMillis();
        while (session == s && !Thread.currentThread().isInterrupted()) {
            int tick = s.get_settings().has_val(settings_pack.int_types.tick_interval.swigValue())
                    ? Math.max(100, s.get_settings().get_int(settings_pack.int_types.tick_interval.swigValue())) : 1000;
            List<alert> alerts = s.pop_alerts(Math.min(tick, 500));
            for (alert a : alerts) {
                if (session != s) return;
                dispatch(a);
            }
            long now = System.currentTimeMillis();
            if (now - lastTick >= tick) {
                lastTick = now;
                s.post_torrent_updates();
            }
        }
    }

    private void dispatch(alert a) {
        Alert<?> wrapped = wrap(a);
        for (AlertListener l : listeners) {
            int[] types = l.types();
            boolean wanted = types == null;
            if (types != null) {
                for (int t : types) {
                    if (t == a.type()) {
                        wanted = true;
                        break;
                    }
                }
            }
            if (!wanted) continue;
            try {
                l.alert(wrapped);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only save-resume-data and metadata-received alerts get their own class in this stub, and
     * every other type becomes a plain TorrentAlert, whereas the library builds a specific alert
     * class for each alert type.
     */
    private static Alert<?> wrap(alert a) {
        torrent_alert ta = (torrent_alert) a;
        switch (AlertType.fromSwig(a.type())) {
            case SAVE_RESUME_DATA:
                return new SaveResumeDataAlert(ta);
            case METADATA_RECEIVED:
                return new MetadataReceivedAlert(ta);
            default:
                return new TorrentAlert<>(ta);
        }
    }
}
