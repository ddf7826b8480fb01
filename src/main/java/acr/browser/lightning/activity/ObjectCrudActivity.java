/*
 * Base screen that lists the records of one database table in a RecyclerView and lets the user
 * search, sort, check and delete them, plus import and export them as text lines and reset them
 * from an asset file. Subclasses supply the table name, the sort clause, the mapping from cursor
 * rows and text lines to records, and the save logic. GetData loads every row on a background
 * task, replaces the adapter contents and reapplies the last search. Delete, import, reset and a
 * sort change each end by running GetData again. The Adapter holds two lists: originalValues with
 * all loaded records and values with the filtered rows shown; add, update and remove keep both in
 * step by id.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.ESearchView;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.rengwuxian.materialedittext.ERecyclerView;

import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.Record;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.MyTextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * T is bounded by Record so the adapter can read each record's id, name, sort key and checked
 * flag, and match it against a Pattern.
 */
public abstract class ObjectCrudActivity<T extends Record> extends MyAppCompatActivity {

    /**
     * Stays -1 until onCreate copies getSortId(); each load passes it to getDatabaseTableSortBy,
     * and the sort menu changes it.
     */
    private int lastSortId = -1;
    private MyTextView noRecord;
    private MaterialProgressBar mProgressBar;
    private View fab;
    /**
     * Created in onCreate; every method here that reads it assumes onCreate has already run.
     */
    private ObjectCrudActivity<T>.Adapter adapter;
    /**
     * Last query handed to the adapter; null or empty means no filter. GetData reapplies it after
     * a reload, so the filter survives refreshes.
     */
    private String lastSearchString;

    /**
     * An empty collection means "delete every row of the table"; fromMenuAction only chooses the
     * question text. Example: menu delete with no checked rows and 5 loaded records asks to delete
     * all, clears the table and reports 5.
     */
    private void deleteRecords(final Collection<T> recordsToBeDeleted, final boolean fromMenuAction) {
        // Warns only when nothing is selected and nothing is loaded; an empty selection with
        // loaded records falls through to the delete-all path.
        if (recordsToBeDeleted.size() == 0 && adapter.getItemOriginalCount() == 0) {
            DbUtils2.showWarning(ObjectCrudActivity.this, getString(R.string.nothing_to_delete));
            return;
        }
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(ObjectCrudActivity.this)
                .title(R.string.confirm)
                .cancelable(false);
        // Empty selection asks about all records; otherwise the menu path asks about selected
        // records and the row popup asks about this record.
        builder.content(recordsToBeDeleted.size() == 0 ? R.string.q_delete_all_records :
                (fromMenuAction ? R.string.q_delete_selected_records : R.string.q_delete_this_record));
        builder.positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> {
                    // The database delete runs in doInBackground; the dialog is closed and the
                    // list refreshed in onSuccess2.
                    new BackgroundTask3<Integer>(ObjectCrudActivity.this) {

                        @Override
                        public Integer doInBackground() {
                            final int deleteCount;
                            if (recordsToBeDeleted.size() == 0) {
                                DownloadDatabase.getInstance(getApplicationContext()).deleteAll(getDatabaseTableName());
                                // The count comes from the adapter's full list, not from the
                                // filtered rows or the database, so it reports how many records
                                // were loaded when the delete ran.
                                deleteCount = adapter.getItemOriginalCount();
                            } else {
                                // Ids go into a set, so a record passed twice is deleted and
                                // counted once; the reported count is the set size.
                                final Set<Long> ids = new HashSet<>(recordsToBeDeleted.size());
                                for (Record record : recordsToBeDeleted) {
                                    ids.add(record.getId());
                                }
                                DownloadDatabase.getInstance(getApplicationContext()).deleteByIds(getDatabaseTableName(), ids);
                                deleteCount = ids.size();
                            }
                            return deleteCount;
                        }

                        @Override
                        public void onSuccess2(Integer deleteCount) {
                            // The confirm dialog was made non-cancelable, so it is closed here
                            // once the delete has finished.
                            dialog.dismiss();
                            // Reloads from the table instead of removing rows locally, so the list
                            // matches what the database now holds.
                            new GetData().execute();
                            // A null or zero count falls back to the generic success text.
                            if (deleteCount != null && deleteCount > 0) {
                                DbUtils2.showMessage(getApplicationContext(), getString(R.string.x_records_deleted, deleteCount));
                            } else {
                                DbUtils2.showMessage(getApplicationContext(), getString(R.string.success_action));
                            }
                        }
                    }.execute();
                }).show();
    }

    /**
     * Writes every loaded record, one line each from getExportDataForRecord, into a new text file
     * in the folder the user picks.
     */
    private void exportData() {
        DownloadHelper.pickFolder(ObjectCrudActivity.this, path -> {
            // An empty path means the picker returned no folder, so nothing is written.
            if (TextUtils.isEmpty(path)) {
                DbUtils2.showWarning(getApplicationContext(), getString(R.string.select_folder));
                return;
            }
            new BackgroundTask3<Void>(ObjectCrudActivity.this) {
                @Override
                public Void doInBackground() throws Exception {
                    // The name carries DbUtils2.DATE_FORMAT of the current time, so later exports
                    // get new file names as far as that format tells the times apart.
                    final StorageFile exportedFile = new StorageFile(new StorageFile(path), "1DM_Open_url_in_app_mapping_" + DbUtils2.DATE_FORMAT.format(new Date()) + ".txt");
                    OutputStream os = null;
                    try {
                        os = exportedFile.openOutputStream();
                        // Iterates originalValues, so an active search filter does not limit what
                        // is exported.
                        for (int i = 0; i < adapter.getItemOriginalCount(); i++) {
                            final String line = getExportDataForRecord(adapter.getOriginalValues().get(i));
                            // getBytes with no argument encodes with the platform default charset.
                            os.write(line.getBytes());
                            os.write("\n".getBytes());
                        }
                        os.flush();
                        DbUtils2.closeQuietly(os);
                    } catch (Throwable t) {
                        // Remove the partially written file on failure
                        DbUtils2.closeQuietly(os);
                        // The exception is rethrown after cleanup so it leaves doInBackground
                        // instead of being swallowed.
                        DbUtils2.deleteQuietly(exportedFile);
                        throw t;
                    }
                    return null;
                }

                @Override
                public void onSuccess2(Void aVoid) {
                    DbUtils2.showMessage(getApplicationContext(), getString(R.string.export_complete));
                }
            }.execute();
        });
    }

    /**
     * Reads the picked file line by line, turns each line into a record with
     * getImportRecordFromData, skips lines that give null, then saves the rest with merging on and
     * reloads the list.
     */
    private void importData() {
        DownloadHelper.pickFile(ObjectCrudActivity.this, path -> {
            if (TextUtils.isEmpty(path)) {
                DbUtils2.showWarning(getApplicationContext(), getString(R.string.select_file));
                return;
            }
            new BackgroundTask3<Void>(ObjectCrudActivity.this) {
                @Override
                public Void doInBackground() throws Exception {
                    BufferedReader br = null;
                    try {
                        final StorageFile mappingFile = new StorageFile(path);
                        final List<T> importList = new ArrayList<>();
                        // openInputStream2 supplies the stream; the reader decodes it with the
                        // platform default charset.
                        br = new BufferedReader(new InputStreamReader(mappingFile.openInputStream2()));
                        String strLine;
                        while ((strLine = br.readLine()) != null) {
                            final T record = getImportRecordFromData(strLine);
                            if (record != null) {
                                importList.add(record);
                            }
                        }
                        // The reader is closed before saving, so the file is not held open during
                        // the save; the finally block closes it again if parsing throws first.
                        DbUtils2.closeQuietly(br);
                        // mergeOldRecords is true here, while resetData passes false for the same
                        // list type.
                        saveRecords(importList, true);
                    } finally {
                        DbUtils2.closeQuietly(br);
                    }
                    return null;
                }

                @Override
                public void onSuccess2(Void aVoid) {
                    new GetData().execute();
                    DbUtils2.showMessage(getApplicationContext(), getString(R.string.import_complete));
                }
            }.execute();
        });
    }

    /**
     * addRecord, deleteRecord and updateRecord change only the adapter's lists and notifications;
     * none of them writes to the database.
     */
    public void addRecord(T record) {
        adapter.add(record);
    }

    public void deleteRecord(int position, T record) {
        adapter.remove(position, record);
    }

    public abstract CharSequence getActivityTitle(Context cnt);

    /**
     * Queries the table ordered by the clause for lastSortId and maps each row through
     * getNextRecord. The result is never null, and the cursor is closed in finally even when
     * mapping throws.
     */
    public List<T> getAllRecordsFromDatabase() {
        Cursor c = null;
        try {
            c = DownloadDatabase.getInstance(getApplicationContext()).query(getDatabaseTableName(), getDatabaseTableSortBy(lastSortId));
            // With no rows, a new empty list with capacity 0 is returned.
            if (c.getCount() > 0) {
                final List<T> ret = new ArrayList<>(c.getCount());
                while (c.moveToNext()) {
                    ret.add(getNextRecord(c));
                }
                return ret;
            }
            return new ArrayList<>(0);
        } finally {
            DbUtils2.closeQuietly(c);
        }
    }

    public abstract String getDatabaseTableName();

    public abstract String getDatabaseTableSortBy(int sortId);

    /**
     * The base version throws, so export fails with this exception unless a subclass overrides it;
     * each returned string becomes one line of the file.
     */
    public String getExportDataForRecord(T record) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * The base version throws; an override may return null to make import and reset skip that
     * line.
     */
    public T getImportRecordFromData(String s) throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Menu resource that onCreateOptionsMenu inflates; subclasses can supply their own as long as
     * it has the item ids looked up there.
     */
    public int getMenuXml() {
        return R.menu.menu_object_crud_list;
    }

    public abstract T getNextRecord(Cursor cursor);

    /**
     * Names the asset that resetData opens with getAssets(); the base version throws, which makes
     * a reset fail.
     */
    public String getResetAssetFile() throws Exception {
        throw new Exception("Not implemented");
    }

    /**
     * Read once in onCreate as the starting sort.
     */
    public int getSortId() {
        return -1;
    }

    /**
     * Maps a sort menu item id to a sort id. With the base versions of this and getSortId, both
     * give -1, so choosing a sort item never triggers a reload.
     */
    public int getSortIdFromMenuId(int menuId) {
        return -1;
    }

    public abstract boolean isExportSupported();

    public abstract boolean isHelpSupported();

    public abstract boolean isImportSupported();

    public abstract boolean isResetSupported();

    public abstract boolean isSortSupported();

    public abstract void onAddRecordAction();

    /**
     * The views and the adapter must exist before GetData starts, because its onPreExecute touches
     * the progress bar, the fab, the adapter and noRecord.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_list);

        mProgressBar = findViewById(R.id.progressWheel);
        Toolbar toolbar = findViewById(R.id.toolbar);
        final RecyclerView list = (ERecyclerView) findViewById(R.id.list);
        fab = findViewById(R.id.fab);
        noRecord = findViewById(R.id.noRecord);
        noRecord.setTextColor(DbUtils2.getTextColor(getApplicationContext()));

        // The adapter starts empty; rows arrive from GetData.
        adapter = new Adapter(new ArrayList<>());
        list.setLayoutManager(new LinearLayoutManager(this));
        // Without an item animator, the clear-then-insert notifications from search and replace
        // redraw at once.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        toolbar.setTitle(getActivityTitle(this));
        // A failure in setSupportActionBar is ignored; the toolbar still gets its back icon and
        // listener below.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignore) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception ignore) {
            }
        });
        fab.setOnClickListener(v -> onAddRecordAction());
        // Set before the first load so the first query already uses the subclass's stored sort.
        lastSortId = getSortId();
        new GetData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so a repeated call does not add the inflated items twice.
        menu.clear();
        getMenuInflater().inflate(getMenuXml(), menu);

        Integer menuIconColor = DbUtils2.getPreferences(getApplicationContext()).getIconColor();
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // Each optional action is made visible only when its Supported method returns true;
        // nothing in this method hides an item.
        if (isImportSupported()) {
            menu.findItem(R.id.action_import).setVisible(true);
        }
        if (isExportSupported()) {
            menu.findItem(R.id.action_export).setVisible(true);
        }
        if (isResetSupported()) {
            menu.findItem(R.id.action_reset).setVisible(true);
        }
        MenuItem helpItem = null;
        if (isHelpSupported()) {
            helpItem = menu.findItem(R.id.action_help).setVisible(true);
        }
        MenuItem sortItem = null;
        if (isSortSupported()) {
            sortItem = menu.findItem(R.id.action_sort).setVisible(true);
            // Lets the subclass mark the sort item matching lastSortId.
            setMenuIdFromSortId(menu, lastSortId);
        }
        // Icon tint is applied only when the user has set a custom icon color.
        if (menuIconColor != null) {
            DownloadHelper.tintMenuItem(searchItem, menuIconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_delete), menuIconColor, true);
            DownloadHelper.tintMenuItem(helpItem, menuIconColor, true);
            DownloadHelper.tintMenuItem(sortItem, menuIconColor, true);
        }

        // The search item's action view is expected to be an ESearchView, since
        // isProgrammaticCollapse is used below.
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        final EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        final Integer searchTextColor = DbUtils2.getPreferences(getApplicationContext()).getSearchTextColor();
        if (searchTextColor != null) {
            DbUtils2.setEditTextColor(searchEditText, searchTextColor);
        }
        if (menuIconColor != null) {
            try {
                ImageView closeButton = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (closeButton != null) {
                    closeButton.setColorFilter(menuIconColor);
                }
                if (searchEditText != null) {
                    searchEditText.setTextColor(menuIconColor);
                    // Keeps the color bits and lowers the alpha: 0xFF112233 & 0x80ffffff gives
                    // 0x80112233, the same color at about half opacity for the hint.
                    searchEditText.setHintTextColor(menuIconColor & 0x80ffffff);
                }
            } catch (Throwable ignore) {
            }
        }

        // If the inner edit text is not found, the hint is set through the SearchView instead.
        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);
            if (menuIconColor == null) {
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        // Typing and submitting filter the same way; a query equal to lastSearchString is ignored,
        // so the list is not rebuilt for repeated events.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String search) {
                // Collapses that ESearchView makes itself are ignored so they do not change the
                // filter.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameString(search, lastSearchString)) {
                    lastSearchString = search;
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String search) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameString(search, lastSearchString)) {
                    lastSearchString = search;
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing or expanding the search clears any active filter and shows the full
                // list again.
                if (searchView.isProgrammaticCollapse()) {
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
                if (searchView.isProgrammaticCollapse()) {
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
     * Removes the row from the adapter only; no database call is made here.
     */
    public void onDeleteRecordAction(int position, T record) {
        deleteRecord(position, record);
    }

    public abstract void onEditRecordAction(int position, T record);

    /**
     * Any throwable from an action is shown as an error instead of escaping, and the method always
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getGroupId() == R.id.action_sort_group) {
                final int sortId = getSortIdFromMenuId(item.getItemId());
                item.setChecked(!item.isChecked());
                // Reloads only when the sort really changes; saveSortId is a no-op in this base
                // class.
                if (sortId != lastSortId) {
                    lastSortId = sortId;
                    saveSortId(lastSortId);
                    new GetData().execute();
                }
            } else if (item.getItemId() == R.id.action_help) {
                showHelp();
            } else if (item.getItemId() == R.id.action_delete) {
                // getSelectedItems reads only the displayed rows, so checked rows hidden by the
                // search are not deleted; with none checked this becomes delete-all.
                deleteRecords(adapter.getSelectedItems(), true);
            } else if (item.getItemId() == R.id.action_import) {
                importData();
            } else if (item.getItemId() == R.id.action_export) {
                exportData();
            } else if (item.getItemId() == R.id.action_reset) {
                // Reset asks for confirmation first; resetData then does its work on a background
                // task.
                new MaterialDialog.MaterialDialogBuilder(ObjectCrudActivity.this)
                        .title(R.string.confirm)
                        .cancelable(false)
                        .content(R.string.q_confirm_x, getString(R.string.reset_x, getString(R.string.domain_to_app_mapping)))
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive((dialog, which) -> {
                            try {
                                resetData();
                            } catch (Exception error) {
                                DbUtils2.showError(getApplicationContext(), error);
                            }
                        }).show();
            }
        } catch (Throwable t) {
            DbUtils2.showError(getApplicationContext(), t);
        }
        return true;
    }

    /**
     * Works like import but reads from the app's assets and saves with mergeOldRecords false.
     */
    public void resetData() {
        new BackgroundTask3<Void>(this) {
            @Override
            public Void doInBackground() throws Exception {
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(getAssets().open(getResetAssetFile())));
                    String strLine;
                    final List<T> importList = new ArrayList<>();
                    while ((strLine = br.readLine()) != null) {
                        final T lp = getImportRecordFromData(strLine);
                        if (lp != null) {
                            importList.add(lp);
                        }
                    }
                    // Closed before saving, with the finally block as a backup if parsing throws.
                    DbUtils2.closeQuietly(br);
                    saveRecords(importList, false);
                } finally {
                    DbUtils2.closeQuietly(br);
                }
                return null;
            }

            @Override
            public void onSuccess2(Void aVoid) {
                new GetData().execute();
                DbUtils2.showMessage(getApplicationContext(), getString(R.string.reset_complete));
            }
        }.execute();
    }

    /**
     * Called from doInBackground in import and reset, so it runs off the main thread.
     */
    public abstract void saveRecords(List<T> records, boolean mergeOldRecords);

    /**
     * saveSortId and setMenuIdFromSortId do nothing here; subclasses with sorting override them to
     * store and show the choice.
     */
    public void saveSortId(int sortId) {
    }

    public void setMenuIdFromSortId(Menu menu, int sortId) {
    }

    public abstract void showHelp();

    public void updateRecord(int position, T record) {
        adapter.update(position, record);
    }

    /**
     * values is the displayed, possibly filtered list and originalValues is everything loaded;
     * records in both are matched by getId.
     */
    public class Adapter extends RecyclerView.Adapter<ObjectCrudActivity<T>.Adapter.ViewHolder> {

        private final List<T> values;
        private final List<T> originalValues;

        /**
         * values is the list passed in, while originalValues is a separate copy, so filtering
         * never shrinks the full list.
         */
        public Adapter(List<T> values) {
            this.values = values;
            this.originalValues = new ArrayList<>(values);
        }

        /**
         * A record with a known id replaces the old one in place; a new record is appended and
         * originalValues is re-sorted. The displayed list is not re-sorted: with values [a(1),
         * c(3)], adding b(2) gives originalValues [a, b, c] but values [a, c, b].
         */
        public void add(T record) {
            int originalPosition = -1;
            for (int i = 0; i < originalValues.size(); i++) {
                if (originalValues.get(i).getId() == record.getId()) {
                    originalPosition = i;
                    break;
                }
            }
            if (originalPosition != -1) {
                originalValues.set(originalPosition, record);
            } else {
                originalValues.add(record);
                // Natural order compares digit runs by number, so a key "item2" sorts before
                // "item10".
                final NaturalOrderComparator noc = new NaturalOrderComparator();
                Collections.sort(originalValues, (record1, record2) -> noc.compare(record1.getSortKey(), record2.getSortKey()));
            }
            for (int p = 0; p < values.size(); p++) {
                if (values.get(p).getId() == record.getId()) {
                    values.set(p, record);
                    notifyItemChanged(p);
                    return;
                }
            }
            // A new record is shown even if it does not match the current search.
            values.add(record);
            notifyItemInserted(values.size() - 1);
        }

        /**
         * showIndicator true leaves noRecord as it is; GetData.onPreExecute hides it itself after
         * calling this.
         */
        public void clear(boolean showIndicator) {
            final int size = values.size();
            originalValues.clear();
            values.clear();
            if (size > 0) {
                notifyItemRangeRemoved(0, size);
            }
            if (!showIndicator) {
                setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Counts all loaded records, whatever the filter.
         */
        public int getItemOriginalCount() {
            return originalValues.size();
        }

        /**
         * Returns the live list, so changes made through it alter the adapter's state without any
         * notification.
         */
        public List<T> getOriginalValues() {
            return originalValues;
        }

        public List<T> getSelectedItems() {
            final List<T> selectedRecords = new ArrayList<>(values.size());
            for (T value : values) {
                if (value.isChecked()) {
                    selectedRecords.add(value);
                }
            }
            return selectedRecords;
        }

        public List<T> getValues() {
            return values;
        }

        /**
         * True only when the sizes differ, so a query that matches every record counts as
         * unfiltered.
         */
        public boolean isFiltered() {
            return originalValues.size() != values.size();
        }

        /**
         * The checked state lives on the record, so it survives view recycling and rebinding.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            final Record record = values.get(position);
            holder.name.setText(record.getName());
            holder.name.setChecked(record.isChecked());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.row_checkbox_action_list, parent, false));
        }

        /**
         * Tries the given position first and, if that row holds another id (the position may be
         * stale after a search or reload), scans the displayed list for the id.
         */
        public void remove(int position, T record) {
            int originalPosition = -1;
            for (int i = 0; i < originalValues.size(); i++) {
                if (originalValues.get(i).getId() == record.getId()) {
                    originalPosition = i;
                    break;
                }
            }
            if (originalPosition != -1) {
                originalValues.remove(originalPosition);
            }
            boolean removed = false;
            if (position >= 0 && position < values.size() && values.get(position).getId() == record.getId()) {
                values.remove(position);
                notifyItemRemoved(position);
                removed = true;
            }
            if (!removed) {
                for (int p = 0; p < values.size(); p++) {
                    if (values.get(p).getId() == record.getId()) {
                        values.remove(p);
                        notifyItemRemoved(p);
                        return;
                    }
                }
            }
        }

        /**
         * Both lists are emptied and refilled from records; null or empty input leaves them empty
         * and shows noRecord.
         */
        public void replace(List<T> records) {
            final int size = values.size();
            originalValues.clear();
            values.clear();
            if (size > 0) {
                notifyItemRangeRemoved(0, size);
            }
            if (records != null && records.size() > 0) {
                originalValues.addAll(records);
                values.addAll(records);
                notifyItemRangeInserted(0, records.size());
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Rebuilds values from originalValues on each call and matches case-insensitively. A
         * filter that is not a valid regex, such as "a(", is quoted and matched as literal text.
         */
        public void search(String filter) {
            final int size = values.size();
            values.clear();
            if (size > 0) {
                // All old rows are reported removed and all new rows inserted; there is no diffing
                // between the two lists.
                notifyItemRangeRemoved(0, size);
            }
            if (TextUtils.isEmpty(filter)) {
                values.addAll(originalValues);
            } else {
                Pattern pattern;
                try {
                    pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e) {
                    // Not a valid expression, search for the literal text
                    pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
                }
                final List<T> searchedValues = new ArrayList<>(originalValues.size());
                for (T value : originalValues) {
                    if (value.matches(pattern)) {
                        searchedValues.add(value);
                    }
                }
                values.addAll(searchedValues);
                searchedValues.clear();
            }
            if (values.size() > 0) {
                notifyItemRangeInserted(0, values.size());
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Same lookup as remove: the given position first, then a scan by id when that position
         * holds another record.
         */
        public void update(int position, T record) {
            int originalPosition = -1;
            for (int i = 0; i < originalValues.size(); i++) {
                if (originalValues.get(i).getId() == record.getId()) {
                    originalPosition = i;
                    break;
                }
            }
            if (originalPosition != -1) {
                originalValues.set(originalPosition, record);
            }
            boolean updated = false;
            if (position >= 0 && position < values.size() && values.get(position).getId() == record.getId()) {
                values.set(position, record);
                notifyItemChanged(position);
                updated = true;
            }
            if (!updated) {
                for (int p = 0; p < values.size(); p++) {
                    if (values.get(p).getId() == record.getId()) {
                        values.set(p, record);
                        notifyItemChanged(p);
                        return;
                    }
                }
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public CheckBox name;
            public View action;

            public ViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                action = view.findViewById(R.id.action);

                // The row's action button opens a popup with edit and delete for that row.
                action.setOnClickListener(v -> {
                    final int position = getAdapterPosition();
                    // NO_POSITION means the holder is not bound to a row right now, so the click
                    // is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    PopupMenu popup = new PopupMenu(ObjectCrudActivity.this, v);
                    getMenuInflater().inflate(R.menu.menu_edit_delete_row, popup.getMenu());
                    // The record is taken at click time; if the list changes before a choice is
                    // made, update and remove fall back to finding it by id.
                    final T record = values.get(position);
                    popup.setOnMenuItemClickListener(item -> {
                        if (item.getItemId() == R.id.action_edit) {
                            onEditRecordAction(position, record);
                        } else if (item.getItemId() == R.id.action_delete) {
                            // A single-row delete goes through the same confirmation and database
                            // path, with fromMenuAction false for the wording.
                            deleteRecords(new ArrayList<>(Collections.singletonList(record)), false);
                        }
                        return true;
                    });
                    popup.show();
                });

                // Tapping the row flips the record's checked flag and rebinds it; getSelectedItems
                // reads this flag for the menu delete.
                view.setOnClickListener(v -> {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final T record = values.get(position);
                    record.setChecked(!record.isChecked());
                    notifyItemChanged(position);
                });
            }
        }
    }

    /**
     * onPreExecute shows the progress bar, hides the fab and empties the list; doInBackground
     * loads all rows; onPostExecute or onError hides the progress bar and shows the fab again.
     */
    public class GetData extends BackgroundTask<List<T>> {
        @Override
        public List<T> doInBackground() {
            return getAllRecordsFromDatabase();
        }

        @Override
        public void onError(Throwable error) {
            mProgressBar.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            DbUtils2.showError(getApplicationContext(), error);
        }

        @Override
        public void onPostExecute(List<T> result) {
            mProgressBar.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            adapter.replace(result);
            // Reapplies the active filter, since replace shows every loaded record.
            if (!TextUtils.isEmpty(lastSearchString)) {
                adapter.search(lastSearchString);
            }
        }

        @Override
        public void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
            // clear(true) leaves noRecord untouched, so it is hidden explicitly on the next line
            // while loading.
            adapter.clear(true);
            noRecord.setVisibility(View.GONE);
        }
    }
}
