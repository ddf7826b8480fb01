package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.DbUtils2;
import app.download.TaskHost;

import idm.clone.internet.download.manager.pro.R;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends MyAppCompatActivity
        implements NavigationAdapter.NavigationListener, MegaFolderDialog.OnMenuActionListener {
    public MaterialEditText searchField;
    public Toolbar toolbar;
    public ViewPager viewPager;
    public DrawerLayout drawerLayout;
    public ViewGroup bottomBar;

    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public int pendingCount = 0;
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public boolean multiSelect = false;

    public static class TextPair {
        public CharSequence first;
        public CharSequence second;

        public TextPair(CharSequence first) {
            this.first = first;
        }

        public TextPair(CharSequence first, CharSequence second) {
            this.first = first;
            this.second = second;
        }

        public CharSequence getFirst() {
            return first;
        }

        public CharSequence getSecond() {
            return second;
        }
    }

    public static class DownloadListFragment extends MyFragment {

        public DownloadAdapter adapter;
        public EButton primaryButton;
        public LinearLayout bottomPanel;
        public EButton secondaryButton;
        public String filterText;

        // Switches the toolbar and menu between selection mode and normal mode.
        public final void updateMenu(boolean selectionMode, boolean notifyDataChange, boolean countAll, boolean canResume,
                                     long fileSize, boolean canShare, boolean canRefreshBrowser, boolean canCopyUrl,
                                     boolean canRedownload, boolean hasTorrent, boolean allFinished, boolean showSelectAll,
                                     boolean needsDecryptionKey) {
            try {
                MainActivity activity = (MainActivity) getActivity();
                // Selection mode needs at least one selected item. If selectionMode is true but
                // nothing is selected, the normal-mode branch runs and clears the map.
                if (selectionMode && adapter.getSelectedCount() > 0) {
                    if (countAll) {
                        allFinished = true;
                        fileSize = 0L;
                        // Iterates the same map that the normal-mode branch clears. Each entry can
                        // only turn a flag on, except allFinished, which any entry can turn off.
                        for (DownloadInfo info : DownloadAdapter.getDownloadInfos(adapter).values()) {
                            if (!info.ۦۜۛ() && !info.ۦۜۧ() && !info.ۦ۟ۧ(true, true) && !info.ۦۜ۟()) {
                                canResume = true;
                            }
                            // The first positive size wins, and entries with neither size positive
                            // add nothing. For example, one entry with ۦۘۛ()=500 and another with
                            // ۦۘۛ()=0 and ۦۘ۫()=200 give a fileSize of 700.
                            if (info.ۦۘۛ() > 0L) {
                                fileSize += info.ۦۘۛ();
                            } else if (info.ۦۘ۫() > 0L) {
                                fileSize += info.ۦۘ۫();
                            }

                            if (info.ۦۜۛ() && !info.ۦۜۙ()) {
                                canShare = true;
                            }

                            if (!info.ۦۢۗ()
                                    && !info.ۦۜۛ()
                                    && !info.ۦ۟ۧ(true, true)
                                    && !info.ۦۜۧ()
                                    && !info.ۦ۠ۡ()
                                    && !info.ۦۜ۟()
                                    && !info.ۦ۟ۡ()) {
                                canRefreshBrowser = true;
                            }

                            if (!info.ۦ۠ۡ())
                                canCopyUrl = true;

                            if (!info.ۦۢۗ()
                                    && !info.ۦۜۧ()
                                    && !info.ۦۢۖ()
                                    && !info.ۦ۟ۙ()) {
                                canRedownload = true;
                            }

                            if (info.ۦۢۗ()) {
                                hasTorrent = true;
                            }

                            // allFinished stays true only if ۦۜۛ() holds for every entry. An empty
                            // map leaves it true.
                            if (!info.ۦۜۛ()) {
                                allFinished = false;
                            }

                            if (info.ۦۜۤ()) {
                                needsDecryptionKey = true;
                            }
                        }
                        // showSelectAll is recomputed only together with the other totals.
                        // Otherwise the caller's value is used.
                        showSelectAll = adapter.isAllSelected();
                    }

                    MainActivity.getDrawerToggle(activity).setDrawerIndicatorEnabled(false);
                    activity.getSupportActionBar().ۦۗ۬(true);
                    MainActivity.getToolbar(activity).setNavigationIcon(R.drawable.ic_action_back_arrow);
                    // Title reads selected/total, for example "3/10", with the formatted fileSize
                    // as the second line.
                    MainActivity.setToolbarTitle(activity, new TextPair(DbUtils2.styleText(adapter.getSelectedCount() + "/" + adapter.getItemCount(),
                            14), DbUtils2.styleText(DbUtils2.formatSize(false, fileSize), 11)));
                    MainActivity.setPagerVisible(activity, false, notifyDataChange);
                    MainActivity.getBottomBar(activity).setVisibility(View.GONE);
                    MainActivity.setSearchVisible(activity, true);

                    // Every item whose visibility depends on the selection is hidden or set here
                    // first. The branches below then only reveal items or re-hide them. This block
                    // must stay ahead of them, or items left visible by an earlier call would
                    // persist.
                    MainActivity.findMenuItem(activity, R.id.action_force_recheck).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_seed).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_decrypt).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_login).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_register).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_merge).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_merge_phone_storage).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_force_merge).setVisible(false);
                    // Force start needs a resumable entry and storage that DbUtils2 does not
                    // report as low.
                    MainActivity.findMenuItem(activity, R.id.action_force_start).setVisible(canResume && !DbUtils2.isStorageLow(getActivity()));
                    MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_select_all_2).setVisible(showSelectAll);
                    MainActivity.findMenuItem(activity, R.id.action_resume).setVisible(canResume);
                    MainActivity.findMenuItem(activity, R.id.action_export_download).setVisible(false);
                    MainActivity.findMenuItem(activity, R.id.action_copy_move_rename).setVisible(false);
                    // More than one selection uses only the aggregated flags. Per-item actions
                    // such as open, properties and torrent details stay hidden.
                    if (adapter.getSelectedCount() > 1) {
                        MainActivity.findMenuItem(activity, R.id.action_view_torrent_details).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_open).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_share).setVisible(canShare);
                        MainActivity.findMenuItem(activity, R.id.action_open_folder).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(canRefreshBrowser);
                        MainActivity.findMenuItem(activity, R.id.action_copy_url).setVisible(canCopyUrl);
                        MainActivity.findMenuItem(activity, R.id.action_copy_url_and_file_name).setVisible(canCopyUrl);
                        MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(needsDecryptionKey);
                        MainActivity.findMenuItem(activity, R.id.action_properties).setVisible(false);
                        MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(canRedownload);
                        // Scheduler items are always offered for multiple selections, even though
                        // they were hidden above.
                        MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(true);
                        MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(true);

                        // Force recheck needs at least one ۦۢۗ() entry and torrent support
                        // enabled. Seeding additionally needs the setting to be on.
                        if (hasTorrent
                                && DbUtils2.isTorrentEnabled()) {
                            MainActivity.findMenuItem(activity, R.id.action_force_recheck).setVisible(true);
                            if (DbUtils2.getSettings(getActivity()).isSeedingEnabled())
                                MainActivity.findMenuItem(activity, R.id.action_seed).setVisible(true);
                        }
                        // Copy/move/rename is offered for several items only when allFinished is
                        // true for all of them.
                        if (allFinished) {
                            MenuItem menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                            menuItem.setTitle(R.string.copy_move_rename);
                            menuItem.setVisible(true);
                        }
                    } else {
                        try {
                            // Takes the first selected item. If the collection is empty, next()
                            // throws NoSuchElementException, the catch below swallows it, and the
                            // menu keeps the state set above.
                            DownloadInfo selected = adapter.getSelectedItems().iterator().next();
                            if (selected != null) {
                                // These two items start hidden for a single selection, and the
                                // branches below re-enable them where they apply.
                                MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(false);
                                MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(false);
                                MenuItem menuItem = MainActivity.findMenuItem(activity, R.id.action_open_folder);
                                menuItem.setVisible(true);
                                if (selected.ۦۢۗ() && DbUtils2.isTorrentEnabled()) {
                                    MainActivity.findMenuItem(activity, R.id.action_view_torrent_details).setVisible(true);
                                    MainActivity.findMenuItem(activity, R.id.action_force_recheck).setVisible(true);

                                    if (selected.ۦۜۛ()) {
                                        menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                                        menuItem.setTitle(R.string.copy_move_rename);
                                        menuItem.setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_open).setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_share).setVisible(!selected.ۦۜۙ());
                                        MainActivity.findMenuItem(activity, R.id.action_seed).setVisible(DbUtils2.getSettings(getActivity()).isSeedingEnabled());
                                    } else {
                                        MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(true);
                                    }
                                    MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);

                                } else {
                                    MainActivity.findMenuItem(activity, R.id.action_view_torrent_details).setVisible(false);
                                    if (!selected.ۦۜۛ()) {
                                        if (selected.ۦ۟ۡ()) {
                                            String decryptionKey = DbUtils2.getSettings(getActivity()).getDecryptionKey();
                                            // The title depends on the stored key: empty fills
                                            // both the login and register titles, while "E" fills
                                            // only the login title.
                                            if (TextUtils.isEmpty(decryptionKey)) {
                                                setFormattedTitle(MainActivity.findMenuItem(activity, R.id.action_login), R.string.login_x_account, "Mega");
                                                setFormattedTitle(MainActivity.findMenuItem(activity, R.id.action_register), R.string.create_x_account, "Mega");
                                            } else if ("E".equals(decryptionKey)) {
                                                setFormattedTitle(MainActivity.findMenuItem(activity, R.id.action_login), R.string.login_x_account, "Mega");
                                            }
                                        }

                                        // ۦۜ۟() takes precedence over ۦ۟ۧ(true, true). Each of
                                        // these two cases hides resume, refresh and
                                        // update-referrer.
                                        if (selected.ۦۜ۟()) {
                                            MainActivity.findMenuItem(activity, R.id.action_decrypt).setVisible(true);
                                            MainActivity.findMenuItem(activity, R.id.action_resume).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                        } else if (selected.ۦ۟ۧ(true, true)) {
                                            MainActivity.findMenuItem(activity, R.id.action_merge).setVisible(true);
                                            // The phone-storage merge item needs both checks to
                                            // pass for this item and the current activity.
                                            if (selected.ۦ۟ۢ() && selected.ۦ۟۟(getActivity())) {
                                                menuItem = MainActivity.findMenuItem(activity, R.id.action_merge_phone_storage);
                                                menuItem.setTitle(DbUtils2.formatResource(getActivity(), R.string.merge_file_on_x, getString(R.string.phone_storage)));
                                                menuItem.setVisible(true);
                                            }
                                            MainActivity.findMenuItem(activity, R.id.action_resume).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                            MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                        } else {
                                            if (selected.ۦ۟ۘ())
                                                MainActivity.findMenuItem(activity, R.id.action_force_merge).setVisible(true);
                                            if (!selected.ۦۜۧ()
                                                    && !selected.ۦ۟۬())
                                                MainActivity.findMenuItem(activity, R.id.action_export_download).setVisible(true);
                                            MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(true);
                                            // With no positive ۦۘ۫(), resume is relabelled "start"
                                            // and redownload is hidden.
                                            if (selected.ۦۘ۫() <= 0L) {
                                                MainActivity.findMenuItem(activity, R.id.action_resume).setTitle(getString(R.string.start));
                                                MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                            }
                                            MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(!selected.ۦ۠ۡ() && !selected.ۦ۟ۡ());
                                        }

                                        // The rename title is used only when neither ۦ۟ۜ() nor
                                        // ۦۢۗ() holds. Torrent items get the copy/move/rename
                                        // title elsewhere.
                                        if (!selected.ۦ۟ۜ()
                                                && !selected.ۦۢۗ()) {
                                            menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                                            menuItem.setTitle(R.string.rename_file);
                                            menuItem.setVisible(true);
                                        }
                                    } else {
                                        menuItem = MainActivity.findMenuItem(activity, R.id.action_copy_move_rename);
                                        menuItem.setTitle(R.string.copy_move_rename);
                                        menuItem.setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_open).setVisible(true);
                                        MainActivity.findMenuItem(activity, R.id.action_share).setVisible(!selected.ۦۜۙ());
                                        MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                        MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                    }
                                }

                                // Scheduler items are shown only when ۦ۠ۛ() passes, and exactly
                                // one of add/remove is visible, chosen by ۦ۠۠().
                                if (selected.ۦ۠ۛ(getActivity().getApplicationContext())) {
                                    MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(!selected.ۦ۠۠());

                                    MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(selected.ۦ۠۠());
                                }

                                // This runs after the type-specific branches on purpose, so that
                                // ۦۜۧ() overrides anything they enabled. Moving it earlier would
                                // let those branches re-show these items.
                                if (selected.ۦۜۧ()) {
                                    MainActivity.findMenuItem(activity, R.id.action_force_start).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_refresh).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_refresh_browser).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_update_referrer).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_change_settings).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_add_scheduler).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_remove_scheduler).setVisible(false);
                                }

                                // Overrides any redownload visibility set above when either check
                                // holds.
                                if (selected.ۦۢۖ() || selected.ۦ۟ۙ()) {
                                    MainActivity.findMenuItem(activity, R.id.action_redownload).setVisible(false);
                                    MainActivity.findMenuItem(activity, R.id.action_redownload_additional).setVisible(false);
                                }

                                // Both outcomes are set explicitly, because nothing earlier in the
                                // single-item path resets this item.
                                if (selected.ۦۜۤ()) {
                                    MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(true);
                                } else {
                                    MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(false);
                                }

                                MainActivity.findMenuItem(activity, R.id.action_copy_url).setVisible(!selected.ۦ۠ۡ());
                                MainActivity.findMenuItem(activity, R.id.action_copy_url_and_file_name).setVisible(!selected.ۦ۠ۡ());
                            } else {
                                MainActivity.findMenuItem(activity, R.id.action_update_decryption_key).setVisible(false);
                            }
                        } catch (Exception e) {
                        }
                    }
                } else {
                    // Leaving selection mode empties the map, so the next entry into selection
                    // mode starts without stale entries.
                    DownloadAdapter.getDownloadInfos(adapter).clear();
                    MainActivity.getDrawerToggle(activity).setDrawerIndicatorEnabled(true);
                    activity.getSupportActionBar().ۦۗ۬(false);
                    MainActivity.resetViewState(activity);
                    MainActivity.setPagerVisible(activity, true, notifyDataChange);
                    MainActivity.getBottomBar(activity).setVisibility(View.VISIBLE);
                    MainActivity.setSearchVisible(activity, false);
                    // Redraws the list so rows drop their selection state once normal mode is
                    // restored.
                    adapter.notifyDataSetChanged();
                }
                // Reached in both modes, but only if nothing above threw.
                setLoading(activity, false);
            } catch (Throwable e) {
            }
        }

        public final void showDecryptionKeyDialog(DownloadInfo selected) {
            DownloadListFragment fragment = this;
            DownloadDialogs.showDecryptionKeyDialog((MainActivity) getActivity(), selected,
                    decryptionKey -> fragment.onDecryptionKeyEntered(decryptionKey));
        }

        public final void refreshMenu(boolean selectionMode, boolean notifyDataChange) {
            // Asks for a full recount. Every flag starts false and fileSize starts at 0, so the
            // loop alone decides the menu.
            updateMenu(selectionMode, notifyDataChange, true, false, 0L,
                    false, false, false, false, false,
                    false, false, false);
        }

        public final void decryptSelected(Collection<DownloadInfo> infos) {
            // The hosting activity must implement TaskHost, or the cast throws ClassCastException.
            new DecryptionKeyDialogTask(this, (TaskHost) getActivity(), infos).execute();
        }
    }
}
