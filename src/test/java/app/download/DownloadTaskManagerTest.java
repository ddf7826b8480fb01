/*
 * Drives DownloadTaskManager against a local HttpServer that serves 1,500,000 seeded random bytes
 * with byte-range support, then compares the written file with those bytes. The server counts
 * bytes sent and ranged requests, and a proxy listener records the name of every callback, so
 * tests can wait for a callback and measure how much was fetched. Besides a full download, the
 * tests pause partway and resume, cancel partway, and check the part count that
 * DownloadTask4.checkHost takes from stored domain limits. Each download row is inserted into the
 * manager's database before the task starts.
 */
package app.download;

import android.app.Application;
import android.os.Looper;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download controller of the first commit (DownloadTaskManager running a DownloadTask4 per
 * tag) against a small HTTP server on 127.0.0.1 with Range support: a multi-part download to a
 * folder, and a pause that the next start resumes from the saved parts.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskManagerTest {

    private HttpServer server;
    private byte[] data;
    /**
     * Both counters are atomic because the server's handler threads update them while the test
     * thread reads them.
     */
    private final AtomicLong bytesServed = new AtomicLong();
    private final AtomicLong rangedRequests = new AtomicLong();
    private String url;
    /** The names of the listener calls, in order. */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // A fixed seed makes the bytes repeatable across runs; the written file is compared with
        // this array.
        data = new byte[1_500_000];
        new Random(11).nextBytes(data);
        // Port 0 lets the system pick a free port, which is read back for the URL once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            long start = 0;
            long end = data.length - 1;
            int code = 200;
            if (range != null && range.startsWith("bytes=")) {
                rangedRequests.incrementAndGet();
                // The limit -1 keeps a trailing empty field: "bytes=500-" splits into "500" and
                // "", so end stays at the last byte, while "bytes=500-999" sets end to 999.
                String[] parts = range.substring(6).split("-", -1);
                start = Long.parseLong(parts[0]);
                if (parts.length > 1 && !parts[1].isEmpty()) {
                    end = Long.parseLong(parts[1]);
                }
                code = 206;
                // Content-Range states the served slice and the full length, for example "bytes
                // 500-999/1500000".
                exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            // The announced length is end - start + 1, so 500-999 announces 500 bytes; a request
            // without Range gets all 1,500,000 bytes with code 200.
            exchange.sendResponseHeaders(code, end - start + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // The body goes out in 8 KiB chunks with a 2 ms sleep after each, so the pause and
                // cancel tests, which wait for a third to be served, act while the transfer is
                // still running.
                for (long p = start; p <= end; p += 8192) {
                    // The last chunk is cut to what is left: from 0 to 1,499,999 the final write
                    // is 1,500,000 - 183 * 8192 = 864 bytes.
                    int n = (int) Math.min(8192, end + 1 - p);
                    out.write(data, (int) p, n);
                    bytesServed.addAndGet(n);
                    Thread.sleep(2);
                }
            } catch (IOException | InterruptedException e) {
                // A client that drops the connection, as on pause or cancel, makes the write fail;
                // the exchange is closed and the handler returns.
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file.bin";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private DownloadEventListener listener() {
        // Every listener call is recorded by name; primitive return types get a zero value because
        // a proxy that returned null for one would fail on unboxing.
        return (DownloadEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DownloadEventListener.class}, (proxy, method, args) -> {
                    events.add(method.getName());
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return Boolean.FALSE;
                    if (r == int.class) return Integer.valueOf(0);
                    if (r == long.class) return Long.valueOf(0L);
                    if (r == float.class) return Float.valueOf(0f);
                    return null;
                });
    }

    private DownloadInfo newDownload(Application app, String tag, String name) {
        // All downloads are written to a Downloads folder under the app's files directory, created
        // if it is missing.
        File folder = new File(app.getFilesDir(), "Downloads");
        folder.mkdirs();
        DownloadInfo info = new DownloadInfo();
        info.setTag(tag);
        info.setUrl(url).setFileName(name).setFolder(folder.getAbsolutePath());
        info.setThreadNum(4, false);
        // The row is in the manager's database before the task is started by its tag.
        DownloadTaskManager.getInstance().getDatabase().insert(info);
        return info;
    }

    /**
     * Polls every 20 ms until the named callback has been recorded or the time runs out; false on
     * timeout lets the assert message print the events seen.
     */
    private boolean waitFor(String event, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            // The main looper is idled each round so that work posted to it runs under
            // Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            if (events.contains(event)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void startedTaskDownloadsAllPartsToTheFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        // initDatabase comes before newDownload, which inserts through getDatabase.
        manager.initDatabase(app);
        DownloadInfo info = newDownload(app, "dtm-full", "full.bin");

        manager.startTask(app, new DownloadConfig(info), "dtm-full", listener());

        // The 30 s limit covers the whole download; on failure the message lists the recorded
        // callbacks.
        assertTrue("events: " + events, waitFor("onComplete", 30000));
        assertFalse(events.contains("onFailed"));
        assertArrayEquals(data, Files.readAllBytes(new File(info.getFolder(), "full.bin").toPath()));
        // More than the probe: the parts were fetched with their own ranges.
        assertTrue(rangedRequests.get() > 1);
    }

    @Test
    public void pausedTaskResumesFromItsSavedParts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        manager.initDatabase(app);
        DownloadInfo info = newDownload(app, "dtm-pause", "paused.bin");
        DownloadConfig config = new DownloadConfig(info);

        manager.startTask(app, config, "dtm-pause", listener());
        long deadline = System.currentTimeMillis() + 20000;
        // Waits until a third of the file, 500,000 bytes, has been served, or until 20 s pass.
        while (bytesServed.get() < data.length / 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(manager.pauseTask("dtm-pause"));
        assertTrue("events: " + events, waitFor("onPaused", 10000));
        assertFalse(events.contains("onComplete"));
        // The count is taken after the pause is confirmed, so bytes served later come from the
        // resume.
        long servedBeforeResume = bytesServed.get();
        assertTrue(servedBeforeResume < data.length);

        // Not a new mission, keep the file: the saved parts go on from where they stopped.
        manager.startTaskWithOptions(app, config, false, true, "dtm-pause", listener());

        assertTrue("events: " + events, waitFor("onComplete", 30000));
        // For the bound below: had the pause come at 600,000 bytes, at most 600,000 + 1,400,000 =
        // 2,000,000 may be served in all, while a restart from zero would send 1,500,000 more and
        // reach 2,100,000.
        assertArrayEquals(data, Files.readAllBytes(new File(info.getFolder(), "paused.bin").toPath()));
        // Resumed, not fetched again from zero.
        assertTrue("served " + bytesServed.get(), bytesServed.get() < servedBeforeResume + data.length - 100_000);
    }

    @Test
    public void cancelledTaskIsStoredAsCancelled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        manager.initDatabase(app);
        DownloadInfo info = newDownload(app, "dtm-cancel", "cancelled.bin");

        manager.startTask(app, new DownloadConfig(info), "dtm-cancel", listener());
        long deadline = System.currentTimeMillis() + 20000;
        while (bytesServed.get() < data.length / 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(manager.cancelTask("dtm-cancel", false));
        // Once the callback is seen, the stored state code is read back from the manager's
        // database.
        assertTrue("events: " + events, waitFor("onCancelled", 10000));
        // Stored with the cancel code, not the pause code 106.
        assertEquals(107, manager.getDatabase().findInfo("dtm-cancel").getStateCode());
    }

    @Test
    public void partCountFollowsTheHostRules() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadTaskManager manager = DownloadTaskManager.getInstance();
        manager.initDatabase(app);
        DownloadDatabase database = manager.getDatabase();
        // The fourth argument sets whether a limit also covers subdomains, as the asserts show:
        // example.org's 2 reaches cdn.example.org, example.net's 5 does not reach cdn.example.net.
        database.setDomainPartLimit(0, "files.example.com", 3, false, true);
        database.setDomainPartLimit(0, "example.org", 2, true, true);
        database.setDomainPartLimit(0, "example.net", 5, false, true);
        DownloadInfo info = newDownload(app, "dtm-hosts", "hosts.bin");
        // The task is built but never started; it is only used to call checkHost.
        DownloadTask4 task = new DownloadTask4(app, new DownloadConfig(info),
                new DownloadEventDispatcher(listener()), database, "dtm-hosts", manager);

        // The user's limit for the host itself.
        AtomicInteger parts = new AtomicInteger(-1);
        // checkHost writes the chosen count into the AtomicInteger; it is reset to -1 before each
        // call so an untouched value reads as -1.
        assertTrue(task.checkHost(parts, "http://files.example.com/a.bin", false));
        assertEquals(3, parts.get());
        // A limit for a domain, used for its subdomains.
        parts.set(-1);
        assertTrue(task.checkHost(parts, "http://cdn.example.org/a.bin", false));
        assertEquals(2, parts.get());
        // A limit not used for subdomains leaves them alone.
        parts.set(-1);
        task.checkHost(parts, "http://cdn.example.net/a.bin", false);
        assertEquals(-1, parts.get());
        // A host on the local network takes 10 parts, a CDN download always 1.
        parts.set(-1);
        assertTrue(task.checkHost(parts, "http://192.168.1.5/a.bin", false));
        assertEquals(10, parts.get());
        parts.set(-1);
        // The host with a stored limit of 3 gets 1 when the last argument is true, so that flag
        // wins over the stored limit.
        assertTrue(task.checkHost(parts, "http://files.example.com/a.bin", true));
        assertEquals(1, parts.get());
        // Google's content hosts get 8.
        parts.set(-1);
        assertTrue(task.checkHost(parts, "https://lh3.googleusercontent.com/a.bin", false));
        assertEquals(8, parts.get());
    }
}
