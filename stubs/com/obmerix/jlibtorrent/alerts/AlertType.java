// Stand-in for com.obmerix.jlibtorrent.alerts.AlertType of the renamed jlibtorrent binding: the
// alert kinds this replacement's session reports.
package com.obmerix.jlibtorrent.alerts;

import com.obmerix.jlibtorrent.swig.alert;

/**
 * Only these alert kinds exist here, so other alert numbers map to UNKNOWN; jlibtorrent's enum
 * also covers libtorrent's other alerts.
 */
public enum AlertType {
    TORRENT_REMOVED(alert.torrent_removed),
    STATE_CHANGED(alert.state_changed),
    PIECE_FINISHED(alert.piece_finished),
    TORRENT_FINISHED(alert.torrent_finished),
    TORRENT_PAUSED(alert.torrent_paused),
    TORRENT_RESUMED(alert.torrent_resumed),
    TORRENT_CHECKED(alert.torrent_checked),
    STATS(alert.stats),
    SAVE_RESUME_DATA(alert.save_resume_data),
    SAVE_RESUME_DATA_FAILED(alert.save_resume_data_failed),
    METADATA_FAILED(alert.metadata_failed),
    METADATA_RECEIVED(alert.metadata_received),
    ADD_TORRENT(alert.add_torrent),
    TORRENT_ERROR(alert.torrent_error),
    TRACKER_ERROR(alert.tracker_error),
    UNKNOWN(-1);

    private final int swigValue;

    AlertType(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swig() {
        return swigValue;
    }

    public static AlertType fromSwig(int v) {
        for (AlertType t : values()) if (t.swigValue == v) return t;
        return UNKNOWN;
    }
}
