/*
 * Collects downloadable links from web pages handed to this screen, probes each candidate, and
 * lets the user add or start downloads of the chosen ones. GrabberTask fetches each page and its
 * frames and passes the HTML to processDocument. processDocument extracts URLs with regex matchers
 * and Jsoup into the page's TreeNode, and processUrls queues one FetchTask per new child on a
 * thread pool. Each task answers through onResponse, which records links in mCapturedUrl, posts
 * row changes to LinkAdapter and may feed fetched HTML back into processDocument. btnGrab's
 * flipped state is the shared running flag, an empty mQueue marks the end of a grab, and
 * showDialog turns selected rows into DownloadInfo records.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.CapturedUrl;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.utils.RemoteFile;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.JSInterface;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.BackgroundTask2;
import app.download.ColorArrayAdapter;
import app.download.DefaultSortComparator;
import app.download.DialogAsyncTask;
import app.download.DownloadException;
import app.download.DownloadDatabase;
import app.download.DownloadItem2;
import app.download.DownloadTask3;
import app.download.DownloadTask5;
import app.download.DownloadTaskManager;
import app.download.DbUtils2;
import app.download.FetchTask;
import app.download.GrabberFilter;
import app.download.IconPopupMenu;
import app.download.OperationResult;
import app.download.Sentiment;
import app.download.Snackbar2;
import app.download.SortComparator;
import app.download.SortOrder;
import app.download.StorageFile;
import app.download.TaskExecutor;
import app.download.TreeNode;
import app.download.UrlResolver;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.StringPair;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.EMaterialProgressBar;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;

import java.io.BufferedOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GrabberActivity extends MyAppCompatActivity implements DownloadTask5.DownloadListener2 {

    /**
     * Inflated once by setupHeaderView and then reused as the adapter's row 0, so the checkbox
     * fields below stay null until the list first asks for its header.
     */
    private ViewGroup headerView;
    /**
     * Location field of the add or download dialog that is open at the moment. showDialog sets it
     * and the dialog's dismiss listener clears it, so a folder-picker result for request 123 only
     * lands while that dialog is showing.
     */
    private MaterialEditText mLocation;
    /**
     * Row 0 of this adapter is a placeholder RemoteFile that backs the header view, so every loop
     * over real rows starts at index 1.
     */
    private LinkAdapter adapter;
    /**
     * Lowercased search text passed to each RemoteFile's name/URL filter in refreshList. It
     * becomes an empty string when the search view opens, closes or is cleared, and it stays null
     * until the search view is first used.
     */
    private String searchTextLowerCase;
    /**
     * Page nodes built in onCreate from the handed-over pairs, keyed 0, 1, 2… in insertion order.
     * onResponse looks a page up by the tabId its callback reports, and the URL picker maps dialog
     * indices onto this map's iteration order.
     */
    private final Map<Integer, TreeNode> capturedUrlList = new LinkedHashMap<>();
    private ETextView url, noRecords, progress_text, total_selected, total_size, grabber_level;
    private CheckBox cbVideo, cbSubtitle, cbAll, cbCustom, cbAudio, cbImage, cbDocument, cbCompressed, cbProgram, cbTorrent, cbFullFileName;
    private ETextView custom_files;
    private EMaterialProgressBar loading;
    private EButton btnGrab;
    /**
     * Starts from the intent's "proxy" extra. The header's proxy checkbox can change it only while
     * no grab is running, and every page fetch and FetchTask reads it.
     */
    private boolean useProxy = false;
    /**
     * Last error text seen for codes 124, 125 or 126 while the proxy is on. It is shown and
     * cleared only when a grab ends with no download link found.
     */
    private CharSequence proxyError;
    /**
     * Replaced in onCreate by the saved filter's sort order unless that order is DEFAULT, and
     * changed from the sort menu.
     */
    private SortOrder sortId = SortOrder.SIZE_DESC;
    /**
     * Null means no size or runtime limits; isFilterOk then lets everything through. The sort menu
     * and the filter dialog create it on first use.
     */
    private GrabberFilter grabberFilterInfo;
    /**
     * FetchTasks in flight, keyed by task id. onResponse removes the entry for each answer, and
     * the grab counts as finished once the map is empty.
     */
    private final ConcurrentHashMap<Integer, FetchTask> mQueue = new ConcurrentHashMap<>();
    /**
     * Shared record of the URLs already queued (addResource only accepts a URL once) and of the
     * download links found, across grabs on this screen.
     */
    private final CapturedUrl mCapturedUrl = new CapturedUrl(true, null);
    /**
     * Lets background callbacks change views and the adapter on the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mUserAgent;
    /**
     * Source of FetchTask ids: processUrls takes incrementAndGet, so the first task gets 1.
     */
    private AtomicInteger tabId = new AtomicInteger(0);
    /**
     * Raised whenever the type checkboxes, custom types, filter or sort change.
     * saveTypeSelectionAndFilterInfo writes the settings only while it is set and lowers it again.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Saved checkbox state as string codes "0" to "9" plus "999" for full file names;
     * saveTypeSelectionAndFilterInfo and setupHeaderView hold the mapping between codes and
     * checkboxes.
     */
    private final Set<String> typeSelection = new LinkedHashSet<>(11);
    /**
     * Lowercase extensions matched against RemoteFile.getExtension when the custom checkbox is on;
     * edited through the custom_files dialog.
     */
    private final Set<String> customTypes = new LinkedHashSet<>();
    private ExecutorService mExecutorService;
    private GrabberTask grabberTask;
    /**
     * Progress counters shown as "done / total". GrabberTask.onPreExecute resets both to zero at
     * the start of each grab.
     */
    private final AtomicInteger requestCount = new AtomicInteger(0), responseCount = new AtomicInteger(0);
    /**
     * At this level no fetched link is marked recursive, so only the handed-over pages themselves
     * are parsed.
     */
    private static final int DEFAULT_GRABBER_LEVEL = 1;
    /**
     * Depth limit for recursion. A child found at level n is fetched recursively only while n <
     * grabLevel, so 3 lets links found at levels 1 and 2 be parsed for further links.
     */
    private int grabLevel = DEFAULT_GRABBER_LEVEL;
    /**
     * When true, recursion is limited to links whose domain matches the starting page's domain.
     */
    private boolean grabSubDomainOnly = true;
    /**
     * True only after the user confirms a stop. processDocument then clears the node's children,
     * so the next grab parses the page again instead of reusing its old children.
     */
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * One-link page used in place of a page or frame whose fetch failed. Its single anchor makes
     * the page URL itself a candidate link.
     */
    private static final String ANCHOR_HTML = "<!DOCTYPE html><html><body><a href='%s'>Sample</a></body></html>";
    /**
     * Static so that isOpen can answer without an instance. onCreate sets it and onDestroy clears
     * it.
     */
    private static boolean open;

    @Override
    public boolean isLowBattery(Context context) {
        return false;
    }

    /**
     * Cancels every pending FetchTask and empties the queue. Any answer that arrives later then
     * finds no task in onResponse and is not counted.
     */
    private void cancelAllRequests() {
        try {
            // Each cancel has its own catch, so one failing task does not stop the rest from being
            // cancelled.
            for (final FetchTask fetchTask : mQueue.values()) {
                try {
                    fetchTask.cancel();
                } catch (Throwable e) {
                }
            }
            mQueue.clear();
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the current pool and builds a 20-thread pool only when there is none or the old one
     * is shut down.
     */
    private ExecutorService getExecutorService() {
        return getExecutorService(0);
    }

    /**
     * A size above zero always replaces the pool, even with the same size, and calls shutdownNow
     * on the old one, which interrupts the tasks it is running. Example: onCreate passes the saved
     * thread count, say 8, and gets a fresh 8-thread pool. Later calls with 0 reuse that pool, but
     * if it has been shut down the replacement has 20 threads.
     */
    private ExecutorService getExecutorService(final int size) {
        if (mExecutorService == null ||
                mExecutorService.isShutdown() ||
                mExecutorService.isTerminated() ||
                size > 0) {
            try {
                if (mExecutorService != null) {
                    mExecutorService.shutdownNow();
                }
            } catch (Throwable e) {
            }
            mExecutorService = Executors.newFixedThreadPool(size <= 0 ? 20 : size);
        }
        return mExecutorService;
    }

    /**
     * The grabber acts only on onResponse and onResourcesNotFetched from DownloadListener2; the
     * connection and file callbacks here and below are left empty.
     */
    @Override
    public void onConnected(String fileUrl, String fileName, String contentDisposition,
                            long contentLength, long deviceFreeSpace,
                            boolean acceptRange, String uuid, int tabId, String cookies, final String userAgent, ArrayList<ThreadInfo> threadInfoList,
                            boolean isUrlDirect, String contentType, int partCount, String description, int retryCount, int mapId, String referer, boolean skipConversion,
                            double runtime, boolean locked, boolean isMpd, boolean isM3u8, int special, String encryptionKeyUrl, final String decryptionIV, boolean isEncryptedStream,
                            String encryptionKey, final String identifier) {
    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        // Never reports a data-usage limit, so the probing tasks are not held back by one.
        return false;
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnectCanceled() {
    }

    @Override
    public void onConnectFailed(DownloadException de, int tabId, long id) {
    }

    @Override
    public void onConnectPaused() {
    }

    @Override
    public void onConnectTorrent(String magnetData) {
    }

    @Override
    public void onCreateFile(long fileLength, long availableSpace) {
    }

    @Override
    public void onM3u8Connected(List<DownloadTask3> qualities,
                                final long bandwidth, int resolution, final String frameRate, int specialKind, int mapId) {
    }

    @Override
    public void onPotentialM3u8AesKey(int tabId, String urlString, String userAgent, String prefix, final String decryptionIV) {
    }

    /**
     * Maps a sort menu item to a SortOrder. Any item not listed falls through the default label,
     * which shares its body with size_desc, so it yields SIZE_DESC.
     */
    private SortOrder getSortIdFromMenuId(final int menuId) {
        switch (menuId) {
            case R.id.detected_asc:
                return SortOrder.DETECTED_ASC;
            case R.id.detected_desc:
                return SortOrder.DETECTED_DESC;
            case R.id.file_type:
                return SortOrder.FILE_TYPE;
            case R.id.name_asc:
                return SortOrder.NAME_ASC;
            case R.id.name_desc:
                return SortOrder.NAME_DESC;
            case R.id.size_asc:
                return SortOrder.SIZE_ASC;
            default:
            case R.id.size_desc:
                return SortOrder.SIZE_DESC;
        }
    }

    /**
     * Inverse of getSortIdFromMenuId, used to tick the saved sort item. DEFAULT and unknown ids
     * both map to the size_desc item.
     */
    private int getSortMenuIdFromId(final int sortId) {
        final SortOrder sortOrder = SortOrder.fromId(sortId);
        if (sortOrder == SortOrder.DETECTED_ASC) {
            return R.id.detected_asc;
        } else if (sortOrder == SortOrder.DETECTED_DESC) {
            return R.id.detected_desc;
        } else if (sortOrder == SortOrder.SIZE_DESC) {
            return R.id.size_desc;
        } else if (sortOrder == SortOrder.SIZE_ASC) {
            return R.id.size_asc;
        } else if (sortOrder == SortOrder.NAME_DESC) {
            return R.id.name_desc;
        } else if (sortOrder == SortOrder.NAME_ASC) {
            return R.id.name_asc;
        } else if (sortOrder == SortOrder.FILE_TYPE) {
            return R.id.file_type;
        }
        return R.id.size_desc;
    }

    /**
     * Depth-first search below treeNode for the first descendant with the given level and the same
     * URL. The start node itself is never compared, and null comes back when nothing matches,
     * after which processDocument returns at once. Example: a response at level 1 for URL u finds
     * the level-1 child u of the page.
     */
    private TreeNode getUrlLevelBasedOnLevel(final TreeNode treeNode, final String url, int level) {
        for (final TreeNode entry : treeNode.getChildren()) {
            if (entry.getLevel() == level && DbUtils2.isSameString(url, entry.getUrl())) {
                return entry;
            }
            final TreeNode urlLevelBasedOnLevel = getUrlLevelBasedOnLevel(entry, url, level);
            if (urlLevelBasedOnLevel != null) {
                return urlLevelBasedOnLevel;
            }
        }
        return null;
    }

    /**
     * Passes when there is no filter. Otherwise both the runtime and the size must fall inside the
     * saved ranges, with units applied by DbUtils2; plain links are checked with a runtime of 0.
     */
    private boolean isFilterOk(final long size, double runtime) {
        if (grabberFilterInfo != null) {
            if (!DbUtils2.isTimeInRange(grabberFilterInfo.getMinTime(), grabberFilterInfo.getMinTimeUnit(),
                    grabberFilterInfo.getMaxTime(), grabberFilterInfo.getMaxTimeUnit(), runtime)) {
                return false;
            }
            if (!DbUtils2.isSizeInRange(grabberFilterInfo.getMinSize(), grabberFilterInfo.getMinSizeUnit(),
                    grabberFilterInfo.getMaxSize(), grabberFilterInfo.getMaxSizeUnit(), size)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isOpen() {
        return open;
    }

    /**
     * The custom checkbox outranks everything else: only listed extensions pass, and an empty
     * extension never does. With "all" checked every type passes except 8, which needs torrents
     * enabled. Otherwise each checked box admits its own type number, e.g. audio with 3 and video
     * with 4. A type with no checked box fails, and so does any call made before the header
     * exists, since the null checkbox throws and the catch returns false.
     */
    private boolean isValidContentType(final int fileType, final String extension) {
        try {
            if (cbCustom.isChecked()) {
                return !TextUtils.isEmpty(extension) && customTypes.contains(extension);
            }
            if (cbAll.isChecked()) {
                return fileType != 8 || DbUtils2.isTorrentEnabled();
            }
            if (cbCompressed.isChecked() && fileType == 1) {
                return true;
            }
            if (cbDocument.isChecked() && fileType == 2) {
                return true;
            }
            if (cbAudio.isChecked() && fileType == 3) {
                return true;
            }
            if (cbVideo.isChecked() && fileType == 4) {
                return true;
            }
            if (cbSubtitle.isChecked() && fileType == 9) {
                return true;
            }
            if (cbImage.isChecked() && fileType == 5) {
                return true;
            }
            if (cbProgram.isChecked() && fileType == 6) {
                return true;
            }
            // Type 8 is accepted only when torrents are enabled and its checkbox is checked.
            if (DbUtils2.isTorrentEnabled() && (cbTorrent.isChecked() && fileType == 8)) {
                return true;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 123) {
            // Applies the picked folder only while the add/download dialog is still open, then
            // stores it among the recent folders.
            if (mLocation != null && resultCode == Activity.RESULT_OK) {
                final String result = data.getStringExtra("result");
                if (!DbUtils2.isBlank(result)) {
                    mLocation.setEnabled(true);
                    mLocation.setText(result);
                    mLocation.setSelection(mLocation.length());
                    DownloadTaskManager.getInstance().getRepository().addRecentFolder(result);
                }
            }
        } else if (requestCode == 144 && resultCode == Activity.RESULT_OK) {
            final String result = data == null ? null : data.getStringExtra("result");
            if (!TextUtils.isEmpty(result)) {
                new DialogAsyncTask(this) {
                    // Written in doInBackground and read in onPostExecute to show either an error
                    // or an info message.
                    private OperationResult resultState;
                    @Override
                    public Void doInBackground() {
                        BufferedOutputStream bufferedOutputStream = null;
                        try {
                            // "extra_data" carries the export dialog's choice: 2 exports processed
                            // links, 1 selected rows, and any other value, 0 included, all rows.
                            final int type = DbUtils2.parseInt(data.getStringExtra("extra_data"), 0);
                            final StorageFile file = new StorageFile(result + "/1DM_Grabber_export_" +
                                    (type == 2 ? "processed-" : "download-") +
                                    DbUtils2.FILE_DATE_FORMAT.format(new Date()) + ".txt");
                            bufferedOutputStream = new BufferedOutputStream(file.openOutputStream());
                            // The newline is written before every link except the first, so links
                            // a and b produce "a\nb" with no trailing newline.
                            final byte separator[] = "\n".getBytes();
                            if (type == 2) {
                                if (mCapturedUrl.getProcessedLinkCountForGrabber() > 0) {
                                    int count = 0;
                                    for (String link : mCapturedUrl.getProcessedLinksForGrabber()) {
                                        if (!TextUtils.isEmpty(link)) {
                                            if (count > 0) {
                                                bufferedOutputStream.write(separator);
                                            }
                                            bufferedOutputStream.write(link.getBytes());
                                            count++;
                                        }
                                    }
                                    bufferedOutputStream.flush();
                                    // Zero written links means every entry was empty; the stream
                                    // is closed and the file deleted so no empty export is left
                                    // behind, and an error is reported.
                                    if (count > 0) {
                                        resultState = new OperationResult(false, getString(R.string.x_links_exported_at_y, Integer.toString(count), "\"" + file.getPath() + "\""));
                                    } else {
                                        DbUtils2.closeQuietly(bufferedOutputStream);
                                        DbUtils2.deleteFile(file);
                                        resultState = new OperationResult(true, getString(R.string.no_link_found));
                                    }
                                } else {
                                    resultState = new OperationResult(true, getString(R.string.no_link_found));
                                }
                            } else {
                                // getRealValues leaves out the header placeholder, so only real
                                // rows are exported.
                                final List<RemoteFile> list = type == 1 ? adapter.getSelectedItems() : adapter.getRealValues();
                                if (list.size() > 0) {
                                    int count = 0;
                                    for (RemoteFile downloadInfo : list) {
                                        final String link = downloadInfo.getUrl(false);
                                        if (!TextUtils.isEmpty(link)) {
                                            if (count > 0) {
                                                bufferedOutputStream.write(separator);
                                            }
                                            bufferedOutputStream.write(link.getBytes());
                                            count++;
                                        }
                                    }
                                    bufferedOutputStream.flush();
                                    if (count > 0) {
                                        resultState = new OperationResult(false, getString(R.string.download_exported, Integer.toString(count), "\"" + file.getPath() + "\""));
                                    } else {
                                        DbUtils2.closeQuietly(bufferedOutputStream);
                                        DbUtils2.deleteFile(file);
                                        resultState = new OperationResult(true, getString(R.string.no_download_link_export));
                                    }
                                } else {
                                    resultState = new OperationResult(true, getString(R.string.no_download_link_export));
                                }
                            }
                        } catch (Exception e) {
                            // Any failure, including opening the output stream, becomes an error
                            // result with the exception's message.
                            resultState = new OperationResult(true, e.getMessage());
                        } finally {
                            // Runs on every path, including the one that already closed the stream
                            // before deleting the file, so it depends on closeQuietly tolerating a
                            // second close.
                            DbUtils2.closeQuietly(bufferedOutputStream);
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (resultState != null) {
                            if (resultState.isError()) {
                                DbUtils2.showError(getApplicationContext(), resultState.getMessage());
                            } else {
                                DbUtils2.showInfo(getApplicationContext(), resultState.getMessage());
                            }
                        }
                    }
                }.execute();
            } else {
                DbUtils2.showError(getApplicationContext(), getString(R.string.invalid_path));
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (mCapturedUrl.hasDownloads() || btnGrab.isFlipped()) {
            new AppDialog.Builder(this)
                    .titleRes(R.string.confirm)
                    .cancelable(false)
                    .content(getString(R.string.q_exit_x, getString(R.string.grabber)))
                    .positiveTextRes(R.string.action_yes)
                    .negativeTextRes(R.string.action_no)
                    .onPositive((dialog, which) -> GrabberActivity.super.onBackPressed())
                    .backPressListener(dialog -> {
                        if (btnGrab.isFlipped()) {
                            return false;
                        }
                        GrabberActivity.super.onBackPressed();
                        dialog.dismiss();
                        return true;
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        open = true;
        capturedUrlList.clear();
        DbUtils2.configureWindow(true, false);
        if (getIntent() != null) {
            // The intent carries only a DataHolder key; the list of StringPairs is fetched from
            // DataHolder under that key.
            List<StringPair> list = (List<StringPair>) DataHolder.getInstance().retrieve(getIntent().getStringExtra("extra_download_info_uuid"));
            if (list != null) {
                // Pairs empty on both sides are skipped without using a key, so keys stay
                // consecutive. Example: three pairs whose middle one is empty give keys 0 and 1.
                int key = -1;
                for (final StringPair stringPair : list) {
                    if (!TextUtils.isEmpty(stringPair.getFirst()) || !TextUtils.isEmpty(stringPair.getSecond())) {
                        capturedUrlList.put(++key, new TreeNode(key, 0, stringPair.getFirst(), stringPair.getSecond()));
                    }
                }
            }
            mUserAgent = getIntent().getStringExtra("ua");
            useProxy = getIntent().getBooleanExtra("proxy", useProxy);
        }
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_grabber);
        // Saved filter, checkbox codes and custom extensions are loaded before the adapter and
        // header are built, since both read them.
        grabberFilterInfo = DbUtils2.getSettings(this).getGrabberFilter();
        typeSelection.addAll(DbUtils2.getSettings(this).getTypeSelection());
        customTypes.addAll(DbUtils2.getSettings(this).getCustomTypes());
        if (grabberFilterInfo != null) {
            final SortOrder sortOrder = SortOrder.fromId(grabberFilterInfo.getSortId());
            if (sortOrder != SortOrder.DEFAULT) {
                sortId = sortOrder;
            }
        }
        // Code "999" starts the list in full-file-name mode. The header view is built lazily the
        // first time RecyclerView asks for row 0.
        adapter = new LinkAdapter(new ArrayList<>(), typeSelection.contains("999")) {
            @Override
            public View getHeaderView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                setupHeaderView(layoutInflater, viewGroup);
                adapter.setSelectedCount();
                return headerView;
            }
        };
        // A new screen starts not canceled, and the placeholder added next must be at index 0
        // before any real row.
        canceled.set(false);
        adapter.add(new RemoteFile());
        try {
            // Links captured elsewhere can be handed in under this fixed DataHolder key. They are
            // sorted, shown, and registered in mCapturedUrl so later answers for the same URL
            // update their rows instead of adding duplicates.
            final List<RemoteFile> list = (List<RemoteFile>) DataHolder.getInstance().retrieve("EXTRA_CAPTURED_LINKS_FOR_GRABBER_UUID");
            if (list != null && list.size() > 0) {
                if (sortId == SortOrder.DEFAULT) {
                    Collections.sort(list, new DefaultSortComparator());
                } else {
                    Collections.sort(list, new SortComparator(sortId));
                }
                adapter.addAll(list);
                for (final RemoteFile remoteFile : list) {
                    mCapturedUrl.addDownloadLink(remoteFile);
                }
            }
        } catch (Throwable e) {
        }
        final Toolbar toolbar = findViewById(R.id.toolbar);
        url = findViewById(R.id.url);
        final RecyclerView recyclerView = findViewById(R.id.link_list);
        final EButton btnAdd = findViewById(R.id.btnAdd);
        final EButton btnDownload = findViewById(R.id.btnDownload);
        btnGrab = findViewById(R.id.btnGrab);
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        toolbar.setTitle(getString(R.string.grabber));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> {
            try {
                finish();
            } catch (Exception e) {
            }
        });
        // With no usable page the screen closes straight away, after the toolbar is set up but
        // before the pool is created or any listener is attached.
        if (capturedUrlList.size() == 0) {
            // no proper resource found for grabber
            DbUtils2.showError(getApplicationContext(), getString(R.string.nothing_to_grab));
            finish();
            return;
        }
        // Creates the pool with the saved thread count instead of the default 20.
        getExecutorService(DbUtils2.getSettings(getApplicationContext()).getThreadCount());
        if (TextUtils.isEmpty(mUserAgent)) {
            mUserAgent = DbUtils2.getDefaultUserAgent(this);
        }
        // The preview icon appears only for a single page, where a click shows its URL; with
        // several pages a click opens the page selector instead.
        if (capturedUrlList.size() == 1) {
            url.setEndDrawable(isDarkTheme() ? R.drawable.ic_action_preview_dark : R.drawable.ic_action_preview_light);
        }
        url.setVisibility(View.VISIBLE);
        // The URL view lists every page node's text form, one per line.
        url.setText(TextUtils.join("\n", capturedUrlList.values()));
        url.setOnClickListener(view -> {
            final AppDialog.Builder materialDialogBuilder;
            // With several pages a multi-choice dialog picks which pages' results are listed. It
            // is refused while a grab runs, and preselects the pages currently selected.
            if (capturedUrlList.size() > 1) {
                if (btnGrab.isFlipped()) {
                    DbUtils2.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                    return;
                }
                final List<Integer> indices = new ArrayList<>(capturedUrlList.size());
                final CharSequence items[] = new CharSequence[capturedUrlList.size()];
                int key = -1;
                // The dialog index of a page is its position in capturedUrlList's iteration order,
                // the same order the OK handler walks again.
                for (Map.Entry<Integer, TreeNode> next : capturedUrlList.entrySet()) {
                    items[++key] = next.getValue().getUrl();
                    if (next.getValue().isSelected()) {
                        indices.add(key);
                    }
                }
                materialDialogBuilder = new AppDialog.Builder(this)
                        .titleRes(R.string.page_urls)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveTextRes(R.string.action_ok)
                        .negativeTextRes(R.string.action_cancel)
                        .items(items)
                        .itemsCallbackMultiChoice(indices.toArray(new Integer[0]), (dialog, indexList, indexText) -> true)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onPositive((dialog, which) -> {
                            final Integer indexList[] = dialog.getSelectedIndices();
                            // At least one page must stay selected; with none the dialog stays
                            // open (autoDismiss is off) and a snackbar asks for a choice.
                            if (indexList != null && indexList.length > 0) {
                                final List<Integer> indices2 = new ArrayList<>();
                                Collections.addAll(indices2, indexList);
                                int key2 = -1;
                                boolean dirty2 = false;
                                for (Map.Entry<Integer, TreeNode> next : capturedUrlList.entrySet()) {
                                    final boolean isSelected = indices2.contains(++key2);
                                    if (isSelected != next.getValue().isSelected()) {
                                        dirty2 = true;
                                    }
                                    next.getValue().setSelected(isSelected);
                                }
                                // The list is rebuilt only when some page's selection really
                                // changed.
                                if (dirty2) {
                                    refreshList();
                                }
                                dialog.dismiss();
                            } else {
                                Snackbar2.make(dialog.getContext(), R.string.select_an_option, -1).show();
                            }
                        });
            } else {
                materialDialogBuilder = new AppDialog.Builder(this)
                        .titleRes(R.string.page_url)
                        .cancelable(false)
                        .positiveTextRes(R.string.close)
                        .content(url.getText());
            }
            materialDialogBuilder.show();
        });
        btnGrab.setOnClickListener(view -> {
            // While running, the button stops the grab after a confirmation.
            if (btnGrab.isFlipped()) {
                new AppDialog.Builder(this)
                        .titleRes(R.string.confirm)
                        .cancelable(false)
                        .contentRes(R.string.q_cancel_current_task)
                        .positiveTextRes(R.string.action_yes)
                        .negativeTextRes(R.string.action_no)
                        .onPositive((dialog, which) -> {
                            // The grab may have finished while the confirmation was open, so the
                            // stop steps run only if it is still running.
                            if (!btnGrab.isFlipped()) {
                                return;
                            }
                            // canceled is set before the flag is cleared, so processDocument's
                            // finally block sees a user stop and drops the partly built children.
                            canceled.set(true);
                            if (grabberTask != null) {
                                grabberTask.cancel();
                            }
                            cancelAllRequests();
                            mCapturedUrl.removeResources();
                            btnGrab.setFlipped(false);
                            btnGrab.setText(R.string.grab);
                            // refreshList returns false when no download was found; the rows are
                            // then only re-sorted, which also updates the empty-list text.
                            if (!refreshList()) {
                                adapter.sortList();
                            }
                            setVisibility(loading, View.INVISIBLE);
                            setVisibility(progress_text, View.GONE);
                            toggleOptions(cbAll.isChecked(), cbCustom.isChecked(), false);
                        })
                        .show();
            } else {
                // A null checkbox means the header has not been built yet, so there is no type
                // choice to grab with.
                if (cbVideo == null) {
                    return;
                }
                // At least one type checkbox, "all" or "custom" included, must be checked before a
                // grab starts.
                if (!cbVideo.isChecked() && !cbSubtitle.isChecked() && !cbAudio.isChecked() && !cbImage.isChecked() && !cbDocument.isChecked() &&
                        !cbCompressed.isChecked() && !cbProgram.isChecked() && !cbTorrent.isChecked() && !cbAll.isChecked() &&
                        !cbCustom.isChecked()) {
                    DbUtils2.showError(this, getString(R.string.no_option_selected));
                    return;
                }
                canceled.set(false);
                // A new GrabberTask is made for every grab; its onPreExecute flips the button,
                // which starts the running state.
                grabberTask = new GrabberTask(this);
                grabberTask.execute();
            }
        });
        btnAdd.setOnClickListener(view -> {
            // Both buttons act on the checked rows: Add only stores the downloads, while Download
            // also starts them.
            final List<RemoteFile> downloadInfoList = adapter.getSelectedItems();
            if (downloadInfoList.size() == 0) {
                DbUtils2.showError(this, getString(R.string.no_link_selected));
            } else {
                showDialog(false, downloadInfoList);
            }
        });
        btnDownload.setOnClickListener(view -> {
            final List<RemoteFile> downloadInfoList = adapter.getSelectedItems();
            if (downloadInfoList.size() == 0) {
                DbUtils2.showError(this, getString(R.string.no_link_selected));
            } else {
                showDialog(true, downloadInfoList);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_grabber, menu);
        final Integer themeColor = DbUtils2.getSettings(getApplicationContext()).getThemeColor();
        final MenuItem menuItem = menu.findItem(R.id.search);
        if (grabberFilterInfo != null) {
            MenuItem sortItem = menu.findItem(getSortMenuIdFromId(grabberFilterInfo.getSortId()));
            if (sortItem != null) {
                sortItem.setChecked(true);
            }
        }
        if (themeColor != null) {
            DownloadHelper.tintItem(menuItem, themeColor);
            DownloadHelper.tintItem(menu.findItem(R.id.action_sort), themeColor);
            DownloadHelper.tintItem(menu.findItem(R.id.action_filter), themeColor);
        }
        if (menuItem != null) {
            final SearchView searchView = (SearchView) menuItem.getActionView();
            if (searchView != null) {
                menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    // Opening or closing the search view clears the query and rebuilds the list
                    // unfiltered.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        searchTextLowerCase = "";
                        refreshList();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        searchTextLowerCase = "";
                        refreshList();
                        return true;
                    }
                });
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String text) {
                        // The query is lowercased once here so each row's match check can compare
                        // lowercase text.
                        searchTextLowerCase = TextUtils.isEmpty(text) ? "" : text.toLowerCase();
                        refreshList();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        searchTextLowerCase = TextUtils.isEmpty(query) ? "" : query.toLowerCase();
                        refreshList();
                        return true;
                    }
                });
                final EditText editText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
                final Integer searchTextColor = DbUtils2.getSettings(getApplicationContext()).getSearchTextColor();
                if (searchTextColor != null) {
                    DbUtils2.setEditTextColor(editText, searchTextColor);
                }
                if (themeColor != null) {
                    try {
                        final ImageView imageView = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                        if (imageView != null) {
                            imageView.setColorFilter(themeColor);
                        }
                        if (editText != null) {
                            editText.setHint(getString(R.string.search_file_names));
                            editText.setTextColor(themeColor);
                            // The mask sets the alpha byte to at most 0x80, so the hint is a
                            // half-transparent theme color. Example: 0xFF2196F3 becomes
                            // 0x802196F3.
                            editText.setHintTextColor(themeColor & 0x80FFFFFF);
                        }
                    } catch (Throwable e) {
                    }
                }
                // When the inner search field is not found, the hint goes through SearchView
                // instead.
                if (editText == null) {
                    searchView.setQueryHint(getString(R.string.search_file_names));
                }
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        open = false;
        saveTypeSelectionAndFilterInfo();
        cancelAllRequests();
        super.onDestroy();
        capturedUrlList.clear();
        try {
            mCapturedUrl.clear();
            if (mExecutorService != null) {
                mExecutorService.shutdownNow();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A sort choice is stored in the filter object, created if needed, and marked dirty so it
        // is saved; only a different choice re-sorts the rows.
        if (item.getGroupId() == R.id.action_sort_group) {
            item.setChecked(true);
            final SortOrder sortOrder = getSortIdFromMenuId(item.getItemId());
            if (sortId != sortOrder) {
                if (grabberFilterInfo == null) {
                    grabberFilterInfo = new GrabberFilter();
                }
                dirty.set(true);
                grabberFilterInfo.setSortId(sortOrder.getId());
                sortId = sortOrder;
                adapter.sortList();
            }
        } else if (item.getItemId() == R.id.action_filter) {
            // The filter dialog edits size limits in MB or KB and runtime limits in seconds or
            // minutes.
            final View dialogView = getLayoutInflater().inflate(R.layout.grabber_filter_dialog, null, false);
            final EditText et_min_size = dialogView.findViewById(R.id.min_size);
            final EditText et_max_size = dialogView.findViewById(R.id.max_size);
            final MaterialBetterSpinner spinner_min_size_unit = dialogView.findViewById(R.id.min_size_unit);
            final MaterialBetterSpinner spinner_max_size_unit = dialogView.findViewById(R.id.max_size_unit);
            final EditText et_min_time = dialogView.findViewById(R.id.min_time);
            final EditText et_max_time = dialogView.findViewById(R.id.max_time);
            final MaterialBetterSpinner spinner_min_time_unit = dialogView.findViewById(R.id.min_time_unit);
            final MaterialBetterSpinner spinner_max_time_unit = dialogView.findViewById(R.id.max_time_unit);
            final Integer dropdownColor = DbUtils2.getSettings(getApplicationContext()).getDropdownColor();
            final ColorArrayAdapter adapter1 = new ColorArrayAdapter(this, dropdownColor, new ArrayList<>());
            adapter1.add("MB");
            adapter1.add("KB");
            spinner_min_size_unit.setAdapter(adapter1);
            final ColorArrayAdapter adapter2 = new ColorArrayAdapter(this, dropdownColor, new ArrayList<>());
            adapter2.add("MB");
            adapter2.add("KB");
            spinner_max_size_unit.setAdapter(adapter2);
            final ColorArrayAdapter adapter3 = new ColorArrayAdapter(this, dropdownColor, new ArrayList<>());
            adapter3.add("SEC");
            adapter3.add("MIN");
            spinner_min_time_unit.setAdapter(adapter3);
            final ColorArrayAdapter adapter4 = new ColorArrayAdapter(this, dropdownColor, new ArrayList<>());
            adapter4.add("SEC");
            adapter4.add("MIN");
            spinner_max_time_unit.setAdapter(adapter4);
            // Saved limits are shown only when above zero, so zero shows as an empty field. Units
            // default to MB and SEC unless saved as KB or MIN.
            if (grabberFilterInfo != null) {
                if (grabberFilterInfo.getMinSize() > 0) {
                    et_min_size.setText(DbUtils2.formatNumber(grabberFilterInfo.getMinSize(), true));
                }
                if (grabberFilterInfo.getMaxSize() > 0) {
                    et_max_size.setText(DbUtils2.formatNumber(grabberFilterInfo.getMaxSize(), true));
                }
                if (grabberFilterInfo.getMinTime() > 0) {
                    et_min_time.setText(DbUtils2.formatNumber(grabberFilterInfo.getMinTime(), true));
                }
                if (grabberFilterInfo.getMaxTime() > 0) {
                    et_max_time.setText(DbUtils2.formatNumber(grabberFilterInfo.getMaxTime(), true));
                }
                spinner_min_size_unit.setText(DbUtils2.isSameString(grabberFilterInfo.getMinSizeUnit(), "KB") ? "KB" : "MB");
                spinner_max_size_unit.setText(DbUtils2.isSameString(grabberFilterInfo.getMaxSizeUnit(), "KB") ? "KB" : "MB");
                spinner_min_time_unit.setText(DbUtils2.isSameString(grabberFilterInfo.getMinTimeUnit(), "MIN") ? "MIN" : "SEC");
                spinner_max_time_unit.setText(DbUtils2.isSameString(grabberFilterInfo.getMaxTimeUnit(), "MIN") ? "MIN" : "SEC");
            } else {
                spinner_min_size_unit.setText("MB");
                spinner_max_size_unit.setText("MB");
                spinner_min_time_unit.setText("SEC");
                spinner_max_time_unit.setText("SEC");
            }
            new AppDialog.Builder(this)
                    .title(getString(R.string.filter) + "!")
                    .cancelable(false)
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_ok))
                    .customView(dialogView, true)
                    .onPositive((dialog, which) -> {
                        if (grabberFilterInfo == null) {
                            grabberFilterInfo = new GrabberFilter();
                        }
                        dirty.set(true);
                        // Empty or unparsable fields become 0. The whole result list is then
                        // filtered again with the new limits.
                        grabberFilterInfo.setMinSize(DbUtils2.parseDouble(et_min_size.getText(), 0));
                        grabberFilterInfo.setMaxSize(DbUtils2.parseDouble(et_max_size.getText(), 0));
                        grabberFilterInfo.setMinSizeUnit(spinner_min_size_unit.getText().toString());
                        grabberFilterInfo.setMaxSizeUnit(spinner_max_size_unit.getText().toString());
                        grabberFilterInfo.setMinTime(DbUtils2.parseDouble(et_min_time.getText(), 0));
                        grabberFilterInfo.setMaxTime(DbUtils2.parseDouble(et_max_time.getText(), 0));
                        grabberFilterInfo.setMinTimeUnit(spinner_min_time_unit.getText().toString());
                        grabberFilterInfo.setMaxTimeUnit(spinner_max_time_unit.getText().toString());
                        refreshList();
                    })
                    .show();
        } else if (item.getItemId() == R.id.action_number_thread) {
            // The pool size can only change while no grab is running, since replacing the pool
            // interrupts running FetchTasks.
            if (btnGrab.isFlipped()) {
                DbUtils2.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                return true;
            }
            new AppDialog.Builder(this)
                    .title(item.getTitle())
                    .cancelable(false)
                    .autoDismiss(false)
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_ok))
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input(null, String.valueOf(DbUtils2.getSettings(getApplicationContext()).getThreadCount()), false, (dialog, input) -> {
                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        try {
                            // Entries of zero or less, or ones that do not parse, raise an
                            // exception whose message becomes the error toast; the dialog stays
                            // open because autoDismiss is off.
                            final int size = DbUtils2.parseInt(dialog.getInputView().getText(), 0);
                            if (size <= 0) {
                                throw new Exception(getString(R.string.please_enter_valid_x, getString(R.string.number).toLowerCase()));
                            }
                            // Only a changed count is saved and used to rebuild the pool; the same
                            // count just closes the dialog.
                            if (size != DbUtils2.getSettings(getApplicationContext()).getThreadCount()) {
                                DbUtils2.getSettings(getApplicationContext()).setThreadCount(size, true);
                                getExecutorService(size);
                            }
                            dialog.dismiss();
                        } catch (Throwable e) {
                            DbUtils2.showError(this, e.getMessage());
                        }
                    })
                    .show();
        } else if (item.getItemId() == R.id.action_export_links) {
            // Exports are refused while a grab is running.
            if (btnGrab.isFlipped()) {
                DbUtils2.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                return true;
            }
            new AppDialog.Builder(this)
                    .cancelable(false)
                    .autoDismiss(false)
                    .title(item.getTitle())
                    .items(TextUtils.concat(getString(R.string.export_all_download_links),
                            " (", String.valueOf(adapter.getItemCountReal()), ")"),
                            TextUtils.concat(getString(R.string.export_only_selected_download_links),
                                    " (", String.valueOf(adapter.getSelectedItemCount()), ")"),
                            TextUtils.concat(getString(R.string.export_all_processed_links),
                                    " (", String.valueOf(mCapturedUrl.getProcessedLinkCountForGrabber()), ")"))
                    .itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> true)
                    .negativeTextRes(R.string.action_cancel)
                    .positiveTextRes(R.string.export)
                    .neutralTextRes(R.string.copy)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onNeutral((dialog, which) -> {
                        // The neutral button copies instead of exporting: scope 2 copies the
                        // processed links, other scopes copy row URLs, one per line.
                        if (dialog.getExportScope() == 2) {
                            final StringBuilder sb = new StringBuilder();
                            int count = 0;
                            final Collection<String> rs = mCapturedUrl.getProcessedLinksForGrabber();
                            for (String r : rs) {
                                if (!TextUtils.isEmpty(r)) {
                                    if (sb.length() > 0) {
                                        sb.append("\n");
                                    }
                                    sb.append(r);
                                    count++;
                                }
                            }
                            if (count <= 0) {
                                DbUtils2.showError(this, getString(R.string.no_link_found));
                            } else if (!DbUtils2.copyText(this, sb)) {
                                DbUtils2.showError(this, getString(R.string.unable_to_copy_text));
                            } else {
                                DbUtils2.showInfo(this, getString(R.string.x_links_copied, Integer.valueOf(count)));
                            }
                        } else {
                            // Scope 0 means all rows and scope 1 selected rows; hasLinksForExport
                            // checks first that there is something to copy.
                            final boolean all = dialog.getExportScope() != 1;
                            if (!adapter.hasLinksForExport(all)) {
                                DbUtils2.showError(this, getString(R.string.no_download_link_export));
                            } else {
                                final StringBuilder sb = new StringBuilder();
                                int count = 0;
                                final List<RemoteFile> values = all ? adapter.getRealValues() : adapter.getSelectedItems();
                                for (final RemoteFile value : values) {
                                    final String downloadLink = value.getUrl(false);
                                    if (!TextUtils.isEmpty(downloadLink)) {
                                        if (sb.length() > 0) {
                                            sb.append("\n");
                                        }
                                        sb.append(downloadLink);
                                        count++;
                                    }
                                }
                                if (count <= 0) {
                                    DbUtils2.showError(this, getString(R.string.no_download_link_export));
                                } else if (!DbUtils2.copyText(this, sb)) {
                                    DbUtils2.showError(this, getString(R.string.unable_to_copy_text));
                                } else {
                                    DbUtils2.showInfo(this, getString(R.string.x_download_links_copied, Integer.valueOf(count)));
                                }
                            }
                        }
                        dialog.dismiss();
                    })
                    .onPositive((dialog, which) -> {
                        // The export button checks there is something to write and then opens the
                        // folder picker. The scope rides along as "extra_data" for
                        // onActivityResult's request 144.
                        if (dialog.getExportScope() == 2) {
                            if (mCapturedUrl.getProcessedLinkCountForGrabber() <= 0) {
                                DbUtils2.showError(this, getString(R.string.no_link_found));
                            } else {
                                final Intent filePickerIntent = new Intent(this, FolderPicker.class);
                                startActivityForResult(filePickerIntent.putExtra("type", 140)
                                        .putExtra("extra_data", String.valueOf(dialog.getExportScope())), 144);
                            }
                        } else {
                            final boolean all = dialog.getExportScope() != 1;
                            if (!adapter.hasLinksForExport(all)) {
                                DbUtils2.showError(this, getString(R.string.no_download_link_export));
                            } else {
                                final Intent filePickerIntent = new Intent(this, FolderPicker.class);
                                startActivityForResult(filePickerIntent.putExtra("type", 140)
                                        .putExtra("extra_data", String.valueOf(dialog.getExportScope())), 144);
                            }
                        }
                        dialog.dismiss();
                    })
                    .show();
        }
        return true;
    }

    @Override
    public void onResourcesNotFetched(int tab_id, Set<String> newList, boolean hasSplitVideoAudio) {
        try {
            if (newList != null && newList.size() > 0) {
                if (hasSplitVideoAudio) {
                    mCapturedUrl.setHasSplitAudioVideo(true);
                }
                for (String resource : newList) {
                    mCapturedUrl.addResourceRaw(resource);
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onResponse(final String result, final int tabId, final int type, final int code, final String errorMessage, final String responseUrl,
                           final String audioUri, final String cookies, final String fileName,
                           final String contentType, final long contentLength, final boolean isStream, final String referer,
                           final String user, final List<DownloadTask3> m3u8ClassList, final String description, final boolean hasAudio, final String resolution,
                           final int level, final int tabId2, final int mapId, final String identifier, final boolean autoSelect, final String info,
                           final String pageUrl) {
        try {
            if (isDestroyed()) {
                return;
            }
            // Fetched HTML is parsed only while the grab runs. The node for this URL at the task's
            // level is found under the page's root and its links are added one level deeper.
            // Example: a recursive level-1 link yields level-2 children.
            if (!TextUtils.isEmpty(result) && btnGrab.isFlipped()) {
                final TreeNode treeNode1 = capturedUrlList.get(tabId);
                if (treeNode1 != null) {
                    processDocument(DbUtils2.getDomain(treeNode1.getUrl()),
                            getUrlLevelBasedOnLevel(treeNode1, responseUrl, level), level + 1,
                            responseUrl, result, null);
                }
            }
            // The task id comes back as type. A missing entry means the task was cancelled or
            // already answered; code 107 is also treated this way. Neither is counted, and both
            // only run the end-of-grab reset when nothing is pending.
            final Object task = mQueue.remove(type);
            if (task == null || code == 107) {
                if (mQueue.size() == 0) {
                    mMainHandler.post(() -> {
                        btnGrab.setFlipped(false);
                        btnGrab.setText(R.string.grab);
                        if (!refreshList()) {
                            adapter.sortList();
                        }
                        setVisibility(loading, View.INVISIBLE);
                        setVisibility(progress_text, View.GONE);
                        toggleOptions(cbAll.isChecked(), cbCustom.isChecked(), false);
                    });
                }
                return;
            }
            // Counted only once the answer belongs to a known task, so the done count follows real
            // answers.
            responseCount.incrementAndGet();
            updateProgress();
            if (useProxy && (code == 124 || code == 125 || code == 126)) {
                proxyError = errorMessage;
            }
            boolean addResource = true;
            // The extension runs from the last dot, so "a.tar.gz" gives ".gz". Ignored extensions
            // and script or style files are never listed.
            if (!DbUtils2.isBlank(fileName) && fileName.contains(".")) {
                final String extension = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
                if (DbUtils2.IGNORED_EXTENSIONS.contains(extension) ||
                        extension.equals(".js") || extension.equals(".css") ||
                        extension.equals(".mjs")) {
                    addResource = false;
                }
            }
            // HTML, script and stylesheet responses are never listed as downloads, whatever their
            // name.
            if (addResource && !DbUtils2.isBlank(contentType)) {
                if (contentType.contains("text/html") ||
                        contentType.contains("application/javascript") ||
                        contentType.contains("text/javascript") ||
                        contentType.contains("text/css")) {
                    addResource = false;
                }
            }
            // Only code 103 keeps the URL as a candidate; for any other code the URL is removed
            // from mCapturedUrl's resources.
            if (code != 103) {
                mCapturedUrl.removeResource(responseUrl);
            }
            if (addResource && code == 103) {
                final int fileType = DbUtils2.getFileType(fileName, contentType);
                // A response with stream variants produces one row per variant instead of one row
                // for the URL.
                if (m3u8ClassList != null && m3u8ClassList.size() > 0) {
                    for (DownloadTask3 downloadTask3 : m3u8ClassList) {
                        // Set by addDownloadLink2 when the URL was already known, so the posted
                        // code updates the old row instead of appending a new one.
                        final AtomicBoolean existing = new AtomicBoolean(false);
                        final RemoteFile remoteFile = mCapturedUrl.addDownloadLink2(downloadTask3.getUrl(false),
                                downloadTask3.getAudioUri(false), cookies, downloadTask3.getFileName(),
                                "", downloadTask3.getContentType(), downloadTask3.getSize(),
                                downloadTask3.isStream(), referer, user, downloadTask3.getThreadInfos(),
                                downloadTask3.isM3u8(), description, downloadTask3.isMpd(), downloadTask3.isEncrypted(),
                                -1, tabId2, mapId, downloadTask3.isHasSplitAudioVideo(), identifier,
                                downloadTask3.isConversionNeeded(), downloadTask3.isResumable(), downloadTask3.getRuntime(), downloadTask3.getApproxLength(),
                                downloadTask3.getDownloadedLength(), autoSelect, existing, downloadTask3.isLocked(), downloadTask3.isLive(),
                                downloadTask3.isBlob(), downloadTask3.getMpdUrl(), downloadTask3.getInitialUrl(), downloadTask3.getAdditionalHeaders(),
                                downloadTask3.getIdentifier(), downloadTask3.isEncryptedStream(), pageUrl, null);
                        if (remoteFile != null) {
                            remoteFile.setFileType(fileType);
                            remoteFile.setExtension(DbUtils2.getExtension(downloadTask3.getFileName(), true));
                            remoteFile.setRequestId(tabId);
                            // Each variant's part URLs, and their audio URLs when present, are
                            // recorded as resources and removed from the download links, so parts
                            // never appear as separate rows.
                            for (ThreadInfo threadInfo : downloadTask3.getThreadInfos()) {
                                mCapturedUrl.addResourceRaw(threadInfo.getUrl());
                                mCapturedUrl.removeDownloadLink(threadInfo.getUrl());
                                if (!TextUtils.isEmpty(threadInfo.getAudioUrl())) {
                                    mCapturedUrl.addResourceRaw(threadInfo.getAudioUrl());
                                    mCapturedUrl.removeDownloadLink(threadInfo.getAudioUrl());
                                }
                            }
                            // Variants are checked only against the size and runtime limits, not
                            // against the type checkboxes.
                            if (isFilterOk(downloadTask3.getLength(), downloadTask3.getRuntime())) {
                                // The row index is looked up and the adapter is changed in a
                                // post to the main thread, because RecyclerView adapters may only
                                // be changed on the UI thread. A link that was already known
                                // replaces its row instead of being added twice.
                                mMainHandler.post(() -> {
                                    final int indexList = existing.get() ? adapter.getExistingIndex(remoteFile) : -1;
                                    if (existing.get() && indexList != -1) {
                                        adapter.update(indexList, remoteFile);
                                    } else {
                                        adapter.add(remoteFile);
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // A plain file becomes one row, with the response URL, its audio URI and a
                    // runtime of 0.
                    final AtomicBoolean existing = new AtomicBoolean(false);
                    final RemoteFile remoteFile = mCapturedUrl.addDownloadLink2(responseUrl, audioUri,
                            cookies, fileName, null, contentType, contentLength, isStream,
                            referer, user, null, false, description, false,
                            false, -1, tabId2, mapId, false, identifier, false, false,
                            0.0, 0L, 0L, autoSelect, existing, false, false,
                            false, null, null, null, info, false, pageUrl, null);
                    if (remoteFile != null) {
                        remoteFile.setFileType(fileType);
                        remoteFile.setExtension(DbUtils2.getExtension(fileName, true));
                        remoteFile.setRequestId(tabId);
                        // Plain files must match the checked types and the size limit before they
                        // are shown; they stay recorded in mCapturedUrl either way, so refreshList
                        // can show them after the checkboxes or filters change.
                        if (isValidContentType(fileType, remoteFile.getExtension()) && isFilterOk(contentLength, 0)) {
                            mMainHandler.post(() -> {
                                final int indexList = existing.get() ? adapter.getExistingIndex(remoteFile) : -1;
                                if (existing.get() && indexList != -1) {
                                    adapter.update(indexList, remoteFile);
                                } else {
                                    adapter.add(remoteFile);
                                }
                            });
                        }
                    }
                }
            }
            // The answer that empties the queue ends the grab: the button goes back to "grab", the
            // list is rebuilt and the options are enabled again. A stored proxy error is shown
            // only if nothing was found.
            if (mQueue.size() == 0) {
                mMainHandler.post(() -> {
                    btnGrab.setFlipped(false);
                    btnGrab.setText(R.string.grab);
                    if (!refreshList()) {
                        adapter.sortList();
                    }
                    setVisibility(loading, View.INVISIBLE);
                    setVisibility(progress_text, View.GONE);
                    toggleOptions(cbAll.isChecked(), cbCustom.isChecked(), false);
                    if (useProxy && mCapturedUrl.getDownloadLinkCount() == 0 && !TextUtils.isEmpty(proxyError)) {
                        DbUtils2.showError(this, proxyError);
                        proxyError = null;
                    }
                });
            }
        } catch (Throwable e) {
        }
    }

    private void processDocument(final String domain, final TreeNode treeNode, final int level,
                                 final String pageUrl, final String result, final Document doc) {
        if (treeNode == null) {
            return;
        }
        try {
            // A node is parsed for links only while it has no children, or when a frame page of
            // the node is passed in. On a later grab the children found before are reused and only
            // queued again through processUrls, without reparsing the page.
            if (treeNode.getChildren().size() == 0 || !DbUtils2.isSameString(pageUrl, treeNode.getUrl())) {
                if (!DbUtils2.isBlank(result)) {
                    try {
                        // anchor href="http://xxxx.ttt"
                        final Matcher m = Patterns.WEB_URL.matcher(result);
                        int start = 0;
                        // find(start) continues after the previous match, so overlapping matches
                        // are not read twice.
                        while (m.find(start)) {
                            final int matchStart = m.start();
                            final int matchEnd = m.end();
                            start = matchEnd;
                            // Escaped slashes are unescaped before the link is checked.
                            final String anchorUrl = result.substring(matchStart, matchEnd).trim().replace("\\/", "/");
                            if (btnGrab.isFlipped()) { // not stopped
                                final String anchorUrlLowerCase = anchorUrl.toLowerCase();
                                if (!DbUtils2.isBlank(anchorUrl) && !anchorUrlLowerCase.startsWith("javascript:") &&
                                        DbUtils2.isHttpLink(anchorUrlLowerCase)) {
                                    treeNode.addLink(treeNode.getRequestId(), level, anchorUrl,
                                            null, domain, grabLevel, grabSubDomainOnly);
                                    if (anchorUrlLowerCase.endsWith("?a=view")) {
                                        treeNode.addLink(treeNode.getRequestId(), level, anchorUrl.substring(0, anchorUrl.length() - 7),
                                                null, domain, grabLevel, grabSubDomainOnly);
                                    }
                                }
                            } else {
                                return;
                            }
                        }
                    } catch (Throwable e) {
                    }
                    try {
                        // video url is not an anchor
                        final Matcher videoMatcher = JSInterface.mVideoExtensionsWithSubtitles.matcher(result);
                        int start = 0;
                        while (videoMatcher.find(start)) {
                            final int matchStart = videoMatcher.start();
                            final int matchEnd = videoMatcher.end();
                            final AtomicInteger e = new AtomicInteger(matchEnd);
                            final String videoUrl = JSInterface.getGenericVideoLink(pageUrl, result, matchStart, e);
                            if (btnGrab.isFlipped()) { // not stopped
                                final String videoUrlLowerCase = videoUrl.toLowerCase();
                                if (!DbUtils2.isBlank(videoUrl) && !videoUrlLowerCase.startsWith("javascript:")) {
                                    treeNode.addLink(treeNode.getRequestId(), level, videoUrl,
                                            null, domain, grabLevel, grabSubDomainOnly);
                                    if (videoUrlLowerCase.endsWith("?a=view")) {
                                        treeNode.addLink(treeNode.getRequestId(), level, videoUrl.substring(0, videoUrl.length() - 7),
                                                null, domain, grabLevel, grabSubDomainOnly);
                                    }
                                }
                            } else {
                                return;
                            }
                            start = e.get();
                        }
                    } catch (Throwable e) {
                    }
                }
                try {
                    // GrabberTask passes its own parsed root document; frame pages and recursive
                    // answers arrive as text and are parsed here. The base URI is set so absUrl
                    // can resolve relative links.
                    Document document = doc;
                    if (document == null && !TextUtils.isEmpty(result)) {
                        document = Jsoup.parse(result);
                        document.setBaseUri(pageUrl);
                    }
                    if (document != null) {
                        // <video>
                        // <source>
                        for (Element video : document.select("video")) {
                            for (Element source : video.select("source")) {
                                final String src = source.attr("src");
                                if (DbUtils2.isBlank(src)) {
                                    continue;
                                }
                                final String absoluteUrl = UrlResolver.resolve(pageUrl, src);
                                if (btnGrab.isFlipped()) { // not stopped
                                    final String absoluteUrlLowerCase = absoluteUrl.toLowerCase();
                                    if (!DbUtils2.isBlank(absoluteUrl) && !absoluteUrlLowerCase.startsWith("javascript:")) {
                                        treeNode.addLink(treeNode.getRequestId(), level, absoluteUrl,
                                                null, domain, grabLevel, grabSubDomainOnly);
                                        if (absoluteUrlLowerCase.endsWith("?a=view")) {
                                            treeNode.addLink(treeNode.getRequestId(), level, absoluteUrl.substring(0, absoluteUrl.length() - 7),
                                                    null, domain, grabLevel, grabSubDomainOnly);
                                        }
                                    }
                                } else {
                                    return;
                                }
                            }
                        }
                        // <a href>
                        Elements links = document.select("a");
                        if (links != null && links.size() > 0) {
                            for (final org.jsoup.nodes.Element v : links) {
                                // When absUrl gives nothing, the raw href is resolved against the
                                // page URL directly, and every anchor URL is then normalized.
                                String absoluteUrl = v.absUrl("href");
                                if (DbUtils2.isBlank(absoluteUrl)) {
                                    final String src1 = v.attr("href");
                                    if (!TextUtils.isEmpty(src1)) {
                                        absoluteUrl = UrlResolver.resolve(pageUrl, src1);
                                    }
                                }
                                absoluteUrl = DbUtils2.normalizeUrl(absoluteUrl);
                                if (btnGrab.isFlipped()) { // not stopped
                                    final String absoluteUrlLowerCase = absoluteUrl.toLowerCase();
                                    if (!DbUtils2.isBlank(absoluteUrl) && !absoluteUrlLowerCase.startsWith("javascript:")) {
                                        treeNode.addLink(treeNode.getRequestId(), level, absoluteUrl,
                                                null, domain, grabLevel, grabSubDomainOnly);
                                        if (absoluteUrlLowerCase.endsWith("?a=view")) {
                                            treeNode.addLink(treeNode.getRequestId(), level, absoluteUrl.substring(0, absoluteUrl.length() - 7),
                                                    null, domain, grabLevel, grabSubDomainOnly);
                                        }
                                    }
                                } else {
                                    return;
                                }
                            }
                            // Element lists are cleared once walked, to drop their references
                            // early on large pages.
                            links.clear();
                        }
                        // <img> src
                        Elements images = document.select("img");
                        if (images != null && images.size() > 0) {
                            for (final org.jsoup.nodes.Element v : images) {
                                // Images use absUrl only, so an src that cannot be resolved is
                                // left out.
                                String absoluteUrl = v.absUrl("src");
                                if (btnGrab.isFlipped()) { // not stopped
                                    final String absoluteUrlLowerCase = absoluteUrl.toLowerCase();
                                    if (!DbUtils2.isBlank(absoluteUrl) && !absoluteUrlLowerCase.startsWith("javascript:")) {
                                        treeNode.addLink(treeNode.getRequestId(), level, absoluteUrl,
                                                null, domain, grabLevel, grabSubDomainOnly);
                                        if (absoluteUrlLowerCase.endsWith("?a=view")) {
                                            treeNode.addLink(treeNode.getRequestId(), level, absoluteUrl.substring(0, absoluteUrl.length() - 7),
                                                    null, domain, grabLevel, grabSubDomainOnly);
                                        }
                                    }
                                } else {
                                    return;
                                }
                            }
                            images.clear();
                        }
                    }
                } catch (Throwable e) {
                }
            }
            // Runs even when the page was not parsed again, so children kept from an earlier grab
            // are queued anew, subject to addResource's once-only check.
            processUrls(domain, treeNode);
        } finally {
            try {
                // Only a user stop clears the children. A normal finish keeps them, so the next
                // grab can reuse them without parsing the page again.
                if (!btnGrab.isFlipped() && canceled.get()) { // stopped
                    treeNode.getChildren().clear();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Queues a FetchTask for each child URL that addResource accepts for the first time. The
     * referer is the parent's URL, and the request id is the parent's, which links each answer
     * back to its page.
     */
    private void processUrls(final String domain, final TreeNode treeNode) {
        for (final TreeNode entry : treeNode.getChildren()) {
            if (mCapturedUrl.addResource(entry.getUrl())) {
                final FetchTask fetchTask = new FetchTask(this, null,
                        treeNode.getRequestId(), tabId.incrementAndGet(),
                        DownloadTask5.SniffMode.GRABBER, entry.getUrl(),
                        this, mUserAgent, treeNode.getUrl(),
                        null, useProxy, false, null, 1, null);
                // Recursion needs a level above 1 and a child below the limit, and also the same
                // domain when that option is set. Example: with limit 3, a level-2 child is
                // recursive and a level-3 child is not.
                if (grabLevel > DEFAULT_GRABBER_LEVEL && entry.getLevel() < grabLevel) {
                    if (!grabSubDomainOnly || DbUtils2.sameDomain(domain, DbUtils2.getDomain(entry.getUrl()))) {
                        fetchTask.setRecursive(true);
                    }
                }
                fetchTask.setLevel(entry.getLevel());
                // The task is put in mQueue before it runs, so even a very fast answer finds its
                // entry in onResponse and is counted.
                mQueue.put(fetchTask.getTaskId(), fetchTask);
                requestCount.incrementAndGet();
                updateProgress();
                getExecutorService().execute(fetchTask);
            }
        }
    }

    /**
     * Rebuilds the rows from every recorded download and returns false, leaving the adapter alone,
     * when there is none. Synchronized because it is called both from UI handlers and from code
     * posted by onResponse.
     */
    private synchronized boolean refreshList() {
        if (mCapturedUrl.hasDownloads()) {
            Collection<RemoteFile> downloadsList = mCapturedUrl.getDownloads();
            final List<RemoteFile> list = new ArrayList<>();
            final Set<Integer> requestIds = new HashSet<>(capturedUrlList.size());
            boolean containsUnCheckedReferences = false;
            // Page selection matters only when several pages exist and at least one is unchecked.
            // Example: with pages 1 and 3 checked and page 2 unchecked, only rows whose request id
            // belongs to pages 1 or 3 remain.
            if (capturedUrlList.size() > 1) {
                for (final Map.Entry<Integer, TreeNode> entry : capturedUrlList.entrySet()) {
                    if (entry.getValue().isSelected()) {
                        requestIds.add(entry.getValue().getRequestId());
                    } else {
                        containsUnCheckedReferences = true;
                    }
                }
            }
            for (final RemoteFile downloadInfo : downloadsList) {
                // A row must pass the type checkboxes, the size and runtime limits (estimated
                // length when the real one is unknown), and the search text.
                if (isValidContentType(downloadInfo.getFileType(), downloadInfo.getExtension()) &&
                        isFilterOk(downloadInfo.getLengthOrApproxLength(), downloadInfo.getRuntime()) &&
                        downloadInfo.filterNameOrUrlOrLanguageOrResolution(searchTextLowerCase)) {
                    if (!containsUnCheckedReferences || requestIds.contains(downloadInfo.getRequestId())) {
                        list.add(downloadInfo);
                    }
                }
            }
            try {
                // A sort failure is ignored and the rows are shown unsorted rather than lost.
                if (sortId == SortOrder.DEFAULT) {
                    Collections.sort(list, new DefaultSortComparator());
                } else {
                    Collections.sort(list, new SortComparator(sortId));
                }
            } catch (Throwable e) {
            }
            adapter.replace(list);
            return true;
        }
        return false;
    }

    private void saveTypeSelectionAndFilterInfo() {
        // Runs only when dirty. Each checkbox writes its code: video 0, subtitle 1, audio 2, image
        // 3, document 4, compressed 5, program 6, torrent 7, all 8, custom 9, full name 999. These
        // codes differ from the file type numbers used in isValidContentType. Any exception, such
        // as checkboxes that were never built, skips the save.
        try {
            if (dirty.get()) {
                dirty.set(false);
                typeSelection.clear();
                if (cbVideo.isChecked()) {
                    typeSelection.add("0");
                }
                if (cbSubtitle.isChecked()) {
                    typeSelection.add("1");
                }
                if (cbAudio.isChecked()) {
                    typeSelection.add("2");
                }
                if (cbImage.isChecked()) {
                    typeSelection.add("3");
                }
                if (cbDocument.isChecked()) {
                    typeSelection.add("4");
                }
                if (cbCompressed.isChecked()) {
                    typeSelection.add("5");
                }
                if (cbProgram.isChecked()) {
                    typeSelection.add("6");
                }
                if (cbTorrent.isChecked()) {
                    typeSelection.add("7");
                }
                if (cbAll.isChecked()) {
                    typeSelection.add("8");
                }
                if (cbCustom.isChecked()) {
                    typeSelection.add("9");
                }
                if (cbFullFileName.isChecked()) {
                    typeSelection.add("999");
                }
                DbUtils2.getSettings(getApplicationContext()).saveTypes(typeSelection, customTypes, true);
                DbUtils2.getSettings(getApplicationContext()).saveGrabberFilter(grabberFilterInfo, true);
            }
        } catch (Throwable e) {
        }
    }

    private void setGrabberRecursionView() {
        // Shows level 1 plainly. Above 1 it adds "same domain only" when that is set; for example,
        // level 3 with the domain limit shows the label, the note and a bold 3.
        if (grabber_level != null) {
            grabber_level.setText(grabLevel <= DEFAULT_GRABBER_LEVEL ? TextUtils.concat(getString(R.string.grabber_recursion_level), ": ", DbUtils2.boldText("1")) :
                    grabSubDomainOnly ?
                            TextUtils.concat(getString(R.string.grabber_recursion_level), " (", getString(R.string.same_domain_only), "): ", DbUtils2.boldText(String.valueOf(grabLevel))) :
                            TextUtils.concat(getString(R.string.grabber_recursion_level), ": ", DbUtils2.boldText(String.valueOf(grabLevel))));
        }
    }

    private void setupHeaderView(final LayoutInflater layoutInflater, final ViewGroup viewGroup) {
        // The header is built only once; later requests from the adapter return the same view.
        if (headerView != null) {
            return;
        }
        headerView = (ViewGroup) layoutInflater.inflate(R.layout.grabber_header, viewGroup, false);
        noRecords = headerView.findViewById(R.id.noRecords);
        final int primaryColor = DbUtils2.getAccentColor(getApplicationContext());
        noRecords.setTextColor(primaryColor);
        loading = headerView.findViewById(R.id.loading);
        progress_text = headerView.findViewById(R.id.progress_text);
        cbVideo = headerView.findViewById(R.id.cbVideo);
        cbSubtitle = headerView.findViewById(R.id.cbSubtitle);
        cbAudio = headerView.findViewById(R.id.cbAudio);
        cbImage = headerView.findViewById(R.id.cbImage);
        cbDocument = headerView.findViewById(R.id.cbDocument);
        cbCompressed = headerView.findViewById(R.id.cbCompressed);
        cbProgram = headerView.findViewById(R.id.cbProgram);
        cbTorrent = headerView.findViewById(R.id.cbTorrent);
        cbAll = headerView.findViewById(R.id.cbAll);
        cbCustom = headerView.findViewById(R.id.cbCustom);
        custom_files = headerView.findViewById(R.id.custom_files);
        cbFullFileName = headerView.findViewById(R.id.cbFullFileName);
        final CheckBox cbSelectAll = headerView.findViewById(R.id.cbSelectAll);
        total_selected = headerView.findViewById(R.id.total_selected);
        total_size = headerView.findViewById(R.id.total_size);
        // The torrent box is greyed out when torrents are off, matching the torrent check in
        // isValidContentType.
        if (!DbUtils2.isTorrentEnabled()) {
            cbTorrent.setEnabledAnimated(this, false);
        }
        // The proxy option appears only when the proxy is already in use or configured in the
        // settings.
        if (useProxy || DbUtils2.getSettings(this).hasProxyOption()) {
            final CheckBox cbProxy = headerView.findViewById(R.id.cbProxy);
            cbProxy.setChecked(useProxy);
            cbProxy.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The programmatic revert below would call this listener again; this guard ignores
                // that call.
                if (cbProxy.isCheckedProgrammatically()) {
                    return;
                }
                // The proxy cannot change mid-grab, so the box is put back to the current value.
                if (btnGrab.isFlipped()) {
                    DbUtils2.showError(this, getString(R.string.grabber_already_running_cancel_or_finish));
                    cbProxy.setCheckedProgrammatically(useProxy);
                    return;
                }
                useProxy = isChecked;
            });
            cbProxy.setVisibility(View.VISIBLE);
        }
        grabber_level = headerView.findViewById(R.id.grabber_level);
        setGrabberRecursionView();
        grabber_level.setOnClickListener(v -> {
            if (btnGrab.isFlipped()) {
                DbUtils2.showError(GrabberActivity.this, getString(R.string.grabber_already_running_cancel_or_finish));
                return;
            }
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_grabber_level, null);
            final CheckBox subDomainsOnly = dialogView.findViewById(R.id.subdomainsOnly);
            final EditText et = dialogView.findViewById(R.id.levelCount);
            subDomainsOnly.setChecked(grabSubDomainOnly);
            et.setText(String.valueOf(grabLevel));
            new AppDialog.Builder(this)
                    .titleRes(R.string.grabber_recursion_level)
                    .cancelable(false)
                    .autoDismiss(false)
                    .customView(dialogView, false)
                    .negativeText(getString(R.string.action_cancel))
                    .positiveText(getString(R.string.action_ok))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        try {
                            // Blank or invalid input gives 1, and values below 1 are raised to 1.
                            final int newLevel = Math.max(DEFAULT_GRABBER_LEVEL, DbUtils2.parseInt(et.getText(), DEFAULT_GRABBER_LEVEL));
                            if (newLevel != grabLevel || grabSubDomainOnly != subDomainsOnly.isChecked()) {
                                // A level change, or any change while recursion is already on,
                                // means earlier results came from other rules. If anything is
                                // recorded, the user must confirm clearing mCapturedUrl and the
                                // rows. Example: at level 1, toggling only the domain option
                                // applies without a reset.
                                if (mCapturedUrl.hasSomething() && ((grabLevel > DEFAULT_GRABBER_LEVEL) || newLevel != grabLevel)) {
                                    new AppDialog.Builder(this)
                                            .titleRes(R.string.confirm)
                                            .cancelable(false)
                                            .contentRes(R.string.q_reset_grabber_state)
                                            .positiveTextRes(R.string.action_yes)
                                            .negativeTextRes(R.string.action_no)
                                            .onPositive((dialog2, which2) -> {
                                                grabLevel = newLevel;
                                                grabSubDomainOnly = subDomainsOnly.isChecked();
                                                setGrabberRecursionView();
                                                mCapturedUrl.clear();
                                                // Null leaves only the header placeholder and shows
                                                // the empty-list text.
                                                adapter.replace(null);
                                                dialog.dismiss();
                                            })
                                            .show();
                                } else {
                                    grabLevel = newLevel;
                                    grabSubDomainOnly = subDomainsOnly.isChecked();
                                    setGrabberRecursionView();
                                    dialog.dismiss();
                                }
                            } else {
                                dialog.dismiss();
                            }
                        } catch (Throwable e) {
                            DbUtils2.showError(GrabberActivity.this, e.getMessage());
                        }
                    })
                    .show();
        });
        cbSelectAll.setOnCheckedChangeListener((buttonView, isChecked) -> adapter.selectAll(isChecked));
        // Saved states are restored before the shared listener is attached, so restoring them does
        // not mark settings dirty.
        cbVideo.setChecked(typeSelection.contains("0"));
        cbSubtitle.setChecked(typeSelection.contains("1"));
        cbAudio.setChecked(typeSelection.contains("2"));
        cbImage.setChecked(typeSelection.contains("3"));
        cbDocument.setChecked(typeSelection.contains("4"));
        cbCompressed.setChecked(typeSelection.contains("5"));
        cbProgram.setChecked(typeSelection.contains("6"));
        cbTorrent.setChecked(typeSelection.contains("7"));
        cbFullFileName.setChecked(typeSelection.contains("999"));
        // Shows the custom extensions comma-separated, or "N/A" when there are none.
        custom_files.setText(getBoldString(R.string.custom_file_types_x,
                new CharSequence[]{DbUtils2.firstNonEmpty(TextUtils.join(", ", customTypes), "N/A")}));
        final CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            dirty.set(true);
        };
        cbVideo.setOnCheckedChangeListener(listener);
        cbSubtitle.setOnCheckedChangeListener(listener);
        cbAudio.setOnCheckedChangeListener(listener);
        cbImage.setOnCheckedChangeListener(listener);
        cbDocument.setOnCheckedChangeListener(listener);
        cbCompressed.setOnCheckedChangeListener(listener);
        cbProgram.setOnCheckedChangeListener(listener);
        cbTorrent.setOnCheckedChangeListener(listener);
        custom_files.setOnClickListener(v -> {
            new AppDialog.Builder(getActivity())
                    .cancelable(false)
                    .titleRes(R.string.file_extension)
                    .input(getString(R.string.sniffer_extension_note), TextUtils.join(", ", customTypes), true, (dialog, input) -> {
                    })
                    .allowEmptyInput(true)
                    .positiveTextRes(R.string.action_ok)
                    .negativeTextRes(R.string.action_cancel)
                    .onPositive((dialog, which) -> {
                        dirty.set(true);
                        final String newValue = dialog.getInputView() != null ?
                                dialog.getInputView().getText().toString().trim().toLowerCase() :
                                null;
                        // Input is trimmed and lowercased so it matches the lowercase extensions
                        // the rows carry, and replaceTypes turns it into the new set.
                        DbUtils2.replaceTypes(customTypes, newValue);
                        custom_files.setText(getBoldString(R.string.custom_file_types_x,
                                new CharSequence[]{DbUtils2.firstNonEmpty(TextUtils.join(", ", customTypes), "N/A")}));
                    })
                    .show();
        });
        // "All" and "custom" also enable or disable the single-type boxes, and "custom" shows or
        // hides the extension list.
        cbAll.setOnCheckedChangeListener((button, enabled) -> {
            listener.onCheckedChanged(button, enabled);
            toggleOptions(enabled, cbCustom.isChecked(), false);
        });
        cbCustom.setOnCheckedChangeListener((button, enabled) -> {
            listener.onCheckedChanged(button, enabled);
            toggleOptions(cbAll.isChecked(), enabled, false);
            setVisibility(custom_files, enabled ? View.VISIBLE : View.GONE);
        });
        // These two are restored after their listeners are attached, so a restored checked state
        // passes through toggleOptions and shows custom_files.
        cbAll.setChecked(typeSelection.contains("8"));
        cbCustom.setChecked(typeSelection.contains("9"));
        // Full-name mode switches the row layout for the whole list and is saved as code 999.
        cbFullFileName.setOnCheckedChangeListener((button, enabled) -> {
            adapter.setFullFileName(enabled);
            dirty.set(true);
        });
        adapter.setSelectedCount();
    }

    private void showDialog(final boolean doDownload, final List<RemoteFile> links) {
        // Settings dialog for the chosen links, prefilled from the saved defaults. On confirm a
        // background task turns each link into a stored download task and, for Download, starts
        // them.
        final View dialogView = getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);
        final CheckBox cbWifi = dialogView.findViewById(R.id.cbWifi);
        final CheckBox cbRetry = dialogView.findViewById(R.id.cbRetry);
        final CheckBox cbAdvanceDownload = dialogView.findViewById(R.id.cbAdvanceDownload);
        final CheckBox cbProxy = dialogView.findViewById(R.id.cbProxy);
        final TextView threadText = dialogView.findViewById(R.id.threadText);
        final TextView speedText = dialogView.findViewById(R.id.speedText);
        final SeekBar sliderSpeed = dialogView.findViewById(R.id.sliderSpeed);
        final TextView upSpeedText = dialogView.findViewById(R.id.upSpeedText);
        final SeekBar sliderUpSpeed = dialogView.findViewById(R.id.sliderUpSpeed);
        final SeekBar threadNum = dialogView.findViewById(R.id.sliderThreadNum);
        final MaterialEditText location = dialogView.findViewById(R.id.location);
        final ImageView fmDestBrowse = dialogView.findViewById(R.id.fmDestBrowse);
        final ImageView fmDestRecent = dialogView.findViewById(R.id.fmDestRecent);
        final View location_layout = dialogView.findViewById(R.id.location_layout);
        final TextView download_location = dialogView.findViewById(R.id.download_location);
        final CheckBox cbDisableFileMove = dialogView.findViewById(R.id.cbDisableFileMove);
        if (!TextUtils.isEmpty(DbUtils2.getSettings(getApplicationContext()).getMoveFolder())) {
            cbDisableFileMove.setVisibility(View.VISIBLE);
            cbDisableFileMove.setChecked(!DbUtils2.getSettings(getApplicationContext()).isFileMoveEnabled(false));
        }
        download_location.setVisibility(View.VISIBLE);
        location_layout.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.upLimitLL).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.threadLL).setVisibility(View.VISIBLE);
        final int primaryColor = DbUtils2.getAccentColor(getApplicationContext());
        cbWifi.tint(primaryColor).setTextColor(primaryColor);
        cbWifi.setChecked(DbUtils2.getSettings(getApplicationContext()).isWifiOnly());
        cbRetry.setChecked(DbUtils2.getSettings(getApplicationContext()).isRetryEnabled());
        cbAdvanceDownload.setVisibility(View.VISIBLE);
        cbAdvanceDownload.setChecked(DbUtils2.getSettings(getApplicationContext()).isAdvancedDownload());
        cbProxy.setChecked(useProxy);
        // Published so that onActivityResult can fill in a folder picked through the browse
        // button; cleared again when the dialog is dismissed.
        this.mLocation = location;
        // Holds the default download folder; it prefills the location, is the browse start when
        // the typed location is not a directory, and is compared later to spot a user-chosen
        // folder.
        final StringBuilder sb = new StringBuilder(DbUtils2.getSettings(getApplicationContext()).getDownloadFolder());
        try {
            threadNum.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(final SeekBar seek, final int progress, boolean fromUser) {
                    // Progress is 0-based while parts start at 1, so progress 3 reads as 4 parts.
                    threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seek) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seek) {
                }
            });
        } catch (Throwable e) {
        }
        try {
            sliderSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(final SeekBar seek, final int progress, boolean fromUser) {
                    // The slider's top position reads as "max"; any other position shows the speed
                    // label for that position.
                    speedText.setText(Html.fromHtml(progress == seek.getMax() ? getString(R.string.download_speed_limit,
                            "<b>" + getString(R.string.max) + "</b>") :
                            getString(R.string.download_speed_limit, "<b>" + DbUtils2.speedLabel(GrabberActivity.this, progress, false) + "</b>")));
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seek) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seek) {
                }
            });
        } catch (Throwable e) {
        }
        try {
            sliderUpSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(final SeekBar seek, final int progress, boolean fromUser) {
                    upSpeedText.setText(Html.fromHtml(progress == seek.getMax() ? getString(R.string.upload_speed_limit,
                            "<b>" + getString(R.string.max) + "</b>") :
                            getString(R.string.upload_speed_limit, "<b>" + DbUtils2.speedLabel(GrabberActivity.this, progress, true) + "</b>")));
                }

                @Override
                public void onStartTrackingTouch(final SeekBar seek) {
                }

                @Override
                public void onStopTrackingTouch(final SeekBar seek) {
                }
            });
        } catch (Throwable e) {
        }
        location.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                DownloadHelper.updateLocationLabel(GrabberActivity.this, download_location, s);
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
        });
        location.setText(sb);
        fmDestRecent.setOnClickListener(view -> {
            try {
                final List<String> recentFolders = DownloadTaskManager.getInstance().getRepository().getRecentFolders();
                if (recentFolders != null && recentFolders.size() > 0) {
                    final IconPopupMenu popupMenu = new IconPopupMenu(GrabberActivity.this, view, recentFolders,
                            ContextCompat.getDrawable(GrabberActivity.this, isDarkTheme() ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light),
                            new IconPopupMenu.PopupListener() {
                                @Override
                                public void onDismiss(final IconPopupMenu popupMenu) {
                                }

                                @Override
                                public void onIconClick(final IconPopupMenu popupMenu, final int pos, final CharSequence item) {
                                    // Removing a recent folder from storage runs on TaskExecutor,
                                    // while the popup entry goes at once.
                                    TaskExecutor.getInstance().execute(() -> DownloadTaskManager.getInstance().getRepository().removeRecentFolder(item.toString()));
                                    popupMenu.removeItemAt(pos);
                                }

                                @Override
                                public void onItemClick(final IconPopupMenu popupMenu, final int pos, final CharSequence name) {
                                    location.setEnabled(true);
                                    location.setText(name);
                                    try {
                                        popupMenu.dismiss();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    popupMenu.show();
                }
            } catch (Throwable e) {
            }
        });
        fmDestBrowse.setOnClickListener(view -> {
            final Intent intent;
            // Browsing starts at the typed location only when it is an existing directory,
            // otherwise at the default folder.
            if (DbUtils2.isBlankText(location.getText()) || !new StorageFile(location.getText().toString()).isDirectory()) {
                intent = new Intent(GrabberActivity.this, FolderPicker.class)
                        .putExtra("type", 140)
                        .putExtra("path", sb.toString());
            } else {
                intent = new Intent(GrabberActivity.this, FolderPicker.class)
                        .putExtra("type", 140)
                        .putExtra("path", location.getText().toString());
            }
            startActivityForResult(intent, 123);
        });
        // The slider is 0-based, so a saved part count of 4 sets progress 3.
        threadNum.setProgress(DbUtils2.getSettings(getApplicationContext()).getPartCount() - 1);
        threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + DbUtils2.getSettings(getApplicationContext()).getPartCount() + "</b>")));
        sliderSpeed.setProgress(DbUtils2.sliderProgressFor(DbUtils2.getSettings(getApplicationContext()).getSpeedLimit(), false));
        sliderUpSpeed.setProgress(DbUtils2.sliderProgressFor(DbUtils2.getSettings(getApplicationContext()).getUploadSpeedLimit(), true));
        new AppDialog.Builder(this)
                .title(getString(R.string.grabber) + "!")
                .negativeText(getString(R.string.action_cancel))
                .positiveText(getString(doDownload ? R.string.action_download : R.string.add))
                .customView(dialogView, true)
                .onPositive(new AppDialog.ButtonClickListener() {
                    @Override
                    public void onClick(final AppDialog dialog, final Sentiment sentiment) {
                        new DialogAsyncTask(GrabberActivity.this) {
                            int count = 0;

                            @Override
                            public Void doInBackground() {
                                final List<DownloadItem2> items = new ArrayList<>();
                                final Map<String, Set<String>> filePathNamesMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                                // An empty location falls back to the default folder. A folder
                                // other than the default, when moving is enabled, is used as is;
                                // otherwise resolveFolder picks a folder by file type.
                                String path = location.getText().toString().trim();
                                if (path.length() == 0) {
                                    path = DbUtils2.getSettings(getApplicationContext()).getDownloadFolder();
                                }
                                final boolean specified = !DbUtils2.isSameString(path, sb) && DbUtils2.getSettings(getApplicationContext()).isMoveEnabled();
                                final boolean disableFileMove = cbDisableFileMove.isEffectivelyChecked();
                                // Each link gets an added time one millisecond after the previous
                                // one. Example: three links at time T get T, T+1 and T+2.
                                long time = System.currentTimeMillis();
                                for (final RemoteFile downloadInfo : links) {
                                    List<ThreadInfo> list = null;
                                    // Type 8 files are stored with length 0, and the part count
                                    // comes from the slider plus one.
                                    DownloadInfo downloadInfo2 = new DownloadInfo(true).setUrl(downloadInfo.getUrl(true)).setAudioUri(downloadInfo.getAudioUri(true))
                                            .setFileName(downloadInfo.getFileName()).setLength(downloadInfo.getFileType() != 8 ? downloadInfo.getLength() : 0L)
                                            .setStream(downloadInfo.isStream())
                                            .setPath(specified ? path : DbUtils2.resolveFolder(getApplicationContext(), path, downloadInfo.getFileType(), false)).setFileType(downloadInfo.getFileType())
                                            .setContext(getApplicationContext()).setContentType(downloadInfo.getContentType())
                                            .setReferer1(downloadInfo.getReferer1()).setReferer2(downloadInfo.getReferer2())
                                            .setSpeedLimit(DbUtils2.sliderToSpeed(sliderSpeed.getProgress(), false)).setUploadSpeedLimit(DbUtils2.sliderToSpeed(sliderUpSpeed.getProgress(), true))
                                            .setThreadCount(threadNum.getProgress() + 1, true)
                                            .setWifiOnly(cbWifi.isChecked()).setRetry(cbRetry.isChecked()).setAdvancedDownload(cbAdvanceDownload.isChecked()).setProxy(cbProxy.isChecked()).setDisableFileMove(disableFileMove)
                                            .setUserAgent(downloadInfo.getUserAgent()).setDownloadFolder(DbUtils2.getDirInfo(getApplicationContext(), false).getPath()).setPriority(1)
                                            .setDateAdded(time).setLinkType(downloadInfo.getLinkType())
                                            .setSpecialType(downloadInfo.getSpecialType())
                                            .setConversionNeeded(downloadInfo.isConversionNeeded())
                                            .setRuntime(downloadInfo.getRuntime())
                                            .setM3u8(downloadInfo.isM3u8())
                                            .setIdentifier(downloadInfo.getIdentifier())
                                            .setAdditionalHeaders(downloadInfo.getAdditionalHeaders())
                                            .setInitialUrl(downloadInfo.getInitialUrl())
                                            .setM3u8DecryptionKeyRequired(downloadInfo.isM3u8DecryptionKeyRequired())
                                            .setEncryptedStream(downloadInfo.isEncryptedStream())
                                            .setHasSplitAudioVideo(downloadInfo.isHasSplitAudioVideo())
                                            .setPartCount(downloadInfo.getPartCount())
                                            .setCookies(downloadInfo.getCookies())
                                            .setResume(downloadInfo.isResume());
                                    // Part infos are passed on unless the link resolves its
                                    // encryption lazily, in which case null is passed.
                                    items.add(new DownloadItem2(downloadInfo2, list = !downloadInfo.isLazyEncryptionResolution() ? downloadInfo.getThreadInfos() : list));
                                    time += 1;
                                }
                                try {
                                    // For each folder the names already in the database and on
                                    // disk are loaded once into a case-insensitive set. Every name
                                    // chosen is added to that set, so two links named the same in
                                    // one batch get different names.
                                    for (DownloadItem2 itemInfo : items) {
                                        Set<String> downloadFileNames = filePathNamesMap.get(itemInfo.getInfo().getPath());
                                        if (downloadFileNames == null) {
                                            downloadFileNames = DownloadDatabase.getInstance(getApplicationContext()).getFileNames(itemInfo.getInfo().getPath(), null);
                                            filePathNamesMap.put(itemInfo.getInfo().getPath(), downloadFileNames);
                                            downloadFileNames.addAll(new StorageFile(itemInfo.getInfo().getPath()).listFileNames());
                                        }
                                        itemInfo.getInfo().setFileName(DbUtils2.uniqueFileName(getApplicationContext(), itemInfo.getInfo(), false, downloadFileNames));
                                        downloadFileNames.add(DbUtils2.normalizeName(itemInfo.getInfo().getFileName()));
                                    }
                                } finally {
                                    filePathNamesMap.clear();
                                }
                                final List<DownloadInfo> downloadInfos = new ArrayList<>();
                                for (final DownloadItem2 item : items) {
                                    // Only tasks the repository accepts are counted and, for
                                    // Download, started.
                                    if (DownloadTaskManager.getInstance().getRepository().addTask(item.getInfo(), item.getThreadInfos(), false)) {
                                        count++;
                                        if (doDownload) {
                                            downloadInfos.add(item.getInfo());
                                        }
                                    }
                                }
                                items.clear();
                                links.clear();
                                if (doDownload && downloadInfos.size() > 0) {
                                    // Tasks are started only when Download was chosen and at least
                                    // one was added.
                                    DownloadService.startDownloads(getApplicationContext(), downloadInfos, false, R.id.date_asc);
                                    downloadInfos.clear();
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Reports the accepted count on the UI thread, and the RESULT_OK
                                // tells the caller that something was attempted.
                                DbUtils2.showInfo(getApplicationContext(), doDownload ? getString(R.string.n_links_downloaded, Integer.valueOf(count)) : getString(R.string.n_links_added, Integer.valueOf(count)));
                                GrabberActivity.this.setResult(Activity.RESULT_OK);
                            }
                        }.execute();
                    }
                })
                .dismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dial) {
                        // Clears the published field so a later folder-picker result is not
                        // written into a closed dialog.
                        mLocation = null;
                    }
                })
                .show();
    }

    /**
     * Enables the type checkboxes for the current mode. Single types work only when neither "all"
     * nor "custom" is checked and no grab runs; "all" needs "custom" off; processing disables
     * everything. Example: "all" checked and idle enables "all" and "custom" and disables the
     * rest.
     */
    private void toggleOptions(final boolean isAll, final boolean isCustom, final boolean isProcessing) {
        final boolean isOthers = !isAll && !isCustom && !isProcessing;
        cbVideo.setEnabledAnimated(this, isOthers);
        cbSubtitle.setEnabledAnimated(this, isOthers);
        cbAudio.setEnabledAnimated(this, isOthers);
        cbImage.setEnabledAnimated(this, isOthers);
        cbDocument.setEnabledAnimated(this, isOthers);
        cbCompressed.setEnabledAnimated(this, isOthers);
        cbProgram.setEnabledAnimated(this, isOthers);
        cbTorrent.setEnabledAnimated(this, DbUtils2.isTorrentEnabled() && isOthers);
        cbAll.setEnabledAnimated(this, !isCustom && !isProcessing);
        cbCustom.setEnabledAnimated(this, !isProcessing);
    }

    /**
     * The header may not exist yet, and posting to the view makes this callable from worker
     * threads. The done count is capped at the total, e.g. 12 answers for 10 requests shows "10 /
     * 10".
     */
    private void updateProgress() {
        if (progress_text == null) {
            return;
        }
        progress_text.post(() -> {
            progress_text.setText(
                    TextUtils.concat(
                            getString(R.string.progress), ": ",
                            String.valueOf(Math.min(responseCount.get(), requestCount.get())), " / ",
                            String.valueOf(requestCount.get())
                    )
            );
        });
    }

    /**
     * Rows for the found links. Index 0 is a placeholder backing the header row. totalFileSize is
     * a running sum of the rows' lengths, and approxSize stays true from the first stream or
     * unknown-length row until replace resets it.
     */
    public abstract class LinkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int VIEW_HOLDER_HEADER = 1;
        private static final int VIEW_HOLDER_ITEM_FULLNAME = 2;
        private List<RemoteFile> values;
        private boolean fullFileName;
        private long totalFileSize = 0;
        private boolean approxSize;
        /**
         * Color for the preview icon of rows that cannot be previewed, from the custom palette
         * when enabled.
         */
        private int disableColor = 0;

        public LinkAdapter(List<RemoteFile> downloadInfoList, boolean fullFileName) {
            this.values = downloadInfoList;
            this.fullFileName = fullFileName;
            if (DbUtils2.getSettings(GrabberActivity.this).isCustomColorEnabled()) {
                final Integer secondaryColor = DbUtils2.getSettings(GrabberActivity.this).getCustomColor();
                disableColor = DbUtils2.blendColors(DbUtils2.getSettings(GrabberActivity.this).getBaseColor(), secondaryColor, DbUtils2.getSettings(GrabberActivity.this).getSecondaryColor());
            } else {
                disableColor = ContextCompat.getColor(GrabberActivity.this, R.color.cccccc);
            }
        }

        /**
         * Starts at 1 to skip the header placeholder.
         */
        private int getSelectedItemCount() {
            int selected = 0;
            for (int i = 1; i < getItemCount(); i++) {
                final RemoteFile downloadInfo = getItem(i);
                if (downloadInfo.isSelected()) {
                    selected++;
                }
            }
            return selected;
        }

        /**
         * Sums each checked row's length, or its estimate when the length is unknown.
         */
        private long getSelectedItemSize() {
            long size = 0;
            for (int i = 1; i < getItemCount(); i++) {
                final RemoteFile downloadInfo = getItem(i);
                if (downloadInfo.isSelected()) {
                    size += downloadInfo.getLengthOrApproxLength();
                }
            }
            return size;
        }

        /**
         * Appends one row, updates the totals and hides the empty-list text. It must run on the UI
         * thread, which is why onResponse posts it.
         */
        public void add(final RemoteFile downloadInfo) {
            setVisibility(noRecords, View.GONE);
            values.add(downloadInfo);
            totalFileSize += downloadInfo.getLengthOrApproxLength();
            if (downloadInfo.isM3u8() || downloadInfo.getLength() <= 0) {
                approxSize = true;
            }
            setSelectedCount();
            notifyItemInserted(values.size() - 1);
        }

        public void addAll(final Collection<RemoteFile> items) {
            // The inserted range starts at the old item count, right after the last row.
            final int position = getItemCount();
            values.addAll(items);
            for (final RemoteFile downloadInfo : items) {
                totalFileSize += downloadInfo.getLengthOrApproxLength();
                if (downloadInfo.isM3u8() || downloadInfo.getLength() <= 0) {
                    approxSize = true;
                }
            }
            setSelectedCount();
            notifyItemRangeInserted(position, items.size());
        }

        /**
         * Returns the first real row with the same URL, or -1 when there is none. The header slot
         * is never compared.
         */
        public int getExistingIndex(final RemoteFile downloadInfo) {
            for (int i = 1; i < values.size(); i++) {
                if (DbUtils2.isSameString(values.get(i).getUrl(false), downloadInfo.getUrl(false))) {
                    return i;
                }
            }
            return -1;
        }

        public abstract View getHeaderView(LayoutInflater layoutInflater, ViewGroup viewGroup);

        public RemoteFile getItem(final int position) {
            return values.get(position);
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Real rows only, excluding the header placeholder.
         */
        public int getItemCountReal() {
            return values.size() - 1;
        }

        @Override
        public int getItemViewType(final int position) {
            // Position 0 is always the header; other rows use the full-name layout or the default
            // type, which onCreateViewHolder turns into ViewHolder.
            if (position == 0) {
                return VIEW_HOLDER_HEADER;
            }
            return fullFileName ? VIEW_HOLDER_ITEM_FULLNAME : super.getItemViewType(position);
        }

        /**
         * A view backed by values, so export sees current rows without the header.
         */
        public List<RemoteFile> getRealValues() {
            return values.subList(1, values.size());
        }

        public List<RemoteFile> getSelectedItems() {
            final List<RemoteFile> items = new ArrayList<>();
            // Walks from the last row to the first, so the result is in reverse list order.
            // Example: rows 1 and 3 checked gives [row 3, row 1].
            for (int i = getItemCount() - 1; i > 0; i--) {
                final RemoteFile downloadInfo = getItem(i);
                if (downloadInfo.isSelected()) {
                    items.add(getItem(i));
                }
            }
            return items;
        }

        public boolean hasLinksForExport(final boolean isAll) {
            if (isAll) {
                return getItemCountReal() > 0;
            } else {
                for (int i = getItemCount() - 1; i > 0; i--) {
                    final RemoteFile downloadInfo = getItem(i);
                    if (downloadInfo.isSelected()) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // The header holder is not a ViewHolder and is skipped; FullNameViewHolder extends
            // ViewHolder, so both row layouts bind the same way.
            if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                final RemoteFile item = values.get(position);
                viewHolder.name.setText(item.getFileName());
                viewHolder.icon.setImageDrawable(getResources().getDrawable(DownloadHelper.getFileIcon(item.getFileType(), isDarkTheme(), false, false)));
                // For non-subtitles, the label reads "no audio" when audio is missing and
                // "experimental" for split audio/video; otherwise it is hidden.
                if (item.getType() != RemoteFile.Type.SUBTITLE) {
                    if (item.isHasNoAudio()) {
                        MyAppCompatActivity.setText(viewHolder.no_audio, R.string.no_audio);
                        setVisibility(viewHolder.no_audio, View.VISIBLE);
                    } else {
                        if (!item.isHasSplitAudioVideo()) {
                            setVisibility(viewHolder.no_audio, View.GONE);
                        } else {
                            MyAppCompatActivity.setText(viewHolder.no_audio, R.string.experimental);
                            setVisibility(viewHolder.no_audio, View.VISIBLE);
                        }
                    }
                } else {
                    setVisibility(viewHolder.no_audio, View.GONE);
                }
                final int partCount = item.getPartCount();
                // An unknown length shows "~" and an estimate from the part infos when there is
                // one, else "unknown"; the part count is added whenever it is above zero. A known
                // length with parts is also marked "~".
                if (item.getLength() <= 0) {
                    final long approxLength = item.getApproxLengthFromThreadInfo();
                    if (approxLength > 0) {
                        viewHolder.size.setText(TextUtils.concat("~", DbUtils2.formatBytesPrecision(false, approxLength, 1),
                                "\n", getString(R.string.n_parts, Integer.valueOf(partCount))));
                    } else {
                        viewHolder.size.setText(partCount > 0 ? TextUtils.concat(getString(R.string.unknown), "\n", getString(R.string.n_parts, Integer.valueOf(partCount))) : getString(R.string.unknown));
                    }
                } else {
                    viewHolder.size.setText(partCount > 0 ? TextUtils.concat("~", DbUtils2.formatBytesPrecision(false, item.getLength(), 1),
                            "\n", getString(R.string.n_parts, Integer.valueOf(partCount))) :
                            DbUtils2.formatBytesPrecision(false, item.getLength(), 1));
                }
                viewHolder.select.setChecked(item.isSelected());
                viewHolder.link.setText(item.getUrl(true));
                // Preview is active only for video, audio and image rows; other rows get the
                // disabled color and take no clicks.
                if (item.getType() == RemoteFile.Type.VIDEO || item.getType() == RemoteFile.Type.AUDIO || item.getType() == RemoteFile.Type.IMAGE) {
                    viewHolder.preview.setActive(true, disableColor);
                    viewHolder.preview.setClickable(true);
                    viewHolder.preview.setFocusable(true);
                } else {
                    viewHolder.preview.setActive(false, disableColor);
                    viewHolder.preview.setClickable(false);
                    viewHolder.preview.setFocusable(false);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == VIEW_HOLDER_HEADER) {
                return new HeaderHolder(getHeaderView(inflater, parent));
            } else if (viewType == VIEW_HOLDER_ITEM_FULLNAME) {
                return new FullNameViewHolder(inflater.inflate(R.layout.grabber_link_row_full_name, parent, false));
            }
            return new ViewHolder(inflater.inflate(R.layout.grabber_link_row, parent, false));
        }

        /**
         * Keeps the placeholder at index 0, swaps in the new rows and recomputes both totals. Null
         * leaves only the header.
         */
        public void replace(final Collection<RemoteFile> items) {
            final RemoteFile temp = values.remove(0);
            values.clear();
            values.add(temp);
            totalFileSize = 0;
            approxSize = false;
            if (items != null) {
                values.addAll(items);
                for (final RemoteFile downloadInfo : items) {
                    totalFileSize += downloadInfo.getLengthOrApproxLength();
                    if (downloadInfo.isM3u8() || downloadInfo.getLength() <= 0) {
                        approxSize = true;
                    }
                }
            }
            setSelectedCount();
            setVisibility(noRecords, getItemCountReal() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        /**
         * Checks or unchecks every real row and redraws the whole list.
         */
        public void selectAll(final boolean selectAll) {
            for (int i = 1; i < getItemCount(); i++) {
                final RemoteFile downloadInfo = getItem(i);
                downloadInfo.setSelected(selectAll);
            }
            setSelectedCount();
            setVisibility(noRecords, getItemCountReal() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        public void setFullFileName(final boolean fullFileName) {
            // Redrawing everything makes each row take the view type of the new layout.
            if (this.fullFileName != fullFileName) {
                this.fullFileName = fullFileName;
                notifyDataSetChanged();
            }
        }

        /**
         * Either view may be null before the header exists. The text is "selected of total", both
         * in count and in size, marked approximate once any row has an estimated length.
         */
        public void setSelectedCount() {
            if (total_selected != null) {
                total_selected.setText(getString(R.string.total_selected, Integer.valueOf(getSelectedItemCount()), Integer.valueOf(getItemCountReal())));
            }
            if (total_size != null) {
                total_size.setText(approxSize ?
                        TextUtils.concat(getString(R.string.total_size), "(", getString(R.string.approx), "): ", DbUtils2.formatBytes(false, getSelectedItemSize()), "/", DbUtils2.formatBytes(false, totalFileSize)) :
                        TextUtils.concat(getString(R.string.total_size), ": ", DbUtils2.formatBytes(false, getSelectedItemSize()), "/", DbUtils2.formatBytes(false, totalFileSize)));
            }
        }

        /**
         * Only the sub-list from index 1 is sorted, so the header row stays first; sorting the
         * sub-list reorders values in place.
         */
        public void sortList() {
            if (values.size() > 1) {
                try {
                    if (sortId == SortOrder.DEFAULT) {
                        Collections.sort(values.subList(1, values.size()), new DefaultSortComparator());
                    } else {
                        Collections.sort(values.subList(1, values.size()), new SortComparator(sortId));
                    }
                } catch (Throwable e) {
                }
            }
            setVisibility(noRecords, getItemCountReal() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        /**
         * Replaces a row and changes the total by the size difference. Example: an old row of 100
         * bytes replaced by one of 250 adds 150.
         */
        public void update(final int index, final RemoteFile downloadInfo) {
            final RemoteFile downloadInfo2 = values.get(index);
            values.set(index, downloadInfo);
            totalFileSize += downloadInfo.getLengthOrApproxLength() - downloadInfo2.getLengthOrApproxLength();
            if (downloadInfo.isM3u8() || downloadInfo.getLength() <= 0) {
                approxSize = true;
            }
            setSelectedCount();
            notifyItemChanged(index);
        }

        /**
         * Wraps the header view; it is never bound.
         */
        public class HeaderHolder extends RecyclerView.ViewHolder {

            public HeaderHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Same binding as ViewHolder, inflated from the full-name layout.
         */
        public class FullNameViewHolder extends ViewHolder {

            public FullNameViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Row views plus their click handling; every handler first checks that its adapter
         * position is still valid and redraws everything if not.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView name, size, no_audio, link;
            public ImageView icon;
            public CheckBox select;
            public EImageView preview;

            public ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                size = itemView.findViewById(R.id.size);
                no_audio = itemView.findViewById(R.id.no_audio);
                no_audio.setTextColor(Color.parseColor(DbUtils2.getAccentHex(GrabberActivity.this)));
                link = itemView.findViewById(R.id.link);
                icon = itemView.findViewById(butterknife.R.id.icon);
                select = itemView.findViewById(R.id.select);
                preview = itemView.findViewById(R.id.preview);
                name.setSelected(true);
                // A tap toggles the row's checkbox state and refreshes the totals and that row.
                itemView.setOnClickListener(view -> {
                    try {
                        final int position = getAdapterPosition();
                        if (position >= 0 && position < values.size()) {
                            final RemoteFile downloadInfo = values.get(position);
                            downloadInfo.setSelected(!downloadInfo.isSelected());
                            setSelectedCount();
                            notifyItemChanged(position);
                        } else {
                            notifyDataSetChanged();
                        }
                    } catch (Throwable e) {
                    }
                });
                // A long press offers to copy the row's link to the clipboard.
                itemView.setOnLongClickListener(view -> {
                    final int position = getAdapterPosition();
                    if (position >= 0 && position < values.size()) {
                        final RemoteFile file = values.get(position);
                        final PopupMenu popupMenu = new PopupMenu(GrabberActivity.this, view);
                        popupMenu.getMenu().add(1, 1, 1, getString(R.string.copy_link_clipboard));
                        popupMenu.setOnMenuItemClickListener(item -> {
                            if (item.getItemId() == 1) {
                                if (DbUtils2.copyText(getApplicationContext(), file.getUrl(true))) {
                                    DbUtils2.showInfo(getApplicationContext(), getString(R.string.download_link_copied));
                                } else {
                                    DbUtils2.showError(getApplicationContext(), getString(R.string.download_link_not_copied));
                                }
                            }
                            return true;
                        });
                        popupMenu.show();
                        return true;
                    }
                    notifyDataSetChanged();
                    return true;
                });
                // Images open a preview. Split audio/video streams that are not MPD get a menu to
                // stream video or audio separately. Other video and audio is streamed directly.
                preview.setOnClickListener(view -> {
                    final int position = getAdapterPosition();
                    if (position >= 0 && position < values.size()) {
                        final RemoteFile downloadInfo = values.get(position);
                        if (downloadInfo.getType() == RemoteFile.Type.IMAGE) {
                            DownloadDialogs.showImagePreview(GrabberActivity.this, false, downloadInfo.getUrl(true), DbUtils2.firstNonEmpty(downloadInfo.getReferer1(), downloadInfo.getReferer2()), downloadInfo.getCookies(), downloadInfo.getUserAgent(), downloadInfo.getResolution(), downloadInfo.getAdditionalHeadersMap(), false, true, null, false, useProxy);
                        } else if (downloadInfo.isHasSplitAudioVideo() && !downloadInfo.isMpd()) {
                            final PopupMenu popupMenu = new PopupMenu(GrabberActivity.this, view);
                            getMenuInflater().inflate(R.menu.captured_download_row, popupMenu.getMenu());
                            // Only the two streaming entries of the shared row menu stay visible.
                            popupMenu.getMenu().findItem(R.id.action_preview).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_preview_audio).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_download).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_delete).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_copy_link).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.action_show_link).setVisible(false);
                            final MenuItem videoItem = popupMenu.getMenu().findItem(R.id.action_stream);
                            final MenuItem audioItem = popupMenu.getMenu().findItem(R.id.action_stream_audio);
                            videoItem.setVisible(true);
                            audioItem.setVisible(true);
                            videoItem.setTitle(TextUtils.concat(getString(R.string.action_stream), " ", getString(R.string.video)));
                            audioItem.setTitle(TextUtils.concat(getString(R.string.action_stream), " ", getString(R.string.audio)));
                            popupMenu.setOnMenuItemClickListener(item -> {
                                if (item.getItemId() == R.id.action_stream) {
                                    DbUtils2.streamMedia(GrabberActivity.this, downloadInfo.getUrlForPreviewAndStreaming(), downloadInfo.getFileType(),
                                            downloadInfo.getContentType(), DbUtils2.firstNonEmpty(downloadInfo.getReferer1(), downloadInfo.getReferer2()), downloadInfo.getCookies(),
                                            downloadInfo.getUserAgent(), downloadInfo.getAdditionalHeadersMap(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), false);
                                } else if (item.getItemId() == R.id.action_stream_audio) {
                                    DbUtils2.streamMedia(GrabberActivity.this, downloadInfo.getAudioUri(true), downloadInfo.getFileType(),
                                            downloadInfo.getContentType(), DbUtils2.firstNonEmpty(downloadInfo.getReferer1(), downloadInfo.getReferer2()), downloadInfo.getCookies(),
                                            downloadInfo.getUserAgent(), downloadInfo.getAdditionalHeadersMap(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found), true);
                                } else {
                                    return false;
                                }
                                return false;
                            });
                            popupMenu.show();
                        } else if (downloadInfo.getType() == RemoteFile.Type.VIDEO || downloadInfo.getType() == RemoteFile.Type.AUDIO) {
                            DbUtils2.streamMedia(GrabberActivity.this, downloadInfo.getUrl(true), downloadInfo.getFileType(),
                                    downloadInfo.getContentType(), DbUtils2.firstNonEmpty(downloadInfo.getReferer1(), downloadInfo.getReferer2()), downloadInfo.getCookies(),
                                    downloadInfo.getUserAgent(), downloadInfo.getAdditionalHeadersMap(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found),
                                    downloadInfo.getType() == RemoteFile.Type.AUDIO);
                        }
                    } else {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Fetches each page and its frames and hands them to processDocument. It holds the activity
     * only weakly, so a running task does not keep a closed screen alive.
     */
    public static class GrabberTask extends BackgroundTask<Void> {

        /**
         * Holds the fetch call in progress so onCancelled can abort it.
         */
        private final AtomicReference<BackgroundTask2> callAtomicReference = new AtomicReference<>();
        private final WeakReference<GrabberActivity> activityWeakReference;

        public GrabberTask(final GrabberActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public Void doInBackground() {
            try {
                activityWeakReference.get().saveTypeSelectionAndFilterInfo();
                for (final Map.Entry<Integer, TreeNode> entry : activityWeakReference.get().capturedUrlList.entrySet()) {
                    Document document = null;
                    Map<String, String> iframeMap = null;
                    if (entry.getValue().getChildren().size() == 0) {
                        if (!activityWeakReference.get().btnGrab.isFlipped()) {
                            return null;
                        }
                        // Handed-over HTML is used as is, with escaped slashes undone; only pages
                        // without HTML are fetched.
                        if (!TextUtils.isEmpty(entry.getValue().getHtml())) {
                            entry.getValue().setHtml(entry.getValue().getHtml().replace("\\/", "/"));
                        } else {
                            AtomicInteger statusCode = new AtomicInteger(0);
                            final StringBuilder error = new StringBuilder();
                            activityWeakReference.get().requestCount.incrementAndGet();
                            activityWeakReference.get().updateProgress();
                            final String result = DbUtils2.fetchContent(entry.getValue().getUrl(), null, null,
                                    activityWeakReference.get().useProxy, 100000, activityWeakReference.get().mUserAgent, null, null,
                                    statusCode, error, callAtomicReference, true, null);
                            if (!TextUtils.isEmpty(result)) {
                                entry.getValue().setHtml(result.replace("\\/", "/"));
                                activityWeakReference.get().responseCount.incrementAndGet();
                                activityWeakReference.get().updateProgress();
                                if (!activityWeakReference.get().btnGrab.isFlipped()) {
                                    return null;
                                }
                            } else {
                                // With the proxy on, codes 124 to 126 stop the whole grab and keep
                                // the error for the end message.
                                if (activityWeakReference.get().useProxy && (statusCode.get() == 124 || statusCode.get() == 125 || statusCode.get() == 126)) {
                                    activityWeakReference.get().proxyError = error;
                                    return null;
                                }
                                // Any other failure substitutes a one-link page for the page's own
                                // URL, so that URL is still probed as a candidate.
                                entry.getValue().setHtml(String.format(Locale.ROOT, ANCHOR_HTML, entry.getValue().getUrl()));
                            }
                        }
                        document = TextUtils.isEmpty(entry.getValue().getHtml()) ? null : Jsoup.parse(entry.getValue().getHtml());
                        if (document != null) {
                            document.setBaseUri(entry.getValue().getUrl());
                            // Both iframe and frame sources are gathered, resolved against the
                            // page URL, and each distinct URL is fetched only once.
                            final Elements elements = document.select("iframe");
                            elements.addAll(document.select("frame"));
                            iframeMap = new HashMap<>(elements.size());
                            for (final Element element : elements) {
                                try {
                                    final String url = element.attr("src");
                                    if (!DbUtils2.isBlank(url)) {
                                        final String actualUrl = UrlResolver.resolve(entry.getValue().getUrl(), url);
                                        if (!iframeMap.containsKey(actualUrl)) {
                                            if (!activityWeakReference.get().btnGrab.isFlipped()) {
                                                return null;
                                            }
                                            AtomicInteger statusCode2 = new AtomicInteger(0);
                                            final StringBuilder error2 = new StringBuilder();
                                            activityWeakReference.get().requestCount.incrementAndGet();
                                            activityWeakReference.get().updateProgress();
                                            final String result2 = DbUtils2.fetchContent(actualUrl, null, null,
                                                    activityWeakReference.get().useProxy, 100000, activityWeakReference.get().mUserAgent, null, null,
                                                    statusCode2, error2, callAtomicReference, true, null);
                                            if (TextUtils.isEmpty(result2)) {
                                                if (activityWeakReference.get().useProxy && (statusCode2.get() == 124 || statusCode2.get() == 125 || statusCode2.get() == 126)) {
                                                    activityWeakReference.get().proxyError = error2;
                                                    return null;
                                                }
                                                // A failed frame is replaced by a one-link page
                                                // built from the resolved URL.
                                                iframeMap.put(actualUrl, String.format(Locale.ROOT, ANCHOR_HTML, actualUrl));
                                            } else {
                                                iframeMap.put(actualUrl, result2.replace("\\/", "/"));
                                            }
                                            activityWeakReference.get().responseCount.incrementAndGet();
                                            activityWeakReference.get().updateProgress();
                                            if (!activityWeakReference.get().btnGrab.isFlipped()) {
                                                return null;
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // a failing frame is skipped
                                }
                            }
                        }
                    }
                    // The root page is processed at level 1 with the document parsed here. Each
                    // frame follows with its own URL as pageUrl, which lets processDocument parse
                    // it even though the node already has children from the root.
                    final String domain = DbUtils2.getDomain(entry.getValue().getUrl());
                    activityWeakReference.get().processDocument(domain, entry.getValue(), DEFAULT_GRABBER_LEVEL, entry.getValue().getUrl(),
                            entry.getValue().getHtml(), document);
                    if (iframeMap != null) {
                        for (final Map.Entry<String, String> kv : iframeMap.entrySet()) {
                            activityWeakReference.get().processDocument(domain, entry.getValue(), DEFAULT_GRABBER_LEVEL, kv.getKey(), kv.getValue(), null);
                        }
                        iframeMap.clear();
                    }
                }
            } catch (Throwable e) {
            }
            return null;
        }

        @Override
        public void onCancelled(final Void result, final Throwable e) {
            super.onCancelled(result, e);
            final BackgroundTask2 call2 = callAtomicReference.get();
            if (call2 != null) {
                call2.cancel();
            }
            callAtomicReference.set(null);

            final GrabberActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            if (activityWeakReference.get().mQueue.size() == 0) {
                activityWeakReference.get().btnGrab.setFlipped(false);
                activityWeakReference.get().btnGrab.setText(R.string.grab);
                final GrabberActivity activity2 = activityWeakReference.get();
                setVisibility(activityWeakReference.get().loading, View.INVISIBLE);
                final GrabberActivity activity3 = activityWeakReference.get();
                setVisibility(activityWeakReference.get().progress_text, View.GONE);
                activityWeakReference.get().toggleOptions(activityWeakReference.get().cbAll.isChecked(), activityWeakReference.get().cbCustom.isChecked(), false);
            }
        }

        @Override
        public void onError(Throwable e) {
            DbUtils2.showError(activityWeakReference.get(), e.getMessage());
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            final GrabberActivity activity = activityWeakReference.get();
            if (activity == null) {
                return;
            }
            if (activityWeakReference.get().mQueue.size() == 0) {
                activityWeakReference.get().btnGrab.setFlipped(false);
                activityWeakReference.get().btnGrab.setText(R.string.grab);
                final GrabberActivity activity2 = activityWeakReference.get();
                setVisibility(activityWeakReference.get().loading, View.INVISIBLE);
                final GrabberActivity activity3 = activityWeakReference.get();
                setVisibility(activityWeakReference.get().progress_text, View.GONE);
                activityWeakReference.get().toggleOptions(activityWeakReference.get().cbAll.isChecked(), activityWeakReference.get().cbCustom.isChecked(), false);
                if (activityWeakReference.get().useProxy && activityWeakReference.get().mCapturedUrl.getDownloadLinkCount() == 0 && !TextUtils.isEmpty(activityWeakReference.get().proxyError)) {
                    DbUtils2.showError(activityWeakReference.get(), activityWeakReference.get().proxyError);
                    activityWeakReference.get().proxyError = null;
                }
            }
        }

        @Override
        public void onPreExecute() {
            if (activityWeakReference.get() == null) {
                return;
            }
            activityWeakReference.get().requestCount.set(0);
            activityWeakReference.get().responseCount.set(0);
            activityWeakReference.get().btnGrab.setFlipped(true);
            activityWeakReference.get().btnGrab.setText(R.string.stop);
            final GrabberActivity activity2 = activityWeakReference.get();
            setVisibility(activityWeakReference.get().loading, View.VISIBLE);
            final GrabberActivity activity3 = activityWeakReference.get();
            setVisibility(activityWeakReference.get().progress_text, View.VISIBLE);
            activityWeakReference.get().toggleOptions(true, true, true);
            activityWeakReference.get().refreshList();
        }
    }
}
