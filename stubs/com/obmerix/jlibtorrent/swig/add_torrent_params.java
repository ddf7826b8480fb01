// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.add_torrent_params of the renamed
// jlibtorrent binding: what a torrent is added with. Magnet links are parsed for real
// (xt=urn:btih in hex or base32, dn, tr, ws, x.pe), and resume data is read and written in
// libtorrent's bencoded resume-file layout.
package com.obmerix.jlibtorrent.swig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class add_torrent_params {
    torrent_info ti;
    String name = "";
    String save_path = "";
    sha1_hash info_hash = new sha1_hash();
    final string_vector trackers = new string_vector();
    final int_vector tracker_tiers = new int_vector();
    final List<String> url_seeds = new ArrayList<>();
    torrent_flags_t flags = torrent_flags_t.default_flags;
    long added_time;
    long completed_time;
    long finished_time;
    int active_time;
    int seeding_time;
    long total_uploaded;
    long total_downloaded;
    byte[] file_priorities = new byte[0];
    boolean[] have_pieces;
    tcp_endpoint_vector peers = new tcp_endpoint_vector();
    boolean disabled_storage;

    public add_torrent_params() {
    }

    public static add_torrent_params create_instance() {
        return new add_torrent_params();
    }

    public static add_torrent_params parse_magnet_uri(String uri, error_code ec) {
        add_torrent_params p = new add_torrent_params();
        ec.clear();
        if (uri == null || !uri.regionMatches(true, 0, "magnet:?", 0, 8)) {
            ec.assign(20, "unsupported URL protocol");
            return p;
        }
        boolean hasHash = false;
        for (String part : uri.substring(8).split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String key = part.substring(0, eq).toLowerCase(Locale.US);
            String value = unescape(part.substring(eq + 1));
            if (key.equals("dn")) {
                p.name = value;
            } else if (key.equals("tr") || key.startsWith("tr.")) {
                if (!value.isEmpty()) {
                    p.trackers.push_back(value);
                    p.tracker_tiers.push_back(p.tracker_tiers.size() > 0 ? p.tracker_tiers.get((int) p.tracker_tiers.size() - 1) : 0);
                }
            } else if (key.equals("ws")) {
                p.url_seeds.add(value);
            } else if (key.equals("x.pe")) {
                int colon = value.lastIndexOf(':');
                try {
                    if (colon > 0) p.peers.push_back(new tcp_endpoint(value.substring(0, colon).replace("[", "").replace("]", ""), Integer.parseInt(value.substring(colon + 1))));
                } catch (NumberFormatException ignored) {
                }
            } else if (key.equals("xt") && value.toLowerCase(Locale.US).startsWith("urn:btih:") && !hasHash) {
                byte[] h = decodeBtih(value.substring(9));
                if (h == null) {
                    ec.assign(21, "invalid info-hash in URI");
                    return p;
                }
                p.info_hash = new sha1_hash(h);
                hasHash = true;
            }
        }
        if (!hasHash) {
            ec.assign(22, "missing info-hash from URI");
        }
        return p;
    }

    private static byte[] decodeBtih(String s) {
        if (s.length() == 40) {
            byte[] b = new byte[20];
            for (int i = 0; i < 20; i++) {
                int hi = Character.digit(s.charAt(i * 2), 16), lo = Character.digit(s.charAt(i * 2 + 1), 16);
                if (hi < 0 || lo < 0) return null;
                b[i] = (byte) (hi * 16 + lo);
            }
            return b;
        }
        if (s.length() == 32) {
            String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
            byte[] b = new byte[20];
            long buffer = 0;
            int bits = 0, n = 0;
            for (char c : s.toUpperCase(Locale.US).toCharArray()) {
                int v = alphabet.indexOf(c);
                if (v < 0) return null;
                buffer = (buffer << 5) | v;
                bits += 5;
                if (bits >= 8) {
                    bits -= 8;
                    b[n++] = (byte) (buffer >> bits);
                }
            }
            return b;
        }
        return null;
    }

    /** Percent-decoding as libtorrent does it ('+' stays as it is). */
    static String unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Only the keys below are read. libtorrent's read_resume_data also restores peers, piece
     * priorities, rate and connection limits and renamed files, which this method ignores.
     */
    public static add_torrent_params read_resume_data(byte_vector buffer, error_code ec) {
        add_torrent_params p = new add_torrent_params();
        ec.clear();
        entry rd;
        try {
            rd = entry.bdecode(buffer);
        } catch (IllegalArgumentException e) {
            ec.assign(30, e.getMessage());
            return p;
        }
        if (rd.type() != entry.data_type.dictionary_t
                || !"libtorrent resume file".equals(rd.getString("file-format"))) {
            ec.assign(31, "not a resume file");
            return p;
        }
        entry ih = rd.get("info-hash");
        if (ih == null || ih.type() != entry.data_type.string_t || ih.bytes().length != 20) {
            ec.assign(32, "missing info-hash");
            return p;
        }
        p.info_hash = new sha1_hash(ih.bytes());
        if (rd.get("info") != null) {
            try {
                entry root = entry.newDict();
                root.set("info", rd.get("info"));
                torrent_info ti = new torrent_info(root);
                if (ti.info_hash().op_eq(p.info_hash)) p.ti = ti;
            } catch (RuntimeException ignored) {
            }
        }
        if (rd.getString("name") != null) p.name = rd.getString("name");
        if (rd.getString("save_path") != null) p.save_path = rd.getString("save_path");
        p.added_time = rd.getLong("added_time", 0);
        p.completed_time = rd.getLong("completed_time", 0);
        p.finished_time = rd.getLong("finished_time", 0);
        p.active_time = (int) rd.getLong("active_time", 0);
        p.seeding_time = (int) rd.getLong("seeding_time", 0);
        p.total_uploaded = rd.getLong("total_uploaded", 0);
        p.total_downloaded = rd.getLong("total_downloaded", 0);
        long f = 0;
        String[] names = {"seed_mode", "upload_mode", "share_mode", "apply_ip_filter", "paused", "auto_managed",
                "super_seeding", "sequential_download", "stop_when_ready", "disable_dht", "disable_lsd", "disable_pex"};
        torrent_flags_t[] bits = {torrent_flags_t.seed_mode, torrent_flags_t.upload_mode, torrent_flags_t.share_mode,
                torrent_flags_t.apply_ip_filter, torrent_flags_t.paused, torrent_flags_t.auto_managed,
                torrent_flags_t.super_seeding, torrent_flags_t.sequential_download, torrent_flags_t.stop_when_ready,
                torrent_flags_t.disable_dht, torrent_flags_t.disable_lsd, torrent_flags_t.disable_pex};
        for (int i = 0; i < names.length; i++) {
            if (rd.getLong(names[i], 0) != 0) f |= bits[i].bits;
        }
        p.flags = new torrent_flags_t(f | torrent_flags_t.need_save_resume.bits | torrent_flags_t.update_subscribe.bits);
        entry tr = rd.get("trackers");
        if (tr != null && tr.type() == entry.data_type.list_t) {
            int tier = 0;
            for (entry t : tr.list()) {
                if (t.type() == entry.data_type.list_t) {
                    for (entry u : t.list()) {
                        p.trackers.push_back(u.string());
                        p.tracker_tiers.push_back(tier);
                    }
                }
                tier++;
            }
        }
        entry ws = rd.get("url-list");
        if (ws != null && ws.type() == entry.data_type.list_t) for (entry u : ws.list()) p.url_seeds.add(u.string());
        entry fp = rd.get("file_priority");
        if (fp != null && fp.type() == entry.data_type.list_t) {
            p.file_priorities = new byte[fp.list().size()];
            for (int i = 0; i < p.file_priorities.length; i++) p.file_priorities[i] = (byte) fp.list().get(i).integer();
        }
        entry pieces = rd.get("pieces");
        if (pieces != null && pieces.type() == entry.data_type.string_t) {
            byte[] b = pieces.bytes();
            p.have_pieces = new boolean[b.length];
            for (int i = 0; i < b.length; i++) p.have_pieces[i] = (b[i] & 1) != 0;
        }
        return p;
    }

    /**
     * Peers, piece priorities, rate and connection limits and renamed files are not written here,
     * though libtorrent's write_resume_data stores them too.
     */
    public static entry write_resume_data(add_torrent_params p) {
        entry e = entry.newDict();
        e.set("file-format", "libtorrent resume file");
        e.set("file-version", 1);
        e.set("libtorrent-version", "1.2 (java stand-in)");
        e.set("info-hash", new entry(p.info_hash.bytes));
        e.set("name", p.name == null ? "" : p.name);
        e.set("save_path", p.save_path == null ? "" : p.save_path);
        e.set("added_time", p.added_time);
        e.set("completed_time", p.completed_time);
        e.set("finished_time", p.finished_time);
        e.set("active_time", p.active_time);
        e.set("seeding_time", p.seeding_time);
        e.set("total_uploaded", p.total_uploaded);
        e.set("total_downloaded", p.total_downloaded);
        String[] names = {"seed_mode", "upload_mode", "share_mode", "apply_ip_filter", "paused", "auto_managed",
                "super_seeding", "sequential_download", "stop_when_ready", "disable_dht", "disable_lsd", "disable_pex"};
        torrent_flags_t[] bits = {torrent_flags_t.seed_mode, torrent_flags_t.upload_mode, torrent_flags_t.share_mode,
                torrent_flags_t.apply_ip_filter, torrent_flags_t.paused, torrent_flags_t.auto_managed,
                torrent_flags_t.super_seeding, torrent_flags_t.sequential_download, torrent_flags_t.stop_when_ready,
                torrent_flags_t.disable_dht, torrent_flags_t.disable_lsd, torrent_flags_t.disable_pex};
        for (int i = 0; i < names.length; i++) e.set(names[i], p.flags.has(bits[i]) ? 1 : 0);
        entry tiers = entry.newList();
        entry cur = null;
        int lastTier = -1;
        for (int i = 0; i < p.trackers.size(); i++) {
            int tier = i < p.tracker_tiers.size() ? p.tracker_tiers.get(i) : 0;
            if (cur == null || tier != lastTier) {
                cur = entry.newList();
                tiers.add(cur);
                lastTier = tier;
            }
            cur.add(new entry(p.trackers.get(i)));
        }
        e.set("trackers", tiers);
        entry ws = entry.newList();
        for (String s : p.url_seeds) ws.add(new entry(s));
        e.set("url-list", ws);
        entry fp = entry.newList();
        for (byte b : p.file_priorities) fp.add(new entry(b));
        e.set("file_priority", fp);
        if (p.have_pieces != null) {
            byte[] b = new byte[p.have_pieces.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) (p.have_pieces[i] ? 1 : 0);
            e.set("pieces", new entry(b));
        }
        if (p.ti != null) e.set("info", entry.decode(p.ti.infoBytes));
        return e;
    }

    public torrent_info ti() {
        return ti;
    }

    public void set_ti(torrent_info ti) {
        this.ti = ti;
        if (ti != null) info_hash = ti.info_hash();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSave_path() {
        return save_path;
    }

    public void setSave_path(String path) {
        this.save_path = path;
    }

    public sha1_hash getInfo_hash() {
        return info_hash;
    }

    public void setInfo_hash(sha1_hash h) {
        this.info_hash = h;
    }

    public string_vector get_trackers() {
        return trackers;
    }

    public torrent_flags_t getFlags() {
        return flags;
    }

    public void setFlags(torrent_flags_t flags) {
        this.flags = flags;
    }

    public long getAdded_time() {
        return added_time;
    }

    public void setAdded_time(long t) {
        added_time = t;
    }

    public int getActive_time() {
        return active_time;
    }

    public void setActive_time(int t) {
        active_time = t;
    }

    public int getSeeding_time() {
        return seeding_time;
    }

    public void setSeeding_time(int t) {
        seeding_time = t;
    }

    public long getTotal_uploaded() {
        return total_uploaded;
    }

    public long getTotal_downloaded() {
        return total_downloaded;
    }

    public piece_index_bitfield getHave_pieces() {
        return new piece_index_bitfield(have_pieces);
    }

    public void set_file_priorities2(byte_vector v) {
        file_priorities = v.toArray();
    }

    public void set_peers(tcp_endpoint_vector v) {
        peers = v;
    }

    /** The torrent gets no storage: nothing is read from or written to disk for it. */
    public void set_disabled_storage() {
        disabled_storage = true;
    }
}
