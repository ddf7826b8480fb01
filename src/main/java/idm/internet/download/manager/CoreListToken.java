package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List type of core.a elements for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class CoreListToken extends TypeToken<List<com.aspsine.multithreaddownload.core.a>> {
    public final ImportSettingsTask owner;

    public CoreListToken() {
        this(null);
    }

    public CoreListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
