package idm.internet.download.manager;

import com.aspsine.multithreaddownload.StringPair;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<StringPair> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class StringPairListToken extends TypeToken<List<StringPair>> {
    public final ImportSettingsTask owner;

    public StringPairListToken() {
        this(null);
    }

    public StringPairListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
