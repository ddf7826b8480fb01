package idm.internet.download.manager;

import acr.browser.lightning.database.HistoryRecord;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<HistoryRecord> type for deserializing settings. owner is only stored.
 */
public class HistoryListToken2 extends TypeToken<List<HistoryRecord>> {
    public final SettingsRestorer owner;

    public HistoryListToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
