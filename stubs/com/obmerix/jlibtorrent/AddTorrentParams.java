// Stand-in for com.obmerix.jlibtorrent.AddTorrentParams of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.add_torrent_params;

public class AddTorrentParams {
    private final add_torrent_params p;

    public AddTorrentParams(add_torrent_params p) {
        this.p = p;
    }

    public add_torrent_params swig() {
        return p;
    }
}
