// Stand-in for com.obmerix.jlibtorrent.FileStorage of the renamed jlibtorrent binding: the files
// of a torrent, in metadata order; paths are relative to the save path and start with the
// torrent's name for multi-file torrents.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.torrent_info;

import java.io.File;

public class FileStorage {
    private final torrent_info ti;

    public FileStorage(torrent_info ti) {
        this.ti = ti;
    }

    public int numFiles() {
        return ti.num_files();
    }

    public String fileName(int index) {
        return ti.file_name(index);
    }

    public String filePath(int index) {
        return ti.file_path(index);
    }

    public String filePath(int index, String savePath) {
        return new File(savePath, ti.file_path(index)).getPath();
    }

    public long fileSize(int index) {
        return ti.file_size(index);
    }

    public long fileOffset(int index) {
        return ti.file_offset(index);
    }

    public long totalSize() {
        return ti.total_size();
    }

    public String name() {
        return ti.name();
    }

    public int pieceLength() {
        return ti.piece_length();
    }

    public int numPieces() {
        return ti.num_pieces();
    }
}
