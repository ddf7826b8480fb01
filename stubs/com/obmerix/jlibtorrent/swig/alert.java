// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.alert of the renamed jlibtorrent
// binding: one notification from the session. Type numbers are those of
// com.obmerix.jlibtorrent.alerts.AlertType.
package com.obmerix.jlibtorrent.swig;

public class alert {
    public static final int torrent_removed = 4, state_changed = 10, piece_finished = 16, torrent_finished = 26,
            torrent_paused = 28, torrent_resumed = 29, torrent_checked = 30, stats = 36, save_resume_data = 37,
            save_resume_data_failed = 38, metadata_failed = 44, metadata_received = 45, add_torrent = 67,
            torrent_error = 69, tracker_error = 70;

    final int type;
    final String message;
    final long timestamp = System.currentTimeMillis();

    alert(int type, String message) {
        this.type = type;
        this.message = message;
    }

    public int type() {
        return type;
    }

    public String message() {
        return message;
    }

    public String what() {
        return getClass().getSimpleName();
    }

    public long get_timestamp() {
        return timestamp;
    }
}
