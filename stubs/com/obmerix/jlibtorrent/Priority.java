// Stand-in for com.obmerix.jlibtorrent.Priority of the renamed jlibtorrent binding: a file or
// piece priority, 0 (IGNORE, not downloaded) to 7.
package com.obmerix.jlibtorrent;

import java.util.Arrays;

public enum Priority {
    IGNORE(0), NORMAL(1), TWO(2), THREE(3), FOUR(4), FIVE(5), SIX(6), SEVEN(7), UNKNOWN(-1);

    private final int swigValue;

    Priority(int swigValue) {
        this.swigValue = swigValue;
    }

    public int swig() {
        return swigValue;
    }

    public static Priority fromSwig(int swigValue) {
        for (Priority p : values()) {
            if (p.swigValue == swigValue) return p;
        }
        return UNKNOWN;
    }

    public static Priority[] array(Priority value, int size) {
        Priority[] arr = new Priority[size];
        Arrays.fill(arr, value);
        return arr;
    }
}
