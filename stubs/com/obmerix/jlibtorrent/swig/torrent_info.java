// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.torrent_info of the renamed jlibtorrent
// binding: the metadata of a torrent, parsed from a bencoded .torrent (v1) for real. The info hash
// is the SHA-1 of the info dictionary's bytes exactly as they stand in the file.
package com.obmerix.jlibtorrent.swig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class torrent_info {
    entry root;
    entry info;
    byte[] infoBytes;
    sha1_hash infoHash;
    String name = "";
    String comment = "";
    String creator = "";
    long creationDate;
    int pieceLength;
    byte[] pieces = new byte[0];
    boolean priv;
    final List<String> paths = new ArrayList<>();
    final List<Long> sizes = new ArrayList<>();
    final announce_entry_vector trackers = new announce_entry_vector();
    final List<String> webSeeds = new ArrayList<>();
    boolean valid;

    public torrent_info(bdecode_node node, error_code ec) {
        try {
            if (node.root == null) throw new IllegalArgumentException("empty bdecode node");
            parse(node.root);
            ec.clear();
        } catch (RuntimeException e) {
            valid = false;
            ec.assign(2, e.getMessage() == null ? "invalid torrent file" : e.getMessage());
        }
    }

    /** Parses a whole .torrent buffer; throws IllegalArgumentException when it is not one. */
    public torrent_info(byte_vector buffer) {
        parse(entry.bdecode(buffer));
    }

    /** A torrent known only from its info dictionary (metadata received for a magnet link). */
    static torrent_info fromInfoDict(byte[] infoDict, announce_entry_vector trackers) {
        entry root = entry.newDict();
        root.set("info", entry.decode(infoDict));
        torrent_info ti = new torrent_info(root);
        for (int i = 0; i < trackers.size(); i++) ti.trackers.push_back(trackers.get(i));
        return ti;
    }

    torrent_info(entry root) {
        parse(root);
    }

    private void parse(entry root) {
        if (root.type() != entry.data_type.dictionary_t) throw new IllegalArgumentException("torrent file is not a dictionary");
        entry info = root.get("info");
        if (info == null || info.type() != entry.data_type.dictionary_t) throw new IllegalArgumentException("missing or invalid 'info' section in torrent file");
        this.root = root;
        this.info = info;
        this.infoBytes = info.raw();
        try {
            infoHash = new sha1_hash(MessageDigest.getInstance("SHA-1").digest(infoBytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String n = str(info, "name.utf-8");
        if (n == null) n = str(info, "name");
        if (n == null || n.isEmpty()) n = infoHash.to_hex();
        name = n;
        pieceLength = (int) info.getLong("piece length", 0);
        if (pieceLength <= 0) throw new IllegalArgumentException("invalid piece length in torrent file");
        entry p = info.get("pieces");
        if (p == null || p.type() != entry.data_type.string_t || p.bytes().length % 20 != 0) throw new IllegalArgumentException("invalid 'pieces' in torrent file");
        pieces = p.bytes();
        priv = info.getLong("private", 0) != 0;
        entry files = info.get("files");
        if (files != null && files.type() == entry.data_type.list_t) {
            for (entry f : files.list()) {
                entry path = f.get("path.utf-8");
                if (path == null) path = f.get("path");
                if (path == null || path.type() != entry.data_type.list_t) throw new IllegalArgumentException("invalid file path in torrent file");
                StringBuilder sb = new StringBuilder(name);
                for (entry c : path.list()) {
                    String part = c.string();
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) continue;
                    sb.append('/').append(part.replace('/', '_'));
                }
                long len = f.getLong("length", -1);
                if (len < 0) throw new IllegalArgumentException("invalid file size in torrent file");
                paths.add(sb.toString());
                sizes.add(len);
            }
        } else {
            long len = info.getLong("length", -1);
            if (len < 0) throw new IllegalArgumentException("missing file size in torrent file");
            paths.add(name);
            sizes.add(len);
        }
        long needed = (total_size() + pieceLength - 1) / pieceLength;
        if (needed != num_pieces()) throw new IllegalArgumentException("piece count does not match the file sizes");
        entry list = root.get("announce-list");
        List<String> seen = new ArrayList<>();
        if (list != null && list.type() == entry.data_type.list_t) {
            short tier = 0;
            for (entry t : list.list()) {
                if (t.type() != entry.data_type.list_t) continue;
                for (entry u : t.list()) {
                    String url = u.string();
                    if (url == null || url.isEmpty() || seen.contains(url)) continue;
                    seen.add(url);
                    announce_entry ae = new announce_entry(url);
                    ae.setTier(tier);
                    trackers.push_back(ae);
                }
                tier++;
            }
        }
        // The top-level announce URL is added here even when announce-list is present, unless it
        // repeats a listed URL. libtorrent follows the multitracker extension and uses announce
        // only when announce-list gives no trackers.
        String announce = str(root, "announce");
        if (announce != null && !announce.isEmpty() && !seen.contains(announce)) {
            trackers.push_back(new announce_entry(announce));
        }
        entry urls = root.get("url-list");
        if (urls != null && urls.type() == entry.data_type.string_t) webSeeds.add(urls.string());
        if (urls != null && urls.type() == entry.data_type.list_t) for (entry u : urls.list()) webSeeds.add(u.string());
        String c = str(root, "comment.utf-8");
        comment = c != null ? c : str(root, "comment");
        if (comment == null) comment = "";
        creator = str(root, "created by");
        if (creator == null) creator = "";
        creationDate = root.getLong("creation date", 0);
        valid = true;
    }

    private static String str(entry e, String key) {
        return e.getString(key);
    }

    public boolean is_valid() {
        return valid;
    }

    public sha1_hash info_hash() {
        return infoHash;
    }

    public int metadata_size() {
        return infoBytes == null ? 0 : infoBytes.length;
    }

    public byte[] metadata() {
        return infoBytes.clone();
    }

    public String name() {
        return name;
    }

    public String comment() {
        return comment;
    }

    public String creator() {
        return creator;
    }

    public long creation_date() {
        return creationDate;
    }

    public int piece_length() {
        return pieceLength;
    }

    public int num_pieces() {
        return pieces.length / 20;
    }

    public int piece_size(int index) {
        long start = (long) index * pieceLength;
        return (int) Math.min(pieceLength, total_size() - start);
    }

    public byte[] hash_for_piece(int index) {
        byte[] h = new byte[20];
        System.arraycopy(pieces, index * 20, h, 0, 20);
        return h;
    }

    public boolean priv() {
        return priv;
    }

    public int num_files() {
        return paths.size();
    }

    public String file_path(int index) {
        return paths.get(index);
    }

    public String file_name(int index) {
        String p = paths.get(index);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public long file_size(int index) {
        return sizes.get(index);
    }

    public long file_offset(int index) {
        long off = 0;
        for (int i = 0; i < index; i++) off += sizes.get(i);
        return off;
    }

    public long total_size() {
        long t = 0;
        for (long s : sizes) t += s;
        return t;
    }

    public announce_entry_vector trackers() {
        return trackers;
    }

    public void add_tracker(String url, int tier) {
        for (int i = 0; i < trackers.size(); i++) if (trackers.get(i).url().equals(url)) return;
        announce_entry ae = new announce_entry(url);
        ae.setTier((short) tier);
        trackers.push_back(ae);
    }

    public List<String> web_seeds() {
        return webSeeds;
    }

    /** The whole .torrent as a bencoded dictionary, trackers included. */
    entry toEntry() {
        entry e = entry.newDict();
        if (trackers.size() > 0) {
            e.set("announce", trackers.get(0).url());
            entry tiers = entry.newList();
            int lastTier = -1;
            entry cur = null;
            for (int i = 0; i < trackers.size(); i++) {
                announce_entry ae = trackers.get(i);
                if (cur == null || ae.getTier() != lastTier) {
                    cur = entry.newList();
                    tiers.add(cur);
                    lastTier = ae.getTier();
                }
                cur.add(new entry(ae.url()));
            }
            e.set("announce-list", tiers);
        }
        if (!comment.isEmpty()) e.set("comment", comment);
        if (!creator.isEmpty()) e.set("created by", creator);
        if (creationDate > 0) e.set("creation date", creationDate);
        if (!webSeeds.isEmpty()) {
            entry ws = entry.newList();
            for (String s : webSeeds) ws.add(new entry(s));
            e.set("url-list", ws);
        }
        e.set("info", entry.decode(infoBytes));
        return e;
    }

    static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
