// Stand-in for the SWIG bitfield class of the renamed jlibtorrent binding that
// add_torrent_params.getHave_pieces() returns: one bit per piece, set when the piece is complete.
package com.obmerix.jlibtorrent.swig;

public class piece_index_bitfield {
    private final boolean[] bits;

    public piece_index_bitfield(boolean[] bits) {
        this.bits = bits == null ? new boolean[0] : bits.clone();
    }

    public int size() {
        return bits.length;
    }

    public boolean get_bit(int index) {
        return bits[index];
    }

    public int count() {
        int n = 0;
        for (boolean b : bits) if (b) n++;
        return n;
    }

    public boolean all_set() {
        return count() == bits.length;
    }
}
