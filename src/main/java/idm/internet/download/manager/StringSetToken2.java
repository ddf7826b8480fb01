package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

/**
 * Holds the Set<String> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class StringSetToken2 extends TypeToken<Set<String>> {
    public final ImportSettingsTask owner;

    public StringSetToken2() {
        this(null);
    }

    public StringSetToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
