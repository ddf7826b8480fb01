// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.tcp_endpoint_vector (std::vector<tcp::endpoint>) of the renamed
// jlibtorrent binding, backed by a Java list.
package com.obmerix.jlibtorrent.swig;

import java.util.ArrayList;

public class tcp_endpoint_vector {
    private final ArrayList<tcp_endpoint> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }

    public void push_back(tcp_endpoint x) {
        items.add(x);
    }

    public void add(tcp_endpoint x) {
        items.add(x);
    }

    public tcp_endpoint get(int i) {
        return items.get(i);
    }

    public void set(int i, tcp_endpoint x) {
        items.set(i, x);
    }
}
