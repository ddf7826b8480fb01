package idm.internet.download.manager;

import app.download.SelectionItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<SelectionItem> type for deserializing settings. owner is only stored.
 */
public class SelectionItemListToken extends TypeToken<List<SelectionItem>> {
    public final SettingsRestorer owner;

    public SelectionItemListToken(SettingsRestorer owner) {
        this.owner = owner;
    }
}
