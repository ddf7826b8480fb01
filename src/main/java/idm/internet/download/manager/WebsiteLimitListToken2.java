package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;
import app.download.WebsiteLimit;

import java.util.List;

/**
 * Holds the List<WebsiteLimit> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class WebsiteLimitListToken2 extends TypeToken<List<WebsiteLimit>> {
    public final ImportSettingsTask owner;

    public WebsiteLimitListToken2() {
        this(null);
    }

    public WebsiteLimitListToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
