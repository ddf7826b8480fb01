// Stand-in for com.obmerix.jlibtorrent.TorrentStatus of the renamed jlibtorrent binding: a
// snapshot of a torrent's state. Rates and peer counts are 0 here, since no peer is reachable.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.torrent_flags_t;
import com.obmerix.jlibtorrent.swig.torrent_status;

public class TorrentStatus {
    public enum State {
        CHECKING_FILES, DOWNLOADING_METADATA, DOWNLOADING, FINISHED, SEEDING, ALLOCATING, CHECKING_RESUME_DATA, UNKNOWN;

        public static State fromSwig(int v) {
            switch (v) {
                case 1: return CHECKING_FILES;
                case 2: return DOWNLOADING_METADATA;
                case 3: return DOWNLOADING;
                case 4: return FINISHED;
                case 5: return SEEDING;
                case 6: return ALLOCATING;
                case 7: return CHECKING_RESUME_DATA;
                default: return UNKNOWN;
            }
        }
    }

    private final torrent_status ts;

    public TorrentStatus(torrent_status ts) {
        this.ts = ts;
    }

    public torrent_status swig() {
        return ts;
    }

    public State state() {
        return State.fromSwig(ts.getState().swigValue());
    }

    public float progress() {
        return ts.getProgress();
    }

    public int progressPpm() {
        return (int) (ts.getProgress() * 1000000);
    }

    public boolean isFinished() {
        return ts.getIs_finished();
    }

    public boolean isSeeding() {
        return ts.getIs_seeding();
    }

    public boolean hasMetadata() {
        return ts.getHas_metadata();
    }

    public torrent_flags_t flags() {
        return ts.getFlags();
    }

    public ErrorCode errorCode() {
        return new ErrorCode(ts.getErrc());
    }

    public long totalDone() {
        return ts.getTotal_done();
    }

    public long totalWanted() {
        return ts.getTotal_wanted();
    }

    public long totalWantedDone() {
        return ts.getTotal_wanted_done();
    }

    public long allTimeUpload() {
        return ts.getAll_time_upload();
    }

    public long allTimeDownload() {
        return ts.getAll_time_download();
    }

    /**
     * These four rates are fixed at 0 in this stub, unlike jlibtorrent, whose TorrentStatus reads
     * each one from the status snapshot as the torrent's current rate in bytes per second.
     */
    public int downloadRate() {
        return 0;
    }

    public int uploadRate() {
        return 0;
    }

    public int downloadPayloadRate() {
        return 0;
    }

    public int uploadPayloadRate() {
        return 0;
    }

    /**
     * These four counts are fixed at 0 in this stub, unlike jlibtorrent, which reads them from the
     * snapshot: the connected peers and seeds, and those listed in the torrent's peer list.
     */
    public int numPeers() {
        return 0;
    }

    public int numSeeds() {
        return 0;
    }

    public int listPeers() {
        return 0;
    }

    public int listSeeds() {
        return 0;
    }

    public int numPieces() {
        return ts.getNum_pieces();
    }

    /** Milliseconds. */
    public long activeDuration() {
        return ts.getActive_duration();
    }

    /** Milliseconds. */
    public long seedingDuration() {
        return ts.getSeeding_duration();
    }

    /** Milliseconds. */
    public long finishedDuration() {
        return ts.getFinished_duration();
    }

    public int queuePosition() {
        return ts.getQueue_position();
    }

    public String name() {
        return ts.getName();
    }

    public String savePath() {
        return ts.getSave_path();
    }

    public Sha1Hash infoHash() {
        return new Sha1Hash(ts.getInfo_hash());
    }
}
