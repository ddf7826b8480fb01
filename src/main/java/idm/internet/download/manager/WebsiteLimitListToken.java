package idm.internet.download.manager;

import com.google.gson.reflect.TypeToken;
import app.download.WebsiteLimit;

import java.util.List;

/**
 * Holds the List<WebsiteLimit> type for deserializing settings. owner is only stored.
 */
public class WebsiteLimitListToken extends TypeToken<List<WebsiteLimit>> {
    public final SettingsRestorer owner;

    public WebsiteLimitListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
