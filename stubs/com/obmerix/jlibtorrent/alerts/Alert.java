// Stand-in for com.obmerix.jlibtorrent.alerts.Alert of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent.alerts;

public interface Alert<T> {
    T swig();

    AlertType type();

    String what();

    String message();

    long timestamp();
}
