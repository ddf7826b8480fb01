// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.torrent_handle of the renamed
// jlibtorrent binding: a reference to one torrent of a session. It stays usable for its info hash
// and name after removal; is_valid() tells whether the torrent is still in the session.
package com.obmerix.jlibtorrent.swig;

import java.io.File;

public class torrent_handle {
    final session_torrent torrent;

    torrent_handle(session_torrent torrent) {
        this.torrent = torrent;
    }

    public boolean is_valid() {
        return torrent != null && torrent.ses.contains(torrent);
    }

    public sha1_hash info_hash() {
        return torrent.infoHash;
    }

    public torrent_info torrent_file_ptr() {
        return torrent.ti;
    }

    public torrent_info torrent_file() {
        return torrent.ti;
    }

    public torrent_status status() {
        return torrent.status();
    }

    public torrent_status status(long flags) {
        // The flags argument is ignored and the full status is always returned, while libtorrent's
        // status(flags) uses the flags to choose which optional fields to fill in.
        return torrent.status();
    }

    public String name() {
        return torrent.name();
    }

    public String save_path() {
        return torrent.savePath;
    }

    public void pause() {
        // Here the flags change and the alert is posted within this call, as they are in resume().
        // libtorrent's pause() and resume() only queue the request for the session's network
        // thread, so there the change and its alert come later.
        if (!is_valid() || torrent.paused()) return;
        torrent.flags = torrent.flags.or_(torrent_flags_t.paused);
        torrent.ses.post(new torrent_alert(alert.torrent_paused, this, torrent.name() + " paused"));
    }

    public void resume() {
        if (!is_valid() || !torrent.paused()) return;
        torrent.flags = torrent.flags.and_(torrent_flags_t.paused.inv());
        torrent.lastTick = System.currentTimeMillis();
        torrent.ses.post(new torrent_alert(alert.torrent_resumed, this, torrent.name() + " resumed"));
        if (torrent.ti != null && torrent.state == torrent_status.state_t.checking_resume_data) torrent.ses.check(torrent, null);
        torrent.ses.onActive(torrent);
    }

    public torrent_flags_t flags() {
        return torrent.flags;
    }

    /** Sets the bits of flags that mask selects, as torrent_handle::set_flags(flags, mask). */
    public void set_flags(torrent_flags_t flags, torrent_flags_t mask) {
        torrent_flags_t wanted = torrent.flags.and_(mask.inv()).or_(flags.and_(mask));
        boolean wasPaused = torrent.paused();
        // the paused bit goes through pause()/resume(), which post their alerts
        torrent.flags = wasPaused ? wanted.or_(torrent_flags_t.paused) : wanted.and_(torrent_flags_t.paused.inv());
        if (wanted.has(torrent_flags_t.paused) != wasPaused) {
            if (wasPaused) resume();
            else pause();
        }
    }

    public void set_flags(torrent_flags_t flags) {
        set_flags(flags, flags);
    }

    public void unset_flags(torrent_flags_t flags) {
        set_flags(new torrent_flags_t(), flags);
    }

    public void prioritize_files2(int_vector priorities) {
        byte[] p = torrent.filePriorities.clone();
        for (int i = 0; i < priorities.size() && i < p.length; i++) {
            p[i] = (byte) Math.max(0, Math.min(7, priorities.get(i)));
        }
        torrent.filePriorities = p;
        if (torrent.ti != null) torrent.updateState();
    }

    public int_vector get_file_priorities2() {
        int_vector v = new int_vector();
        for (byte b : torrent.filePriorities) v.push_back((int) b);
        return v;
    }

    public int file_priority2(int index) {
        return torrent.filePriorities[index];
    }

    public void file_priority2(int index, int priority) {
        byte[] p = torrent.filePriorities.clone();
        p[index] = (byte) Math.max(0, Math.min(7, priority));
        torrent.filePriorities = p;
        if (torrent.ti != null) torrent.updateState();
    }

    public long[] file_progress() {
        return torrent.fileProgress();
    }

    public announce_entry_vector trackers() {
        announce_entry_vector v = new announce_entry_vector();
        synchronized (torrent.trackers) {
            for (int i = 0; i < torrent.trackers.size(); i++) v.push_back(torrent.trackers.get(i));
        }
        return v;
    }

    public void replace_trackers(announce_entry_vector trackers) {
        synchronized (torrent.trackers) {
            torrent.trackers.clear();
            for (int i = 0; i < trackers.size(); i++) {
                announce_entry ae = trackers.get(i);
                if (ae.getEndpoints().isEmpty()) ae.getEndpoints().push_back(new announce_endpoint());
                torrent.trackers.push_back(ae);
            }
        }
    }

    public void add_tracker(announce_entry ae) {
        synchronized (torrent.trackers) {
            torrent.addTracker(ae.url(), ae.getTier());
        }
    }

    /** No peer is ever connected here, so the list stays empty. */
    public void get_peer_info(peer_info_vector v) {
        v.clear();
        for (int i = 0; i < torrent.peers.size(); i++) {
            // known peer endpoints (from a magnet's x.pe) are never connected; nothing to list
        }
    }

    /** Every tracker is announced to; none can be reached from here, so each announce fails. */
    public void force_reannounce() {
        synchronized (torrent.trackers) {
            for (int i = 0; i < torrent.trackers.size(); i++) {
                announce_endpoint_vector eps = torrent.trackers.get(i).getEndpoints();
                for (int j = 0; j < eps.size(); j++) {
                    eps.get(j).fails++;
                    eps.get(j).message = "tracker not reachable";
                }
                torrent.ses.post(new torrent_alert(alert.tracker_error, this, torrent.trackers.get(i).url() + " not reachable"));
            }
        }
    }

    public void force_recheck() {
        if (!is_valid() || torrent.ti == null) return;
        torrent.ses.check(torrent, null);
    }

    public void save_resume_data() {
        if (!is_valid()) return;
        torrent_alert a = new torrent_alert(alert.save_resume_data, this, torrent.name() + " resume data generated");
        a.params = torrent.toParams();
        torrent.ses.post(a);
    }

    public void set_upload_limit(int limit) {
        torrent.uploadLimit = Math.max(0, limit);
    }

    public int upload_limit() {
        return torrent.uploadLimit;
    }

    public void set_download_limit(int limit) {
        torrent.downloadLimit = Math.max(0, limit);
    }

    public int download_limit() {
        return torrent.downloadLimit;
    }

    public void queue_position_set(int pos) {
        torrent.queuePosition = pos;
    }

    public int queue_position() {
        return torrent.queuePosition;
    }

    public void move_storage(String path) {
        // Files are renamed at once, a failed rename is dropped without notice, and no alert is
        // posted. libtorrent moves storage asynchronously and reports the outcome with
        // storage_moved_alert or storage_moved_failed_alert.
        torrent_info t = torrent.ti;
        if (t != null) {
            for (int i = 0; i < t.num_files(); i++) {
                File from = new File(torrent.savePath, t.file_path(i));
                File to = new File(path, t.file_path(i));
                if (from.exists()) {
                    to.getParentFile().mkdirs();
                    from.renameTo(to);
                }
            }
        }
        torrent.savePath = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof torrent_handle && ((torrent_handle) o).torrent == torrent;
    }

    @Override
    public int hashCode() {
        return torrent == null ? 0 : torrent.infoHash.hashCode();
    }
}
