package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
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
import common.AppComponent;
import common.AppDialog;
import app.download.DialogAsyncTask;
import common.DownloadUtils;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import toan.android.floatingactionmenu.FloatingActionButton;

/**
 * Main screen of the download list. It holds shared maps keyed by download and by integer id, a
 * single-thread executor that runs its tasks one at a time, and atomic flags read from several
 * threads.
 */
public class MainActivity extends MyAppCompatActivity implements NavigationController.OnDownloadActionListener, ActionMenu.OnMenuActionListener {
    public final DownloadReceiver downloadReceiver = new DownloadReceiver();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> idPairs = new ConcurrentHashMap<>();
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean isBusy = new AtomicBoolean(false);
    public final AtomicBoolean isDialogShowing = new AtomicBoolean(false);
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();
    public final AtomicBoolean isCancelled = new AtomicBoolean(false);
    public MaterialEditText linkInput;
    @Inject
    public HistoryDatabase historyDatabase;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public DrawerLayout drawerLayout;
    public NavigationController navigationController;
    @Inject
    public ProxyUtils proxyUtils;
    public String searchQuery;
    public DownloadPagerAdapter pagerAdapter;
    public Toolbar toolbar;
    public MaterialEditText locationInput;
    public ExecutorService executor;
    public TextView statusText;
    public FloatingActionButton fabMenu;
    public ETextView titleText;
    public int pendingCount = 0;
    public volatile int sortId = R.id.date_desc;
    public final AtomicBoolean isLoading = new AtomicBoolean(false);
    public boolean resumed = false;
    public volatile boolean isStopped = false;
    public boolean isBound = false;

    /**
     * One tab of the download list, bound to a category id with its own search text, sort order
     * and loading flag.
     */
    public static class DownloadListFragment extends MyFragment {
        public SwipeRefreshLayout swipeRefreshLayout;
        public String searchText;
        public DownloadListAdapter adapter;
        public TextView emptyText;
        public EButton primaryButton;
        public RecyclerView recyclerView;
        public EButton secondaryButton;
        public LinearLayout buttonBar;
        public EButton tertiaryButton;
        public EButton extraButton;
        public String categoryId;
        public int sortId = R.id.date_desc;
        public final AtomicBoolean isLoading = new AtomicBoolean(false);

        /**
         * Returns true when the item was handled and no dialog is left open. It returns false for
         * branches that open a dialog which refreshes the list itself on dismiss: refresh link,
         * update referrer, remove, properties and change settings.
         */
        public final boolean onDownloadMenuItem(final DownloadInfo d, MenuItem item) {
            if (item.getItemId() == R.id.action_copy_move_rename) {
                // When none of the three flags hold, transfer options open directly. Otherwise the
                // user first picks copy, move or, unless ۦۢۗ() is true, rename.
                if (!d.ۦ۟ۜ() && !d.ۦۢۗ() && !d.ۦۜۛ()) {
                    showTransferOptions(d);
                } else {
                    new AppDialog.Builder(getActivity())
                            .title(getString(R.string.action) + "!")
                            .autoDismissOnTouch(false)
                            .negativeText(getString(R.string.action_cancel))
                            .items((d.ۦۢۗ()) ? new String[]{getString(R.string.copy_files), getString(R.string.move_files)} : new String[]{getString(R.string.copy_files), getString(R.string.move_files), getString(R.string.rename_file)})
                            .content(DownloadUtils.formatHtml(getString(R.string.note_existing_files_will_be_overwritten)))
                            .itemsCallbackSingle(new AppDialog.ItemSelectCallback() {
                                @Override
                                public void onItemSelected(AppDialog dialog, View itemView, int position, CharSequence text) {

                                    // Copy and move send the same picker intent (type 140,
                                    // extra_data ۦۛ۟()). They differ only in request code: 133 for
                                    // copy, 134 for move.
                                    if (position == 0) {
                                        // copy
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class).putExtra("type", 140).putExtra("extra_data", d.ۦۛ۟()), 133);
                                    } else if (position == 1) {
                                        // move
                                        getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class).putExtra("type", 140).putExtra("extra_data", d.ۦۛ۟()), 134);
                                    } else if (position == 2) {
                                        // rename
                                        showTransferDialog(DownloadListFragment.this, d);
                                    }
                                    // This runs as soon as a choice is made, before the picker
                                    // returns a result, so it does not show the outcome of the
                                    // copy or move.
                                    refreshList(DownloadListFragment.this, false, true);
                                }
                            }).show();
                }
            } else if (item.getItemId() == R.id.action_force_start) {
                DownloadService.startDownload(getActivity().getApplicationContext(), d, false);
            } else if (item.getItemId() == R.id.action_add_scheduler) {
                try {
                    // The scheduler is updated first. The flag on the item changes only if that
                    // call does not throw, so a failure leaves both unchanged.
                    AppComponent.getScheduler().setScheduled(d.ۦۛ۟(), 1);
                    d.ۦۦۨ(true);

                    DownloadUtils.showToast(getActivity(), getString(R.string.success_action));
                } catch (Throwable e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_remove_scheduler) {
                try {
                    AppComponent.getScheduler().setScheduled(d.ۦۛ۟(), 0);
                    d.ۦۦۨ(false);

                    DownloadUtils.showToast(getActivity(), getString(R.string.success_action));
                } catch (Throwable e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                    // If unscheduling fails, the method returns here and skips the category reload
                    // below.
                    return true;
                }

                try {
                    // The whole list is reloaded only when this fragment's category id is "9". A
                    // null categoryId throws here, and the empty catch swallows it.
                    if (DownloadListFragment.this.categoryId.equals("9")) {
                        reloadDownloads((MainActivity) getActivity());
                    }
                } catch (Throwable ignored) {
                }
            } else if (item.getItemId() == R.id.action_seed) {
                DownloadService.restartDownload(getActivity(), d, false);
            } else if (item.getItemId() == R.id.action_force_recheck) {
                DownloadService.forceRecheck(getActivity(), d, "idm.internet.download.manager.plus:action_torrent_force_recheck");
            } else if (item.getItemId() == R.id.action_open) {
                try {
                    DownloadUtils.openFile(getActivity(), d);
                } catch (Exception e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_share) {
                try {
                    DownloadUtils.shareFile(getActivity(), d);
                } catch (Exception e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_open_folder) {
                try {
                    DownloadUtils.openFolder(getActivity(), d.ۦۗۦ());
                } catch (Exception e) {
                    DownloadUtils.showError(getActivity(), e.getMessage());
                }
            } else if (item.getItemId() == R.id.action_refresh) {
                new AppDialog.Builder(getActivity())
                        .title(getString(R.string.refresh_link) + "!")
                        .textSize(16)
                        .input(getString(R.string.new_download_link), "", false, (dialog, input) -> onRefreshInput(dialog, input)).cancelable(true)
                        .positiveText(getString(R.string.start))
                        .neutralText(getString(R.string.update))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, which) -> onRefreshPositive(dialog, which))
                        .onNeutral((dialog, which) -> onRefreshNeutral(d, dialog, which))
                        .onNegative((dialog, which) -> onRefreshNegative(d, dialog, which))
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                // Returns false; the dialog's dismiss listener refreshes the list.
                return false;
            } else if (item.getItemId() == R.id.action_update_referrer) {
                new AppDialog.Builder(getActivity())
                        .title(getString(R.string.update_referrer_page_link) + "!")
                        .autoDismiss(false)
                        .textSize(16)
                        .input(getString(R.string.hint_referrer_page_link), !d.ۦ۠ۡ() ? d.ۦۙ۠() : "", false,
                                (dialog, input) -> onReferrerInput(dialog, input)
                        ).cancelable(true)
                        .positiveText(getString(R.string.update))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, which) -> onReferrerPositive(dialog, which))
                        .onNeutral((dialog, which) -> onReferrerNegative(d, dialog, which))
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                return false;
            } else if (item.getItemId() == R.id.action_redownload) {

                new AppDialog.Builder(getActivity()).autoDismissOnTouch(false).title(getString(R.string.confirm)).
                        icon(DownloadUtils.isDarkTheme(getActivity()) ? R.drawable.ic_action_show_property_dark : R.drawable.ic_action_show_property_light, (dialog, iconView) -> onIconClicked(d, dialog, iconView)).content(getString(R.string.q_redownload_selected_files)).
                        positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onNeutral(new AppDialog.ButtonClickListener() {
                            @Override
                            public void onClick(AppDialog dialog, Sentiment which) {
                                new DialogAsyncTask(DownloadListFragment.this.getActivity()) {
                                    @Override
                                    public Void doInBackground() {

                                        try {
                                            // Redownload only runs when none of ۦۜۧ(), ۦۢۗ() or
                                            // ۦۢۖ() hold and ۦ۟ۙ() is false. Any other state makes
                                            // it a no-op, and errors are swallowed.
                                            if (!d.ۦۜۧ() && !d.ۦۢۗ() && !d.ۦۢۖ()) {
                                                if (!d.ۦ۟ۙ()) {

                                                    // Order matters here. The state is saved, any
                                                    // scheduled task is cleared, the item is reset, and
                                                    // only then is it restarted, so the restart begins
                                                    // from the reset item.
                                                    d.ۦۡۧ(true, true);
                                                    DownloadUtils.updateDownloadState(DownloadListFragment.this.getActivity().getApplicationContext(), d, true);

                                                    try {
                                                        // A failure to clear the scheduled task is ignored
                                                        // so that the reset and restart still happen.
                                                        AppComponent.getScheduler().clearTask(d.ۦۛ۟());
                                                    } catch (Throwable ignored) {

                                                    }

                                                    DownloadHelper.resetDownload(DownloadListFragment.this.getActivity().getApplicationContext(), d);

                                                    DownloadService.restartDownload(DownloadListFragment.this.getActivity().getApplicationContext(), d, true);
                                                }
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void result) {
                                        // Runs on the main thread after the background work,
                                        // whether or not it succeeded.
                                        refreshList(DownloadListFragment.this, false, true);
                                        super.onPostExecute(result);
                                    }
                                }.execute();
                            }

                        }
                ).show();


            } else if (item.getItemId() == R.id.action_remove) {

                new AppDialog.Builder(getActivity()).
                        title(getString(R.string.confirm)).
                        items(new String[]{getString(R.string.delete_file_from_storage)})
                        .itemsCallbackMulti(null, new AppDialog.MultiChoiceCallback() {
                            @Override
                            public boolean onSelection(AppDialog dialog, Integer[] which, CharSequence[] text) {
                                return false;
                            }

                        })
                        .content(getString(R.string.delete_download, getString(R.string.my_app_name)))
                        .positiveText(getString(R.string.action_delete)).negativeText(getString(R.string.action_no))
                        .onNeutral(new AppDialog.ButtonClickListener() {
                            @Override
                            public void onClick(AppDialog dialog, Sentiment which) {
                                new DialogAsyncTask(DownloadListFragment.this.getActivity()) {
                                    @Override
                                    public Void doInBackground() {
                                        try {
                                            // Items where ۦ۠ۗ() is true go through the service's
                                            // bulk delete. All others are removed step by step
                                            // below.
                                            boolean multiple = d.ۦ۠ۗ();
                                            if (multiple) {
                                                // The third argument is true only when the single
                                                // checkbox item, deleting the file from storage, is
                                                // ticked.
                                                DownloadService.deleteDownloads(DownloadListFragment.this.getActivity().getApplicationContext(), Arrays.asList(new DownloadInfo[]{d}), (dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0));
                                                // Blocks the background thread for 2 seconds, which
                                                // delays onPostExecute and the removal notice by
                                                // that long.
                                                SystemClock.sleep(2000);
                                            } else {
                                                try {
                                                    // File removal happens only when ۦ۠ۧ() is true.
                                                    // Errors in this block are swallowed so that the
                                                    // state update and repo removal below still run.
                                                    if (d.ۦ۠ۧ()) {
                                                        // Without a MainActivity host or a bound service,
                                                        // the files are deleted directly. Otherwise the
                                                        // service removes them, and any failure there falls
                                                        // back to direct deletion.
                                                        if (!(DownloadListFragment.this.getActivity() instanceof MainActivity) || MainActivity.getDownloadService((MainActivity) DownloadListFragment.this.getActivity()) == null) {
                                                            DownloadService.deleteFiles(DownloadListFragment.this.getActivity().getApplicationContext(), new ArrayList<>(Arrays.asList(new String[]{d.ۦۛ۟()})));
                                                        } else {
                                                            try {
                                                                MainActivity.getDownloadService((MainActivity) DownloadListFragment.this.getActivity()).removeDownloads(Arrays.asList(new String[]{d.ۦۛ۟()}));
                                                            } catch (Throwable ignored) {
                                                                DownloadService.deleteFiles(DownloadListFragment.this.getActivity().getApplicationContext(), new ArrayList<>(Arrays.asList(new String[]{d.ۦۛ۟()})));
                                                            }
                                                        }
                                                    }
                                                } catch (Throwable ignored) {
                                                }
                                                // The delete flag is the same checkbox test as in
                                                // the bulk path: at least one selected index.
                                                DownloadUtils.updateDownloadState(DownloadListFragment.this.getActivity().getApplicationContext(), d, (dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0));
                                                AppComponent.getScheduler().getDownloadRepo().removeAll(Arrays.asList(new String[]{d.ۦۛ۟()}));
                                                // A non-empty ۦۘۤ() is kept after removal, stored
                                                // under the item's ۦۛ۟() key.
                                                if (!TextUtils.isEmpty(d.ۦۘۤ())) {
                                                    Map<String, String> map = new HashMap<>(1);
                                                    map.put(d.ۦۛ۟(), d.ۦۘۤ());
                                                    DownloadService.setReferrers(DownloadListFragment.this.getActivity().getApplicationContext(), map);
                                                }
                                            }
                                        } catch (Throwable ignored) {

                                        }
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void result) {
                                        // After the background work, MainActivity is told about
                                        // the removal and the item is reset. Errors here are
                                        // ignored because the host may no longer be a
                                        // MainActivity.
                                        super.onPostExecute(result);
                                        try {
                                            if (DownloadListFragment.this.getActivity() instanceof MainActivity) {
                                                MainActivity.notifyDownloadRemoved((MainActivity) DownloadListFragment.this.getActivity(), d);
                                            }
                                            DownloadHelper.resetDownload(DownloadListFragment.this.getActivity(), d);
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }.execute();

                            }
                        })
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                // Returns false; the dismiss listener refreshes the list.
                return false;

            } else if (item.getItemId() == R.id.action_export_download) {
                // Export uses the same picker intent as copy and move but with request code 130.
                getActivity().startActivityForResult(new Intent(getActivity(), FolderPicker.class).putExtra("type", 140).putExtra("extra_data", d.ۦۛ۟()), 130);
            } else if (item.getItemId() == R.id.action_properties) {
                showProperties(d, true);
                return false;
            } else if (item.getItemId() == R.id.action_resume) {
                resumeDownload(d, false);
            } else if (item.getItemId() == R.id.action_redownload_additional) {
                // The item is reset before startDownloadFlow, so the new flow starts from a
                // cleared item. The cast assumes the host is MainActivity.
                DownloadHelper.resetDownload(getActivity().getApplicationContext(), d);
                ((MainActivity) getActivity()).startDownloadFlow(d, new AtomicBoolean(false), true, null, null, true);
            } else if (item.getItemId() == R.id.action_copy_url) {

                if (DownloadUtils.copyToClipboard(getActivity().getApplicationContext(), d.ۦۛۡ())) {
                    DownloadUtils.showToast(getActivity(), getString(R.string.download_link_copied));
                } else {
                    DownloadUtils.showError(getActivity(), getString(R.string.download_link_not_copied));
                }

            } else if (item.getItemId() == R.id.action_copy_url_and_file_name) {

                // Link and file name are joined by a single tab, for example a link, then "\t",
                // then "file.zip".
                if (DownloadUtils.copyToClipboard(getActivity().getApplicationContext(), d.ۦۛۡ() + "\t" + d.ۦۘۖ())) {
                    DownloadUtils.showToast(getActivity(), getString(R.string.download_link_copied));
                } else {
                    DownloadUtils.showError(getActivity(), getString(R.string.download_link_not_copied));
                }

            } else if (item.getItemId() == R.id.action_view_torrent_details) {
                // With torrent support disabled, this returns true without opening the details
                // screen.
                if (!DownloadUtils.isTorrentEnabled()) {

                    return true;
                }
                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), TorrentDetails.class)
                        .putExtra("extra_title", d.ۦۘۖ()).putExtra("extra_download_info_uuid", d.ۦۛ۟()), 121);
            } else if (item.getItemId() == R.id.action_refresh_browser) {
                // The list activity is brought to the front instead of being created again, and it
                // receives a one-element list holding ۦۖ۬(true).
                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), DownloadHelper.getDownloadListClass(getActivity(), false))
                        .putExtra("reordered", true)
                        .putExtra("extra_called_from_within_app", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("extra_download_info_list", new ArrayList<>(Collections.singletonList(d.ۦۖ۬(true)))), 120
                );
            } else if (item.getItemId() == R.id.action_change_settings) {
                View changeSettingsView = getActivity().getLayoutInflater().inflate(R.layout.change_settings_dialog, null, false);
                final CheckBox wifiCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbWifi);
                final CheckBox retryCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbRetry);
                final CheckBox proxyCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbProxy);

                final TextView downSpeedText = (TextView) changeSettingsView.findViewById(R.id.speedText);
                final SeekBar downSpeedSlider = (SeekBar) changeSettingsView.findViewById(R.id.sliderSpeed);

                final LinearLayout upLimitLL = (LinearLayout) changeSettingsView.findViewById(R.id.upLimitLL);
                final TextView upSpeedText = (TextView) changeSettingsView.findViewById(R.id.upSpeedText);
                final SeekBar upSpeedSlider = (SeekBar) changeSettingsView.findViewById(R.id.sliderUpSpeed);

                final SeekBar threadSlider = (SeekBar) changeSettingsView.findViewById(R.id.sliderThreadNum);
                // These are mutable holders, because the anonymous listeners can only capture
                // final locals. They keep the starting part count and whether the thread slider
                // was set up.
                final AtomicInteger previousThreadNum = new AtomicInteger(0);
                final AtomicBoolean manualThreadDownloading = new AtomicBoolean(false);
                final CheckBox moveFileCheckBox = (CheckBox) changeSettingsView.findViewById(R.id.cbDisableFileMove);
                final String host = DownloadUtils.getProxySettings(getActivity()).getHost();
                // The move-file box is shown only when a proxy host is configured. Its checked
                // state is the inverse of ۦ۟ۦ().
                if (!TextUtils.isEmpty(host)) {
                    moveFileCheckBox.setVisibility(View.VISIBLE);
                    moveFileCheckBox.setChecked(!d.ۦ۟ۦ());
                }

                wifiCheckBox.setChecked(d.ۦۡ۫());
                retryCheckBox.setChecked(d.ۦ۠ۚ());
                proxyCheckBox.setChecked(d.ۦ۠ۦ());
                try {
                    // The thread controls appear only when ۦ۟ۚ() is true. Any failure while
                    // setting them up is ignored, and the dialog opens without them.
                    if (d.ۦ۟ۚ()) {
                        // The starting part count is ۦۚۚ() when it is positive, otherwise ۦۚۛ().
                        previousThreadNum.set((d.ۦۚۚ() > 0) ? d.ۦۚۚ() : d.ۦۚۛ());
                        manualThreadDownloading.set(true);

                        // Slider positions are zero-based while part counts start at 1. For
                        // example, 4 parts maps to progress 3, and progress 0 means 1 part.
                        threadSlider.setProgress(previousThreadNum.get() - 1);
                        final TextView threadText = (TextView) changeSettingsView.findViewById(R.id.threadText);
                        changeSettingsView.findViewById(R.id.threadLL).setVisibility(View.VISIBLE);
                        // The label is set by hand because the listener is attached only after the
                        // progress is set, so no callback fills it.
                        threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + previousThreadNum.get() + "</b>")));

                        threadSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Shows progress + 1, keeping the label in the same 1-based count
                                // used when saving.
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
                    downSpeedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // The top position of the slider means no limit and is labelled "max"
                            // rather than as a speed.
                            if (progress == seekBar.getMax()) {
                                downSpeedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                downSpeedText.setText(Html.fromHtml(getString(R.string.download_speed_limit, "<b>" + DownloadUtils.formatSpeed(getActivity(), progress, false) + "</b>")));
                            }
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
                    upSpeedSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (progress == seekBar.getMax()) {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + getString(R.string.max) + "</b>")));
                            } else {
                                upSpeedText.setText(Html.fromHtml(getString(R.string.upload_speed_limit, "<b>" + DownloadUtils.formatSpeed(getActivity(), progress, true) + "</b>")));
                            }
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

                // The speed listeners are attached before the progress is set, so their labels
                // refresh when the stored speed moves the slider. If the value equals the slider's
                // current position, no callback fires.
                downSpeedSlider.setProgress(DownloadUtils.speedToProgress(d.ۦۗۛ(), false));
                // The upload row is shown only for items where ۦۢۗ() is true and torrent support
                // is enabled. The save step applies the same test.
                if (d.ۦۢۗ() && DownloadUtils.isTorrentEnabled()) {
                    upLimitLL.setVisibility(View.VISIBLE);
                    upSpeedSlider.setProgress(DownloadUtils.speedToProgress(d.ۦۛ۠(), true));
                } else {
                    upLimitLL.setVisibility(View.GONE);
                }
                final CheckBox retryCheckBox2 = retryCheckBox;
                final CheckBox moveFileCheckBox2 = moveFileCheckBox;
                final AtomicBoolean manualThreadDownloading2 = manualThreadDownloading;
                new AppDialog.Builder(getActivity())
                        .title(getString(R.string.change_settings) + "!")
                        .negativeText(getString(R.string.action_cancel))
                        .positiveText(getString(R.string.action_ok))
                        .customView(changeSettingsView, true)
                        .onNeutral(new AppDialog.ButtonClickListener() {
                            @Override
                            public void onClick(AppDialog dialog, Sentiment which) {
                                // Settings are written only from this button. Cancelling or
                                // dismissing leaves the item unchanged.
                                d.ۦۧۧ(wifiCheckBox.isChecked())
                                        .ۦۥۤ(proxyCheckBox.isChecked())
                                        .ۦۧۖ(retryCheckBox2.isChecked())
                                        .ۦۥۧ(moveFileCheckBox2.ۦۖۢ());
                                // The download limit is always rewritten from the slider,
                                // converted back with the same non-upload scale used to show it.
                                d.ۦۤۗ(DownloadUtils.progressToSpeed(downSpeedSlider.getProgress(), false));
                                // Converts the zero-based slider position back to a part count,
                                // for example progress 3 gives 4 parts.
                                int threadNo = threadSlider.getProgress() + 1;
                                // The part count is written only when the thread controls were set
                                // up and the user changed the value. An untouched slider leaves
                                // the stored setting alone.
                                if (manualThreadDownloading2.get() && previousThreadNum.get() != threadNo) {
                                    d.ۦۨۛ(threadNo);
                                }
                                // The upload limit is saved only under the same condition that
                                // showed its slider. Other items keep their stored value.
                                if (d.ۦۢۗ() && DownloadUtils.isTorrentEnabled()) {
                                    d.ۦۨۖ(DownloadUtils.progressToSpeed(upSpeedSlider.getProgress(), true));
                                }
                                // The item's changes persist only through this save. Setting the
                                // fields above does not store them.
                                AppComponent.getScheduler().getDownloadRepo().save(d);
                                DownloadUtils.showToast(getActivity(), getString(R.string.download_settings_changed));
                            }
                        })
                        .dismissListener(new DismissListener() {
                            @Override
                            public void onDialogDismiss(DialogInterface dialog) {
                                refreshList(DownloadListFragment.this, false, true);
                            }
                        }).show();
                return false;
            } else if (item.getItemId() == R.id.action_login) {
                // Login and register do nothing, and return true, unless ۦ۟ۡ() is true.
                if (!d.ۦ۟ۡ()) {
                    return true;
                }
                DownloadHelper.openUrl(getActivity(), "https://mega.nz/login/aff=AFFILIATE_ID");
            } else if (item.getItemId() == R.id.action_register) {
                if (!d.ۦ۟ۡ()) {
                    return true;
                }
                DownloadHelper.openUrl(getActivity(), "https://mega.nz/register/aff=AFFILIATE_ID");
            } else if (item.getItemId() == R.id.action_decrypt) {
                final DownloadInfo d3 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            // Errors are caught on the background thread and kept in errMsg, so
                            // the message is shown on the main thread after the list refreshes.
                            DownloadService.decryptDownload(DownloadListFragment.this.getActivity(), d3);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_merge) {
                final DownloadInfo d2 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            // Plain merge passes false for both flags. The phone-storage variant
                            // sets the first flag, and force merge sets the second.
                            DownloadService.mergeDownload(DownloadListFragment.this.getActivity(), d2, false, false);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_merge_phone_storage) {
                final DownloadInfo d4 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            DownloadService.mergeDownload(DownloadListFragment.this.getActivity(), d4, true, false);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_force_merge) {
                final DownloadInfo d5 = d;
                new DialogAsyncTask(getActivity()) {
                    public String errMsg;

                    @Override
                    public Void doInBackground() {
                        try {
                            DownloadService.mergeDownload(DownloadListFragment.this.getActivity(), d5, false, true);
                        } catch (Throwable e) {
                            errMsg = e.getMessage();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        refreshList(DownloadListFragment.this, false, true);
                        super.onPostExecute(result);
                        if (!DownloadUtils.isNullOrEmpty(errMsg)) {
                            DownloadUtils.showError(DownloadListFragment.this.getActivity(), errMsg);
                        }
                    }
                }.execute();
            } else if (item.getItemId() == R.id.action_update_decryption_key) {
                // Passes a one-element list, so the single-item action shares the code path used
                // for several items.
                updateDecryptionKey(Collections.singletonList(d));
            }

            return true;
        }
    }
}
