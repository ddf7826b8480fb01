package app.download;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe map keyed by a task id or an info hash. Lookups and removals with an empty key
 * find nothing instead of throwing.
 */
public class TorrentMap<V> extends ConcurrentHashMap<String, V> {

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
