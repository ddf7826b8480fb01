package idm.internet.download.manager;

import app.download.FilterSource;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<FilterSource> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class FilterSourceListToken extends TypeToken<List<FilterSource>> {
    public final ImportSettingsTask owner;

    public FilterSourceListToken() {
        this(null);
    }

    public FilterSourceListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
