package idm.internet.download.manager;

import app.download.DomainPartLimit;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<DomainPartLimit> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class DomainPartLimitListToken extends TypeToken<List<DomainPartLimit>> {
    public final ImportSettingsTask owner;

    public DomainPartLimitListToken() {
        this(null);
    }

    public DomainPartLimitListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
