package app.download;

/** The data usage limits in the settings store: each period's settings (JSON) and counted usage. */
public class UsageStore {
    private final PreferenceStore2<Object, Object> prefs;

    public UsageStore(PreferenceStore2<Object, Object> prefs) {
        this.prefs = prefs;
    }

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
}
