/*
 * Tests that seed the browser's HistoryDatabase, open BrowserHistoryActivity through Robolectric
 * and poll until its RecyclerView matches the stored visits. One test clears the history with the
 * menu's delete-all item and its confirmation dialog. The other launches the screen with the
 * clear-browsing-data extra, so the dialog is already showing at start, and confirms it. The await
 * helper alternates sleeps with idling the main looper, so that results posted from background
 * loads reach the UI. It gives up without failing, so the assertion after each wait is what
 * reports a failure.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.database.HistoryDatabase;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11, the browser history: the visits the browser recorded are listed (the latest first) and
 * "delete all" clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserHistoryActivityTest {

    /**
     * Polls at most 100 times, 50 ms apart, which is about five seconds, and returns quietly when
     * time runs out. Idling the paused main looper each round runs whatever background work has
     * posted back to the UI thread.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setup() drives the activity through create, start and resume, using an explicit intent that
     * names the activity itself.
     */
    private static BrowserHistoryActivity open() {
        return Robolectric.buildActivity(BrowserHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserHistoryActivity.class)).setup().get();
    }

    @Test
    public void visitsAreListedAndDeleteAllClearsThem() throws Exception {
        // The visits go into the history database the browser writes to (the app's one).
        HistoryDatabase history = open().mHistoryDatabase;
        // The first visit is stamped 60000 ms before the second, so listing the latest first puts
        // second.html at position 0.
        long now = System.currentTimeMillis();
        history.visitHistoryItem("http://127.0.0.1:9/first.html", "First page", now - 60000);
        history.visitHistoryItem("http://127.0.0.1:9/second.html", "Second page", now);
        // A data: URL is never recorded.
        history.visitHistoryItem("data:text/html,x", "Inline", now);

        // A second instance is opened after seeding, so its list loads from the filled database.
        // The first instance only served to reach the database.
        BrowserHistoryActivity screen = open();
        RecyclerView list = screen.findViewById(R.id.list);
        // Two rows are expected: both http visits, with the data: URL left out.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        // View holders exist only after layout has run, so the test waits for row 0 before reading
        // its URL.
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        TextView firstUrl = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.url);
        assertEquals("http://127.0.0.1:9/second.html", firstUrl.getText().toString());

        // The delete-all item shows a confirmation dialog, which is then picked up as the latest
        // dialog.
        shadowOf(screen).clickMenuItem(R.id.action_delete_all);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        // Both the list and the database count are checked, so emptying the list without clearing
        // storage would fail.
        await(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, history.getHistoryItemsCount());
    }

    @Test
    public void clearingBrowsingDataEmptiesTheListedHistory() throws Exception {
        HistoryDatabase history = open().mHistoryDatabase;
        long now = System.currentTimeMillis();
        history.visitHistoryItem("http://127.0.0.1:9/first.html", "First page", now - 60000);
        history.visitHistoryItem("http://127.0.0.1:9/second.html", "Second page", now);

        // As the browser's shortcut strip opens it: the clear-browsing-data dialog over the list.
        BrowserHistoryActivity screen = Robolectric.buildActivity(BrowserHistoryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BrowserHistoryActivity.class)
                        .putExtra("extra_clear_browsing_data", true)).setup().get();
        // The dialog is taken right after setup because the extra makes the activity show it
        // during launch. It is confirmed only once both rows have loaded, so the test sees the
        // list go from 2 rows to 0.
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = screen.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        // Both conditions are awaited together, because the database delete and the list refresh
        // can finish at different moments.
        await(() -> history.getHistoryItemsCount() == 0 && list.getAdapter().getItemCount() == 0);
        assertEquals(0, history.getHistoryItemsCount());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
