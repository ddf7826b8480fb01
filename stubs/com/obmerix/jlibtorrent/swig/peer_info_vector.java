// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.peer_info_vector (std::vector<peer_info>) of the renamed
// jlibtorrent binding, backed by a Java list.
package com.obmerix.jlibtorrent.swig;

import java.util.ArrayList;

public class peer_info_vector {
    private final ArrayList<peer_info> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void push_back(peer_info x) {
        items.add(x);
    }

    public void add(peer_info x) {
        items.add(x);
    }

    public peer_info get(int i) {
        return items.get(i);
    }

    public void set(int i, peer_info x) {
        items.set(i, x);
    }
}
