package idm.internet.download.manager;

import app.download.FilterSource;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<FilterSource> type for deserializing settings. owner is only stored.
 */
public class FilterSourceListToken extends TypeToken<List<FilterSource>> {
    public final SettingsRestorer owner;

    public FilterSourceListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
