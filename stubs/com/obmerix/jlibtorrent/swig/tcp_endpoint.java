// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.tcp_endpoint of the renamed jlibtorrent
// binding: an address and port.
package com.obmerix.jlibtorrent.swig;

public class tcp_endpoint {
    private final String address;
    private final int port;

    public tcp_endpoint(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String address() {
        return address;
    }

    public int port() {
        return port;
    }
}
