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

    public boolean hasKey(String key) {
        return containsKey(key);
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        String v = get(key);
        return v != null ? v : defaultValue;
    }

    /** "true"/"false" (any case), else the default. */
    public boolean getBoolean(String key, boolean defaultValue) {
        String v = get(key);
        if (v == null) {
            return defaultValue;
        }
        return v.equalsIgnoreCase("true") || (!v.equalsIgnoreCase("false") && defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(get(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The folder paths among the values (absolute paths), for the folders to be created. */
    public java.util.List<String> getPaths() {
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (String v : values()) {
            if (v != null && v.startsWith("/")) paths.add(v);
        }
        return paths;
    }

    /** A tile's action number, -1 when unset. */
    public int getTileAction(String key) {
        return getInt(key, -1);
    }
}
