// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.string_vector (std::vector<std::string>) of the renamed
// jlibtorrent binding, backed by a Java list.
package com.obmerix.jlibtorrent.swig;

import java.util.ArrayList;

public class string_vector {
    private final ArrayList<String> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void push_back(String x) {
        items.add(x);
    }

    public void add(String x) {
        items.add(x);
    }

    public String get(int i) {
        return items.get(i);
    }

    public void set(int i, String x) {
        items.set(i, x);
    }
}
