// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.torrent_flags_t (libtorrent's
// torrent_flags_t bitfield) of the renamed jlibtorrent binding. The bit positions are libtorrent's.
package com.obmerix.jlibtorrent.swig;

public class torrent_flags_t {
    public static final torrent_flags_t seed_mode = new torrent_flags_t(1L);
    public static final torrent_flags_t upload_mode = new torrent_flags_t(1L << 1);
    public static final torrent_flags_t share_mode = new torrent_flags_t(1L << 2);
    public static final torrent_flags_t apply_ip_filter = new torrent_flags_t(1L << 3);
    public static final torrent_flags_t paused = new torrent_flags_t(1L << 4);
    public static final torrent_flags_t auto_managed = new torrent_flags_t(1L << 5);
    public static final torrent_flags_t duplicate_is_error = new torrent_flags_t(1L << 6);
    public static final torrent_flags_t update_subscribe = new torrent_flags_t(1L << 7);
    public static final torrent_flags_t super_seeding = new torrent_flags_t(1L << 8);
    public static final torrent_flags_t sequential_download = new torrent_flags_t(1L << 9);
    public static final torrent_flags_t stop_when_ready = new torrent_flags_t(1L << 10);
    public static final torrent_flags_t override_trackers = new torrent_flags_t(1L << 11);
    public static final torrent_flags_t override_web_seeds = new torrent_flags_t(1L << 12);
    public static final torrent_flags_t need_save_resume = new torrent_flags_t(1L << 13);
    public static final torrent_flags_t disable_dht = new torrent_flags_t(1L << 19);
    public static final torrent_flags_t disable_lsd = new torrent_flags_t(1L << 20);
    public static final torrent_flags_t disable_pex = new torrent_flags_t(1L << 21);
    /** libtorrent's add_torrent_params::default_flags. */
    public static final torrent_flags_t default_flags = new torrent_flags_t((1L << 7) | (1L << 5) | (1L << 4) | (1L << 3) | (1L << 13));

    final long bits;

    public torrent_flags_t() {
        this(0);
    }

    public torrent_flags_t(long bits) {
        this.bits = bits;
    }

    public static torrent_flags_t all() {
        return new torrent_flags_t(-1L);
    }

    public boolean nonZero() {
        return bits != 0;
    }

    public boolean has(torrent_flags_t f) {
        return (bits & f.bits) != 0;
    }

    public boolean eq(torrent_flags_t f) {
        // A null argument gives false here, while SWIG's generated code for a const reference
        // parameter throws NullPointerException on null.
        return f != null && bits == f.bits;
    }

    public boolean ne(torrent_flags_t f) {
        return !eq(f);
    }

    public torrent_flags_t or_(torrent_flags_t other) {
        return new torrent_flags_t(bits | other.bits);
    }

    public torrent_flags_t and_(torrent_flags_t other) {
        return new torrent_flags_t(bits & other.bits);
    }

    public torrent_flags_t xor(torrent_flags_t other) {
        return new torrent_flags_t(bits ^ other.bits);
    }

    public torrent_flags_t inv() {
        return new torrent_flags_t(~bits);
    }

    public long to_int() {
        return bits;
    }
}
