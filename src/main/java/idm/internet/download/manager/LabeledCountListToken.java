package idm.internet.download.manager;

import app.download.LabeledCount;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<LabeledCount> type for deserializing settings. owner is only stored.
 */
public class LabeledCountListToken extends TypeToken<List<LabeledCount>> {
    public final SettingsRestorer owner;

    public LabeledCountListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
