/*
 * Imports a list of links as download entries in the background while a progress dialog shows
 * running counts. The constructor stores the options and builds the dialog, whose Cancel button
 * sets the shared cancel flag and stops the in-flight request held in currentCall. onPreExecute
 * shows the dialog, and doInBackground then walks the links in two passes. The first pass turns
 * each link into a DownloadItem2, as a local torrent, a magnet, or a plain URL. The second pass
 * saves the collected items to the database and, for downloads, starts them all at once.
 * onPostExecute then shows a summary only when the run was not cancelled.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.obmerix.jlibtorrent.TorrentInfo;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.BackgroundTask2;
import app.download.DbUtils2;
import app.download.DownloadItem2;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.StringSortComparator;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class BatchDownloadTask extends BackgroundTask<Void> {
    public AppDialog.Builder dialogBuilder;
    /**
     * Written by the dialog's Cancel button and read by the background loop, so it is atomic; once
     * set, no further items are added or saved.
     */
    public AtomicBoolean cancelled = new AtomicBoolean(false);
    public final MyAppCompatActivity activity;
    public boolean showSummary = false;

    /**
     * These counters are raised by the background loop and read on the UI thread by getSummary.
     */
    public AtomicInteger processed = new AtomicInteger(0);
    public AtomicInteger errored = new AtomicInteger(0);
    public AtomicInteger successful = new AtomicInteger(0);
    public AtomicInteger queued = new AtomicInteger(0);
    /**
     * Fixed at construction from the link count, so links skipped through history still count
     * toward the total but never toward processed.
     */
    public int total = 0;

    public AppDialog progressDialog;

    public List<DownloadItem2> items = new ArrayList<>();
    public List<String> links = new ArrayList<>();

    /**
     * Holds the request that DownloadHelper.create is running, so Cancel can abort it instead of
     * waiting for it to finish.
     */
    public final AtomicReference<BackgroundTask2> currentCall = new AtomicReference<>();
    public String folder;
    public String directory;
    public boolean skipExisting;
    public boolean skipHistory;
    public boolean quick;
    public boolean overwrite;
    public boolean autoStart;
    public boolean sequential;
    public boolean retry;
    public boolean isDownload;
    public int threadCount;
    public int segments;
    public String category;
    public String userName;
    public String password;
    public boolean notify;
    public boolean saveHistory;
    public boolean historyFlag;
    public boolean silent;
    public boolean forceFlag;
    /**
     * Starts at construction time; quick mode uses it to throttle UI refreshes during the save
     * pass.
     */
    public long lastUpdate = System.currentTimeMillis();
    public final Callback callback;

    public BatchDownloadTask(MyAppCompatActivity activity, List<String> links,
                             final String folder, final String directory, final boolean skipExisting, final boolean skipHistory, final boolean quick, final boolean overwrite,
                             final boolean autoStart, final boolean sequential, final boolean retry, final boolean isDownload, final int threadCount,
                             final int segments, final String category, final String userName, final String password, boolean saveHistory, boolean historyFlag,
                             boolean notify, boolean silent, boolean forceFlag, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        this.links.addAll(links);
        this.total = links.size();
        this.folder = folder;
        this.directory = directory;
        this.skipExisting = skipExisting;
        this.skipHistory = skipHistory;
        this.quick = quick;
        this.overwrite = overwrite;
        this.autoStart = autoStart;
        this.sequential = sequential;
        this.retry = retry;
        this.isDownload = isDownload;
        this.threadCount = threadCount;
        this.segments = segments;
        this.category = category;
        this.userName = userName;
        this.password = password;
        this.notify = notify;
        this.saveHistory = saveHistory;
        this.historyFlag = historyFlag;
        this.silent = silent;
        this.forceFlag = forceFlag;

        dialogBuilder = new AppDialog.Builder(activity)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setProgress(true, 0)
                .setTitle(activity.getString(this.isDownload ? R.string.downloading : R.string.importing))
                .setContent(activity.getString(R.string.please_wait))
                .setNegativeText(activity.getString(R.string.action_cancel))
                .setNegativeListener((dialog, which) -> {
                    // The flag is set before the request is cancelled, so the loop sees
                    // cancellation as soon as the aborted call returns.
                    cancelled.set(true);
                    try {
                        BackgroundTask2 call = currentCall.get();
                        if (call != null) {
                            call.cancel();
                        }
                    } catch (Throwable e) {
                        //ignore
                    }
                    dialog.dismiss();
                });
    }

    /**
     * The null and isShowing checks cover refreshes that arrive before the dialog is shown or
     * after Cancel dismissed it.
     */
    private void updateProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setContent(getSummary());
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    @Override
    public Void doInBackground() {
        try {
            // History is loaded once up front, so the per-link skip check is a set lookup rather
            // than a database query.
            final Set<String> history = DownloadTaskManager.getInstance().getDatabase().getHistoryUrls();
            long dateAdded = System.currentTimeMillis();
            // Type is 0 when no folder is given and 1 otherwise.
            final int type = TextUtils.isEmpty(folder) ? 0 : 1;

            String batchFile = "";
            for (String link : links) {
                if (cancelled.get()) {
                    break;
                }
                if (skipHistory && history.contains(link)) {
                    continue;
                }
                // Quick mode skips per-link refreshes here and refreshes only during the save
                // pass.
                if (!quick) {
                    updateUi();
                }
                // Only the first non-empty folder result is kept; it is saved as a single history
                // entry after the loop.
                if (DbUtils2.isEmpty(batchFile)) {
                    batchFile = DbUtils2.getFolderFor(link);
                }
                // The date is incremented per link, so entries keep the input order: three links
                // stamped at t get t, t+1 and t+2.
                DownloadInfo info = new DownloadInfo(true)
                        .setUrl(link)
                        .setDirectory(directory)
                        .setFolder(folder)
                        .setType(type)
                        .setOverwrite(overwrite)
                        .setAutoStart(autoStart)
                        .setSequential(sequential)
                        .setForce(forceFlag)
                        .setUserAgent(DbUtils2.getRequestSettings(activity, false).getUserAgent())
                        .setRetry(retry)
                        .setThreadCount(threadCount, true)
                        .setContext(activity)
                        .setPriority(segments)
                        .setCategory(DbUtils2.toInt(category, 7))
                        .setDateAdded(dateAdded++)
                        .setCredentials(userName, password);
                // Any exception while probing a link as a torrent or magnet is swallowed, and the
                // link falls through to plain-URL handling.
                if (DbUtils2.isTorrentEnabled()) {
                    try {
                        StorageFile torrent = new StorageFile(link);
                        // Local .torrent file
                        if (torrent.exists() && torrent.isReadable()) {
                            // A readable local path is read as a .torrent file. An invalid file is
                            // counted as processed but not as successful.
                            TorrentInfo torrentInfo = new TorrentInfo(new File(link));
                            if (torrentInfo.isValid()) {
                                // A torrent whose info hash is already stored is skipped without
                                // raising the processed count.
                                if (DownloadTaskManager.getInstance().getDatabase().contains(torrentInfo.infoHash().toString())) {
                                    continue;
                                }
                                Torrent tor = new Torrent();
                                tor.setInfoHash(torrentInfo.infoHash().toString());
                                info.setName(torrentInfo.name());
                                info.setSize(torrentInfo.totalSize());
                                tor.setSavePath(DbUtils2.getSettings(activity).getTorrentDir());
                                info.setDirectory(DbUtils2.getCategoryDirectory(activity, DbUtils2.getSettings(activity).getDownloadDir(), 8, notify));
                                info.setTorrent(tor);
                                // Checking cancellation right before adding avoids copying the
                                // torrent file for a run the user stopped.
                                if (!cancelled.get()) {
                                    items.add(new DownloadItem2(info, null));
                                    DbUtils2.copyTorrent(torrent, tor.getTorrentPath());
                                }
                                successful.incrementAndGet();
                            }
                            processed.incrementAndGet();
                            continue;
                        }
                        // Magnet link
                        Uri uri = Uri.parse(link);
                        if (uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("magnet")) {
                            Torrent tor = new Torrent();
                            info.setTorrent(tor);
                            // The magnet is resolved before the duplicate check, because that
                            // check looks up the URL on the updated info.
                            DbUtils2.resolveMagnet(info);
                            if (DownloadTaskManager.getInstance().getDatabase().contains(info.getUrl())) {
                                continue;
                            }
                            tor.setSavePath(DbUtils2.getSettings(activity).getTorrentDir());
                            info.setDirectory(DbUtils2.getCategoryDirectory(activity, DbUtils2.getSettings(activity).getDownloadDir(), 8, notify));
                            if (!cancelled.get()) {
                                items.add(new DownloadItem2(info, null));
                            }
                            successful.incrementAndGet();
                            processed.incrementAndGet();
                            continue;
                        }
                    } catch (Throwable e) {
                        //ignore
                    }
                }
                // The flag starts equal to quick and is handed to DownloadHelper.create in normal
                // mode. Quick mode builds the item directly without that call.
                AtomicBoolean existing = new AtomicBoolean(quick);
                DownloadItem2 item;
                if (quick) {
                    item = new DownloadItem2(info, null);
                } else {
                    item = DownloadHelper.create(activity.getApplicationContext(), info, DbUtils2.getSettings(activity).getDownloadDir(), existing, cancelled, currentCall);
                }
                // In quick mode the flag stays true, so the item is marked not started and counted
                // as successful. Otherwise the value left by DownloadHelper.create chooses both
                // the started state and which counter grows.
                item.setStarted(!existing.get());
                (!existing.get() ? errored : successful).incrementAndGet();
                // The target directory is switched to the category's directory only when the run
                // is not silent, not notifying, and the ask-before-download setting is off.
                if (!silent && !notify && !DbUtils2.getSettings(activity).isAskBeforeDownload()) {
                    item.getInfo().setDirectory(DbUtils2.getCategoryDirectory(activity, DbUtils2.getSettings(activity).getDownloadDir(), item.getInfo().getCategoryId(), notify));
                }
                if (!cancelled.get()) {
                    // With skipExisting on, items flagged as existing are dropped here; otherwise
                    // every created item is kept.
                    if (!skipExisting || !item.isExisting()) {
                        items.add(item);
                    }
                }
                processed.incrementAndGet();
            }
            // The links are no longer needed after the first pass, so their references are
            // released.
            links.clear();
            // A cancelled run saves nothing and leaves showSummary false, so neither the callback
            // nor the summary dialog appears.
            if (!cancelled.get()) {
                showSummary = true;
                if (!DbUtils2.isEmpty(batchFile) && saveHistory) {
                    DownloadTaskManager.getInstance().getDatabase().saveHistory(0L, batchFile, userName, password, historyFlag);
                }
                // The collected items are sorted before saving, so the database and the start list
                // receive them in the comparator's order.
                Collections.sort(items, new StringSortComparator(1));
                List<DownloadInfo> startInfos = new ArrayList<>();
                for (DownloadItem2 item : items) {
                    if (quick) {
                        // In quick mode the UI refreshes at most about once a second; for example,
                        // a save 1200 ms after lastUpdate triggers a refresh and resets the timer.
                        if (System.currentTimeMillis() - lastUpdate > 1000) {
                            lastUpdate = System.currentTimeMillis();
                            updateUi();
                        }
                    }
                    if (skipExisting && item.isExisting()) {
                        continue;
                    }
                    item.getInfo().setName(DbUtils2.getDisplayName(activity, item.getInfo(), false));
                    // Only items the database accepts count toward queued, but every remaining
                    // item is passed on to be started when this is a download.
                    if (DownloadTaskManager.getInstance().getDatabase().saveItem(item.getInfo(), item.getState(), false)) {
                        queued.incrementAndGet();
                    }
                    if (isDownload) {
                        startInfos.add(item.getInfo());
                    }
                }
                if (isDownload && startInfos.size() > 0) {
                    // Each download is started by a single batch call after all items are saved,
                    // rather than one call per item.
                    DownloadService.startAll(activity, startInfos, false, R.id.date_asc);
                    startInfos.clear();
                }
            }
            // The items are cleared on both the cancelled and finished paths. Any exception inside
            // the try ends the run silently with the counters as they stand.
            items.clear();
        } catch (final Throwable e) {
            //ignore
        }
        return null;
    }


    @Override
    public void onPostExecute(final Void aVoid) {
        try {
            // The dismiss is wrapped because Cancel may already have closed the dialog.
            progressDialog.dismiss();
        } catch (Throwable e) {
            //ignore
        }
        if (showSummary) {
            // The callback runs before the summary dialog is built, and only on a run that was not
            // cancelled.
            if (callback != null) {
                callback.onFinished();
            }
            new AppDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.batch_download) + "!")
                    .setContent(getSummary())
                    .setNegativeText(activity.getString(R.string.close))
                    .show();
        }
    }


    @Override
    public void onPreExecute() {
        // The dialog must exist before the background work starts, because every progress refresh
        // writes into it.
        progressDialog = dialogBuilder.show();
        updateUi();
    }

    /**
     * Builds bold HTML counts separated by line breaks. The last row is labelled downloading or
     * added depending on isDownload.
     */
    public final CharSequence getSummary() {
        return Html.fromHtml(activity.getString(R.string.total) + ": <b>" + total
                + "</b><br />" + activity.getString(R.string.processed) + ": <b>" + processed.get()
                + "</b><br />" + activity.getString(R.string.successful) + ": <b>" + successful.get()
                + "</b><br />" + activity.getString(R.string.errored) + ": <b>" + errored.get()
                + "</b><br />" + activity.getString(this.isDownload ? R.string.downloading : R.string.added) + ": <b>" + queued.get() + "</b>");
    }

    public final void updateUi() {
        try {
            // The work is posted to the UI thread because updateUi is called from the background
            // loop, which must not touch the dialog directly.
            activity.runOnUiThread(() -> updateProgressDialog());
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Notified once, after a run that finished without cancellation, before the summary is shown.
     */
    public interface Callback {

        void onFinished();

    }

}
