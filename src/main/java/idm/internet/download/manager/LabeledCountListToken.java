package idm.internet.download.manager;

import app.download.LabeledCount;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<LabeledCount> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class LabeledCountListToken extends TypeToken<List<LabeledCount>> {
    public final ImportSettingsTask owner;

    public LabeledCountListToken() {
        this(null);
    }

    public LabeledCountListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
