/*
 * Shows the user's hand-entered filter strings from FilterDatabase in a searchable RecyclerView
 * list and lets the user add, bulk-edit, edit one, or delete filters. InitData loads every filter
 * on a background task and hands the list to FilterListAdapter.replace, which keeps the full list
 * in originalValues and the currently shown, search-filtered subset in values. Each database write
 * runs in a BackgroundTask3 started from its dialog, then either patches the adapter in place or
 * reloads through InitData, and sets parsingRequired. When the activity is destroyed with that
 * flag set, a ManualAdBlockRefreshEvent is posted, and finish returns the total filter count as
 * "extra_count".
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.utils.ManualAdBlockRefreshEvent;
import acr.browser.lightning.view.ESearchView;

import android.content.Intent;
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

import com.rengwuxian.materialedittext.EImageView;

import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.FilterDatabase;
import app.download.ManualFilter;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class ManualFilterSourceActivity extends MyAppCompatActivity {

    private Toolbar toolbar;
    private TextView noRecord;
    private View fab;
    private MaterialProgressBar mProgressBar;
    private FilterListAdapter adapter;
    /**
     * Last query handed to adapter.search; replace reapplies it after every reload so a refresh
     * keeps the current search. Null or empty means the whole list is shown.
     */
    private String lastSearchString;
    /**
     * Set to true after any successful add, edit, or delete, and read once in onDestroy to decide
     * whether the refresh event must be posted.
     */
    private final AtomicBoolean parsingRequired = new AtomicBoolean(false);

    /**
     * The result carries the size of originalValues, so the count is the total number of filters
     * loaded, not the number left visible by a search. No result is set if onCreate never built
     * the adapter.
     */
    @Override
    public void finish() {
        if (adapter != null) {
            setResult(RESULT_OK, new Intent().putExtra("extra_count", adapter.getItemOriginalCount()));
        }
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps items from being added twice if the menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_manual_filters, menu);
        Integer color = DbUtils2.getThemeHelper(getApplicationContext()).getIconColor();
        MenuItem item = menu.findItem(R.id.action_search);
        if (color != null) {
            DownloadHelper.setMenuItemColor(item, color, true);
            DownloadHelper.setMenuItemColor(menu.findItem(R.id.action_edit), color, true);
            DownloadHelper.setMenuItemColor(menu.findItem(R.id.action_delete), color, true);
        }
        final ESearchView searchView = (ESearchView) item.getActionView();
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        Integer textColor = DbUtils2.getThemeHelper(getApplicationContext()).getSearchTextColor();
        if (textColor != null) {
            DbUtils2.tintText(searchEditText, textColor);
        }
        // The search view's close button and text field are looked up by id and tinted; any
        // failure while tinting is ignored so the menu is still built.
        if (color != null) {
            try {
                ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(color);
                }
                if (searchEditText != null) {
                    searchEditText.setTextColor(color);
                    // hint uses the icon color at half opacity
                    searchEditText.setHintTextColor(color & 0x80ffffff);
                }
            } catch (Throwable e) {
            }
        }
        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);
            // With no theme color, the hint takes the field's own text color with the same alpha
            // mask, e.g. 0xFF000000 & 0x80ffffff gives 0x80000000.
            if (color == null) {
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            // Fallback when the text field is not found, so the hint is set through the SearchView
            // instead.
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        // Submit and change share one rule: the adapter is searched again only when the query
        // differs from lastSearchString, and events raised while the view collapses itself
        // programmatically are ignored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DbUtils2.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DbUtils2.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });
        // Both expanding and collapsing the search item reset a non-empty query to "" and search
        // with it, so the list always returns to showing every filter when the search box opens or
        // closes.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if(searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Delete removes the selected rows when a selection exists and otherwise asks to remove every
     * filter; with no filters loaded at all, an error message is shown instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            editRecords();
        } else if (item.getItemId() == R.id.action_delete) {
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0) {
                    deleteRecords(adapter.getSelected(), false);
                } else {
                    deleteAllRecords();
                }
            } else {
                DbUtils2.showError(this, getString(R.string.nothing_to_delete));
            }
        }
        return true;
    }

    /**
     * While rows are selected, the first back press only clears the selection; the next one leaves
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The adapter is created empty before the data loads, so menu handlers, back handling and
     * finish always find an adapter; InitData fills it when the background load completes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_filters);
        toolbar = findViewById(R.id.toolbar);
        RecyclerView list = findViewById(R.id.list);
        mProgressBar = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        noRecord = findViewById(R.id.noRecord);
        noRecord.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        toolbar.setTitle(getString(R.string.manual_filters));
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {}
        adapter = new FilterListAdapter(new ArrayList<>());
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The toolbar's back arrow behaves like onBackPressed: it clears a selection first and
        // finishes only when nothing is selected.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                if (adapter != null && adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception ignored) {}
        });
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the remove-all and insert-all range notifications that search
        // issues redraw the list at once without animating.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        fab.setOnClickListener(v -> showManualFilterSourceAddCombinedInfo());

        new InitData().execute();
    }

    /**
     * Asks for confirmation, then deletes the given filters from the database in the background.
     * singleRecord only picks the question text. On success the same records are removed from the
     * adapter's lists directly, without reloading from the database.
     */
    private void deleteRecords(Collection<ManualFilter> records, boolean singleRecord) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.confirm).canceledOnTouchOutside(false);
        builder.content((singleRecord) ? R.string.q_delete_this_record
                        : R.string.q_delete_selected_records)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, action) -> {
                    new BackgroundTask3<Void>(dialog) {

                        @Override
                        public Void doInBackground() throws Exception {
                            FilterDatabase db = DownloadHelper.getFilterDatabase(getApplicationContext());
                            // A missing database is reported by throwing from the background step,
                            // so onSuccess2 does not run and the adapter is left unchanged.
                            if (db == null) {
                                throw new Exception("Unable to open database");
                            }
                            db.deleteFilters(records);
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void result) {
                            parsingRequired.set(true);
                            DbUtils2.showMessage(ManualFilterSourceActivity.this, getString(R.string.success_action));
                            dialog.dismiss();
                            adapter.remove(records);
                        }
                    }.execute();
                })
                .show();
    }

    /**
     * Asks for confirmation, then removes every filter from the database and empties the adapter
     * on success, leaving the empty-list message visible.
     */
    private void deleteAllRecords() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.confirm).canceledOnTouchOutside(false);
        builder.content((R.string.q_delete_all_records))
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, action) -> {
                    new BackgroundTask3<Void>(dialog) {

                        @Override
                        public Void doInBackground() throws Exception {
                            FilterDatabase db = DownloadHelper.getFilterDatabase(getApplicationContext());
                            if (db == null) {
                                throw new Exception("Unable to open database");
                            }
                            db.clearFilters();
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void result) {
                            parsingRequired.set(true);
                            DbUtils2.showMessage(ManualFilterSourceActivity.this, getString(R.string.success_action));
                            dialog.dismiss();
                            adapter.clear();
                        }
                    }.execute();
                })
                .show();
    }

    /**
     * Opens one multi-line dialog prefilled with every loaded filter, one per line, taken from
     * originalValues so filters hidden by the current search are included too. Saving hands the
     * cleaned list to addFilters with true (the add dialog passes false) and then reloads the list
     * with InitData instead of patching the adapter.
     */
    private void editRecords() {
        try {
            StringBuilder currentFilters = new StringBuilder();
            for (ManualFilter source : adapter.getOriginalValues()) {
                currentFilters.append(source.getFilter()).append("\n");
            }
            new MaterialDialog.Builder(this)
                    .title(R.string.edit_filters)
                    .autoDismiss(false).cancelable(false).canceledOnTouchOutside(false)
                    .inputType(1)
                    .input(getString(R.string.one_per_line), currentFilters, true, (dialog, input) -> {})
                    .alwaysCallInputCallback(true)
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .onPositive((dialog, action) -> {
                        new BackgroundTask3<Void>(dialog) {

                            @Override
                            public Void doInBackground() throws Exception {
                                FilterDatabase db = DownloadHelper.getFilterDatabase(getApplicationContext());
                                if (db == null) {
                                    throw new Exception("Unable to open database");
                                }
                                String trimmedInput = MyAppCompatActivity.getTrimmedText(dialog.getInputField());
                                // Accepts both \n and \r\n line ends. Each line is trimmed, blank
                                // lines are dropped, and the LinkedHashSet keeps first-seen order
                                // while dropping exact repeats, e.g. "a\r\n b \n\na" becomes {"a",
                                // "b"}. Repeats that differ only by case are both kept here.
                                String[] lines = trimmedInput.split("\r?\n");
                                LinkedHashSet<String> filters = new LinkedHashSet<>(lines.length);
                                for (String line : lines) {
                                    line = line.trim();
                                    if (!TextUtils.isEmpty(line)) {
                                        filters.add(line);
                                    }
                                }
                                db.addFilters(filters, true);
                                filters.clear();
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void result) {
                                parsingRequired.set(true);
                                DbUtils2.showMessage(ManualFilterSourceActivity.this, getString(R.string.success_action));
                                new InitData().execute();
                                dialog.dismiss();
                            }
                        }.execute();
                    }).show();
        } catch (Throwable e) {
            DbUtils2.showError(this, e.getMessage());
        }
    }

    /**
     * Refreshes the toolbar for the current selection: the bulk-edit action is hidden while any
     * row is selected, and the title switches between the selected count and the screen title.
     */
    private void toggleMultiSelect() {
        if (toolbar != null && adapter != null) {
            int count = adapter.getSelectedCount();
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_edit);
            if (menuItem != null) {
                menuItem.setVisible(count <= 0);
            }
            toolbar.setTitle(count > 0 ? getString(R.string.x_selected, count) : getString(R.string.manual_filters));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        // Posts the refresh event only if a write succeeded during this activity's life, so simply
        // viewing or searching the list triggers nothing.
        if (parsingRequired.get()) {
            DownloadHelper.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
        }
    }

    /**
     * Opens an empty multi-line dialog for new filters; Save adds only lines that are not already
     * stored, and Cancel just closes. Because autoDismiss is off, the dialog stays open until a
     * callback dismisses it.
     */
    private void showManualFilterSourceAddCombinedInfo() {
        try {
            new MaterialDialog.Builder(this)
                    .title(R.string.add_filters)
                    .autoDismiss(false).cancelable(false).canceledOnTouchOutside(false)
                    .inputType(1)
                    .input(getString(R.string.one_per_line), null, true, (dialog, input) -> {})
                    .alwaysCallInputCallback(true)
                    .positiveText(getString(R.string.action_save))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .onPositive((dialog, action) -> {
                        new BackgroundTask3<Void>(dialog) {
                            // Written by doInBackground and read in onSuccess2; it stays false
                            // when the input is empty or every line was already present, so
                            // nothing is reported or reloaded in those cases.
                            private boolean filtersAdded = false;

                            @Override
                            public Void doInBackground() throws Exception {
                                FilterDatabase db = DownloadHelper.getFilterDatabase(getApplicationContext());
                                if (db == null) {
                                    throw new Exception("Unable to open database");
                                }
                                String trimmedInput = MyAppCompatActivity.getTrimmedText(dialog.getInputField());
                                // Empty input ends the background step early; onSuccess2 then only
                                // dismisses the dialog.
                                if (TextUtils.isEmpty(trimmedInput)) {
                                    return null;
                                }
                                String[] lines = trimmedInput.split("\r?\n");
                                LinkedHashSet<String> filters = new LinkedHashSet<>(lines.length);
                                // skip filters that already exist, ignoring case
                                Set<Integer> duplicateFilters = adapter.getUniqueManualFiltersCaseInsensitiveHashes();
                                for (String line : lines) {
                                    line = line.trim();
                                    // A line is skipped when its upper-cased hash matches one of
                                    // the stored filters, so entering "FOO" while "foo" exists
                                    // adds nothing. Repeats inside the new input are only removed
                                    // when they match exactly, so "Foo" and "foo" typed together
                                    // are both kept.
                                    if (!TextUtils.isEmpty(line) && !duplicateFilters.contains(line.toUpperCase().hashCode())) {
                                        filters.add(line);
                                    }
                                }
                                duplicateFilters.clear();
                                db.addFilters(filters, false);
                                filtersAdded = (filters.size() > 0);
                                filters.clear();
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void result) {
                                if (filtersAdded) {
                                    parsingRequired.set(true);
                                    DbUtils2.showMessage(ManualFilterSourceActivity.this, getString(R.string.success_action));
                                    new InitData().execute();
                                }
                                dialog.dismiss();
                            }
                        }.execute();
                    }).show();
        } catch (Throwable e) {
            DbUtils2.showError(this, e.getMessage());
        }
    }

    /**
     * Keeps two lists: originalValues holds every loaded filter, and values is the search-filtered
     * subset in the same order that the RecyclerView shows. mSelection maps filter id to filter in
     * the order rows were selected; a non-empty map means the list is in multi-select mode.
     */
    public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.ViewHolder> {

        private final List<ManualFilter> originalValues, values;
        private final LinkedHashMap<Integer, ManualFilter> mSelection = new LinkedHashMap<>();

        /**
         * values keeps the list passed in, while originalValues starts as a separate copy of it.
         */
        public FilterListAdapter(List<ManualFilter> values) {
            this.values = values;
            originalValues = new ArrayList<>(values);
        }

        public List<ManualFilter> getOriginalValues() {
            return originalValues;
        }

        public Collection<ManualFilter> getSelected() {
            return mSelection.values();
        }

        public int getSelectedCount() {
            return mSelection.size();
        }

        /**
         * Builds the upper-cased hash codes of every stored filter, the lookup the add dialog uses
         * to skip lines that already exist regardless of case.
         */
        public Set<Integer> getUniqueManualFiltersCaseInsensitiveHashes() {
            Set<Integer> hashes = new HashSet<>(originalValues.size());
            for (ManualFilter originalValue : originalValues) {
                hashes.add(originalValue.getFilter().toUpperCase().hashCode());
            }
            return hashes;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.row_manual_filter,
                    parent, false);
            return new ViewHolder(view);
        }

        /**
         * Selected rows get a theme-dependent overlay as foreground. A row's edit and delete
         * buttons end up enabled only when nothing at all is selected: selected rows are always
         * disabled, and unselected rows are disabled whenever another row is selected.
         */
        @Override
        public void onBindViewHolder(final FilterListAdapter.ViewHolder holder, final int position) {
            final ManualFilter filter = values.get(position);
            holder.filter.setText(filter.getFilter());
            boolean isSelected = isSelected(filter);
            boolean isMultiSelectAllowed = false;
            holder.row.setForeground(isSelected ? ContextCompat.getDrawable(ManualFilterSourceActivity.this, isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light) : null);
            if (!isSelected) {
                // row buttons are only usable while nothing is selected
                isMultiSelectAllowed = (adapter.mSelection.size() == 0);
            }
            holder.edit.setClickable(isMultiSelectAllowed);
            holder.delete.setClickable(isMultiSelectAllowed);
            holder.edit.setFocusable(isMultiSelectAllowed);
            holder.delete.setFocusable(isMultiSelectAllowed);
            holder.edit.setEnabled(isMultiSelectAllowed);
            holder.delete.setEnabled(isMultiSelectAllowed);
        }

        /**
         * Selection is matched by filter id rather than by object, so a row stays selected when it
         * is bound again.
         */
        private boolean isSelected(ManualFilter filter) {
            return mSelection.containsKey(filter.getId());
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        public int getItemOriginalCount() {
            return originalValues.size();
        }

        /**
         * Drops all rows and the selection, notifies their removal, loads the new items into
         * originalValues, then calls search with lastSearchString, which refills values and
         * notifies the insertion. A null or empty list leaves the screen showing the empty-list
         * message.
         */
        public void replace(List<ManualFilter> items) {
            int count = values.size();
            values.clear();
            originalValues.clear();
            mSelection.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (items != null && items.size() > 0) {
                originalValues.addAll(items);
            }
            search(lastSearchString);
        }

        /**
         * Rebuilds values from originalValues for the query and always clears the selection first.
         * Matching is a case-insensitive substring test: a query of "Ads" becomes "ads" and keeps
         * a filter such as "||ads.net^". Filters with a null string are skipped, and an empty or
         * null query shows every filter. Afterwards the empty-list message and the toolbar are
         * updated.
         */
        public void search(String query) {
            int count = values.size();
            values.clear();
            mSelection.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            if (TextUtils.isEmpty(query)) {
                values.addAll(originalValues);
            } else {
                query = query.toLowerCase();
                List<ManualFilter> searchItems = new ArrayList<>(originalValues.size());
                for (ManualFilter item : originalValues) {
                    if (item.getFilter() != null && item.getFilter().toLowerCase().contains(query)) {
                        searchItems.add(item);
                    }
                }
                values.addAll(searchItems);
                searchItems.clear();
            }
            if (values.size() > 0) {
                notifyItemRangeInserted(0, values.size());
            }
            MyAppCompatActivity.setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        public boolean clearSelection() {
            return clearSelection(0);
        }

        /**
         * Returns true only if there was a selection to clear. A positive delay posts the full
         * redraw through the toolbar's handler instead of running it at once; either way the
         * toolbar is refreshed immediately.
         */
        public boolean clearSelection(int delay) {
            if (mSelection.size() > 0) {
                mSelection.clear();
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

        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView row;
            public TextView filter;
            public EImageView edit, delete;

            public ViewHolder(final View view) {
                super(view);
                row = (CardView) view.findViewById(R.id.row);
                filter = view.findViewById(R.id.filter);
                edit = view.findViewById(R.id.action_edit);
                delete = view.findViewById(R.id.action_delete);

                // A tap changes the selection only while in multi-select mode. When the last
                // selected row is tapped off, the whole list is redrawn so every row's buttons
                // become enabled again; otherwise only the tapped row is redrawn.
                view.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ManualFilter item = values.get(position);
                    if (mSelection.size() > 0) {
                        if (mSelection.containsKey(item.getId())) {
                            mSelection.remove(item.getId());
                        } else {
                            mSelection.put(item.getId(), item);
                        }
                        if (mSelection.size() > 0) {
                            notifyItemChanged(position);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    }
                });
                // A long press starts multi-select with this row and redraws every row so their
                // buttons are disabled. During an existing selection it returns false, so the
                // press is not consumed and the click listener toggles the row instead.
                view.setOnLongClickListener(v -> {
                    if (mSelection.size() > 0) {
                        return false;
                    }
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return true;
                    }
                    ManualFilter item = values.get(position);
                    mSelection.put(item.getId(), item);
                    notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });
                // Edits a single filter in its own dialog. The position read here is reused after
                // the background save to redraw that row, and errors are shown on the input field
                // while the dialog stays open.
                edit.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final ManualFilter item = values.get(position);
                    new MaterialDialog.Builder(ManualFilterSourceActivity.this)
                            .title(R.string.edit_filter)
                            .autoDismiss(false).cancelable(false).canceledOnTouchOutside(false)
                            .inputType(1)
                            .input((String) null, item.getFilter(), true, (dialog, input) -> {})
                            .minLines(5).maxLines(8)
                            .positiveText(getString(R.string.action_save))
                            .negativeText(getString(R.string.action_cancel))
                            .onNegative((dialog, action) -> dialog.dismiss())
                            .onPositive((dialog, action) -> {
                                new BackgroundTask3<String>(dialog) {

                                    @Override
                                    public String doInBackground() throws Exception {
                                        FilterDatabase db = DownloadHelper.getFilterDatabase(getApplicationContext());
                                        if (db == null) {
                                            throw new Exception("Unable to open database");
                                        }
                                        String trimmedInput = MyAppCompatActivity.getTrimmedText(dialog.getInputField());
                                        // Line ends are normalized and only the first line is
                                        // kept, so "foo\nbar" saves as "foo". The checks run in
                                        // order: empty input, a case-insensitive clash with
                                        // another filter's text, no change, and only then the
                                        // database update.
                                        trimmedInput = (DbUtils2.replaceNewlines(trimmedInput, "\n").trim());
                                        // only the first line is kept
                                        int index = trimmedInput.indexOf('\n');
                                        if (index != -1) {
                                            trimmedInput = trimmedInput.substring(0, index);
                                        }
                                        if (TextUtils.isEmpty(trimmedInput)) {
                                            // A returned string is an error message; null means
                                            // the save succeeded, which is how onSuccess2 tells
                                            // the two outcomes apart.
                                            return getString(R.string.please_enter_valid_x, getString(R.string.filter).toLowerCase());
                                        }
                                        if (adapter.exists(item.getId(), trimmedInput)) {
                                            return getString(R.string.filter_exists);
                                        }
                                        if (DbUtils2.isUnchanged(trimmedInput, item.getFilter())) {
                                            return getString(R.string.no_change_made);
                                        }
                                        db.updateFilter(item.getId(), trimmedInput);
                                        // The ManualFilter object is changed in place, so the
                                        // adapter already holds the new text, and update only has
                                        // to redraw the row.
                                        item.setFilter(trimmedInput);
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess2(String result) {
                                        if (TextUtils.isEmpty(result)) {
                                            parsingRequired.set(true);
                                            DbUtils2.showMessage(ManualFilterSourceActivity.this, getString(R.string.success_action));
                                            adapter.update(position, item);
                                            dialog.dismiss();
                                        } else {
                                            dialog.getInputField().setError(result);
                                        }
                                    }
                                }.execute();
                            }).show();
                });
                // Deletes just this row's filter, with the single-record confirmation text.
                delete.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    deleteRecords(Collections.singletonList(values.get(position)), true);
                });
            }
        }

        /**
         * When a different object is given, it replaces the old one at index in values and at the
         * old one's position in originalValues. When the object is the same, as after an in-place
         * edit, only the row is redrawn.
         */
        public void update(int index, ManualFilter newItem) {
            ManualFilter oldItem = values.get(index);
            if (oldItem != newItem) {
                values.set(index, newItem);
                int originalIndex = originalValues.indexOf(oldItem);
                if (originalIndex != -1) {
                    originalValues.set(originalIndex, newItem);
                }
            }
            notifyItemChanged(index);
        }

        /**
         * Removes the row at index from both lists, shows the empty-list message if nothing
         * remains, and ends any selection.
         */
        public void remove(int index) {
            ManualFilter value = values.remove(index);
            originalValues.remove(value);
            notifyItemRemoved(index);
            MyAppCompatActivity.setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            clearSelection();
        }

        /**
         * Each item is looked up in values with indexOf and removed from values and
         * originalValues, with the removal notified at its current index so later positions stay
         * right. An item that is not currently shown is left in both lists. If no selection was
         * cleared, the toolbar is still refreshed so the title matches.
         */
        public void remove(Collection<ManualFilter> items) {
            if (items == null || items.size() == 0) {
                return;
            }
            for (ManualFilter item : items) {
                int index = values.indexOf(item);
                if (index != -1) {
                    ManualFilter value = values.remove(index);
                    originalValues.remove(value);
                    notifyItemRemoved(index);
                }
            }
            MyAppCompatActivity.setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            if (!clearSelection()) {
                toggleMultiSelect();
            }
        }

        /**
         * Empties both lists and the selection, notifies the removal of every shown row, then
         * shows the empty-list message and resets the toolbar.
         */
        public void clear() {
            int count = values.size();
            values.clear();
            originalValues.clear();
            mSelection.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            MyAppCompatActivity.setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        /**
         * Empties all three collections without notifying the RecyclerView, since it is called
         * from onDestroy.
         */
        public void destroy() {
            values.clear();
            originalValues.clear();
            mSelection.clear();
        }

        /**
         * True when a filter other than the one with this id has the same text, compared
         * case-insensitively, e.g. "FOO" matches "foo" unless "foo" belongs to the filter being
         * edited.
         */
        private boolean exists(int id, String name) {
            name = name.toUpperCase();
            String value;
            for (ManualFilter source : originalValues) {
                if (source.getId() != id) {
                    value = source.getFilter();
                    if (name.equals(value.toUpperCase())) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Appends to both lists and shows the new row even when a search is active, since it skips
         * the query check that search applies.
         */
        public void add(ManualFilter item) {
            originalValues.add(item);
            values.add(item);
            notifyItemInserted(values.size() - 1);
            MyAppCompatActivity.setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Loads every filter in the background and passes it to adapter.replace. The progress bar
     * hides the add button and the empty-list message until loading finishes.
     */
    public class InitData extends BackgroundTask<List<ManualFilter>> {

        private Throwable error;

        @Override
        public void onPreExecute() {
            MyAppCompatActivity.setVisibility(mProgressBar, View.VISIBLE);
            MyAppCompatActivity.setVisibility(noRecord, View.GONE);
            MyAppCompatActivity.setVisibility(fab, View.GONE);
        }

        /**
         * Failures are stored in error rather than thrown, and an empty list is returned, so
         * onPostExecute always runs replace and clears the old rows.
         */
        @Override
        public List<ManualFilter> doInBackground() {
            try {
                FilterDatabase db = DownloadHelper.getFilterDatabase(getApplicationContext());
                if (db == null) {
                    error = new Exception("Unable to open database");
                    return new ArrayList<>(0);
                }
                return db.getAllFilters();
            } catch (Throwable e) {
                error = e;
            }
            return new ArrayList<>(0);
        }

        @Override
        public void onPostExecute(List<ManualFilter> list) {
            MyAppCompatActivity.setVisibility(mProgressBar, View.GONE);
            MyAppCompatActivity.setVisibility(fab, View.VISIBLE);
            // The error is shown first, then replace still runs with the empty list so the screen
            // ends in the empty-list state.
            if (error != null) {
                DbUtils2.showError(ManualFilterSourceActivity.this, error.getMessage());
            }
            adapter.replace(list);
        }
    }
}
