package app.download;

import java.nio.ByteBuffer;

/**
 * A table of a flat buffer: a position in a little-endian buffer whose vtable gives each field's
 * offset, 0 for an absent field.
 */
public class BufferTable {
    public int bbPos;
    public ByteBuffer bb;
    public int vtableStart;
    public int vtableSize;

    public void initTable(int pos, ByteBuffer buffer) {
        bb = buffer;
        if (bb != null) {
            bbPos = pos;
            vtableStart = bbPos - bb.getInt(bbPos);
            vtableSize = bb.getShort(vtableStart);
        } else {
            bbPos = 0;
            vtableStart = 0;
            vtableSize = 0;
        }
    }

    /** The field's offset from the table start, or 0 when the vtable does not hold it. */
    public int offset(int vtableOffset) {
        return vtableOffset < vtableSize ? bb.getShort(vtableStart + vtableOffset) : 0;
    }

    /** Follows the reference stored at an absolute position. */
    public int indirect(int offset) {
        return offset + bb.getInt(offset);
    }

    /** The absolute position of the first element of the vector at a field offset. */
    public int vector(int offset) {
        offset += bbPos;
        return offset + bb.getInt(offset) + 4;
    }

}
