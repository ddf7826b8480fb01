// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.remove_flags_t (flags of
// session_handle::remove_torrent) of the renamed jlibtorrent binding.
package com.obmerix.jlibtorrent.swig;

public class remove_flags_t {
    final long bits;

    public remove_flags_t() {
        this(0);
    }

    public remove_flags_t(long bits) {
        this.bits = bits;
    }

    public boolean nonZero() {
        return bits != 0;
    }

    public remove_flags_t and_(remove_flags_t other) {
        return new remove_flags_t(bits & other.bits);
    }

    public long to_int() {
        return bits;
    }
}
