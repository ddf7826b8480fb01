/*
 * Types a long domain into the add dialog of the hosts whitelist screen and checks that the same
 * full string ends up in the whitelist store. The dialog's positive button saves the domain
 * asynchronously, so the test polls the database and idles the main looper between reads.
 */
package idm.internet.download.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.download.AppDialog;
import app.download.DialogAction;
import app.download.DownloadDatabase;
import app.download.SelectionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import idm.clone.internet.download.manager.pro.R;

/** Job 9: a whitelisted domain typed into the hosts whitelist's add dialog is stored whole. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    @Test
    public void longDomainTypedInTheAddDialogIsStoredWhole() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        HostsWhitelistManagement screen = Robolectric.buildActivity(HostsWhitelistManagement.class,
                new Intent(app, HostsWhitelistManagement.class)).setup().get();
        // Idling before the click lets the screen finish its start-up work, so the add button is
        // ready.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.fab).performClick();
        // The add button opens an input dialog, and the newest dialog shown is taken to be that
        // one.
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        String domain = "cdn.assets.tracker.example.org";
        // The domain has several dot-separated labels, so if the stored host were cut to fewer
        // labels or characters, the equality check below would fail.
        dialog.getInputEditText().setText(domain);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        boolean stored = false;
        // Up to 100 rounds with 50 ms sleeps give the save about five seconds, and the loop ends
        // early as soon as a match is found.
        for (int i = 0; i < 100 && !stored; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (SelectionItem item : DownloadDatabase.getInstance(app).getWhitelist()) {
                // Any whitelist entry whose host equals the whole typed domain counts, so other
                // entries already stored do not matter.
                stored |= domain.equals(item.getHost());
            }
            if (!stored) Thread.sleep(50);
        }
        assertTrue(stored);
    }
}
