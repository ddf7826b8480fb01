// Stand-in for com.obmerix.jlibtorrent.alerts.MetadataReceivedAlert of the renamed jlibtorrent
// binding: a torrent added from a magnet link got its metadata.
package com.obmerix.jlibtorrent.alerts;

import com.obmerix.jlibtorrent.swig.create_torrent;
import com.obmerix.jlibtorrent.swig.entry;
import com.obmerix.jlibtorrent.swig.torrent_alert;
import com.obmerix.jlibtorrent.swig.torrent_info;

public class MetadataReceivedAlert extends TorrentAlert<torrent_alert> {
    public MetadataReceivedAlert(torrent_alert alert) {
        super(alert);
    }

    public int metadataSize() {
        torrent_info ti = alert.getHandle().torrent_file_ptr();
        return ti != null ? ti.metadata_size() : 0;
    }

    /** The .torrent built from the metadata; with extra, trackers and the like are included. */
    public byte[] torrentData(boolean extra) {
        torrent_info ti = alert.getHandle().torrent_file_ptr();
        if (ti == null) return null;
        if (extra) return new create_torrent(ti).generate().encode();
        entry e = entry.newDict();
        e.set("info", entry.decode(ti.metadata()));
        return e.encode();
    }
}
