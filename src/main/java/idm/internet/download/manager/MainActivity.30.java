package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EProgressBar;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.AppDialog;
import app.download.BackgroundTask;
import app.download.BackgroundTask2;
import app.download.DbUtils2;
import app.DownloadBatch;
import app.DownloadDatabase;
import app.download.DownloadItem2;
import app.download.DownloadService2;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.StorageInfo;
import app.download.StringSortComparator;

import idm.clone.internet.download.manager.pro.R;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import toan.android.floatingactionmenu.FloatingActionsMenu;

/**
 * Activity hosting the download list; it also receives navigation download actions and dialog menu
 * actions through the two listener interfaces.
 */
public class MainActivity extends MyAppCompatActivity implements NavigationController.OnDownloadActionListener, DialogCallbacks.OnMenuActionListener {

    public final DownloadReceiver downloadReceiver = new DownloadReceiver();

    public final ConcurrentHashMap<String, DownloadInfo> infoByUrl = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<Integer, IntegerPair> pairs = new ConcurrentHashMap<>();

    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService loadExecutor = Executors.newSingleThreadExecutor();

    public final AtomicBoolean loading = new AtomicBoolean(false);

    public final AtomicBoolean closing = new AtomicBoolean(false);

    public final Map<Integer, MenuItem> menuItems = new HashMap<>();

    public DownloadService2 downloadService;

    public DownloadPagerAdapter pagerAdapter;

    public ViewPager viewPager;

    public TabLayout tabLayout;

    public MaterialEditText urlInput;

    public Toolbar toolbar;

    public TextView statusText;

    public TextView emptyView;

    public FloatingActionsMenu fabMenu;

    public String searchQuery;

    /**
     * Volatile because it can be read off the main thread; starts as R.id.date_desc.
     */
    public volatile int sortId = R.id.date_desc;

    public int pendingCount = 0;

    /**
     * Starts at -1, below any valid list index.
     */
    public int selectedIndex = -1;

    public ExecutorService executor;

    public static class ViewHolder {

        public MyTextView titleView;

        public MyTextView pathView;

        public EProgressBar progressBar;

        public MyTextView detailsView;
    }

    /**
     * The name is passed through DbUtils2.cleanName once, at construction, so every later use sees
     * the cleaned form.
     */
    public static class LinkItem {
        public String url;
        public String name;
        public boolean checked;

        public LinkItem(String url, String name, boolean checked) {
            this.url = url;
            this.name = DbUtils2.cleanName(name);
            this.checked = checked;
        }
    }

    /**
     * Turns a list of links into download entries. Links already in knownUrls are skipped,
     * torrents are matched by hash, names are made unique per folder, and the rows are written in
     * one transaction. With includeExisting set, the entries are also started.
     */
    public class ImportTask extends BackgroundTask<Void> {

        public final AtomicReference<BackgroundTask2> downloadRef = new AtomicReference<>();

        public List<LinkItem> links;

        public Set<String> knownUrls;

        public String folder;

        public boolean deepScan;

        public boolean prepareOnly;

        public boolean silent;

        public boolean includeExisting;

        public int sortMode;

        public int importedCount = 0;

        public AppDialog.Builder dialogBuilder;

        public AppDialog progressDialog;

        public String errorMessage;

        public String successMessage;

        @Override
        public Void doInBackground() {

            try {

                final List<DownloadItem2> items = new ArrayList<>();

                // Each link gets tick++ passed to ۦۡۡ, so values rise in link order: three links
                // read at time t get t, t+1 and t+2.
                long tick = System.currentTimeMillis();

                // Do deeper scan if enabled
                if (deepScan) {

                    // Cancellation is checked before each link. A cancel ends the loop, and the
                    // check before the write step then discards everything collected.
                    for (final LinkItem item : links) {

                        if (isCancelled()) {
                            break;
                        }

                        // A URL already in knownUrls produces no entry at all, not even with
                        // includeExisting.
                        if (knownUrls.contains(item.url)) {
                            continue;
                        }

                        final DownloadInfo info = new DownloadInfo(true)
                                .ۦۨۗ(item.url)
                                .ۦۥۨ(item.name)
                                .ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, 7, false));

                        info.ۦۧۧ(DbUtils2.getSettings(getApplicationContext(), false).getThreadCount())
                                .ۦۧۖ(DbUtils2.getSettings(getApplicationContext(), false).getRetryCount())
                                .ۦۡۡ(tick++)
                                .ۦۦۜ(DbUtils2.getSettings(getApplicationContext(), false).getBufferSize())
                                .ۦۥۤ(DbUtils2.getSettings(getApplicationContext(), false).getTimeout())
                                .ۦۨ۠(DbUtils2.getSettings(getApplicationContext(), false).getUserAgent(), true)
                                .ۦۤۘ(getApplicationContext());

                        // Any Throwable in this block is swallowed, and the link then falls
                        // through to the plain download path below.
                        try {

                            if (DbUtils2.isTorrentSupported()) {

                                StorageFile storageFile = new StorageFile(item.url);

                                // A valid torrent file never reaches the plain download path:
                                // every branch inside ends in continue.
                                if (storageFile.isValid() && storageFile.isTorrent()) {

                                    final TorrentInfo ti = new TorrentInfo(new File(item.url));

                                    // An invalid file, or one whose hash is already in this batch,
                                    // is dropped without an entry.
                                    if (ti.isValid() && !containsHash(items, ti.infoHash().toString())) {

                                        DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findByHash(ti.infoHash().toString());
                                        // A hash already in the store is not imported again. With
                                        // includeExisting, the stored entry is queued instead so
                                        // it can be started.
                                        if (dinfo != null) {
                                            if (includeExisting && !isCancelled()) {
                                                items.add(new DownloadItem2(dinfo, null));
                                            }
                                            continue;
                                        }

                                        Torrent torrent = new Torrent();

                                        torrent.ۦۙ۟(ti.infoHash().toString());

                                        info.ۦۥۨ(ti.name());
                                        info.ۦۤۤ(ti.totalSize());
                                        torrent.ۦۚۥ(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());
                                        info.ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));
                                        info.ۦۨۡ(torrent);

                                        // continue rather than break: the loop head sees the
                                        // cancel and breaks there.
                                        if (isCancelled()) {
                                            continue;
                                        }

                                        items.add(new DownloadItem2(info, null));

                                        // Runs only after the entry is added, so a cancelled link
                                        // never gets its torrent saved.
                                        DbUtils2.saveTorrent(storageFile, torrent.ۦۗۘ());
                                    }
                                    continue;
                                } else {

                                    Uri uri = Uri.parse(item.url);
                                    // The scheme check ignores case, so "MAGNET:" and "magnet:"
                                    // are both treated as magnet links.
                                    if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {

                                        Torrent torrent = new Torrent();

                                        info.ۦۨۡ(torrent);

                                        // Must run before the hash checks, since they read ۦۘۤ
                                        // after this call.
                                        DbUtils2.resolveMagnet(info);

                                        if (!containsHash(items, info.ۦۘۤ())) {

                                            DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findByHash(info.ۦۘۤ());
                                            if (dinfo != null) {
                                                if (includeExisting && !isCancelled()) {
                                                    items.add(new DownloadItem2(dinfo, null));
                                                }
                                                continue;
                                            }

                                            torrent.ۦۚۥ(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());

                                            info.ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));

                                            if (isCancelled()) {
                                                continue;
                                            }

                                            items.add(new DownloadItem2(info, null));
                                        }
                                        // Magnet links never reach the plain download path unless
                                        // something above throws.
                                        continue;
                                    }
                                }

                            }

                        } catch (Throwable e) {
                            // Ignore any error
                        }

                        // prepareOnly only wraps the info; otherwise createDownload gets a fresh
                        // AtomicBoolean, the task's cancel flag and downloadRef.
                        DownloadItem2 item2 = (prepareOnly ? new DownloadItem2(info, null) : DownloadHelper.createDownload(getApplicationContext(), info, folder, new AtomicBoolean(), getCancelledFlag(), downloadRef));

                        if (!DbUtils2.getPrefs(getApplicationContext()).isAutoFolder()) {
                            // Reassign folder by category
                            item2.getInfo().ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, item2.getInfo().ۦۛ۬(), false));
                        }

                        // An entry built while a cancel arrived is dropped, even if createDownload
                        // already ran.
                        if (!isCancelled()) {
                            items.add(item2);
                        }
                    }

                } else {

                    // Same per-link steps as the branch above.
                    for (final LinkItem item : links) {

                        if (isCancelled()) {
                            break;
                        }

                        final DownloadInfo info = new DownloadInfo(true)
                                .ۦۨۗ(item.url)
                                .ۦۥۨ(item.name)
                                .ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, 7, false));

                        info.ۦۧۧ(DbUtils2.getSettings(getApplicationContext(), false).getThreadCount())
                                .ۦۧۖ(DbUtils2.getSettings(getApplicationContext(), false).getRetryCount())
                                .ۦۡۡ(tick++)
                                .ۦۦۜ(DbUtils2.getSettings(getApplicationContext(), false).getBufferSize())
                                .ۦۥۤ(DbUtils2.getSettings(getApplicationContext(), false).getTimeout())
                                .ۦۨ۠(DbUtils2.getSettings(getApplicationContext(), false).getUserAgent(), true)
                                .ۦۤۘ(getApplicationContext());

                        try {

                            if (DbUtils2.isTorrentSupported()) {

                                StorageFile storageFile = new StorageFile(item.url);

                                if (storageFile.isValid() && storageFile.isTorrent()) {

                                    final TorrentInfo ti = new TorrentInfo(new File(item.url));

                                    if (ti.isValid() && !containsHash(items, ti.infoHash().toString())) {

                                        DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findByHash(ti.infoHash().toString());
                                        if (dinfo != null) {
                                            if (includeExisting && !isCancelled()) {
                                                items.add(new DownloadItem2(dinfo, null));
                                            }
                                            continue;
                                        }

                                        Torrent torrent = new Torrent();

                                        torrent.ۦۙ۟(ti.infoHash().toString());

                                        info.ۦۥۨ(ti.name());
                                        info.ۦۤۤ(ti.totalSize());
                                        torrent.ۦۚۥ(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());
                                        info.ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));
                                        info.ۦۨۡ(torrent);

                                        if (isCancelled()) {
                                            continue;
                                        }

                                        items.add(new DownloadItem2(info, null));

                                        DbUtils2.saveTorrent(storageFile, torrent.ۦۗۘ());
                                    }
                                    continue;
                                } else {

                                    Uri uri = Uri.parse(item.url);
                                    if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {

                                        Torrent torrent = new Torrent();

                                        info.ۦۨۡ(torrent);

                                        DbUtils2.resolveMagnet(info);

                                        if (!containsHash(items, info.ۦۘۤ())) {

                                            DownloadInfo dinfo = DownloadTaskManager.getInstance().getStore().findByHash(info.ۦۘۤ());
                                            if (dinfo != null) {
                                                if (includeExisting && !isCancelled()) {
                                                    items.add(new DownloadItem2(dinfo, null));
                                                }
                                                continue;
                                            }

                                            torrent.ۦۚۥ(DbUtils2.getPrefs(getApplicationContext()).getTorrentDir());

                                            info.ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, 8, false));

                                            if (isCancelled()) {
                                                continue;
                                            }

                                            items.add(new DownloadItem2(info, null));
                                        }
                                        continue;
                                    }
                                }

                            }

                        } catch (Throwable e) {
                            // Ignore it
                        }

                        DownloadItem2 downloadItem = (prepareOnly ? new DownloadItem2(info, null) : DownloadHelper.createDownload(getApplicationContext(), info, folder, new AtomicBoolean(), getCancelledFlag(), downloadRef));

                        if (!DbUtils2.getPrefs(getApplicationContext()).isAutoFolder()) {
                            // Reassign folder by category
                            downloadItem.getInfo().ۦۤۖ(DbUtils2.resolveFolder(getApplicationContext(), folder, downloadItem.getInfo().ۦۛ۬(), false));
                        }

                        if (!isCancelled()) {
                            items.add(downloadItem);
                        }
                    }

                }

                if (!isCancelled()) {
                    // If found files with same name then rename it uniquely
                    TreeMap<String, Set<String>> maps = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    try {
                        for (DownloadItem2 stat : items) {
                            Set<String> map = maps.get(stat.getInfo().ۦۗۦ());
                            if (map == null) {
                                // Each folder's set is filled once, from the database names plus
                                // the entries already on disk. Names assigned later in this batch
                                // are added to the same set, so two links cannot get the same
                                // name.
                                map = DownloadDatabase.getInstance(getApplicationContext()).getCategories(stat.getInfo().ۦۗۦ(), null);
                                maps.put(stat.getInfo().ۦۗۦ(), map);
                                map.addAll(new StorageFile(stat.getInfo().ۦۗۦ()).listEntries());
                            }
                            // It should have unique name
                            stat.getInfo().ۦۥۨ(DbUtils2.uniqueName(getApplicationContext(), stat.getInfo(), false, map));
                            // Always use normalize name for putting / getting
                            map.add(DbUtils2.normalizeHash(stat.getInfo().ۦۘۖ()));
                        }
                    } finally {
                        maps.clear();
                    }

                    // Apply sort mode
                    if (sortMode >= 0) {
                        Collections.sort(items, new StringSortComparator(sortMode));

                        // Correct creation time after sort
                        try {
                            // Stamps are reissued in sorted order so stored order follows the
                            // sort: four items sorted at time t get t through t+3.
                            long time = System.currentTimeMillis();
                            for (DownloadItem2 item : items) {
                                item.getInfo().ۦۡۡ(time++);
                            }
                        } catch (Throwable ignore) {
                            // Ignore it
                        }
                    }

                    // Infos to start right away when existing ones are included
                    final List<DownloadInfo> added = new ArrayList<>(includeExisting ? items.size() : 0);

                    SQLiteDatabase db = null;
                    try {

                        db = DownloadDatabase.getInstance(getApplicationContext()).getWritableDatabase();
                        // All batch writes share one transaction, so they commit or roll back
                        // together.
                        db.beginTransaction();

                        DownloadBatch batch = new DownloadBatch(true, this);

                        for (DownloadItem2 item : items) {
                            batch.add(item);
                            if (includeExisting) {
                                added.add(item.getInfo());
                            }
                        }

                        batch.flush();

                        // A cancel that arrives before this point leaves the transaction unmarked,
                        // and endTransaction rolls back every row of the batch.
                        if (!isCancelled()) {
                            db.setTransactionSuccessful();
                        }

                        importedCount = items.size();

                    } finally {
                        if (db != null) {
                            try {
                                // Failures while ending the transaction are ignored so items is
                                // still cleared.
                                db.endTransaction();
                            } catch (Throwable ignore) {
                                // Ignore it
                            }
                        }
                        items.clear();
                    }

                    // Start the collected downloads
                    if (added.size() > 0) {
                        // Started with R.id.date_asc, after the transaction has ended.
                        DownloadService.startDownloads(getApplicationContext(), added, false, R.id.date_asc);
                        added.clear();
                    }
                }

                if (importedCount == 0) {
                    // A cancelled import leaves errorMessage null, so no "nothing imported" toast
                    // appears.
                    errorMessage = (isCancelled() ? null : getString(R.string.no_link_imported));
                } else {
                    successMessage = getString(R.string.total_links_imported, "" + importedCount);
                }

            } catch (Throwable error) {
                // Any failure ends the import; its message, which may be null, is what the user
                // sees.
                errorMessage = error.getMessage();
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            // Built before the background work starts and dismissed in onPostExecute.
            progressDialog = dialogBuilder.build();
        }

        @Override
        public void onPostExecute(Void aVoid) {
            try {
                // Dismiss can fail if the window is already gone; that must not stop the list
                // refresh below.
                progressDialog.dismiss();
            } catch (Throwable ignore) {
                // Ignore any exception
            }

            if (!silent) {
                if (!DbUtils2.isEmpty(errorMessage)) {
                    DbUtils2.showToast(getApplicationContext(), errorMessage);
                } else {
                    // With includeExisting, downloads start at once, so the success message is
                    // left out.
                    if (!includeExisting) {
                        if (!DbUtils2.isEmpty(successMessage)) {
                            DbUtils2.showMessage(getApplicationContext(), successMessage);
                        } else if (!isCancelled()) {
                            DbUtils2.showMessage(getApplicationContext(), getString(R.string.import_complete));
                        }
                    }
                }
            }

            // The list is always reloaded after a completed import, including one with zero links.
            new FetchTask(false).execute();
        }

        @Override
        public void onCancelled(Void fetchData, Throwable error) {
            if (!silent) {
                if (!DbUtils2.isEmpty(errorMessage)) {
                    DbUtils2.showToast(getApplicationContext(), errorMessage);
                } else {
                    if (!includeExisting) {
                        if (!DbUtils2.isEmpty(successMessage)) {
                            DbUtils2.showMessage(getApplicationContext(), successMessage);
                        } else if (!isCancelled()) {
                            DbUtils2.showMessage(getApplicationContext(), getString(R.string.import_complete));
                        }
                    }
                }
            }

            // After a cancel, the list is reloaded only when rows may have been written and
            // nothing was started.
            if (!includeExisting && importedCount > 0) {
                new FetchTask(false).execute();
            }
        }

        /**
         * Linear scan, so checking every link costs about n squared comparisons for n links. Only
         * entries with non-null info and a true ۦۢۗ() are compared, using DbUtils2.sameHash.
         */
        public final boolean containsHash(List<DownloadItem2> items, String hash) {
            for (DownloadItem2 item : items) {
                if (item.getInfo() != null && item.getInfo().ۦۢۗ() && DbUtils2.sameHash(item.getInfo().ۦۘۤ(), hash)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Rows for the storage list, reusing inflated views through ViewHolder.
     */
    public class StorageAdapter extends ArrayAdapter<StorageInfo> {

        public StorageAdapter(List<StorageInfo> storages) {
            super(MainActivity.this, 0, storages);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            ViewHolder holder = null;

            StorageInfo storage = getItem(position);

            if (view == null) {
                // Inflated with no parent. The holder is stored in the tag so recycled rows skip
                // the findViewById calls.
                view = getLayoutInflater().inflate(R.layout.stat_row, null, false);

                holder = new ViewHolder();

                holder.titleView = view.findViewById(R.id.title);
                holder.pathView = view.findViewById(R.id.path);
                holder.progressBar = view.findViewById(R.id.progress);
                holder.detailsView = view.findViewById(R.id.details);

                view.setTag(holder);

            } else {
                holder = (ViewHolder)view.getTag();
            }

            // Only the free part is bold, for example "Internal (<b>42% free</b>)"; the name goes
            // in as HTML.
            holder.titleView.setText(Html.fromHtml(storage.getName() + " (<b>" + storage.getFreePercent() + "% " + getString(R.string.free) + "</b>)"));

            // The FS suffix is added only when the storage reports a file system.
            holder.pathView.setText(Html.fromHtml(storage.getPath() + (DbUtils2.isEmpty(storage.getFs()) ? "" : " (<b>FS: " + storage.getFs() + "</b>)")));

            holder.progressBar.setProgress(storage.getProgress());

            // Total, used and free, in that order, each formatted with DbUtils2.formatSize and a
            // third argument of 1.
            holder.detailsView.setText(getString(R.string.storage_details, DbUtils2.formatSize(false, storage.getTotal(), 1), DbUtils2.formatSize(false, storage.getUsed(), 1), DbUtils2.formatSize(false, storage.getFree(), 1)));

            return view;
        }

    }

}
