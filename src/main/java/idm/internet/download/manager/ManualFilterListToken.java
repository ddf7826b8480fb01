package idm.internet.download.manager;

import app.download.ManualFilter;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<ManualFilter> type for deserializing settings. owner is only stored.
 */
public class ManualFilterListToken extends TypeToken<List<ManualFilter>> {
    public final SettingsRestorer owner;

    public ManualFilterListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
