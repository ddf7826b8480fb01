package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.ETextView;
import app.download.TriState;
import app.download.Sentiment;
import common.AppDialog;
import common.DbUtils;
import app.download.StorageFile;
import app.download.BackgroundTask;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {
    public String currentText;
    public ViewPager viewPager;
    public StorageFile storageFile;
    public TextPair textPair;
    public View headerView;
    public DrawerLayout drawerLayout;
    public ExecutorService workerExecutor;
    public NavigationAdapter navigationAdapter;
    public TextView titleView;
    @Inject
    public ProxyUtils proxyUtils;
    @Inject
    public HistoryDatabase historyDatabase;
    public ViewGroup rootContainer;
    public ETextView searchView;
    public volatile int sortOrder = R.id.date_desc;
    public boolean menuCreated = false;
    public boolean refreshPending = false;
    public boolean restartPending = false;
    public final AtomicInteger activeCount = new AtomicInteger(0);
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean isCancelled = new AtomicBoolean(false);
    public volatile boolean isStopped = false;
    public boolean exitPending = false;
    public final UpdateReceiver updateReceiver = new UpdateReceiver(null);
    public final Timer refreshTimer = new Timer();
    public final AtomicBoolean isDialogShowing = new AtomicBoolean(false);
    public BackgroundTask backgroundTask = null;
    public final AtomicBoolean isLoading = new AtomicBoolean(false);
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();
    public final AtomicBoolean isUpdating = new AtomicBoolean(false);

    public static class DownloadListFragment extends MyFragment {
        public String searchText;
        public String folderPath;
        public int sortOrder = R.id.date_desc;

        public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {
            /**
             * LinkedHashMap keeps selected rows in the order they were picked, keyed by ۦۛ۟(). A
             * repeat key replaces the entry rather than adding a second one.
             */
            public final LinkedHashMap<String, DownloadInfo> selectedItems = new LinkedHashMap<>();

            public class DownloadViewHolder extends RecyclerView.ViewHolder {
                public ProgressView progressView;

                private void onOpenInBrowser(DownloadInfo downloadInfo, AppDialog dialog, Sentiment which) {
                    // The download activity receives a one-element ArrayList under
                    // "extra_download_info_list". Request code 120 lets the result be told apart
                    // from the torrent details result (121). FLAG_ACTIVITY_REORDER_TO_FRONT brings
                    // a running instance forward instead of stacking a new one.
                    getActivity().startActivityForResult(new Intent(getActivity(), ActivityHelper.getDownloadActivityClass(getActivity(), false)).putExtra("reordered", true).putExtra("extra_called_from_within_app", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("extra_download_info_list", new ArrayList<>(Collections.singletonList(downloadInfo.ۦۖ۬(true)))), 120);
                }

                private void onStartConfirmed(DownloadInfo downloadInfo, AppDialog dialog, Sentiment which) {
                    startDownload(DownloadListFragment.this, downloadInfo, false);
                }

                private void onResumeConfirmed(DownloadInfo info, AppDialog dialog, Sentiment which) {
                    DownloadService.resumeDownload(getActivity().getApplicationContext(), info);
                }

                /**
                 * The four icon handlers below all reopen the download with true. The dialog and
                 * view parameters go unused; they only match the click listener signatures.
                 */
                private void onDecryptIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);
                }

                private void onMergeIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);

                }

                private void onRetryIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);
                }

                private void onRestartIconClick(DownloadInfo downloadInfo, AppDialog dialog, View which) {
                    openDownload(DownloadListFragment.this, downloadInfo, true);
                }

                private void onRowClick(View v) {
                    int position = getAdapterPosition();
                    // getAdapterPosition() returns -1 while the holder is unbound or a layout is
                    // pending. The upper bound also rejects a stale position after the list has
                    // shrunk, so getItem() is never called out of range.
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo downloadInfo = getItem(position);
                        try {
                            // The torrent details screen opens only with no active selection and
                            // torrent support on the device. Otherwise the row falls through to
                            // the normal handling below, so during a selection a click toggles the
                            // row like any other.
                            if (downloadInfo.ۦۢۗ() && !hasSelection() && DbUtils.isTorrentSupported()) {
                                getActivity().startActivityForResult(new Intent(getActivity().getApplicationContext(), TorrentDetails.class).putExtra("extra_title", downloadInfo.ۦۘۖ()).putExtra("extra_download_info_uuid", downloadInfo.ۦۛ۟()), 121);
                            } else if (!downloadInfo.ۦ۠ۥ()) {
                                // ۦ۠ۙ() rows open straight away even during a selection, so they
                                // can never be selected by a click. onCheckboxClick follows the
                                // same rule.
                                if (downloadInfo.ۦ۠ۙ()) {
                                    openDownload(DownloadListFragment.this, downloadInfo, false);
                                } else {
                                    if (hasSelection()) {
                                        if (!isSelected(downloadInfo.ۦۛ۟())) {
                                            selectItem(position, downloadInfo.ۦۛ۟(), downloadInfo);
                                        } else {
                                            deselectItem(position, downloadInfo.ۦۛ۟());
                                        }
                                        // Selection mode is refreshed after every toggle. A click
                                        // with nothing selected clears it instead.
                                        setSelectionMode(DownloadListFragment.this, true, false);
                                    } else {
                                        setSelectionMode(DownloadListFragment.this, false, false);
                                        if (downloadInfo.ۦۜ۟()) {
                                            new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onDecryptIconClick(downloadInfo, dialog, which)).content(getString(R.string.decrypt_file) + "?").positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new RemoveDownloadClickListener(this, downloadInfo)).show();
                                        } else if (downloadInfo.ۦ۟ۧ(true, true)) {
                                            new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onMergeIconClick(downloadInfo, dialog, which)).content(getString(R.string.merge_file) + "?").positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive(new DeleteFilesClickListener(this, downloadInfo)).show();
                                        } else if (downloadInfo.ۦۜۛ()) {
                                            DbUtils.openDownloadedFile(getActivity(), downloadInfo);
                                        } else if (!downloadInfo.ۦۜۧ()) {
                                            // The restart dialog covers ۦ۠ۡ() rows and rows that
                                            // are neither ۦۛۜ() nor at the values 117 or 127.
                                            // Every other row gets the dialog that adds an
                                            // open-in-browser choice.
                                            if (downloadInfo.ۦ۠ۡ() || (!downloadInfo.ۦۛۜ() && downloadInfo.ۦۚۨ() != 117 && downloadInfo.ۦۚۨ() != 127)) {
                                                // The positive label reads "start" when ۦۘ۫() is 0
                                                // or less, otherwise "resume". A null negative text
                                                // drops the redownload button for ۦۢۖ() or ۦ۟ۙ()
                                                // rows. The row menu hides its redownload items for
                                                // the same rows, so the two stay consistent.
                                                new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onRestartIconClick(downloadInfo, dialog, which)).content(getString(R.string.q_retry_download)).positiveText((downloadInfo.ۦۘ۫() <= 0) ? getString(R.string.start) : getString(R.string.resume)).negativeText((downloadInfo.ۦۢۖ() || downloadInfo.ۦ۟ۙ()) ? null : getString(R.string.redownload)).cancelText(R.string.action_cancel).onPositive((dialog, which) -> onRetryAccepted(downloadInfo, dialog, which)).onNegative((dialog, which) -> onRetryRedownload(downloadInfo, dialog, which)).show();
                                            } else {
                                                new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick((!DbUtils.isNightMode(getActivity())) ? R.drawable.ic_action_show_property_light : R.drawable.ic_action_show_property_dark, (dialog, which) -> onRetryIconClick(downloadInfo, dialog, which)).content(getString(R.string.q_retry_download)).positiveText((downloadInfo.ۦۘ۫() <= 0) ? getString(R.string.start) : getString(R.string.resume)).negativeText((downloadInfo.ۦۢۖ() || downloadInfo.ۦ۟ۙ()) ? null : getString(R.string.redownload)).neutralText(getString(R.string.open_browser)).onPositive((dialog, which) -> onStartConfirmed(downloadInfo, dialog, which)).onNegative((dialog, which) -> onRedownloadClick(downloadInfo, dialog, which)).onNeutral((dialog, which) -> onOpenInBrowser(downloadInfo, dialog, which)).show();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (final Exception ex) {
                            DbUtils.showError(getActivity(), ex.getMessage());
                        }
                    }
                }

                /**
                 * When the selection preference is on, the checkbox toggles selection. When it is
                 * off, it toggles the row's expand state instead.
                 */
                private void onCheckboxClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo downloadInfo = getItem(position);
                        if (DbUtils.getPrefs(getActivity()).isSelectionEnabled()) {
                            if (downloadInfo.ۦ۠ۥ()) {
                                return;
                            }
                            if (downloadInfo.ۦ۠ۙ()) {
                                openDownload(DownloadListFragment.this, downloadInfo, false);
                                return;
                            }
                            if (!isSelected(downloadInfo.ۦۛ۟())) {
                                selectItem(position, downloadInfo.ۦۛ۟(), downloadInfo);
                            } else {
                                deselectItem(position, downloadInfo.ۦۛ۟());
                            }
                            setSelectionMode(DownloadListFragment.this, true, false);
                        } else {
                            // toggle the row's expand state; an unset state follows the preference
                            if (downloadInfo.ۦۗۘ() == 0) {
                                downloadInfo.ۦۥۙ(1);
                            } else if (downloadInfo.ۦۗۘ() == 1) {
                                downloadInfo.ۦۥۙ(0);
                            } else {
                                // Any value other than 0 or 1 is resolved from the preference. For
                                // example, with rows not collapsed by default an unset value
                                // becomes 1, and with them collapsed it becomes 0.
                                downloadInfo.ۦۥۙ(!DbUtils.getPrefs(getActivity()).isCollapsedByDefault() ? 1 : 0);
                            }
                            // Only this row is rebound, so the rest of the list keeps its scroll
                            // and animation state.
                            notifyItemChanged(position);
                        }
                    }
                }

                private void onMenuButtonClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo item = getItem(position);
                        // The row menu does not open while the row is part of the selection.
                        if (DownloadAdapter.getSelectedItems(DownloadAdapter.this).get(item.ۦۛ۟()) != null) {
                            return;
                        }
                        PopupMenu popup = new PopupMenu(getActivity(), v);
                        android.view.MenuInflater inflater = getActivity().getMenuInflater();
                        inflater.inflate(R.menu.menu_download_row, popup.getMenu());

                        // Torrent rows with torrent support never show the redownload, refresh or
                        // referrer actions, whatever their state.
                        if (item.ۦۢۗ() && DbUtils.isTorrentSupported()) {
                            popup.getMenu().findItem(R.id.action_view_torrent_details).setVisible(true);
                            popup.getMenu().findItem(R.id.action_force_recheck).setVisible(true);
                            if (item.ۦۜۛ()) {
                                popup.getMenu().findItem(R.id.action_copy_move_rename).setVisible(true);
                                popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                popup.getMenu().findItem(R.id.action_open).setVisible(true);
                                popup.getMenu().findItem(R.id.action_share).setVisible(!item.ۦۜۙ());
                                popup.getMenu().findItem(R.id.action_seed).setVisible(DbUtils.getPrefs(getActivity()).isSeedEnabled());
                            } else {
                                popup.getMenu().findItem(R.id.action_change_settings).setVisible(true);
                            }
                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                            popup.getMenu().findItem(R.id.action_redownload_additional).setVisible(false);

                            popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(false);
                            popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                            popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                        } else {
                            popup.getMenu().findItem(R.id.action_view_torrent_details).setVisible(false);
                            if (!item.ۦۜۛ()) {
                                if (item.ۦ۟ۡ()) {
                                    // update login action title
                                    String megaAccount = DbUtils.getPrefs(getActivity()).getMegaAccount();
                                    // An empty account retitles both the login and register items.
                                    // The value "E" retitles only login, and any other value
                                    // leaves both titles as inflated.
                                    if (TextUtils.isEmpty(megaAccount)) {
                                        setMenuItemTitle(DownloadListFragment.this, popup.getMenu().findItem(R.id.action_login), R.string.login_x_account, new CharSequence[]{"Mega"});
                                        setMenuItemTitle(DownloadListFragment.this, popup.getMenu().findItem(R.id.action_register), R.string.create_x_account, new CharSequence[]{"Mega"});
                                    } else if ("E".equals(megaAccount)) {
                                        setMenuItemTitle(DownloadListFragment.this, popup.getMenu().findItem(R.id.action_login), R.string.login_x_account, new CharSequence[]{"Mega"});
                                    }
                                }
                                if (item.ۦۜ۟()) {
                                    popup.getMenu().findItem(R.id.action_decrypt).setVisible(true);
                                    popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                    popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                                    popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                                } else {
                                    if (item.ۦ۟ۧ(true, true)) {
                                        popup.getMenu().findItem(R.id.action_merge).setVisible(true);

                                        // The phone storage merge item needs both ۦ۟ۢ() and ۦ۟۟()
                                        // to hold for this activity.
                                        if (item.ۦ۟ۢ() && item.ۦ۟۟(getActivity())) {
                                            MenuItem menuItem = popup.getMenu().findItem(R.id.action_merge_phone_storage);
                                            menuItem.setTitle(DbUtils.getFormattedString(getActivity(), R.string.merge_file_on_x, getString(R.string.phone_storage)));
                                            menuItem.setVisible(true);
                                        }
                                        popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                        popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                                        popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                                    } else {
                                        if (item.ۦ۟ۘ()) {
                                            popup.getMenu().findItem(R.id.action_force_merge).setVisible(true);
                                        }
                                        popup.getMenu().findItem(R.id.action_change_settings).setVisible(true);

                                        if (!item.ۦۜۧ() && !item.ۦ۟۬()) {
                                            popup.getMenu().findItem(R.id.action_export_download).setVisible(true);
                                        }
                                        // This is the same threshold as the dialog labels: at 0 or
                                        // less, resume becomes "start" and redownload is hidden.
                                        if (item.ۦۘ۫() <= 0) {
                                            popup.getMenu().findItem(R.id.action_resume).setTitle(getString(R.string.start));
                                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                                        }
                                        popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(!item.ۦ۠ۡ() && !item.ۦ۟ۡ());


                                    }
                                }
                                if (!item.ۦ۟ۜ() && !item.ۦۢۗ()) {
                                    MenuItem m = popup.getMenu().findItem(R.id.action_copy_move_rename);
                                    m.setTitle(R.string.rename_file);
                                    m.setVisible(true);
                                }
                            } else {
                                popup.getMenu().findItem(R.id.action_copy_move_rename).setVisible(true);
                                popup.getMenu().findItem(R.id.action_open).setVisible(true);
                                popup.getMenu().findItem(R.id.action_share).setVisible(!item.ۦۜۙ());
                                popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                                popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                                popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                            }
                        }
                        // Force start is computed after the branches above. It stays hidden for
                        // any row that is ۦۜۛ(), ۦۜۧ(), ۦۜ۟(), or mergeable, and whenever force
                        // start is blocked.
                        popup.getMenu().findItem(R.id.action_force_start).setVisible(item.ۦۡ۫() && !item.ۦۜۛ() && !item.ۦۜۧ() && !item.ۦ۟ۧ(true, true) && !item.ۦۜ۟() && !DbUtils.isForceStartBlocked(getActivity().getApplicationContext()));
                        // The add and remove scheduler items are mutually exclusive and are only
                        // touched when ۦ۠ۛ() holds. Otherwise they keep their inflated visibility.
                        if (item.ۦ۠ۛ(getActivity().getApplicationContext())) {
                            popup.getMenu().findItem(R.id.action_add_scheduler).setVisible(!item.ۦ۠۠());
                            popup.getMenu().findItem(R.id.action_remove_scheduler).setVisible(item.ۦ۠۠());
                        }
                        // This block runs after every earlier visibility change, so a ۦۜۧ() row
                        // ends with these items hidden. Moving it above the branches would let
                        // them show again.
                        if (item.ۦۜۧ()) {
                            popup.getMenu().findItem(R.id.action_force_start).setVisible(false);
                            popup.getMenu().findItem(R.id.action_resume).setVisible(false);
                            popup.getMenu().findItem(R.id.action_refresh).setVisible(false);
                            popup.getMenu().findItem(R.id.action_refresh_browser).setVisible(false);
                            popup.getMenu().findItem(R.id.action_update_referrer).setVisible(false);

                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                            popup.getMenu().findItem(R.id.action_redownload_additional).setVisible(false);
                            popup.getMenu().findItem(R.id.action_change_settings).setVisible(false);
                            popup.getMenu().findItem(R.id.action_add_scheduler).setVisible(false);
                            popup.getMenu().findItem(R.id.action_remove_scheduler).setVisible(false);
                        }
                        // These items are hidden last for ۦۢۖ() or ۦ۟ۙ() rows, overriding any
                        // branch that showed them.
                        if (item.ۦۢۖ() || item.ۦ۟ۙ()) {
                            popup.getMenu().findItem(R.id.action_redownload).setVisible(false);
                            popup.getMenu().findItem(R.id.action_redownload_additional).setVisible(false);
                        }
                        if (item.ۦۜۤ()) {
                            popup.getMenu().findItem(R.id.action_update_decryption_key).setVisible(true);
                        } else {
                            popup.getMenu().findItem(R.id.action_update_decryption_key).setVisible(false);
                        }
                        if (item.ۦ۠ۡ()) {
                            popup.getMenu().findItem(R.id.action_copy_url).setVisible(false);
                        } else {
                            popup.getMenu().findItem(R.id.action_copy_url).setVisible(true);
                        }
                        // The listener always returns true, so the popup treats every item click
                        // as handled.
                        popup.setOnMenuItemClickListener(item1 -> onPopupMenuItemClick(item, item1));
                        popup.show();
                    }
                }

                private void onStartClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1 && position < getItemCount()) {
                        DownloadInfo item = getItem(position);
                        if (!item.ۦ۠ۥ()) {
                            if (item.ۦ۠ۙ()) {
                                if (!item.ۦۢۗ() && item.ۦۙۚ() == TriState.NO) {
                                    // The warning appears only for rows that are not ۦۢۗ() and
                                    // report TriState.NO. Any other TriState value resumes without
                                    // asking.
                                    new AppDialog.Builder(getActivity()).title(getString(R.string.confirm)).setIconWithClick(DbUtils.isNightMode(getActivity()) ? R.drawable.ic_action_show_property_dark : R.drawable.ic_action_show_property_light, (id, which) -> onWarnIconClick(item, id, which)).content(getString(R.string.warn_resume_not_supported)).positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive((id, which) -> onResumeConfirmed(item, id, which)).show();
                                } else {
                                    DownloadService.resumeDownload(getActivity().getApplicationContext(), item);
                                }
                            } else {
                                // Rows that are not ۦ۠ۙ() go through startDownload with false
                                // instead of the resume path.
                                startDownload(DownloadListFragment.this, item, false);
                            }
                        }
                    }
                }

                private boolean onPopupMenuItemClick(DownloadInfo item, MenuItem menuItem) {
                    onMenuItem(DownloadListFragment.this, item, menuItem);
                    return true;
                }
            }
        }
    }
}
