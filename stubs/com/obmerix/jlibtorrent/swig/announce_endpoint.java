// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.announce_endpoint of the renamed
// jlibtorrent binding: the announce state of one tracker on one local endpoint. With no network
// here, nothing is ever announced, so an endpoint stays fresh (no fails, not updating).
package com.obmerix.jlibtorrent.swig;

public class announce_endpoint {
    int fails;
    boolean updating;
    String message = "";

    public announce_endpoint() {
    }

    public int getFails() {
        return fails;
    }

    public boolean getUpdating() {
        return updating;
    }

    public byte_vector get_message() {
        return new byte_vector(message.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public boolean is_working() {
        return fails == 0;
    }
}
