package idm.internet.download.manager;

import acr.browser.lightning.database.HistoryRecord;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<HistoryRecord> type for deserializing settings. owner is only stored.
 */
public class HistoryListToken extends TypeToken<List<HistoryRecord>> {
    public final SettingsRestorer owner;

    public HistoryListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
