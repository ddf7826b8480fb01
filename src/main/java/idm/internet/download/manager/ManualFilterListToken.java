package idm.internet.download.manager;

import app.download.ManualFilter;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<ManualFilter> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class ManualFilterListToken extends TypeToken<List<ManualFilter>> {
    public final ImportSettingsTask owner;

    public ManualFilterListToken() {
        this(null);
    }

    public ManualFilterListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
