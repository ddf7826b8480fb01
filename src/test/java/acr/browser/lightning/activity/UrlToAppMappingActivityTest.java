/*
 * Walks the URL-to-app mapping screen from the settings header list through adding, refusing and
 * deleting entries. Each step is checked both in the RecyclerView and in DownloadDatabase's stored
 * mappings. The await helper polls a condition while idling the main looper, because the list
 * loads and updates asynchronously. addDialog opens the add dialog through the floating button,
 * fills in the domain and the mapping, and presses the positive button. It returns the dialog so
 * the caller can check whether it stayed open.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.DownloadDatabase;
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
 * Job 11, object lists (URL-to-app mappings), opened from the browser's settings: a mapping added
 * through the screen's dialog is stored and listed, one for the "intent" scheme is refused, and
 * deleting the ticked row removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlToAppMappingActivityTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks before each sleep, so a condition that is already true costs no wait. After about
        // 5 s it returns quietly, and the assertion that follows is what fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Dialog addDialog(UrlToAppMappingActivity screen, String domain, String mapping) {
        screen.findViewById(R.id.fab).performClick();
        // The latest dialog is the one the button click just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.domain)).setText(domain);
        ((EditText) dialog.findViewById(R.id.mapping)).setText(mapping);
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void mappingIsAddedListedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The list is opened from its header on the browser's settings.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            // Headers are matched by their shown title, then clicked by position; that click
            // starts the mapping screen, which the shadow records.
            if (settings.getString(R.string.domain_to_app_mapping).equals(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).title)) {
                headers.performItemClick(null, i, i);
            }
        }
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(UrlToAppMappingActivity.class.getName(), started.getComponent().getClassName());
        UrlToAppMappingActivity screen = Robolectric.buildActivity(UrlToAppMappingActivity.class, started).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The adapter is set only once loading ends, so the baseline count is read after it
        // appears.
        await(() -> list.getAdapter() != null);
        // The add and the delete are both measured against this baseline count.
        int before = list.getAdapter().getItemCount();

        // "intent" is not a domain: the dialog stays open and nothing is stored.
        Dialog refused = addDialog(screen, "intent", "com.example.viewer");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refused.isShowing());
        assertFalse(DownloadDatabase.getInstance(app).getAppMappings().containsKey("intent"));
        // A refused entry leaves the dialog open, so it is dismissed by hand before the next add.
        refused.dismiss();

        addDialog(screen, "videos.example.org", "com.example.player");
        // Waits until exactly one row more than the baseline is listed.
        await(() -> list.getAdapter().getItemCount() == before + 1);
        assertEquals("com.example.player", DownloadDatabase.getInstance(app).getAppMappings().get("videos.example.org"));

        // Scrolls to each row and waits for its holder before reading its name. row keeps the last
        // index whose name matches, or -1 if none does.
        int row = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            final int index = i;
            list.scrollToPosition(i);
            await(() -> list.findViewHolderForAdapterPosition(index) != null);
            android.widget.TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            if ("videos.example.org".contentEquals(name.getText())) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        list.scrollToPosition(row);
        final int shown = row;
        await(() -> list.findViewHolderForAdapterPosition(shown) != null);
        // Tapping the row ticks it; the menu's delete removes the ticked records.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(screen).clickMenuItem(R.id.action_delete);
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        // The delete is asynchronous; the count must return to the baseline before the store is
        // checked.
        await(() -> list.getAdapter().getItemCount() == before);
        assertEquals(before, list.getAdapter().getItemCount());
        assertFalse(DownloadDatabase.getInstance(app).getAppMappings().containsKey("videos.example.org"));
    }
}
