package idm.internet.download.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import idm.clone.internet.download.manager.pro.R;

/**
 * Job 6 from the launcher: an HLS link pasted into the add dialog is probed against a small
 * server on 127.0.0.1, and its master playlist's streams are listed to choose from.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsQualityChooserTest {
    @Test
    public void hlsLinkInTheAddDialogOpensTheQualityList() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n";
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXT-X-ENDLIST\n";
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            byte[] b = (p.endsWith("master.m3u8") ? master : media).getBytes();
            ex.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/video/master.m3u8";
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", url));
            activity.findViewById(R.id.action_add_clipboard).performClick();
            // The add dialog probes the link; a playlist opens the list of its streams to choose from.
            RecyclerView streams = null;
            for (int i = 0; i < 400 && streams == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d.isShowing() && d.findViewById(R.id.download_list) != null) {
                        streams = d.findViewById(R.id.download_list);
                    }
                }
            }
            assertNotNull("the stream list opens", streams);
            // a header row, then one row per stream of the master playlist
            assertEquals(3, streams.getAdapter().getItemCount());
        } finally {
            server.stop(0);
        }
    }
}
