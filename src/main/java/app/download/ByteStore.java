package app.download;

import java.util.Arrays;

/** The byte buffer under a ByteStream: a fixed array read and written by index. */
public class ByteStore {
    public byte[] data;
    public int length;

    public ByteStore(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public byte getByte(int index) {
        return data[index];
    }

    public void setByte(int index, byte value) {
        data[index] = value;
    }

    /** A copy of the bytes from start (inclusive) to end (exclusive). */
    public byte[] getBytes(int start, int end) {
        return Arrays.copyOfRange(data, start, end);
    }

    public void release() {
        data = null;
        length = 0;
    }
}
