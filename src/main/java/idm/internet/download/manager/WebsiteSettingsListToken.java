package idm.internet.download.manager;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<WebsiteSettingsInfo> type for deserializing settings. owner is only stored.
 */
public class WebsiteSettingsListToken extends TypeToken<List<WebsiteSettingsInfo>> {
    public final SettingsRestorer owner;

    public WebsiteSettingsListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
