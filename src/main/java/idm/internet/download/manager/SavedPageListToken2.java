package idm.internet.download.manager;

import app.download.SavedPage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<SavedPage> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class SavedPageListToken2 extends TypeToken<List<SavedPage>> {
    public final ImportSettingsTask owner;

    public SavedPageListToken2() {
        this(null);
    }

    public SavedPageListToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
