/*
 * Saves bookmarks as JSON lines, one object per item, written to a time-stamped temporary file in
 * the given directory. The temporary file replaces bookmarks.dat only when every line was written;
 * after a write or JSON error it is deleted, leaving the old file untouched. The public constants
 * are the key names of each line.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.database.BookMarkItem;
import acr.browser.lightning.utils.Utils;

import app.download.DbUtils2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksWriter implements Runnable {
    private File mFilesDir;
    private final List<BookMarkItem> mBookmarks;
    public final static String KEY_UUID = "k_uuid";
    public final static String TITLE = "title";
    public final static String URL = "url";
    public final static String FOLDER = "folder";
    public final static String ORDER = "order";
    public final static String FOLDER_ORDER = "f_order";
    public final static String MOD_DATE = "mod_date";

    public static final String FILE_BOOKMARKS = "bookmarks.dat";

    public BookmarksWriter(List<BookMarkItem> bookmarks, File filesDir) {
        mBookmarks = bookmarks;
        mFilesDir = filesDir;
    }

    @Override
    public void run() {
        BufferedWriter writer = null;
        // The name includes the current milliseconds, so two runs started at different moments do
        // not write the same temporary file.
        final File tempFile = new File(mFilesDir, String.format(Locale.US, "bm_%d.dat", System.currentTimeMillis()));
        final File bmFile = new File(mFilesDir, FILE_BOOKMARKS);
        boolean needReplace = false;
        try {
            writer = new BufferedWriter(new FileWriter(tempFile, false));
            // One object is reused for every item; each of the seven keys is put again for each
            // line.
            final JSONObject json = new JSONObject();
            for (BookMarkItem item : mBookmarks) {
                // When orDefault falls back, a fresh random UUID is written only to the file and
                // is not set on the item, so a later save may write a different one.
                json.put(KEY_UUID, DbUtils2.orDefault(item.getUuid(), UUID.randomUUID().toString()));
                json.put(TITLE, item.getTitle());
                json.put(URL, item.getUrl());
                json.put(FOLDER, item.getFolder());
                json.put(ORDER, item.getOrder());
                json.put(FOLDER_ORDER, item.getFolderOrder());
                json.put(MOD_DATE, item.getModifiedDate());
                writer.write(json.toString());
                writer.newLine();
            }
            // Reached only after the loop finished without an exception.
            needReplace = true;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.close(writer);
        }
        if (needReplace){
            tempFile.renameTo(bmFile);
        } else {
            tempFile.delete();
        }
    }
}
