/*
 * Shows the filters stored as bad in the filter database and lets the user search them, select
 * several by long-press, and delete one, the selected ones, or all of them. onCreate installs an
 * empty FilterAdapter and starts LoadFiltersTask, whose result goes to setFilters, then
 * adapter.replace, then search with the current query. Deletions run in DeleteFiltersTask or
 * ClearFiltersTask. Both set the shared changed flag; the first then trims the adapter, while the
 * second reloads through LoadFiltersTask. When the activity is destroyed with changed set, an
 * AdBlockBadFilterRefreshEvent is posted.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.AdBlockBadFilterRefreshEvent;
import acr.browser.lightning.view.ESearchView;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.FilterDatabase;
import app.download.LabeledCount;
import app.download.Sentiment;

import idm.clone.internet.download.manager.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BadFiltersManagement extends MyAppCompatActivity {

    /**
     * Set in the delete and clear tasks' doInBackground and read in onDestroy, hence atomic; once
     * true it is never reset in this code.
     */
    public final AtomicBoolean changed = new AtomicBoolean(false);

    /**
     * Null until the user types; search treats null like an empty query, which shows every filter.
     */
    public String searchQuery;
    public FilterAdapter adapter;
    public View progressView;
    public TextView noRecordsView;
    public Toolbar toolbar;

    @Override
    public void onBackPressed() {
        // While a selection is active, a back press only clears it; the activity closes on a later
        // press.
        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bad_filters_management);
        toolbar = findViewById(R.id.toolbar);
        noRecordsView = findViewById(R.id.noRecords);
        noRecordsView.setTextColor(DbUtils2.getEmptyTextColor(getApplicationContext()));
        progressView = findViewById(R.id.progressWheel);
        toolbar.setTitle(getString(R.string.manage_disabled_filters));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // Mirrors onBackPressed: the arrow clears a selection before it finishes the activity.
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

        RecyclerView list = findViewById(R.id.list);


        // The adapter starts empty; rows arrive only after LoadFiltersTask calls setFilters.
        List<LabeledCount> filters = new ArrayList<>();
        adapter = new FilterAdapter(filters);
        list.setFocusable(false);
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the range remove and insert notifications that every search
        // issues apply without animation.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        // The task's constructor shows the progress wheel and hides the empty text before the
        // database read starts.
        new LoadFiltersTask(BadFiltersManagement.this).execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated call from adding the inflated items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_search_delete, menu);
        // A null icon color means no custom tint; the views keep their theme colors, and the hint
        // color is derived from the text color further down.
        final Integer iconColor = DbUtils2.getColors(getApplicationContext()).getIconColor();

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (iconColor != null) {
            DownloadHelper.tintMenuItem(searchMenuItem, iconColor, true);
            DownloadHelper.tintMenuItemIcon(menu.findItem(R.id.action_delete), iconColor);
        }
        final ESearchView searchView = (ESearchView) searchMenuItem.getActionView();
        EditText editText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        final Integer editTextColor = DbUtils2.getColors(getApplicationContext()).getTextColor();
        if (editTextColor != null) {
            DbUtils2.setEditTextColor(editText, editTextColor);
        }

        if (iconColor != null) {
            try {
                ImageView closeButton = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(iconColor);
                }
                if (editText != null) {
                    editText.setTextColor(iconColor);
                    // Masking with 0x80FFFFFF keeps the RGB part and caps alpha at 0x80, so opaque
                    // 0xFF336699 becomes the half-transparent hint color 0x80336699.
                    editText.setHintTextColor(iconColor & 0x80FFFFFF);
                }
            } catch (Throwable ignored) {
            }
        }
        if (editText != null) {
            editText.setHint(R.string.hint_search);
            if (iconColor == null) {
                editText.setHintTextColor(editText.getCurrentTextColor() & 0x80FFFFFF);
            }
        } else {
            // Without the inner EditText, the hint can only be set through the SearchView itself.
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // While the view reports a programmatic collapse, the event is swallowed without
                // touching the list; the other listeners below follow the same rule.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // The list is re-filtered only when DbUtils2.isSameText says the text differs from
                // the stored query, so repeated identical events cause no work.
                if (!DbUtils2.isSameText(s, searchQuery)) {
                    searchQuery = s;
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameText(s, searchQuery)) {
                    searchQuery = s;
                    adapter.search(searchQuery);
                }
                return true;
            }
        });
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // Opening or closing the search box resets a non-empty query to empty, which
                // brings back the full list; an already empty query causes no work.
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
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        // Listeners get the refresh event only if a delete or clear task finished its database
        // call during this activity's life.
        if (changed.get()) {
            DownloadHelper.postEvent(getApplicationContext(), new AdBlockBadFilterRefreshEvent());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            // The count comes from the unfiltered list, so delete-all is still offered when
            // filters exist but none match the search.
            final int recordCount = adapter.getItemOriginalCount();
            if (recordCount > 0) {
                // With rows selected, the selection is deleted after confirmation; otherwise the
                // dialog offers to clear every stored filter, not just the visible ones.
                if (adapter.getSelectedCount() > 0) {
                    deleteRecords(adapter.getSelected(), false);
                } else {
                    new AppDialog.Builder(BadFiltersManagement.this)
                            .title(getString(R.string.confirm))
                            .content(getString(R.string.delete_all_records))
                            .positiveText(getString(R.string.action_delete))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive(this::clearAllFiltersAsync).show();
                }
            } else {
                DbUtils2.showToast(this, getString(R.string.nothing_to_delete));
            }
        }

        // Returns true for every menu item, including ones other than delete.
        return true;
    }



    /**
     * directional only picks the single-record question over the selected-records one. The dialog
     * can't be cancelled, and DeleteFiltersTask dismisses it once the deletion succeeds.
     */
    public final void deleteRecords(final Collection<LabeledCount> selected, boolean directional) {
        new AppDialog.Builder(BadFiltersManagement.this)
                .title(R.string.confirm)
                .cancelable(false)
                .content(directional ? R.string.q_delete_this_record : R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) ->
                        deleteRecordsAsync(selected, dialog, which)
                )
                .show();
    }

    private void deleteRecordsAsync(final Collection<LabeledCount> selected, AppDialog dialog, Sentiment sentiment) {
        // The same dialog serves as the task's TaskHost and as the dialog it dismisses on success.
        new DeleteFiltersTask(BadFiltersManagement.this, dialog, selected, dialog).execute();
    }

    private void clearAllFiltersAsync(AppDialog dialog, Sentiment sentiment) {
        new ClearFiltersTask(BadFiltersManagement.this, dialog).execute();
    }

    public final void toggleMultiSelect() {
        if (toolbar == null || adapter == null) {
            return;
        }
        // Only refreshes the title: with 3 rows selected it shows the x_selected string formatted
        // with 3, and with none the screen title.
        int size = adapter.getSelectedCount();
        toolbar.setTitle(size > 0 ? getString(R.string.x_selected, size) : getString(R.string.manage_disabled_filters));
    }

    public void setFilters(List<LabeledCount> result) {
        progressView.setVisibility(View.GONE);
        // Hides the progress wheel; the search that replace ends with decides whether the empty
        // text shows.
        adapter.replace(result);
    }


    /**
     * Keeps allFilters as the full loaded set and items as the subset matching the search; adapter
     * positions always index items. Selection is keyed by each entry's getCount() value, so
     * isSelected and the click handlers compare that value rather than positions.
     */
    public class FilterAdapter extends RecyclerView.Adapter<BadFiltersManagement.FilterAdapter.FilterViewHolder> {

        public final LinkedHashMap<Integer, LabeledCount> selected;

        public final List<LabeledCount> items;
        public final List<LabeledCount> allFilters;

        public FilterAdapter(List<LabeledCount> items) {
            this.selected = new LinkedHashMap<>();
            // items is the caller's list itself, while allFilters starts as a copy; onCreate
            // passes an empty list, so both begin empty.
            this.items = items;
            this.allFilters = new ArrayList<>(items);
        }

        public boolean clearSelection() {
            return clearSelection(0);
        }

        /**
         * A positive delay postpones only the row refresh, through the toolbar's handler; the map
         * is cleared and the title updated at once. Returns whether anything was selected.
         */
        public boolean clearSelection(int delay) {
            if (selected.size() > 0) {
                selected.clear();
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

        /**
         * Empties all three collections; onDestroy calls it.
         */
        public void destroy() {
            items.clear();
            allFilters.clear();
            selected.clear();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Size of the unfiltered list, unlike getItemCount, which counts only matching rows.
         */
        public int getItemOriginalCount() {
            return allFilters.size();
        }

        /**
         * Returns the map's live values view in selection order, not a copy.
         */
        public Collection<LabeledCount> getSelected() {
            return selected.values();
        }

        public int getSelectedCount() {
            return selected.size();
        }


        @Override
        public void onBindViewHolder(BadFiltersManagement.FilterAdapter.FilterViewHolder holder, int position) {
            final LabeledCount item = items.get(position);
            holder.filterText.setText(item.getLabel());
            final boolean isSelected = isSelected(item);
            Drawable overlayForeground;
            boolean multiSelectMode;
            // Selected rows get the theme-dependent overlay as the card foreground; unselected
            // rows have it cleared, because a recycled holder may still carry it.
            if (isSelected) {
                multiSelectMode = false;
                holder.cardView.setForeground(overlayForeground = ContextCompat.getDrawable(BadFiltersManagement.this, isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
            } else {
                // The delete button is only usable while nothing is selected
                multiSelectMode = (adapter.selected.size() == 0);
                holder.cardView.setForeground(overlayForeground = null);
            }


            // Because this enabled state depends on whether anything is selected, every row must
            // be rebound when the selection turns empty or non-empty, which the click handlers do
            // with notifyDataSetChanged.
            holder.deleteButton.setClickable(multiSelectMode);
            holder.deleteButton.setFocusable(multiSelectMode);
            holder.deleteButton.setEnabled(multiSelectMode);
        }

        @Override
        public BadFiltersManagement.FilterAdapter.FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BadFiltersManagement.FilterAdapter.FilterViewHolder(getLayoutInflater().inflate(R.layout.bad_filter_row, parent, false));
        }

        public final boolean isSelected(LabeledCount result) {
            return selected.containsKey(result.getCount());
        }

        /**
         * Each entry is found in items with indexOf, so matching relies on LabeledCount equality.
         * Only entries present in the visible list are removed, from both lists, with one removal
         * notification each.
         */
        public void remove(final Collection<LabeledCount> filters) {
            if (filters == null || filters.size() == 0) {
                return;
            }
            for (LabeledCount result : filters) {
                int indexInList = items.indexOf(result);
                if (indexInList != -1) {
                    // The instance taken from items is the one removed from allFilters, since both
                    // lists hold the same objects.
                    result = items.remove(indexInList);
                    allFilters.remove(result);
                    notifyItemRemoved(indexInList);
                }
            }
            setVisibility(noRecordsView, items.size() == 0 ? View.VISIBLE : View.GONE);
            // clearSelection also refreshes the title; when nothing was selected, the title is
            // refreshed here instead.
            if (!clearSelection()) {
                toggleMultiSelect();
            }
        }

        /**
         * Drops everything including the selection, stores the new set as allFilters, then lets
         * search rebuild items under the current query; a null or empty collection leaves the list
         * empty with the empty text shown.
         */
        public void replace(Collection<LabeledCount> collection) {
            int itemCount = items.size();
            items.clear();
            allFilters.clear();
            selected.clear();
            if (itemCount > 0) {
                notifyItemRangeRemoved(0, itemCount);
            }
            if (collection != null && collection.size() > 0) {
                allFilters.addAll(collection);
            }
            search(searchQuery);
        }

        /**
         * Rebuilds items from allFilters by case-insensitive substring match on the label,
         * announced as one range removal and one range insertion. For example, the query "Ads"
         * becomes "ads", keeps a label "##.adsBox" and drops any entry whose label is null. An
         * empty or null query restores every entry. Any selection is dropped.
         */
        public void search(String query) {
            int itemCount = items.size();
            items.clear();
            selected.clear();
            if (itemCount > 0) {
                notifyItemRangeRemoved(0, itemCount);
            }
            if (TextUtils.isEmpty(query)) {
                items.addAll(allFilters);
            } else {
                query = query.toLowerCase();
                List<LabeledCount> newList = new ArrayList<>(allFilters.size());
                for (final LabeledCount result : allFilters) {
                    if (result.getLabel() != null && result.getLabel().toLowerCase().contains(query)) {
                        newList.add(result);
                    }
                }
                items.addAll(newList);
                newList.clear();
            }
            if (items.size() > 0) {
                notifyItemRangeInserted(0, items.size());
            }
            setVisibility(noRecordsView, items.size() == 0 ?  View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }


        public class FilterViewHolder extends RecyclerView.ViewHolder {
            public CardView cardView;
            public TextView filterText;
            public View deleteButton;

            public FilterViewHolder(View itemView) {
                super(itemView);
                cardView = (CardView) itemView.findViewById(com.google.android.flexbox.R.id.row);
                filterText = (TextView) itemView.findViewById(R.id.filter);
                deleteButton = itemView.findViewById(R.id.delete);


                // A plain tap acts only in selection mode, where it toggles the tapped entry;
                // outside that mode it does nothing.
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    // NO_POSITION means the holder has no current adapter position, for example
                    // while its row is being removed, so there is no item to act on.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final LabeledCount item = items.get(position);
                    if (selected.size() > 0) {
                        if (selected.containsKey(item.getCount())) {
                            selected.remove(item.getCount());
                        } else {
                            selected.put(item.getCount(), item);
                        }
                        // While others remain selected, only this row is rebound; emptying the
                        // selection rebinds every row so their delete buttons come back.
                        if (selected.size() > 0) {
                            notifyItemChanged(position);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    }
                });
                // A long-press starts selection mode with the pressed entry; if a selection
                // already exists, it returns false and leaves the event unconsumed.
                itemView.setOnLongClickListener(v -> {
                    if (selected.size() > 0) {
                        return false;
                    }
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    final LabeledCount item = items.get(position);
                    selected.put(item.getCount(), item);
                    // Every row is rebound so that all delete buttons turn off now that something
                    // is selected.
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });

                // The per-row delete removes just that entry, after the single-record
                // confirmation.
                deleteButton.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final LabeledCount item = items.get(position);
                    deleteRecords(Collections.singletonList(item), true);
                });
            }
        }

    }

    /**
     * Static, with only a weak hold on the activity, so a pending read does not keep a closed
     * activity reachable; once the reference is cleared, the result is dropped.
     */
    public static class LoadFiltersTask extends BackgroundTask<Void> {

        public final WeakReference<BadFiltersManagement> activityRef;
        public List<LabeledCount> filters;

        public LoadFiltersTask(BadFiltersManagement activity) {
            this.activityRef = new WeakReference<>(activity);
            // The views are switched in the constructor, before the background read begins.
            setVisibility(activity.progressView, View.VISIBLE);
            setVisibility(activity.noRecordsView, View.GONE);
        }

        @Override
        public Void doInBackground() {
            if (activityRef.get() != null) {
                FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(activityRef.get().getApplicationContext());
                // The result goes to setFilters unchecked; replace treats null like an empty list.
                filters = filterDatabase.getBadFilters();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (activityRef.get() != null) {
                activityRef.get().setFilters(filters);
            }
        }
    }

}
