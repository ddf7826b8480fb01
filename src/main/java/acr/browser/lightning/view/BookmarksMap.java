/*
 * A concurrent map of bookmarks whose overridden lookup, insertion and removal methods pass each
 * key through DbUtils2.normalizeKey with "/", so keys that normalize alike share one entry. Null
 * keys give null or false here instead of the NullPointerException ConcurrentHashMap would throw.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;

import app.download.DbUtils2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookmarksMap extends ConcurrentHashMap<String, BookMarkItem> {
    @Override
    public boolean containsKey(Object key) {
        //noinspection SuspiciousMethodCalls
        return !(key == null) && super.containsKey(DbUtils2.normalizeKey(key.toString(), "/"));
    }

    @Override
    public BookMarkItem get(Object key) {
        if (key == null) {
            return null;
        }
        //noinspection SuspiciousMethodCalls
        return super.get(DbUtils2.normalizeKey(key.toString(), "/"));
    }

    @Override
    public BookMarkItem put(String key, BookMarkItem value) {
        if (key == null) return null;
        return super.put(DbUtils2.normalizeKey(key, "/"), value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends BookMarkItem> map) {
        // Routes each entry through put, so its key is normalized and a null key is skipped.
        for (Map.Entry<? extends String, ? extends BookMarkItem> entry: map.entrySet()){
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public BookMarkItem remove(Object key) {
        if (key == null) return null;
        return super.remove(DbUtils2.normalizeKey(key.toString(), "/"));
    }

    @Override
    public boolean remove(Object key, Object value) {
        if (key == null) return false;
        return super.remove(DbUtils2.normalizeKey(key.toString(), "/"), value);
    }
}
