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

import app.download.DownloadDatabase;
import app.download.Transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download engine and services, against a small HTTP server on 127.0.0.1 that serves bytes
 * with Range support: multi-part download, pause and resume, retry of a failed part, the speed
 * limit, and the download service from a start intent to the finished file.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DownloadEngineTest {

    private HttpServer server;
    private byte[] data;
    /** Ranged requests from this offset on fail once, to exercise the retry. */
    private final AtomicInteger failuresLeft = new AtomicInteger(0);
    private final AtomicInteger rangeRequests = new AtomicInteger();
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
            exchange.sendResponseHeaders(code, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                for (long p = start; p <= end; p += 8192) {
                    int n = (int) Math.min(8192, end + 1 - p);
                    if (start > 0 && p - start > 65536 && failuresLeft.getAndDecrement() > 0) {
                        throw new IOException("connection dropped");
                    }
                    out.write(data, (int) p, n);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (IOException e) {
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

    /** Records what a transfer reports. */
    static class Events implements Transfer.Listener {
        final AtomicReference<String> end = new AtomicReference<>();
        final AtomicReference<List<long[]>> saved = new AtomicReference<>();
        volatile long length = -1;
        volatile boolean ranges;

        @Override
        public void onConnected(Transfer transfer, long length, boolean ranges) {
            this.length = length;
            this.ranges = ranges;
        }

        @Override
        public void onProgress(Transfer transfer, long downloaded, long length, long speed) {
        }

        @Override
        public void onFinished(Transfer transfer) {
            end.set("finished");
        }

        @Override
        public void onPaused(Transfer transfer) {
            saved.set(transfer.snapshot());
            end.set("paused");
        }

        @Override
        public void onFailed(Transfer transfer, Throwable error) {
            end.set("failed: " + error);
        }
    }

    @Test
    public void multiPartDownloadPausesResumesAndRetries() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "file.bin");
        failuresLeft.set(1);
        Events events = new Events();
        Transfer first = new Transfer("t1", url, target, 4, 3, 0,
                new HashMap<>(), null, events);
        Thread thread = new Thread(first);
        thread.start();
        while (first.downloaded.get() < 200_000 && thread.isAlive()) {
            Thread.sleep(5);
        }
        first.pause();
        thread.join();
        assertEquals("paused", events.end.get());
        assertEquals(data.length, events.length);
        assertTrue(events.ranges);
        assertEquals(4, events.saved.get().size());
        long done = 0;
        for (long[] part : events.saved.get()) {
            done += part[2];
        }
        assertTrue(done > 0 && done < data.length);

        // Resume from the saved parts: each part continues where it stopped.
        Events resumed = new Events();
        Transfer second = new Transfer("t1", url, target, 4, 3, 0,
                new HashMap<>(), events.saved.get(), resumed);
        assertEquals(done, 0 + sumDone(second.parts));
        second.run();
        assertEquals("finished", resumed.end.get());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertTrue(rangeRequests.get() >= 9);
    }

    private static long sumDone(List<long[]> parts) {
        long done = 0;
        for (long[] part : parts) {
            done += part[2];
        }
        return done;
    }

    @Test
    public void speedLimitSlowsTheDownload() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "limited.bin");
        Events events = new Events();
        long started = System.currentTimeMillis();
        // 1000 KB/s for about 2 MB: close to two seconds.
        new Transfer("t2", url, target, 2, 1, 1000, new HashMap<>(), null, events).run();
        long took = System.currentTimeMillis() - started;
        assertEquals("finished", events.end.get());
        assertTrue("took " + took, took >= 1500);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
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
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (DownloadService.ACTION_BROADCAST.equals(intent.getAction())) {
                broadcast = true;
            }
        }
        assertTrue(broadcast);
        controller.destroy();
        assertFalse(DownloadService.isServiceRunning(app));
    }
}
