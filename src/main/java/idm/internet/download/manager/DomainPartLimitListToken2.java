package idm.internet.download.manager;

import app.download.DomainPartLimit;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<DomainPartLimit> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class DomainPartLimitListToken2 extends TypeToken<List<DomainPartLimit>> {
    public final ImportSettingsTask owner;

    public DomainPartLimitListToken2() {
        this(null);
    }

    public DomainPartLimitListToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
