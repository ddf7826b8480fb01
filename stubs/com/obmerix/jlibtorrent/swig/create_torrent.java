// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.create_torrent of the renamed
// jlibtorrent binding; only the form that rebuilds a .torrent from existing metadata is used.
package com.obmerix.jlibtorrent.swig;

public class create_torrent {
    private final torrent_info ti;

    public create_torrent(torrent_info ti) {
        this.ti = ti;
    }

    public entry generate() {
        return ti.toEntry();
    }
}
