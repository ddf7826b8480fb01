package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Holds the Map<String, Integer> type for deserializing settings. owner is only stored.
 */
public class StringIntMapToken2 extends TypeToken<Map<String, Integer>> {
    public final SettingsRestorer owner;

    public StringIntMapToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
