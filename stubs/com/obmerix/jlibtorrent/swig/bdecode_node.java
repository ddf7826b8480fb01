// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.bdecode_node of the renamed jlibtorrent
// binding: the root of a decoded bencoded buffer.
package com.obmerix.jlibtorrent.swig;

public class bdecode_node {
    entry root;

    public bdecode_node() {
    }

    /** Returns 0 on success; otherwise non-zero with the reason in ec. */
    public static int bdecode(byte_vector buffer, bdecode_node ret, error_code ec) {
        try {
            ret.root = entry.bdecode(buffer);
            ec.clear();
            return 0;
        } catch (IllegalArgumentException e) {
            ret.root = null;
            ec.assign(1, e.getMessage());
            return -1;
        }
    }

    public entry to_entry() {
        return root;
    }
}
