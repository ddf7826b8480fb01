package idm.internet.download.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;

import app.download.DownloadDatabase;
import idm.clone.internet.download.manager.pro.R;

/**
 * Job 2 through the add-download screen (Downloader): a link handed to it by an intent is accepted,
 * stored as a download and fetched from a server on this machine; a shared text without a link is
 * refused with the invalid-link message.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private HttpServer server;
    private final byte[] data = new byte[150_000];
    private String url;

    @Before
    public void startServer() throws Exception {
        new Random(7).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/song.mp3", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = data.length - 1;
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", -1);
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) to = Integer.parseInt(parts[1]);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data, from, to - from + 1);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/song.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void linkFromAnIntentIsStoredAndDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url), app, Downloader.class);
        Downloader downloader = Robolectric.buildActivity(Downloader.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloader.isFinishing());

        DownloadInfo stored = null;
        for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
            if (url.equals(info.getUrl())) stored = info;
        }
        assertNotNull("the link is stored as a download", stored);
        assertEquals("song.mp3", stored.getFileName());

        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull("the download service is asked to start it", start);
        assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, start)
                .create().startCommand(0, 1);
        String tag = stored.getTag();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = DownloadDatabase.getInstance(app).getDownloadInfo(tag);
            if (stored != null && stored.getStateCode() == DownloadInfo.STATE_FINISHED) break;
            Thread.sleep(20);
        }
        assertEquals(DownloadInfo.STATE_FINISHED, stored.getStateCode());
        assertArrayEquals(data, Files.readAllBytes(new File(stored.getFolder(), stored.getFileName()).toPath()));
        service.destroy();
    }

    @Test
    public void sharedTextWithoutALinkIsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        Intent share = new Intent(Intent.ACTION_SEND).setClass(app, Downloader.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "just some words, no address").putExtra("force_editor", true);
        Downloader downloader = Robolectric.buildActivity(Downloader.class, share).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloader.isFinishing());
        assertEquals(app.getString(R.string.err_invalid_url), ShadowToast.getTextOfLatestToast());
        assertTrue(DownloadDatabase.getInstance(app).getAllDownloads().isEmpty());
    }
}
