// Stand-in for com.obmerix.jlibtorrent.TcpEndpoint of the renamed jlibtorrent binding: an address
// and port, shown as "address:port" ("[v6]:port" for IPv6).
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.tcp_endpoint;

public class TcpEndpoint {
    private final tcp_endpoint e;

    public TcpEndpoint(tcp_endpoint e) {
        this.e = e;
    }

    public TcpEndpoint(String address, int port) {
        this(new tcp_endpoint(address, port));
    }

    public tcp_endpoint swig() {
        return e;
    }

    public String address() {
        return e.address();
    }

    public int port() {
        return e.port();
    }

    @Override
    public String toString() {
        String a = e.address();
        return (a.contains(":") ? "[" + a + "]" : a) + ":" + e.port();
    }
}
