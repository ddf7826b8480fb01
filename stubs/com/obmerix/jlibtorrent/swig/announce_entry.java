// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.announce_entry of the renamed
// jlibtorrent binding: a tracker URL with its tier and per-endpoint announce state.
package com.obmerix.jlibtorrent.swig;

import java.nio.charset.StandardCharsets;

public class announce_entry {
    private byte[] url;
    private short tier;
    private boolean verified;
    private final announce_endpoint_vector endpoints = new announce_endpoint_vector();

    public announce_entry() {
        this("");
    }

    public announce_entry(byte_vector url) {
        this.url = url.toArray();
    }

    public announce_entry(String url) {
        this.url = url.getBytes(StandardCharsets.UTF_8);
    }

    public byte_vector get_url() {
        return new byte_vector(url);
    }

    public void set_url(byte_vector url) {
        this.url = url.toArray();
    }

    public String url() {
        return new String(url, StandardCharsets.UTF_8);
    }

    public short getTier() {
        return tier;
    }

    public void setTier(short tier) {
        this.tier = tier;
    }

    public boolean getVerified() {
        return verified;
    }

    /**
     * Nothing here fills this list, whereas libtorrent keeps one endpoint in it per local listen
     * socket.
     */
    public announce_endpoint_vector getEndpoints() {
        return endpoints;
    }
}
