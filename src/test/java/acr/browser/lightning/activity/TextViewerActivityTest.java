/*
 * Tests the text viewer as the browser's page-source menu item starts it, through its
 * regular-expression search, and through its save, open and share actions. The open helper saves
 * the title and text in the DataHolder singleton before building the activity. The page-source
 * test serves a page from a local HttpServer, fires the title callback by hand and polls until the
 * viewer's intent appears. The save test turns on StrictMode's file-Uri penalty, then checks that
 * both the opened and the shared intent carry a readable content Uri.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.utils.DataHolder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.download.AppDialog;
import app.download.Sentiment;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11, the text viewer: the page source the browser's menu hands over is shown under the page's
 * title, and the search takes the query as a case-insensitive regular expression and counts its
 * matches.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewerActivityTest {

    /**
     * The values go into the shared DataHolder before the activity is built, so they are in place
     * when setup runs; idling afterwards lets posted work finish before the caller reads views.
     */
    private static TextViewerActivity open(String title, String text) {
        DataHolder.getInstance().save("extra_title", title);
        DataHolder.getInstance().save("extra_html", text);
        TextViewerActivity activity = Robolectric.buildActivity(TextViewerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TextViewerActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theBrowsersMenuShowsThePageSourceUnderItsTitle() throws Exception {
        String html = "<html>\n<body><a href=\"/file.zip\">file</a></body>\n</html>";
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.html", exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            // The declared length must equal the bytes written, so the whole UTF-8 body is sent in
            // one write before the exchange is closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity browser = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/page.html"))).setup().get();
            WebView web = browser.mTabsManager.getCurrentTab().getWebView();
            // The title the page gives, as the WebView passes it on.
            shadowOf(web).getWebChromeClient().onReceivedTitle(web, "Example page");
            shadowOf(browser).clickMenuItem(R.id.action_view_page_source);
            Intent started = null;
            // Polls up to 200 times, 25 ms apart (about 5 s), because the source may arrive off
            // the main thread. On timeout started stays null and the next line throws.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(browser).getNextStartedActivity();
            }
            assertEquals(TextViewerActivity.class.getName(), started.getComponent().getClassName());
            TextViewerActivity activity = Robolectric.buildActivity(TextViewerActivity.class, started).setup().get();
            // The viewer must show the served HTML unchanged, newlines included.
            assertEquals(html, ((TextView) activity.findViewById(R.id.text)).getText().toString());
            assertEquals("Example page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void searchCountsTheMatchesOfARegularExpression() {
        TextViewerActivity activity = open("Source", "Video.mp4 and clip.MP4, then notes.txt");
        shadowOf(activity).clickMenuItem(R.id.action_search);
        MaterialEditText search = activity.findViewById(R.id.search);
        // The backslash escapes the dot, so the pattern matches ".mp4" literally. Matched
        // case-insensitively it hits ".mp4" and ".MP4", which is 2 matches with the first one
        // current, hence "1/2".
        search.setText("\\.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());

        // An invalid pattern leaves the last count in place rather than failing.
        search.setText("(mp4");
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
    }

    /** The menu's Save into a folder of the app, as the folder picker returns it; then the dialog that offers Open and Share. */
    private static AppDialog saveTo(TextViewerActivity activity, String folderName) throws Exception {
        // The folder is created under the app's files directory first, because the picker's answer
        // only names its path.
        File folder = new File(activity.getFilesDir(), folderName);
        folder.mkdirs();
        shadowOf(activity).clickMenuItem(R.id.save);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker with RESULT_OK and the folder path in the "result" extra, the same
        // way the folder picker returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", folder.getAbsolutePath()));
        // Waits up to about 5 s for a showing AppDialog whose neutral button reads the Open label;
        // that label tells the saved-file dialog apart from any other dialog.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AppDialog && d.isShowing() && activity.getString(R.string.action_open)
                    .equals(((AppDialog) d).getActionButton(Sentiment.NEUTRAL).getText().toString())) return (AppDialog) d;
            Thread.sleep(25);
        }
        throw new AssertionError("no saved dialog");
    }

    /** As another app gets it: the app's content Uri, granted for reading, that reads back the saved bytes. */
    private static void assertReadable(byte[] data, Intent intent, Uri uri) throws Exception {
        // The test passes only if the Uri has the content scheme, the <package>.provider authority
        // and the read grant, and if the app's own ContentResolver reads back exactly the saved
        // bytes.
        assertEquals("content", uri.getScheme());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".provider", uri.getAuthority());
        assertTrue("read granted", (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    @Test
    public void theSavedCopyIsOpenedAndSharedAsAContentUri() throws Exception {
        // As on a phone for an app that targets Android 7 or later: a file:// Uri handed to another app throws.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        String text = "<p>the page's source</p>";
        TextViewerActivity activity = open("Saved page", text);
        // The neutral button is Open; its click is expected to start a VIEW intent whose data is
        // the saved file's Uri.
        saveTo(activity, "Opened").getActionButton(Sentiment.NEUTRAL).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertReadable(text.getBytes(), opened, opened.getData());

        // A second save into its own folder brings up a fresh dialog, and its positive button
        // shares the file.
        saveTo(activity, "Shared").getActionButton(Sentiment.POSITIVE).performClick();
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does,
        // and the Uri sits in that send intent's stream extra.
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertReadable(text.getBytes(), sent, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
