// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.address of the renamed jlibtorrent
// binding: an IPv4 or IPv6 address.
package com.obmerix.jlibtorrent.swig;

import java.math.BigInteger;
import java.net.InetAddress;

public class address {
    final byte[] bytes;

    address(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Parses a numeric address; ec is set for anything else (no name lookup is made). */
    public static address from_string(String s, error_code ec) {
        ec.clear();
        String t = s == null ? "" : s.trim();
        if (t.isEmpty() || !t.matches("[0-9a-fA-F:.\\[\\]]+") || (!t.contains(":") && !t.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))) {
            ec.assign(22, "invalid address");
            return new address(new byte[4]);
        }
        try {
            return new address(InetAddress.getByName(t.replace("[", "").replace("]", "")).getAddress());
        } catch (Exception e) {
            ec.assign(22, "invalid address");
            return new address(new byte[4]);
        }
    }

    public boolean is_v4() {
        return bytes.length == 4;
    }

    public boolean is_v6() {
        return bytes.length == 16;
    }

    BigInteger value() {
        return new BigInteger(1, bytes);
    }

    public String to_string() {
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
