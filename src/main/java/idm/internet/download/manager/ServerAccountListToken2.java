package idm.internet.download.manager;

import app.download.ServerAccount;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<ServerAccount> type for deserializing settings. owner is only stored.
 */
public class ServerAccountListToken2 extends TypeToken<List<ServerAccount>> {
    public final SettingsRestorer owner;

    public ServerAccountListToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
