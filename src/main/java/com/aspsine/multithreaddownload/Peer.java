/*
 * Holds a snapshot of one connected torrent peer. It is copied field by field from the library's
 * peer_info, so the UI can pass it across components as a Parcelable and format it as a status
 * line. The counters are volatile so that a refresh written on one thread is seen by readers on
 * another. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.aspsine.multithreaddownload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.obmerix.jlibtorrent.TcpEndpoint;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.swig.peer_info;

import app.download.DbUtils2;

public class Peer implements Parcelable {
    public volatile int percent;
    public volatile int upSpeed;
    public volatile int downSpeed;
    public volatile float progress;
    public volatile long totalDownload;
    public volatile long totalUpload;
    public volatile boolean seed;
    public String client;
    public String ip;

    public Peer(peer_info info) {
        // A null info leaves every field at its default: zero counts, false seed and null client
        // and ip.
        if (info != null) {
            client = Vectors.byte_vector2utf8(info.get_client());
            ip = new TcpEndpoint(info.getIp()).toString();
            totalDownload = info.getTotal_download();
            totalUpload = info.getTotal_upload();
            progress = info.getProgress();
            // progress is a fraction from 0 to 1, and the cast truncates it. For example, 0.456
            // becomes 45, not 46.
            percent = (int) (progress * 100);
            upSpeed = info.getUp_speed();
            downSpeed = info.getDown_speed();
            // The peer counts as a seed only when the seed bit is set in the peer's flag word.
            seed = (info.get_flags() & peer_info.seed.to_int()) == peer_info.seed.to_int();
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (ip, client, the two totals,
     * percent, progress, down speed, up speed, seed). Reordering either side would shift every
     * value that follows.
     */
    public Peer(Parcel in) {
        ip = in.readString();
        client = in.readString();
        totalDownload = in.readLong();
        totalUpload = in.readLong();
        percent = in.readInt();
        progress = in.readFloat();
        downSpeed = in.readInt();
        upSpeed = in.readInt();
        // The boolean travels as a byte: any nonzero value reads back as true.
        seed = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(client);
        dest.writeLong(totalDownload);
        dest.writeLong(totalUpload);
        dest.writeInt(percent);
        dest.writeFloat(progress);
        dest.writeInt(downSpeed);
        dest.writeInt(upSpeed);
        dest.writeByte((byte) (seed ? 1 : 0));
    }

    public static final Creator<Peer> CREATOR = new Creator<Peer>() {
        @Override
        public Peer createFromParcel(Parcel in) {
            return new Peer(in);
        }

        @Override
        public Peer[] newArray(int size) {
            return new Peer[size];
        }
    };

    public float getProgress() {
        return progress;
    }

    public boolean isSeed() {
        return seed;
    }

    /**
     * Builds HTML such as "45% | <down>/s↓ <up>/s↑", with the arrows enlarged by big tags.
     * Html.fromHtml turns this into styled text, so the result is a CharSequence rather than a
     * String.
     */
    public CharSequence getStatusText() {
        String progress = percent + "%";
        String downloadSpeed = DbUtils2.formatSize(true, downSpeed) + "/s<big>\u2193</big> ";
        String uploadSpeed = DbUtils2.formatSize(true, upSpeed) + "/s<big>\u2191</big>";
        return Html.fromHtml(progress + " | " + downloadSpeed + uploadSpeed);
    }

    public String getClient() {
        return client;
    }

    public String getIp() {
        return ip;
    }

    // The callers' other names.
    public float getSpeed() {
        // Returns the download speed only, widened to float.
        return downSpeed;
    }

    public String getPercentText() {
        return percent + "%";
    }

}
