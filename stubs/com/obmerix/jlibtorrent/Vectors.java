// Stand-in for com.obmerix.jlibtorrent.Vectors of the renamed jlibtorrent binding: conversions
// between Java values and the binding's vectors.
package com.obmerix.jlibtorrent;

import com.obmerix.jlibtorrent.swig.byte_vector;
import com.obmerix.jlibtorrent.swig.string_vector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Vectors {
    private Vectors() {
    }

    public static byte_vector bytes2byte_vector(byte[] bytes) {
        return new byte_vector(bytes);
    }

    public static byte[] byte_vector2bytes(byte_vector v) {
        return v.toArray();
    }

    public static String byte_vector2ascii(byte_vector v) {
        return new String(v.toArray(), StandardCharsets.US_ASCII);
    }

    public static String byte_vector2utf8(byte_vector v) {
        return new String(v.toArray(), StandardCharsets.UTF_8);
    }

    public static byte_vector ascii2byte_vector(String s) {
        return new byte_vector(s.getBytes(StandardCharsets.US_ASCII));
    }

    public static List<String> string_vector2list(string_vector v) {
        List<String> l = new ArrayList<>((int) v.size());
        for (int i = 0; i < v.size(); i++) l.add(v.get(i));
        return l;
    }
}
