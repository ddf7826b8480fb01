// Stand-in for com.obmerix.jlibtorrent.AnnounceEntry of the renamed jlibtorrent binding: a tracker.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.announce_entry;

public class AnnounceEntry {
    private final announce_entry e;

    public AnnounceEntry(announce_entry e) {
        this.e = e;
    }

    public AnnounceEntry(String url) {
        this(new announce_entry(url));
    }

    public announce_entry swig() {
        return e;
    }

    public String url() {
        return e.url();
    }

    public int tier() {
        return e.getTier();
    }

    public void tier(int tier) {
        e.setTier((short) tier);
    }

    @Override
    public String toString() {
        return url();
    }
}
