// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.peer_info of the renamed jlibtorrent
// binding. This replacement reaches no peers, so the session never reports one; the class keeps
// the fields the app reads.
package com.obmerix.jlibtorrent.swig;

public class peer_info {
    public static final torrent_flags_t seed = new torrent_flags_t(0x400);

    String client = "";
    String ip = "";
    long totalDownload, totalUpload;
    float progress;
    int downSpeed, upSpeed;
    long flags;

    public byte_vector get_client() {
        return new byte_vector(client.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public tcp_endpoint getIp() {
        return new tcp_endpoint(ip, 0);
    }

    public long getTotal_download() {
        return totalDownload;
    }

    public long getTotal_upload() {
        return totalUpload;
    }

    public float getProgress() {
        return progress;
    }

    public int getDown_speed() {
        return downSpeed;
    }

    public int getUp_speed() {
        return upSpeed;
    }

    public long get_flags() {
        return flags;
    }
}
