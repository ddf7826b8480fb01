// Stand-in for com.obmerix.jlibtorrent.SessionHandle of the renamed jlibtorrent binding: a handle
// to the session, and the remove flags.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.remove_flags_t;
import com.obmerix.jlibtorrent.swig.session;

public class SessionHandle {
    public static final remove_flags_t DELETE_FILES = session.delete_files;

    protected final session s;

    public SessionHandle(session s) {
        this.s = s;
    }

    public session swig() {
        return s;
    }

    public boolean isValid() {
        return s != null && s.is_valid();
    }
}
