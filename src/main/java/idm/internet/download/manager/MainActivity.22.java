package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.DismissListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.DialogAsyncTask;
import app.download.Sentiment;
import app.download.DownloadComparator;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, DialogCallbacks.OnMenuActionListener {

    @Inject
    public ProxyUtils proxyUtils;
    public final DownloadReceiver downloadReceiver = new DownloadReceiver();
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public NavigationAdapter navigationAdapter;
    public TextView headerText;
    public MaterialEditText inputField, filterField;
    public FloatingActionsMenu fabMenu;
    public FloatingActionButton fab;
    public MaterialProgressBar progressBar;
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfoMap = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairMap = new ConcurrentHashMap<>();
    public int currentPosition = 0, selectedPosition = -1;
    public volatile int sortOrder = R.id.date_desc;
    public final AtomicBoolean refreshRunning = new AtomicBoolean(false);
    public ExecutorService executor;
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public DownloadPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public ETextView statusText;
    public final AtomicBoolean reloadPending = new AtomicBoolean(false);
    public volatile boolean stopped = false;
    public boolean restarted = false;
    public View overlayView;
    public final AtomicBoolean menuUpdating = new AtomicBoolean(false);
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();
    public final AtomicBoolean pendingRefresh = new AtomicBoolean(false);
    public String currentText;

    public static class DownloadListFragment extends MyFragment {
        public EButton primaryButton, secondaryButton;
        public RecyclerView recyclerView;
        public final AtomicBoolean orderChanged = new AtomicBoolean(false);
        public String category;
        public TextView infoText;
        public SwipeRefreshLayout swipeRefreshLayout;
        public final DownloadComparator comparator = new DownloadComparator(R.id.date_desc);
        public MyTextView emptyText;
        public LinearLayout emptyLayout;
        public int sortOrder = R.id.date_desc;
        public EButton leftButton, rightButton;
        public DownloadAdapter adapter;
        public String downloadPath;


        /**
         * Runs a contextual-menu action on the current selection. Copy/move/rename, up and down
         * apply to any selection size. The other actions go through the multi-item branch when
         * more than one item is selected, and always for redownload. A single selection with any
         * other id goes to handleSingleItemAction.
         */
        public final void handleMenuItem(final MenuItem menuItem) {
            // Nothing selected means nothing to act on, so every action is ignored.
            if (adapter.getSelectedCount() == 0)
                return;
            if (menuItem.getItemId() == R.id.action_copy_move_rename) {
                final DownloadInfo downloadInfo = adapter.getSelectedItems().iterator().next();
                // One item that fails all three checks gets the single-file actions. Any other
                // selection gets the copy/move dialog instead, which also offers rename when
                // exactly one item is selected and it is not a torrent.
                if (adapter.getSelectedCount() == 1 && !downloadInfo.ۦ۟ۜ() && !downloadInfo.ۦۢۗ() && !downloadInfo.ۦۜۛ()) {
                    showSingleFileActions(downloadInfo);
                } else
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).cancelable(false).title(getString(R.string.action) + "!")
                            .negativeText(getString(R.string.action_cancel))
                            .items((adapter.getSelectedCount() > 1 || adapter.hasTorrentSelected()) ? new String[]{
                                    getString(R.string.copy_files), getString(R.string.move_files)
                            } : new String[]{
                                    getString(R.string.copy_files), getString(R.string.move_files), getString(R.string.rename_file)
                            })
                            .content(DbUtils2.toHtml(getString(R.string.note_existing_files_will_be_overwritten)))
                            .itemsCallback(new MaterialDialog.ItemSelectCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // Choices 0 and 1 open the same folder picker with the
                                    // selected ids and differ only in request code, 133 for copy
                                    // and 134 for move. Choice 2 exists only in the three-entry
                                    // list.
                                    if (which == 0)
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class)
                                                .putExtra("type", 140).putExtra("extra_return_object", adapterOf(DownloadListFragment.this).getSelectedIdList())
                                                , 133);
                                    else if (which == 1)
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class)
                                                .putExtra("type", 140).putExtra("extra_return_object", adapterOf(DownloadListFragment.this).getSelectedIdList())
                                                , 134);
                                    else if (which == 2)
                                        showRenameFor(DownloadListFragment.this, downloadInfo);
                                    // Runs after every choice, rename included, so the selection
                                    // is gone by the time the picker or rename result comes back.
                                    clearSelectionFor(DownloadListFragment.this, false, true);

                                }
                            }).show();
            } else if (menuItem.getItemId() == R.id.action_up) {
                try {
                    final MainActivity activity = (MainActivity) getActivity();
                    // Each selected item swaps with the one above it, unless that one is selected too
                    for (Map.Entry<Integer, String> entry : adapter.getSelectedPositions(false).entrySet()) {
                        // Position 0 cannot move up. The neighbour check uses isSelected on its
                        // ۦۛ۟() value, not on its position. A selected block moves as one only if
                        // rows are visited top-down. Example: rows 2 and 3 selected, row 1 not.
                        // Row 2 swaps to 1, then row 3 sees the unselected row now at 2 and swaps
                        // as well, giving 1 and 2.
                        if (entry.getKey() > 0 && entry.getKey() < adapter.getItemCount()
                                && !adapter.isSelected(DownloadAdapter.itemsOf(adapter).get(entry.getKey() - 1).ۦۛ۟())) {
                            // Both flags are set only when a swap really happens. saveOrder below
                            // runs either way.
                            orderChanged.set(true);
                            getReorderFlag(activity).set(true);
                            DownloadInfo temp = DownloadAdapter.itemsOf(adapter).get(entry.getKey() - 1);
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey() - 1,
                                    DownloadAdapter.itemsOf(adapter).get(entry.getKey()));
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey(), temp);
                        }
                    }
                    // Saves before notifying the adapter, so the stored order matches what is then
                    // drawn. A throw at any point skips both steps.
                    saveOrder(activity, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (menuItem.getItemId() == R.id.action_down) {
                try {
                    final MainActivity activity = (MainActivity) getActivity();
                    // Each selected item swaps with the one below it, unless that one is selected too
                    for (Map.Entry<Integer, String> entry : adapter.getSelectedPositions(true).entrySet()) {
                        // The last row cannot move down. The mirror of the up case applies: the
                        // argument to getSelectedPositions is true here, and a selected block
                        // stays together only if rows are visited bottom-up.
                        if (entry.getKey() >= 0 && entry.getKey() < adapter.getItemCount() - 1
                                && !adapter.isSelected(DownloadAdapter.itemsOf(adapter).get(entry.getKey() + 1).ۦۛ۟())) {
                            orderChanged.set(true);
                            getReorderFlag(activity).set(true);
                            DownloadInfo temp = DownloadAdapter.itemsOf(adapter).get(entry.getKey() + 1);
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey() + 1,
                                    DownloadAdapter.itemsOf(adapter).get(entry.getKey()));
                            DownloadAdapter.itemsOf(adapter).set(entry.getKey(), temp);
                        }
                    }
                    saveOrder(activity, true);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            } else if (adapter.getSelectedCount() > 1 || menuItem.getItemId() == R.id.action_redownload) {
                if (menuItem.getItemId() == R.id.action_share) {
                    try {
                        // Only the shareable subset is sent. If none qualify, nothing is shared,
                        // but the selection is still cleared.
                        Collection<DownloadInfo> collection = adapter.getShareableItems();
                        if (collection.size() > 0)
                            DbUtils2.shareDownloads(getActivity().getApplicationContext(), collection);
                    } catch (Exception e) {
                        DbUtils2.showErrorToast(getActivity(), e.getMessage());
                    }
                    clearSelection(false, true);
                } else if (menuItem.getItemId() == R.id.action_copy_url) {
                    // Entries where ۦ۠ۡ() is true or ۦۛۡ() is empty are skipped. The rest are
                    // joined one per line, e.g. "a" and "b" become "a\nb".
                    StringBuilder url = new StringBuilder();
                    for (DownloadInfo entry : adapter.getSelectedItems()) {
                        if (!entry.ۦ۠ۡ() && !DbUtils2.isEmptyText(entry.ۦۛۡ())) {
                            if (url.length() > 0)
                                url.append("\n");
                            url.append(entry.ۦۛۡ());
                        }
                    }
                    if (!DbUtils2.copyToClipboard(getActivity().getApplicationContext(), url.toString().trim()))
                        DbUtils2.showErrorToast(getActivity(), getString(R.string.download_link_not_copied));
                    else
                        DbUtils2.showSuccessToast(getActivity(), getString(R.string.download_link_copied));
                    clearSelection(false, true);
                } else if (menuItem.getItemId() == R.id.action_copy_url_and_file_name) {
                    StringBuilder url = new StringBuilder();
                    for (DownloadInfo entry : adapter.getSelectedItems()) {
                        if (!entry.ۦ۠ۡ() && !DbUtils2.isEmptyText(entry.ۦۛۡ())) {
                            if (url.length() > 0)
                                url.append("\n");
                            // Each line is the ۦۛۡ() value, a tab, then ۦۘۖ(). The final trim
                            // drops trailing whitespace, so an empty last name leaves no trailing
                            // tab.
                            url.append(entry.ۦۛۡ()).append("\t")
                                    .append(entry.ۦۘۖ());
                        }
                    }
                    if (!DbUtils2.copyToClipboard(getActivity().getApplicationContext(), url.toString().trim()))
                        DbUtils2.showErrorToast(getActivity(), getString(R.string.download_link_not_copied));
                    else
                        DbUtils2.showSuccessToast(getActivity(), getString(R.string.download_link_copied));
                    clearSelection(false, true);
                } else if (menuItem.getItemId() == R.id.action_change_settings) {
                    // Builds one dialog whose values are applied to every qualifying selected
                    // item. The controls start from the global settings, not from any item's own
                    // values.
                    final View view = getActivity().getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);
                    final CheckBox wifiBox = (CheckBox) view.findViewById(R.id.cbWifi), retryBox = (CheckBox) view.findViewById(R.id.cbRetry),
                            proxyCheck = (CheckBox) view.findViewById(R.id.cbProxy);
                    final TextView speedText = (TextView) view.findViewById(R.id.speedText);
                    final SeekBar downSpeedBar = (SeekBar) view.findViewById(R.id.sliderSpeed);
                    LinearLayout upLimitLayout = (LinearLayout) view.findViewById(R.id.upLimitLL);
                    final TextView upSpeedText = (TextView) view.findViewById(R.id.upSpeedText);
                    SeekBar upSpeedBar = (SeekBar) view.findViewById(R.id.sliderUpSpeed);
                    SeekBar threadBar = (SeekBar) view.findViewById(R.id.sliderThreadNum);
                    CheckBox moveCheck = (CheckBox) view.findViewById(R.id.cbDisableFileMove);
                    // The checkbox appears only when a move folder is configured. It means
                    // "disable", so it is checked when file moving is off.
                    if (!TextUtils.isEmpty(DbUtils2.getSettings(getActivity()).getMoveFolder())) {
                        moveCheck.setVisibility(View.VISIBLE);
                        moveCheck.setChecked(!DbUtils2.getSettings(getActivity()).isFileMoveEnabled(false));
                    }
                    // dismissFlag is the same object as savedFlag. Once OK sets it, the dismiss
                    // handler leaves the selection alone, because the background task clears it
                    // when it finishes. Cancel or back leaves it false, and the dismiss handler
                    // clears the selection itself.
                    final AtomicBoolean savedFlag = new AtomicBoolean(false), dismissFlag = savedFlag, threadChangeable = new AtomicBoolean(false);
                    final CheckBox disableMoveBox = moveCheck, proxyBox = proxyCheck;
                    final AtomicInteger threadCount = new AtomicInteger(0);
                    wifiBox.setChecked(DbUtils2.getSettings(getActivity()).isWifiOnly());
                    retryBox.setChecked(DbUtils2.getSettings(getActivity()).isAutoRetry());
                    proxyCheck.setChecked(DbUtils2.getSettings(getActivity()).isProxyEnabled());
                    try {
                        if (adapter.canChangeThreadCount()) {
                            // The bar is zero-based while part counts start at 1. For example, 4
                            // parts is progress 3. The starting count is kept so the OK handler
                            // can tell whether the user changed it.
                            threadCount.set(adapter.getThreadCount(getActivity()));
                            threadChangeable.set(true);
                            threadBar.setProgress(threadCount.get() - 1);
                            final TextView threadText = (TextView) view.findViewById(R.id.threadText);
                            view.findViewById(R.id.threadLL).setVisibility(View.VISIBLE);
                            // The listener is attached after setProgress, so the initial label is
                            // written here instead of by the callback.
                            threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + threadCount.get() + "</b>")));
                            threadBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Same +1 offset as above: progress 0 shows one part.
                                    threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + (progress + 1) + "</b>")));
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                }
                            });
                        }
                    } catch (Throwable ignored) {

                    }
                    try {
                        // The speed listeners are attached before the setProgress calls below so
                        // that those calls can fill in the labels.
                        downSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // The far end of the bar is shown as the "max" text. Every other
                                // position is formatted through formatSpeedLimit.
                                speedText.setText(Html.fromHtml(progress == seekBar.getMax() ? getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")
                                        : getString(R.string.download_speed_limit, "<b>" + DbUtils2.formatSpeedLimit(getActivity(), progress, false) + "</b>")));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                    } catch (Throwable ignored) {
                    }
                    try {
                        upSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                upSpeedText.setText(Html.fromHtml(progress == seekBar.getMax() ? getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")
                                        : getString(R.string.upload_speed_limit, "<b>" + DbUtils2.formatSpeedLimit(getActivity(), progress, true) + "</b>")));
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });
                    } catch (Throwable ignored) {
                    }
                    // Stored limits are converted to bar positions here, and back again with
                    // progressToSpeedLimit on OK. The download and upload scales are chosen by the
                    // boolean.
                    downSpeedBar.setProgress(DbUtils2.speedLimitToProgress(DbUtils2.getSettings(getActivity()).getDownloadSpeedLimit(), false));
                    // The upload row only applies to torrents and only where upload limits are
                    // supported. Otherwise it is hidden, and its bar keeps whatever position it
                    // had.
                    if (adapter.hasTorrentSelected() && DbUtils2.isUploadLimitSupported()) {
                        upLimitLayout.setVisibility(View.VISIBLE);
                        upSpeedBar.setProgress(DbUtils2.speedLimitToProgress(DbUtils2.getSettings(getActivity()).getUploadSpeedLimit(), true));
                    } else
                        upLimitLayout.setVisibility(View.GONE);
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).title(getString(R.string.change_settings) + "!")
                            .negativeText(getString(R.string.action_cancel))
                            .positiveText(getString(R.string.action_ok)).customView(view, true).onPositive(
                            new MaterialDialog.ButtonClickListener() {
                                @Override
                                public void onClick(MaterialDialog dialog, Sentiment which) {
                                    // Marks the dialog as saved before it dismisses, which stops
                                    // the dismiss handler from clearing the selection as well.
                                    savedFlag.set(true);
                                    final boolean enableSwitch = wifiBox.isChecked(),
                                            enableRetrySwitch = retryBox.isChecked(),
                                            enableProxySwitch = proxyBox.isChecked(),
                                            disablePathMove = disableMoveBox.ۦۖۢ();
                                    // Controls are read on the UI thread here, so the background
                                    // task only uses these captured values.
                                    final int threadNum = threadBar.getProgress() + 1, downLimit = DbUtils2.progressToSpeedLimit(downSpeedBar.getProgress(), false),
                                    upLimit = DbUtils2.progressToSpeedLimit(upSpeedBar.getProgress(), true);
                                    new DialogAsyncTask(getActivity()) {

                                        @Override
                                        public Void doInBackground() {
                                            try {
                                                // A throw from any item ends the loop and leaves the
                                                // remaining items unchanged. The success toast is
                                                // shown regardless.
                                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                                    if (!downloadInfo.ۦۜۧ() && !downloadInfo.ۦ۟ۧ(true, true)
                                                            && !downloadInfo.ۦۜ۟()) {
                                                        downloadInfo.ۦۧۧ(enableSwitch).ۦۥۤ(enableProxySwitch)
                                                                .ۦۧۖ(enableRetrySwitch).ۦۥۧ(disablePathMove);
                                                        downloadInfo.ۦۤۗ(downLimit);
                                                        // The part count is written only when the control
                                                        // was shown and its value differs from the starting
                                                        // one. Otherwise each item keeps its own count.
                                                        if (threadChangeable.get() && threadCount.get() != threadNum)
                                                            downloadInfo.ۦۨۛ(threadNum);
                                                        // The upload limit goes only to items where ۦۢۗ() is
                                                        // true, even when other kinds are selected alongside
                                                        // them.
                                                        if (downloadInfo.ۦۢۗ() && DbUtils2.isUploadLimitSupported())
                                                            downloadInfo.ۦۨۖ(upLimit);
                                                        // Each item is persisted on its own, right after it
                                                        // is modified.
                                                        DownloadTaskManager.getInstance().getDatabase().update(downloadInfo);
                                                    }
                                                }
                                            } catch (Throwable ignored) {

                                            }
                                            return null;
                                        }

                                        @Override
                                        public void onPostExecute(Void aVoid) {
                                            clearSelectionFor(DownloadListFragment.this, false, true);
                                            super.onPostExecute(aVoid);
                                            DbUtils2.showSuccessToast(getActivity(), getString(R.string.download_settings_changed));
                                        }
                                    }.execute();
                                }
                            }

                    ).dismissListener(new DismissListener() {
                                @Override
                                public void onDialogDismiss(DialogInterface dialogInterface) {
                                    // Reached on cancel, back, or outside tap, but not after OK
                                    // (see savedFlag).
                                    if (!dismissFlag.get())
                                        clearSelectionFor(DownloadListFragment.this, false, true);
                                }
                            }).show();
                } else if (menuItem.getItemId() == R.id.action_resume) {
                    // The prompt appears only when some selected item is Wi-Fi-only and Wi-Fi is
                    // not connected. Yes passes true, No passes false, and the neutral Cancel
                    // resumes nothing.
                    if (adapter.hasWifiOnlySelected() && !DbUtils2.isWifiConnected(getActivity().getApplicationContext())) {
                        new MaterialDialog.MaterialDialogBuilder(getActivity())
                                .title(getString(R.string.wifi_not_connected) + "!").content(getString(R.string.wifi_only_warning)).neutralText(getString(R.string.action_cancel))
                                .positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no))
                                .onNegative(
                                        new MaterialDialog.ButtonClickListener() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, Sentiment which) {
                                                resumeSelectedFor(DownloadListFragment.this, false);
                                            }
                                        }
                                ).onPositive(
                                new MaterialDialog.ButtonClickListener() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, Sentiment which) {
                                        resumeSelectedFor(DownloadListFragment.this, true);
                                    }
                                }
                        ).show();
                    } else
                        resumeSelected(false);
                } else if (menuItem.getItemId() == R.id.action_redownload) {
                    // Not cancelable, so the dialog closes only through Yes or No.
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).cancelable(false).title(getString(R.string.confirm)).content(getString(R.string.q_redownload_selected_files))
                            .positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MaterialDialog dialog, Sentiment which) {
                            new DialogAsyncTask(getActivity()) {
                                @Override
                                public Void doInBackground() {
                                    try {
                                        final List<DownloadInfo> downloadInfoList = new ArrayList<>();
                                        for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                            if (!downloadInfo.ۦۜۧ() &&
                                                    !downloadInfo.ۦۢۗ() && !downloadInfo.ۦۢۖ() && !downloadInfo.ۦ۟ۙ()) {
                                                // For each item, state is reset, files are deleted,
                                                // the task is removed and the notification is
                                                // cancelled, all before the restart below. Removing
                                                // the task may throw without stopping the rest.
                                                downloadInfo.ۦۡۧ(true, true);
                                                DbUtils2.deleteFiles(getActivity().getApplicationContext(), downloadInfo, true);
                                                try {
                                                    DownloadTaskManager.getInstance().removeTask(downloadInfo.ۦۛ۟());
                                                } catch (Throwable ignored) {}
                                                DownloadHelper.cancelNotification(getActivity().getApplicationContext(), downloadInfo);
                                                downloadInfoList.add(downloadInfo);
                                            }
                                        }
                                        if (downloadInfoList.size() > 0){
                                            // All qualifying items are restarted in one call with
                                            // true. Seeding uses the same call with false.
                                            DownloadService.startDownloads(getActivity().getApplicationContext(),downloadInfoList,true,queueOf(DownloadListFragment.this));
                                            downloadInfoList.clear();
                                        }
                                    } catch (Throwable ignored) {

                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    clearSelectionFor(DownloadListFragment.this, false, true);
                                    super.onPostExecute(aVoid);
                                }
                            }.execute();
                        }
                    }).show();
                } else if (menuItem.getItemId() == R.id.action_remove) {
                    new MaterialDialog.MaterialDialogBuilder(getActivity()).title(getString(R.string.confirm))
                            .items(new String[]{getString(R.string.delete_file_from_storage)}).itemsCallbackMultiChoice(null, new MaterialDialog.ListChoiceListener() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                            // Only reports the choice. The delete-from-storage option is read
                            // later from getSelectedIndices on the dialog.
                            return false;
                        }
                    }).content(DbUtils2.formatString(getActivity(), R.string.delete_selected_x_download, String.valueOf(adapter.getSelectedCount()), getString(R.string.my_app_name)))
                            .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no)).onPositive(new MaterialDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MaterialDialog dialog, Sentiment which) {
                            new DialogAsyncTask(getActivity()) {
                                @Override
                                public Void doInBackground() {
                                    try {
                                        // Items where ۦ۠ۗ() is true go to deleteActiveDownloads
                                        // and skip the rest of the loop. They are not added to
                                        // downloadIds, so deleteAll below does not touch them.
                                        HashMap<String, String> mapBrowserDownloads = new HashMap<>();
                                        final List<DownloadInfo> downloadInfoList = new ArrayList<>();final List<String> downloadIds = new ArrayList<>();
                                        final ArrayList<String> torrentIds = new ArrayList<>();
                                        for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                            if ( downloadInfo.ۦ۠ۗ()) {
                                                downloadInfoList.add(downloadInfo);
                                                continue;
                                            }
                                            // Torrent ids go into both lists: they are removed as
                                            // torrents and also deleted from the database.
                                            if (downloadInfo.ۦ۠ۧ())
                                                torrentIds.add(downloadInfo.ۦۛ۟());
                                            downloadIds.add(downloadInfo.ۦۛ۟());
                                            // Only items with a non-empty ۦۘۤ() are added, keyed
                                            // by ۦۛ۟().
                                            if (!TextUtils.isEmpty(downloadInfo.ۦۘۤ())) {
                                                mapBrowserDownloads.put(downloadInfo.ۦۛ۟(), downloadInfo.ۦۘۤ());
                                            }
                                            // File deletion is controlled by whether the single
                                            // checkbox entry was ticked.
                                            DbUtils2.deleteFiles(getActivity().getApplicationContext(), downloadInfo,
                                                    dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
                                        }
                                        try {
                                            if (torrentIds.size()>0){
                                                // The activity's torrent handler is preferred. The
                                                // service is used when the handler is missing or
                                                // when it throws.
                                                if (getActivity() instanceof MainActivity && getTorrentHandler((MainActivity) getActivity())!=null) {
                                                    try {
                                                        getTorrentHandler((MainActivity) getActivity()).removeTorrents(torrentIds);
                                                    } catch (Throwable e) {
                                                        DownloadService.removeTorrents(getActivity().getApplicationContext(),torrentIds);
                                                    }
                                                }
                                                else
                                                    DownloadService.removeTorrents(getActivity().getApplicationContext(),torrentIds);
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        if (downloadInfoList.size() > 0){
                                            DownloadService.deleteActiveDownloads(getActivity().getApplicationContext(),downloadInfoList,dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0);
                                        }
                                        if (mapBrowserDownloads.size() > 0)
                                            DownloadService.deleteBrowserDownloads(getActivity().getApplicationContext(),mapBrowserDownloads);
                                        // Runs after the service hand-offs, for the ids collected
                                        // above only.
                                        DownloadTaskManager.getInstance().getDatabase().deleteAll(downloadIds);
                                        // Waits 2 seconds only when active downloads were handed
                                        // to the service, before the notification cleanup below.
                                        if (downloadInfoList.size() > 0)
                                            SystemClock.sleep(2000);
                                    } catch (Throwable ignored) {

                                    }
                                    // Outside the try, so notifications are cancelled for every
                                    // selected item even when an earlier step threw.
                                    for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems())
                                        DownloadHelper.cancelNotification(getActivity(), downloadInfo);
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    try {
                                        if (getActivity() instanceof MainActivity) {
                                            // Must run before clearSelectionFor, because it reads
                                            // the current selection.
                                            onDownloadsDeleted((MainActivity) getActivity(),
                                                    adapterOf(DownloadListFragment.this).getSelectedItems());
                                        }
                                    } catch (Exception ignored) {

                                    }
                                    clearSelectionFor(DownloadListFragment.this, false, true);
                                    super.onPostExecute(aVoid);
                                }
                            }.execute();
                        }
                    }).show();
                } else if (menuItem.getItemId() == R.id.action_seed) {
                    new DialogAsyncTask(getActivity()) {

                        @Override
                        public Void doInBackground() {
                            try {
                                final List<DownloadInfo> downloadInfoList = new ArrayList<>();
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Only items where both ۦۢۗ() and ۦۜۛ() are true are started.
                                    // The rest of the selection is ignored.
                                    if (downloadInfo.ۦۢۗ() &&
                                            downloadInfo.ۦۜۛ())
                                        downloadInfoList.add(downloadInfo);
                                }
                                if (downloadInfoList.size() > 0){
                                    DownloadService.startDownloads(getActivity().getApplicationContext(),downloadInfoList,false,queueOf(DownloadListFragment.this));
                                    downloadInfoList.clear();
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_force_recheck) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Each qualifying item gets its own action intent. The 100 ms
                                    // pause between sends applies only when more than one item is
                                    // selected.
                                    if (downloadInfo.ۦۢۗ() && !downloadInfo.ۦ۠۫()){
                                        DownloadService.sendTorrentAction(getActivity(),downloadInfo,"idm.internet.download.manager.plus:action_torrent_force_recheck");
                                        if (adapterOf(DownloadListFragment.this).getSelectedCount() > 1)
                                            SystemClock.sleep(100);
                                    }
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_force_start) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                final List<DownloadInfo> downloadInfoList = new ArrayList<>();
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Force start and add-to-scheduler use the same ۦ۠ۛ() filter,
                                    // which needs an application context.
                                    if (downloadInfo.ۦ۠ۛ(getActivity().getApplicationContext()))
                                        downloadInfoList.add(downloadInfo);
                                }
                                if (downloadInfoList.size() > 0){
                                    DownloadService.forceStartDownloads(getActivity().getApplicationContext(),downloadInfoList,false,queueOf(DownloadListFragment.this));
                                    downloadInfoList.clear();
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_add_scheduler) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    if (downloadInfo.ۦ۠ۛ(getActivity().getApplicationContext())) {
                                        // The task manager gets 1 and the item's own flag is set
                                        // too, so both agree.
                                        DownloadTaskManager.getInstance().setScheduled(downloadInfo.ۦۛ۟(),1);
                                        downloadInfo.ۦۦۨ(true);
                                    }
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            try {
                                // The scheduler view is refreshed only when this fragment's
                                // category is "9". Any failure there still lets the selection be
                                // cleared.
                                if (categoryOf(DownloadListFragment.this).equals("9"))
                                    refreshScheduler((MainActivity) getActivity());
                            } catch (Throwable ignored) {

                            }
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_remove_scheduler) {
                    new DialogAsyncTask(getActivity()) {
                        @Override
                        public Void doInBackground() {
                            try {
                                for (DownloadInfo downloadInfo : adapterOf(DownloadListFragment.this).getSelectedItems()) {
                                    // Removing from the scheduler applies to every selected item,
                                    // with no filter, setting 0 in the task manager and false on
                                    // the item.
                                    DownloadTaskManager.getInstance().setScheduled(downloadInfo.ۦۛ۟(),0);
                                    downloadInfo.ۦۦۨ(false);
                                }
                            } catch (Throwable ignored) {

                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            try {
                                if (categoryOf(DownloadListFragment.this).equals("9"))
                                    refreshScheduler((MainActivity) getActivity());
                            } catch (Throwable ignored) {

                            }
                            clearSelectionFor(DownloadListFragment.this, false, true);
                            super.onPostExecute(aVoid);
                        }
                    }.execute();
                } else if (menuItem.getItemId() == R.id.action_refresh_browser) {
                    try {
                        ArrayList<DownloadInfo> items = adapter.getSelectedList();
                        // The selected list is passed to the browser activity as an extra, with
                        // result code 120.
                        getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), DownloadHelper.getBrowserActivityClass(getActivity(), false)).putExtra("reordered", true)
                                .putExtra("extra_called_from_within_app", true).addFlags(131072)
                                .putExtra("extra_download_info_list",
                                        items), 120);
                    } catch (Throwable e) {
                        DbUtils2.showErrorToast(getActivity(), e.getMessage());
                    } finally {
                        // In finally, so the selection is cleared even when the launch throws.
                        clearSelection(false, true);
                    }
                } else if (menuItem.getItemId() == R.id.action_update_decryption_key) {
                    // Unlike the other actions, this branch does not clear the selection here.
                    updateDecryptionKey(adapter.getSelectedItems());
                }
            } else {
                try {
                    // The selection is cleared only when the single-item handler reports that it
                    // handled the action. A false result or a throw keeps it.
                    if (handleSingleItemAction(adapter.getSelectedItems().iterator().next(), menuItem)) {
                        clearSelection(false, true);
                    }
                } catch (Exception e) {
                }
            }
        }

    }

}
