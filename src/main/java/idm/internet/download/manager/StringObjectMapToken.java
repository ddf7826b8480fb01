package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, Object> type for deserializing settings. owner is only stored.
 */
public class StringObjectMapToken extends TypeToken<Map<String, Object>> {
    public final SettingsRestorer owner;

    public StringObjectMapToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
