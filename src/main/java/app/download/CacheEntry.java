package app.download;

import java.util.List;

/** The items found for one key, with the id of the last pass that tested them. */
public class CacheEntry<T> {
    public final List<T> items;
    public int visitId;

    public CacheEntry(List<T> items, int visitId) {
        this.items = items;
        this.visitId = visitId;
    }
}
