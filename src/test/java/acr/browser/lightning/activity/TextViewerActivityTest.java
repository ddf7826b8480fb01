package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.utils.DataHolder;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 11, the text viewer: the page source the browser's menu hands over is shown under the page's
 * title, and the search takes the query as a case-insensitive regular expression and counts its
 * matches.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewerActivityTest {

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
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.html", exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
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
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                started = shadowOf(browser).getNextStartedActivity();
            }
            assertEquals(TextViewerActivity.class.getName(), started.getComponent().getClassName());
            TextViewerActivity activity = Robolectric.buildActivity(TextViewerActivity.class, started).setup().get();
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
        search.setText("\\.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());

        // An invalid pattern leaves the last count in place rather than failing.
        search.setText("(mp4");
        assertEquals("1/2", ((TextView) activity.findViewById(R.id.counter)).getText().toString());
    }
}
