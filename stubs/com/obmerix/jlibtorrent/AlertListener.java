// Stand-in for com.obmerix.jlibtorrent.AlertListener of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.alerts.Alert;

public interface AlertListener {
    /** The alert type numbers (AlertType.swig()) wanted, or null for every alert. */
    int[] types();

    void alert(Alert<?> alert);
}
