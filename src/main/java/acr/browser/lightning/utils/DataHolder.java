package acr.browser.lightning.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands objects too large for an intent from one screen to the next: the sender saves them under
 * a key and passes the key, the receiver retrieves them by it.
 */
public final class DataHolder {
    private static final DataHolder INSTANCE = new DataHolder();

    private final Map<String, Object> data = new ConcurrentHashMap<>();

    public static DataHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the value (a null value removes the key) and returns the key.
     */
    public String save(String key, Object value) {
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
        return key;
    }

    public Object retrieve(String key) {
        return key == null ? null : data.get(key);
    }
}
