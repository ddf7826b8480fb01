// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.int_vector (std::vector<int>) of the renamed
// jlibtorrent binding, backed by a Java list.
package com.obmerix.jlibtorrent.swig;

import java.util.ArrayList;

public class int_vector {
    private final ArrayList<Integer> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void push_back(Integer x) {
        items.add(x);
    }

    public void add(Integer x) {
        items.add(x);
    }

    public Integer get(int i) {
        return items.get(i);
    }

    public void set(int i, Integer x) {
        items.set(i, x);
    }
}
