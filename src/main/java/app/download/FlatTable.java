/*
 * Reads fields of a table in a ByteBuffer through the BufferTable offset and vector helpers, once
 * assign or init has set the position; a zero offset marks an absent field, which yields zero or
 * false.
 */
package app.download;

import java.nio.ByteBuffer;

public final class FlatTable extends BufferTable {

    public short getShortA() {
        int o = this.offset(8);
        return o != 0 ? this.bb.getShort(o + this.bbPos) : 0;
    }

    public FlatTable assign(int pos, ByteBuffer bb) {
        this.init(pos, bb);
        return this;
    }

    public boolean getFlag() {
        int o = this.offset(6);
        return o != 0 && this.bb.get(o + this.bbPos) != 0;
    }

    public void init(int pos, ByteBuffer bb) {
        this.initTable(pos, bb);
    }

    public int getElement(int j) {
        int o = this.offset(16);
        // Elements are four-byte ints, so index 2 reads at the vector start plus 8.
        return o != 0 ? this.bb.getInt(this.vector(o) + j * 4) : 0;
    }

    public int getIntA() {
        int o = this.offset(4);
        return o != 0 ? this.bb.getInt(o + this.bbPos) : 0;
    }

    public short getShortB() {
        int o = this.offset(12);
        return o != 0 ? this.bb.getShort(o + this.bbPos) : 0;
    }

    public short getShortC() {
        int o = this.offset(14);
        return o != 0 ? this.bb.getShort(o + this.bbPos) : 0;
    }

    public int getRef() {
        int o = this.offset(16);
        // Reads the int stored four bytes before the vector that getElement indexes.
        return o != 0 ? this.bb.getInt(this.vector(o) - 4) : 0;
    }
}
