package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.findList;
import static idm.internet.download.manager.AdBlockChecks.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import idm.clone.internet.download.manager.pro.R;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9, the hosts screen: the built-in hosts list is viewed through the row's menu. */
@RunWith(RobolectricTestRunner.class)
public class HostsManagementTest {

    @Test
    public void theBuiltInListIsViewedAsAContentUri() throws Exception {
        // As on a phone for an app that targets Android 7 or later: a file:// Uri handed to another app throws.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        Context app = RuntimeEnvironment.getApplication();
        // The activity is built through setup, so it is created, started and resumed before its
        // list is looked up.
        HostsManagement hosts = Robolectric.buildActivity(HostsManagement.class, new Intent(app, HostsManagement.class)).setup().get();
        ListView files = hosts.findViewById(R.id.hosts_list);
        // Waiting on child views rather than the adapter count makes sure the row has been laid
        // out before its more button is taken from it.
        await(() -> files.getChildCount() == 1);
        View more = files.getChildAt(0).findViewById(R.id.moreLayout);
        // The button must be visible and have a real size, so the click below matches a tap a user
        // could actually make.
        assertTrue(more.isShown() && more.getWidth() > 0 && more.getHeight() > 0);
        more.performClick();
        // Idling the main looper lets the popup menu attach its window before the window list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        // The newest root view is taken to be the popup that was just opened, and findList digs
        // its ListView out of it.
        ListView menu = findList(WindowManagerGlobal.getInstance().getRootView(roots[roots.length - 1]));
        for (int p = 0; p < menu.getAdapter().getCount(); p++) {
            // The items are searched by id instead of by a fixed position, so the test still works
            // if the menu's order changes.
            if (((MenuItem) menu.getAdapter().getItem(p)).getItemId() == R.id.action_view) menu.performItemClick(null, p, p);
        }
        // A one-element array lets the lambda store the intent it finds, because a lambda cannot
        // assign a local variable.
        Intent[] opened = {null};
        await(() -> (opened[0] = shadowOf(hosts).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        Uri uri = opened[0].getData();
        assertEquals("content", uri.getScheme());
        // Without FLAG_GRANT_READ_URI_PERMISSION the app that receives the intent could not open
        // the content Uri.
        assertTrue("read granted", (opened[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(uri); InputStream asset = app.getAssets().open("hosts.txt")) {
            // Reading the Uri through the app's own ContentResolver and comparing every byte with
            // the asset shows the Uri serves the built-in list unchanged.
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }
}
