/*
 * Drives the shortcut menu strip settings end to end under Robolectric. It opens the settings
 * activity on the accessibility fragment, finds the strip's preference by key and taps it through
 * the preference screen, then builds the activity that tap started. In that activity it opens the
 * items dialog and sets the ticks so only rows 1 and 2 are checked. It then swaps those rows
 * through the adapter's move callback, confirms, and checks that the summary lists the items in
 * their new order.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import acr.browser.lightning.view.ReorderableSelectableAdapter;

import app.download.AppDialog;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11, the browser's shortcut menu strip, from the browser's settings (accessibility page): its
 * items are listed with check boxes, the ticked ones in the order they are dragged to are saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutMenuStripSettingsActivityTest {

    /**
     * Returns the view holder bound at the position, or null if the row is still not laid out.
     * Scrolling first and idling the main looper lets the layout pass run, so an off-screen row
     * gets a holder. Callers fetch the row again after a click because a rebind can give the
     * position a different holder.
     */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void stripItemsAreListedPickedAndReordered() {
        Context app = RuntimeEnvironment.getApplication();
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open straight on the accessibility
        // fragment instead of its header list.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.TAB_ACCESSIBILITY_FRAGMENT_NAME)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Keeps the last PreferenceFragment the fragment manager reports; if none was added, page
        // stays null and the next line throws.
        PreferenceFragment page = null;
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) page = (PreferenceFragment) fragment;
        }
        // A tap on the strip's row, as the page's list hands it to its screen.
        PreferenceScreen screen = page.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The root adapter's items are the Preferences in list order, so the strip's row is
            // found by its key and its index is passed to onItemClick, which starts the strip
            // activity that the settings shadow records.
            if ("shortcut_menu_strip".equals(((Preference) rows.getItem(i)).getKey())) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        // getNextStartedActivity returns the intent the preference click started, so the strip
        // screen is built from exactly what settings sent.
        ShortcutMenuStripSettingsActivity strip = Robolectric.buildActivity(ShortcutMenuStripSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        strip.findViewById(R.id.menu_strip_items).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one the items row click opened; the cast fails if a different
        // dialog type was shown last.
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.list);
        ReorderableSelectableAdapter<?> adapter = (ReorderableSelectableAdapter<?>) list.getAdapter();
        assertTrue(adapter.getItemCount() > 3);
        // Only the second and third items are ticked, then the third is dragged above the second.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            CheckBox box = row(list, i).itemView.findViewById(R.id.selection);
            // Clicks only rows whose tick differs from the wanted state, so the loop reaches the
            // same ticks whatever was saved before.
            if (box.isChecked() != (i == 1 || i == 2)) {
                row(list, i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(i == 1 || i == 2, ((CheckBox) row(list, i).itemView.findViewById(R.id.selection)).isChecked());
        }
        // A CheckBox is a TextView, so the item's label is read from the same selection view.
        String second = ((TextView) row(list, 1).itemView.findViewById(R.id.selection)).getText().toString();
        String third = ((TextView) row(list, 2).itemView.findViewById(R.id.selection)).getText().toString();
        // Calls the drag callback directly: moving position 2 to 1 puts the third item above the
        // second, as a drag would.
        adapter.onItemMove(2, 1);
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With labels A at row 1 and B at row 2, the swap makes the saved order B then A, so the
        // summary must read "B, A".
        assertEquals(third + ", " + second, ((TextView) strip.findViewById(R.id.menu_strip_summary)).getText().toString());
    }
}
