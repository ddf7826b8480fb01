package idm.internet.download.manager;

import app.download.SavedPage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<SavedPage> type for deserializing settings. owner is only stored.
 */
public class SavedPageListToken2 extends TypeToken<List<SavedPage>> {
    public final SettingsRestorer owner;

    public SavedPageListToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
