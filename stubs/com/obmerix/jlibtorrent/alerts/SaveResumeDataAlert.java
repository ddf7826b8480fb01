// Stand-in for com.obmerix.jlibtorrent.alerts.SaveResumeDataAlert of the renamed jlibtorrent
// binding: the resume data a torrent_handle.save_resume_data() call asked for.
package com.obmerix.jlibtorrent.alerts;

import com.obmerix.jlibtorrent.AddTorrentParams;
import com.obmerix.jlibtorrent.swig.torrent_alert;

public class SaveResumeDataAlert extends TorrentAlert<torrent_alert> {
    public SaveResumeDataAlert(torrent_alert alert) {
        super(alert);
    }

    public AddTorrentParams params() {
        return new AddTorrentParams(alert.getParams());
    }
}
