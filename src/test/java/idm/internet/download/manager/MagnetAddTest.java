package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import app.download.DbUtils2;
import app.download.DialogAction;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.Sentiment;
import idm.clone.internet.download.manager.pro.R;

/**
 * Job 7 from the launcher: a magnet link typed into the add dialog is added as a torrent
 * download (the download service the dialog starts stores it with its info hash), and adding
 * the same torrent again adds its trackers to the stored download instead of a second one; a
 * magnet link another app opens is added under its dn= name.
 */
@RunWith(RobolectricTestRunner.class)
public class MagnetAddTest {

    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=album";

    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T got = null;
        for (int i = 0; i < 200 && got == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            got = value.get();
        }
        return got;
    }

    /** Starts the launcher as a returning user and runs the app-version check the start sends, as Android would: it makes the download folders. */
    private static MainActivity startLauncher(Application app) throws InterruptedException {
        DbUtils2.getSettings(app).putString("idm_pref_language", "en");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent check = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && CheckAppVersion.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        });
        Robolectric.buildService(CheckAppVersion.class, check).create().get().onHandleIntent(check);
        return activity;
    }

    /** Types the link into a new add dialog and presses its add button. */
    private static void addLink(MainActivity activity, String link) {
        activity.findViewById(R.id.action_add_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.link)).setText(link);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getActionButton(Sentiment.POSITIVE).performClick();
    }

    /** The stored downloads of this test's torrent. */
    private static List<DownloadInfo> storedTorrents(Application app) {
        List<DownloadInfo> found = new ArrayList<>();
        for (DownloadInfo d : DownloadDatabase.getInstance(app).getAllDownloads()) {
            if (d.isTorrent() && d.getUrl() != null && d.getUrl().startsWith(MAGNET)) {
                found.add(d);
            }
        }
        return found;
    }

    @Test
    public void magnetLinkIsAddedAndAKnownOneIsNotAddedTwice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = startLauncher(app);

        addLink(activity, MAGNET + "&tr=http%3A%2F%2Ftracker.example%2Fannounce");
        // The dialog hands the download to the download service, as the system would start it.
        Intent start = waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            return next != null && DownloadService.ACTION_START.equals(next.getAction()) ? next : null;
        });
        assertNotNull("the add dialog starts the download service", start);
        ServiceController<DownloadService> service = startService(app, start);
        try {
            DownloadInfo stored = waitFor(() -> storedTorrents(app).isEmpty() ? null : storedTorrents(app).get(0));
            assertNotNull("a torrent download is stored", stored);
            assertEquals("0123456789abcdef0123456789abcdef01234567", stored.getTorrent().getInfoHash().toLowerCase());

            // The same torrent again: asked whether to add the new one's trackers (they are not
            // added by themselves unless Settings says so), Yes adds them to the stored download,
            // and no second download of it is made.
            addLink(activity, MAGNET + "&tr=udp%3A%2F%2Fadded.example%3A80%2Fannounce");
            MaterialDialog question = waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing()
                    && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).getText().toString().equals(activity.getString(R.string.action_yes))
                    ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
            assertNotNull("asked whether to add the trackers", question);
            question.getActionButton(Sentiment.POSITIVE).performClick();
            String toast = waitFor(() -> {
                String latest = ShadowToast.getTextOfLatestToast();
                return latest != null && latest.equals(activity.getString(R.string.trackers_added_x, stored.getDisplayName())) ? latest : null;
            });
            assertNotNull("trackers added to " + stored.getDisplayName() + ", not " + ShadowToast.getTextOfLatestToast(), toast);
            assertEquals(1, storedTorrents(app).size());
            assertEquals(stored.getTag(), storedTorrents(app).get(0).getTag());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void magnetOpenedFromAnotherAppIsNamedAfterItsDn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startLauncher(app);
        String magnet = "magnet:?xt=urn:btih:89abcdef0123456789abcdef0123456789abcdef&dn=My%20Show";
        // Another app opens the link: the system hands it to the activity that takes magnet links.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(magnet));
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("an activity opens magnet links", handler);
        view.setClassName(app, handler.activityInfo.name);
        Robolectric.buildActivity(Downloader.class, view).setup();
        MaterialDialog dialog = waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.file_name_view) != null ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        assertNotNull("the add dialog opens", dialog);
        // Once the magnet is resolved (no peer sends its metadata here), the dialog shows its dn=
        // name, as for a typed link.
        View progress = dialog.findViewById(R.id.progressWheel);
        waitFor(() -> progress.getVisibility() == View.GONE ? progress : null);
        assertEquals("My Show", ((TextView) dialog.findViewById(R.id.file_name_view)).getText().toString());
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
        // Add stores the download, listed under its name.
        DownloadInfo stored = waitFor(() -> {
            for (DownloadInfo d : DownloadDatabase.getInstance(app).getAllDownloads()) {
                if (magnet.equals(d.getUrl())) return d;
            }
            return null;
        });
        assertNotNull("the magnet is stored", stored);
        assertEquals("My Show", stored.getFileName());
    }
}
