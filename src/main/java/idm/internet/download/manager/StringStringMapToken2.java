package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, String> type for deserializing settings. owner is only stored.
 */
public class StringStringMapToken2 extends TypeToken<Map<String, String>> {
    public final SettingsRestorer owner;

    public StringStringMapToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
