/*
 * Typed access to the key/value entries of one backup source: find looks up an entry, getString
 * returns its text, and the int, long, float and boolean getters parse that text. Every getter
 * returns its default instead of throwing.
 */
package app.download;

public abstract class PreferenceStore<T extends BackupSource> extends PreferenceStore2<DownloadEntry3, T> {
    public PreferenceStore(T source, int order) {
        super(source, order);
    }

    /** The entry of key in this store's source (null when absent). */
    protected abstract DownloadEntry3 find(String key) throws Exception;

    /** Every entry of this store's source, not of the app's current settings. */
    @Override
    public abstract java.util.List<DownloadEntry3> getEntries();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(@"
                + Integer.toHexString(hashCode()) + "){"
                + "name=" + getName() + "}";
    }

    public String getString(String key) {
        return getString(key, "");
    }

    /**
     * Missing or unparsable values give 0.
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public float getFloat(String key, float defaultValue) {
        try {
            // getString(key) yields "" for a missing key, so parsing fails and the default is
            // returned; the null check only covers an entry whose value is null.
            String value = getString(key);
            return value != null ? Float.parseFloat(value) : defaultValue;
        } catch (Throwable th) {
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = getString(key);
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (Throwable th) {
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        try {
            String value = getString(key);
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (Throwable th) {
        }
        return defaultValue;
    }

    /**
     * The store's name is its source's name.
     */
    public String getName() {
        return getSource().getName();
    }

    public boolean contains(String key) {
        try {
            // A lookup that throws counts as absent.
            return find(key) != null;
        } catch (Exception e) {
        }
        return false;
    }

    public String getString(String key, String defaultValue) {
        try {
            DownloadEntry3 entry = find(key);
            // A found entry's value is returned as is, even if it is null.
            return entry == null ? defaultValue : entry.getValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            // Only "true" or "false" in any letter case count; e.g. "TRUE" gives true, while
            // "yes", "1" or a missing key give defaultValue.
            String str = getString(key);
            if (str == null) {
                return defaultValue;
            }
            if (str.equalsIgnoreCase("true")) {
                return true;
            }
            if (str.equalsIgnoreCase("false")) {
                return false;
            }
            return defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
