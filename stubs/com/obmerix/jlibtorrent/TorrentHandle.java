// Stand-in for com.obmerix.jlibtorrent.TorrentHandle of the renamed jlibtorrent binding: a
// torrent in the session.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.announce_entry_vector;
import com.obmerix.jlibtorrent.swig.int_vector;
import com.obmerix.jlibtorrent.swig.torrent_flags_t;
import com.obmerix.jlibtorrent.swig.torrent_handle;
import com.obmerix.jlibtorrent.swig.torrent_info;

import java.util.ArrayList;
import java.util.List;

public class TorrentHandle {
    private final torrent_handle th;

    public TorrentHandle(torrent_handle th) {
        this.th = th;
    }

    public torrent_handle swig() {
        return th;
    }

    public boolean isValid() {
        return th.is_valid();
    }

    public Sha1Hash infoHash() {
        return new Sha1Hash(th.info_hash());
    }

    public String name() {
        return th.name();
    }

    public String savePath() {
        return th.save_path();
    }

    public TorrentStatus status() {
        return new TorrentStatus(th.status());
    }

    /**
     * The force flag is ignored here and a fresh status is read on every call. The library's
     * handle instead returns a status cached for a short interval unless force is true.
     */
    public TorrentStatus status(boolean force) {
        return new TorrentStatus(th.status());
    }

    /** null while the metadata is not known. */
    public TorrentInfo torrentFile() {
        torrent_info ti = th.torrent_file_ptr();
        return ti != null && ti.is_valid() ? new TorrentInfo(ti) : null;
    }

    public void pause() {
        th.pause();
    }

    public void resume() {
        th.resume();
    }

    public torrent_flags_t flags() {
        return th.flags();
    }

    public void setFlags(torrent_flags_t flags, torrent_flags_t mask) {
        th.set_flags(flags, mask);
    }

    public void setFlags(torrent_flags_t flags) {
        th.set_flags(flags);
    }

    public void unsetFlags(torrent_flags_t flags) {
        th.unset_flags(flags);
    }

    public void prioritizeFiles(Priority[] priorities) {
        int_vector v = new int_vector();
        for (Priority p : priorities) v.push_back(p.swig());
        th.prioritize_files2(v);
    }

    public Priority[] filePriorities() {
        int_vector v = th.get_file_priorities2();
        Priority[] arr = new Priority[(int) v.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = Priority.fromSwig(v.get(i));
        return arr;
    }

    public Priority filePriority(int index) {
        return Priority.fromSwig(th.file_priority2(index));
    }

    public void filePriority(int index, Priority priority) {
        th.file_priority2(index, priority.swig());
    }

    public long[] fileProgress() {
        return th.file_progress();
    }

    public void saveResumeData() {
        th.save_resume_data();
    }

    public void forceRecheck() {
        th.force_recheck();
    }

    public void forceReannounce() {
        th.force_reannounce();
    }

    public List<AnnounceEntry> trackers() {
        announce_entry_vector v = th.trackers();
        List<AnnounceEntry> l = new ArrayList<>((int) v.size());
        for (int i = 0; i < v.size(); i++) l.add(new AnnounceEntry(v.get(i)));
        return l;
    }

    public void replaceTrackers(List<AnnounceEntry> trackers) {
        announce_entry_vector v = new announce_entry_vector();
        for (AnnounceEntry e : trackers) v.push_back(e.swig());
        th.replace_trackers(v);
    }

    public void addTracker(AnnounceEntry tracker) {
        th.add_tracker(tracker.swig());
    }

    public void setUploadLimit(int limit) {
        th.set_upload_limit(limit);
    }

    public int getUploadLimit() {
        return th.upload_limit();
    }

    public void setDownloadLimit(int limit) {
        th.set_download_limit(limit);
    }

    public int getDownloadLimit() {
        return th.download_limit();
    }

    public int queuePosition() {
        return th.queue_position();
    }

    public void queuePositionSet(int position) {
        th.queue_position_set(position);
    }

    public void moveStorage(String path) {
        th.move_storage(path);
    }

    public String makeMagnetUri() {
        TorrentInfo ti = torrentFile();
        return ti != null ? ti.makeMagnetUri() : "magnet:?xt=urn:btih:" + th.info_hash().to_hex();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TorrentHandle && th.equals(((TorrentHandle) o).th);
    }

    @Override
    public int hashCode() {
        return th.hashCode();
    }
}
