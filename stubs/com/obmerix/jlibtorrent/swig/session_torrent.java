// Part of the stand-in for the renamed jlibtorrent binding (no SWIG counterpart): the state the
// native session keeps for one torrent. There is no network here: no peer or tracker is reached,
// so data never arrives; which pieces are complete is found by hashing what is on disk.
package com.obmerix.jlibtorrent.swig;

import java.io.File;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Keeps the state of one torrent, built from add_torrent_params, and turns it back into
 * add_torrent_params through toParams. The owning session calls check on its disk thread, tick on
 * each update, and status for snapshots. check hashes each piece. It reads the piece's bytes from
 * the files under savePath, after a stat through libtorrent.posix(), and compares them with the
 * torrent's piece hashes. Matching piece data from resume takes the place of that hashing.
 * updateState derives the state from the have array: seeding when every piece is present, finished
 * when every piece touching a file with nonzero priority is present. It posts state_changed and
 * torrent_finished alerts to the session. A new have array replaces the old one whole rather than
 * being edited in place.
 */
final class session_torrent {
    final session ses;
    final sha1_hash infoHash;
    volatile torrent_info ti;
    volatile String name;
    volatile String savePath;
    volatile torrent_flags_t flags;
    final announce_entry_vector trackers = new announce_entry_vector();
    final tcp_endpoint_vector peers;
    volatile byte[] filePriorities = new byte[0];
    volatile boolean[] have = new boolean[0];
    volatile torrent_status.state_t state;
    final error_code error = new error_code();
    final boolean disabledStorage;
    long addedTime, completedTime, finishedTime;
    long activeMillis, seedingMillis, lastTick;
    long totalUploaded, totalDownloaded;
    volatile int uploadLimit, downloadLimit, queuePosition;
    volatile float checkProgress;
    volatile boolean finishedReported;

    session_torrent(session ses, add_torrent_params p) {
        this.ses = ses;
        this.ti = p.ti;
        this.infoHash = p.ti != null ? p.ti.info_hash() : p.info_hash;
        this.name = p.name != null && !p.name.isEmpty() ? p.name : (p.ti != null ? p.ti.name() : infoHash.to_hex());
        this.savePath = p.save_path;
        this.flags = p.flags;
        this.peers = p.peers;
        this.disabledStorage = p.disabled_storage;
        this.addedTime = p.added_time > 0 ? p.added_time : System.currentTimeMillis() / 1000;
        this.completedTime = p.completed_time;
        this.finishedTime = p.finished_time;
        this.activeMillis = p.active_time * 1000L;
        this.seedingMillis = p.seeding_time * 1000L;
        this.totalUploaded = p.total_uploaded;
        this.totalDownloaded = p.total_downloaded;
        if (p.ti != null) {
            announce_entry_vector tv = p.ti.trackers();
            for (int i = 0; i < tv.size(); i++) addTracker(tv.get(i).url(), tv.get(i).getTier());
        }
        for (int i = 0; i < p.trackers.size(); i++) {
            addTracker(p.trackers.get(i), i < p.tracker_tiers.size() ? p.tracker_tiers.get(i) : 0);
        }
        if (p.ti != null) {
            filePriorities = new byte[p.ti.num_files()];
            Arrays.fill(filePriorities, (byte) 4);
            for (int i = 0; i < p.file_priorities.length && i < filePriorities.length; i++) {
                filePriorities[i] = p.file_priorities[i];
            }
            have = new boolean[p.ti.num_pieces()];
            state = torrent_status.state_t.checking_resume_data;
        } else {
            state = torrent_status.state_t.downloading_metadata;
        }
        lastTick = System.currentTimeMillis();
    }

    void addTracker(String url, int tier) {
        for (int i = 0; i < trackers.size(); i++) if (trackers.get(i).url().equals(url)) return;
        announce_entry ae = new announce_entry(url);
        ae.setTier((short) tier);
        ae.getEndpoints().push_back(new announce_endpoint());
        trackers.push_back(ae);
    }

    boolean paused() {
        return flags.has(torrent_flags_t.paused);
    }

    String name() {
        return ti != null ? ti.name() : name;
    }

    /** Checks every piece against the files on disk. With resume data's piece map, it is trusted. */
    void check(boolean[] resumeHave) {
        torrent_info t = ti;
        if (t == null) return;
        boolean[] h = new boolean[t.num_pieces()];
        if (resumeHave != null && resumeHave.length == h.length) {
            h = resumeHave.clone();
        } else if (!disabledStorage) {
            state = torrent_status.state_t.checking_files;
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                for (int piece = 0; piece < h.length; piece++) {
                    checkProgress = piece / (float) h.length;
                    byte[] data = readPiece(t, piece);
                    h[piece] = data != null && Arrays.equals(sha1.digest(data), t.hash_for_piece(piece));
                }
            } catch (Exception ignored) {
            }
            checkProgress = 1f;
        }
        have = h;
        updateState();
    }

    private byte[] readPiece(torrent_info t, int piece) {
        long start = (long) piece * t.piece_length();
        int size = t.piece_size(piece);
        byte[] buf = new byte[size];
        int filled = 0;
        long fileStart = 0;
        for (int f = 0; f < t.num_files() && filled < size; f++) {
            long len = t.file_size(f);
            long fileEnd = fileStart + len;
            long from = start + filled;
            if (from < fileEnd && from >= fileStart) {
                int n = (int) Math.min(size - filled, fileEnd - from);
                File file = new File(savePath, t.file_path(f));
                posix_stat_t st = new posix_stat_t();
                if (libtorrent.posix().stat(file.getPath(), st) != 0 || (st.getMode() & 0040000) != 0 || st.getSize() < len) return null;
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(from - fileStart);
                    raf.readFully(buf, filled, n);
                } catch (Exception e) {
                    return null;
                }
                filled += n;
            }
            fileStart = fileEnd;
        }
        return filled == size ? buf : null;
    }

    /** Whether a piece overlaps a file whose priority is not 0 (IGNORE). */
    boolean wanted(int piece) {
        torrent_info t = ti;
        long start = (long) piece * t.piece_length();
        long end = start + t.piece_size(piece);
        long fileStart = 0;
        for (int f = 0; f < t.num_files(); f++) {
            long fileEnd = fileStart + t.file_size(f);
            if (fileEnd > start && fileStart < end && (f >= filePriorities.length || filePriorities[f] != 0)) return true;
            if (t.file_size(f) == 0 && fileStart >= start && fileStart < end && f < filePriorities.length && filePriorities[f] != 0) return true;
            fileStart = fileEnd;
        }
        return false;
    }

    boolean isFinished() {
        if (ti == null) return false;
        boolean[] h = have;
        for (int i = 0; i < h.length; i++) if (!h[i] && wanted(i)) return false;
        return true;
    }

    boolean isSeeding() {
        if (ti == null) return false;
        for (boolean b : have) if (!b) return false;
        return true;
    }

    void updateState() {
        if (ti == null) {
            state = torrent_status.state_t.downloading_metadata;
            return;
        }
        torrent_status.state_t old = state;
        state = isSeeding() ? torrent_status.state_t.seeding
                : isFinished() ? torrent_status.state_t.finished : torrent_status.state_t.downloading;
        if (old != state) ses.post(new torrent_alert(alert.state_changed, new torrent_handle(this), name() + " state changed to " + state));
        if (isFinished()) {
            long now = System.currentTimeMillis() / 1000;
            if (finishedTime == 0) finishedTime = now;
            if (completedTime == 0 && isSeeding()) completedTime = now;
            if (!finishedReported) {
                finishedReported = true;
                ses.post(new torrent_alert(alert.torrent_finished, new torrent_handle(this), name() + " torrent finished downloading"));
            }
        } else {
            finishedReported = false;
        }
    }

    /** Bytes of each file covered by complete pieces. */
    long[] fileProgress() {
        torrent_info t = ti;
        if (t == null) return new long[0];
        long[] out = new long[t.num_files()];
        boolean[] h = have;
        long fileStart = 0;
        for (int f = 0; f < out.length; f++) {
            long fileEnd = fileStart + t.file_size(f);
            if (fileEnd > fileStart) {
                int first = (int) (fileStart / t.piece_length());
                int last = (int) ((fileEnd - 1) / t.piece_length());
                for (int p = first; p <= last && p < h.length; p++) {
                    if (!h[p]) continue;
                    long ps = (long) p * t.piece_length(), pe = ps + t.piece_size(p);
                    out[f] += Math.min(pe, fileEnd) - Math.max(ps, fileStart);
                }
            }
            fileStart = fileEnd;
        }
        return out;
    }

    /** Time accounting, done on each session tick. */
    void tick(long now) {
        long dt = now - lastTick;
        lastTick = now;
        if (!paused() && dt > 0) {
            activeMillis += dt;
            if (isSeeding()) seedingMillis += dt;
        }
    }

    torrent_status status() {
        torrent_status s = new torrent_status();
        torrent_info t = ti;
        s.state = state;
        s.flags = flags;
        s.has_metadata = t != null;
        s.is_finished = isFinished();
        s.is_seeding = isSeeding();
        s.name = name();
        s.save_path = savePath;
        s.info_hash = infoHash;
        s.queue_position = queuePosition;
        s.all_time_upload = totalUploaded;
        s.all_time_download = totalDownloaded;
        s.active_duration = activeMillis;
        s.seeding_duration = seedingMillis;
        s.finished_duration = finishedTime > 0 ? Math.max(0, System.currentTimeMillis() - finishedTime * 1000) : 0;
        s.errc = error;
        if (t != null) {
            boolean[] h = have;
            for (int i = 0; i < h.length; i++) {
                long sz = t.piece_size(i);
                s.total += sz;
                if (wanted(i)) s.total_wanted += sz;
                if (h[i]) {
                    s.num_pieces++;
                    s.total_done += sz;
                    if (wanted(i)) s.total_wanted_done += sz;
                }
            }
            if (state == torrent_status.state_t.checking_files) s.progress = checkProgress;
            else s.progress = s.total_wanted == 0 ? 1f : s.total_wanted_done / (float) s.total_wanted;
        }
        return s;
    }

    add_torrent_params toParams() {
        add_torrent_params p = new add_torrent_params();
        p.ti = ti;
        p.info_hash = infoHash;
        p.name = name();
        p.save_path = savePath;
        p.flags = flags;
        p.added_time = addedTime;
        p.completed_time = completedTime;
        p.finished_time = finishedTime;
        p.active_time = (int) (activeMillis / 1000);
        p.seeding_time = (int) (seedingMillis / 1000);
        p.total_uploaded = totalUploaded;
        p.total_downloaded = totalDownloaded;
        for (int i = 0; i < trackers.size(); i++) {
            p.trackers.push_back(trackers.get(i).url());
            p.tracker_tiers.push_back((int) trackers.get(i).getTier());
        }
        p.file_priorities = filePriorities.clone();
        if (ti != null) p.have_pieces = have.clone();
        return p;
    }
}
