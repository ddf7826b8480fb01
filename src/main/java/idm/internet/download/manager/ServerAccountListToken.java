package idm.internet.download.manager;

import app.download.ServerAccount;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<ServerAccount> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class ServerAccountListToken extends TypeToken<List<ServerAccount>> {
    public final ImportSettingsTask owner;

    public ServerAccountListToken() {
        this(null);
    }

    public ServerAccountListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
