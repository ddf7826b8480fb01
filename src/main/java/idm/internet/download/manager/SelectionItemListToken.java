package idm.internet.download.manager;

import app.download.SelectionItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<SelectionItem> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class SelectionItemListToken extends TypeToken<List<SelectionItem>> {
    public final ImportSettingsTask owner;

    public SelectionItemListToken() {
        this(null);
    }

    public SelectionItemListToken(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
