// Stand-in for com.obmerix.jlibtorrent.SessionStats of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent;

public class SessionStats {
    private final long dhtNodes;

    public SessionStats(long dhtNodes) {
        this.dhtNodes = dhtNodes;
    }

    public long dhtNodes() {
        return dhtNodes;
    }
}
