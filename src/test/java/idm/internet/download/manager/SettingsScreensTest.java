package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import app.download.AppDialog;
import app.download.DownloadTaskManager;
import app.download.Sentiment;
import app.download.WebsiteLimit;

import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 and 10: a settings screen stores a changed setting that the screen reads back when it
 * opens again, and a site download limit entered in its screen's dialog is stored and listed.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Background tasks post their result to the main looper; waits (bounded) for it. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void themeColourPickedOnColorSelectionIsStoredAndReadBack() {
        Context app = RuntimeEnvironment.getApplication();
        int colour = 0xFF123456;
        ActivityController<ColorSelection> first = open(ColorSelection.class, new Intent(app, ColorSelection.class));
        // The colour picker hands the picked colour to the screen under the row's id (7: primary colour).
        first.get().onColorSelected(7, colour);
        first.get().findViewById(R.id.fab).performClick();
        assertTrue(first.get().isFinishing());
        first.pause().stop().destroy();

        ColorSelection again = open(ColorSelection.class, new Intent(app, ColorSelection.class)).get();
        assertTrue(again.readThemeString(), again.readThemeString().contains("color_7:" + colour));
    }

    @Test
    public void websiteDownloadLimitEnteredInTheDialogIsStoredAndListed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        WebsiteDownloadLimit screen = open(WebsiteDownloadLimit.class, new Intent(app, WebsiteDownloadLimit.class)).get();

        screen.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((MaterialEditText) dialog.findViewById(R.id.website)).setText("example.com");
        ((MaterialEditText) dialog.findViewById(R.id.limit)).setText("3");
        ((CheckBox) dialog.findViewById(R.id.download_link)).setChecked(true);
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();

        ListView list = screen.findViewById(R.id.website_list);
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
        WebsiteLimit shown = (WebsiteLimit) list.getAdapter().getItem(0);
        assertEquals("example.com", shown.getDomain());

        WebsiteLimit stored = DownloadTaskManager.getInstance().getDatabase().getWebsiteLimits().get("example.com");
        assertNotNull(stored);
        assertEquals(3, stored.getLimit());
        assertTrue(stored.isDownloadLink());
    }
}
