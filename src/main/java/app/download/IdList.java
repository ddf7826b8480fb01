package app.download;

import java.util.Arrays;

/**
 * A growable list of int ids (token hashes) a filter is indexed by.
 */
public class IdList {
    private int[] values = new int[8];
    private int size = 0;

    public void add(int value) {
        if (size == values.length) values = Arrays.copyOf(values, size * 2);
        values[size++] = value;
    }

    public int get(int index) {
        return values[index];
    }

    public int size() {
        return size;
    }

    /**
     * True when no id was found, so the filter must be indexed by its domains or types instead.
     */
    public boolean isSimple() {
        return size == 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }
}
