package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.DownloadComparator;
import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {

    public final DownloadReceiver2 downloadReceiver = new DownloadReceiver2();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairs = new ConcurrentHashMap<>();
    public androidx.appcompat.widget.Toolbar toolbar;

    public DownloadPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public FloatingActionsMenu fabMenu;
    public FloatingActionButton fab;


    public MaterialEditText editText;
    public MaterialProgressBar progressBar;
    public androidx.appcompat.app.ActionBar actionBar;
    public ViewGroup container;
    public MaterialEditText urlInput;

    public int counter = 0, pendingPosition = -1;
    public volatile int sortOrder = R.id.date_desc;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public boolean updatePending = false;
    public final Timer timer = new Timer();
    public String filterText;
    public boolean loaded = false;
    public final Map<Integer, MenuItem> menuItems = new HashMap<>();


    public static class DownloadListFragment extends MyFragment {
        public MyTextView emptyMessage;
        public SwipeRefreshLayout swipeRefresh;
        public TextView emptyView;
        public String pageType;
        public DownloadAdapter adapter;
        public RecyclerView recyclerView;
        public LinearLayout emptyLayout;
        public int sortOrder = R.id.date_desc;
        public EButton importButton;
        public EButton addButton;
        public EButton settingsButton;
        public EButton linkButton;

        public String filter;
        public final DownloadComparator comparator = new DownloadComparator(R.id.date_desc);
        public final AtomicBoolean loading = new AtomicBoolean(false);

        /**
         * Stores the sort order and filter text before the adapter check, so a page that is not
         * set up yet still keeps them. The caller's data list is emptied at the end, so the caller
         * must not reuse it.
         */
        public void updateList(List<DownloadInfo> data, int filterId, int position, String text, boolean isNew, boolean isAdd) {
            this.sortOrder = position;
            this.filter = text;
            if (adapter == null) {
                return;// page not set up yet
            }
            if (isAdd) {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
            loading.set(false);

            if (isNew) {
                DownloadAdapter.getSelected(adapter).clear();
            } else {
                // remove selection that has been removed from the list of downloads
                if (DownloadAdapter.getSelected(adapter).size() > 0) {
                    // Copy the selected keys so we can strike off every key still present in data;
                    // whatever remains belongs to downloads that are gone.
                    Set<String> selected = new HashSet<>(DownloadAdapter.getSelected(adapter).keySet());
                    for (DownloadInfo info : data) {
                        // Stop early once every selected key has been found.
                        if (selected.size() <= 0) {
                            break;
                        }
                        selected.remove(info.ۦۛ۟());// still in the list, keep its selection
                    }
                    if (selected.size() > 0) {// items that have been removed from list
                        for (String key : selected) {
                            DownloadAdapter.getSelected(adapter).remove(key);
                        }
                        selected.clear();
                    }
                }
            }

            adapter.clearItems();
            // With no text filter and filterId 0, every item is added in its given order.
            if (TextUtils.isEmpty(filter) && filterId == 0) {
                adapter.addAll(data);
            } else {
                for (DownloadInfo info : data) {
                    // When a filter text is set, items whose ۦۘۖ() is blank are always dropped.
                    // Matching is a substring test against the lower-cased ۦۘۖ(); the filter text
                    // is used as given.
                    if (!DbUtils2.isBlank(filter) && (DbUtils2.isBlank(info.ۦۘۖ()) || !info.ۦۘۖ().toLowerCase().contains(filter))) {
                        continue;
                    }
                    // filterId 0 applies no state filter. With -1, an item is skipped when ۦۢۗ()
                    // holds while wifi is connected, or when ۦۛ۬() is 9 or in 1..6. Any other
                    // value keeps only items whose ۦۛ۬() equals it.
                    if (filterId != 0 && ((filterId == -1) ? ((info.ۦۢۗ() && DbUtils2.isWifiConnected()) || info.ۦۛ۬() == 9 || (info.ۦۛ۬() >= 1 && info.ۦۛ۬() <= 6)) : filterId != info.ۦۛ۬())) {
                        continue;
                    }
                    adapter.add(info);
                }
            }
            data.clear();

            // An empty page shows the action buttons only on page type "1" while settings are not
            // locked. The settings button also needs a non-empty folder path. Sorting is skipped
            // when the list is empty.
            if (adapter.getItemCount() == 0) {
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(((pageType.equals("1"))) && !DbUtils2.getSettings(getActivity()).isLocked() ? View.GONE : View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                addButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() ? View.VISIBLE : View.GONE);
                settingsButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() && !TextUtils.isEmpty(DbUtils2.getSettings(getActivity()).getFolderPath()) ? View.VISIBLE : View.GONE);
                linkButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() ? View.VISIBLE : View.GONE);
                importButton.setVisibility(pageType.equals("1") && !DbUtils2.getSettings(getActivity()).isLocked() ? View.VISIBLE : View.GONE);
            } else {
                // Sort after filtering, so only the visible items are ordered, by the key for the
                // stored sortOrder.
                adapter.applySort(comparator.getSortKey(sortOrder));
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
                linkButton.setVisibility(View.GONE);
                importButton.setVisibility(View.GONE);
            }
        }

        /**
         * Any Throwable from the refresh view is swallowed, so this never throws.
         */
        public void setRefreshing(boolean refreash) {
            try {
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(refreash);
                }
            } catch (Throwable ignored) {
            }
        }


        /**
         * A null item is ignored; otherwise the item gets the formatted title and is made visible.
         */
        public final void setMenuTitle(final MenuItem item, final int id, final CharSequence... args) {
            if (item != null) {
                item.setTitle(DbUtils2.formatText(getActivity(), id, args));
                item.setVisible(true);
            }
        }

        /**
         * Acts as select-all. Every item where ۦ۠ۥ() or ۦ۠ۙ() holds is deselected; all others are
         * selected. The flags then summarise the items kept.
         */
        public void updateSelectionMenu() {
            if (adapter == null) {
                return;
            }
            // hasOnlyFinish starts true and stays true if no selected item clears it, including
            // when nothing is selected.
            boolean hasResumable = false, hasFinish = false, hasOnlyFinish = true, canReplace = false, canStop = false, canFinish = false, hasNotPaused = false, hasError = false;
            long length = 0L;

            for (int i = 0; i < adapter.getItemCount(); i++) {
                final DownloadInfo info = adapter.getItem(i);
                if (info.ۦ۠ۥ() || info.ۦ۠ۙ()) {
                    DownloadAdapter.getSelected(adapter).remove(info.ۦۛ۟());
                    continue;
                } else if (!DownloadAdapter.getSelected(adapter).containsKey(info.ۦۛ۟())) {
                    DownloadAdapter.getSelected(adapter).put(info.ۦۛ۟(), info);
                }
                if (!info.ۦۜۛ() && !info.ۦۜۧ() && !info.ۦ۟ۧ(true, true) && !info.ۦۜ۟()) {
                    hasResumable = true;
                }
                // Adds ۦۘۛ() when positive, else ۦۘ۫(); items with neither positive add 0.
                // Example: items with (100, -) and (0, 50) give length 150.
                if (info.ۦۘۛ() > 0) {
                    length += info.ۦۘۛ();
                } else if (info.ۦۘ۫() > 0) {
                    length += info.ۦۘ۫();
                }
                if (info.ۦۜۛ() && !info.ۦۜۙ()) {
                    hasFinish = true;
                }
                if (!info.ۦۢۗ() && !info.ۦۜۛ() && !info.ۦ۟ۧ(true, true) && !info.ۦۜۧ() && !info.ۦ۠ۡ() && !info.ۦۜ۟() && !info.ۦ۟ۡ()) {
                    canReplace = true;
                }
                if (!info.ۦ۠ۡ()) {
                    hasNotPaused = true;
                }
                if (!info.ۦۢۗ() && !info.ۦۜۧ() && !info.ۦۢۖ() && !info.ۦ۟ۙ()) {
                    canStop = true;
                }
                if (info.ۦۢۗ()) {
                    canFinish = true;
                }
                if (!info.ۦۜۛ()) {
                    hasOnlyFinish = false;
                }
                if (info.ۦۜۤ()) {
                    hasError = true;
                }

            }
            adapter.notifyDataSetChanged();
            updateMenuState(true, false, false, hasResumable, length, hasFinish, canReplace, hasNotPaused, canStop, canFinish, hasOnlyFinish, false, hasError);
        }

        public final void refreshFromActivity(MainActivity activity, boolean skipReload) {
            try {
                if (!loading.get()) {
                    return;
                }
                // Runs only while a load is in progress; otherwise nothing changes.
                MainActivity.removeTask(activity, com.google.android.material.R.id.custom);
                int itemCount = adapter.getItemCount();
                // renumber positions from the top of the list downwards
                Iterator<DownloadInfo> iterator = DownloadAdapter.getItems(adapter).iterator();
                // The first item gets itemCount and the last gets 1. Example: 3 items are numbered
                // 3, 2, 1.
                int position = itemCount;
                while (iterator.hasNext()) {
                    iterator.next().ۦۥ۟(position);
                    position--;
                }
                // swap each selected item into the position it now occupies in the list
                for (Map.Entry<Integer, String> entry : adapter.getSelectedPositions(true).entrySet()) {
                    for (DownloadInfo info : DownloadAdapter.getItems(adapter)) {
                        if (info.ۦۛ۟().equalsIgnoreCase(entry.getValue())) {
                            // target is the number renumbering gave to this index. Swapping with
                            // whichever item holds target keeps the numbers unique. Example:
                            // itemCount 3, index 0 gives target 3.
                            int target = itemCount - entry.getKey();
                            int current = info.ۦۙۦ();
                            for (DownloadInfo other : DownloadAdapter.getItems(adapter)) {
                                if (other.ۦۙۦ() == target) {
                                    other.ۦۥ۟(current);
                                    break;
                                }
                            }
                            info.ۦۥ۟(target);
                            break;
                        }
                    }
                }
                // Next number handed out is one past the current download count.
                DbUtils2.nextPosition.set(MainActivity.getDownloads(activity).size() + 1);
                // skipReload stops after renumbering, leaving the loading and running flags set.
                if (skipReload) {
                    return;
                }
                // Both flags are cleared before queueing loadDownloads so the new load is not
                // refused as already running. Exceptions anywhere above are swallowed.
                loading.set(false);
                MainActivity.getRunningFlag(activity).set(false);
                MainActivity.getExecutor(activity).execute(() -> loadDownloads());
            } catch (Exception ignored) {
            }
        }

        public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {
            public final List<DownloadInfo> items;
            public final LinkedHashMap<String, DownloadInfo> selected = new LinkedHashMap<>();
            public final boolean selectable;

            public DownloadAdapter(final List<DownloadInfo> items, final boolean can) {
                this.items = items;
                this.selectable = can;
            }

            public static boolean isSelectable(DownloadAdapter adapter) {
                return adapter.selectable;
            }

            public static List<DownloadInfo> getItems(DownloadAdapter adapter) {
                return adapter.items;
            }

            public static LinkedHashMap<String, DownloadInfo> getSelected(DownloadAdapter adapter) {
                return adapter.selected;
            }

            @Override
            public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                return new DownloadViewHolder(layoutInflater.inflate(R.layout.download_row_new, parent, false));
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            public boolean hasSelection() {
                return selected.size() > 0;
            }

            /**
             * True if any selected item passes the same five negative checks that getMaxThreads
             * uses.
             */
            public boolean hasFinish() {
                for (DownloadInfo info : selected.values()) {
                    if (!info.ۦۜۛ() && !info.ۦۜۧ() && !info.ۦ۟ۧ(true, true) && !info.ۦۢۗ() && !info.ۦۜ۟()) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Skips the scan when the counts match. Items where ۦ۠ۥ() or ۦ۠ۙ() holds never count
             * as unselected, matching updateSelectionMenu. Any error yields false.
             */
            public boolean hasUnselect() {
                try {
                    if (getItemCount() != selected.size()) {
                        for (int i = 0; i < getItemCount(); i++) {
                            final DownloadInfo info = getItem(i);
                            if (!info.ۦ۠ۥ() && !info.ۦ۠ۙ() && !selected.containsKey(info.ۦۛ۟())) {
                                return true;
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
                return false;
            }

            public boolean hasVerify() {
                for (DownloadInfo info : selected.values()) {
                    if (info.ۦۢۗ()) {
                        return true;
                    }
                }
                return false;
            }


            /**
             * selected keeps insertion order, so this is the most recently inserted key; null when
             * nothing is selected.
             */
            public String getLastKey() {
                String key = null;
                for (String k : selected.keySet()) {
                    key = k;
                }
                return key;
            }

            /**
             * Per item, ۦۚۚ() is used when positive, else ۦۚۛ(). Example: values 4 and 8 give 8.
             * If no qualifying item has a positive value, the settings default is returned.
             */
            public int getMaxThreads(Context context) {
                int value = 0;
                for (DownloadInfo info : selected.values()) {
                    if (!info.ۦۜۛ() && !info.ۦۜۧ() && !info.ۦ۟ۧ(true, true) && !info.ۦۢۗ() && !info.ۦۜ۟()) {
                        int threads = info.ۦۚۚ() > 0 ? info.ۦۚۚ() : info.ۦۚۛ();
                        if (threads > value) {
                            value = threads;
                        }
                    }
                }
                return value <= 0 ? DbUtils2.getSettings(context).getDefaultThreadCount() : value;
            }

            /**
             * A new list in selection order; later changes to selected do not affect it.
             */
            public ArrayList<String> getSelectedKeys() {
                return new ArrayList<>(selected.keySet());
            }

            public DownloadInfo getItem(int index) {
                return items.get(index);
            }

            /**
             * Adds what ۦۖ۬(true) returns for each qualifying item, not the selected entry itself.
             */
            public ArrayList<DownloadInfo> getRetryable() {
                ArrayList<DownloadInfo> info = new ArrayList<>(selected.size());
                for (DownloadInfo item : selected.values()) {
                    if (!item.ۦۢۗ() && !item.ۦۜۛ() && !item.ۦ۟ۧ(true, true) && !item.ۦۜۧ() && !item.ۦ۠ۡ() && !item.ۦۜ۟() && !item.ۦ۟ۡ()) {
                        info.add(item.ۦۖ۬(true));
                    }
                }
                return info;
            }

            /**
             * Keys are list indexes, ascending or, when descending, highest first. Selected keys
             * not in the list are left out. Cost grows with items times selected entries.
             */
            public Map<Integer, String> getSelectedPositions(boolean descending) {
                Map<Integer, String> positions = descending ? new TreeMap<>(Collections.reverseOrder()) : new TreeMap<>();
                for (int i = 0; i < getItemCount(); i++) {
                    for (String key : selected.keySet()) {
                        if (key.equals(getItem(i).ۦۛ۟())) {
                            positions.put(i, key);
                            break;
                        }
                    }
                }
                return positions;
            }

            public void add(DownloadInfo info) {
                items.add(info);
            }

            public void addAll(Collection<DownloadInfo> info) {
                items.addAll(info);
            }

            public Collection<DownloadInfo> getCompletedItems() {
                List<DownloadInfo> infoList = new ArrayList<>();
                for (DownloadInfo info : selected.values()) {
                    if (info.ۦۜۛ() && !info.ۦۜۙ()) {
                        infoList.add(info);
                    }
                }
                return infoList;
            }

            /**
             * Returns the map's live values view, which follows later selection changes.
             */
            public Collection<DownloadInfo> getSelectedItems() {
                return selected.values();
            }

            public void clearItems() {
                items.clear();
            }

            public int getSelectedCount() {
                return selected.size();
            }

            /**
             * Only deselects and redraws the row; the item stays in the list.
             */
            public void removeItem(int position, String key) {
                selected.remove(key);
                notifyItemChanged(position);
            }

        }

    }
}
