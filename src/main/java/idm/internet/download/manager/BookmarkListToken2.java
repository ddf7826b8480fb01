package idm.internet.download.manager;

import acr.browser.lightning.database.BookMarkItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<BookMarkItem> type for deserializing settings. owner is only stored.
 */
public class BookmarkListToken2 extends TypeToken<List<BookMarkItem>> {
    public final SettingsRestorer owner;

    public BookmarkListToken2(SettingsRestorer owner) {
        this.owner = owner;
    }
}
