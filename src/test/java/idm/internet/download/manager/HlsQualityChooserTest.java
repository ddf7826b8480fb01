/*
 * Builds in memory an HLS master playlist with three variants, a media playlist for the 720p one,
 * its AES key and encrypted segments, and serves them from a loopback HTTP server keyed by path.
 * The test pastes the master link through the main screen's clipboard action and checks the rows
 * of the variant list. It picks the 720p row, starts the download from the variant's add dialog
 * and runs the recorded service start itself. waitFor and shownWith do the polling and dialog
 * lookup between steps. The finished file must equal the concatenated plain segments.
 */
package idm.internet.download.manager;

import static idm.internet.download.manager.MainScreenActionsTest.startService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DialogAction;
import app.download.DownloadDatabase;
import idm.clone.internet.download.manager.pro.R;

/**
 * Job 6 from the launcher: an HLS master playlist pasted into the add dialog is probed against a
 * small server on 127.0.0.1; its variants are listed with their resolution and size; the chosen
 * one (AES-128 keyed, with a media sequence and no IV) is added, started and stored byte-exact,
 * under the video name the playlist parsing gave it.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsQualityChooserTest {

    /**
     * Up to 800 rounds of 25 ms, about 20 seconds, idling the main looper each round. It returns
     * null on timeout so callers can assert on the result.
     */
    private static <T> T waitFor(Supplier<T> found) throws InterruptedException {
        T value = null;
        for (int i = 0; i < 800 && value == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            value = found.get();
        }
        return value;
    }

    /** The latest dialog showing that view, other than not. */
    private static Dialog shownWith(int viewId, Dialog not) {
        // Shown dialogs are walked in order and the last match is kept, which makes the most
        // recent one win.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d != not && d.isShowing() && d.findViewById(viewId) != null) {
                found = d;
            }
        }
        return found;
    }

    @Test
    public void chosenVariantOfAPastedHlsLinkIsDownloadedAndDecrypted() throws Exception {
        // A fixed seed makes the key and segment bytes the same on every run.
        Random random = new Random(5);
        byte[] key = new byte[16];
        random.nextBytes(key);
        // The lengths are not multiples of 16, so padding is exercised: 3000, 2500 and 1777 bytes
        // encrypt to 3008, 2512 and 1792.
        byte[][] plain = {new byte[3000], new byte[2500], new byte[1777]};
        Map<String, byte[]> files = new HashMap<>();
        // The plain segments in order, which is the expected content of the finished file.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        for (int i = 0; i < plain.length; i++) {
            random.nextBytes(plain[i]);
            expected.write(plain[i]);
            // No IV in the key tag: the IV is the segment's media sequence number, 128-bit big-endian.
            byte[] iv = ByteBuffer.allocate(16).putLong(8, 296 + i).array();
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // Only the 720p segments are served. The 360p and 1080p playlists point at segment
            // paths that return 404.
            files.put("/video/720/seg" + i + ".ts", aes.doFinal(plain[i]));
        }
        // The raw 16-byte key, which the 720p playlist reaches through "../key.bin".
        files.put("/video/key.bin", key);
        // Three variants. The list shows them by resolution and estimates their sizes from
        // BANDWIDTH.
        files.put("/video/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n360/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n720/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=4000000,RESOLUTION=1920x1080\n1080/index.m3u8\n").getBytes());
        // The segments last 10 + 10 + 5 = 25 seconds, the duration behind the size estimate.
        String segments = "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:5.0,\nseg2.ts\n#EXT-X-ENDLIST\n";
        files.put("/video/360/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + segments).getBytes());
        files.put("/video/1080/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n" + segments).getBytes());
        // The only encrypted variant, with a starting sequence of 296 and a key tag that has no IV
        // attribute.
        files.put("/video/720/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:296\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n" + segments).getBytes());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is looked up in the map. An unknown path gets 404 with -1, meaning no body.
        server.createContext("/", ex -> {
            byte[] b = files.get(ex.getRequestURI().getPath());
            if (b == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            int start = 0;
            int end = b.length - 1;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] r = range.substring(6).split("-", -1);
                start = Integer.parseInt(r[0]);
                // The end is capped at the last byte, so an over-long range still sends only what
                // exists.
                if (r.length > 1 && !r[1].isEmpty()) end = Math.min(end, Integer.parseInt(r[1]));
                code = 206;
                ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
            }
            ex.getResponseHeaders().add("Accept-Ranges", "bytes");
            // Playlists and segments get their HLS media types, chosen by file extension.
            ex.getResponseHeaders().add("Content-Type", ex.getRequestURI().getPath().endsWith(".m3u8")
                    ? "application/vnd.apple.mpegurl" : "video/mp2t");
            ex.sendResponseHeaders(code, end - start + 1);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b, start, end - start + 1);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/video/";
            Application app = RuntimeEnvironment.getApplication();
            // Opens the app the way the launcher does.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", base + "master.m3u8"));
            activity.findViewById(R.id.action_add_clipboard).performClick();

            // The add dialog probes the link; the master playlist opens the list of its variants.
            Dialog chooser = waitFor(() -> shownWith(R.id.download_list, null));
            assertNotNull("the stream list opens", chooser);
            RecyclerView streams = chooser.findViewById(R.id.download_list);
            // a header row, then one row per variant, each saying its resolution and size
            assertEquals(4, streams.getAdapter().getItemCount());
            // Without a measure and layout the RecyclerView creates no view holders, and
            // findViewHolderForAdapterPosition would return null.
            streams.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            streams.layout(0, 0, 1080, 4000);
            View chosen = null;
            // Starts at 1 to skip the header row.
            for (int i = 1; i < 4; i++) {
                View row = streams.findViewHolderForAdapterPosition(i).itemView;
                String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
                String size = ((TextView) row.findViewById(R.id.size)).getText().toString();
                assertTrue(name, name.matches(".*(640x360|1280x720|1920x1080).*"));
                assertFalse(size, size.contains(activity.getString(R.string.unknown)));
                if (name.contains("1280x720")) {
                    // 2,000,000 bit/s, estimated as 0.8 x 2,000,000 / 8 bytes a second, for 25 s
                    assertTrue(size, size.contains(DbUtils2.formatSize(false, 5_000_000, 1)));
                    chosen = row;
                }
            }
            assertNotNull(chosen);
            // Records the first add dialog so the variant's own add dialog can be told apart from
            // it.
            Dialog probe = shownWith(R.id.file_name_layout, null);
            chosen.performClick();

            // The chosen variant's add dialog opens with its parts; Start stores and starts it.
            AppDialog add = (AppDialog) waitFor(() -> shownWith(R.id.file_name_layout, probe));
            assertNotNull("the add dialog of the variant opens", add);
            File folder = new File(activity.getFilesDir(), "Videos");
            assertTrue(folder.mkdirs() || folder.isDirectory());
            ((TextView) add.findViewById(R.id.location)).setText(folder.getAbsolutePath());
            Button start = add.getActionButton(DialogAction.POSITIVE);
            // The positive button must read Start, not another label.
            assertEquals(activity.getString(R.string.start), start.getText().toString());
            start.performClick();

            // Drains the recorded service starts and skips any that are not ACTION_START. It
            // returns null until one appears, so waitFor keeps polling.
            Intent started = waitFor(() -> {
                Intent next;
                while ((next = shadowOf(app).getNextStartedService()) != null) {
                    if (DownloadService.ACTION_START.equals(next.getAction())) return next;
                }
                return null;
            });
            assertNotNull("Start starts the download service", started);
            // Runs the service with the recorded intent through the helper MainScreenActionsTest
            // provides.
            ServiceController<DownloadService> service = startService(app, started);
            // Takes the first finished row in the database.
            DownloadInfo done = waitFor(() -> {
                for (DownloadInfo info : DownloadDatabase.getInstance(app).getAllDownloads()) {
                    if (info.getStateCode() == DownloadInfo.STATE_FINISHED) return info;
                }
                return null;
            });
            assertNotNull("the variant is stored and finished", done);
            // The stored link is the chosen variant's playlist, not the master.
            assertEquals(base + "720/index.m3u8", done.getUrl());
            // The variant keeps the video name the playlist parsing gave it, as a link opened by VIEW does.
            assertEquals("master.mp4", done.getFileName());
            // Equal only if every segment was decrypted with its sequence-based IV and joined in
            // order.
            assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new File(done.getFolder(), done.getFileName()).toPath()));
            // Apart from the first chooser, no dialog with a stream list is showing.
            assertNull("no second chooser opens", shownWith(R.id.download_list, chooser));
            service.destroy();
        } finally {
            server.stop(0);
        }
    }
}
