/*
 * Stores a torrent download by hand, as the add dialog would, then opens TorrentDetails on its tag
 * and checks its pages: the files at index 2, the trackers at 3 and the peers at 4. The .torrent
 * is encoded with the torrent library's entry type, written to the path Torrent derives from its
 * info hash, and paired with a DownloadInfo inserted into the database. The looper runs in PAUSED
 * mode, so waitUntil idles the main looper between polls, and texts() reads what a page shows by
 * walking its views. A tall 800x2000dp screen is configured, which lets the files list lay out
 * both of its rows.
 */
package idm.internet.download.manager;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.TorrentFile;
import com.obmerix.jlibtorrent.Priority;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.swig.entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.PeersFragment;
import app.download.Sentiment;
import app.download.TorrentFileAdapter;
import app.download.TorrentFilesFragment;
import idm.clone.internet.download.manager.pro.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7 on the torrent details screen: a stored torrent download opens in TorrentDetails, which
 * lists its files and trackers and no peers; file priorities picked on the files page and a
 * tracker added through the menu are applied and kept in the database; removing it from the menu
 * deletes the download and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w800dp-h2000dp")
public class TorrentDetailsTest {

    /**
     * Up to 400 rounds of idling and a 10 ms sleep, about 4 s, then fails with the given message
     * if the condition still does not hold.
     */
    private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Collects texts depth-first in screen order; visibility is checked only on each TextView
     * itself, not on its parents, and buttons count as TextViews.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /** A .torrent of folder "album" with a.bin (20000 bytes) and b.bin (30000), one tracker. */
    private static byte[] albumTorrent() throws Exception {
        // 50000 bytes cut every 16384 give four pieces: three of 16384 and one of 848 (50000 -
        // 49152). digest() resets the hasher, so each piece is hashed alone.
        byte[] data = new byte[50000];
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += 16384) {
            sha1.update(data, off, Math.min(16384, data.length - off));
            pieces.write(sha1.digest());
        }
        entry info = entry.newDict();
        info.set("name", "album");
        info.set("piece length", 16384);
        info.set("pieces", new entry(pieces.toByteArray()));
        entry files = entry.newList();
        // 20000 + 30000 matches the 50000 bytes that were hashed.
        for (String[] f : new String[][]{{"a.bin", "20000"}, {"b.bin", "30000"}}) {
            entry file = entry.newDict();
            file.set("length", Long.parseLong(f[1]));
            entry path = entry.newList();
            path.list().add(new entry(f[0]));
            file.set("path", path);
            files.list().add(file);
        }
        info.set("files", files);
        // The root has a single announce and no announce-list, so the torrent lists one tracker.
        entry root = entry.newDict();
        root.set("announce", "http://tracker.example/announce");
        root.set("info", info);
        return root.encode();
    }

    @Test
    public void detailsShowFilesTrackersNoPeersAndKeepPriorities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] torrentBytes = albumTorrent();
        // The hash is taken by parsing the encoded bytes, so it matches what the screen loads.
        String hash = new TorrentInfo(torrentBytes).infoHash().toHex();

        // The download as the add dialog stores it: the .torrent kept under its info hash, not started.
        Torrent torrent = new Torrent();
        torrent.setInfoHash(hash);
        // Torrent derives this path from the info hash set above, so the hash has to be set before
        // the path is read.
        File torrentFile = new File(torrent.getFilePath());
        torrentFile.getParentFile().mkdirs();
        Files.write(torrentFile.toPath(), torrentBytes);
        File saveDir = new File(app.getFilesDir(), "Torrents");
        saveDir.mkdirs();
        DownloadInfo download = new DownloadInfo(true);
        download.setUrl(torrentFile.getPath());
        download.setSaveDir(saveDir.getPath());
        download.setFileName("album");
        download.setHash(hash);
        download.setTorrent(torrent);
        DownloadDatabase.getInstance(app).insert(download);
        // The tag is the key the details screen looks the download up by, and the one later
        // lookups use.
        String tag = download.getTag();

        ActivityController<TorrentDetails> controller = Robolectric.buildActivity(TorrentDetails.class,
                new Intent(app, TorrentDetails.class).putExtra("extra_download_info_uuid", tag)).setup();
        TorrentDetails details = controller.get();
        // Five pages must be in place before any is fetched by index.
        waitUntil("pages set up", () -> details.pagerAdapter != null && details.pagerAdapter.getCount() == 5);

        TorrentFilesFragment filesPage = (TorrentFilesFragment) details.pagerAdapter.getItem(2);
        waitUntil("files listed", () -> filesPage.getView() != null
                && texts(filesPage.getView()).contains("a.bin") && texts(filesPage.getView()).contains("b.bin"));
        View trackersPage = details.pagerAdapter.getItem(3).getView();
        assertTrue(texts(trackersPage).toString(), texts(trackersPage).contains("http://tracker.example/announce"));
        // No session runs here, so the peers page shows its empty view; a null adapter counts as
        // zero peers.
        PeersFragment peersPage = (PeersFragment) details.pagerAdapter.getItem(4);
        assertEquals(View.VISIBLE, peersPage.emptyView.getVisibility());
        assertEquals(0, peersPage.adapter == null ? 0 : peersPage.adapter.getItemCount());

        // a.bin gets "high" from its priority list, b.bin is unticked; Apply keeps both.
        RecyclerView list = filesPage.getView().findViewById(R.id.list);
        for (int i = 0; i < filesPage.adapter.getItemCount(); i++) {
            TorrentFileAdapter.FileViewHolder row = (TorrentFileAdapter.FileViewHolder) list.findViewHolderForAdapterPosition(i);
            String name = String.valueOf(row.name.getText());
            if (name.equals("a.bin")) {
                // Picks the entry at position 2 of the priority list, which the stored check below
                // expects to be Priority.SEVEN.
                row.priority.getOnItemClickListener().onItemClick(null, row.priority, 2, 2);
            } else if (name.equals("b.bin")) {
                // Unticking stores b.bin as IGNORE once Apply is pressed.
                row.selection.performClick();
            }
        }
        filesPage.getView().findViewById(R.id.apply).performClick();

        // Waits until the database holds the applied priority, then reads the record again to
        // check both files.
        waitUntil("priorities stored", () -> {
            DownloadInfo stored = DownloadDatabase.getInstance(app).findInfo(tag);
            TorrentFile[] files = stored == null ? null : stored.getTorrent().getFiles();
            return files != null && files.length == 2 && priorityOf(files, "a.bin") == Priority.SEVEN;
        });
        TorrentFile[] stored = DownloadDatabase.getInstance(app).findInfo(tag).getTorrent().getFiles();
        assertEquals(Priority.SEVEN, priorityOf(stored, "a.bin"));
        assertEquals(Priority.IGNORE, priorityOf(stored, "b.bin"));

        // A tracker added through the menu's tracker editor is shown and kept with the download.
        shadowOf(details).clickMenuItem(R.id.action_torrent_edit_trackers);
        AppDialog editor = (AppDialog) ShadowDialog.getLatestDialog();
        // The editor's lines become the new tracker list, so the existing tracker is repeated and
        // one is added.
        editor.getInputEditText().setText("http://tracker.example/announce\nudp://added.example:80/announce");
        editor.getActionButton(Sentiment.POSITIVE).performClick();
        waitUntil("tracker stored", () -> {
            String[] urls = DownloadDatabase.getInstance(app).findInfo(tag).getTorrent().getUrls();
            return urls != null && Arrays.asList(urls).contains("udp://added.example:80/announce");
        });
        // Selecting the trackers tab makes the page show the updated list.
        details.tabs.getTabAt(3).select();
        waitUntil("tracker shown", () -> texts(details.pagerAdapter.getItem(3).getView()).contains("udp://added.example:80/announce"));

        // Remove from the menu: confirmed, the download is gone and the screen closes.
        shadowOf(details).clickMenuItem(R.id.action_torrent_remove);
        ((AppDialog) ShadowDialog.getLatestDialog()).getActionButton(Sentiment.POSITIVE).performClick();
        // Confirming the removal finishes the activity; the record is then gone from the database.
        waitUntil("screen closed", details::isFinishing);
        assertNull(DownloadDatabase.getInstance(app).findInfo(tag));
        // Drives the activity through the rest of its lifecycle so nothing from it stays running
        // into the next test.
        controller.pause().stop().destroy();
    }

    /** Folder view on the files page: the torrent's folder row shows the size of all its files. */
    @Test
    public void folderViewShowsTheWholeSizeOfAFolder() throws Exception {
        ActivityController<TorrentDetails> controller = openStoredAlbum(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Torrents"));
        TorrentDetails details = controller.get();
        TorrentFilesFragment filesPage = (TorrentFilesFragment) details.pagerAdapter.getItem(2);
        waitUntil("files listed", () -> filesPage.getView() != null && texts(filesPage.getView()).contains("a.bin"));

        // Switches the files page from a flat list to folders, where "album" becomes a row.
        filesPage.getView().findViewById(R.id.folder_view).performClick();
        waitUntil("folder listed", () -> texts(filesPage.getView()).contains("album"));
        String size = DbUtils2.formatSize(false, 50000);
        List<String> shown = texts(filesPage.getView());
        // The folder row must show 50000 bytes, the sum of a.bin and b.bin; endsWith allows text
        // before the size.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.endsWith(size)));
        controller.pause().stop().destroy();
    }

    @Test
    public void removingAnotherDownloadLeavesTheDetailsOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] torrentBytes = albumTorrent();
        String hash = new TorrentInfo(torrentBytes).infoHash().toHex();
        Torrent torrent = new Torrent();
        torrent.setInfoHash(hash);
        File torrentFile = new File(torrent.getFilePath());
        torrentFile.getParentFile().mkdirs();
        Files.write(torrentFile.toPath(), torrentBytes);
        DownloadInfo download = new DownloadInfo(true);
        download.setUrl(torrentFile.getPath());
        download.setSaveDir(app.getFilesDir().getPath());
        download.setFileName("album");
        download.setHash(hash);
        download.setTorrent(torrent);
        DownloadDatabase.getInstance(app).insert(download);
        // Another download in the list, a plain link.
        DownloadInfo other = new DownloadInfo();
        // A fixed tag, so the removal can be followed in the database.
        other.setTag("DETAILS-OTHER");
        other.setUrl("http://127.0.0.1:9/other.bin").setFileName("other.bin").setFolder(app.getFilesDir().getPath());
        DownloadDatabase.getInstance(app).insert(other);

        ActivityController<TorrentDetails> controller = Robolectric.buildActivity(TorrentDetails.class,
                new Intent(app, TorrentDetails.class).putExtra("extra_download_info_uuid", download.getTag())).setup();
        TorrentDetails details = controller.get();
        waitUntil("pages set up", () -> details.pagerAdapter != null && details.pagerAdapter.getCount() == 5);

        // The other download is removed, as the list's Remove asks the download service to.
        DownloadService.removeDownload(app, other);
        MainScreenActionsTest.runService(app, null);
        waitUntil("other removed", () -> DownloadDatabase.getInstance(app).findInfo(other.getTag()) == null);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the removal of the download on screen closes the details.
        assertFalse("the details of the torrent stay open", details.isFinishing());
        controller.pause().stop().destroy();
    }

    /** The album torrent stored as a download saved in folder, its details screen opened with its pages set up. */
    private static ActivityController<TorrentDetails> openStoredAlbum(File folder) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] torrentBytes = albumTorrent();
        Torrent torrent = new Torrent();
        torrent.setInfoHash(new TorrentInfo(torrentBytes).infoHash().toHex());
        File torrentFile = new File(torrent.getFilePath());
        torrentFile.getParentFile().mkdirs();
        Files.write(torrentFile.toPath(), torrentBytes);
        DownloadInfo download = new DownloadInfo(true);
        download.setUrl(torrentFile.getPath());
        download.setSaveDir(folder.getPath());
        download.setFileName("album");
        download.setHash(torrent.getInfoHash());
        download.setTorrent(torrent);
        DownloadDatabase.getInstance(app).insert(download);
        ActivityController<TorrentDetails> controller = Robolectric.buildActivity(TorrentDetails.class,
                new Intent(app, TorrentDetails.class).putExtra("extra_download_info_uuid", download.getTag())).setup();
        TorrentDetails details = controller.get();
        waitUntil("pages set up", () -> details.pagerAdapter != null && details.pagerAdapter.getCount() == 5);
        return controller;
    }

    /**
     * Matches by name suffix and returns the first match, or null when none matches, which then
     * fails the equality checks.
     */
    private static Priority priorityOf(TorrentFile[] files, String name) {
        for (TorrentFile file : files) {
            if (file.getName().endsWith(name)) {
                return file.getPriority();
            }
        }
        return null;
    }

    /** A listed tracker with no answer (status 3) shows as not working on the trackers page. */
    @Test
    public void trackerWithNoAnswerIsShownAsNotWorking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<TorrentDetails> controller = openStoredAlbum(app.getFilesDir());
        TorrentDetails details = controller.get();
        details.tabs.getTabAt(3).select();
        String url = "http://tracker.example/announce";
        waitUntil("tracker listed", () -> texts(details.pagerAdapter.getItem(3).getView()).contains(url));
        List<String> shown = texts(details.pagerAdapter.getItem(3).getView());
        // The tracker's status is the visible text straight after its URL in texts() order, and it
        // must read as failing.
        assertEquals(app.getString(R.string.tracker_failing), shown.get(shown.indexOf(url) + 1));
        controller.pause().stop().destroy();
    }
}
