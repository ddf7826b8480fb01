package app.download;

import com.obmerix.jlibtorrent.AlertListener;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.SessionHandle;
import com.obmerix.jlibtorrent.SessionManager;
import com.obmerix.jlibtorrent.Sha1Hash;
import com.obmerix.jlibtorrent.TorrentFlags;
import com.obmerix.jlibtorrent.TorrentHandle;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.TorrentStatus;
import com.obmerix.jlibtorrent.Vectors;
import com.obmerix.jlibtorrent.alerts.Alert;
import com.obmerix.jlibtorrent.alerts.AlertType;
import com.obmerix.jlibtorrent.alerts.SaveResumeDataAlert;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.address;
import com.obmerix.jlibtorrent.swig.entry;
import com.obmerix.jlibtorrent.swig.error_code;
import com.obmerix.jlibtorrent.swig.ip_filter;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7 (torrents) on the binding replacement the torrent side runs on: a .torrent file and a
 * magnet link are read, the torrent is added, paused, resumed and removed, its file priorities
 * and trackers are kept, and resume data round-trips. Also the IP filter lists IpFilterManager
 * loads.
 */
public class TorrentBindingTest {

    /** Two files of 30000 and 20000 bytes in 16 KiB pieces, written under dir/multi. */
    private static byte[] makeTorrent(File dir, byte[] data) throws Exception {
        new File(dir, "multi").mkdirs();
        Files.write(new File(dir, "multi/a.bin").toPath(), Arrays.copyOf(data, 30000));
        Files.write(new File(dir, "multi/b.bin").toPath(), Arrays.copyOfRange(data, 30000, 50000));
        int pieceLength = 16384;
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += pieceLength) {
            sha1.update(data, off, Math.min(pieceLength, data.length - off));
            pieces.write(sha1.digest());
        }
        entry info = entry.newDict();
        info.set("name", "multi");
        info.set("piece length", pieceLength);
        info.set("pieces", new entry(pieces.toByteArray()));
        entry files = entry.newList();
        for (String[] f : new String[][]{{"a.bin", "30000"}, {"b.bin", "20000"}}) {
            entry file = entry.newDict();
            file.set("length", Long.parseLong(f[1]));
            entry path = entry.newList();
            path.add(new entry(f[0]));
            file.set("path", path);
            files.add(file);
        }
        info.set("files", files);
        entry root = entry.newDict();
        root.set("announce", "http://tracker.example/announce");
        root.set("comment", "test torrent");
        root.set("info", info);
        return root.encode();
    }

    private static void waitFor(List<AlertType> seen, AlertType type) throws InterruptedException {
        for (int i = 0; i < 100 && !seen.contains(type); i++) {
            Thread.sleep(20);
        }
        assertTrue("alert " + type + " in " + seen, seen.contains(type));
    }

    @Test
    public void torrentFileIsParsedAddedAndControlled() throws Exception {
        File dir = Files.createTempDirectory("torrent").toFile();
        byte[] data = new byte[50000];
        new Random(7).nextBytes(data);
        byte[] bytes = makeTorrent(dir, data);
        File torrentFile = new File(dir, "multi.torrent");
        Files.write(torrentFile.toPath(), bytes);

        TorrentInfo ti = new TorrentInfo(torrentFile);
        assertTrue(ti.isValid());
        assertEquals("multi", ti.name());
        assertEquals(2, ti.numFiles());
        assertEquals("multi/b.bin", ti.files().filePath(1));
        assertEquals(20000, ti.files().fileSize(1));
        assertEquals(50000, ti.totalSize());
        assertEquals(4, ti.numPieces());
        assertEquals("test torrent", ti.comment());
        assertEquals("http://tracker.example/announce", ti.trackers().get(0).url());
        // the info hash is the SHA-1 of the info dictionary's bytes
        byte[] infoDict = entry.decode(bytes).get("info").raw();
        assertEquals(new Sha1Hash(MessageDigest.getInstance("SHA-1").digest(infoDict)), ti.infoHash());
        assertTrue(ti.makeMagnetUri().startsWith("magnet:?xt=urn:btih:" + ti.infoHash().toHex()));

        SessionManager session = new SessionManager();
        List<AlertType> seen = new CopyOnWriteArrayList<>();
        List<SaveResumeDataAlert> resume = new CopyOnWriteArrayList<>();
        session.addListener(new AlertListener() {
            @Override
            public int[] types() {
                return null;
            }

            @Override
            public void alert(Alert<?> alert) {
                seen.add(alert.type());
                if (alert instanceof SaveResumeDataAlert) {
                    resume.add((SaveResumeDataAlert) alert);
                }
            }
        });
        session.start();
        try {
            add_torrent_params p = add_torrent_params.create_instance();
            p.set_ti(ti.swig());
            p.setSave_path(dir.getAbsolutePath());
            session.swig().add_torrent(p, new error_code());
            waitFor(seen, AlertType.ADD_TORRENT);
            waitFor(seen, AlertType.TORRENT_CHECKED);

            TorrentHandle handle = session.find(ti.infoHash());
            assertNotNull(handle);
            // the files are complete on disk, so every piece checks out
            TorrentStatus status = handle.status();
            assertTrue(status.isFinished());
            assertEquals(TorrentStatus.State.SEEDING, status.state());
            assertArrayEquals(new long[]{30000, 20000}, handle.fileProgress());
            assertTrue(handle.flags().and_(TorrentFlags.PAUSED).nonZero());

            handle.resume();
            waitFor(seen, AlertType.TORRENT_RESUMED);
            handle.pause();
            waitFor(seen, AlertType.TORRENT_PAUSED);

            handle.prioritizeFiles(new Priority[]{Priority.IGNORE, Priority.SEVEN});
            assertArrayEquals(new Priority[]{Priority.IGNORE, Priority.SEVEN}, handle.filePriorities());

            List<AnnounceEntry> trackers = new ArrayList<>(handle.trackers());
            trackers.add(new AnnounceEntry("udp://tracker2.example:80"));
            handle.replaceTrackers(trackers);
            assertEquals(2, handle.trackers().size());

            handle.saveResumeData();
            waitFor(seen, AlertType.SAVE_RESUME_DATA);
            byte[] resumeData = Vectors.byte_vector2bytes(add_torrent_params.write_resume_data(resume.get(0).params().swig()).bencode());
            error_code ec = new error_code();
            add_torrent_params back = add_torrent_params.read_resume_data(Vectors.bytes2byte_vector(resumeData), ec);
            assertEquals(0, ec.value());
            assertEquals(ti.infoHash().toHex(), back.getInfo_hash().to_hex());
            assertEquals(2, back.get_trackers().size());
            assertEquals(4, back.getHave_pieces().count());

            session.remove(handle, SessionHandle.DELETE_FILES);
            waitFor(seen, AlertType.TORRENT_REMOVED);
            assertNull(session.find(ti.infoHash()));
        } finally {
            session.stop();
        }
    }

    @Test
    public void magnetLinkIsParsedAndAddedWithoutMetadata() throws Exception {
        error_code ec = new error_code();
        add_torrent_params p = add_torrent_params.parse_magnet_uri(
                "magnet:?xt=urn:btih:CI2H2NKB7LSRNGMRKIN4YTR6HGKBP3CC&dn=Some%20name&tr=udp%3A%2F%2Ft.example%3A80", ec);
        assertEquals(0, ec.value());
        assertEquals("12347d3541fae5169991521bcc4e3e399417ec42", p.getInfo_hash().to_hex());
        assertEquals("Some name", p.getName());
        assertEquals("udp://t.example:80", p.get_trackers().get(0));
        add_torrent_params.parse_magnet_uri("magnet:?dn=no-hash", ec);
        assertTrue(ec.value() != 0);

        SessionManager session = new SessionManager();
        List<AlertType> seen = new CopyOnWriteArrayList<>();
        session.addListener(new AlertListener() {
            @Override
            public int[] types() {
                return new int[]{AlertType.ADD_TORRENT.swig(), AlertType.METADATA_FAILED.swig()};
            }

            @Override
            public void alert(Alert<?> alert) {
                seen.add(alert.type());
            }
        });
        session.start();
        try {
            p.setFlags(p.getFlags().and_(TorrentFlags.PAUSED.inv()));
            session.swig().add_torrent(p, new error_code());
            // no peer can be reached, so the metadata request fails at once
            waitFor(seen, AlertType.METADATA_FAILED);
            TorrentHandle handle = session.find(new Sha1Hash("12347d3541fae5169991521bcc4e3e399417ec42"));
            assertEquals(TorrentStatus.State.DOWNLOADING_METADATA, handle.status().state());
            assertFalse(handle.status().hasMetadata());
            assertNull(handle.torrentFile());
        } finally {
            session.stop();
        }
    }

    @Test
    public void ipFilterListsAreLoaded() throws Exception {
        File dat = File.createTempFile("ipfilter", ".dat");
        Files.write(dat.toPath(), Collections.singletonList("001.002.003.000 - 001.002.003.255 , 000 , blocked range"), StandardCharsets.UTF_8);
        ip_filter filter = new ip_filter();
        assertTrue(IpFilterLoader.loadDat(dat.getPath(), filter));
        error_code ec = new error_code();
        assertEquals(ip_filter.blocked, filter.access(address.from_string("1.2.3.77", ec)));
        assertEquals(0, filter.access(address.from_string("1.2.4.1", ec)));

        File p2p = File.createTempFile("ipfilter", ".p2p");
        Files.write(p2p.toPath(), Collections.singletonList("Some range:10.0.0.0-10.0.0.255"), StandardCharsets.UTF_8);
        ip_filter filter2 = new ip_filter();
        assertTrue(IpFilterLoader.loadP2p(p2p.getPath(), filter2));
        assertEquals(ip_filter.blocked, filter2.access(address.from_string("10.0.0.5", ec)));
    }
}
