/*
 * Gets HistoryDatabase and BookmarkManager by having the app component inject a small holder
 * class, then calls them directly. The history tests record visits with explicit times and check
 * that a revisit updates its row rather than adding one. They also search by text that contains
 * percent signs and backslashes, and delete by time range. The bookmark test writes two items with
 * BookmarksWriter into the files directory and reads them back, telling the javascript: item
 * apart. Each history test ends by deleting every row, so no history carries over between tests.
 */
package acr.browser.lightning.database;

import android.app.Application;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.view.BookmarksWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 11's data: the browser's history and bookmarks, as the app component hands them to the
 * screens, are stored and read back (the history screen's own listing is BrowserHistoryActivityTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {

    public static class Screen {
        @Inject
        public HistoryDatabase history;
        @Inject
        public BookmarkManager bookmarks;
    }

    private Screen injected() {
        Screen screen = new Screen();
        BrowserApp.getAppComponent().inject(screen);
        return screen;
    }

    @Test
    public void revisitUpdatesTheRowAndSearchAndRangeDeleteWork() {
        Application app = RuntimeEnvironment.getApplication();
        HistoryDatabase history = injected().history;

        history.visitHistoryItem("http://example.com/a", "First title", 1000L);
        history.visitHistoryItem("http://example.com/b", "Other page", 2000L);
        // A second visit of the same page updates its row (title and time), it adds none.
        history.visitHistoryItem("http://example.com/a", "New title", 3000L);

        assertEquals(2, history.getHistoryItemsCount());
        // An empty query with zero bounds returns every record, newest first; the trailing
        // supplier is passed as always false.
        List<HistoryRecord> newestFirst = history.getAllHistoryRecords(app, "", 0, 0, 0, 0, () -> false);
        assertEquals("http://example.com/a", newestFirst.get(0).getUrl());
        assertEquals("New title", newestFirst.get(0).getTitle());
        assertEquals(3000L, newestFirst.get(0).getModifiedDate());
        // The search matches title or address, in any case.
        assertEquals(1, history.getAllHistoryRecords(app, "other", 0, 0, 0, 0, () -> false).size());

        // Deletes rows timed within 0 to 2500: b at 2000 goes, while a, now at 3000, stays,
        // leaving 1 row.
        history.deleteHistory(0, 2500L);
        assertEquals(1, history.getHistoryItemsCount());
        // Without bounds every row goes.
        history.deleteHistory(0, 0);
        assertEquals(0, history.getHistoryItemsCount());
    }

    @Test
    public void searchFindsTextWithPercentSignOrBackslash() {
        Application app = RuntimeEnvironment.getApplication();
        HistoryDatabase history = injected().history;
        history.visitHistoryItem("http://example.com/sale", "Sale: 50% off", 1000L);
        history.visitHistoryItem("http://example.com/path", "C:\\Users\\me", 2000L);
        history.visitHistoryItem("http://example.com/other", "Other page", 3000L);

        // "%" and "\" must be matched as plain characters, not as a wildcard or an escape, so each
        // query finds exactly its one row.
        assertEquals(1, history.getAllHistoryRecords(app, "50% off", 0, 0, 0, 0, () -> false).size());
        assertEquals(1, history.getAllHistoryRecords(app, "c:\\users", 0, 0, 0, 0, () -> false).size());
        history.deleteHistory(0, 0);
    }

    @Test
    public void savedBookmarksAreReadBack() {
        Application app = RuntimeEnvironment.getApplication();
        BookMarkItem page = new BookMarkItem("uuid-1", "http://example.com/", "Example");
        page.setFolder("Work");
        page.setOrder(2);
        BookMarkItem script = new BookMarkItem("uuid-2", "javascript:alert(1)", "Script");
        // run() is called on this thread, so the file is written before the manager reads it.
        new BookmarksWriter(Arrays.asList(page, script), app.getFilesDir()).run();

        BookmarkManager manager = injected().bookmarks;
        List<BookMarkItem> all = manager.getAllBookmarks(app);
        assertEquals(2, all.size());
        // Items come back in the order written, with the page first and the script second.
        assertEquals("http://example.com/", all.get(0).getUrl());
        assertEquals("Example", all.get(0).getTitle());
        assertEquals("Work", all.get(0).getFolder());
        assertEquals(2, all.get(0).getOrder());
        assertFalse(all.get(0).isJavaScript());
        List<BookMarkItem> scripts = manager.getAllJavascriptBookmarks(app, false);
        assertEquals(1, scripts.size());
        assertTrue(scripts.get(0).isJavaScript());
    }
}
