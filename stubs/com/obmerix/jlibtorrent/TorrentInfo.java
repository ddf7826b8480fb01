// Stand-in for com.obmerix.jlibtorrent.TorrentInfo of the renamed jlibtorrent binding: a torrent's
// metadata, read from a bencoded .torrent file or buffer (IllegalArgumentException when it is not
// a valid one).
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.announce_entry_vector;
import com.obmerix.jlibtorrent.swig.bdecode_node;
import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.create_torrent;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.torrent_info;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

public class TorrentInfo {
    private final torrent_info ti;

    public TorrentInfo(torrent_info ti) {
        this.ti = ti;
    }

    public TorrentInfo(File file) {
        this(bdecode0(readFile(file)));
    }

    public TorrentInfo(byte[] data) {
        this(bdecode0(data));
    }

    public static TorrentInfo bdecode(byte[] data) {
        return new TorrentInfo(data);
    }

    private static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read the file: " + e.getMessage(), e);
        }
    }

    private static torrent_info bdecode0(byte[] data) {
        byte_vector buffer = Vectors.bytes2byte_vector(data);
        bdecode_node n = new bdecode_node();
        error_code ec = new error_code();
        if (bdecode_node.bdecode(buffer, n, ec) != 0) {
            throw new IllegalArgumentException("Can't decode data: " + ec.message());
        }
        ec.clear();
        torrent_info ti = new torrent_info(n, ec);
        if (ec.value() != 0) {
            throw new IllegalArgumentException("Can't decode data: " + ec.message());
        }
        return ti;
    }

    public torrent_info swig() {
        return ti;
    }

    public boolean isValid() {
        return ti.is_valid();
    }

    public Sha1Hash infoHash() {
        return new Sha1Hash(ti.info_hash());
    }

    public String name() {
        return ti.name();
    }

    public String comment() {
        return ti.comment();
    }

    public String creator() {
        return ti.creator();
    }

    /** Seconds since the epoch, 0 when not given. */
    public long creationDate() {
        return ti.creation_date();
    }

    public int numFiles() {
        return ti.num_files();
    }

    public FileStorage files() {
        return new FileStorage(ti);
    }

    /**
     * Gives the same storage as files() in this stub. In the library it is the file layout as read
     * from the metadata, which stays unchanged when files are renamed.
     */
    public FileStorage origFiles() {
        return files();
    }

    public long totalSize() {
        return ti.total_size();
    }

    public int pieceLength() {
        return ti.piece_length();
    }

    public int numPieces() {
        return ti.num_pieces();
    }

    public int metadataSize() {
        return ti.metadata_size();
    }

    public boolean isPrivate() {
        return ti.priv();
    }

    public ArrayList<AnnounceEntry> trackers() {
        announce_entry_vector v = ti.trackers();
        ArrayList<AnnounceEntry> l = new ArrayList<>((int) v.size());
        for (int i = 0; i < v.size(); i++) l.add(new AnnounceEntry(v.get(i)));
        return l;
    }

    public void addTracker(String url) {
        ti.add_tracker(url, 0);
    }

    /** The whole .torrent, bencoded. */
    public byte[] bencode() {
        return new create_torrent(ti).generate().encode();
    }

    public String makeMagnetUri() {
        StringBuilder sb = new StringBuilder("magnet:?xt=urn:btih:").append(ti.info_hash().to_hex());
        try {
            if (!ti.name().isEmpty()) sb.append("&dn=").append(URLEncoder.encode(ti.name(), "UTF-8").replace("+", "%20"));
            for (AnnounceEntry e : trackers()) sb.append("&tr=").append(URLEncoder.encode(e.url(), "UTF-8"));
            for (String ws : ti.web_seeds()) sb.append("&ws=").append(URLEncoder.encode(ws, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException ignored) {
        }
        return sb.toString();
    }
}
