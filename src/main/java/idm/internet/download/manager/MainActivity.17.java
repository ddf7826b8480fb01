package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import acr.browser.lightning.view.DismissListener;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadComparator;
import app.download.DownloadTaskManager;
import app.download.ImportButtonListener;
import app.download.MaterialDialog;
import app.download.Sentiment;
import app.download.StorageFile;
import app.download.Triple;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import toan.android.floatingactionmenu.FloatingActionButton;

public class MainActivity extends MyAppCompatActivity implements NavigationAdapter.NavigationListener, MegaFolderDialog.FilesLoadedListener {

    @Inject
    public HistoryDatabase historyDatabase;
    public MaterialEditText searchInput;
    public MaterialEditText urlInput;
    public String currentText;
    public DownloadPagerAdapter pagerAdapter;
    public TabLayout tabLayout;
    public FloatingActionButton fab;
    public TextView statusText;
    public ETextView titleText;
    public TextView footerText;
    public Toolbar toolbar;
    public androidx.appcompat.app.a actionBar;
    public NavigationAdapter navigationController;
    public RecyclerView recyclerView;
    public View emptyView;
    public ViewPager viewPager;
    public MaterialProgressBar progressBar;
    public final DownloadReceiver downloadReceiver = new DownloadReceiver();
    /**
     * This map is filled from the background thread in LoadDownloadsTask. ConcurrentHashMap
     * rejects null keys and values.
     */
    public final ConcurrentHashMap<String, DownloadInfo> downloadsMap = new ConcurrentHashMap<>();
    public ExecutorService executor;
    public boolean updating = false;
    public boolean refreshing = false;
    @Inject
    public ProxyUtils proxyUtils;
    public final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Tasks submitted here run one at a time, in submission order.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public final AtomicBoolean paused = new AtomicBoolean(false);

    /**
     * fileName is normalized once, when the item is built. url is stored as given.
     */
    public static class LinkItem {
        public String url;
        public String fileName;
        public boolean selected;

        public LinkItem(String url, String str2, boolean b) {
            this.url = url;
            fileName = DbUtils2.normalizeName(str2);
            this.selected = b;
        }
    }

    /**
     * Collects URLs to import, either from initialUrls or from a tab-separated file, and then
     * shows a dialog where the user picks which ones to download.
     */
    public class ImportLinksTask extends BackgroundTask<Void> {

        public String fileName;
        public Collection<String> initialUrls;
        public Map<String, String> urlMap = new LinkedHashMap<>();
        public String errorMessage;
        public MaterialDialog progressDialog;
        public MaterialDialog.MaterialDialogBuilder dialogBuilder;
        public Set<String> existingUrls;

        @Override
        public void onPreExecute() {
            this.progressDialog = this.dialogBuilder.build();
        }

        @Override
        public Void doInBackground() {
            BufferedReader bufferedReader = null;
            try {
                existingUrls = DownloadTaskManager.getInstance().getRepository().getExistingUrls();
                // A non-empty initialUrls skips the file entirely and all names stay null.
                // existingUrls is still loaded first so that duplicates can be flagged.
                if (initialUrls != null && initialUrls.size() > 0) {
                    for (String url : initialUrls) {
                        urlMap.put(url, null);
                    }
                    return null;
                }
                bufferedReader = new BufferedReader(new InputStreamReader(new StorageFile(fileName).openInputStream2()));
                String line;
                // Each line holds a URL and, after a tab, an optional file name
                while ((line = bufferedReader.readLine()) != null) {
                    // split always yields at least one element, so items[0] exists. Fields after
                    // the second tab-separated one are ignored.
                    String[] items = line.trim().split("\t");
                    String url = items[0].trim();
                    if (DbUtils2.isBlank(url)) {
                        continue;
                    }
                    // When a URL repeats, its first non-empty name is kept. Lines "a\tx" then
                    // "a\ty" give a→x, but "a" then "a\tz" give a→z because the first line stored
                    // "". The LinkedHashMap keeps the first position and file order.
                    String name = urlMap.get(url);
                    String myName = items.length > 1 ? items[1].trim() : "";
                    if (TextUtils.isEmpty(name)) {
                        urlMap.put(url, myName);
                    }
                }
            } catch (Exception exception) {
                // Any failure, including one partway through the file, is kept as a message. A
                // non-blank message makes onPostExecute show it instead of the dialog.
                errorMessage = exception.getMessage();
            } finally {
                DbUtils2.closeQuietly(bufferedReader);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            if (!DbUtils2.isBlank(errorMessage)) {
                DbUtils2.showToast(getApplicationContext(), errorMessage);
                return;
            }
            // Blank lines are skipped, so a file with no usable URL ends here.
            if (urlMap.size() == 0) {
                DbUtils2.showToast(getApplicationContext(), getString(R.string.err_invalid_url));
                return;
            }
            View detailsView = getLayoutInflater().inflate(R.layout.import_urls, null, false);
            ListView lstView = detailsView.findViewById(R.id.urlList);
            TextView noRecord = detailsView.findViewById(R.id.noRecord);
            noRecord.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
            CheckBox cbSelectAll = detailsView.findViewById(R.id.cbSelectAll);
            CheckBox cbSkipServerCheck = detailsView.findViewById(R.id.cbSkipServerConnection);
            Button cbHideDuplicates = detailsView.findViewById(R.id.cbHideDuplicate);
            MaterialEditText txtLocation = detailsView.findViewById(R.id.location);
            txtLocation.setText(DbUtils2.getSettings(getApplicationContext()).getDefaultLocation());
            AtomicBoolean hasDuplicate = new AtomicBoolean(false);
            ImportUrlAdapter adapter = new ImportUrlAdapter(getApplicationContext(), buildLinkItems(hasDuplicate));
            AtomicBoolean hideDuplicates = new AtomicBoolean(false);
            lstView.setAdapter(adapter);
            // With more than 15 links, skipping the server check starts out ticked. The user can
            // still change it.
            if (adapter.getCount() > 15)
                cbSkipServerCheck.setChecked(true);
            detailsView.findViewById(R.id.fmDestRecent).setOnClickListener((v) -> onRecentClick(txtLocation, v));
            detailsView.findViewById(R.id.fmDestBrowse).setOnClickListener((v) -> onBrowseClick(txtLocation, v));
            cbSelectAll.setOnClickListener((v) -> onSelectAllClick(adapter, cbSelectAll, v));
            cbHideDuplicates.setOnClickListener(new ImportButtonListener(this, adapter, hideDuplicates, cbHideDuplicates, noRecord, lstView, cbSelectAll, cbSkipServerCheck));
            // The hide-duplicates button appears only when at least one imported URL is already in
            // the repository.
            if (hasDuplicate.get()) {
                cbHideDuplicates.setVisibility(View.VISIBLE);
            }
            MaterialDialog.MaterialDialogBuilder matBuilder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this)
                    .title(getString(R.string.action_import) + "!")
                    .cancelable(false)
                    .autoDismiss(false)
                    .addIconAction(isDarkTheme() ? R.drawable.ic_action_sort_dark : R.drawable.ic_action_sort_light, (dialog, which) -> onSortClick(adapter, dialog, which))
                    .customView(detailsView, false)
                    .positiveText(getString(R.string.action_download))
                    .negativeText(getString(R.string.action_cancel))
                    .neutralText(getString(R.string.action_import))
                    .onPositive((d, w) -> onPositiveClick(adapter, hideDuplicates, cbSkipServerCheck, txtLocation, d, w))
                    .onNeutral((d, w) -> onNeutralClick(d, w))
                    .onNegative((d, w) -> onNegativeClick(adapter, hideDuplicates, cbSkipServerCheck, txtLocation, d, w))
                    .onCancel((d) -> onCancelClick(txtLocation, d))
                    .onDismiss(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialog) {
                            // Dismissing the dialog by any route removes the activity result
                            // listener.
                            MainActivity.this.setActivityResultListener(null);
                        }
                    });

            matBuilder.build();
        }

        public final List<LinkItem> buildLinkItems(AtomicBoolean hasDuplicate) {
            List<LinkItem> linkList = new ArrayList<>();
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                // After the first duplicate is found, no more lookups are made. Every entry is
                // still listed, and each one starts unselected.
                if (!hasDuplicate.get() && existingUrls.size() > 0) {
                    if (existingUrls.contains(entry.getKey())) {
                        hasDuplicate.set(true);
                    }
                }
                LinkItem linkItem = new LinkItem(entry.getKey(), entry.getValue(), false);
                linkList.add(linkItem);
            }
            return linkList;
        }

        public class ItemViewHolder {
            public View selectionView;
            public CheckBox checkBox;
            public ETextView urlText;
            public ETextView fileNameText;

            public ItemViewHolder() {
            }
        }

        public class ImportUrlAdapter extends ArrayAdapter<LinkItem> {

            /**
             * This holds every item, apart from the list passed to super, and shares the same
             * LinkItem objects. Selection flags are seen through both, but removing items from the
             * adapter leaves this list whole.
             */
            public final List<LinkItem> items = new ArrayList<>();
            public int mode = 1;

            /**
             * Updates the model flag and the checkbox together, so a recycled row keeps showing
             * the right state.
             */
            public static void toggleItem(LinkItem linkItem, ItemViewHolder itemViewHolder, View view) {
                boolean selected = !linkItem.selected;
                linkItem.selected = selected;
                itemViewHolder.checkBox.setChecked(selected);
            }

            public static List getAllItems(ImportUrlAdapter adapter) {
                return adapter.items;
            }

            public ImportUrlAdapter(Context context, List<LinkItem> list) {
                super(context, 0, list);
                items.clear();
                items.addAll(list);
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                ItemViewHolder itemHolder;
                LinkItem linkItem = getItem(pos);
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.import_link_row, parent, false);
                    itemHolder = new ItemViewHolder();
                    itemHolder.selectionView = convertView.findViewById(R.id.selection);
                    itemHolder.checkBox = convertView.findViewById(com.google.android.material.R.id.checkbox);
                    itemHolder.urlText = convertView.findViewById(R.id.url);
                    itemHolder.fileNameText = convertView.findViewById(R.id.file_name);
                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemViewHolder) convertView.getTag();
                }
                ItemViewHolder holder = itemHolder;
                // The listener is set again on every bind because rows are recycled. It captures
                // the item at this position, not the one the row first showed.
                itemHolder.selectionView.setOnClickListener((v) -> toggleItem(linkItem, holder, v));
                itemHolder.checkBox.setChecked(linkItem.selected);
                itemHolder.urlText.setText(linkItem.url);
                itemHolder.fileNameText.setTextWithVisibility(linkItem.fileName);
                return convertView;
            }

            public int getSelectedCountOrZero() {
                return Math.max(mode, 0);
            }

            public int getMode() {
                return mode;
            }

            public void setMode(int val) {
                mode = val;
            }

            /**
             * Only items currently in the adapter are changed, and any exception is swallowed.
             * Visible rows are not redrawn here.
             */
            public void setAllChecked(boolean selected) {
                try {
                    for (int i = 0; i < getCount(); i++) {
                        getItem(i).selected = selected;
                    }
                } catch (Exception unused) {
                }
            }

            /**
             * The result follows adapter order and includes only items currently in the adapter.
             */
            public List<LinkItem> getCheckedItems() {
                List<LinkItem> selectedItems = new ArrayList<>();
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i).selected) {
                        selectedItems.add(getItem(i));
                    }
                }
                return selectedItems;
            }

        }

    }

    /**
     * Reloads downloadsMap for the current tab, then refreshes the pager with the counts.
     */
    public class LoadDownloadsTask extends BackgroundTask<Void> {

        public boolean showCompleted;

        public LoadDownloadsTask() {
        }

        @Override
        public void onPreExecute() {
            try {
                DownloadPagerAdapter adapter = getPagerAdapter(MainActivity.this);
                String page = adapter.getTag(getViewPager(MainActivity.this).getCurrentItem());
                // Completed downloads are included when the current tab's tag is "8", when the tag
                // is null, or when reading it fails. Any other tag leaves them out.
                if (page != null) {
                    showCompleted = page.equals("8");
                } else {
                    showCompleted = true;
                }
            } catch (Exception unused) {
                showCompleted = true;
            }
            onLoadStarted(MainActivity.this);
        }

        @Override
        public Void doInBackground() {
            try {
                // Holds the query back by 100 ms. The sleep cannot fail the load.
                SystemClock.sleep(100L);
            } catch (Throwable th) {
            }
            try {
                List<DownloadInfo> downloads = DownloadTaskManager.getInstance().getDownloads(showCompleted);
                // The flag is set before the map is cleared and refilled. This method never resets
                // it; onPostExecute does that only when showCompleted is true.
                getLoadingFlag(MainActivity.this).set(true);
                try {
                    // The map is emptied and refilled in place. An exception stops the refill and
                    // keeps the entries added so far.
                    getDownloadsMap(MainActivity.this).clear();
                    for (DownloadInfo downloadInfo : downloads) {
                        // A stored pair for this key overrides the state code and downloaded count
                        // taken from the repository.
                        IntegerPair integerPair = (IntegerPair) getPairs(MainActivity.this).get(downloadInfo.ۦۘۥ());
                        if (integerPair != null) {
                            downloadInfo.ۦۦۦ(integerPair.getStateCode()).ۦۧۘ(integerPair.getDownloaded());
                        }
                        // An entry is skipped only when ۦۜۘ() is true and a pair was found.
                        if (!downloadInfo.ۦۜۘ() || integerPair == null) {
                            getDownloadsMap(MainActivity.this).put(downloadInfo.ۦۛ۟(), downloadInfo);
                        }

                    }
                } catch (Exception ignored) {

                }
                // The source list is no longer needed once its entries are copied into the map.
                downloads.clear();
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (showCompleted) {
                setLoadingState(MainActivity.this, false);
            }
            DownloadPagerAdapter adapter = getPagerAdapter(MainActivity.this);
            adapter.refresh(getCountActive(MainActivity.this), getCountDone(MainActivity.this), getCountFailed(MainActivity.this), getCountQueued(MainActivity.this), false, true);

        }
    }

    public static class DownloadListFragment extends MyFragment {
        public DownloadAdapter adapter;
        /**
         * The comparator and sortId both start from date_desc.
         */
        public final DownloadComparator comparator = new DownloadComparator(R.id.date_desc);
        public int sortId = R.id.date_desc;
        public MyTextView emptyMessage;
        public SwipeRefreshLayout swipeRefresh;
        public RecyclerView list;
        public LinearLayout bottomBar;
        public EButton startButton;
        public EButton pauseButton;
        public EButton cancelButton;
        public EButton deleteButton;
        public TextView countText;
        public String statusFilter;
        public String filterText;
        public final AtomicBoolean busy = new AtomicBoolean(false);

        // Shows up to five key/value rows of the download's additional information
        public static void showAdditionalInfo(ETextView emptyText, DownloadInfo info, View rootView, View infoTable) {
            // The placeholder text is written first. When extras are null or empty, nothing else
            // changes, including visibility.
            emptyText.setTextIfChanged("-");
            try {
                Map<CharSequence, CharSequence> extras = info.ۦۖۜ();
                if (extras != null && extras.size() > 0) {
                    List<Triple> rows = new ArrayList<>(5);
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_1),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_1),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_1)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_2),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_2),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_2)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_3),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_3),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_3)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_4),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_4),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_4)));
                    rows.add(new Triple(rootView.findViewById(R.id.additional_information_tr_5),
                            (ETextView) rootView.findViewById(R.id.additional_information_label_5),
                            (ETextView) rootView.findViewById(R.id.additional_information_value_5)));
                    for (Map.Entry<CharSequence, CharSequence> entry : extras.entrySet()) {
                        // There are only five rows, so entries after the fifth are not shown.
                        // Example: seven entries fill rows 1–5 and drop the last two.
                        if (rows.size() == 0) {
                            break;
                        }
                        // Rows are taken from the front, so entries fill rows 1, 2, 3… in the
                        // map's iteration order. With three entries, rows 4 and 5 stay in the list
                        // and are hidden below.
                        Triple row = rows.remove(0);
                        if (row != null) {
                            ((ETextView) row.second).setText(entry.getKey());
                            ((ETextView) row.third).setText(entry.getValue());
                        }
                    }
                    // Rows left without an entry are hidden
                    for (Triple row : rows) {
                        ((View) row.first).setVisibility(View.GONE);
                    }
                    rows.clear();
                    emptyText.setVisibility(View.GONE);
                    infoTable.setVisibility(View.VISIBLE);
                    return;
                }
            } catch (Throwable e) {
                emptyText.setVisibility(View.VISIBLE);
                infoTable.setVisibility(View.GONE);
            }
        }

        /**
         * Swaps the button for the status view, then runs fetchInfo on the given thread's looper
         * rather than the main thread.
         */
        private void onShowInfoClick(Button button, TextView statusView, HandlerThread thread, DownloadInfo info,
                AtomicBoolean loading, MaterialDialog dialog, View clicked) {
            button.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
            // Without a thread, only the visibility swap happens.
            if (thread == null) {
                return;
            }
            try {
                // A HandlerThread can be started only once. A second click makes start() throw,
                // the error is swallowed, and nothing more is fetched.
                thread.start();
                new Handler(thread.getLooper()).post(() -> fetchInfo(info, loading, dialog, statusView));
            } catch (Throwable ignored) {
            }
        }

        public static void fillInfoFrom(DownloadListFragment k, DownloadInfo downloadInfo, ETextView etextView, View view, View imageView) {
            k.fillInfo(downloadInfo, etextView, view, imageView);
        }

        public static void deleteFrom(DownloadListFragment instance, DownloadInfo info) {
            instance.deleteDownload(info);
        }

        public static void updateActionsFrom(DownloadListFragment k, boolean z, boolean z2) {
            k.updateActions(z, z2);
        }

        public static void onMenuItemFrom(DownloadListFragment k, MenuItem menuItem) {
            k.onMenuItem(menuItem);
        }

        private void changeStatus(boolean z, DownloadInfo downloadInfo, MaterialDialog materialDialog, Sentiment sentiment) {
            new StatusChangeTask(this, (MainActivity) getActivity(), z, downloadInfo).execute();
        }

        private void setVisibilities(View changeRow, View changeCondition, CheckBox cb, View fileRow, CheckBox fileCb, CompoundButton extCb, boolean visible) {
            setVisibleIf(changeRow, visible);
            // The condition row and the file row each show only when the change row is visible and
            // their own checkbox is ticked.
            setVisibleIf(changeCondition, visible && cb.isChecked());
            setVisibleIf(fileRow, visible && fileCb.isChecked());
        }

        public static void toggleCheck(CheckBox cb, View changer) {
            cb.setChecked(!cb.isChecked());
        }

        private void performAction(boolean z, DownloadInfo downloadInfo, MaterialDialog materialDialog, Sentiment sentiment) {
            new ItemActionTask(this, (MainActivity) getActivity(), z, downloadInfo).execute();
        }

        /**
         * Notifies each listed position, then releases the latch.
         */
        private void notifyChanged(List<Integer> positions, CountDownLatch latch) {
            try {
                for (Integer pos : positions) {
                    this.adapter.notifyItemChanged(pos.intValue());
                }
            } catch (Throwable ignored) {
            }
            // The countdown happens even if notifying fails, so a thread waiting on the latch is
            // always released.
            latch.countDown();
        }

        public static boolean checkSelection(DownloadListFragment k, Set selectedDownloads) {
            return k.isSelectionValid(selectedDownloads);
        }

        public static boolean onItemSelected(DownloadListFragment k, DownloadInfo downloadInfo, MenuItem menuItem) {
            return k.handleItemMenu(downloadInfo, menuItem);
        }

        public static String getStatusFilter(DownloadListFragment kVar) {
            return kVar.statusFilter;
        }

        public static void setItemState(DownloadListFragment k, DownloadInfo downloadInfo, boolean z) {
            k.updateItem(downloadInfo, z);
        }

        public static int getSortId(DownloadListFragment k) {
            return k.sortId;
        }

        public static void setSelectionModeOf(DownloadListFragment k, boolean z) {
            k.setSelectionMode(z);
        }

        public static void onSortChanged(DownloadListFragment k, MenuItem menuItem, int button, CharSequence[] sortOptions) {
            k.applySort(menuItem, button, sortOptions);
        }

        public static void setItemSelected(DownloadListFragment k, DownloadInfo downloadInfo, boolean z) {
            k.setItemSelectedState(downloadInfo, z);
        }

        public static DownloadAdapter getAdapter(DownloadListFragment downloadListFragment) {
            return downloadListFragment.adapter;
        }

        public static void onInputChanged(MaterialDialog materialDialog, CharSequence charSequence) {
        }

        /**
         * The second value is displayed, and the first is kept in the tag.
         */
        public static void setTextAndTag(TextView textView, String str, String str2) {
            textView.setText(str2);
            textView.setTag(str);
        }

        private void pickSound(TextView textView, View view) {
            // The current text, or "" when there is none, is passed as the starting value. The
            // picked pair is written back through setTextAndTag.
            new RingtonePickerDialog(getActivity(), getString(R.string.select_notification_sound), DbUtils2.getText(textView, ""), (str, str2) -> setTextAndTag(textView, str, str2)).show();
        }

    }

}
