// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.torrent_status of the renamed
// jlibtorrent binding: a snapshot of one torrent's state. With no peers reachable, every rate and
// peer count is 0; done/wanted bytes come from the pieces found on disk.
package com.obmerix.jlibtorrent.swig;

/**
 * Holds one torrent's status snapshot as plain fields, and each getter returns its field
 * unchanged; the fields are package-private, so only code in this package can fill them, and any
 * left unset stay zero, false, empty or null.
 */
public class torrent_status {
    public enum state_t {
        unused_enum_for_backwards_compatibility, checking_files, downloading_metadata, downloading,
        finished, seeding, allocating, checking_resume_data;

        public int swigValue() {
            return ordinal();
        }
    }

    state_t state = state_t.checking_resume_data;
    torrent_flags_t flags = new torrent_flags_t();
    boolean has_metadata, is_finished, is_seeding;
    float progress;
    long total_done, total_wanted, total_wanted_done, total, all_time_upload, all_time_download;
    long active_duration, seeding_duration, finished_duration;
    int num_pieces, queue_position;
    String name = "", save_path = "";
    error_code errc = new error_code();
    sha1_hash info_hash;

    public state_t getState() {
        return state;
    }

    public torrent_flags_t getFlags() {
        return flags;
    }

    public boolean getHas_metadata() {
        return has_metadata;
    }

    public boolean getIs_finished() {
        return is_finished;
    }

    public boolean getIs_seeding() {
        return is_seeding;
    }

    public float getProgress() {
        return progress;
    }

    public long getTotal_done() {
        return total_done;
    }

    public long getTotal_wanted() {
        return total_wanted;
    }

    public long getTotal_wanted_done() {
        return total_wanted_done;
    }

    public long getAll_time_upload() {
        return all_time_upload;
    }

    public long getAll_time_download() {
        return all_time_download;
    }

    public long getActive_duration() {
        return active_duration;
    }

    public long getSeeding_duration() {
        return seeding_duration;
    }

    public long getFinished_duration() {
        return finished_duration;
    }

    public int getNum_pieces() {
        return num_pieces;
    }

    public int getQueue_position() {
        return queue_position;
    }

    public String getName() {
        return name;
    }

    public String getSave_path() {
        return save_path;
    }

    public error_code getErrc() {
        return errc;
    }

    public sha1_hash getInfo_hash() {
        return info_hash;
    }
}
