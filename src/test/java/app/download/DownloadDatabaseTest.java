/*
 * Writes rows through the DownloadDatabase singleton under Robolectric and reads them back to
 * check that each stored value survives the round trip. The tag of each test's DownloadInfo is the
 * key for every later lookup, part query and delete. The tests cover a download's life from insert
 * through update, move and delete; host and domain limits, saved pages and filter sources;
 * repeated saves of part progress; and a part whose byte offsets are too large for an int.
 */
package app.download;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 2-5 and 10 on the app's own database: a download made with the defaults is saved with its
 * threads, listed, updated, moved and deleted; site limits, domain part limits, saved pages and
 * filter sources are stored and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    @Test
    public void downloadIsSavedListedUpdatedMovedAndDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        String folder = context.getFilesDir().getPath() + "/Download";

        // The download is built with the chained setters; the tag read right after it is what
        // every later query uses.
        DownloadInfo info = new DownloadInfo(true).setFolder(folder).setFileName("file.bin").setUrl("http://127.0.0.1:8080/file.bin");
        info.setLength(1234L);
        info.setLinkType(2).setSpecialType(3);
        String tag = info.getTag();
        // Two parts cover the 1234 bytes with no gap: 0 to 616 and 617 to 1233, each 617 bytes
        // long, the same total passed as the last argument.
        List<ThreadInfo> threads = Arrays.asList(new ThreadInfo(0, tag, 0, 616, 100, 1234).setLength(617),
                new ThreadInfo(1, tag, 617, 1233, 200, 1234).setLength(617));
        // The download row and its part rows are written in one call; getThreadInfos below expects
        // both parts back under the tag.
        db.insert(info, threads);

        DownloadInfo loaded = db.findInfo(tag);
        assertNotNull(loaded);
        assertEquals("file.bin", loaded.getFileName());
        assertEquals(folder, loaded.getSavePath());
        assertEquals("http://127.0.0.1:8080/file.bin", loaded.getUrl());
        assertEquals(1234L, loaded.getLength());
        // link_type and special_type are two columns: each keeps its own value.
        assertEquals(2, loaded.getLinkType());
        assertEquals(3, loaded.getSpecialType());
        assertEquals(2, db.getThreadInfos(tag).size());
        boolean listed = false;
        // getAll is scanned by tag, ignoring case, rather than assuming the new row is the only
        // one or the first.
        for (DownloadInfo d : db.getAll()) listed |= tag.equalsIgnoreCase(d.getTag());
        assertTrue(listed);

        // The state is changed on the loaded copy and written with update, then read again, so the
        // check sees the stored value and not the object in memory.
        loaded.setStateCode(DownloadInfo.STATE_FINISHED);
        db.update(loaded);
        assertEquals(DownloadInfo.STATE_FINISHED, db.findInfo(tag).getStateCode());
        // The main list and the data export load every download, the finished ones too.
        boolean finishedListed = false;
        for (DownloadInfo d : db.getDownloadInfosByState(false)) finishedListed |= tag.equalsIgnoreCase(d.getTag());
        assertTrue(finishedListed);

        // Moving the file (MainActivity's move task) stores the new folder.
        db.updateLocation(tag, folder + "/moved", "file.bin");
        // updateLocation was given the same file name as before, so only the save path should
        // differ.
        assertEquals(folder + "/moved", db.findInfo(tag).getSavePath());

        // Deleting by tag is expected to remove the part rows as well, which the empty thread list
        // then checks.
        db.delete(tag);
        assertNull(db.findInfo(tag));
        assertEquals(0, db.getThreadInfos(tag).size());
    }

    @Test
    public void websiteRulesAndFilterSourcesAreStoredAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadDatabase db = DownloadDatabase.getInstance(context);

        // Limits come back as a map keyed by host, so the lookup by "example.com" finds the row
        // just inserted.
        db.insertWebsiteLimit(new WebsiteLimit(0L, "example.com", 2, true, false), false);
        Map<String, WebsiteLimit> limits = db.getWebsiteLimits();
        assertEquals(2, limits.get("example.com").getLimit());

        // Domain part limits are read through their own map, keyed by domain.
        db.insertDomainPartLimit(0L, "example.org", 4, 1, false);
        assertEquals(4, db.getDomainLimits().get("example.org").getPartLimit());

        // The saved page points at an .mht path in the app's files folder; the test writes no file
        // there, only the row.
        SavedPage page = new SavedPage(null, 0, System.currentTimeMillis(), "http://example.com/", "Title",
                context.getFilesDir().getPath() + "/page.mht", null);
        assertTrue(db.saveSavedPage(page));
        // Exactly one saved page is expected, so the title and URL checks read index 0.
        assertEquals(1, db.getSavedPages().size());
        assertEquals("Title", db.getSavedPages().get(0).getTitle());
        assertEquals("http://example.com/", db.getSavedPages().get(0).getUrl());

        // The source is found below by the uuid given to the constructor, among whatever
        // loadSources returns.
        FilterSource source = new FilterSource("test-source", 99).setName("Test list")
                .setSourceType(SourceType.WEB.getId()).setSourceUrl("http://127.0.0.1:8080/list.txt");
        db.saveSource(source);
        boolean found = false;
        for (FilterSource s : db.loadSources(new AtomicInteger())) found |= "test-source".equals(s.getUuid());
        assertTrue(found);
    }

    /** The engine stores part progress every ~2 s: that must keep one row and replace the parts. */
    @Test
    public void savingPartsAgainKeepsOneRowAndReplacesTheParts() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        String folder = context.getFilesDir().getPath() + "/Parts";
        DownloadInfo info = new DownloadInfo(true).setFolder(folder).setFileName("parts.bin").setUrl("http://127.0.0.1:8080/parts.bin");
        String tag = info.getTag();

        // The first save writes two parts and the second a single part covering 0 to 199; the test
        // expects the second to replace the first set, leaving one part row.
        db.saveThreads(info, Arrays.asList(new ThreadInfo(0, tag, 0, 99, 10, 200), new ThreadInfo(1, tag, 100, 199, 20, 200)));
        db.saveThreads(info, Arrays.asList(new ThreadInfo(0, tag, 0, 199, 50, 200)));
        // addTask after the saves must report success without adding a second download row for the
        // same tag, which the count below checks.
        assertTrue(db.addTask(info, null, false));

        int rows = 0;
        for (DownloadInfo d : db.getAll()) if (tag.equalsIgnoreCase(d.getTag())) rows++;
        assertEquals(1, rows);
        assertEquals(1, db.getThreadInfos(tag).size());

        // "Overwrite the file and remove its download" drops the stored download at folder/name.
        db.insertRecord(folder, "parts.bin");
        // insertRecord gets the same folder and name the download was built with, which is how the
        // stored row is found and dropped.
        assertNull(db.findInfo(tag));
    }

    /** A finished part of a file over 2 GiB keeps its byte offsets when its row is stored again. */
    @Test
    public void finishedPartOfALargeFileKeepsItsOffsets() {
        Context context = RuntimeEnvironment.getApplication();
        DownloadDatabase db = DownloadDatabase.getInstance(context);
        DownloadInfo info = new DownloadInfo(true).setFolder(context.getFilesDir().getPath()).setFileName("big.iso").setUrl("http://127.0.0.1:8080/big.iso");
        String tag = info.getTag();
        // 3 << 30 is 3,221,225,472, above the int maximum of 2,147,483,647, so any narrowing of
        // the start to int would show in the final check.
        long start = 3L << 30;
        // The part spans 1 GiB: it ends at start + 2^30 - 1 = 4,294,967,295, its length is 2^30,
        // and the file total is 4 << 30 = 4,294,967,296.
        ThreadInfo part = new ThreadInfo(1, tag, start, start + (1L << 30) - 1, 1L << 30, 4L << 30).setLength(1L << 30);
        db.insert(info, Arrays.asList(part));
        // The listener is a dynamic proxy whose every call returns null.
        DownloadTask.TaskListener listener = (DownloadTask.TaskListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{DownloadTask.TaskListener.class}, (proxy, method, args) -> null);
        // onThreadComplete receives the part and a fresh copy of the download read from the
        // database; the part row is then read back by tag and index 1.
        new RangeDownloadTask(context, db.findInfo(tag), 1, part, db, listener, 0).onThreadComplete(part, db.findInfo(tag));
        assertEquals(start, db.getThreadInfo(tag, 1).getStart());
    }
}
