/*
 * Holds one tracker of a torrent as the UI shows it: its URL, the last announce message and a
 * numeric status. When built from a library announce entry, it picks the endpoint with the fewest
 * failures, copies that endpoint's message and derives the status with computeStatus. update later
 * refreshes only the status the same way. getStatusText turns the status into a localized label
 * whose meaning depends on the verified flag.
 */
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.announce_endpoint;
import com.obmerix.jlibtorrent.swig.announce_endpoint_vector;
import com.obmerix.jlibtorrent.swig.announce_entry;

import app.download.DbUtils2;
import app.download.ResourceIds4;

public class Tracker implements Parcelable {

    /**
     * Starts at 3, which unverified trackers show as failing, until endpoint data sets another
     * value.
     */
    public volatile int status = 3;
    public String message = "";
    public String url;
    public boolean verified = false;

    public Tracker(AnnounceEntry announceEntry) {
        this(announceEntry.swig());
    }

    public Tracker(announce_entry announceEntry) {
        try {
            // The URL bytes are decoded with the platform's default charset.
            this.url = new String(Vectors.byte_vector2bytes(announceEntry.get_url()));
            this.verified = false;
            // With no endpoints, message stays "" and status stays 3.
            if (announceEntry.getEndpoints().size() > 0) {
                announce_endpoint endpoint = selectEndpoint(announceEntry.getEndpoints());
                this.message = new String(Vectors.byte_vector2bytes(endpoint.get_message()));
                this.status = computeStatus(announceEntry, endpoint);
            }
        } catch (Throwable t) {
        }
    }

    public Tracker(String url, int status, String message, boolean verified) {
        this.url = url;
        this.status = status;
        this.message = message;
        this.verified = verified;
    }

    public Tracker(String url, int status, String message) {
        this.url = url;
        this.status = status;
        this.message = message;
        this.verified = false;
    }

    public Tracker(Parcel in) {
        url = in.readString();
        status = in.readInt();
        message = in.readString();
        verified = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(status);
        dest.writeString(message);
        dest.writeByte((byte) (verified ? 1 : 0));
    }

    public static final Creator<Tracker> CREATOR = new Creator<Tracker>() {
        @Override
        public Tracker createFromParcel(Parcel in) {
            return new Tracker(in);
        }

        @Override
        public Tracker[] newArray(int size) {
            return new Tracker[size];
        }
    };

    /**
     * Verified trackers use one table: 1 is working, 2 is OK and anything else is unknown.
     * Unverified trackers use another: 0 working, 1 updating, 2 unknown, 3 failing. Any other
     * code, such as the -1 that computeStatus gives for a null entry, shows the capitalized
     * message string. The announce_entry constructor always leaves verified false, so its codes go
     * through the second table.
     */
    public String getStatusText(Context context) {
        if (verified)
            return status == 1
                    ? context.getString(ResourceIds4.TRACKER_WORKING)
                    : status == 2
                    ? context.getString(ResourceIds4.TRACKER_OK)
                    : context.getString(ResourceIds4.TRACKER_UNKNOWN);
        else
            return status == 0
                    ? context.getString(ResourceIds4.TRACKER_WORKING)
                    : status == 1
                    ? context.getString(ResourceIds4.TRACKER_UPDATING)
                    : status == 2
                    ? context.getString(ResourceIds4.TRACKER_UNKNOWN)
                    : status == 3
                    ? context.getString(ResourceIds4.TRACKER_FAILING)
                    : capitalize(context.getString(ResourceIds4.TRACKER_MESSAGE));
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * Keeps the first endpoint with the lowest failure count, because the comparison is strict.
     * For example, fail counts [2, 0, 0] select index 1. Callers check that size() > 0 before
     * calling, since get(0) needs at least one element.
     */
    public final announce_endpoint selectEndpoint(announce_endpoint_vector vector) {
        if (vector.size() == 1) {
            return vector.get(0);
        } else {
            announce_endpoint endpoint = vector.get(0);
            for (int i = 0; i < vector.size(); i++) {
                if (vector.get(i).getFails() < endpoint.getFails()) {
                    endpoint = vector.get(i);
                }
            }
            return endpoint;
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * 0 verified and working
     * 1 updating
     * 2 no failures
     * 3 failures
     *
     * @param entry announce
     */
    public void update(announce_entry entry) {
        try {
            // Leaves url and message untouched and recomputes only the status; errors are
            // swallowed as in the constructor.
            if (entry.getEndpoints().size() > 0) {
                announce_endpoint endpoint = selectEndpoint(entry.getEndpoints());
                this.status = computeStatus(entry, endpoint);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The checks run in order, so a verified entry whose endpoint is working returns 0 even if
     * that endpoint has failures. Otherwise, 0 failures while updating gives 1, 0 failures gives
     * 2, and any failure count gives 3; for example, 1 failure while updating gives 3.
     */
    public final int computeStatus(announce_entry entry, announce_endpoint endpoint) {
        if (entry == null)
            return -1;

        if (entry.getVerified() && endpoint.is_working()) {
            return 0;
        } else if (endpoint.getFails() == 0 && endpoint.getUpdating()) {
            return 1;
        } else if (endpoint.getFails() == 0) {
            return 2;
        } else {
            return 3;
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public final String capitalize(String source) {
        // Null or empty input is returned as it is. Otherwise only the first character is
        // uppercased, so "failing" becomes "Failing".
        if (DbUtils2.isEmpty(source))
            return source;
        return source.substring(0, 1).toUpperCase() + source.substring(1);
    }

    // The callers' other names.
    public boolean isEnabled() {
        // True only for a non-null, non-empty URL.
        return url != null && !url.isEmpty();
    }

    public void setTrackerStatus(int status) {
        setStatus(status);
    }

    public void updateEntry(announce_entry entry) {
        update(entry);
    }

}
