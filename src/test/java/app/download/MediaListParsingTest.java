/*
 * Runs a JDK HttpServer on a loopback port for each test. It is registered with fixed HLS
 * playlists and DASH manifests before it starts, and stopped afterwards. Each test fetches one
 * path through parse, which opens the connection and hands the response to the media list parser.
 * The test then compares the tasks it gets back: their part URLs in order, HLS keys and IVs, sizes
 * and mime types. Only the server and the base URL are shared, and both are set up again before
 * every test.
 */
package app.download;

import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Media downloads (HLS and DASH): a playlist or manifest fetched from a small server on
 * 127.0.0.1 and read by the program's media list parser (DbUtils2.parseMediaList, which hands
 * DASH to DashMpdParser) into download tasks whose parts are the segments to fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaListParsingTest {
    /**
     * Three segments of 10, 10 and 5 s with relative names, shared by both variants of the master
     * playlist so that each resolves against its own folder.
     */
    private static final String SEGMENTS = "#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n#EXTINF:5.0,\nseg2.ts\n#EXT-X-ENDLIST\n";

    private HttpServer server;
    /**
     * Scheme, host and the port the server bound to; every expected URL is built from it.
     */
    private String base;

    /**
     * Registers a handler that answers every request to the path with status 200, the given
     * content type and the fixed body.
     */
    private void serve(String path, String type, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", type);
            // The length is the UTF-8 byte count, not the character count, so the body goes out
            // with an exact fixed length.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 has the system pick a free port, which is read back after start; a backlog of 0
        // uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first segment comes before the key tag, the key URI starts with a slash, and the
        // last segment is an absolute URL on another host.
        serve("/hls/enc/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:10.0,\nseg0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                + "#EXTINF:10.0,\nseg1.ts\n#EXTINF:5.0,\nhttp://cdn.example.com/seg2.ts\n#EXT-X-ENDLIST\n");
        serve("/hls/low/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n" + SEGMENTS);
        serve("/hls/high/index.m3u8", "application/vnd.apple.mpegurl", "#EXTM3U\n" + SEGMENTS);
        // Two variants with relative playlist URIs, both served below their own folders above.
        serve("/hls/master.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=640x360\nlow/index.m3u8\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2560000,RESOLUTION=1280x720\nhigh/index.m3u8\n");
        // Each representation has a number template of 10 s segments with timescale 1 over a 30 s
        // period: 30 / 10 = 3 media segments numbered from 1, plus an init segment.
        serve("/dash/video.mpd", "application/dash+xml",
                "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT30S\">\n"
                        + " <Period duration=\"PT30S\">\n"
                        + "  <AdaptationSet mimeType=\"video/mp4\">\n"
                        + "   <Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\">\n"
                        + "    <SegmentTemplate initialization=\"$RepresentationID$_init.mp4\" media=\"$RepresentationID$_$Number$.m4s\" duration=\"10\" timescale=\"1\" startNumber=\"1\"/>\n"
                        + "   </Representation>\n"
                        + "  </AdaptationSet>\n"
                        + "  <AdaptationSet mimeType=\"audio/mp4\" lang=\"en\">\n"
                        + "   <Representation id=\"a1\" bandwidth=\"128000\">\n"
                        + "    <SegmentTemplate initialization=\"$RepresentationID$_init.mp4\" media=\"$RepresentationID$_$Number$.m4s\" duration=\"10\" timescale=\"1\" startNumber=\"1\"/>\n"
                        + "   </Representation>\n"
                        + "  </AdaptationSet>\n"
                        + " </Period>\n</MPD>\n");
        // The timeline entry starts at 0 with duration 10 and repeats twice more (r=2), giving
        // three segments at times 0, 10 and 20.
        serve("/dash/timeline.mpd", "application/dash+xml",
                "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT30S\">\n"
                        + " <Period duration=\"PT30S\">\n"
                        + "  <AdaptationSet mimeType=\"video/mp4\">\n"
                        + "   <Representation id=\"v1\" bandwidth=\"800000\" width=\"640\" height=\"360\">\n"
                        + "    <SegmentTemplate initialization=\"$RepresentationID$_init.mp4\" media=\"$RepresentationID$_$Time$.m4s\" timescale=\"1\" startNumber=\"1\">\n"
                        + "     <SegmentTimeline><S t=\"0\" d=\"10\" r=\"2\"/></SegmentTimeline>\n"
                        + "    </SegmentTemplate>\n"
                        + "   </Representation>\n"
                        + "  </AdaptationSet>\n"
                        + " </Period>\n</MPD>\n");
        // Started only after every context is registered.
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops with no delay for open exchanges.
        server.stop(0);
    }

    /** Fetches the link as the add-download step does and reads the answer as a media list. */
    private List<DownloadTask3> parse(String path, String mime) throws Exception {
        String url = base + path;
        HttpResponse2 response = DbUtils2.openConnection(null, new StringBuilder(), url, false, null, null, null, null,
                "test-agent", null, null, 1, null, null, false, null, new AtomicInteger(), new AtomicReference<>());
        // The response goes straight to parseMediaList with the same URL twice; its lowercase
        // movie argument is the prefix the first HLS test expects on the file name.
        return DbUtils2.parseMediaList(false, false, response, url, url, mime, -1, null, "test-agent", null, null,
                "127.0.0.1", "Movie", "GET", false, new AtomicBoolean(), new AtomicBoolean(), null, new AtomicInteger(),
                new AtomicReference<>(), "movie", new HashMap<>(), null);
    }

    private static List<String> partUrls(DownloadTask3 task) {
        List<String> urls = new ArrayList<>();
        // Kept in part order, since the tests compare whole lists.
        for (ThreadInfo part : task.getThreadInfos()) {
            urls.add(part.getUriResoluted());
        }
        return urls;
    }

    @Test
    public void hlsPlaylistGivesOnePartASegmentWithItsKey() throws Exception {
        List<DownloadTask3> tasks = parse("/hls/enc/index.m3u8", "application/vnd.apple.mpegurl");

        assertNotNull(tasks);
        assertEquals(1, tasks.size());
        DownloadTask3 task = tasks.get(0);
        // Relative segments resolve against the playlist's folder, while the absolute one is kept
        // as written.
        assertEquals(Arrays.asList(base + "/hls/enc/seg0.ts", base + "/hls/enc/seg1.ts", "http://cdn.example.com/seg2.ts"),
                partUrls(task));
        // The key applies from its tag on, resolved against the playlist.
        List<ThreadInfo> parts = task.getThreadInfos();
        // The segment before the key tag carries no key.
        assertNull(parts.get(0).getM3u8Key());
        // A key URI beginning with a slash resolves against the server root, not the playlist
        // folder.
        assertEquals(base + "/keys/k1.bin", parts.get(1).getM3u8Key());
        // The IV text reaches later segments unchanged.
        assertEquals("0x000102030405060708090a0b0c0d0e0f", parts.get(2).getM3u8Iv());
        assertTrue(task.getFileName().startsWith("movie."));
    }

    @Test
    public void hlsMasterPlaylistListsEachVariantWithItsOwnSegments() throws Exception {
        List<DownloadTask3> tasks = parse("/hls/master.m3u8", "application/vnd.apple.mpegurl");

        assertNotNull(tasks);
        Map<String, List<String>> byVariant = new HashMap<>();
        for (DownloadTask3 task : tasks) {
            // Keyed by each task's link, which for a variant is its own playlist URL.
            byVariant.put(task.getUrl(false), partUrls(task));
        }
        // Exactly the two variant links, so the master playlist yields no task of its own.
        assertEquals(new HashSet<>(Arrays.asList(base + "/hls/low/index.m3u8", base + "/hls/high/index.m3u8")), byVariant.keySet());
        assertEquals(Arrays.asList(base + "/hls/high/seg0.ts", base + "/hls/high/seg1.ts", base + "/hls/high/seg2.ts"),
                byVariant.get(base + "/hls/high/index.m3u8"));
    }

    @Test
    public void dashManifestGivesVideoAudioAndTheirMergedDownload() throws Exception {
        List<DownloadTask3> tasks = parse("/dash/video.mpd", "application/dash+xml");

        assertNotNull(tasks);
        DownloadTask3 video = null;
        DownloadTask3 audio = null;
        DownloadTask3 merged = null;
        for (DownloadTask3 task : tasks) {
            // Audio is told by media type and the merged task by its 8 parts (4 video plus 4
            // audio); anything else is taken as video.
            if (task.getMediaType(false) == DownloadTask3.MediaType.AUDIO) {
                audio = task;
            } else if (task.getPartCount() == 8) {
                merged = task;
            } else {
                video = task;
            }
        }
        assertEquals(3, tasks.size());
        // Segments from the template: the init segment, then one a 10 s step of the 30 s period,
        // resolved against the manifest's folder.
        List<String> videoParts = Arrays.asList(base + "/dash/v1_init.mp4", base + "/dash/v1_1.m4s", base + "/dash/v1_2.m4s", base + "/dash/v1_3.m4s");
        List<String> audioParts = Arrays.asList(base + "/dash/a1_init.mp4", base + "/dash/a1_1.m4s", base + "/dash/a1_2.m4s", base + "/dash/a1_3.m4s");
        assertEquals(videoParts, partUrls(video));
        assertEquals(audioParts, partUrls(audio));
        // Size from bandwidth x duration: 800 kbit/s for 30 s.
        assertEquals(3_000_000L, video.getSize());
        // The audio task takes its mime type from its adaptation set.
        assertEquals("audio/mp4", audio.getMimeType());
        // The merged download fetches the video's parts, then the audio's.
        List<String> both = new ArrayList<>(videoParts);
        both.addAll(audioParts);
        assertEquals(both, partUrls(merged));
        // Worked numbers: 3,000,000 bytes of video plus 128,000 bit/s x 30 s / 8 = 480,000 bytes
        // of audio gives 3,480,000.
        assertEquals(3_480_000L, merged.getSize());
        // Each task is told apart by its own link.
        assertEquals(3, new HashSet<>(Arrays.asList(video.getUrl(false), audio.getUrl(false), merged.getUrl(false))).size());
    }

    @Test
    public void dashTimelineWithTimeTemplateNamesEachSegmentByItsStartTime() throws Exception {
        List<DownloadTask3> tasks = parse("/dash/timeline.mpd", "application/dash+xml");

        assertNotNull(tasks);
        // One representation and no audio, so there is no merged task either.
        assertEquals(1, tasks.size());
        // The template names segments by start time ($Time$), so the start number is not used.
        assertEquals(Arrays.asList(base + "/dash/v1_init.mp4", base + "/dash/v1_0.m4s", base + "/dash/v1_10.m4s", base + "/dash/v1_20.m4s"),
                partUrls(tasks.get(0)));
    }
}
