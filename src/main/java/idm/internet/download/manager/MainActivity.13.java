package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.DismissListener;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import common.AppDialog;
import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {

    public ETextView linkView;

    public MaterialEditText saveEdit;
    public MaterialEditText locationEdit;


    public TabLayout tabLayout;
    public MaterialProgressBar progressBar;
    public DownloadPagerAdapter pagerAdapter;
    public ExecutorService executor;
    /**
     * Concurrent map, so the counting loops can iterate while entries change without a
     * ConcurrentModificationException. Counts reflect whatever the iterator sees at that moment.
     */
    public final ConcurrentHashMap<String, DownloadInfo> downloads = new ConcurrentHashMap<>();
    /**
     * statusFilter 0 matches every type, and -1 matches only types that fall through to the
     * "other" bucket. categoryFilter -1 means the date flags are not used for filtering.
     */
    public int statusFilter = 0, categoryFilter = -1;
    public volatile int sortOrder = R.id.date_desc;
    public boolean selectionMode = false;
    public androidx.appcompat.app.a actionBar;
    public boolean refreshing = false;

    public TextView statusText;
    public NavigationAdapter navigationAdapter;
    public ViewGroup container;


    public final AtomicBoolean loading = new AtomicBoolean(false);
    public final AtomicBoolean updating = new AtomicBoolean(false);
    public Toolbar toolbar;
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();

    public final AtomicBoolean cancelled = new AtomicBoolean(false);

    public FloatingActionButton fab;

    @Inject
    public ProxyUtils proxyUtils;

    @Inject
    public HistoryDatabase historyDatabase;

    /**
     * Builds the import dialog for a download and its thread records. saveEdit and locationEdit
     * are stored on the activity, and the same views are handed to the button listeners. result
     * may be null, which is treated as zero threads.
     */
    public final void showImportDialog(DownloadInfo downloadInfo, List<ThreadInfo> result) {
        View layout = getLayoutInflater().inflate(R.layout.import_download, null);

        MaterialEditText linkEdit = (MaterialEditText) layout.findViewById(R.id.link);
        saveEdit = (MaterialEditText) layout.findViewById(R.id.save);

        locationEdit = (MaterialEditText) layout.findViewById(R.id.location);
        TextView sizeView = (TextView) layout.findViewById(R.id.size);
        ImageView browse = (ImageView) layout.findViewById(R.id.fmDestBrowse);

        final CheckBox cbWiFiOnly = (CheckBox) layout.findViewById(R.id.cbWifi);
        CheckBox cbRetry = (CheckBox) layout.findViewById(R.id.cbRetry);
        CheckBox cbAdvanced = (CheckBox) layout.findViewById(R.id.cbAdvanceDownload);
        CheckBox cbProxy = (CheckBox) layout.findViewById(R.id.cbProxy);
        CheckBox cbDisableFileMove = (CheckBox) layout.findViewById(R.id.cbDisableFileMove);

        // The file-move checkbox is only shown and preset when a download directory is set.
        // Otherwise it keeps the visibility and state the layout gives it.
        if (!TextUtils.isEmpty(DbUtils2.getSettings(getApplicationContext()).getDownloadDir())) {
            cbDisableFileMove.setVisibility(View.VISIBLE);
            cbDisableFileMove.setChecked(downloadInfo.ۦ۟ۦ());
        }
        cbWiFiOnly.setChecked(downloadInfo.ۦۡ۫());
        cbRetry.setChecked(downloadInfo.ۦ۠ۚ());
        cbAdvanced.setChecked(downloadInfo.ۦۜۦ());
        cbProxy.setChecked(downloadInfo.ۦ۠ۦ());
        // When ۦ۠ۡ() is true, the field shows a fixed string instead of the value from ۦۛۡ().
        linkEdit.setText(downloadInfo.ۦ۠ۡ() ? getString(R.string.this_is_secure_url) : downloadInfo.ۦۛۡ());
        saveEdit.setText(downloadInfo.ۦۘۖ());


        // A null result passes a thread count of 0.
        DownloadViewUtils.setSizeText(sizeView, downloadInfo.ۦۘۛ(), downloadInfo.ۦۖۗ(result), result != null ? result.size() : 0, downloadInfo.ۦۚ۬());

        browse.setOnClickListener(v -> browseDestination(downloadInfo, v));
        // Only suggest a default location when no thread has made progress yet
        boolean resume = false;
        if (result != null && result.size() != 0) {
            for (ThreadInfo e : result) {
                if (e.ۦۖۡ() > 0) {
                    resume = true;
                    break;
                }
            }
        }
        if (!resume) {
            locationEdit.setTextProgrammatically(DbUtils2.formatLocation(getApplicationContext(), DbUtils2.getSettings(getApplicationContext()).getDefaultDir(), downloadInfo.ۦۛ۬(), false));
        }
        AppDialog.Builder builder = new AppDialog.Builder(MainActivity.this);


        // Auto-dismiss is off, and cancel, back and outside touches are disabled, so the dialog
        // closes only when a button listener closes it.
        final AppDialog.Builder b = builder
                .setCancelable(false)
                .setAutoDismiss(false)
                .setCancelOnTouchOutside(false)
                .setTitle(getString(R.string.import_idm_download_format) + '!')
                .setCustomView(layout, false)
                .setPositiveText(getString(R.string.start))
                .setNegativeText(getString(R.string.action_cancel))
                .setNeutralText(getString(R.string.add));
        StartDownloadClickListener positiveClickListener = new StartDownloadClickListener(this, saveEdit, locationEdit,
                downloadInfo, cbWiFiOnly, cbRetry, cbProxy, cbAdvanced, cbDisableFileMove, result);
        b.setPositiveClickListener(positiveClickListener);

        b.setNegativeClickListener(new AddDownloadClickListener(this, saveEdit, locationEdit, downloadInfo, cbWiFiOnly, cbRetry, cbProxy, cbAdvanced, cbDisableFileMove, result));
        b.setNeutralClickListener((dialog, which) -> handleDialogAction(dialog, which));
        // Runs on every dismissal, whichever button caused it, so the dialog and link state are
        // always cleared.
        b.setDismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialog) {
                clearMainDialog(MainActivity.this, null);
                clearLinkState(MainActivity.this, null);
            }
        }).show();

    }

    /**
     * Tolerates a null item and calls setVisible only when the visibility actually changes.
     * Exceptions are swallowed.
     */
    public final void setMenuItemVisible(MenuItem item, boolean visible) {
        try {
            if (item != null && item.isVisible() != visible) {
                item.setVisible(visible);
            }
        } catch (Exception ignore) {
        }
    }


    public final void checkSortItem(int id) {
        try {
            // Stored before the lookup, so the sort order changes even if no menu item exists for
            // the id.
            sortOrder = id;
            MenuItem item = findMenuItem(sortOrder);
            if (item != null) {
                item.setChecked(true);
            }
        } catch (Exception e) {
        }
    }


    public final void bindActionButtons(final View startButton, final View deleteButton, final DownloadInfo info, final ThreadInfo thread) {
        int state = info.ۦۛ۬();
        // The null check on ۦۗۨ() must come before startsWith. Both buttons are shown for state 3
        // or 4, or for any audio/ or video/ type.
        if (state == 3 || state == 4 ||
                (info.ۦۗۨ() != null && (info.ۦۗۨ().startsWith("audio/") || info.ۦۗۨ().startsWith("video/")))) {
            startButton.setVisibility(info.ۦ۠ۡ() ? View.GONE : View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            // True for state 3 or any audio/ type. A video/ item in state 4 gives false.
            final boolean isFinished = state == 3 || (info.ۦۗۨ() != null && (info.ۦۗۨ().startsWith("audio/")));
            startButton.setOnClickListener(v -> handleItemClick(info, thread, isFinished, v));
            deleteButton.setOnClickListener(v -> handleSecondaryClick(info, isFinished, v));
        } else {
            // For state 5 only the delete button is touched, and it starts the download. The start
            // button's visibility and listener are left as they were.
            if (state == 5) {
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(v -> startDownloadFromInfo(info, v));
            } else {
                // hide both
                startButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With filtering on, this retitles each tab with a count of items passing the current filter.
     * With filtering off, it restores plain tab titles. Drawer counts are published only when
     * fromProgress is true. Any exception leaves the counts partly updated.
     */
    public final void updateNavigationCounts(boolean fromProgress) {
        try {
            int totalCount = downloads.values().size();
            int totalMusicCount = 0, totalVideoCount = 0;
            int totalSubTitleCount = 0;
            int totalProgramCount = 0, totalCompressedCount = 0, totalDocumentCount = 0, totalOtherCount = 0, totalPhotoCount = 0, totalTorrentCount = 0;
            int todayCount = 0, weekCount = 0, monthCount = 0, yearCount = 0;
            boolean loadTorrent = DbUtils2.isTorrentSupported();
            if (DbUtils2.getSettings(getActivity()).isFilterEnabled()) {
                int musicCount = 0, videoCount = 0;
                int subTitleCount = 0;
                int programCount = 0, compressedCount = 0, documentCount = 0, otherCount = 0, photoCount = 0, torrentCount = 0;
                int today = 0, week = 0, month = 0, year = 0;
                int inProgressCount = 0, queuedCount = 0, pendingCount = 0, notStartedCount = 0, completedCount = 0, notCompletedCount = 0, hasInfoCount = 0, stoppedCount = 0;
                int availableCount = 0, lockCount = 0;
                for (DownloadInfo ft : downloads.values()) {
                    int type = ft.ۦۛ۬();
                    boolean isSelected = false;
                    // Types 1 to 6, 8 and 9 have their own buckets. Type 8 counts as "other" when
                    // torrents are unsupported. Every other value, for example 0, 7 or 10, goes to
                    // "other" and sets isSelected.
                    if (type == 6) {
                        programCount++;
                    } else if (type == 9) {
                        subTitleCount++;
                    } else if (type == 8) {
                        if (loadTorrent) {
                            torrentCount++;
                        } else {
                            otherCount++;
                        }
                    } else if (type == 5) {
                        photoCount++;
                    } else if (type == 4) {
                        videoCount++;
                    } else if (type == 3) {
                        musicCount++;
                    } else if (type == 2) {
                        documentCount++;
                    } else if (type == 1) {
                        compressedCount++;
                    } else {
                        otherCount++;
                        isSelected = true;
                    }
                    // The four flags are independent, so one item can raise several of these
                    // counters.
                    boolean isToday = DbUtils2.isActive(ft.ۦۖۘ());
                    boolean isWeek = DbUtils2.isPaused(ft.ۦۖۘ());
                    boolean isMonth = DbUtils2.isFinished(ft.ۦۖۘ());
                    boolean isYear = DbUtils2.isFailed(ft.ۦۖۘ());

                    if (isToday) {
                        today++;
                    }
                    if (isWeek) {
                        week++;
                    }
                    if (isMonth) {
                        month++;
                    }
                    if (isYear) {
                        year++;
                    }

                    // category 0 keeps the "today" match as it is
                    if (categoryFilter == -1) {
                        // Matches when statusFilter is 0, when it equals type, or when it is -1
                        // and the item fell to the final else. For example, filter 4 matches type
                        // 4 but not type 3. Filter -1 matches type 7 but not type 8, because
                        // isSelected stays false for type 8 even when it is counted as "other".
                        isToday = !(statusFilter != 0 && statusFilter != type && (statusFilter != -1 || !isSelected));
                    } else if (categoryFilter != 0) {
                        if (categoryFilter == 1) {
                            isToday = isWeek;
                        } else if (categoryFilter == 2) {
                            isToday = isMonth;
                        } else if (categoryFilter == 3) {
                            isToday = isYear;
                        } else {
                            isToday = true;
                        }
                    }
                    // The checks overlap. Completed plus not-completed always equals
                    // inProgressCount, and notStartedCount can never exceed queuedCount.
                    if (isToday) {
                        inProgressCount++;
                        if (!ft.ۦۜۛ() && !ft.ۦۜۚ()) {
                            queuedCount++;
                        }
                        if (ft.ۦ۠ۖ()) {
                            pendingCount++;
                        }
                        if (!ft.ۦۜۛ() && !ft.ۦۜۚ() && !ft.ۦ۠ۖ()) {
                            notStartedCount++;
                        }
                        if (ft.ۦۜۛ()) {
                            completedCount++;
                        }
                        if (!ft.ۦۜۛ()) {
                            notCompletedCount++;
                        }
                        if (!ft.ۦۜۛ() && ft.ۦۘ۫() > 0) {
                            hasInfoCount++;
                        }
                        if (ft.ۦۜۚ()) {
                            stoppedCount++;
                        }
                        // ۦ۠ۛ() is only called when ۦ۠۠() is true.
                        if (ft.ۦ۠۠() && ft.ۦ۠ۛ(getApplicationContext())) {
                            availableCount++;
                        }
                        if (ft.ۦ۟ۥ()) {
                            lockCount++;
                        }
                    }
                }
                // The tallies are copied out so the drawer below shows the same numbers as this
                // pass. They are published only when fromProgress is true.
                totalMusicCount = musicCount;
                totalVideoCount = videoCount;
                totalSubTitleCount = subTitleCount;
                totalProgramCount = programCount;
                totalCompressedCount = compressedCount;
                totalDocumentCount = documentCount;
                totalOtherCount = otherCount;
                totalPhotoCount = photoCount;
                totalTorrentCount = torrentCount;
                todayCount = today;
                weekCount = week;

                monthCount = month;
                yearCount = year;

                try {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        if (tab != null) {
                            String key = pagerAdapter.getPageKey(i);
                            // Tab key "10" never gets a count appended.
                            if (!key.equals("10")) {
                                // An unmatched key gets 0. For example, key "6" with 3 completed
                                // matches becomes "Title (3)".
                                int count = key.equals("1") ? inProgressCount : key.equals("2") ? queuedCount :
                                        key.equals("3") ? pendingCount : key.equals("4") ? notStartedCount :
                                                key.equals("6") ? completedCount : key.equals("5") ? notCompletedCount :
                                                        key.equals("11") ? hasInfoCount : key.equals("7") ? stoppedCount:
                                                                key.equals("9") ? availableCount : key.equals("8") ? lockCount : 0;
                                CharSequence title = pagerAdapter.getPageTitle(i);
                                CharSequence txt = TextUtils.concat(title, " (", String.valueOf(count), ")");
                                // setText is skipped when the text is unchanged, so repeated calls
                                // leave the tab alone.
                                if (!TextUtils.isEmpty(txt) && !DbUtils2.textEquals(txt, tab.getText())) {
                                    tab.setText(txt);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            } else {
                try {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        // Resets titles without counts, removing any "(n)" added while filtering
                        // was on.
                        if (tab != null && !pagerAdapter.getPageKey(i).equals("10")) {
                            CharSequence txt = pagerAdapter.getPageTitle(i);
                            if (!TextUtils.isEmpty(txt) && !DbUtils2.textEquals(txt, tab.getText())) {
                                tab.setText(txt);
                            }
                        }
                    }
                } catch (Throwable ignore) {
                }
                // Category totals are only needed here when they are about to be published below.
                if (fromProgress) {

                    for (DownloadInfo ft : downloads.values()) {
                        int type = ft.ۦۛ۬();
                        if (type == 6) {
                            totalProgramCount++;
                        } else if (type == 9) {
                            totalSubTitleCount++;
                        } else if (type == 8) {
                            if (loadTorrent) {
                                totalTorrentCount++;
                            } else {
                                totalOtherCount++;
                            }
                        } else if (type == 5) {
                            totalPhotoCount++;
                        } else if (type == 4) {
                            totalVideoCount++;
                        } else if (type == 3) {
                            totalMusicCount++;
                        } else if (type == 2) {
                            totalDocumentCount++;
                        } else if (type == 1) {
                            totalCompressedCount++;
                        } else {
                            totalOtherCount++;
                        }

                        if (DbUtils2.isActive(ft.ۦۖۘ())) {
                            todayCount++;
                        }
                        if (DbUtils2.isPaused(ft.ۦۖۘ())) {
                            weekCount++;
                        }
                        if (DbUtils2.isFinished(ft.ۦۖۘ())) {
                            monthCount++;
                        }
                        if (DbUtils2.isFailed(ft.ۦۖۘ())) {
                            yearCount++;
                        }
                    }
                }
            }


            // "Everything" and "all time" both show totalCount, the unfiltered map size. The
            // torrent entry is updated only when torrents are supported. Otherwise type 8 items
            // are already counted in "others".
            if (fromProgress) {
                navigationAdapter.setCount("nav_all_selection", buildNavLabel(getString(R.string.everything), totalCount));
                if (DbUtils2.isTorrentSupported()) {
                    navigationAdapter.setCount("nav_torrent_selection", buildNavLabel(getString(R.string.torrents), totalTorrentCount));
                }
                navigationAdapter.setCount("nav_compressed_selection", buildNavLabel(getString(R.string.compressed), totalCompressedCount));
                navigationAdapter.setCount("nav_document_selection", buildNavLabel(getString(R.string.documents), totalDocumentCount));
                navigationAdapter.setCount("nav_music_selection", buildNavLabel(getString(R.string.music), totalMusicCount));
                navigationAdapter.setCount("nav_video_selection", buildNavLabel(getString(R.string.videos), totalVideoCount));
                navigationAdapter.setCount("nav_subtitle_selection", buildNavLabel(getString(R.string.subtitles), totalSubTitleCount));
                navigationAdapter.setCount("nav_photo_selection", buildNavLabel(getString(R.string.photos), totalPhotoCount));
                navigationAdapter.setCount("nav_program_selection", buildNavLabel(getString(R.string.programs), totalProgramCount));
                navigationAdapter.setCount("nav_other_selection", buildNavLabel(getString(R.string.others), totalOtherCount));
                navigationAdapter.setCount("nav_today_selection", buildNavLabel(getString(R.string.today), todayCount));
                navigationAdapter.setCount("nav_week_selection", buildNavLabel(getString(R.string.this_week), weekCount));
                navigationAdapter.setCount("nav_month_selection", buildNavLabel(getString(R.string.this_month), monthCount));
                navigationAdapter.setCount("nav_year_selection", buildNavLabel(getString(R.string.this_year), yearCount));
                navigationAdapter.setCount("nav_all_time_selection", buildNavLabel(getString(R.string.all_time), totalCount));

            }


        } catch (Exception e) {
        }
    }

    public final void setShowAsAction(MenuItem item, int action) {
        if (item != null) {
            try {
                item.setShowAsAction(action);
            } catch (Exception ignored) {
            }
        }
    }

    public final void updateActionItems() {
        try {
            // A width of 0 means the toolbar has not been laid out, so nothing changes. Below 600
            // pixels, up and down move to the overflow menu. This method never moves them back.
            if (toolbar.getWidth() > 0 && toolbar.getWidth() < 600) {
                setShowAsAction(findMenuItem(R.id.action_up), MenuItem.SHOW_AS_ACTION_NEVER);
                setShowAsAction(findMenuItem(R.id.action_down), MenuItem.SHOW_AS_ACTION_NEVER);
            }
        } catch (Throwable ignored) {
        }
    }
}
