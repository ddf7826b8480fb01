package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, String> type for deserializing settings. owner is only stored.
 */
public class StringStringMapToken extends TypeToken<Map<String, String>> {
    public final SettingsRestorer owner;

    public StringStringMapToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
