// Stand-in for com.obmerix.jlibtorrent.alerts.TorrentAlert of the renamed jlibtorrent binding: an
// alert about one torrent.
package com.obmerix.jlibtorrent.alerts;

import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.swig.torrent_alert;

public class TorrentAlert<T extends torrent_alert> implements Alert<T> {
    protected final T alert;

    public TorrentAlert(T alert) {
        this.alert = alert;
    }

    @Override
    public T swig() {
        return alert;
    }

    @Override
    public AlertType type() {
        return AlertType.fromSwig(alert.type());
    }

    @Override
    public String what() {
        return alert.what();
    }

    @Override
    public String message() {
        return alert.message();
    }

    @Override
    public long timestamp() {
        return alert.get_timestamp();
    }

    public TorrentHandle handle() {
        return new TorrentHandle(alert.getHandle());
    }

    public String torrentName() {
        return alert.torrent_name();
    }

    @Override
    public String toString() {
        return type() + ": " + message();
    }
}
