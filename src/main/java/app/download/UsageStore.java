/*
 * Saves and loads three usage-limit periods, each under a one-letter key prefix: "m" for the
 * monthly or primary setting, "w" for the weekly or secondary one, and "d" for the daily or
 * tertiary one. Each period has two entries. One is the JSON of the whole ConfigPayload under
 * "<prefix>dusgo", and the other is the payload's own serialize() text under "<prefix>dusgd". The
 * save target picks which of the two entries is written, while loading always reads both back
 * together.
 */
package app.download;

/** The data usage limits in the settings store: each period's settings (JSON) and counted usage. */
public class UsageStore {
    private final PreferenceStore2<Object, Object> prefs;

    public UsageStore(PreferenceStore2<Object, Object> prefs) {
        this.prefs = prefs;
    }

    /**
     * SESSION_SETTING writes only the JSON entry, SESSION_DATA writes only the serialized one, and
     * BOTH writes both. Any other target writes nothing.
     */
    private void save(String prefix, ConfigPayload config, ConfigPayload.SaveTarget target) {
        if (target == ConfigPayload.SaveTarget.SESSION_SETTING || target == ConfigPayload.SaveTarget.BOTH) {
            prefs.putString(prefix + "dusgo", JsonHelper.getInstance().toJson(config));
        }
        if (target == ConfigPayload.SaveTarget.SESSION_DATA || target == ConfigPayload.SaveTarget.BOTH) {
            prefs.putString(prefix + "dusgd", config.serialize());
        }
    }

    public void saveMonthly(ConfigPayload config, ConfigPayload.SaveTarget target) {
        save("m", config, target);
    }

    public void saveWeekly(ConfigPayload config, ConfigPayload.SaveTarget target) {
        save("w", config, target);
    }

    public void saveDaily(ConfigPayload config, ConfigPayload.SaveTarget target) {
        save("d", config, target);
    }

    /** A period's limit as stored ("<prefix>dusgo", with its usage "<prefix>dusgd" attached); null when absent or unreadable. */
    private ConfigPayload load(String prefix) {
        try {
            String json = prefs.getString(prefix + "dusgo");
            if (json != null && !json.isEmpty()) {
                ConfigPayload config = JsonHelper.getInstance().fromJson(json, ConfigPayload.class);
                // The counted usage is laid onto the object built from the JSON. A missing or
                // empty JSON entry returns null, and so does an exception from either step,
                // because the catch swallows it.
                config.deserialize(prefs.getString(prefix + "dusgd"));
                return config;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Primary, secondary and tertiary read the same entries as monthly, weekly and daily, and the
     * save*Setting methods below forward in the same way.
     */
    public ConfigPayload getPrimarySetting() {
        return load("m");
    }

    public ConfigPayload getSecondarySetting() {
        return load("w");
    }

    public ConfigPayload getTertiarySetting() {
        return load("d");
    }

    public void savePrimarySetting(ConfigPayload config, ConfigPayload.SaveTarget target) {
        saveMonthly(config, target);
    }

    public void saveSecondarySetting(ConfigPayload config, ConfigPayload.SaveTarget target) {
        saveWeekly(config, target);
    }

    public void saveTertiarySetting(ConfigPayload config, ConfigPayload.SaveTarget target) {
        saveDaily(config, target);
    }

    /** The app's cache folder (cleared after an import of settings). */
    public String getAndroidCachePath() {
        return DbUtils2.getAppContext().getCacheDir().getAbsolutePath();
    }
}
