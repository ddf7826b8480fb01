/*
 * Reads and writes a length-prefixed binary format over a ByteStore, through one shared cursor,
 * position, that every relative read and write moves forward. Integers are big-endian four-byte
 * values. A length takes one byte for 0 to 127; otherwise it is a 0xFF marker followed by a
 * four-byte int. Strings are written one byte per char and read back either as ISO-8859-1 or
 * through ByteUtils.decode, so a reader must make the same sequence of calls as the writer did.
 */
package app.download;

import java.nio.charset.StandardCharsets;

public class ByteStream {

    public ByteStore store;
    public int position;

    public ByteStream(byte[] bytes) {
        store = new ByteStore(bytes);
        position = 0;
    }

    public static ByteStream wrap(byte[] bytes) {
        return new ByteStream(bytes);
    }

    public static ByteStream allocate(int capacity) {
        return new ByteStream(new byte[capacity]);
    }


    /**
     * Absolute write: the parameter shadows the field, so the byte goes to the given index and the
     * cursor does not move.
     */
    public void putByte(int position, byte value) {
        store.setByte(position, value);
    }

    /**
     * Each char is narrowed to its low eight bits, so only chars up to 0xFF come back unchanged
     * through readRawString. The length prefix counts chars, which here equals the number of bytes
     * written.
     */
    public void writeString(String string) {
        writeLength(string.length());
        for (int i = 0; i < string.length(); ++i)
            store.setByte(position++, (byte) string.charAt(i));
    }

    public void writeText(String string) {
        writeString(string);
    }


    // Lengths above 127 are written as a -1 marker byte followed by a 4-byte int.
    public void writeLength(int length) {
        // Example: 42 takes the single byte 2A, while 300 takes five bytes, FF 00 00 01 2C.
        if (length <= 127) {
            writeByte((byte) length);
        } else {
            writeByte((byte) 0xFF);
            writeInt(length);
        }
    }


    public String readString() {
        int length = readLength();
        // The cursor is moved past the whole string before copying, so the slice runs from
        // position - length up to the new position.
        position += length;
        byte[] strBytes = store.getBytes(position - length, position);
        String str = new String(strBytes, 0, strBytes.length);
        return (ByteUtils.decode(str));
    }


    public String readText() {
        return readRawString();
    }

    public int getPosition() {
        return position;
    }

    public int position() {
        return position;
    }

    /** The same form as writeLength: one byte up to 127, else a -1 marker and a 4-byte int. */
    public void writeVarInt(int value) {
        writeLength(value);
    }

    public int readVarInt() {
        return readLength();
    }

    public int readByteAsInt() {
        // getByte yields a signed byte, so 0xFF comes back as -1, which is the value readLength
        // tests for the long form.
        return store.getByte(position++);
    }


    public int[] readIntArray() {
        int length = readLength();
        int[] result = new int[length];
        for (int i = 0; i < length; ++i)
            result[i] = readInt();
        return result;
    }


    public String readRawString() {
        int length = readLength();
        position += length;
        byte[] strBytes = store.getBytes(position - length, position);
        return new String(strBytes, 0, strBytes.length, StandardCharsets.ISO_8859_1);
    }


    public byte readByte() {
        return store.getByte(position++);
    }


    public String readName() {
        return readRawString();
    }


    public String readLabel() {
        return readRawString();
    }


    public String readValue() {
        return readRawString();
    }


    public int readLength() {
        // Example: for the bytes FF 00 00 01 2C this reads -1, then readInt gives 300; a single
        // byte 2A gives 42.
        int length = readByteAsInt();
        if (length == -1)
            length = readInt();
        return length;
    }


    public boolean hasRemaining() {
        // True while the cursor is before store.length; it does not check that a whole value is
        // left to read.
        return (position < store.length);
    }


    public void release() {
        // The null check lets release run twice; the second call only resets the cursor.
        if (store != null) {
            store.release();
            store = null;
        }
        position = 0;
    }

    public void writeEncodedString(String string) {
        String encoded = ByteUtils.encode(string);
        writeLength(encoded.length());
        for (int i = 0; i < encoded.length(); ++i)
            store.setByte(position++, (byte) encoded.charAt(i));
    }

    /**
     * Most significant byte first, so 300 is written as 00 00 01 2C.
     */
    public void writeInt(int value) {
        store.setByte(position++, (byte) (value >>> 24));
        store.setByte(position++, (byte) (value >>> 16));
        store.setByte(position++, (byte) (value >>> 8));
        store.setByte(position++, (byte) (value & 0xFF));
    }

    public void writeLabel(String label) {
        writeString(label);
    }

    public void writeIntAsByte(int value) {
        store.setByte(position++, (byte) value);
    }

    /**
     * The element count is written in the length form, then four bytes per element; readIntArray
     * reads back the same layout.
     */
    public void writeIntArray(int[] value) {
        writeLength(value.length);
        for (int it : value)
            writeInt(it);
    }


    public void writeByte(byte value) {
        store.setByte(position++, value);
    }


    public void writeName(String name) {
        writeString(name);
    }


    public void writeValue(String value) {
        writeString(value);
    }


    public int readInt() {
        // The first byte is not masked, but its sign-extended bits are shifted out past bit 31, so
        // the result matches a masked read; the four pieces do not overlap, so + acts like |.
        return (store.getByte(position++) << 24) + ((store.getByte(position++) & 0xFF) << 16)
                + ((store.getByte(position++) & 0xFF) << 8) + (store.getByte(position++) & 0xFF);
    }
}
