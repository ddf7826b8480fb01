// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.sha1_hash of the renamed jlibtorrent
// binding: a 20-byte SHA-1 digest (a torrent's info hash).
package com.obmerix.jlibtorrent.swig;

import java.util.Arrays;
import java.util.Locale;

public class sha1_hash {
    final byte[] bytes;

    public sha1_hash() {
        bytes = new byte[20];
    }

    public sha1_hash(byte_vector s) {
        this(s.toArray());
    }

    public sha1_hash(byte[] digest) {
        if (digest.length != 20) throw new IllegalArgumentException("sha1_hash needs 20 bytes");
        bytes = digest.clone();
    }

    public static sha1_hash from_hex(String hex) {
        if (hex == null || hex.length() != 40) throw new IllegalArgumentException("invalid sha1 hex: " + hex);
        byte[] b = new byte[20];
        for (int i = 0; i < 20; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new sha1_hash(b);
    }

    public String to_hex() {
        StringBuilder sb = new StringBuilder(40);
        for (byte b : bytes) sb.append(String.format(Locale.US, "%02x", b & 0xff));
        return sb.toString();
    }

    public byte_vector to_bytes() {
        return new byte_vector(bytes);
    }

    public boolean is_all_zeros() {
        for (byte b : bytes) if (b != 0) return false;
        return true;
    }

    public boolean op_eq(sha1_hash o) {
        // A null argument gives false here, while SWIG's generated code for a const reference
        // parameter throws NullPointerException on null.
        return o != null && Arrays.equals(bytes, o.bytes);
    }

    public boolean op_ne(sha1_hash o) {
        return !op_eq(o);
    }

    public int hash_code() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof sha1_hash && op_eq((sha1_hash) o);
    }

    @Override
    public int hashCode() {
        return hash_code();
    }
}
