package idm.internet.download.manager;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<WebsiteSettingsInfo> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class WebsiteSettingsListToken extends TypeToken<List<WebsiteSettingsInfo>> {
    public final ImportSettingsTask owner;

    public WebsiteSettingsListToken() {
        this(null);
    }

    public WebsiteSettingsListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
