/*
 * Tests the download service end to end against a local HttpServer that serves a fixed
 * 2,000,000-byte random payload and honours Range headers. Each test stores a DownloadInfo in
 * DownloadDatabase and starts DownloadService with DownloadService.startIntent. It then polls the
 * database, through waitForState or a loop of its own, until the stored state is finished or
 * paused, and compares the file on disk with the payload. failuresLeft and rangeRequests are
 * shared between the server handler thread and the tests: one makes a ranged response drop
 * mid-stream, the other counts ranged requests. The server is created fresh before each test and
 * stopped after it, and HLS paths are added to it with serve.
 */
package idm.internet.download.manager;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadTask3;
import app.download.HttpResponse2;
import app.download.Transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download service, as the screens start it, against a small HTTP server on 127.0.0.1 that
 * serves bytes with Range support: a started download to the finished file, pause and resume from
 * the saved parts with a dropped connection retried, and the speed limit.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadEngineTest {

    /**
     * Created in startServer on a system-chosen port; serve adds further paths to this same
     * server.
     */
    private HttpServer server;
    /**
     * Filled from Random(7), so its bytes are the same on every run.
     */
    private byte[] data;
    /** Ranged requests from this offset on fail once, to exercise the retry. */
    private final AtomicInteger failuresLeft = new AtomicInteger(0);
    /**
     * Counts every request with a "bytes=" Range header. The pause test compares it before and
     * after the resume to show the resume asked for ranges.
     */
    private final AtomicInteger rangeRequests = new AtomicInteger();
    /**
     * The payload's URL on the chosen port, set once the server has started.
     */
    private String url;

    @Before
    public void startServer() throws IOException {
        data = new byte[2_000_000];
        new Random(7).nextBytes(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            long start = 0;
            long end = data.length - 1;
            int code = 200;
            // Example: "bytes=500000-" splits with limit -1 into ["500000", ""], so end stays at
            // 1,999,999 and the reply is a 206 of 1,500,000 bytes with Content-Range "bytes
            // 500000-1999999/2000000". A request without a Range header gets a 200 with the whole
            // payload.
            if (range != null && range.startsWith("bytes=")) {
                rangeRequests.incrementAndGet();
                String[] parts = range.substring(6).split("-", -1);
                start = Long.parseLong(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    end = Long.parseLong(parts[1]);
                }
                code = 206;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // The declared length is end - start + 1; a dropped response therefore sends fewer
            // bytes than promised.
            exchange.sendResponseHeaders(code, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends the range in 8192-byte chunks; the last chunk is shortened with min so it
                // stops exactly at end.
                for (long p = start; p <= end; p += 8192) {
                    int n = (int) Math.min(8192, end + 1 - p);
                    // Only ranges starting past 0 can fail, and only once more than 65,536 bytes
                    // have been sent. With failuresLeft at 1, the first such response dies at
                    // offset start + 73,728, after nine chunks. The condition short-circuits, so
                    // the counter only falls when the first two checks pass; after the failure it
                    // keeps falling below 0, which the pause test's final check relies on.
                    if (start > 0 && p - start > 65536 && failuresLeft.getAndDecrement() > 0) {
                        throw new IOException("connection dropped");
                    }
                    out.write(data, (int) p, n);
                    // A 1 ms pause per chunk slows serving, so a test can see a transfer partway
                    // through before it ends.
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (IOException e) {
                // Closing the exchange cuts the connection, so the client sees a short body rather
                // than a complete reply.
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private DownloadInfo newDownload(Application app, String tag, String name, int parts) {
        File folder = new File(app.getFilesDir(), "Downloads");
        folder.mkdirs();
        DownloadInfo info = new DownloadInfo();
        info.setTag(tag);
        info.setUrl(url).setFileName(name).setFolder(folder.getAbsolutePath());
        // The parts count decides how many pieces the service splits the download into; the pause
        // test expects exactly this many saved parts back.
        info.setThreadNum(parts, false);
        DownloadDatabase.getInstance(app).insert(info);
        return info;
    }

    private DownloadInfo waitForState(Application app, String tag, int state, long millis) throws InterruptedException {
        // Polls every 20 ms, idling the main looper so posted work runs. Once the deadline passes
        // it returns the last record read, which may still be in another state or null; callers
        // assert the state themselves.
        long deadline = System.currentTimeMillis() + millis;
        DownloadInfo stored = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = DownloadDatabase.getInstance(app).getDownloadInfo(tag);
            if (stored != null && stored.getStateCode() == state) {
                break;
            }
            Thread.sleep(20);
        }
        return stored;
    }

    @Test
    public void servicePausesAndResumesFromTheSavedPartsRetryingADroppedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        failuresLeft.set(1);
        DownloadInfo info = newDownload(app, "ENGINE-PAUSE", "paused.bin", 4);
        // Retries are enabled with room for three, so the one dropped connection can be retried
        // without failing the download.
        info.setRetry(true);
        info.setMaxRetries(3);
        DownloadDatabase.getInstance(app).update(info);

        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
                DownloadService.startIntent(info, false)).create().startCommand(0, 1);
        DownloadService service = controller.get();
        long deadline = System.currentTimeMillis() + 20000;
        // Waits until at least 200,000 of the 2,000,000 bytes have arrived, so the pause lands
        // partway through the transfer.
        while (System.currentTimeMillis() < deadline) {
            DownloadService.TaskEvents running = service.transfers.get("ENGINE-PAUSE");
            if (running != null && running.downloaded.get() >= 200_000) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        service.pause("ENGINE-PAUSE");
        DownloadInfo stopped = waitForState(app, "ENGINE-PAUSE", DownloadInfo.STATE_PAUSED, 20000);
        assertEquals(DownloadInfo.STATE_PAUSED, stopped.getStateCode());
        // The task stores "paused" before the service ends the run and tells the screens; a user resumes after that.
        for (long end = System.currentTimeMillis() + 5000; service.transfers.containsKey("ENGINE-PAUSE") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The parts were saved with what each had done, short of the whole file.
        List<long[]> parts = Transfer.toParts(DownloadDatabase.getInstance(app).getThreadInfos("ENGINE-PAUSE"));
        assertEquals(4, parts.size());
        long done = 0;
        for (long[] part : parts) {
            done += part[2];
        }
        // A total above 0 and below the payload's length shows that the parts recorded partial
        // progress.
        assertTrue("done " + done, done > 0 && done < data.length);
        int requestsBefore = rangeRequests.get();

        // Starting again continues each part where it stopped and ends with the whole file.
        controller.withIntent(DownloadService.startIntent(stopped, false)).startCommand(0, 2);
        DownloadInfo finished = waitForState(app, "ENGINE-PAUSE", DownloadInfo.STATE_FINISHED, 20000);
        assertEquals(DownloadInfo.STATE_FINISHED, finished.getStateCode());
        assertArrayEquals(data, Files.readAllBytes(new File(info.getFolder(), "paused.bin").toPath()));
        // More ranged requests after the pause than before show that the resume continued each
        // part from an offset.
        assertTrue(rangeRequests.get() > requestsBefore);
        // A connection was dropped on the way, and that part was retried rather than failing the download.
        assertTrue(failuresLeft.get() < 1);
        controller.destroy();
    }

    @Test
    public void serviceKeepsToTheDownloadsSpeedLimit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadInfo info = newDownload(app, "ENGINE-LIMIT", "limited.bin", 2);
        // 1000 KB/s for about 2 MB: close to two seconds.
        info.setSpeedLimit(1000);
        // The limit is stored in the database before the service starts.
        DownloadDatabase.getInstance(app).update(info);
        long started = System.currentTimeMillis();
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
                DownloadService.startIntent(info, false)).create().startCommand(0, 1);
        DownloadInfo finished = waitForState(app, "ENGINE-LIMIT", DownloadInfo.STATE_FINISHED, 20000);
        long took = System.currentTimeMillis() - started;
        assertEquals(DownloadInfo.STATE_FINISHED, finished.getStateCode());
        // 1500 ms, not the full two seconds, leaves room for timing slack while still failing if
        // no limit is applied.
        assertTrue("took " + took, took >= 1500);
        assertArrayEquals(data, Files.readAllBytes(new File(info.getFolder(), "limited.bin").toPath()));
        controller.destroy();
    }

    @Test
    public void serviceDownloadsAStartedDownloadToItsFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "Downloads");
        folder.mkdirs();
        DownloadInfo info = new DownloadInfo();
        info.setTag("engine-test");
        info.setUrl(url).setFileName("service.bin").setFolder(folder.getAbsolutePath());
        info.setThreadNum(3, false);
        DownloadDatabase.getInstance(app).insert(info);

        // Unlike the other tests, this one polls the database inline rather than through
        // waitForState.
        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
                DownloadService.startIntent(info, false)).create().startCommand(0, 1);
        DownloadService service = controller.get();
        long deadline = System.currentTimeMillis() + 20000;
        DownloadInfo stored = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            stored = DownloadDatabase.getInstance(app).getDownloadInfo("engine-test");
            if (stored != null && stored.getStateCode() == DownloadInfo.STATE_FINISHED) {
                break;
            }
            Thread.sleep(20);
        }
        assertNotNull(stored);
        assertEquals(DownloadInfo.STATE_FINISHED, stored.getStateCode());
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "service.bin").toPath()));
        // The finished download was broadcast to the screens.
        boolean broadcast = false;
        // Any broadcast with ACTION_BROADCAST counts; the loop does not check which download it
        // names.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (DownloadService.ACTION_BROADCAST.equals(intent.getAction())) {
                broadcast = true;
            }
        }
        assertTrue(broadcast);
        controller.destroy();
        // Once the controller destroys it, the service must no longer report itself as running.
        assertFalse(DownloadService.isServiceRunning(app));
    }

    /**
     * Job 6: an HLS playlist of three segments, the last two AES-128 keyed (one with its IV, one
     * with the default IV, its sequence number), read by the program's media list parser and
     * started through the service, ends as one file holding the segments' decrypted bytes.
     */
    @Test
    public void serviceDownloadsAnHlsPlaylistsSegmentsIntoOneDecryptedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Random random = new Random(11);
        // Three segments of 3000, 2500 and 1777 bytes; the first is served in the clear.
        byte[][] plain = {new byte[3000], new byte[2500], new byte[1777]};
        for (byte[] segment : plain) {
            random.nextBytes(segment);
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        byte[] iv = new byte[16];
        // The explicit IV is the bytes 0 to 15, matching the IV=0x000102...0f value written in the
        // playlist.
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) i;
        }
        byte[] defaultIv = new byte[16];
        // A 16-byte IV of zeros ending in 2, as the class comment describes for the third
        // segment's default IV.
        defaultIv[15] = 2;
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        // With PKCS5 padding, the 2500-byte segment encrypts to 2512 bytes and the 1777-byte one
        // to 1792. The file can only match the plain bytes if the padding is removed on
        // decryption.
        byte[] seg1 = cipher.doFinal(plain[1]);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(defaultIv));
        byte[] seg2 = cipher.doFinal(plain[2]);
        String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n#EXTINF:10.0,\nseg1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\"\n#EXTINF:5.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
        // Each path is registered on the shared server; the playlist's segment names and key URI
        // resolve against the playlist's /hls/ location.
        serve("/hls/index.m3u8", playlist.getBytes("UTF-8"));
        serve("/hls/key.bin", key);
        serve("/hls/seg0.ts", plain[0]);
        serve("/hls/seg1.ts", seg1);
        serve("/hls/seg2.ts", seg2);
        String playlistUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/index.m3u8";

        HttpResponse2 response = DbUtils2.openConnection(null, new StringBuilder(), playlistUrl, false, null, null, null, null,
                "test-agent", null, null, 1, null, null, false, null, new AtomicInteger(), new AtomicReference<>());
        List<DownloadTask3> tasks = DbUtils2.parseMediaList(false, false, response, playlistUrl, playlistUrl,
                "application/vnd.apple.mpegurl", -1, null, "test-agent", null, null, "127.0.0.1", "Movie", "GET", false,
                new AtomicBoolean(), new AtomicBoolean(), null, new AtomicInteger(), new AtomicReference<>(), "movie", new HashMap<>(), null);
        // A single task means the playlist was read as one media choice.
        assertEquals(1, tasks.size());
        File folder = new File(app.getFilesDir(), "Downloads");
        folder.mkdirs();
        DownloadInfo info = new DownloadInfo();
        info.setTag("ENGINE-HLS");
        info.setUrl(playlistUrl).setFileName("movie.ts").setFolder(folder.getAbsolutePath());
        // The chosen quality's segments become the download's parts (as the add dialog keeps them).
        List<com.aspsine.multithreaddownload.db.ThreadInfo> parts = new ArrayList<>(tasks.get(0).getThreadInfos());
        // Each segment part is given the download's tag before storage, so it belongs to that
        // download.
        for (com.aspsine.multithreaddownload.db.ThreadInfo part : parts) {
            part.ۦۗۦ(info.getTag());
        }
        // The download is stored together with its parts, so the service uses the segments rather
        // than splitting the URL itself.
        DownloadDatabase.getInstance(app).insert(info, parts);

        ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class,
                DownloadService.startIntent(info, false)).create().startCommand(0, 1);
        DownloadInfo finished = waitForState(app, "ENGINE-HLS", DownloadInfo.STATE_FINISHED, 20000);
        assertEquals(DownloadInfo.STATE_FINISHED, finished.getStateCode());
        java.io.ByteArrayOutputStream expected = new java.io.ByteArrayOutputStream();
        for (byte[] segment : plain) {
            expected.write(segment);
        }
        // The finished file must equal the three plain segments joined in playlist order.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(folder, "movie.ts").toPath()));
        controller.destroy();
    }

    /**
     * Registers a fixed 200 reply for one path on the shared server, ignoring any Range header.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
