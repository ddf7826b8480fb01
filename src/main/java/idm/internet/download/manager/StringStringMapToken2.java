package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, String> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class StringStringMapToken2 extends TypeToken<Map<String, String>> {
    public final ImportSettingsTask owner;

    public StringStringMapToken2() {
        this(null);
    }

    public StringStringMapToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
