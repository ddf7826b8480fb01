/*
 * Lets the user view, search, add, edit, toggle, delete, import and export the hosts in the
 * database's whitelist table. LoadHostsTask reads every row off the UI thread and hands it to
 * showHosts, which fills HostsAdapter. The adapter keeps the full list in original, the rows
 * matching searchQuery in filtered, and multi-selected rows in selected. Database writes run in
 * background tasks or on TaskExecutor, and each write sets the shared changed flag. onDestroy
 * reads that flag to decide whether to post AdBlockWhitelistRefreshEvent.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.AdBlockWhitelistRefreshEvent;
import acr.browser.lightning.utils.Utils;
import acr.browser.lightning.view.ESearchView;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.DialogAction;
import app.download.BackgroundTask;
import app.download.MaterialDialog;
import app.download.DbUtils;
import app.download.StorageFile;
import app.download.BackgroundTask3;
import app.download.TaskExecutor;
import app.download.SelectionItem;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HostsWhitelistManagement extends MyAppCompatActivity {

    public Toolbar toolbar;
    public TextView noRecord;
    public View progressWheel, fab;
    public HostsAdapter adapter;
    /**
     * Atomic because background tasks set it while onDestroy reads it on the UI thread; once true
     * it is never reset.
     */
    public final AtomicBoolean changed = new AtomicBoolean(false);
    /**
     * Current filter text; null until the first query, which search treats the same as empty
     * through TextUtils.isEmpty.
     */
    public String searchQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hosts_whitelist);

        toolbar = findViewById(R.id.toolbar);
        noRecord = findViewById(R.id.noRecord);
        noRecord.setTextColor(DbUtils.getThemeTextColor(getApplicationContext()));
        progressWheel = findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);

        toolbar.setTitle(getString(R.string.manage_hosts_whitelist));
        // A failure to install the toolbar as action bar is ignored; the title, navigation icon
        // and click handler are still set directly on the toolbar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            // ignore
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The back arrow behaves like onBackPressed: the first press leaves selection mode and
        // only a press with nothing selected finishes the activity.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                if (adapter != null && adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception e) {
            }
        });

        final RecyclerView recyclerView = findViewById(R.id.list);
        // Starts empty; LoadHostsTask fills it through showHosts once the database read finishes.
        adapter = new HostsAdapter(new ArrayList<>());
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the range remove and insert notifications sent by search and
        // replace redraw at once.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // Position -1 with a null selection opens the dialog in add mode, multiline so several
        // hosts can be entered at once.
        fab.setOnClickListener(v -> showHostDialog(-1, null, true));

        // The LoadHostsTask constructor changes visibility on progressWheel, noRecord and fab, so
        // those fields must be assigned before this line.
        new LoadHostsTask(HostsWhitelistManagement.this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so a repeated call does not add the inflated items twice.
        menu.clear();
        getMenuInflater().inflate(R.menu.hosts_whitelist_sources, menu);

        final Integer tintColor = DbUtils.getThemeColors(getApplicationContext()).getTintColor();

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // A null tint means the theme defines none, and the icons keep their default colours.
        if (tintColor != null) {
            DownloadHelper.setIconTint(searchItem, tintColor, true);
            DownloadHelper.setIconTint(menu.findItem(R.id.action_delete_all), tintColor);
        }

        // The cast requires the menu resource to declare ESearchView as the search item's action
        // view.
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        final EditText searchEditText = searchView.findViewById(com.google.android.material.R.id.search_src_text);

        final Integer textColor = DbUtils.getThemeColors(getApplicationContext()).getTextColor();
        if (textColor != null)
            DbUtils.tintEditText(searchEditText, textColor);
        // Any failure while tinting the close button or text is swallowed, so the search still
        // works untinted.
        if (tintColor != null) {
            try {
                final ImageView mCloseButton = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (mCloseButton != null) {
                    mCloseButton.setColorFilter(tintColor);
                }
                if (searchEditText != null) {
                    searchEditText.setTextColor(tintColor);
                    // hint uses the tint colour at half opacity
                    searchEditText.setHintTextColor(tintColor & 0x80FFFFFF);
                }
            } catch (Throwable e) {
            }
        }
        if (searchEditText != null) {
            searchEditText.setHint(R.string.hint_search);
            if (tintColor == null) {
                // With no tint, the hint keeps the field's own colour with the alpha cut to at
                // most the top bit, e.g. 0xFF336699 becomes 0x80336699.
                searchEditText.setHintTextColor(searchEditText.getCurrentTextColor() & 0x80FFFFFF);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // While the view reports a programmatic collapse, text events are swallowed and
                // the list is left as it is.
                if (searchView.isProgrammaticCollapse())
                    return true;
                // Re-filtering only when the text really changed matters because search also
                // clears the current selection.
                if (!DbUtils.isSameText(s, searchQuery)) {
                    searchQuery = s;
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                if (searchView.isProgrammaticCollapse())
                    return true;
                if (!DbUtils.isSameText(s, searchQuery)) {
                    searchQuery = s;
                    adapter.search(searchQuery);
                }
                return true;
            }
        });

        // Both opening and closing the search reset a non-empty query to empty, so the full list
        // is shown either way.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse())
                    return true;
                if (!TextUtils.isEmpty(searchQuery)) {
                    searchQuery = "";
                    adapter.search(searchQuery);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse())
                    return true;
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
        // destroy empties all three adapter collections.
        if (adapter != null)
            adapter.destroy();
        // The refresh event goes out only if some write happened during this visit.
        if (changed.get())
            DownloadHelper.sendEvent(getApplicationContext(), new AdBlockWhitelistRefreshEvent());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With rows selected, delete-all deletes only those rows after a yes/no confirmation; with
        // none selected, it asks to clear the whole table.
        if (item.getItemId() == R.id.action_delete_all) {
            // Counts every stored host, not just the rows matching the current search.
            if (adapter.getItemOriginalCount() > 0) {
                if (adapter.getSelectedCount() > 0)
                    deleteRecords(adapter.getSelected(), false);
                else
                    new MaterialDialog.MaterialDialogBuilder(HostsWhitelistManagement.this)
                            .title(getString(R.string.confirm))
                            .content(getString(R.string.delete_all_records))
                            .positiveText(getString(R.string.action_delete))
                            .negativeText(getString(R.string.action_cancel))
                            .onPositive((dialog, which) -> new BackgroundTask3<Void>(dialog) {
                                @Override
                                public Void doInBackground() {
                                    // Clears the whole table; the list is then rebuilt by a fresh
                                    // LoadHostsTask instead of being emptied in place.
                                    DownloadDatabase.getInstance(HostsWhitelistManagement.this.getApplicationContext()).clearHostWhitelist();
                                    changed.set(true);
                                    return null;
                                }

                                @Override
                                public void onSuccess2(Void result) {
                                    new LoadHostsTask(HostsWhitelistManagement.this).execute();
                                }
                            }.execute())
                            .show();
            } else {
                DbUtils.showErrorToast(this, getString(R.string.nothing_to_delete));
            }
        } else if (item.getItemId() == R.id.action_import) {
            // The chosen file comes back in onActivityResult under request code 129, the import
            // branch.
            startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 114), 129);
        } else if (item.getItemId() == R.id.action_export) {
            // Export is refused only when the full list is empty, whatever the current search
            // shows.
            if (adapter.getItemOriginalCount() == 0) {
                DbUtils.showErrorToast(getApplicationContext(), getString(R.string.nothing_to_export));
            } else {
                startActivityForResult(new Intent(this, FolderPicker.class).
                        putExtra("type", 140), 128);
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final String format;
        if (requestCode == 129) {
            if (resultCode != RESULT_OK)
                return;
            // A missing Intent or result extra leaves format null, which falls through to the
            // invalid-path toast at the end.
            format = data != null ? data.getStringExtra("result") : null;
            if (!DbUtils.isNullOrEmpty(format)) {
                new DialogAsyncTask(this) {

                    public Throwable error = null;

                    @Override
                    public Void doInBackground() {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new InputStreamReader(new StorageFile(format).openInputStream2()));
                            // The HashSet drops repeated hosts within the file before anything is
                            // written.
                            final Set<String> hosts = new HashSet<>();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                try {
                                    // A line that throws or parses to empty is skipped, so one bad
                                    // line does not abort the import.
                                    line = DbUtils.parseHost(line);
                                    if (!DbUtils.isNullOrEmpty(line))
                                        hosts.add(line);
                                } catch (Exception e) {
                                    // skip lines that cannot be parsed
                                }
                            }
                            // The batch insert and the changed flag happen only when at least one
                            // host was parsed; an empty file still reports success and reloads.
                            if (hosts.size() > 0) {
                                DownloadDatabase.getInstance(getApplicationContext()).insertHostWhitelistBatch(hosts);
                                changed.set(true);
                                hosts.clear();
                            }
                        } catch (Throwable e) {
                            // Any failure, including failing to open the file, is kept for
                            // onPostExecute, which shows its message on the UI thread.
                            error = e;
                        } finally {
                            Utils.close(reader);
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (error != null) {
                            DbUtils.showErrorToast(HostsWhitelistManagement.this.getApplicationContext(), error.getMessage());
                        } else {
                            DbUtils.showToast(HostsWhitelistManagement.this.getApplicationContext(), getString(R.string.success_action));
                            new LoadHostsTask(HostsWhitelistManagement.this).execute();
                        }
                    }
                }.execute();
                // Returning here skips the invalid-path toast meant for an empty result.
                return;
            }
        } else {
            // Every request code other than 129 and 128, and any result that is not OK, ends here
            // silently.
            if (requestCode != 128 || resultCode != RESULT_OK)
                return;
            format = data != null ? data.getStringExtra("result") : null;
            if (!DbUtils.isNullOrEmpty(format)) {

                new DialogAsyncTask(this) {

                    public Throwable error = null;
                    public StorageFile exportFile = null;

                    @Override
                    public Void doInBackground() {
                        OutputStream outputStream = null;
                        try {
                            // The name is the picked folder plus a fixed prefix, the current date
                            // in DbUtils.dateFormat, and a .txt suffix.
                            exportFile = new StorageFile(format + "/1DM_Hosts_Whitelist_" + DbUtils.dateFormat.format(new Date()) + ".txt");
                            outputStream = exportFile.openOutputStream();
                            // Writes the full original list, not the filtered rows, one host per
                            // line ending in a newline, encoded with the platform default charset.
                            for (int i = 0; i < adapter.getItemOriginalCount(); i++) {
                                SelectionItem id = adapter.getOriginalValues().get(i);
                                outputStream.write(id.getHost().getBytes());
                                outputStream.write("\n".getBytes());
                            }
                            outputStream.flush();
                        } catch (Exception error) {
                            // On failure the partly written file is deleted, and any error from
                            // that delete is ignored.
                            this.error = error;
                            try {
                                if (exportFile != null)
                                    exportFile.delete();
                            } catch (Throwable e) {
                                // ignore
                            }
                        } finally {
                            // The stream is closed on every path, success or failure, and close
                            // errors are ignored.
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Throwable e) {
                                    // ignore
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        if (error != null) {
                            DbUtils.showErrorToast(HostsWhitelistManagement.this.getApplicationContext(), error.getMessage());
                        } else {
                            // The exported path is wrapped in bold tags and rendered through
                            // Html.fromHtml inside the success message.
                            DbUtils.showToast(HostsWhitelistManagement.this.getApplicationContext(), Html.fromHtml(HostsWhitelistManagement.this.getString(R.string.export_file_success, "<b>" + exportFile.getPath() + "</b>")));
                        }
                    }
                }.execute();
                return;
            }
        }
        // Reached only when an import or export result was OK but carried no usable path.
        DbUtils.showErrorToast(getApplicationContext(), getString(R.string.invalid_path));
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, matching the toolbar arrow.
        if (adapter != null && adapter.getSelectedCount() > 0)
            adapter.clearSelection();
        else
            super.onBackPressed();
    }

    /**
     * Shows the selection count as the title, e.g. 3 selected rows gives x_selected formatted with
     * 3, and restores the screen title when the count is 0.
     */
    public final void toggleMultiSelect() {
        if (toolbar != null && adapter != null) {
            final int count = adapter.getSelectedCount();
            toolbar.setTitle(count > 0 ? getString(R.string.x_selected, count) : getString(R.string.manage_hosts_whitelist));
        }
    }

    /**
     * position -1 with a null selection means "add". multiline lets one dialog add several hosts,
     * one per line. Auto-dismiss is off, so the dialog stays open until SaveWhitelistHostTask succeeds or
     * the user cancels.
     */
    public final void showHostDialog(final int position, final SelectionItem selection, boolean multiline) {
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(HostsWhitelistManagement.this)
                .autoDismiss(false)
                .title((selection != null ? getString(R.string.action_edit) : getString(R.string.add)) + "!")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
                .inputMultiline(multiline)
                .minLines(8)
                .maxLines(8)
                .input(multiline ? (getString(R.string.title_domain) + "(" + getString(R.string.one_per_line) + ")") : getString(R.string.title_domain), selection != null ? selection.getHost() : "", false, HostsWhitelistManagement::onTextChanged);
        // Because positive auto-dismiss is off, saveHost and SaveWhitelistHostTask decide when the
        // dialog closes.
        builder.positiveText(selection != null ? getString(R.string.action_edit) : getString(R.string.add))
                .negativeText(getString(R.string.action_cancel))
                .onNegative(HostsWhitelistManagement::dismissDialog)
                .autoDismissOnPositive(false)
                .onPositive((dialog, which) -> saveHost(multiline, selection, position, dialog, which))
                .show();
    }

    private void saveHost(boolean multiline, SelectionItem selection, int position, MaterialDialog dialog, DialogAction which) {
        // Trimmed, so input made only of whitespace counts as empty.
        final String host = MyAppCompatActivity.getTrimmedText(dialog.getInputField());
        if (host.length() > 0) {
            // In multiline mode the text is split on LF or CRLF and duplicates collapse, e.g.
            // "a.com\r\nb.com\na.com" gives {a.com, b.com}; blank lines become empty strings that
            // the task skips.
            final Set<String> urls = new HashSet<>(Arrays.asList(multiline ? host.split("\r?\n") : new String[]{host}));
            // When editing, an unchanged host (per DbUtils.isSameHost) just closes the dialog
            // without a database write; in add mode selection is null, so the task always runs.
            if (selection == null || !DbUtils.isSameHost(host, selection.getHost())) {
                new SaveWhitelistHostTask(this, dialog, selection, urls, host, dialog, position).execute();
            } else {
                dialog.dismiss();
            }
        } else {
            // Empty input opens a separate error dialog and leaves the input dialog open.
            new MaterialDialog.MaterialDialogBuilder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(getString(R.string.invalid_url))
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    /**
     * titleDownload picks the single-record question over the selected-records one; either way the
     * same DeleteHostsTask runs.
     */
    public final void deleteRecords(final Collection<SelectionItem> collection, final boolean titleDownload) {
        new MaterialDialog.MaterialDialogBuilder(HostsWhitelistManagement.this)
                .title(R.string.confirm)
                .cancelable(false)
                .content((titleDownload ? R.string.q_delete_this_record : R.string.q_delete_selected_records))
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> confirmDelete(collection, dialog, which))
                .show();
    }

    private void confirmDelete(Collection<SelectionItem> collection, MaterialDialog dialog, DialogAction which) {
        // The confirmation dialog is passed both as task host and as the dialog the task dismisses
        // on success.
        new DeleteHostsTask(this, dialog, collection, dialog).execute();
    }

    /**
     * Intentionally empty: the input is checked only when it is submitted, in saveHost and
     * SaveWhitelistHostTask.
     */
    public static void onTextChanged(MaterialDialog dialog, CharSequence input) {
    }

    public static void dismissDialog(MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
    }

    /**
     * Hides the progress wheel shown by LoadHostsTask and brings the add button back before
     * refilling the list.
     */
    public void showHosts(List<SelectionItem> hosts) {
        progressWheel.setVisibility(View.GONE);
        fab.setVisibility(View.VISIBLE);
        adapter.replace(hosts);
    }

    /**
     * Loads the whole whitelist table on a background thread and delivers it to showHosts.
     */
    public static class LoadHostsTask extends BackgroundTask<Void> {

        /**
         * A weak reference, so a pending load does not keep a finished activity alive; if it has
         * been collected, the load and delivery are skipped.
         */
        public final WeakReference<HostsWhitelistManagement> management;
        public List<SelectionItem> hosts;

        public LoadHostsTask(HostsWhitelistManagement management) {
            this.management = new WeakReference<>(management);
            // The constructor changes views, so it must be built on the UI thread.
            management.progressWheel.setVisibility(View.VISIBLE);
            management.noRecord.setVisibility(View.GONE);
            management.fab.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground() {
            if (management.get() != null)
                hosts = DownloadDatabase.getInstance(management.get().getApplicationContext()).getWhitelistItems();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (management.get() != null)
                management.get().showHosts(hosts);
        }
    }

    /**
     * Shows the filtered rows with a checkbox for each host's enabled state, a long-press
     * multi-select mode, and a per-row edit/delete menu.
     */
    public class HostsAdapter extends RecyclerView.Adapter<HostsAdapter.ViewHolder> {

        /**
         * original holds every loaded host; filtered holds the rows shown for searchQuery and is
         * what positions refer to.
         */
        public final List<SelectionItem> original, filtered;
        /**
         * Selected rows keyed by id; the LinkedHashMap keeps them in the order they were picked.
         */
        public final LinkedHashMap<Long, SelectionItem> selected = new LinkedHashMap<>();

        public HostsAdapter(List<SelectionItem> hosts) {
            // filtered is the passed list itself, while original is a separate copy of it.
            original = new ArrayList<>((this.filtered = hosts));
        }

        @Override
        public HostsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HostsAdapter.ViewHolder(getLayoutInflater().inflate(R.layout.hosts_source_row, parent, false));
        }

        public final boolean isSelected(SelectionItem id) {
            return selected.containsKey(id.getId());
        }

        @Override
        public void onBindViewHolder(final HostsAdapter.ViewHolder holder, final int position) {
            final SelectionItem id = filtered.get(position);
            // The checkbox shows the stored enabled flag, which a plain click toggles.
            holder.checkBox.setChecked(id.isChecked());
            holder.domain.setText(id.getHost());
            boolean clickable;
            // A selected row gets a theme-dependent overlay and its action button is disabled.
            if (isSelected(id)) {
                holder.row.setForeground(ContextCompat.getDrawable(HostsWhitelistManagement.this, isDarkTheme() ? R.color.selection_overlay_dark : R.color.selection_overlay_light));
                clickable = false;
            } else {
                // An unselected row's action button works only while nothing is selected, so the
                // row menu is unavailable in selection mode.
                clickable = adapter.selected.size() == 0;
                holder.row.setForeground(null);
            }
            holder.action.setClickable(clickable);
            holder.action.setFocusable(clickable);
            holder.action.setEnabled(clickable);
        }

        @Override
        public int getItemCount() {
            return filtered.size();
        }

        public int getItemOriginalCount() {
            return original.size();
        }

        public boolean clearSelection() {
            return clearSelection(0);
        }

        /**
         * Returns true only if something was cleared, which lets remove avoid a second title
         * update. A positive delay posts the full refresh on the toolbar instead of running it
         * now.
         */
        public boolean clearSelection(int delay) {
            if (selected.size() > 0) {
                selected.clear();
                if (delay > 0)
                    toolbar.postDelayed(HostsAdapter.this::notifyDataSetChanged, delay);
                else
                    HostsAdapter.this.notifyDataSetChanged();
                toggleMultiSelect();
                return true;
            }
            return false;
        }

        /**
         * Called from onDestroy; it empties the lists without notifying the RecyclerView.
         */
        public void destroy() {
            filtered.clear();
            original.clear();
            selected.clear();
        }

        public int getSelectedCount() {
            return selected.size();
        }

        /**
         * Returns the map's live values view, not a copy, so it changes when the selection is
         * cleared.
         */
        public Collection<SelectionItem> getSelected() {
            return selected.values();
        }

        /**
         * Returns the backing list itself; the export task reads it from a background thread.
         */
        public List<SelectionItem> getOriginalValues() {
            return original;
        }

        /**
         * Checks only the filtered list. Null or empty input counts as present, so
         * SaveWhitelistHostTask never inserts it.
         */
        public boolean containsHost(String host) {
            if (DbUtils.isNullOrEmpty(host))
                return true;
            for (int i = 0; i < filtered.size(); i++) {
                if (DbUtils.isSameHost(filtered.get(i).getHost(), host)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Drops all rows and the selection, tells the view they are gone, loads the new list into
         * original, and then re-runs the current search to rebuild filtered.
         */
        public void replace(Collection<SelectionItem> hosts) {
            int len = filtered.size();
            filtered.clear();
            original.clear();
            selected.clear();
            if (len > 0)
                notifyItemRangeRemoved(0, len);
            if (hosts != null && hosts.size() > 0)
                original.addAll(hosts);
            search(searchQuery);
        }

        public void remove(Collection<SelectionItem> items) {
            if (items != null && items.size() != 0) {
                for (SelectionItem item : items) {
                    // Items are looked up by equality, one at a time, so each index is taken after
                    // the earlier removals have already shifted the list.
                    int index = filtered.indexOf(item);
                    if (index != -1) {
                        SelectionItem goon = filtered.remove(index);
                        original.remove(goon);
                        notifyItemRemoved(index);
                    }
                }
                setVisibility(noRecord, filtered.size() == 0 ? View.VISIBLE : View.GONE);
                // clearSelection updates the title itself when it clears something; otherwise the
                // title is refreshed here.
                if (!clearSelection())
                    toggleMultiSelect();
            }
        }

        /**
         * Rebuilds filtered from original by case-insensitive substring match, e.g. query "Cdn"
         * keeps "cdn.host.org". An empty or null query keeps everything. Any selection is dropped.
         */
        public void search(String query) {
            int size = filtered.size();
            filtered.clear();
            selected.clear();
            // Removal and insertion are sent as two whole ranges instead of computing a diff.
            if (size > 0)
                notifyItemRangeRemoved(0, size);
            if (TextUtils.isEmpty(query))
                filtered.addAll(original);
            else {
                query = query.toLowerCase();
                final List<SelectionItem> ids = new ArrayList<>(original.size());
                for (SelectionItem id : original) {
                    if (id.getHost() != null && id.getHost().toLowerCase().contains(query))
                        ids.add(id);
                }
                filtered.addAll(ids);
                ids.clear();
            }
            if (filtered.size() > 0)
                notifyItemRangeInserted(0, filtered.size());
            // The no-record label shows whenever nothing matches, including when a search hides
            // every host.
            setVisibility(noRecord, filtered.size() == 0 ? View.VISIBLE : View.GONE);
            toggleMultiSelect();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public CardView row;
            public CheckBox checkBox;
            public TextView domain;
            public View action;

            public ViewHolder(View view) {
                super(view);
                row = view.findViewById(com.google.android.flexbox.R.id.row);
                checkBox = view.findViewById(R.id.selection);
                domain = view.findViewById(R.id.domain);
                action = view.findViewById(R.id.action);

                // In selection mode a tap adds or removes the row from the selection; otherwise it
                // flips the host's enabled flag and saves it on TaskExecutor.
                itemView.setOnClickListener(v -> {
                    final int adapterPosition = getAdapterPosition();
                    // -1 means the holder is no longer bound to a position, so the click is
                    // ignored.
                    if (adapterPosition == -1)
                        return;

                    final SelectionItem selection = filtered.get(adapterPosition);
                    if (selected.size() > 0) {
                        if (selected.containsKey(selection.getId())) {
                            selected.remove(selection.getId());
                        } else {
                            selected.put(selection.getId(), selection);
                        }

                        // When the last selected row is removed, a full refresh is needed so every
                        // row's action button becomes usable again.
                        if (selected.size() > 0)
                            notifyItemChanged(adapterPosition);
                        else
                            notifyDataSetChanged();
                        toggleMultiSelect();
                    } else {
                        // The flag is flipped in memory first, so the redraw shows it while the
                        // database write runs on the executor.
                        selection.setChecked(!selection.isChecked());
                        TaskExecutor.getInstance().execute(() -> updateHost(selection));
                        notifyItemChanged(adapterPosition);
                    }
                });

                // A long press starts selection mode only when nothing is selected yet; during
                // selection it returns false and plain clicks do the toggling.
                itemView.setOnLongClickListener(v -> {
                    if (selected.size() > 0)
                        return false;
                    final int adapterPosition = getAdapterPosition();
                    if (adapterPosition == -1)
                        return true;
                    SelectionItem id = filtered.get(adapterPosition);
                    selected.put(id.getId(), id);
                    // A full refresh, because starting selection disables the action button on
                    // every row, not just this one.
                    HostsAdapter.this.notifyDataSetChanged();
                    toggleMultiSelect();
                    return true;
                });

                action.setOnClickListener(v -> {
                    final int adapterPosition = getAdapterPosition();
                    if (adapterPosition == -1)
                        return;

                    final SelectionItem selection = filtered.get(adapterPosition);
                    final PopupMenu popup = new PopupMenu(HostsWhitelistManagement.this, v);
                    getMenuInflater().inflate(R.menu.menu_hosts_source_row, popup.getMenu());
                    // The position is captured when the menu opens and is later passed to
                    // SaveWhitelistHostTask to redraw the edited row.
                    popup.setOnMenuItemClickListener(item -> onMenuItemClicked(adapterPosition, selection, item));
                    popup.show();
                });

            }

            /**
             * Runs on the TaskExecutor thread and sets changed after the write.
             */
            private void updateHost(SelectionItem selection) {
                DownloadDatabase.getInstance(getApplicationContext()).updateHostWhitelist(selection);
                changed.set(true);
            }

            private boolean onMenuItemClicked(int adapterPosition, SelectionItem selection, MenuItem menu) {
                if (menu.getItemId() == R.id.action_edit) {
                    // Editing always uses the single-line dialog, so one host replaces one host.
                    showHostDialog(adapterPosition, selection, false);
                } else if (menu.getItemId() == R.id.action_delete) {
                    // Deleting from the row menu asks the single-record question.
                    deleteRecords(Collections.singletonList(selection), true);
                }
                return true;
            }
        }
    }
}
