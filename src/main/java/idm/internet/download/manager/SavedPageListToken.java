package idm.internet.download.manager;

import app.download.SavedPage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<SavedPage> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class SavedPageListToken extends TypeToken<List<SavedPage>> {
    public final ImportSettingsTask owner;

    public SavedPageListToken() {
        this(null);
    }

    public SavedPageListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
