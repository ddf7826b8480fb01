package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List type of core.a elements for deserializing settings. owner is only stored.
 */
public class CoreListToken extends TypeToken<List<com.aspsine.multithreaddownload.core.a>> {
    public final SettingsRestorer owner;

    public CoreListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
