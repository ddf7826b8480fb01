/*
 * Robolectric tests for the browser screen, driven through MainActivity and its tab manager,
 * presenter, menus and dialogs. Links reach it by intent, by bus events, or from a WebView's
 * DownloadListener and chrome client, called directly as a page would. Downloads are served by a
 * local HttpServer. Started services are only recorded by Robolectric, so the start helper pulls
 * queued ACTION_START intents and runs DownloadService itself until the file appears. PageWebView
 * replaces script evaluation so that blob: downloads call the tab's JSInterface. The settings
 * screens are used first to set the state the browser then reads.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.view.LightningView;

import acr.browser.lightning.view.FileNameView;
import acr.browser.lightning.view.JSInterface;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.webkit.PermissionRequest;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.Sentiment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AddDownloadTest;
import idm.internet.download.manager.DownloadService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.aspsine.multithreaddownload.StringPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/**
 * The browser screen: a link it is started with opens in a tab, the list screens' "open in new
 * tab" reaches it over the bus (or starts the incognito browser), and closing the last tab
 * closes the screen; a tab picked from the tab counter's list is shown; a download link the page
 * hands to the WebView reaches the add-download dialog, whose Start passes it to the download
 * service; the shortcut menu strip set up in its settings shows beside the page, and its Back
 * item goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * A VIEW intent with a link gives exactly one tab on that link. The current browser class is
     * set while the activity lives and reads null once it is destroyed.
     */
    @Test
    public void linkOfTheIntentOpensInATab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/page.html"))).setup();
        MainActivity activity = controller.get();
        // Work posted during setup runs before the tab is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.mTabsManager.size());
        LightningView tab = activity.mTabsManager.getCurrentTab();
        assertEquals("http://127.0.0.1:9/page.html", tab.getUrl());
        assertEquals(MainActivity.class, BrowserActivity.getCurrentBrowserClass());
        controller.pause().stop().destroy();
        assertNull(BrowserActivity.getCurrentBrowserClass());
    }

    @Test
    public void openInNewTabFromTheListsOpensTabsOrTheIncognitoBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        assertEquals(1, activity.mTabsManager.size());

        // One event with two links opens two tabs, taking the count from one to three, and the
        // last link's tab ends up current.
        BrowserApp.getBus(activity).post(new BrowserEvents.OpenUrlInNewTab(Arrays.asList(
                new StringPair("http://127.0.0.1:9/a", "A"), new StringPair("http://127.0.0.1:9/b", "B")),
                BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
        assertEquals(3, activity.mTabsManager.size());
        assertEquals("http://127.0.0.1:9/b", activity.mTabsManager.getCurrentTab().getUrl());

        // An incognito location adds no tab here: the activity starts IncognitoActivity with the
        // link as its data, and the shadow records that start.
        BrowserApp.getBus(activity).post(new BrowserEvents.OpenUrlInNewTab("http://127.0.0.1:9/private",
                BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IncognitoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/private", started.getDataString());
        // The tab count is unchanged, so the incognito link did not open a tab in this browser.
        assertEquals(3, activity.mTabsManager.size());
    }

    @Test
    public void closingTheLastTabClosesTheBrowser() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        LightningView first = activity.mTabsManager.getCurrentTab();
        // The new tab is opened with the first tab's id passed along; the count must then be two.
        activity.mPresenter.newTab("http://127.0.0.1:9/x", true, null, first.getId(), null);
        assertEquals(2, activity.mTabsManager.size());
        // A tab opened in the background leaves the current one shown.
        assertTrue(activity.mTabsManager.getCurrentTab() == first);

        // Deleting the current tab leaves the remaining one current.
        activity.mPresenter.deleteTab(first);
        assertEquals(1, activity.mTabsManager.size());
        assertEquals("http://127.0.0.1:9/x", activity.mTabsManager.getCurrentTab().getUrl());

        // Deleting the only tab leaves none and finishes the activity.
        activity.mPresenter.deleteTab(activity.mTabsManager.getCurrentTab());
        assertEquals(0, activity.mTabsManager.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTabPickedFromTheTabCounterIsShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/first.html"))).setup().get();
        LightningView first = activity.mTabsManager.getCurrentTab();
        // The new-tab menu action adds a tab and makes it current, so the pick below has something
        // to switch from.
        shadowOf(activity).clickMenuItem(R.id.action_new_tab);
        assertEquals(2, activity.mTabsManager.size());
        assertTrue(activity.mTabsManager.getCurrentTab() != first);

        // The tab counter opens a dialog listing the open tabs, with position 0 being the first
        // tab.
        activity.findViewById(R.id.browser_tabs).performClick();
        AppDialog tabs = (AppDialog) ShadowDialog.getLatestDialog();
        ListView list = tabs.getListView();
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The switch is done through the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.mTabsManager.getCurrentTab() == first);
        ViewGroup content = activity.findViewById(R.id.browser_content);
        // Shown means the picked tab's WebView is the content area's first child and the URL bar
        // holds its link.
        assertTrue(content.getChildAt(0) == first.getWebView());
        assertEquals("http://127.0.0.1:9/first.html", ((TextView) activity.findViewById(R.id.browser_url)).getText().toString());
    }

    @Test
    public void cameraAllowedInWebsitePermissionsIsGrantedToAPage() {
        // Settings → Website permissions → camera (normal browser) → Allow.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
        // Opens the header titled website permissions, matched on the localized title.
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.website_permissions).equals(((PreferenceActivity.Header) headers.getAdapter().getItem(i)).title)) {
                headers.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceScreen page = null;
        // Each PreferenceFragment found overwrites page, so the last one in the manager is taken
        // as the opened page.
        for (Fragment fragment : settings.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) page = ((PreferenceFragment) fragment).getPreferenceScreen();
        }
        // Finds the position of the preference keyed wbcmara in the root adapter and clicks it as
        // the list would.
        for (int i = 0; i < page.getRootAdapter().getCount(); i++) {
            if (page.getRootAdapter().getItem(i) == page.findPreference("wbcmara")) page.onItemClick(null, null, i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog choice = (AppDialog) ShadowDialog.getLatestDialog();
        // Position 2 must be the Allow choice before it is picked.
        assertEquals(settings.getString(R.string.action_allow), choice.getListView().getAdapter().getItem(2).toString());
        choice.getListView().performItemClick(null, 2, 2);
        choice.getActionButton(Sentiment.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A page of the normal browser asks for the camera (the app holds the camera permission).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/call.html"))).setup().get();
        // A one-slot array records the resource granted, or the text denied.
        String[] granted = new String[1];
        // Calls the tab's chrome client directly, as the WebView would for a page asking to
        // capture video.
        shadowOf(activity.mTabsManager.getCurrentTab().getWebView()).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse("http://127.0.0.1:9/");
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = resources[0];
            }

            @Override
            public void deny() {
                granted[0] = "denied";
            }
        });
        // The answer may be posted to the main thread, so the looper is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
    }

    @Test
    public void downloadLinkOfAPageOpensTheAddDialogWithIt() throws Exception {
        // An 8 KiB body; only the headers and the link matter to this test.
        byte[] body = new byte[8192];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            LightningView tab = activity.mTabsManager.getCurrentTab();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/report.pdf";
            // What the WebView does when a page's link turns out to be a file (length not yet known).
            DownloadListener listener = shadowOf(tab.getWebView()).getDownloadListener();
            listener.onDownloadStart(url, "Mozilla/5.0 (Linux; Android 15)", "attachment; filename=\"report.pdf\"", "application/pdf", -1);

            Dialog dialog = null;
            // Polls up to 200 rounds for a showing dialog that has a link field, which marks the
            // add-download dialog; any other dialog is passed over.
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest != null && latest.isShowing() && latest.findViewById(R.id.link) != null) {
                    dialog = latest;
                    break;
                }
                Thread.sleep(25);
            }
            assertTrue("add-download dialog shown", dialog != null);
            // The link appears unchanged, and the name is the one given in the disposition passed
            // to onDownloadStart.
            assertEquals(url, ((TextView) dialog.findViewById(R.id.link)).getText().toString());
            assertEquals("report.pdf", ((FileNameView) dialog.findViewById(R.id.file_name_layout)).getFileNameWithExtension());

            // Start hands the download, with that link, to the download service.
            ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
            // The service start may come later, so the shadow's started-service queue is polled.
            Intent start = null;
            for (int i = 0; i < 200 && start == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                start = shadowOf(activity.getApplication()).getNextStartedService();
                Thread.sleep(25);
            }
            assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
            // The DownloadInfo travels as a parcelable extra under EXTRA_INFO.
            DownloadInfo info = start.getParcelableExtra(DownloadService.EXTRA_INFO);
            assertEquals(url, info.getUrl());
            // Only the "report" prefix is required of the file name.
            assertTrue(info.getFileName(), info.getFileName().startsWith("report"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    /** The page: the script a blob: download runs reads the blob and hands its content to the tab's JS interface. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Instead of running script, looks for a saveBlob call with an id and a quoted name. If
         * one is found, it calls the tab's registered JSInterface with them and a fixed data URL.
         * Other scripts do nothing, and the callback is never invoked.
         */
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Group 1 is the numeric id and group 2 the single-quoted name, which cannot itself
            // contain a quote.
            Matcher save = Pattern.compile("JSInterface\\.saveBlob\\((\\d+), '([^']*)'").matcher(script);
            if (save.find()) {
                ((JSInterface) getJavascriptInterface("JSInterface")).saveBlob(Long.parseLong(save.group(1)), save.group(2), "data:text/plain;base64,cGFnZQ==");
            }
        }
    }

    /** With a Move files folder set, a file a page makes (a blob: link) is saved in that folder when "Don't move file" is left unticked, and in the dialog's folder when it is ticked. */
    @Test
    @Config(shadows = PageWebView.class)
    public void blobFileOfAPageGoesToTheMoveFolderUnlessDontMoveIsTicked() throws Exception {
        // The returned folder is where moved files are expected to end up.
        File moved = AddDownloadTest.pickMoveFolder();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        DownloadListener listener = shadowOf(activity.mTabsManager.getCurrentTab().getWebView()).getDownloadListener();
        // The name rides in the blob link's fragment with an empty disposition. Don't move is left
        // unticked, so notes.txt must land in the move folder.
        start(addDialog(listener, "blob:http://127.0.0.1:9/5d0c#filename=notes.txt", "", "text/plain"), moved, "notes.txt", false);
        assertEquals("page", new String(Files.readAllBytes(new File(moved, "notes.txt").toPath()), StandardCharsets.US_ASCII));
        // This time the box is ticked, so kept.txt must be in the dialog's folder that start
        // returns, and the next line checks it was not moved.
        File kept = new File(start(addDialog(listener, "blob:http://127.0.0.1:9/5d0c#filename=kept.txt", "", "text/plain"), moved, "kept.txt", true), "kept.txt");
        assertEquals("page", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.US_ASCII));
        assertFalse(new File(moved, "kept.txt").exists());
    }

    /** A page's download link whose folder is not made yet: "Don't move file" opens unticked and the file lands, byte-exact, in the Move files folder; the dialog's folder is made as a folder. */
    @Test
    public void downloadLinkWhoseFolderIsNotMadeYetGoesToTheMoveFolder() throws Exception {
        // A fixed seed gives the same 40,000 random bytes each run, so the byte-exact check is
        // repeatable.
        byte[] body = new byte[40_000];
        new Random(94).nextBytes(body);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/f0", exchange -> {
            // A missing Range header becomes the text null, which does not match, so the whole
            // body is sent with status 200. For bytes=10000- the range runs from 10000 to 39999:
            // 30000 bytes with status 206.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            boolean ranged = range.find();
            int from = ranged ? Integer.parseInt(range.group(1)) : 0;
            // An empty end in the range means up to the last byte.
            int to = ranged && !range.group(2).isEmpty() ? Integer.parseInt(range.group(2)) : body.length - 1;
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"f0.bin\"");
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (ranged) exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            // The length is to - from + 1, so bytes=0-9999 sends 10000 bytes.
            exchange.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            } catch (IOException e) {
                exchange.close();
            }
        });
        server.start();
        try {
            File moved = AddDownloadTest.pickMoveFolder();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
            DownloadListener listener = shadowOf(activity.mTabsManager.getCurrentTab().getWebView()).getDownloadListener();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/f0";
            Dialog dialog = addDialog(listener, url, "attachment; filename=\"f0.bin\"", "application/octet-stream");
            // The dialog's folder must not exist yet, which is the case this test covers.
            File folder = new File(((TextView) dialog.findViewById(R.id.location)).getText().toString());
            assertFalse(folder.exists());
            start(dialog, moved, "f0.bin", false);
            // After the download the dialog's folder exists as a directory, while the file itself
            // is read from the move folder.
            assertTrue(folder.isDirectory());
            assertArrayEquals(body, Files.readAllBytes(new File(moved, "f0.bin").toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** The add dialog a page's download link opens. */
    private static Dialog addDialog(DownloadListener listener, String url, String disposition, String mime) throws Exception {
        // The length is -1, as when a page's link has no known size yet.
        listener.onDownloadStart(url, "Mozilla/5.0 (Linux; Android 15)", disposition, mime, -1);
        Dialog dialog = null;
        // Polls up to 200 rounds for the add dialog, marked by its link field; it returns null if
        // none shows in that time.
        for (int i = 0; i < 200 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            dialog = latest != null && latest.isShowing() && latest.findViewById(R.id.link) != null ? latest : null;
            Thread.sleep(25);
        }
        return dialog;
    }

    /** Starts the dialog's download with "Don't move file", which opens unticked, as given, running the download service it asks for; returns the dialog's folder. */
    private static String start(Dialog dialog, File moved, String name, boolean dontMoveTicked) throws Exception {
        // The box sits among the advanced options, which their own box opens.
        CheckBox advanced = dialog.findViewById(R.id.cbAdvanceOption);
        // The advanced options are opened only if closed, so a repeated call does not close them
        // again.
        if (!advanced.isChecked()) advanced.performClick();
        CheckBox dontMove = dialog.findViewById(R.id.cbDisableFileMove);
        // Each control must be visible, so the taps are ones a user could make.
        assertTrue(advanced.isShown() && dontMove.isShown() && ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).isShown());
        // Every call expects the box to open unticked.
        assertFalse(dontMove.isChecked());
        if (dontMove.isChecked() != dontMoveTicked) dontMove.performClick();
        String folder = ((TextView) dialog.findViewById(R.id.location)).getText().toString();
        ((AppDialog) dialog).getActionButton(Sentiment.POSITIVE).performClick();
        // Waits up to 400 rounds for the named file where it should land: the dialog's folder when
        // the box is ticked, else the move folder.
        for (int i = 0; i < 400 && !new File(dontMoveTicked ? new File(folder) : moved, name).isFile(); i++) {
            // Drains every queued service start and runs only ACTION_START intents, by building
            // DownloadService and delivering the command, because Robolectric records started
            // services without running them.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (DownloadService.ACTION_START.equals(next.getAction())) Robolectric.buildService(DownloadService.class, next).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return folder;
    }

    @Test
    public void theShortcutStripsBackItemGoesBack() {
        ShortcutMenuStripSettingsActivity settings = Robolectric.buildActivity(ShortcutMenuStripSettingsActivity.class).setup().get();
        // The enable, labels and items controls are clicked in turn; the last opens the item
        // picker dialog.
        settings.findViewById(R.id.menu_strip_enabled).performClick();
        settings.findViewById(R.id.menu_strip_labels).performClick();
        settings.findViewById(R.id.menu_strip_items).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.findViewById(R.id.list);
        // Clicks each row whose checkbox text is the localized go back label.
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            View row = ShortcutMenuStripSettingsActivityTest.row(items, i).itemView;
            if (((CheckBox) row.findViewById(R.id.selection)).getText().toString().equals(settings.getString(R.string.go_back))) {
                row.performClick();
            }
        }
        // Confirming stores the strip settings that the browser opened next reads.
        dialog.getActionButton(Sentiment.POSITIVE).performClick();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:9/first.html"))).setup().get();
        LightningView tab = activity.mTabsManager.getCurrentTab();
        // The history the WebView keeps as the tab goes on to a second page.
        shadowOf(tab.getWebView()).pushEntryToHistory("http://127.0.0.1:9/first.html");
        tab.loadUrl("http://127.0.0.1:9/second.html");
        shadowOf(tab.getWebView()).pushEntryToHistory("http://127.0.0.1:9/second.html");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.menu_strip);
        assertTrue(strip.isShown());
        // The strip's first child must be the Back item, checked by its label.
        View back = strip.getChildAt(0);
        assertEquals(settings.getString(R.string.go_back), ((TextView) back.findViewById(R.id.label)).getText().toString());
        back.performClick();
        // Back returns the tab to the first page.
        assertEquals("http://127.0.0.1:9/first.html", tab.getUrl());
    }
}
