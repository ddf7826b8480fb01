// Stand-in for the SWIG class com.obmerix.jlibtorrent.swig.ip_filter of the renamed jlibtorrent
// binding: address ranges with access flags (1 = blocked). A later rule overrides earlier ones
// where they overlap, as in libtorrent.
package com.obmerix.jlibtorrent.swig;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class ip_filter {
    public static final long blocked = 1;

    private static final class Rule {
        final boolean v4;
        final BigInteger first, last;
        final long flags;

        Rule(address first, address last, long flags) {
            this.v4 = first.is_v4();
            this.first = first.value();
            this.last = last.value();
            this.flags = flags;
        }
    }

    private final List<Rule> rules = new ArrayList<>();

    public void add_rule(address first, address last, long flags) {
        if (first.is_v4() != last.is_v4()) throw new IllegalArgumentException("address family mismatch");
        synchronized (rules) {
            rules.add(new Rule(first, last, flags));
        }
    }

    public long access(address addr) {
        BigInteger v = addr.value();
        synchronized (rules) {
            for (int i = rules.size() - 1; i >= 0; i--) {
                Rule r = rules.get(i);
                if (r.v4 == addr.is_v4() && r.first.compareTo(v) <= 0 && r.last.compareTo(v) >= 0) return r.flags;
            }
        }
        return 0;
    }

    public int size() {
        synchronized (rules) {
            return rules.size();
        }
    }

    /** Frees the filter; it holds no rules afterwards. */
    public void delete() {
        synchronized (rules) {
            rules.clear();
        }
    }
}
