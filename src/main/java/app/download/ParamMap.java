package app.download;

import java.util.HashMap;
import java.util.Map;

/** The server's settings parameters (key to text value), as stored and handed to the loaders. */
public class ParamMap extends HashMap<String, String> {
    public ParamMap() {
        super();
    }

    public ParamMap(Map<String, String> map) {
        super(map == null ? new HashMap<String, String>() : map);
    }

    /** The value of key, or null when the server sent none. */
    public String getValue(String key) {
        return get(key);
    }

    public HashMap<String, String> getSettingsItems() {
        return new HashMap<>(this);
    }

    public String getStorage() {
        return get("storage");
    }
}
