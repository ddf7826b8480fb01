/*
 * Lists the sites whose saved settings have status 0 (the ad-block whitelist) and lets the user
 * add, filter, select and delete them. LoadRecordsTask reads and sorts the records off the UI
 * thread and hands them to showRecords, which loads them into WhitelistAdapter. The adapter keeps
 * the full list, the filtered list it displays and the current selection, which drives the toolbar
 * title and disables the per-row delete buttons. Deletion never removes rows from storage: it sets
 * status -1 and saves, through DeleteRecordsTask or the delete-all task, after which the list is
 * trimmed or reloaded.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.view.ESearchView;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings("Convert2MethodRef")
public class AdblockWhitelistActivity extends MyAppCompatActivity {
    public View fab;

    public TextView noRecordsView;

    public Toolbar toolbar;

    public WhitelistAdapter adapter;

    public View progressWheel;

    public String searchQuery;

    /**
     * Loads the whitelist in the background; a new instance is created for each reload, including
     * after adding websites or deleting everything.
     */
    public static class LoadRecordsTask extends BackgroundTask<Void> {
        /**
         * Weak so a pending load does not keep a closed activity alive; if the activity is gone,
         * nothing is read or shown.
         */
        public final WeakReference<AdblockWhitelistActivity> activityRef;
        public List<WebsiteSettingsInfo> records;

        /**
         * Runs on the caller's thread before the work starts: it shows the progress wheel and
         * hides the empty-list text and add button until showRecords reverses this.
         */
        public LoadRecordsTask(AdblockWhitelistActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            setVisibility(activity.progressWheel, View.VISIBLE);
            setVisibility(activity.noRecordsView, View.GONE);
            setVisibility(activity.fab, View.GONE);
        }

        @Override
        public Void doInBackground() {
            AdblockWhitelistActivity activity = activityRef.get();
            if (activity != null) {
                // Keeps only entries whose status is 0; records marked -1 by deletion are dropped
                // here, so they vanish on the next load.
                records = DownloadDatabase.getInstance(activity.getApplicationContext())
                        .getSiteSettings()
                        .values()
                        .stream()
                        .filter(r -> r.getStatus() == 0)
                        .collect(Collectors.toList());
                NaturalOrderComparator comparator = new NaturalOrderComparator();
                // Natural ordering compares digit runs by value, so "site2.com" sorts before
                // "site10.com".
                Collections.sort(records, (o1, o2) -> comparator.compare(o1.getDomain(), o2.getDomain()));
            }
            return null;
        }

        @Override
        public void onPostExecute(Void ignored) {
            AdblockWhitelistActivity activity = activityRef.get();
            if (activity != null) {
                activity.showRecords(records);
            }
        }
    }

    /**
     * Holds three collections: allRecords, the source for every search; visibleRecords, which is
     * what the RecyclerView shows; and selectedRecords, keyed by record id, whose insertion order
     * is the order getSelected returns.
     */
    public class WhitelistAdapter extends RecyclerView.Adapter<WhitelistAdapter.RecordViewHolder> {
        public final List<WebsiteSettingsInfo> visibleRecords;
        public final List<WebsiteSettingsInfo> allRecords;
        public final LinkedHashMap<Long, WebsiteSettingsInfo> selectedRecords = new LinkedHashMap<>();

        /**
         * The passed list itself becomes the visible list and is changed in place, while
         * allRecords starts as a separate copy.
         */
        public WhitelistAdapter(List<WebsiteSettingsInfo> websites) {
            this.visibleRecords = websites;
            allRecords = new ArrayList<>(websites);
        }

        @Override
        public int getItemCount() {
            return visibleRecords.size();
        }

        public final boolean isSelected(WebsiteSettingsInfo r) {
            return selectedRecords.containsKey(r.getId());
        }

        @Override
        public void onBindViewHolder(final RecordViewHolder holder, int holderPosition) {
            WebsiteSettingsInfo record = visibleRecords.get(holderPosition);
            holder.domainView.setText(record.getDomain());

            Drawable tempDrawable;
            boolean isNotSelecting;
            if (isSelected(record)) {
                tempDrawable = ContextCompat.getDrawable(AdblockWhitelistActivity.this,
                        isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light);
                isNotSelecting = false;
            } else {
                tempDrawable = null;
                holder.row.setForeground(null);
                isNotSelecting = adapter.selectedRecords.size() == 0;
            }
            holder.row.setForeground(tempDrawable);
            holder.deleteButton.setClickable(isNotSelecting);
            holder.deleteButton.setFocusable(isNotSelecting);
            holder.deleteButton.setEnabled(isNotSelecting);
        }

        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.website_whitelist_row, parent, false);
            return new RecordViewHolder(view);
        }

        public boolean clearSelection() {
            return clearSelection(0);
        }

        /**
         * Returns true only when something was selected. A positive delay posts the redraw through
         * the toolbar, while the title updates at once; for example, 300 clears the map now and
         * repaints the rows 300 ms later.
         */
        public boolean clearSelection(int delay) {
            if (selectedRecords.size() > 0) {
                selectedRecords.clear();
                if (delay > 0) {
                    toolbar.postDelayed(this::notifyDataSetChanged, delay);
                } else {
                    notifyDataSetChanged();
                }
                toggleMultiSelect();
                return true;
            }
            return false;
        }

        public void destroy() {
            visibleRecords.clear();
            allRecords.clear();
            selectedRecords.clear();
        }

        public int getItemOriginalCount() {
            return allRecords.size();
        }

        public List<WebsiteSettingsInfo> getOriginalValues() {
            return allRecords;
        }

        public Collection<WebsiteSettingsInfo> getSelected() {
            return selectedRecords.values();
        }

        public int getSelectedCount() {
            return selectedRecords.size();
        }

        /**
         * Each object is looked up in the visible list at removal time, so the positions passed to
         * notifyItemRemoved stay correct while later rows shift up. Objects not currently visible
         * are skipped and stay in allRecords.
         */
        public void remove(Collection<WebsiteSettingsInfo> objects) {
            if (objects != null && objects.size() != 0) {
                for (WebsiteSettingsInfo object : objects) {
                    int position = visibleRecords.indexOf(object);
                    if (position != -1) {
                        WebsiteSettingsInfo removed = visibleRecords.remove(position);
                        allRecords.remove(removed);
                        notifyItemRemoved(position);
                    }
                }
                setVisibility(noRecordsView, visibleRecords.size() == 0 ? View.VISIBLE : View.GONE);
                // clearSelection refreshes the title itself; the fallback call is there so the
                // title also updates when nothing was selected.
                if (!clearSelection()) {
                    toggleMultiSelect();
                }
            }
        }

        /**
         * Replaces all data, drops the selection, then reapplies the current searchQuery, so a
         * reload keeps the user's filter. A null or empty collection leaves the list empty, which
         * shows the empty-list text.
         */
        public void replace(Collection<WebsiteSettingsInfo> data) {
            int count = visibleRecords.size();
            visibleRecords.clear();
            allRecords.clear();
            selectedRecords.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (data != null && data.size() > 0) {
                allRecords.addAll(data);
            }
            search(searchQuery);
        }

        /**
         * Rebuilds the visible list from allRecords and always clears the selection, so any change
         * of query leaves multi-select mode. Matching is a case-insensitive substring test: "EX"
         * matches "mail.example.com". Records with a null domain appear only when the query is
         * empty.
         */
        public void search(String query) {
            int removeCount = visibleRecords.size();
            visibleRecords.clear();
            selectedRecords.clear();
            // Removal is announced before the insert, so the RecyclerView sees one consistent
            // remove-then-insert sequence instead of a changed count.
            if (removeCount > 0) {
                notifyItemRangeRemoved(0, removeCount);
            }
            if (TextUtils.isEmpty(query)) {
                visibleRecords.addAll(allRecords);
            } else {
                query = query.toLowerCase();
                List<WebsiteSettingsInfo> results = new ArrayList<>(allRecords.size());
                for (WebsiteSettingsInfo record : allRecords) {
                    if (record.getDomain() != null && record.getDomain().toLowerCase().contains(query)) {
                        results.add(record);
                    }
                }
                visibleRecords.addAll(results);
                results.clear();
            }
            if (visibleRecords.size() > 0) {
                notifyItemRangeInserted(0, visibleRecords.size());
            }
            setVisibility(noRecordsView, visibleRecords.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        public class RecordViewHolder extends RecyclerView.ViewHolder {
            public CardView row;
            public TextView domainView;
            public View deleteButton;

            public RecordViewHolder(View itemView) {
                super(itemView);
                row = itemView.findViewById(com.google.android.flexbox.R.id.row);
                domainView = itemView.findViewById(R.id.domain);
                deleteButton = itemView.findViewById(R.id.delete);
                // A plain tap does nothing until a selection exists; after that each tap toggles
                // the tapped record.
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // NO_POSITION occurs when the row is no longer bound to adapter data, such as
                    // right after a removal, so the tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    WebsiteSettingsInfo record = visibleRecords.get(position);
                    if (selectedRecords.size() > 0) {
                        if (selectedRecords.containsKey(record.getId())) {
                            selectedRecords.remove(record.getId());
                        } else {
                            selectedRecords.put(record.getId(), record);
                        }
                        // If the map is still non-empty, only that row changes. Once the last
                        // record is deselected, every row is redrawn so all delete buttons become
                        // enabled again.
                        if (selectedRecords.size() > 0) {
                            notifyItemChanged(position);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    }
                });
                // A long press starts multi-select with the pressed record. During a selection it
                // returns false, leaving the press unconsumed so the tap listener can toggle the
                // record instead.
                itemView.setOnLongClickListener(v -> {
                    if (selectedRecords.size() > 0) {
                        return false;
                    }
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    WebsiteSettingsInfo record = visibleRecords.get(position);
                    selectedRecords.put(record.getId(), record);
                    // Every row is redrawn, not just this one, because all delete buttons must now
                    // be disabled.
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });
                deleteButton.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Deletes only this row's record after the confirmation dialog, using the
                    // single-record path.
                    deleteRecords(Collections.singletonList(visibleRecords.get(position)), true);
                });
            }
        }
    }

    /**
     * The confirmation dialog is passed both as the task's host and as the dialog the task
     * dismisses when it finishes.
     */
    private void deleteRecordsFromDialog(Collection<WebsiteSettingsInfo> records, boolean singleRecord, MaterialDialog dialog, Sentiment which) {
        new DeleteRecordsTask(this, dialog, records, singleRecord, dialog).execute();
    }

    /**
     * singleRecord picks the question text and, inside DeleteRecordsTask, whether one record
     * change or a whole-whitelist change is reported. The dialog cannot be cancelled by back
     * press, so the user has to choose yes or no.
     */
    public final void deleteRecords(Collection<WebsiteSettingsInfo> records, boolean singleRecord) {
        new MaterialDialog.MaterialDialogBuilder(this)
                .title(R.string.confirm)
                .cancelable(false)
                .content(singleRecord ? R.string.q_delete_this_record : R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> deleteRecordsFromDialog(records, singleRecord, dialog, which))
                .show();
    }

    /**
     * autoDismiss(false) keeps the eight-line input dialog open after Add is pressed.
     * AddWebsitesTask closes it only on success; on failure it shows the error over the dialog, so
     * the user can fix the text.
     */
    public final void showAddWebsiteDialog() {
        new MaterialDialog.MaterialDialogBuilder(this)
                .canceledOnTouchOutside(false)
                .title(getString(R.string.add_website_whitelist) + "!")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
                .inputAllowEmpty(true)
                .inputMinLines(8)
                .inputMaxLines(8)
                .input(getString(R.string.website_address) + "(" + getString(R.string.one_per_line) + ")", "", false, AdblockWhitelistActivity::onInputChanged)
                .positiveText(R.string.add)
                .negativeText(getString(R.string.action_cancel))
                .onNegative(AdblockWhitelistActivity::dismissDialog)
                .autoDismiss(false)
                .onPositive(this::addWebsites)
                .show();
    }

    /**
     * Empty trimmed input gets an error dialog and no task runs. Otherwise each line becomes one
     * entry and duplicates are dropped: "a.com\r\nb.com\na.com" gives {a.com, b.com}. Blank lines
     * are filtered out later, after normalization in the task.
     */
    private void addWebsites(final MaterialDialog dialog, Sentiment which) {
        String url = MyAppCompatActivity.getTrimmedText(dialog.getInputView());
        if (url.length() > 0) {
            Set<String> domains = new HashSet<>(Arrays.asList(url.split("\\r?\\n")));
            new AddWebsitesTask(this, dialog, domains, dialog).execute();
        } else {
            new MaterialDialog.MaterialDialogBuilder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(getString(R.string.invalid_url))
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    /**
     * Intentionally does nothing; the input is checked only when Add is pressed.
     */
    public static void onInputChanged(MaterialDialog dialog, CharSequence input) {
    }

    public static void dismissDialog(MaterialDialog dialog, Sentiment which) {
        dialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears the menu first so that creating the menu again does not add the items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_search_delete, menu);
        // A null theme color means the default icon colors are kept.
        Integer iconColor = DbUtils2.getThemeManager(getApplicationContext()).getIconColor();
        MenuItem action_search = menu.findItem(R.id.action_search);
        if (iconColor != null) {
            DownloadHelper.tintMenuItem(action_search, iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_delete), iconColor, true);
        }
        final ESearchView searchView = (ESearchView) action_search.getActionView();
        final EditText searchTextView = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        Integer searchTextColor = DbUtils2.getThemeManager(getApplicationContext()).getSearchTextColor();
        if (searchTextColor != null) {
            DbUtils2.tintEditText(searchTextView, searchTextColor);
        }
        if (iconColor != null) {
            // Any failure in this custom styling is ignored, so the menu still appears with
            // default colors.
            try {
                ImageView closeIcon = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (closeIcon != null) {
                    closeIcon.setColorFilter(iconColor);
                }
                if (searchTextView != null) {
                    searchTextView.setTextColor(iconColor);
                    // hint uses the same color at half opacity
                    searchTextView.setHintTextColor(iconColor & 0x80ffffff);
                }
            } catch (Throwable ignored) {
            }
        }
        if (searchTextView != null) {
            searchTextView.setHint(R.string.hint_search);
            if (iconColor == null) {
                // Without a theme color, the hint is derived from the field's own text color using
                // the same half-opacity mask.
                searchTextView.setHintTextColor(searchTextView.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            // If the internal text field cannot be found, the hint is set through the SearchView
            // API instead.
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Events raised while the view collapses itself in code are ignored, so they
                // neither filter the list nor clear it.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // Filtering runs only when the text actually changed, because each search also
                // clears the current selection.
                if (!DbUtils2.isSameText(newText, searchQuery)) {
                    searchQuery = newText;
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameText(query, searchQuery)) {
                    searchQuery = query;
                    adapter.search(searchQuery);
                }
                return true;
            }
        });
        // Both opening and closing the search field reset the query to empty and show every record
        // again, but only if a filter was active.
        action_search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.search(searchQuery);
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This is the only item handled, and true is returned for every item id. The emptiness
        // check uses allRecords, so a search that hides all rows still allows deletion.
        if (item.getItemId() == R.id.action_delete) {
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0) {
                    deleteRecords(adapter.getSelected(), false);
                } else {
                    // With nothing selected, the delete action offers to delete the entire
                    // whitelist after confirmation.
                    new MaterialDialog.MaterialDialogBuilder(this)
                            .title(getString(R.string.confirm))
                            .content(getString(R.string.delete_all_records))
                            .positiveText(getString(R.string.action_delete))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive((dialog, which) -> {
                                new BackgroundTask3<Void>(dialog) {
                                    @Override
                                    public Void doInBackground() {
                                        // Marks every record as status -1, including ones hidden
                                        // by the current search, and saves them in one call. The
                                        // reload then finds no status-0 entries and shows the
                                        // empty-list text.
                                        for (WebsiteSettingsInfo record : adapter.getOriginalValues()) {
                                            record.setStatus(-1);
                                        }
                                        DownloadDatabase.getInstance(getApplicationContext())
                                                .saveWebsiteSettings(adapter.getOriginalValues());
                                        DbUtils2.setWhitelistChanged(true);
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess2(Void output) {
                                        new LoadRecordsTask(AdblockWhitelistActivity.this).execute();
                                    }
                                }.execute();
                            })
                            .show();
                }
            } else {
                DbUtils2.showMessage(this, getString(R.string.nothing_to_delete));
            }
        }
        return true;
    }

    /**
     * Shows the selection count in the title, for example "3 selected"; with no selection it falls
     * back to the screen title. The null checks allow calls before setup in onCreate has finished.
     */
    public final void toggleMultiSelect() {
        if (toolbar != null && adapter != null) {
            int selectedCount = adapter.getSelectedCount();
            toolbar.setTitle(selectedCount > 0 ? getString(R.string.x_selected, selectedCount) : getString(R.string.manage_website_whitelist));
        }
    }

    /**
     * The first back press only leaves multi-select; the next one closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adblock_whitelist);
        toolbar = findViewById(R.id.toolbar);
        noRecordsView = findViewById(R.id.noRecords);
        noRecordsView.setTextColor(DbUtils2.getThemeTextColor(getApplicationContext()));
        progressWheel = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        toolbar.setTitle(getString(R.string.manage_website_whitelist));
        // A failure to install the toolbar as the action bar is ignored; the title and navigation
        // icon are still set on it directly.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The toolbar's back arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                if (adapter != null && adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception ignored) {
            }
        });

        RecyclerView recyclerView = findViewById(R.id.list);
        // The adapter starts empty; LoadRecordsTask fills it through showRecords.
        adapter = new WhitelistAdapter(new ArrayList<>());
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Without an item animator, the remove and insert notifications during searches take
        // effect instantly.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        fab.setOnClickListener(v -> showAddWebsiteDialog());
        new LoadRecordsTask(this).execute();
    }

    /**
     * Called with the result of LoadRecordsTask; replace accepts a null or empty list and shows
     * the empty-list text in that case.
     */
    public void showRecords(List<WebsiteSettingsInfo> records) {
        progressWheel.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        adapter.replace(records);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
    }
}
