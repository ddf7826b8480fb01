// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.announce_endpoint_vector (std::vector<announce_endpoint>) of the renamed
// jlibtorrent binding, backed by a Java list.
package com.obmerix.jlibtorrent.swig;

import java.util.ArrayList;

public class announce_endpoint_vector {
    private final ArrayList<announce_endpoint> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void push_back(announce_endpoint x) {
        items.add(x);
    }

    public void add(announce_endpoint x) {
        items.add(x);
    }

    public announce_endpoint get(int i) {
        return items.get(i);
    }

    public void set(int i, announce_endpoint x) {
        items.set(i, x);
    }
}
