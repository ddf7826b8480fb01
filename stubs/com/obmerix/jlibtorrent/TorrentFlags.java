// Stand-in for com.obmerix.jlibtorrent.TorrentFlags of the renamed jlibtorrent binding: the
// torrent flag bits.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.torrent_flags_t;

public final class TorrentFlags {
    public static final torrent_flags_t SEED_MODE = torrent_flags_t.seed_mode;
    public static final torrent_flags_t UPLOAD_MODE = torrent_flags_t.upload_mode;
    public static final torrent_flags_t SHARE_MODE = torrent_flags_t.share_mode;
    public static final torrent_flags_t APPLY_IP_FILTER = torrent_flags_t.apply_ip_filter;
    public static final torrent_flags_t PAUSED = torrent_flags_t.paused;
    public static final torrent_flags_t AUTO_MANAGED = torrent_flags_t.auto_managed;
    public static final torrent_flags_t DUPLICATE_IS_ERROR = torrent_flags_t.duplicate_is_error;
    public static final torrent_flags_t UPDATE_SUBSCRIBE = torrent_flags_t.update_subscribe;
    public static final torrent_flags_t SUPER_SEEDING = torrent_flags_t.super_seeding;
    public static final torrent_flags_t SEQUENTIAL_DOWNLOAD = torrent_flags_t.sequential_download;
    public static final torrent_flags_t STOP_WHEN_READY = torrent_flags_t.stop_when_ready;
    public static final torrent_flags_t OVERRIDE_TRACKERS = torrent_flags_t.override_trackers;
    public static final torrent_flags_t OVERRIDE_WEB_SEEDS = torrent_flags_t.override_web_seeds;
    public static final torrent_flags_t NEED_SAVE_RESUME = torrent_flags_t.need_save_resume;
    public static final torrent_flags_t DISABLE_DHT = torrent_flags_t.disable_dht;
    public static final torrent_flags_t DISABLE_LSD = torrent_flags_t.disable_lsd;
    public static final torrent_flags_t DISABLE_PEX = torrent_flags_t.disable_pex;

    private TorrentFlags() {
    }
}
