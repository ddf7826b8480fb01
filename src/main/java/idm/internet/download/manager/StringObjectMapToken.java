package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, Object> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class StringObjectMapToken extends TypeToken<Map<String, Object>> {
    public final ImportSettingsTask owner;

    public StringObjectMapToken() {
        this(null);
    }

    public StringObjectMapToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
