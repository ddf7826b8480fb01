// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.announce_entry_vector (std::vector<announce_entry>) of the renamed
// jlibtorrent binding, backed by a Java list.
package com.obmerix.jlibtorrent.swig;

import java.util.ArrayList;

public class announce_entry_vector {
    private final ArrayList<announce_entry> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void push_back(announce_entry x) {
        items.add(x);
    }

    public void add(announce_entry x) {
        items.add(x);
    }

    public announce_entry get(int i) {
        return items.get(i);
    }

    public void set(int i, announce_entry x) {
        items.set(i, x);
    }
}
