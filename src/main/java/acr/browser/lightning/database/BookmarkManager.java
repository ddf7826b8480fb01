package acr.browser.lightning.database;

import android.content.Context;

import acr.browser.lightning.view.BookmarksWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The browser's bookmarks, kept in the files directory as bookmarks.dat: one JSON object a line,
 * as BookmarksWriter saves them.
 */
public class BookmarkManager {

    /** Every saved bookmark, in file order. */
    public List<BookMarkItem> getAllBookmarks(Context context) {
        List<BookMarkItem> list = new ArrayList<>();
        File file = new File(context.getFilesDir(), BookmarksWriter.FILE_BOOKMARKS);
        if (!file.exists()) return list;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                try {
                    JSONObject json = new JSONObject(line);
                    BookMarkItem item = new BookMarkItem(json.optString(BookmarksWriter.KEY_UUID, null),
                            json.optString(BookmarksWriter.URL, ""), json.optString(BookmarksWriter.TITLE, ""));
                    item.setFolder(json.optString(BookmarksWriter.FOLDER, ""));
                    item.setOrder(json.optInt(BookmarksWriter.ORDER, 0));
                    item.setFolderOrder(json.optInt(BookmarksWriter.FOLDER_ORDER, 0));
                    item.setModifiedDate(json.optLong(BookmarksWriter.MOD_DATE, 0L));
                    list.add(item);
                } catch (JSONException ignored) {
                    // A damaged line is skipped; the other bookmarks still load.
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }

    /** The bookmarklets (javascript: bookmarks); sorted puts them in the bookmarks' own order. */
    public List<BookMarkItem> getAllJavascriptBookmarks(Context context, boolean sorted) {
        List<BookMarkItem> list = new ArrayList<>();
        for (BookMarkItem item : getAllBookmarks(context)) {
            if (item.isJavaScript()) list.add(item);
        }
        if (sorted) Collections.sort(list);
        return list;
    }
}
