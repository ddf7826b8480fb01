/*
 * Starts a TorrentSession, adds a known torrent to its underlying jlibtorrent session, then asks
 * the session for that torrent's metadata by magnet link and compares the result with the
 * original. A second magnet, for a hash the session does not hold, must give null quickly. The
 * session is stopped in finally.
 */
package app.download;

import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.entry;
import com.obmerix.jlibtorrent.swig.error_code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7 through the app's own TorrentSession: a magnet link's metadata comes back when the
 * session holds that torrent, and a magnet nobody can serve ends with no metadata (no peers
 * here) well before its timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentSessionTest {

    /**
     * A single-file torrent of 1000 bytes counting 0, 1, 2 … and wrapping as bytes. Since 1000 is
     * below the 16384-byte piece length the file is one piece, so "pieces" is just the SHA-1 of
     * the whole data.
     */
    private static byte[] oneFileTorrent() throws Exception {
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        entry info = entry.newDict();
        info.set("name", "one.bin");
        info.set("piece length", 16384);
        info.set("pieces", new entry(MessageDigest.getInstance("SHA-1").digest(data)));
        info.set("length", data.length);
        entry root = entry.newDict();
        root.set("announce", "http://tracker.example/announce");
        root.set("info", info);
        return root.encode();
    }

    @Test
    public void magnetMetadataComesFromTheSession() throws Exception {
        TorrentInfo ti = new TorrentInfo(oneFileTorrent());
        TorrentSession session = new TorrentSession(RuntimeEnvironment.getApplication());
        session.start();
        try {
            assertNotNull(session.swig());
            // Adds the torrent straight through the native session, saving into the app's cache
            // folder, so the session holds its metadata before the magnet is fetched.
            add_torrent_params p = add_torrent_params.create_instance();
            p.set_ti(ti.swig());
            p.setSave_path(RuntimeEnvironment.getApplication().getCacheDir().getPath());
            session.swig().add_torrent(p, new error_code());

            // The returned bytes must parse as a torrent with the same info hash, the name
            // "one.bin" and a total size of 1000.
            byte[] data = session.fetchMagnetMetadata(ti.makeMagnetUri(), 10, true, 10 * 1024 * 1024);
            assertNotNull(data);
            TorrentInfo fetched = new TorrentInfo(data);
            assertEquals(ti.infoHash(), fetched.infoHash());
            assertEquals("one.bin", fetched.name());
            assertEquals(1000, fetched.totalSize());

            // The first call got 10 as its second argument and this one gets 30, yet it must
            // return null in under 10000 ms of wall time.
            long start = System.currentTimeMillis();
            assertNull(session.fetchMagnetMetadata("magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567", 30, true, 1024));
            assertTrue(System.currentTimeMillis() - start < 10000);
        } finally {
            session.stop();
        }
    }
}
