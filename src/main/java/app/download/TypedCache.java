/*
 * Holds string-keyed values behind one lock: every method is synchronized on the cache, so each
 * single call is atomic, but a contains followed by a put is not.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

/** A small keyed cache of computed values of one type. */
public class TypedCache<T> {
    private final Map<String, T> values = new HashMap<>();

    /**
     * Returns null both for an absent key and for a key stored with null; contains tells the two
     * apart.
     */
    public synchronized T get(String key) {
        return values.get(key);
    }

    public synchronized void put(String key, T value) {
        values.put(key, value);
    }

    public synchronized boolean contains(String key) {
        return values.containsKey(key);
    }

    public synchronized void clear() {
        values.clear();
    }
}
