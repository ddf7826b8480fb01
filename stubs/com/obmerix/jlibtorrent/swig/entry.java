// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.entry of the renamed jlibtorrent
// binding (libtorrent's bencoded value: integer, string, list or dictionary), written in Java.
package com.obmerix.jlibtorrent.swig;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class entry {
    public enum data_type { int_t, string_t, list_t, dictionary_t, undefined_t }

    data_type type = data_type.undefined_t;
    long integer;
    byte[] string;
    List<entry> list;
    // keys are byte strings kept as ISO-8859-1, so the map's order is bencoding's raw byte order
    TreeMap<String, entry> dict;
    // where a decoded value stood in its source buffer (the info hash is taken over these bytes)
    byte[] src;
    int srcStart, srcEnd;

    public entry() {
    }

    public entry(long value) {
        type = data_type.int_t;
        integer = value;
    }

    public entry(String value) {
        this(value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8));
    }

    public entry(byte[] value) {
        type = data_type.string_t;
        string = value;
    }

    public static entry newList() {
        entry e = new entry();
        e.type = data_type.list_t;
        e.list = new ArrayList<>();
        return e;
    }

    public static entry newDict() {
        entry e = new entry();
        e.type = data_type.dictionary_t;
        e.dict = new TreeMap<>();
        return e;
    }

    public data_type type() {
        return type;
    }

    public long integer() {
        return integer;
    }

    public String string() {
        return string == null ? null : new String(string, StandardCharsets.UTF_8);
    }

    public byte[] bytes() {
        return string;
    }

    public List<entry> list() {
        return list;
    }

    public entry get(String key) {
        return dict == null ? null : dict.get(key);
    }

    public entry set(String key, entry value) {
        src = null;
        dict.put(key, value);
        return this;
    }

    public entry set(String key, long value) {
        return set(key, new entry(value));
    }

    public entry set(String key, String value) {
        return set(key, new entry(value));
    }

    public entry add(entry value) {
        src = null;
        list.add(value);
        return this;
    }

    public Map<String, entry> dict() {
        return dict;
    }

    public String getString(String key) {
        entry e = get(key);
        return e != null && e.type == data_type.string_t ? e.string() : null;
    }

    public long getLong(String key, long def) {
        entry e = get(key);
        return e != null && e.type == data_type.int_t ? e.integer : def;
    }

    /** The exact bytes this value was decoded from, or its fresh encoding. */
    public byte[] raw() {
        if (src != null) {
            byte[] out = new byte[srcEnd - srcStart];
            System.arraycopy(src, srcStart, out, 0, out.length);
            return out;
        }
        return encode();
    }

    public byte_vector bencode() {
        return new byte_vector(encode());
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        return out.toByteArray();
    }

    private void write(ByteArrayOutputStream out) {
        if (src != null) {
            // a decoded value is written back byte for byte, so hashes over it stay the same
            out.write(src, srcStart, srcEnd - srcStart);
            return;
        }
        switch (type) {
            case int_t:
                ascii(out, "i" + integer + "e");
                break;
            case string_t:
                ascii(out, string.length + ":");
                out.write(string, 0, string.length);
                break;
            case list_t:
                out.write('l');
                for (entry e : list) e.write(out);
                out.write('e');
                break;
            case dictionary_t:
                out.write('d');
                for (Map.Entry<String, entry> kv : dict.entrySet()) {
                    byte[] k = kv.getKey().getBytes(StandardCharsets.ISO_8859_1);
                    ascii(out, k.length + ":");
                    out.write(k, 0, k.length);
                    kv.getValue().write(out);
                }
                out.write('e');
                break;
            default:
                // an undefined entry encodes as an empty string, as libtorrent does
                ascii(out, "0:");
        }
    }

    private static void ascii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    public static entry bdecode(byte_vector buffer) {
        return decode(buffer.toArray());
    }

    /** Decodes a whole bencoded buffer; throws IllegalArgumentException on malformed data. */
    public static entry decode(byte[] data) {
        int[] pos = {0};
        entry e = decode(data, pos, 0);
        if (pos[0] != data.length) {
            throw new IllegalArgumentException("trailing data after bencoded value");
        }
        return e;
    }

    private static entry decode(byte[] d, int[] pos, int depth) {
        if (depth > 100) throw new IllegalArgumentException("bencoding nested too deep");
        if (pos[0] >= d.length) throw new IllegalArgumentException("unexpected end of data");
        int start = pos[0];
        byte c = d[start];
        entry e;
        if (c == 'i') {
            int end = indexOf(d, (byte) 'e', start + 1);
            try {
                e = new entry(Long.parseLong(new String(d, start + 1, end - start - 1, StandardCharsets.US_ASCII)));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("invalid integer in bencoding");
            }
            pos[0] = end + 1;
        } else if (c >= '0' && c <= '9') {
            int colon = indexOf(d, (byte) ':', start);
            int len;
            try {
                len = Integer.parseInt(new String(d, start, colon - start, StandardCharsets.US_ASCII));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("invalid string length in bencoding");
            }
            if (len < 0 || colon + 1 + len > d.length) throw new IllegalArgumentException("string runs past end of data");
            byte[] s = new byte[len];
            System.arraycopy(d, colon + 1, s, 0, len);
            e = new entry(s);
            pos[0] = colon + 1 + len;
        } else if (c == 'l') {
            e = newList();
            pos[0]++;
            while (true) {
                if (pos[0] >= d.length) throw new IllegalArgumentException("unterminated list");
                if (d[pos[0]] == 'e') break;
                e.list.add(decode(d, pos, depth + 1));
            }
            pos[0]++;
        } else if (c == 'd') {
            e = newDict();
            pos[0]++;
            while (true) {
                if (pos[0] >= d.length) throw new IllegalArgumentException("unterminated dictionary");
                if (d[pos[0]] == 'e') break;
                entry key = decode(d, pos, depth + 1);
                if (key.type != data_type.string_t) throw new IllegalArgumentException("dictionary key is not a string");
                e.dict.put(new String(key.string, StandardCharsets.ISO_8859_1), decode(d, pos, depth + 1));
            }
            pos[0]++;
        } else {
            throw new IllegalArgumentException("invalid bencoding at offset " + start);
        }
        // libtorrent's entry keeps dictionaries in a sorted map and re-encodes them in key order.
        // Here a decoded value is written back as it arrived, so unsorted input keys stay
        // unsorted.
        e.src = d;
        e.srcStart = start;
        e.srcEnd = pos[0];
        return e;
    }

    private static int indexOf(byte[] d, byte b, int from) {
        for (int i = from; i < d.length; i++) {
            if (d[i] == b) return i;
        }
        throw new IllegalArgumentException("unexpected end of data");
    }
}
