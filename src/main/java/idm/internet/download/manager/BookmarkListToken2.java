package idm.internet.download.manager;

import acr.browser.lightning.database.BookMarkItem;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Holds the List<BookMarkItem> type for deserializing settings. owner (the ImportSettingsTask reading the settings) is only stored; ImportSettingsTask creates it without one.
 */
public class BookmarkListToken2 extends TypeToken<List<BookMarkItem>> {
    public final ImportSettingsTask owner;

    public BookmarkListToken2() {
        this(null);
    }

    public BookmarkListToken2(ImportSettingsTask owner) {
        this.owner = owner;
    }
}
