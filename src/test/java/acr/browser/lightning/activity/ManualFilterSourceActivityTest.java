/*
 * Drives ManualFilterSourceActivity: it adds rules through the fab's input dialog and reads them
 * back from the filter database that DownloadHelper returns. It then deletes one rule through its
 * row and a confirmation dialog, and checks the result the screen sets when it finishes. Every
 * count is relative to what was stored before the test ran, so rules already present do not upset
 * the arithmetic.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.ManualFilter;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

import java.util.ArrayList;
import java.util.List;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 9 (browser side), manual filters: rules typed into the add dialog are stored once each
 * (blank lines and rules already stored, in any case, are skipped), a row's delete removes its
 * rule, and leaving the screen hands the remaining count back to the sources screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ManualFilterSourceActivityTest {

    /**
     * Polls at most 200 times every 25 ms, about five seconds, idling the main looper each round.
     * It does not fail on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Reads the rule texts straight from storage, so the assertions do not depend on what the list
     * shows.
     */
    private static List<String> stored(Context app) {
        List<String> rules = new ArrayList<>();
        for (ManualFilter filter : DownloadHelper.getFilterDatabase(app).getAllFilters()) {
            rules.add(filter.getFilter());
        }
        return rules;
    }

    /**
     * Opens the add dialog from the fab, types the text (which may span several lines) and
     * confirms it.
     */
    private static void add(ManualFilterSourceActivity screen, String text) {
        screen.findViewById(R.id.fab).performClick();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        dialog.getInputField().setText(text);
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
    }

    @Test
    public void rulesAreAddedStoredAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<ManualFilterSourceActivity> controller = Robolectric.buildActivity(ManualFilterSourceActivity.class,
                new Intent(app, ManualFilterSourceActivity.class)).setup();
        ManualFilterSourceActivity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.list);
        int before = stored(app).size();
        // The test waits for the list to show what is already stored, so the later counts start
        // from a loaded list.
        await(() -> list.getAdapter().getItemCount() == before);

        // The input has four lines: a rule, a blank line, a second rule and the first rule again.
        // Only the two distinct rules count, giving before + 2.
        add(screen, "||ads.example.net^\n\nexample.org##.sponsored\n||ads.example.net^");
        await(() -> list.getAdapter().getItemCount() == before + 2);
        assertEquals(before + 2, list.getAdapter().getItemCount());
        List<String> rules = stored(app);
        assertTrue(rules.contains("||ads.example.net^"));
        assertTrue(rules.contains("example.org##.sponsored"));
        assertEquals(before + 2, rules.size());

        // A rule already stored, typed in other case, is not stored again.
        add(screen, "||ADS.EXAMPLE.NET^");
        // Nothing is added here, so no row count can be awaited. The test waits for the dialog to
        // close and then checks that storage is unchanged.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before + 2, stored(app).size());
        assertFalse(stored(app).contains("||ADS.EXAMPLE.NET^"));

        // Each position is scrolled into view because only laid-out rows have a holder. row stays
        // -1 if no row shows the rule, which the assertion after the loop catches.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int index = i;
            list.scrollToPosition(i);
            await(() -> list.findViewHolderForAdapterPosition(index) != null);
            TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.filter);
            if ("||ads.example.net^".contentEquals(text.getText())) row = i;
        }
        assertTrue(row >= 0);
        // The row's delete button asks for confirmation, and the positive button removes only that
        // rule.
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.action_delete).performClick();
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == before + 1);
        assertFalse(stored(app).contains("||ads.example.net^"));
        assertTrue(stored(app).contains("example.org##.sponsored"));

        // Finishing and then idling lets the screen set its result. After one delete, extra_count
        // is before + 1.
        screen.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(before + 1, shadowOf(screen).getResultIntent().getIntExtra("extra_count", -1));
    }
}
