// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.torrent_alert of the renamed jlibtorrent
// binding: an alert about one torrent. Its handle still names the torrent (info hash, name) after
// the torrent left the session, as libtorrent's does.
package com.obmerix.jlibtorrent.swig;

public class torrent_alert extends alert {
    final torrent_handle handle;
    // set on save_resume_data alerts
    add_torrent_params params;
    // set on metadata_received alerts
    error_code error;

    torrent_alert(int type, torrent_handle handle, String message) {
        super(type, message);
        this.handle = handle;
    }

    public torrent_handle getHandle() {
        return handle;
    }

    public String torrent_name() {
        return handle.torrent.name();
    }

    public add_torrent_params getParams() {
        return params;
    }

    public error_code getError() {
        return error == null ? new error_code() : error;
    }
}
