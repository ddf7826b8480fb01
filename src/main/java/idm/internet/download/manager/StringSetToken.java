package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.Set;

/**
 * Holds the Set<String> type for deserializing settings. owner is only stored.
 */
public class StringSetToken extends TypeToken<Set<String>> {
    public final SettingsRestorer owner;

    public StringSetToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
