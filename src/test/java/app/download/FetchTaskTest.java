/*
 * Runs FetchTask on the test thread against a local HttpServer and records the order of the
 * connect callbacks and the values passed to onConnected. /file.bin answers a Range starting at
 * byte 0 with 206 and a Content-Range, and any other request with 200, always sending a quoted
 * file name and an ETag. The tests check that a ranged answer is reported as resumable with its
 * length and name, that an extended filename* value is percent-decoded while '+' is kept, and that
 * a 404, a magnet link and a task cancelled before it runs each reach their own callback.
 */
package app.download;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The connect step of a download against a small server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FetchTaskTest {

    /**
     * The body is 10,000 zero bytes; only its length matters to the checks.
     */
    private static final byte[] BODY = new byte[10_000];

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            // The name is quoted and contains a space, so the expected "report 1.bin" shows the
            // quotes removed and the space kept.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report 1.bin\"");
            exchange.getResponseHeaders().add("ETag", "\"v1\"");
            // Only a range starting at 0 gets 206; its Content-Range then reads "bytes
            // 0-9999/10000".
            if (range != null && range.startsWith("bytes=0-")) {
                exchange.getResponseHeaders().add("Content-Range", "bytes 0-" + (BODY.length - 1) + "/" + BODY.length);
                exchange.sendResponseHeaders(206, BODY.length);
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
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
     * run is called directly, so every callback is in the recorder by the time it returns.
     */
    private Recorder fetch(String url) {
        Context context = RuntimeEnvironment.getApplication();
        Recorder recorder = new Recorder();
        new FetchTask(context, null, url, "/sdcard/Download", 0L, null, null, recorder, "IDM-test", true,
                false, null, null, false, "X-Test: 1", 0, null).run();
        return recorder;
    }

    @Test
    public void rangedAnswerIsResumableWithItsTotalAndName() {
        Recorder r = fetch(base + "/file.bin");
        // The exact list shows onConnected came once, right after onConnecting, with no failure in
        // between.
        assertEquals(List.of("connecting", "connected"), r.events);
        assertTrue(r.resumable);
        assertEquals(BODY.length, r.total);
        assertEquals("report 1.bin", r.name);
        // The ETag is expected with its quotes kept.
        assertEquals("\"v1\"", r.etag);
    }

    @Test
    public void extendedFileNameKeepsItsPlusSign() {
        // The context is added while the server is already running, which HttpServer allows.
        server.createContext("/plus", exchange -> {
            // The value is percent-encoded UTF-8: %20 decodes to a space, but each '+' must stay a
            // '+', unlike form decoding, which would turn it into a space.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename*=UTF-8''c++%20notes.txt");
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        Recorder r = fetch(base + "/plus");
        assertEquals(List.of("connecting", "connected"), r.events);
        assertEquals("c++ notes.txt", r.name);
    }

    @Test
    public void errorsAndMagnetLinksGoToTheirCallbacks() {
        Recorder missing = fetch(base + "/missing");
        // A 404 reaches onConnectFailed; the recorder logs its second argument, which the test
        // expects to be 404.
        assertEquals(List.of("connecting", "failed:404"), missing.events);

        Recorder magnet = fetch("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567");
        assertEquals(List.of("connecting", "torrent"), magnet.events);

        Context context = RuntimeEnvironment.getApplication();
        Recorder cancelled = new Recorder();
        // Here the folder and user agent are null, and the task is cancelled before run is called.
        FetchTask task = new FetchTask(context, null, base + "/file.bin", null, 0L, null, null, cancelled, null, true,
                false, null, null, false, null, 0, null);
        task.cancel();
        task.run();
        // Cancelled before running, the task reports only onConnectCanceled, not even
        // onConnecting.
        assertEquals(List.of("canceled"), cancelled.events);
    }

    /**
     * Logs each connect callback as a short name in call order; the M3U8, response and
     * file-creation callbacks do nothing, and the battery and data-use checks both answer false.
     */
    private static final class Recorder implements DownloadJob.DownloadListener2 {
        final List<String> events = new ArrayList<>();
        boolean resumable;
        long total;
        String name;
        String etag;

        @Override
        public void onConnectCanceled() {
            events.add("canceled");
        }

        @Override
        public void onConnectPaused() {
            events.add("paused");
        }

        @Override
        public void onConnectFailed(DownloadException e, int retryCount, long deltaTime) {
            events.add("failed:" + retryCount);
        }

        @Override
        public void onConnectTorrent(String torrentUrl) {
            events.add("torrent");
        }

        @Override
        public void onConnecting() {
            events.add("connecting");
        }

        @Override
        public void onConnected(String url, String eTag, String contentType, long total, long resumeLength,
                                boolean supportsRanges, String suggestedName, int blockSize, String mimeType,
                                String originalUrl, ArrayList<ThreadInfo> threadList, boolean isM3u8Url,
                                String isM3u8FileUri2, int serverQualityId, String baseUrl, int serverVideoWidth,
                                int serverVideoHeight, String streamKey, boolean hasSegments, double totalDuration,
                                boolean isLive, boolean isDash, boolean isAudioOnly, int minSegmentDuration,
                                String userAgent, String latestUserAgent, boolean useReferer, String referer,
                                String origin) {
            events.add("connected");
            this.resumable = supportsRanges;
            // total keeps the resumeLength argument, which the ranged test expects to equal the
            // body size.
            this.total = resumeLength;
            this.name = suggestedName;
            this.etag = eTag;
        }

        @Override
        public void onPotentialM3u8AesKey(int segmentIndex, String keyUri, String ivHex, String presumedKeyBase64, String keyForm) {
        }

        @Override
        public void onM3u8Connected(List<DownloadTask3> tasks, long durationMilliseconds, int numSegs, String useKeyValue,
                                    int useKeyFlag, int inverseFactor) {
        }

        @Override
        public void onCreateFile(long fileLength, long blocks) {
        }

        @Override
        public void onResponse(String range, int kindFile, int cachedFileSize, int fileName2, String fileName3,
                               String rejectedType, String cachedFile, String fileType, String encoding,
                               String cachedExtension, long cachedFileFuzzyDuration, boolean ableToSkipToPosition,
                               String streamHasheveryThousandBytes, String streamHasheveryHundredBytes,
                               List<DownloadTask3> tasks, String oldFileHash, boolean isQidOnMainResponse,
                               String locationUrl, int fromIsM3u8FileUri2, int fromServerQualityId,
                               int fromServerVideoWidth, String streamKey, boolean jsonStream, String fromEncryptionKey,
                               String extractedFullMergedM3u8) {
        }

        @Override
        public void onResourcesNotFetched(int reasonCode, Set<String> unattemptedUrls, boolean isM3u8FileUri2) {
        }

        @Override
        public boolean isLowBattery(Context context) {
            return false;
        }

        @Override
        public boolean isDataUsageExceededLimitInCurrentSession() {
            return false;
        }
    }
}
