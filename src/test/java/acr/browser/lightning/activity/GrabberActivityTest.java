/*
 * Serves fixed HTML pages and typed files from a local HttpServer, opens MainActivity on one page
 * and starts GrabberActivity from the intent that the browser's grabber menu item produces. With
 * only the video and compressed kinds checked, the test reads which file names the grab lists.
 * grabbedNames drives that path and leaves the grabber screen in a field. The add test then uses
 * that field to pick rows and confirm them into the DownloadDatabase. The server starts before
 * each test and stops after it. base is known only once the server has bound, because the OS picks
 * the port.
 */
package acr.browser.lightning.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.Sentiment;

import com.aspsine.multithreaddownload.DownloadInfo;

import com.rengwuxian.materialedittext.EButton;
import com.sun.net.httpserver.HttpServer;

import idm.clone.internet.download.manager.pro.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 11, the link grabber from the browser's menu: it fetches the tab's page, probes every link
 * on it and lists the files of the chosen kinds (here videos and archives), pages and other kinds
 * left out; the picked files are added to the download list.
 */
@RunWith(RobolectricTestRunner.class)
public class GrabberActivityTest {

    private HttpServer server;
    private String base;

    /**
     * These are the content types the server reports. notes.txt (text/plain) and other.html
     * (text/html) fall outside the chosen video and archive kinds, so only movie.mp4 and pack.zip
     * should be listed.
     */
    private static final Map<String, String> TYPES = Map.of(
            "/files/movie.mp4", "video/mp4",
            "/files/pack.zip", "application/zip",
            "/files/notes.txt", "text/plain",
            "/other.html", "text/html");

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the OS for any free port, and a backlog of 0 leaves the queue length to the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on "/" matches every request path, so this one handler answers them all.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type;
            if (path.equals("/page.html")) {
                type = "text/html";
                // The page has four relative links, one for each TYPES entry.
                body = ("<html><body><a href=\"/files/movie.mp4\">movie</a> <a href=\"/files/pack.zip\">pack</a>"
                        + " <a href=\"/files/notes.txt\">notes</a> <a href=\"/other.html\">other</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/script.html")) {
                type = "text/html";
                // The link exists only as an absolute URL inside a script string, not in an
                // anchor, so the grabber has to find it in the page text.
                body = ("<html><body><script>var file = \"" + base + "/files/pack.zip\";</script></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/frames.html")) {
                type = "text/html";
                // The page has one link of its own and another inside an iframe. pack.zip shows up
                // only if the frame's page is fetched as well.
                body = "<html><body><a href=\"/files/movie.mp4\">movie</a><iframe src=\"/frame.html\"></iframe></body></html>"
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/frame.html")) {
                type = "text/html";
                body = "<html><body><a href=\"/files/pack.zip\">pack</a></body></html>".getBytes(StandardCharsets.UTF_8);
            } else if (TYPES.containsKey(path)) {
                type = TYPES.get(path);
                // Files get a 2048-byte body of zeros. other.html gets a page with no links, so
                // probing it adds nothing.
                body = path.endsWith(".html") ? "<html><body>no links</body></html>".getBytes(StandardCharsets.UTF_8) : new byte[2048];
            } else {
                // Unknown paths get a 404 with no body, because a length of -1 means no body
                // follows.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            if (exchange.getRequestMethod().equals("HEAD")) {
                // For HEAD, the length header is set by hand and sent with -1 and no body, so a
                // probe sees the file's real size without downloading it.
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, -1);
            } else {
                // For GET, the body is sent with its exact length.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Polls at most 200 rounds of 50 ms, about ten seconds, because a grab fetches the page and
     * then probes each link. It returns without failing on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void grabbedFilesOfTheChosenKindsAreAddedToTheDownloadList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The names come back sorted, so the order in which probes answer does not matter.
        assertEquals(Arrays.asList("movie.mp4", "pack.zip"), grabbedNames("/page.html"));
        RecyclerView list = grabber.findViewById(R.id.link_list);
        // Row 0 is the header with the kind boxes, so file rows start at 1 in every loop here.
        GrabberActivity.LinkAdapter adapter = (GrabberActivity.LinkAdapter) list.getAdapter();

        // Both rows are picked, then Add stores them in the download list under the download folder.
        for (int i = 1; i < adapter.getItemCount(); i++) {
            final int row = i;
            // Scrolling makes the RecyclerView lay out the row, because an off-screen row has no
            // view holder to click.
            list.scrollToPosition(row);
            await(() -> list.findViewHolderForAdapterPosition(row) != null);
            // A click toggles selection, so rows that are already selected are skipped to avoid
            // deselecting them.
            if (!adapter.getItem(i).isSelected()) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // Add opens a confirmation dialog, and its positive button stores the picked files.
        grabber.findViewById(R.id.btnAdd).performClick();
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        String folder = DbUtils2.getSettings(app).getDownloadFolder();
        List<String> added = new ArrayList<>();
        // The loop waits until exactly two downloads are stored before reading them. Each stored
        // path must lie under the download folder setting.
        await(() -> DownloadDatabase.getInstance(app).getAllDownloads().size() == 2);
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            added.add(info.getUrl());
            assertTrue(info.getPath(), info.getPath().startsWith(folder));
        }
        // The URLs are sorted to match the expected list, which is built from base.
        Collections.sort(added);
        assertEquals(Arrays.asList(base + "/files/movie.mp4", base + "/files/pack.zip"), added);
    }

    /** The grabber screen of the last grabbedNames. */
    private GrabberActivity grabber;

    /** Grabs the page opened in the browser with videos and archives chosen; the names of the files listed. */
    private List<String> grabbedNames(String page) throws Exception {
        // A view intent on the test page loads that URL in the browser's tab, so the grabber gets
        // this page.
        MainActivity browser = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(base + page))).setup().get();
        shadowOf(browser).clickMenuItem(R.id.action_grabber);
        // The intent that the menu item started is replayed to build the grabber screen.
        grabber = Robolectric.buildActivity(GrabberActivity.class,
                shadowOf(browser).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = grabber.findViewById(R.id.link_list);
        // The header row with the kind boxes is laid out before a grab can start.
        await(() -> grabber.findViewById(R.id.cbVideo) != null);
        // Every kind box is set explicitly: video and compressed are on, and the rest, including
        // All and Custom, are off. This keeps saved or default choices from changing the result.
        for (int box : new int[]{R.id.cbVideo, R.id.cbSubtitle, R.id.cbAudio, R.id.cbImage, R.id.cbDocument,
                R.id.cbCompressed, R.id.cbProgram, R.id.cbTorrent, R.id.cbAll, R.id.cbCustom}) {
            ((CompoundButton) grabber.findViewById(box)).setChecked(box == R.id.cbVideo || box == R.id.cbCompressed);
        }
        EButton grab = grabber.findViewById(R.id.btnGrab);
        grab.performClick();
        // The button stays flipped ("stop") until every probe has answered.
        await(() -> !grab.isFlipped());
        GrabberActivity.LinkAdapter adapter = (GrabberActivity.LinkAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 1; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getFileName());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void aLinkQuotedInTheScriptOfThePageIsGrabbedWhole() throws Exception {
        // Only pack.zip is expected, found whole inside the quoted script string.
        assertEquals(Collections.singletonList("pack.zip"), grabbedNames("/script.html"));
    }

    @Test
    public void theLinksInsideAFrameOfThePageAreGrabbed() throws Exception {
        // movie.mp4 comes from the page itself and pack.zip from the framed page.
        assertEquals(Arrays.asList("movie.mp4", "pack.zip"), grabbedNames("/frames.html"));
    }
}
