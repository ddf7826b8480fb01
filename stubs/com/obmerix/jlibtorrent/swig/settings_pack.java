// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.settings_pack of the renamed jlibtorrent
// binding: libtorrent settings kept by key. Keys are numbered as libtorrent numbers them: string
// settings from 0x0000, integers from 0x4000, booleans from 0x8000.
package com.obmerix.jlibtorrent.swig;

import java.util.Map;
import java.util.TreeMap;

public class settings_pack {
    static final int STRING = 0x0000, INT = 0x4000, BOOL = 0x8000, TYPE_MASK = 0xc000;

    public enum string_types {
        user_agent, announce_ip, handshake_client_version, outgoing_interfaces, listen_interfaces,
        proxy_hostname, proxy_username, proxy_password, i2p_hostname, peer_fingerprint, dht_bootstrap_nodes;

        public int swigValue() {
            return STRING + ordinal();
        }
    }

    public enum int_types {
        tracker_completion_timeout, tracker_receive_timeout, stop_tracker_timeout, tracker_maximum_response_length,
        piece_timeout, request_timeout, request_queue_time, max_allowed_in_request_queue, max_out_request_queue,
        whole_pieces_threshold, peer_timeout, urlseed_timeout, urlseed_pipeline_size, urlseed_wait_retry,
        file_pool_size, max_failcount, min_reconnect_time, peer_connect_timeout, connection_speed,
        inactivity_timeout, unchoke_interval, optimistic_unchoke_interval, num_want, initial_picker_threshold,
        allowed_fast_set_size, suggest_mode, max_queued_disk_bytes, handshake_timeout, send_buffer_low_watermark,
        send_buffer_watermark, send_buffer_watermark_factor, choking_algorithm, seed_choking_algorithm,
        cache_size, disk_io_write_mode, disk_io_read_mode, outgoing_port, num_outgoing_ports, peer_tos,
        active_downloads, active_seeds, active_checking, active_dht_limit, active_tracker_limit, active_lsd_limit,
        active_limit, auto_manage_interval, seed_time_limit, auto_scrape_interval, auto_scrape_min_interval,
        max_peerlist_size, max_paused_peerlist_size, min_announce_interval, auto_manage_startup,
        seeding_piece_quota, max_rejects, recv_socket_buffer_size, send_socket_buffer_size, max_peer_recv_buffer_size,
        read_cache_line_size, write_cache_line_size, optimistic_disk_retry, max_suggest_pieces, local_service_announce_interval,
        dht_announce_interval, udp_tracker_token_expiry, num_optimistic_unchoke_slots, max_pex_peers, tick_interval,
        share_mode_target, upload_rate_limit, download_rate_limit, dht_upload_rate_limit, unchoke_slots_limit,
        connections_limit, connections_slack, utp_target_delay, utp_gain_factor, utp_min_timeout, utp_syn_resends,
        utp_fin_resends, utp_num_resends, utp_connect_timeout, utp_loss_multiplier, mixed_mode_algorithm,
        listen_queue_size, torrent_connect_boost, alert_queue_size, max_metadata_size, hashing_threads,
        checking_mem_usage, predictive_piece_announce, aio_threads, tracker_backoff, share_ratio_limit,
        seed_time_ratio_limit, peer_turnover, peer_turnover_cutoff, peer_turnover_interval, connect_seed_every_n_download,
        max_http_recv_buffer_size, max_retry_port_bind, alert_mask, out_enc_policy, in_enc_policy, allowed_enc_level,
        inactive_down_rate, inactive_up_rate, proxy_type, proxy_port, i2p_port, cache_size_volatile;

        public int swigValue() {
            return INT + ordinal();
        }
    }

    public enum bool_types {
        allow_multiple_connections_per_ip, send_redundant_have, use_dht_as_fallback, upnp_ignore_nonrouters,
        use_parole_mode, use_read_cache, coalesce_reads, coalesce_writes, auto_manage_prefer_seeds,
        dont_count_slow_torrents, close_redundant_connections, prioritize_partial_pieces, rate_limit_ip_overhead,
        announce_to_all_tiers, announce_to_all_trackers, prefer_udp_trackers, strict_super_seeding,
        disable_hash_checks, allow_i2p_mixed, volatile_read_cache, no_atime_storage, incoming_starts_queued_torrents,
        report_true_downloaded, strict_end_game_mode, broadcast_lsd, enable_outgoing_utp, enable_incoming_utp,
        enable_outgoing_tcp, enable_incoming_tcp, seeding_outgoing_connections, no_connect_privileged_ports,
        smooth_connects, always_send_user_agent, apply_ip_filter_to_trackers, ban_web_seeds, allow_partial_disk_writes,
        support_share_mode, support_merkle_torrents, report_redundant_bytes, listen_system_port_fallback,
        announce_crypto_support, enable_upnp, enable_natpmp, enable_lsd, enable_dht, prefer_rc4,
        proxy_hostnames, proxy_peer_connections, auto_sequential, proxy_tracker_connections, enable_ip_notifier;

        public int swigValue() {
            return BOOL + ordinal();
        }
    }

    public enum proxy_type_t {
        none, socks4, socks5, socks5_pw, http, http_pw, i2p_proxy;

        public int swigValue() {
            return ordinal();
        }
    }

    public enum enc_policy {
        pe_forced, pe_enabled, pe_disabled;

        public int swigValue() {
            return ordinal();
        }
    }

    public enum enc_level {
        pe_plaintext(1), pe_rc4(2), pe_both(3);

        private final int value;

        enc_level(int value) {
            this.value = value;
        }

        public int swigValue() {
            return value;
        }
    }

    final TreeMap<Integer, Object> values = new TreeMap<>();

    public settings_pack() {
    }

    settings_pack(settings_pack other) {
        values.putAll(other.values);
    }

    private static void check(int name, int type) {
        // A key of another type throws here, while libtorrent's settings_pack ignores such a set
        // call in release builds, after a debug-only assertion.
        if ((name & TYPE_MASK) != type) throw new IllegalArgumentException("setting " + name + " has another type");
    }

    public void set_str(int name, String value) {
        check(name, STRING);
        // A null value is stored as an empty string here, while the SWIG binding of a std::string
        // parameter throws NullPointerException for null.
        values.put(name, value == null ? "" : value);
    }

    public void set_int(int name, int value) {
        check(name, INT);
        values.put(name, value);
    }

    public void set_bool(int name, boolean value) {
        check(name, BOOL);
        values.put(name, value);
    }

    public boolean has_val(int name) {
        return values.containsKey(name);
    }

    public String get_str(int name) {
        Object v = values.get(name);
        return v instanceof String ? (String) v : "";
    }

    public int get_int(int name) {
        Object v = values.get(name);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public boolean get_bool(int name) {
        Object v = values.get(name);
        return v instanceof Boolean && (Boolean) v;
    }

    public void clear() {
        values.clear();
    }

    void applyFrom(settings_pack other) {
        values.putAll(other.values);
    }

    /** Settings by name, as libtorrent saves them in a session state. */
    entry toEntry() {
        entry e = entry.newDict();
        for (Map.Entry<Integer, Object> kv : values.entrySet()) {
            String n = nameOf(kv.getKey());
            if (n == null) continue;
            Object v = kv.getValue();
            if (v instanceof String) e.set(n, (String) v);
            else if (v instanceof Integer) e.set(n, (Integer) v);
            else e.set(n, ((Boolean) v) ? 1 : 0);
        }
        return e;
    }

    static settings_pack fromEntry(entry e) {
        settings_pack p = new settings_pack();
        if (e == null || e.dict() == null) return p;
        for (Map.Entry<String, entry> kv : e.dict().entrySet()) {
            String n = kv.getKey();
            entry v = kv.getValue();
            try {
                p.set_str(string_types.valueOf(n).swigValue(), v.string());
                continue;
            } catch (IllegalArgumentException | NullPointerException ignored) {
            }
            try {
                p.set_int(int_types.valueOf(n).swigValue(), (int) v.integer());
                continue;
            } catch (IllegalArgumentException ignored) {
            }
            try {
                p.set_bool(bool_types.valueOf(n).swigValue(), v.integer() != 0);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return p;
    }

    static String nameOf(int key) {
        int idx = key & ~TYPE_MASK;
        switch (key & TYPE_MASK) {
            case STRING:
                return idx < string_types.values().length ? string_types.values()[idx].name() : null;
            case INT:
                return idx < int_types.values().length ? int_types.values()[idx].name() : null;
            case BOOL:
                return idx < bool_types.values().length ? bool_types.values()[idx].name() : null;
        }
        return null;
    }
}
