// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.byte_vector (std::vector<int8_t>) of the
// renamed jlibtorrent binding, backed by a Java byte array.
package com.obmerix.jlibtorrent.swig;

import java.util.Arrays;

/**
 * Holds bytes in an array that doubles from 16 when full; only the first size entries count, and
 * toArray copies them out.
 */
public class byte_vector {
    private byte[] data;
    private int size;

    public byte_vector() {
        data = new byte[16];
    }

    public byte_vector(byte[] bytes) {
        data = bytes.clone();
        size = bytes.length;
    }

    public long size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    public void push_back(byte b) {
        if (size == data.length) data = Arrays.copyOf(data, Math.max(16, size * 2));
        data[size++] = b;
    }

    public void add(byte b) {
        push_back(b);
    }

    public byte get(int i) {
        if (i < 0 || i >= size) throw new IndexOutOfBoundsException("vector index out of range");
        return data[i];
    }

    public void set(int i, byte b) {
        if (i < 0 || i >= size) throw new IndexOutOfBoundsException("vector index out of range");
        data[i] = b;
    }

    public void resize(long n) {
        if (n > data.length) data = Arrays.copyOf(data, (int) n);
        for (int i = size; i < n; i++) data[i] = 0;
        size = (int) n;
    }

    public byte[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
