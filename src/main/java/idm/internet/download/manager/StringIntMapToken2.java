package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, Integer> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class StringIntMapToken2 extends TypeToken<Map<String, Integer>> {
    public final ImportSettingsTask owner;

    public StringIntMapToken2() {
        this(null);
    }

    public StringIntMapToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
