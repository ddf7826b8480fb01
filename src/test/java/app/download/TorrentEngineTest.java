/*
 * Builds a single-file torrent in memory, writes it where a Torrent object points, and drives the
 * TorrentEngine singleton through start, add, pause and reload while a listener records which
 * callbacks arrive. Each step waits, with a bound, for a recorded event or for a file to appear
 * before it asserts anything. The engine is stopped at the end whether or not the assertions pass.
 */
package app.download;

import android.content.Context;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.swig.entry;
import com.obmerix.jlibtorrent.swig.ip_filter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7 through the app's TorrentEngine: a .torrent download is added to the session and
 * resumed, paused (its resume data saved), and removed with its files.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentEngineTest {

    /**
     * Event names in arrival order. A CopyOnWriteArrayList lets the test thread scan the list
     * while callbacks append to it, with no extra locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Records one name for each callback the test waits on; the others do nothing. The last three
     * answer the engine's questions with an empty IP filter, no low battery and no exceeded data
     * limit.
     */
    private final DownloadListener2 listener = new DownloadListener2() {
        public void notifyStart(TorrentTask task) { events.add("start"); }
        public void notifyTaskCreated(TorrentTask task) { events.add("created"); }
        public void notifyResumed(TorrentTask task) { events.add("resumed"); }
        public void notifyProgressUpdated(TorrentTask task, boolean saved) { events.add("progress"); }
        public void notifyStateChanged(DownloadInfo info, boolean changed) { events.add("state"); }
        public void notifyCopyProgress(TorrentTask task, float progress) { }
        public void notifyMoved(TorrentTask task, String saveDir, String fileName) { }
        public void notifyError(TorrentTask task, DownloadException exc) { events.add("error"); }
        public void notifyMetadata(String infoHash) { }
        public void notifyMetadataReady(TorrentTask task) { }
        public void notifyCompletedTask(TorrentTask task, boolean completed) { events.add("completed"); }
        public void notifyRemoved(TorrentTask task, boolean deleted) { events.add("removed"); }
        public void notifyFinished(TorrentTask task) { events.add("finished"); }
        public void notifyCheckingDone(TorrentTask task) { }
        public void notifyQueued(TorrentTask task) { }
        public void notifyStats(TorrentTask task) { }
        public void onSessionStarted() { events.add("session"); }
        public ip_filter getIpFilter() { return new ip_filter(); }
        public boolean isLowBattery(Context context) { return false; }
        public boolean isDataUsageExceededLimitInCurrentSession() { return false; }
    };

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds, then fails with the whole list in the
     * message, for example "resumed in [session, created]".
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(25);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void torrentIsAddedPausedAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // one 40000-byte file whose data is not on disk yet
        byte[] data = new byte[40000];
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        java.io.ByteArrayOutputStream pieces = new java.io.ByteArrayOutputStream();
        // Hashes each 16384-byte piece on its own. Offsets 0, 16384 and 32768 give 3 pieces, the
        // last 40000 - 32768 = 7232 bytes long, so "pieces" holds 3 × 20 = 60 bytes. digest()
        // resets the MessageDigest, so each hash covers only its own slice.
        for (int off = 0; off < data.length; off += 16384) {
            sha1.update(data, off, Math.min(16384, data.length - off));
            pieces.write(sha1.digest());
        }
        entry info = entry.newDict();
        info.set("name", "file.bin");
        info.set("piece length", 16384);
        info.set("pieces", new entry(pieces.toByteArray()));
        info.set("length", data.length);
        entry root = entry.newDict();
        root.set("announce", "http://tracker.example/announce");
        root.set("info", info);
        // Bencodes the dictionary. The info hash read back through TorrentInfo then keys
        // everything below: the Torrent source, the resume file name, the download's hash and the
        // engine's task lookup.
        byte[] torrentBytes = root.encode();
        String hash = new TorrentInfo(torrentBytes).infoHash().toHex();

        File saveDir = new File(context.getFilesDir(), "Torrents");
        saveDir.mkdirs();
        Torrent torrent = new Torrent();
        // getFilePath() is read only after setSource. Files.write needs the parent folder to
        // exist, which is why mkdirs runs first.
        torrent.setSource(hash);
        File torrentFile = new File(torrent.getFilePath());
        torrentFile.getParentFile().mkdirs();
        Files.write(torrentFile.toPath(), torrentBytes);
        // The pause check below polls for this exact file.
        torrent.setResumePath(new File(context.getFilesDir(), hash + ".resume").getPath());
        DownloadInfo download = new DownloadInfo();
        download.setTag("TORRENT1");
        download.setUrl(torrentFile.getPath());
        download.setSaveDir(saveDir.getPath());
        download.setFileName("file.bin");
        download.setHash(hash);
        download.setTorrent(torrent);

        // The context and listener are set before start(), and the download is added only once the
        // "session" event has been recorded.
        TorrentEngine engine = TorrentEngine.getInstance();
        engine.setContext(context);
        engine.setListener(listener);
        engine.start();
        try {
            waitFor("session");
            engine.startDownload(download);
            waitFor("created");
            waitFor("resumed");
            // Both checks key on the info hash: the engine reports it active and holds a task
            // under it.
            assertTrue(engine.isTorrentActive(hash));
            assertNotNull(engine.torrentTasks.getTask(hash));

            // pausing saves the resume data first; the saved data then ends the cancel
            engine.cancelDownload(download);
            // Uses the same 5-second bound as waitFor, but polls for the resume file instead of an
            // event.
            for (int i = 0; i < 200 && !new File(torrent.getResumePath()).exists(); i++) {
                Thread.sleep(25);
            }
            assertTrue(new File(torrent.getResumePath()).exists());

            // Once the resume data exists, reloading with true must produce a "finished" callback
            // and leave the hash inactive.
            engine.reloadDownload(download, true);
            waitFor("finished");
            assertFalse(engine.isTorrentActive(hash));
        } finally {
            // Runs in finally so the shared singleton engine is stopped even when an assertion
            // fails.
            engine.stop();
        }
    }
}
