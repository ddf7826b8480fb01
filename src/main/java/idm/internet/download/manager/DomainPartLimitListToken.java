package idm.internet.download.manager;

import app.download.DomainPartLimit;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<DomainPartLimit> type for deserializing settings. owner is only stored.
 */
public class DomainPartLimitListToken extends TypeToken<List<DomainPartLimit>> {
    public final SettingsRestorer owner;

    public DomainPartLimitListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
