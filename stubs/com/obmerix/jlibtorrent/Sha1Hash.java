// Stand-in for com.obmerix.jlibtorrent.Sha1Hash of the renamed jlibtorrent binding: a 20-byte
// SHA-1 digest, shown as 40 lower-case hex digits.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.sha1_hash;

public class Sha1Hash implements Comparable<Sha1Hash> {
    private final sha1_hash h;

    public Sha1Hash(sha1_hash h) {
        this.h = h;
    }

    public Sha1Hash(String hex) {
        this(sha1_hash.from_hex(hex.toLowerCase(java.util.Locale.US)));
    }

    public Sha1Hash(byte[] bytes) {
        this(new sha1_hash(bytes));
    }

    public sha1_hash swig() {
        return h;
    }

    public String toHex() {
        return h.to_hex();
    }

    public boolean isAllZeros() {
        return h.is_all_zeros();
    }

    @Override
    public int compareTo(Sha1Hash o) {
        return toHex().compareTo(o.toHex());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha1Hash && h.op_eq(((Sha1Hash) o).h);
    }

    @Override
    public int hashCode() {
        return h.hash_code();
    }

    @Override
    public String toString() {
        return toHex();
    }
}
