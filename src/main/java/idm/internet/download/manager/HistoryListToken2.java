package idm.internet.download.manager;

import acr.browser.lightning.database.HistoryRecord;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<HistoryRecord> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class HistoryListToken2 extends TypeToken<List<HistoryRecord>> {
    public final ImportSettingsTask owner;

    public HistoryListToken2() {
        this(null);
    }

    public HistoryListToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
