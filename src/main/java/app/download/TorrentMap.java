package app.download;

import android.text.TextUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map keyed by a task id or an info hash. Keys are matched without regard to case,
 * since info hashes come lower-case from the engine and upper-case from the stored records.
 * Lookups and removals with an empty key find nothing instead of throwing.
 */
public class TorrentMap<V> extends ConcurrentHashMap<String, V> {

    private static Object norm(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.US) : key;
    }

    @Override
    public V put(String key, V value) {
        return super.put((String) norm(key), value);
    }

    @Override
    public V get(Object key) {
        return super.get(norm(key));
    }

    @Override
    public V remove(Object key) {
        return super.remove(norm(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(norm(key));
    }

    public V getTask(String key) {
        return TextUtils.isEmpty(key) ? null : get(key);
    }

    public V lookup(String key) {
        return getTask(key);
    }

    public V removeTask(String key) {
        return TextUtils.isEmpty(key) ? null : remove(key);
    }
}
