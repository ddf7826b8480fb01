// Stand-in for the SWIG module class com.obmerix.jlibtorrent.swig.libtorrent of the renamed
// jlibtorrent binding: its free functions used by the app.
package com.obmerix.jlibtorrent.swig;

public class libtorrent {
    static volatile posix_wrapper posixWrapper;

    /** Reads the "settings" dictionary of a saved session state. */
    public static session_params read_session_params(bdecode_node n) {
        entry root = n.to_entry();
        entry settings = root != null && root.type() == entry.data_type.dictionary_t ? root.get("settings") : null;
        return new session_params(settings_pack.fromEntry(settings));
    }

    public static entry write_session_params(session_params p) {
        entry e = entry.newDict();
        e.set("settings", p.settings.toEntry());
        return e;
    }

    /** The session's storage makes its stat and remove calls through this wrapper. */
    public static void set_posix_wrapper(posix_wrapper wrapper) {
        posixWrapper = wrapper;
    }

    static posix_wrapper posix() {
        posix_wrapper w = posixWrapper;
        return w != null ? w : new posix_wrapper();
    }
}
