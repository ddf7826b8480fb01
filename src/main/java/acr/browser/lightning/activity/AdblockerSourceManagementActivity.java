/*
 * Lists the ad-block filter sources and lets the user add, edit, toggle, search, update, export
 * and delete them, and clear their caches. The first row is always a manual-filters entry; the
 * rest come from DownloadDatabase. The nested adapter keeps the full list and a search-filtered
 * view of it. Work that touches downloaded files sets parsingRequired, and enabled flags are
 * compared with a snapshot taken at load or after the last rebuild, so leaving the screen can
 * offer to rebuild the filter engine through parse(). Manual-filter changes are tracked by
 * manualFilterState, which onDestroy compares with the current adblock setting to decide whether
 * to post a ManualAdBlockRefreshEvent.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.AdBlockRefreshEvent;
import acr.browser.lightning.utils.ManualAdBlockRefreshEvent;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.ESearchView;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.Cancelable;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.FilterDatabase;
import app.download.FilterListener;
import app.download.FilterManager;
import app.download.FilterSource;
import app.download.IndexedRecord;
import app.download.MaterialDialog;
import app.download.MultiCall;
import app.download.NetworkFilter;
import app.download.SourceType;
import app.download.StorageFile;

import carbon.widget.CheckBox;
import carbon.widget.RadioButton;

import com.rengwuxian.materialedittext.ESwitch;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.AdblockWhitelistActivity;
import idm.internet.download.manager.BadFiltersManagement;
import idm.internet.download.manager.DownloadDialogs;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.HostsWhitelistManagement;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class AdblockerSourceManagementActivity extends MyAppCompatActivity {
    /**
     * Request code for ManualFilterSourceActivity; on return, onActivityResult resets the manual
     * row so its content is reloaded.
     */
    private static final int INTENT_EDIT_MANUAL_FILTERS = 1;
    /**
     * Request code for choosing an export folder; the manual filters are written out unchanged.
     */
    private static final int INTENT_EXPORT_MANUAL_FILTERS = 2;
    /**
     * Request code for the same folder picker; network filters are rewritten with the important
     * option on export.
     */
    private static final int INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY = 3;
    /**
     * Intent extra that, when true, makes InitData open the auto-update settings once the list has
     * loaded.
     */
    public static final String KEY_SHOW_AUTO_UPDATE_SETTINGS = "show_auto_update_settings";
    private AdblockerSourceListAdapter adapter;
    @Inject
    AdBlock mAdBlock;
    private MaterialProgressBar mProgressBar;
    private TextView total_count;
    /**
     * Taken from the launching intent in onCreate and cleared after InitData shows the settings,
     * so they open only once.
     */
    private boolean forceShowAutoUpdateMessage = false;
    private TextView noRecord;
    /**
     * Last query passed to adapter.search; it is compared with new text to skip repeated searches,
     * and replace() reapplies it after a reload.
     */
    private String lastSearchString;
    /**
     * Baseline for onDestroy: if it differs from DbUtils2.isAdblockEnabled() at exit, a
     * ManualAdBlockRefreshEvent is posted. Several paths set it to the negation of that value so
     * the event is posted at exit, and set it equal once an event has already been posted.
     */
    private boolean manualFilterState;
    /**
     * Set when downloaded or deleted source files mean the parsed engine is stale; cleared only at
     * the end of parse(). It is also handed to the auto-update settings dialog.
     */
    private final AtomicBoolean parsingRequired = new AtomicBoolean(false);
    /**
     * Snapshot of each source's enabled flag, keyed by source id, taken when sources load and
     * after each parse; the exit checks compare current flags against it.
     */
    private final Map<String, Boolean> filterSourceStateCache = new HashMap<>();
    private View fab;

    /**
     * Joins the URL or path of each web and local source, one per line, and copies the result to
     * the clipboard. For example, two web sources give "urlA\nurlB"; a list holding only the
     * manual row gives an empty text and a "nothing to copy" error toast.
     */
    private void copyFilterSourceLinks(List<FilterSource> filterSources) {
        StringBuilder linkText = new StringBuilder();

        for (FilterSource filterSource : filterSources) {
            if (filterSource.getType() != SourceType.WEB.getValue() && filterSource.getType() != SourceType.LOCAL.getValue()) {
                // ignore
            } else {
                if (linkText.length() > 0) linkText.append("\n");
                linkText.append(filterSource.getUrl());
            }
        }

        // Only the failure branches fall through to the shared error toast; success returns early
        // after its own toast.
        String errorMessage = null;
        if (linkText.length() == 0) {
            errorMessage = getString(R.string.nothing_to_x, getString(R.string.copy));
        } else if (DbUtils2.copyToClipboard(this, linkText)) {
            DbUtils2.showToast(this, getString(R.string.message_link_copied));
            return;
        } else {
            errorMessage = getString(R.string.unable_to_copy_text);
        }
        DbUtils2.showErrorToast(this, errorMessage);
    }

    private CharSequence getDownloadingText(FilterSource filterSource) {
        return TextUtils.concat(getString(R.string.downloading), " ", filterSource.getName());
    }

    /**
     * Builds the full source list. Index 0 is always the manual-filters row with a fixed id and
     * sort id 0. Its enabled flag comes from the adblock setting and its filter count from
     * FilterDatabase, if that opens. The stored sources follow, and lastSortId is passed to
     * loadSources. The enabled-state snapshot is rebuilt here, so any later toggle counts as a
     * change.
     */
    private List<FilterSource> getSourcesFromDataBase(AtomicInteger lastSortId) {
        List<FilterSource> returnValue = new ArrayList<>();
        // manual adblock
        returnValue.add(new FilterSource("MFSU", 0).setType(SourceType.MANUAL.getValue()).setName(getString(R.string.manual_filters)).setEnabled(DbUtils2.isAdblockEnabled()).setCacheSize(DbUtils2.getEmptySize()));
        FilterDatabase database = DownloadHelper.getFilterDatabase(getApplicationContext());
        // When the filter database cannot be opened, the manual row keeps its default filter
        // count.
        if (database != null) returnValue.get(0).setFilterCount(database.getCount());

        DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
        returnValue.addAll(helper.loadSources(lastSortId));
        // Cleared first so ids of sources that no longer exist do not linger in the snapshot.
        filterSourceStateCache.clear();
        for (FilterSource filterSource : returnValue) {
            filterSourceStateCache.put(filterSource.getId(), filterSource.isEnabled());
        }
        return returnValue;
    }

    /**
     * Decides whether the manual filters need refreshing on exit. Only the first built-in source
     * in the full list is checked, and the result is whether its enabled flag differs from the
     * snapshot. If there is no built-in source, it returns the snapshot value stored under
     * DbUtils2.manualKey. An empty snapshot means sources never loaded, so the answer is false.
     */
    private boolean isManualParseRequiredBasedOnStateOnExit() {
        if (filterSourceStateCache.size() == 0) return false;

        for (FilterSource filterSource : adapter.getOriginalValues()) {
            if (filterSource.isBuiltIn()) {
                Boolean state = filterSourceStateCache.get(filterSource.getId());
                // Returns on the first built-in match; any later built-in sources are not
                // examined.
                return state != null && state != filterSource.isEnabled();
            }
        }
        Boolean state = filterSourceStateCache.get(DbUtils2.manualKey);
        return DbUtils2.isTrue(state);
    }

    /**
     * True when any web or local source that is not built in has been toggled since the snapshot.
     * The manual row and built-in sources are skipped because their changes go through the
     * manual-refresh path instead of a full rebuild.
     */
    private boolean isParseRequiredBasedOnStateOnExit() {
        if (filterSourceStateCache.size() == 0) return false;

        for (FilterSource filterSource : adapter.getOriginalValues()) {
            if (filterSource.getType() == SourceType.MANUAL.getValue() || filterSource.isBuiltIn()) continue;

            Boolean state = filterSourceStateCache.get(filterSource.getId());
            if (state != null && state != filterSource.isEnabled()) return true;
        }
        return false;
    }

    /**
     * Makes a detail field tappable: a popup with one "copy" item copies the field's current text
     * and reports success or failure using the given label.
     */
    private void setOnClickCopyOptionListener(final TextView textView, final String name) {
        textView.setOnClickListener(v1 -> {
            PopupMenu menu = new PopupMenu(this, textView);
            menu.getMenu().add(1, 1, 1, getBoldString(R.string.copy_x_clipboard, name));
            menu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    // Reads the text when the item is tapped rather than when the listener is set,
                    // so it copies whatever the field shows at that moment.
                    if (DbUtils2.copyToClipboard(getApplicationContext(), textView.getText())) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.x_copied_to_clipboard, name));
                    } else {
                        DbUtils2.showErrorToast(getApplicationContext(), getString(R.string.unable_to_copy_x, name));
                    }
                }
                return true;
            });
            menu.show();
        });
    }

    /**
     * Shows the add dialog when filterSource is null (index is then unused, as in the -1 passed
     * from the options menu), or the edit dialog for the source at that list index. Validation
     * runs in the positive callback and, because autoDismiss is off, the dialog stays open until
     * every field passes. Saving, and an optional download, run in a DialogAsyncTask whose
     * completion updates or appends the adapter row.
     */
    private void showAddOrEditFiltersDialog(final int index, final FilterSource filterSource) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_add_filter_source, null);
        CheckBox download = (CheckBox) dialogLayout.findViewById(R.id.download);
        CheckBox enable = (CheckBox) dialogLayout.findViewById(R.id.enable);
        EditText newSourceName = (EditText) dialogLayout.findViewById(R.id.name);
        RadioButton online_source = (RadioButton) dialogLayout.findViewById(R.id.online_source);
        RadioButton local_source = (RadioButton) dialogLayout.findViewById(R.id.local_source);
        TextView source_error = (TextView) dialogLayout.findViewById(R.id.source_error);
        RadioGroup source_group = (RadioGroup) dialogLayout.findViewById(R.id.source_group);
        EditText online_source_group = (EditText) dialogLayout.findViewById(R.id.source_url_online);
        View local_source_group = dialogLayout.findViewById(R.id.source_url_local_ll);
        EditText newSourcePath = (EditText) dialogLayout.findViewById(R.id.source_url_local);
        // Switches the URL field and the local-path row with the radio choice; if neither radio is
        // checked, the online field shows along with the "choose a source" error.
        source_group.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.online_source) {
                setVisibility(source_error, View.GONE);
                setVisibility(local_source_group, View.GONE);
                setVisibility(online_source_group, View.VISIBLE);
            } else if (checkedId == R.id.local_source) {
                setVisibility(source_error, View.GONE);
                setVisibility(online_source_group, View.GONE);
                setVisibility(local_source_group, View.VISIBLE);
            } else {
                setVisibility(source_error, View.VISIBLE);
                setVisibility(online_source_group, View.VISIBLE);
                setVisibility(local_source_group, View.GONE);
            }
        });
        // Prefills the fields when editing; a source that is not LOCAL is treated as online.
        if (filterSource != null) {
            newSourceName.setText(filterSource.getName());
            if (filterSource.getType() == SourceType.LOCAL.getValue()) {
                local_source.setChecked(true);
                newSourcePath.setText(filterSource.getUrl());
            } else {
                online_source.setChecked(true);
                online_source_group.setText(filterSource.getUrl());
            }
            enable.setChecked(filterSource.isEnabled());
        }

        // The browse button opens the folder picker with request code 123; the result is handled
        // by the listener installed in onShow below, not by onActivityResult.
        dialogLayout.findViewById(R.id.fmDestBrowse).setOnClickListener(v -> startActivityForResult(new Intent(this, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 114), 123));

        new MaterialDialog.Builder(this).title(filterSource != null ? R.string.edit_filter_source : R.string.add_filter_source).cancelable(false).autoDismiss(false).customView(dialogLayout, false).positiveRes(filterSource != null ? R.string.action_edit : R.string.add).negativeRes(R.string.action_cancel).onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) -> {
            // Holds the first invalid field so focus moves to it, while every invalid field still
            // gets its own error message.
            View invalidView = null;
            EditText sourcePath = online_source_group;
            EditText localPath = newSourcePath;
            String name = getTrimmedText(newSourceName);
            if (TextUtils.isEmpty(name)) {
                invalidView = newSourceName;
                newSourceName.setError(getString(R.string.please_enter_valid_x, getString(R.string.name)));
            }

            String path = null;
            if (online_source.isChecked() || local_source.isChecked()) {
                String id = filterSource != null ? filterSource.getId() : null;
                if (online_source.isChecked()) {
                    path = DbUtils2.stripTrailing(getTrimmedText(sourcePath), "/");
                    if (TextUtils.isEmpty(path)) {
                        sourcePath.setError(getString(R.string.invalid_url));
                        if (invalidView == null) invalidView = sourcePath;
                    } else if (adapter.exists(id, path, SourceType.WEB.getValue())) {
                        sourcePath.setError(getString(R.string.filter_source_already_exists));
                        if (invalidView == null) invalidView = sourcePath;
                    }
                } else {
                    path = DbUtils2.stripTrailing(getTrimmedText(localPath), "/");
                    if (TextUtils.isEmpty(path)) {
                        localPath.setError(getString(R.string.invalid_path));
                        if (invalidView == null) invalidView = localPath;
                    } else if (adapter.exists(id, path, SourceType.LOCAL.getValue())) {
                        localPath.setError(getString(R.string.filter_source_already_exists));
                        if (invalidView == null) invalidView = localPath;
                    }
                }
            } else {
                setVisibility(source_error, View.VISIBLE);
                if (invalidView == null) invalidView = online_source;
            }

            if (invalidView != null) {
                DbUtils2.requestFocus(invalidView);
            } else {
                // Downloads only when the checkbox is on and the source is new or its URL changed;
                // an edit that keeps the same URL saves without downloading.
                boolean shouldDownload = download.isChecked() && (filterSource == null || !DbUtils2.isSameUrl(filterSource.getUrl(), path));
                // Editing mutates the existing object in place, so the adapter row already holds
                // the new values before onPostExecute refreshes it.
                FilterSource newFilterSource = filterSource != null ? filterSource : new FilterSource(UUID.randomUUID().toString(), adapter.getNextSortId());
                newFilterSource.setType((local_source.isChecked() ? SourceType.LOCAL : SourceType.WEB).getValue());
                newFilterSource.setName(name);
                newFilterSource.setUrl(path);
                newFilterSource.setEnabled(enable.isChecked());
                // The sort id given by the constructor is replaced here by the one stored in
                // preferences for this source id.
                newFilterSource.setSortId(DbUtils2.getPreferences(getApplicationContext()).getSortId(newFilterSource.getId()));
                FilterSource adblockerListSource = newFilterSource;
                new DialogAsyncTask(this, true, -1, getDownloadingText(newFilterSource)) {
                    private final MultiCall multiCall = new MultiCall();

                    @Override
                    public Void doInBackground() {
                        DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                        // Saved before downloading so the record exists, then saved again after a
                        // download that was not cancelled, to store the state the download
                        // produced.
                        helper.saveSource(adblockerListSource);
                        if (shouldDownload) {
                            if (DownloadHelper.downloadSource(AdblockerSourceManagementActivity.this, adblockerListSource, true, DbUtils2.getDownloadSettings(getApplicationContext()).getConfig(), multiCall)) {
                                // A successful download of a built-in source flips
                                // manualFilterState so onDestroy posts a manual refresh; any other
                                // source instead marks the engine for a rebuild.
                                if (adblockerListSource.isBuiltIn()) {
                                    manualFilterState = !DbUtils2.isAdblockEnabled();
                                } else {
                                    parsingRequired.set(true);
                                }
                            }

                            if (!multiCall.isCancelled()) {
                                helper.saveSource(adblockerListSource);
                            }
                        }
                        // Records whether the cached file is present after the attempt, whether or
                        // not a download took place.
                        adblockerListSource.setFileExists(DbUtils2.fileExists(adblockerListSource.getPath(true)));
                        return null;
                    }

                    // Cancelling the dialog task also cancels the download calls started through
                    // multiCall.
                    @Override
                    public void onCancelled2() {
                        try {
                            multiCall.cancelAll();
                        } catch (Throwable e) {
                        }
                        super.onCancelled2();
                    }

                    @Override
                    public void onCleanup() {
                        try {
                            multiCall.release();
                        } catch (Throwable e) {
                        }
                        super.onCleanup();
                    }

                    @Override
                    public void onPostExecute(Void aVoid) {
                        DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                        if (filterSource != null) {
                            adapter.update(index, filterSource);
                        } else {
                            adapter.add(adblockerListSource);
                        }
                        super.onPostExecute(aVoid);
                    }
                }.execute();
                dialog.dismiss();
            }
        }).onShow(dialog -> setActivityResultListener((requestCode, resultCode, intent) -> {
            if (requestCode == 123) {
                if (resultCode == RESULT_OK) {
                    String result = intent.getStringExtra("result");
                    if (!TextUtils.isEmpty(result)) {
                        newSourcePath.setEnabled(true);
                        newSourcePath.setText(result);
                        newSourcePath.setSelection(newSourcePath.length());
                    }
                }
                return true;
            }
            return false;
        })).setDismissListener(new DismissListener() {
            @Override
            public void onDialogDismiss(DialogInterface dialog) {
                setActivityResultListener(null);
            }
        }).show();
    }

    /**
     * Asks before clearing the cached files of the given sources. The checkbox chooses whether to
     * rebuild the engine afterwards; it starts checked when ask is false, which is how the
     * options-menu "delete cache for all" uses it. A built-in source that is the only one in the
     * list follows its own path and never triggers a rebuild here.
     */
    private void showDeleteCacheDialog(final List<FilterSource> filterSources, boolean ask) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.confirm).autoDismiss(false).content(getBoldString(R.string.q_confirm_x, getString(R.string.delete_filter_cache))).checkBoxPrompt(getString(R.string.rebuild_filter_engine));
        Integer[] defaultChecked = null;
        if (!ask) {
            defaultChecked = new Integer[]{0};
        }

        builder.multiChoice(defaultChecked, (dialog, which, text) -> true).positiveRes(R.string.yes).negativeRes(R.string.no).onPositive((dialog, which) -> {
            // Any selected index means the rebuild checkbox, the only choice, is ticked.
            final boolean regenerateFilterEngine = dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0;
            new DialogAsyncTask(this, true) {
                @Override
                public Void doInBackground() {
                    if (filterSources.size() == 1 && filterSources.get(0).isBuiltIn()) {
                        FilterSource filterSource = filterSources.get(0);
                        String path = filterSource.getPath(true);
                        if ((filterSource.getType() == SourceType.WEB.getValue() || filterSource.getType() == SourceType.LOCAL.getValue()) && !TextUtils.isEmpty(path)) {
                            StorageFile storageFile = new StorageFile(path);
                            // Flipping manualFilterState makes onDestroy post a manual refresh for
                            // the cleared built-in cache.
                            manualFilterState = !DbUtils2.isAdblockEnabled();
                            storageFile.delete();
                            // Counts, dates, size and cache path are reset and saved so the row
                            // shows an empty cache.
                            filterSource.setFilterCount(0).setLastUpdated(0).setCacheSize(0).setCachePath("");
                            filterSource.setFileExists(storageFile.exists());
                            DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                            helper.saveSource(filterSource);
                        }
                    } else {
                        boolean downloadedFilters = false;
                        for (FilterSource filterSource : filterSources) {
                            try {
                                // Checked before each source; when cancelled after some files were
                                // deleted, parsingRequired is set so the user is still asked to
                                // rebuild on exit.
                                if (isCancelled()) {
                                    if (downloadedFilters) parsingRequired.set(true);
                                    return null;
                                }
                                String path = filterSource.getPath(true);
                                if (!(filterSource.getType() == SourceType.WEB.getValue() || filterSource.getType() == SourceType.LOCAL.getValue()) || TextUtils.isEmpty(path))
                                    continue;
                                StorageFile storageFile = new StorageFile(path);
                                if (storageFile.exists()) {
                                    downloadedFilters = true;
                                    // When a rebuild follows in this task, the flag is not set
                                    // here because parse() clears it anyway.
                                    if (!regenerateFilterEngine) parsingRequired.set(true);
                                }
                                storageFile.delete();
                                filterSource.setFilterCount(0).setLastUpdated(0).setCacheSize(0).setCachePath("");
                                filterSource.setFileExists(storageFile.exists());
                                DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                                helper.saveSource(filterSource);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        if (regenerateFilterEngine) {
                            setDialogTitle(getString(R.string.parsing_source_files));
                            // Rebuilds from the sources still holding files, which excludes those
                            // just cleared.
                            parse(this);
                        }
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    adapter.notifyDataSetChanged();
                    setTotalCount();
                    DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                    super.onPostExecute(aVoid);
                }
            }.execute();
        }).show();
    }

    /**
     * Confirms and then deletes the given rows, each carrying its position in the displayed list.
     * Only web and local sources are removed from disk and from the database; a manual row is
     * silently kept. Deleting a single built-in source flips manualFilterState, and any other
     * deletion marks the engine for a rebuild.
     */
    private void showFilterSourceDeleteInfo(final List<IndexedRecord<Integer, FilterSource>> records) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.confirm).autoDismiss(false);
        int resId = R.string.q_delete_this_record;
        if (records.size() > 1) {
            resId = R.string.q_delete_selected_records;
        }

        builder.contentRes(resId).positiveText(getString(R.string.action_yes)).negativeText(getString(R.string.action_no)).onPositive((dialog, which) -> new BackgroundTask3<List<IndexedRecord<Integer, FilterSource>>>(dialog) {
            @Override
            public List<IndexedRecord<Integer, FilterSource>> doInBackground() {
                // The list carries the display positions along, so adapter.remove can take out
                // exactly the deleted rows.
                List<IndexedRecord<Integer, FilterSource>> itemsDeleted = new ArrayList<>(records.size());
                try {
                    DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                    for (IndexedRecord<Integer, FilterSource> item : records) {
                        if (item.getItem().getType() == SourceType.WEB.getValue() || item.getItem().getType() == SourceType.LOCAL.getValue()) {
                            DbUtils2.deleteFileAt(item.getItem().getPath(true));
                            helper.removeSource(item.getItem());
                            itemsDeleted.add(item);
                            if (records.size() == 1 && item.getItem().isBuiltIn()) {
                                manualFilterState = !DbUtils2.isAdblockEnabled();
                            } else {
                                parsingRequired.set(true);
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return itemsDeleted;
            }

            @Override
            public void onSuccess2(List<IndexedRecord<Integer, FilterSource>> result) {
                DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                adapter.remove(result);
            }
        }.execute()).show();
    }

    /**
     * Shows a read-only details dialog; the manual row has its own, smaller dialog. The neutral
     * "options" button opens the same row menu, anchored to the given view.
     */
    private void showFilterSourceInfo(final View anchor, final int index, final FilterSource filterSource) {
        if (filterSource.getType() == SourceType.MANUAL.getValue()) {
            showManualFilterSourceInfo(anchor, index, filterSource);
            return;
        }

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_adblocker_source, null);
        TextView enabled = (TextView) dialogLayout.findViewById(R.id.enabled);
        TextView filterName = (TextView) dialogLayout.findViewById(R.id.name);
        TextView sourceType = (TextView) dialogLayout.findViewById(R.id.source_type);
        TextView sourcePathOrUrl = (TextView) dialogLayout.findViewById(R.id.source_url);
        TextView sourceSize = (TextView) dialogLayout.findViewById(R.id.source_size);
        TextView sourceModifiedDate = (TextView) dialogLayout.findViewById(R.id.source_last_modified);
        TextView cachePath = (TextView) dialogLayout.findViewById(R.id.cache_path);
        TextView cacheSize = (TextView) dialogLayout.findViewById(R.id.cache_size);
        TextView cacheUpdated = (TextView) dialogLayout.findViewById(R.id.cache_last_updated);
        TextView lastStatus = (TextView) dialogLayout.findViewById(R.id.last_status_text);
        TextView filterCount = (TextView) dialogLayout.findViewById(R.id.filter_count);

        enabled.setText(filterSource.isEnabled() ? R.string.action_yes : R.string.action_no);
        filterName.setText(filterSource.getName());
        sourceType.setText(filterSource.getType() == SourceType.LOCAL.getValue() ? R.string.local_file : R.string.online_file);
        sourcePathOrUrl.setText(filterSource.getUrl());
        sourceSize.setText(DbUtils2.formatSize(false, filterSource.getSize()));
        // Web sources hide the last-modified row; local sources show the file's modified date and
        // relabel the URL field as a path.
        if (filterSource.getType() == SourceType.WEB.getValue()) {
            dialogLayout.findViewById(R.id.source_last_modified_ll).setVisibility(View.GONE);
        } else {
            ((TextView) dialogLayout.findViewById(R.id.source_url_label)).setText(R.string.source_path);
            sourceModifiedDate.setText(DownloadHelper.formatDate(this, DbUtils2.toDate(filterSource.getLastModified())));
        }

        cachePath.setText(filterSource.getPath(true));
        cacheSize.setText(DbUtils2.formatSize(false, filterSource.getCacheSize()));
        cacheUpdated.setText(DownloadHelper.formatDate(this, DbUtils2.toDate(filterSource.getLastUpdated())));
        // The last status is shown only when a cache exists; otherwise the dialog says the file
        // does not exist.
        lastStatus.setText(filterSource.hasCache() ? DbUtils2.valueOrDefault(filterSource.getLastStatus(), "-") : getString(R.string.file_not_exist));
        filterCount.setText(String.valueOf(filterSource.getFilterCount()));
        setOnClickCopyOptionListener(sourcePathOrUrl, getString(filterSource.getType() == SourceType.WEB.getValue() ? R.string.source_url : R.string.source_path));
        setOnClickCopyOptionListener(cachePath, getString(R.string.cache_path));

        new MaterialDialog.Builder(this).autoDismiss(false).title(R.string.details).customView(dialogLayout, false).positiveRes(R.string.close).onPositive((dialog, which) -> dialog.dismiss()).neutralRes(R.string.options).onNeutral((dialog, which) -> showFilterSourceMenu(anchor, index, filterSource)).show();
    }

    /**
     * Shows the row's action popup and dispatches each item to the matching dialog or action. The
     * manual row gets a different menu. For local sources, the copy and share items are relabelled
     * to paths and the "view source file" item is made visible. Any exception thrown by an action
     * becomes an error toast.
     */
    private void showFilterSourceMenu(final View anchor, final int position, final FilterSource filterSource) {
        PopupMenu menu = new PopupMenu(this, anchor);
        DownloadHelper.styleMenu(menu.getMenu());
        // The dark menu variant is used when a custom accent color is set, even on a light theme.
        boolean darkTheme = DbUtils2.getPreferences(getApplicationContext()).getAccentColor() != null || isDarkTheme();
        if (filterSource.getType() == SourceType.MANUAL.getValue()) {
            getMenuInflater().inflate(darkTheme ? R.menu.menu_adblocker_manual_source_row_dark : R.menu.menu_adblocker_manual_source_row_light, menu.getMenu());
        } else {
            getMenuInflater().inflate(darkTheme ? R.menu.menu_adblocker_source_row_dark : R.menu.menu_adblocker_source_row_light, menu.getMenu());
            if (filterSource.getType() == SourceType.LOCAL.getValue()) {
                menu.getMenu().findItem(R.id.action_copy_link).setTitle(R.string.copy_path);
                menu.getMenu().findItem(R.id.action_share_link).setTitle(R.string.share_path);
                menu.getMenu().findItem(R.id.action_view_source_file).setVisible(true);
            }
        }
        menu.setOnMenuItemClickListener(item -> {
            try {
                switch (item.getItemId()) {
                    case R.id.action_add_manual_combined:
                        showManualFilterSourceAddCombinedInfo(position, filterSource);
                        break;
                    case R.id.action_copy_link:
                        copyFilterSourceLinks(Collections.singletonList(filterSource));
                        break;
                    case R.id.action_copy_manual:
                        showManualFilterSourceCopyInfo(position, filterSource);
                        break;
                    case R.id.action_delete:
                        showFilterSourceDeleteInfo(Collections.singletonList(new IndexedRecord<Integer, FilterSource>(position, filterSource)));
                        break;
                    case R.id.action_delete_cache:
                        showDeleteCacheDialog(Collections.singletonList(filterSource), true);
                        break;
                    case R.id.action_delete_manual:
                        showManualFilterSourceDeleteInfo(position, filterSource);
                        break;
                    case R.id.action_details:
                        showFilterSourceInfo(anchor, position, filterSource);
                        break;
                    case R.id.action_edit:
                        showAddOrEditFiltersDialog(position, filterSource);
                        break;
                    case R.id.action_edit_manual:
                        // Full-screen manual editing returns through onActivityResult with
                        // INTENT_EDIT_MANUAL_FILTERS.
                        startActivityForResult(new Intent(this, ManualFilterSourceActivity.class), INTENT_EDIT_MANUAL_FILTERS);
                        break;
                    case R.id.action_edit_manual_combined:
                        showManualFilterSourceEditCombinedInfo(position, filterSource);
                        break;
                    case R.id.action_force_update:
                        // Force update and update differ only in the forceUpdate flag passed to
                        // DownloadHelper.downloadSource.
                        showUpdateFiltersDialog(Collections.singletonList(filterSource), true, false, false);
                        break;
                    case R.id.action_manual_warning:
                        showManualFiltersWarning();
                        break;
                    case R.id.action_save_manual:
                        // Both export items open the same folder picker; only the request code
                        // differs, and it decides in onActivityResult whether filters are
                        // rewritten as high priority.
                        startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140), INTENT_EXPORT_MANUAL_FILTERS);
                        break;
                    case R.id.action_save_manual_high_priority:
                        startActivityForResult(new Intent(this, FolderPicker.class).putExtra("type", 140), INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY);
                        break;
                    case R.id.action_share_link:
                        shareFilterSourceLinks(Collections.singletonList(filterSource));
                        break;
                    case R.id.action_share_manual:
                        showManualFilterSourceShareInfo(position, filterSource);
                        break;
                    case R.id.action_update:
                        showUpdateFiltersDialog(Collections.singletonList(filterSource), false, false, false);
                        break;
                    case R.id.action_view_source_file:
                        DbUtils2.openFile(getApplicationContext(), filterSource.getUrl());
                        break;
                }
            } catch (Throwable e) {
                DbUtils2.showErrorToast(this, e.getMessage());
            }

            // Returns true so the menu treats every click as handled, including unknown ids.
            return true;
        });
        menu.show();
    }

    /**
     * Appends filters typed one per line to the manual filter database. Blank lines are dropped,
     * and so is any line whose upper-cased hash is already in the database. For example, the input
     * "x\n\n x " trims to "x", "" and "x", and the ordered set keeps the single entry "x".
     */
    private void showManualFilterSourceAddCombinedInfo(final int position, final FilterSource filterSource) {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.add_filters).canceledOnTouchOutside(false).cancelable(false).autoDismiss(false).inputMinLines(1).input(getString(R.string.one_per_line), null, true, (dialog, input) -> {
            }).setAlwaysCallInput(true);
            builder.positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel)).onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) -> {
                new BackgroundTask3<Void>(dialog) {
                    private boolean filtersAdded = false;

                    @Override
                    public Void doInBackground() throws Exception {
                        FilterDatabase database = DownloadHelper.getFilterDatabase(getApplicationContext());
                        if (database == null) {
                            throw new Exception("Unable to open database");
                        }
                        String input = getTrimmedText(dialog.getInput());
                        if (TextUtils.isEmpty(input)) {
                            return null;
                        }
                        // Splits on both "\r\n" and "\n", so text pasted from other platforms
                        // leaves no carriage returns in the filters.
                        String[] lines = input.split("\r?\n");
                        AbstractCollection<String> filters = new LinkedHashSet<>(lines.length);
                        // Matching is by upper-case hashCode, so "ADS" and "ads" count as the same
                        // existing filter; the set is cleared once the check is done.
                        Set<Integer> existingHashes = database.getHashes();
                        for (String line : lines) {
                            line = line.trim();
                            if (!TextUtils.isEmpty(line) && !existingHashes.contains(line.toUpperCase().hashCode())) {
                                filters.add(line);
                            }
                        }
                        existingHashes.clear();
                        // Passes false as the second writeFilters argument, while the edit and
                        // delete-all paths pass true; the returned value becomes the manual row's
                        // cache size.
                        filterSource.setCacheSize(database.writeFilters(filters, false));
                        filtersAdded = filters.size() > 0;
                        if (filtersAdded) {
                            filters.clear();
                            filterSource.setFilterCount(database.getCount());
                            // Clearing the cached text makes the next copy, share or edit reload
                            // it from the database through loadManualFiltersAndRun.
                            filterSource.setContent(null);
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void result) {
                        if (filtersAdded) {
                            // The refresh event is posted right away, so manualFilterState is
                            // synced to stop onDestroy from posting it again.
                            manualFilterState = DbUtils2.isAdblockEnabled();
                            DownloadHelper.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
                            DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                        }
                        adapter.notifyItemChanged(position);
                        dialog.dismiss();
                    }
                }.execute();
            }).show();
        } catch (Throwable e) {
            DbUtils2.showErrorToast(this, e.getMessage());
        }
    }

    /**
     * Copies the whole manual filter text, loading it first if it is not cached. Empty text,
     * including when the database could not be opened, gives a "nothing to copy" toast.
     */
    private void showManualFilterSourceCopyInfo(final int position, final FilterSource filterSource) {
        loadManualFiltersAndRun(filterSource, () -> {
            String errorMessage = null;
            if (TextUtils.isEmpty(filterSource.getContent())) {
                errorMessage = getString(R.string.nothing_to_x, getString(R.string.copy));
            } else if (DbUtils2.copyToClipboard(this, filterSource.getContent())) {
                DbUtils2.showToast(this, getString(R.string.message_text_copied));
                return;
            } else {
                errorMessage = getString(R.string.unable_to_copy_text);
            }
            DbUtils2.showErrorToast(this, errorMessage);
        });
    }

    /**
     * Wipes every manual filter by writing a null list with true as the second argument, then
     * posts the manual refresh at once.
     */
    private void showManualFilterSourceDeleteInfo(final int position, final FilterSource filterSource) {
        new MaterialDialog.Builder(this).title(R.string.confirm).cancelable(false).autoDismiss(false).contentRes(R.string.q_delete_all_records).positiveRes(R.string.action_yes).negativeRes(R.string.action_no).onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) -> new BackgroundTask3<Void>(dialog) {
            @Override
            public Void doInBackground() throws Exception {
                FilterDatabase database = DownloadHelper.getFilterDatabase(getApplicationContext());
                if (database == null) {
                    throw new Exception("Unable to open database");
                }
                // Set to the empty string rather than null, so loadManualFiltersAndRun treats the
                // text as loaded and copy or share report there is nothing to use.
                filterSource.setContent("");
                filterSource.setCacheSize(database.writeFilters(null, true));
                filterSource.setFilterCount(0);
                return null;
            }

            @Override
            public void onSuccess2(Void result) {
                manualFilterState = DbUtils2.isAdblockEnabled();
                DownloadHelper.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
                DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                adapter.notifyItemChanged(position);
                dialog.dismiss();
            }
        }.execute()).show();
    }

    /**
     * Loads the current manual text into a multi-line input; saving replaces the stored filters
     * with the edited lines. Lines are trimmed, blank lines dropped and duplicates removed in
     * their original order, and the row's content becomes the edited text.
     */
    private void showManualFilterSourceEditCombinedInfo(final int position, final FilterSource filterSource) {
        loadManualFiltersAndRun(filterSource, () -> {
            try {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this).title(R.string.edit_filters).canceledOnTouchOutside(false).cancelable(false).autoDismiss(false).inputMinLines(1).input(getString(R.string.one_per_line), filterSource.getContent(), true, (dialog, input) -> {
                }).setAlwaysCallInput(true);
                builder.positiveText(getString(R.string.action_save)).negativeText(getString(R.string.action_cancel)).onNegative((dialog, which) -> dialog.dismiss()).onPositive((dialog, which) -> {
                    new BackgroundTask3<Void>(dialog) {
                        @Override
                        public Void doInBackground() throws Exception {
                            FilterDatabase database = DownloadHelper.getFilterDatabase(getApplicationContext());
                            if (database == null) {
                                throw new Exception("Unable to open database");
                            }
                            filterSource.setContent(getTrimmedText(dialog.getInput()));
                            String[] lines = filterSource.getContent().split("\r?\n");
                            AbstractCollection<String> filters = new LinkedHashSet<>(lines.length);
                            for (String line : lines) {
                                line = line.trim();
                                if (!TextUtils.isEmpty(line)) {
                                    filters.add(line);
                                }
                            }
                            // Passes true, as the delete-all path does; the filter count is then
                            // read back from the database instead of taken from the set size.
                            filterSource.setCacheSize(database.writeFilters(filters, true));
                            filters.clear();
                            filterSource.setFilterCount(database.getCount());
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void result) {
                            manualFilterState = DbUtils2.isAdblockEnabled();
                            DownloadHelper.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
                            DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                            adapter.notifyItemChanged(position);
                            dialog.dismiss();
                        }
                    }.execute();
                }).show();
            } catch (Throwable e) {
                DbUtils2.showErrorToast(this, e.getMessage());
            }
        });
    }

    /**
     * Shows the manual row's enabled flag, name, last update and filter count, with the same
     * options button as the other details dialog.
     */
    private void showManualFilterSourceInfo(final View anchor, final int index, final FilterSource filterSource) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_adblocker_manual_source, null);
        TextView enabled = (TextView) dialogLayout.findViewById(R.id.enabled);
        TextView filterName = (TextView) dialogLayout.findViewById(R.id.name);
        TextView last_updated = (TextView) dialogLayout.findViewById(R.id.last_updated);
        TextView filterCount = (TextView) dialogLayout.findViewById(R.id.filter_count);

        enabled.setText(filterSource.isEnabled() ? R.string.action_yes : R.string.action_no);
        filterName.setText(filterSource.getName());
        last_updated.setText(DownloadHelper.formatDate(this, DbUtils2.toDate(filterSource.getLastUpdated())));
        filterCount.setText(String.valueOf(filterSource.getFilterCount()));

        new MaterialDialog.Builder(this).autoDismiss(false).title(R.string.manual_filters).customView(dialogLayout, false).positiveRes(R.string.close).onPositive((dialog, which) -> dialog.dismiss()).neutralRes(R.string.options).onNeutral((dialog, which) -> showFilterSourceMenu(anchor, index, filterSource)).show();
    }

    /**
     * Shares the manual filter text through the system chooser, loading it first if needed; empty
     * text gives a toast instead.
     */
    private void showManualFilterSourceShareInfo(final int position, final FilterSource filterSource) {
        loadManualFiltersAndRun(filterSource, () -> {
            if (TextUtils.isEmpty(filterSource.getContent())) {
                DbUtils2.showErrorToast(this, getString(R.string.nothing_to_x, getString(R.string.action_share)));
            } else {
                shareText(filterSource.getContent());
            }
        });
    }

    private void showManualFiltersWarning() {
        new MaterialDialog.Builder(this).autoDismiss(false).title(R.string.title_warning).contentRes(R.string.warn_manual_filter_performance).positiveRes(R.string.action_ok).onPositive((dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Runs parseRunnable at once when nothing needs a rebuild. Otherwise it asks the user: Yes
     * rebuilds and then runs the runnable, No runs it without rebuilding, and the neutral Cancel
     * has no callback, so neither happens. Back navigation and the toolbar arrow both go through
     * here, so leaving the screen can be held up by this prompt.
     */
    private void showParseFilterConfirmationIfRequired(final Runnable parseRunnable, final boolean showMsg) {
        if (!parsingRequired.get() && !isParseRequiredBasedOnStateOnExit()) {
            parseRunnable.run();
            return;
        }
        new MaterialDialog.Builder(this).setDismissible(false).title(R.string.confirm).contentRes(R.string.q_rebuild_filter_engine).positiveRes(R.string.yes).negativeRes(R.string.no).neutralRes(R.string.action_cancel).onNegative((dialog, which) -> parseRunnable.run()).onPositive((dialog, which) -> parseFilters(parseRunnable, showMsg)).show();
    }

    /**
     * Resets the sources to their defaults after confirming. Every cached web or local file is
     * deleted, the database sources are reset and the list is reloaded. The "download filters"
     * checkbox starts ticked.
     */
    private void showResetDialog() {
        new MaterialDialog.Builder(this).title(R.string.confirm).autoDismiss(false).content(getBoldString(R.string.q_confirm_x, getString(R.string.reset_adblocker_default))).checkBoxPrompt(getString(R.string.download_filter)).multiChoice(new Integer[]{0}, (dialog, which, text) -> true).positiveRes(R.string.yes).negativeRes(R.string.no).onPositive((dialog, which) -> {
            final boolean downloadFilters = dialog.getSelectedIndices() != null && dialog.getSelectedIndices().length > 0;
            new DialogAsyncTask(this, true) {
                private final AtomicInteger lastSortId = new AtomicInteger(0);
                private List<FilterSource> sources;

                @Override
                public Void doInBackground() {
                    for (FilterSource filterSource : adapter.getOriginalValues()) {
                        try {
                            if (isCancelled()) return null;
                            String path = filterSource.getPath(true);
                            if (!(filterSource.getType() == SourceType.WEB.getValue() || filterSource.getType() == SourceType.LOCAL.getValue()) || TextUtils.isEmpty(path))
                                continue;
                            StorageFile storageFile = new StorageFile(path);
                            // Only deletions that succeed mark the engine for a rebuild, so
                            // sources without a cached file add no work.
                            if (storageFile.delete()) {
                                parsingRequired.set(true);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                    helper.resetSources();
                    // Reloading also refreshes the enabled snapshot and fills lastSortId with the
                    // new highest sort id.
                    sources = getSourcesFromDataBase(lastSortId);
                    return null;
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    adapter.replace(sources);
                    adapter.setLastSortId(lastSortId.get());
                    setTotalCount();
                    // With download ticked, updating all sources also rebuilds the engine if
                    // needed and stores the auto-download timestamp; otherwise a rebuild runs only
                    // when cached files were deleted.
                    if (downloadFilters) {
                        showUpdateFiltersDialog(adapter.getOriginalValues(), false, true, true);
                    } else if (parsingRequired.get()) {
                        parseFilters(null, true);
                    } else {
                        DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                    }
                }
            }.execute();
        }).show();
    }

    /**
     * Runs the runnable right away when the source's text is already cached. Otherwise it first
     * reads every network filter, host and cosmetic filter from FilterDatabase into one
     * newline-joined string, updating the filter count from the reported total. If the database
     * cannot be opened, the content stays null and the runnable still runs.
     */
    private void loadManualFiltersAndRun(final FilterSource filterSource, final Runnable runnable) {
        if (filterSource.getContent() == null) {
            new BackgroundTask3<Void>(this) {
                @Override
                public Void doInBackground() throws IOException {
                    final StringBuilder content = new StringBuilder();
                    FilterDatabase database = DownloadHelper.getFilterDatabase(getApplicationContext());
                    if (database != null) {
                        database.readFilters(new FilterListener() {
                            @Override
                            public void processNetworkFilter(String filter) {
                                // A separator goes in only between entries, so the text has no
                                // leading or trailing newline.
                                if (content.length() > 0) content.append("\n");
                                content.append(filter);
                            }

                            @Override
                            public void totalCount(int count) {
                                filterSource.setFilterCount(count);
                            }

                            @Override
                            public void processNetworkHost(String host) {
                                if (content.length() > 0) content.append("\n");
                                content.append(host);
                            }

                            @Override
                            public void processCosmeticFilter(String filter) {
                                if (content.length() > 0) content.append("\n");
                                content.append(filter);
                            }
                        }, this);
                        filterSource.setContent(content.toString());
                        // The builder's length is reset after its text has been copied into the
                        // source.
                        content.setLength(0);
                    }
                    return null;
                }

                @Override
                public void onSuccess2(Void result) {
                    runnable.run();
                }
            }.execute();
        } else {
            runnable.run();
        }
    }

    /**
     * Rebuilds the filter engine from every enabled web or local source whose cached file exists;
     * the manual row is never included. It returns at once if already cancelled. Afterwards the
     * enabled snapshot and parsingRequired are reset even if parsing was cancelled partway.
     */
    private void parse(Cancelable cancelable) {
        if (cancelable.isCancelled()) return;
        List<FilterSource> sources = new ArrayList<>(adapter.getOriginalValues().size());
        for (FilterSource source : adapter.getOriginalValues()) {
            if (!source.isEnabled() || source.getType() == SourceType.MANUAL.getValue() || !DbUtils2.fileExists(source.getPath(true)))
                continue;
            sources.add(source);
        }
        FilterManager manager = new FilterManager(null);
        manager.parse(getApplicationContext(), sources, cancelable);
        // Parsing covers the manual state too, so the baseline is synced and onDestroy will not
        // post a separate manual refresh for it.
        manualFilterState = DbUtils2.isAdblockEnabled();

        // Reloads the injected AdBlock instance directly when it exists and the parse finished;
        // otherwise it posts an AdBlockRefreshEvent instead.
        if (mAdBlock != null && !cancelable.isCancelled()) {
            mAdBlock.reload(getApplicationContext());
        } else {
            DownloadHelper.postEvent(getApplicationContext(), new AdBlockRefreshEvent());
        }

        filterSourceStateCache.clear();
        for (FilterSource source : adapter.getOriginalValues()) {
            filterSourceStateCache.put(source.getId(), source.isEnabled());
        }
        parsingRequired.set(false);
    }

    /**
     * Runs parse() in a progress dialog task. notifyChange refreshes the rows and the total
     * afterwards, and postRunnable, such as leaving the screen, runs only after the parse and
     * toast.
     */
    private void parseFilters(final Runnable postRunnable, final boolean notifyChange) {
        new DialogAsyncTask(this, true, -1, getString(R.string.parsing_source_files)) {
            @Override
            public Void doInBackground() {
                parse(this);
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                if (notifyChange) {
                    adapter.notifyDataSetChanged();
                    setTotalCount();
                }
                DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                super.onPostExecute(aVoid);
                if (postRunnable != null) {
                    postRunnable.run();
                }
            }
        }.execute();
    }

    /**
     * Sums the filter counts of enabled sources across the full list, whatever the current search
     * shows. For example, the manual row at 10, an enabled source at 100 and a disabled one at 50
     * give a total of 110. The adapter check covers calls made before onCreate creates it.
     */
    private void setTotalCount() {
        int count = 0;
        if (adapter != null) {
            for (FilterSource filterSource : adapter.getOriginalValues()) {
                if (filterSource.isEnabled()) count += filterSource.getFilterCount();
            }
        }
        setText(total_count, getString(R.string.total_active_filters_x, count));
    }

    /**
     * Works like copyFilterSourceLinks, but sends the joined URLs and paths to the share chooser.
     */
    private void shareFilterSourceLinks(List<FilterSource> filterSources) {
        StringBuilder linkText = new StringBuilder();

        for (FilterSource filterSource : filterSources) {
            if (filterSource.getType() != SourceType.WEB.getValue() && filterSource.getType() != SourceType.LOCAL.getValue()) {
                // ignore
            } else {
                if (linkText.length() > 0) linkText.append("\n");
                linkText.append(filterSource.getUrl());
            }
        }

        if (linkText.length() == 0) {
            DbUtils2.showErrorToast(this, getString(R.string.nothing_to_x, getString(R.string.action_share)));
        } else {
            shareText(linkText.toString());
        }
    }

    /**
     * Opens the system chooser for a plain-text send; a failure to start it, for example when no
     * app accepts text, is shown as an error toast.
     */
    private void shareText(String text) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(sharingIntent, "Share"));
        } catch (Throwable e) {
            DbUtils2.showErrorToast(this, e.getMessage());
        }
    }

    /**
     * Downloads the given sources that are enabled, web or local, and have a URL; if none qualify,
     * it only shows a toast. A single built-in source flips manualFilterState and never rebuilds
     * here. For other selections, a missing engine file or any successful download marks a
     * rebuild, which runs inside the same task only when parseIfRequired is set. setLastRun then
     * stores the auto-download timestamp, but only if that rebuild ran.
     */
    private void showUpdateFiltersDialog(final Collection<FilterSource> selectedSources, final boolean forceUpdate, final boolean parseIfRequired, final boolean setLastRun) {
        List<FilterSource> updateSources = new ArrayList<>(selectedSources.size());
        for (FilterSource filterSource : selectedSources) {
            if (filterSource.isEnabled() && (filterSource.getType() == SourceType.WEB.getValue() || filterSource.getType() == SourceType.LOCAL.getValue()) && !TextUtils.isEmpty(filterSource.getUrl())) {
                updateSources.add(filterSource);
            }
        }

        if (updateSources.size() > 0) {

            new DialogAsyncTask(this, true) {
                private final MultiCall multiCall = new MultiCall();

                @Override
                public Void doInBackground() {
                    DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                    if (updateSources.size() == 1 && updateSources.get(0).isBuiltIn()) {
                        FilterSource filterSource = updateSources.get(0);
                        setDialogTitle(getDownloadingText(filterSource));
                        if (DownloadHelper.downloadSource(AdblockerSourceManagementActivity.this, filterSource, forceUpdate, DbUtils2.getDownloadSettings(getApplicationContext()).getConfig(), multiCall)) {
                            manualFilterState = !DbUtils2.isAdblockEnabled();
                        }
                        filterSource.setFileExists(DbUtils2.fileExists(filterSource.getPath(true)));
                        // After cancellation the source is not saved, so a cancelled download's
                        // state is not written to the database.
                        if (!multiCall.isCancelled()) {
                            helper.saveSource(filterSource);
                        }
                    } else {
                        // the parsed filter engine files; if any is missing, a rebuild is needed
                        File dir = getFilesDir();
                        File networkFilterFile = new File(dir, "abnfp.bin");
                        File networkHostFile = new File(dir, "abnhp.bin");
                        File cosmeticFilterFile = new File(dir, "abcfp.bin");
                        if (!networkFilterFile.exists() || !networkHostFile.exists() || !cosmeticFilterFile.exists()) {
                            parsingRequired.set(true);
                        }
                        // Sources are downloaded one after another through the shared multiCall,
                        // which onCancelled2 cancels.
                        for (FilterSource filterSource : updateSources) {
                            setDialogTitle(getDownloadingText(filterSource));
                            if (DownloadHelper.downloadSource(AdblockerSourceManagementActivity.this, filterSource, forceUpdate, DbUtils2.getDownloadSettings(getApplicationContext()).getConfig(), multiCall)) {
                                parsingRequired.set(true);
                            }
                            filterSource.setFileExists(DbUtils2.fileExists(filterSource.getPath(true)));
                            if (!multiCall.isCancelled()) {
                                helper.saveSource(filterSource);
                            }
                        }
                        if (parseIfRequired && parsingRequired.get()) {
                            setDialogTitle(getString(R.string.parsing_source_files));
                            parse(this);
                            if (setLastRun) {
                                DbUtils2.getAppPreferences(getApplicationContext()).putLong("abf_auto_download_last_run", System.currentTimeMillis());
                            }
                        }
                    }
                    return null;
                }

                @Override
                public void onCancelled2() {
                    try {
                        multiCall.cancelAll();
                    } catch (Throwable e) {
                    }
                    super.onCancelled2();
                }

                @Override
                public void onCleanup() {
                    try {
                        multiCall.release();
                    } catch (Throwable e) {
                    }
                    super.onCleanup();
                }

                @Override
                public void onPostExecute(Void aVoid) {
                    adapter.notifyDataSetChanged();
                    setTotalCount();
                    DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                    super.onPostExecute(aVoid);
                }
            }.execute();
        } else {
            DbUtils2.showToast(this, getString(R.string.nothing_to_update));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_EDIT_MANUAL_FILTERS) { // onActivity result of manual filters
            final IndexedRecord<Integer, FilterSource> manualFilterSourceRecord = adapter.getManualFilterSource();
            // A null index means the manual row is hidden by the current search; the row is then
            // left alone and only refreshed when it is shown again.
            if (manualFilterSourceRecord != null && manualFilterSourceRecord.getIndex() != null && manualFilterSourceRecord.getIndex() != -1) {
                manualFilterSourceRecord.getItem().setCacheSize(DbUtils2.getEmptySize());
                // Clearing the cached text forces a reload from the database before the next copy,
                // share or edit.
                manualFilterSourceRecord.getItem().setContent(null);
                if (data != null) {
                    // The count extra defaults to -1 when absent, in which case the old filter
                    // count is kept.
                    int count = data.getIntExtra("extra_count", -1);
                    if (count >= 0) manualFilterSourceRecord.getItem().setFilterCount(count);
                }
                adapter.notifyItemChanged(manualFilterSourceRecord.getIndex());
            }
        } else if (requestCode == INTENT_EXPORT_MANUAL_FILTERS || requestCode == INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY) {
            if (resultCode == RESULT_OK) {
                final boolean highPriority = requestCode == INTENT_EXPORT_MANUAL_FILTERS_HIGH_PRIORITY;
                String result = data != null ? data.getStringExtra("result") : null;
                // Exports the manual filters to a timestamped text file in the chosen folder,
                // writing one entry per line.
                if (!DbUtils2.isBlank(result)) {
                    new DialogAsyncTask(this) {
                        private StorageFile path;

                        @Override
                        public Void doInBackground() throws Exception {
                            FilterDatabase database = DownloadHelper.getFilterDatabase(getApplicationContext());
                            if (database == null) {
                                throw new Exception("Unable to open database");
                            }
                            path = highPriority ? new StorageFile(result + "/1DM_Manual_Adblock_filters_high_priority_" + DbUtils2.dateFormat.format(new Date()) + ".txt") : new StorageFile(result + "/1DM_Manual_Adblock_filters_" + DbUtils2.dateFormat.format(new Date()) + ".txt");
                            final BufferedOutputStream outputStream = new BufferedOutputStream(path.openOutputStream());
                            try {
                                database.readFilters(new FilterListener() {
                                    @Override
                                    public void processNetworkFilter(String filter) throws IOException {
                                        // High-priority export adds the important option. Filters
                                        // that are exceptions or use third-party, match-case,
                                        // domain or popup options are written unchanged. Other
                                        // filters that contain "$" get ",important" added, and the
                                        // rest get "$important". For example, "||ads.example^"
                                        // becomes "||ads.example^$important" and
                                        // "||ads.example^$script" becomes
                                        // "||ads.example^$script,important".
                                        if (highPriority) {
                                            NetworkFilter networkFilter = NetworkFilter.parse(filter);
                                            if (networkFilter != null) {
                                                if (networkFilter.isException() || networkFilter.isThirdParty() || networkFilter.isMatchCase() || networkFilter.isDomainOption() || networkFilter.isPopupOption()) {
                                                    outputStream.write(filter.getBytes());
                                                } else if (filter.contains("$")) {
                                                    outputStream.write((filter + ",important").getBytes());
                                                } else {
                                                    outputStream.write((filter + "$important").getBytes());
                                                }
                                            }
                                        } else {
                                            outputStream.write(filter.getBytes());
                                        }
                                        // Written even when NetworkFilter.parse returns null, so a
                                        // filter that cannot be parsed leaves an empty line in the
                                        // high-priority file.
                                        outputStream.write("\n".getBytes());
                                    }

                                    @Override
                                    public void totalCount(int count) {

                                    }

                                    @Override
                                    public void processNetworkHost(String host) throws IOException {
                                        // Hosts and cosmetic filters are exported unchanged in
                                        // both modes, using the platform default charset like the
                                        // network filters.
                                        outputStream.write(host.getBytes());
                                        outputStream.write("\n".getBytes());
                                    }

                                    @Override
                                    public void processCosmeticFilter(String filter) throws IOException {
                                        outputStream.write(filter.getBytes());
                                        outputStream.write("\n".getBytes());
                                    }
                                }, this);
                                outputStream.flush();
                            } finally {
                                // The stream is closed even when reading or writing throws; a
                                // flush happens only on the success path.
                                DbUtils2.closeQuietly(outputStream);
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            // When no file path was assigned, only a plain success toast is shown;
                            // otherwise a dialog offers to share, open or close.
                            if (path == null) {
                                DbUtils2.showToast(AdblockerSourceManagementActivity.this, getString(R.string.success_action));
                            } else {
                                new MaterialDialog.Builder(AdblockerSourceManagementActivity.this).title(R.string.information).autoDismiss(false).content(getBoldString(R.string.file_saved_at_x, path.getPath())).positiveRes(R.string.action_share).neutralRes(R.string.close).onNeutral((dialog, which) -> dialog.dismiss()).negativeRes(R.string.action_open).onNegative((dialog, which) -> {
                                    try {
                                        DbUtils2.openFile(AdblockerSourceManagementActivity.this, path.getPath());
                                    } catch (Throwable e) {
                                        DbUtils2.showErrorToast(AdblockerSourceManagementActivity.this.getApplicationContext(), e.getMessage());
                                    }
                                }).onPositive((dialog, which) -> {
                                    try {
                                        DbUtils2.shareFile(AdblockerSourceManagementActivity.this, getString(R.string.share_filters), null, path.getPath());
                                    } catch (Throwable e) {
                                        DbUtils2.showErrorToast(AdblockerSourceManagementActivity.this.getApplicationContext(), e.getMessage());
                                    }
                                }).show();
                            }
                        }
                    }.execute();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the rebuild prompt and calls the real onBackPressed only when the
        // runnable runs.
        showParseFilterConfirmationIfRequired(() -> {
            AdblockerSourceManagementActivity.super.onBackPressed();
        }, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection runs before the views are set up, so mAdBlock is ready by the time parse()
        // checks it.
        BrowserApp.getAppComponent().inject(this);
        setContentView(R.layout.activity_hosts_filters_management);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        mProgressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        fab = findViewById(R.id.fab);
        total_count = (TextView) findViewById(R.id.total_count);
        noRecord = (TextView) findViewById(R.id.noRecord);
        noRecord.setTextColor(DbUtils2.getTextColor(getApplicationContext()));

        toolbar.setTitle(getString(R.string.hosts_and_filters));
        // A failure while setting the support action bar is ignored and the screen continues
        // without it.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        // The toolbar arrow goes through the same rebuild prompt as the back key before calling
        // finish.
        toolbar.setNavigationOnClickListener(v -> showParseFilterConfirmationIfRequired(AdblockerSourceManagementActivity.this::finish, false));

        adapter = new AdblockerSourceListAdapter(new ArrayList<>());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the range remove-and-insert notifications sent by search() update
        // the list without animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);
        // The floating button rebuilds the engine on demand and then refreshes the rows and total.
        fab.setOnClickListener(v -> parseFilters(null, true));

        manualFilterState = DbUtils2.isAdblockEnabled();
        // The field's current value, false, is the default when the launching intent lacks the
        // extra.
        forceShowAutoUpdateMessage = getIntent() != null && getIntent().getBooleanExtra(KEY_SHOW_AUTO_UPDATE_SETTINGS, forceShowAutoUpdateMessage);
        new InitData().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_adblocker_source_list, menu);
        // When a custom icon tint is set, the search, update, add and settings icons and the
        // search field's colors are tinted to match.
        Integer iconColor = DbUtils2.getPreferences(getApplicationContext()).getIconTint();

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (iconColor != null) {
            DownloadHelper.tintMenuItem(searchItem, iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_update_filters), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_add_filters), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_settings), iconColor, true);
        }

        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        EditText editText = ((EditText) searchView.findViewById(com.google.android.material.R.id.search_src_text));

        Integer textColor = DbUtils2.getPreferences(getApplicationContext()).getTextColor();
        if (textColor != null) DbUtils2.tintText(editText, textColor);

        if (iconColor != null) {
            try {
                ImageView searchClose = (ImageView) searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (searchClose != null) {
                    searchClose.setColorFilter(iconColor);
                }
                if (editText != null) {
                    editText.setTextColor(iconColor);
                    // ANDing with 0x80FFFFFF keeps the RGB and caps the alpha at 0x80, so the hint
                    // shows at about half opacity; for example, 0xFF112233 becomes 0x80112233.
                    editText.setHintTextColor((iconColor & 0x80FFFFFF));
                }
            } catch (Throwable e) {

            }
        }
        if (editText != null) {
            editText.setHint(R.string.hint_search);
            if (iconColor == null)
                editText.setHintTextColor((editText.getCurrentTextColor() & 0x80FFFFFF));
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        // Submit and text-change events both filter the list, but only when the text differs from
        // lastSearchString, and collapses started in code are ignored.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DbUtils2.isSameText(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!DbUtils2.isSameText(newText, lastSearchString)) {
                    lastSearchString = newText;
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });
        // Expanding or collapsing the search clears any active query, so the full list shows
        // again.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) return true;
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            if (manualFilterState != DbUtils2.isAdblockEnabled() || isManualParseRequiredBasedOnStateOnExit()) {
                manualFilterState = DbUtils2.isAdblockEnabled();
                DownloadHelper.postEvent(getApplicationContext(), new ManualAdBlockRefreshEvent());
            }
        } catch (Throwable e) {

        }

        if (adapter != null) {
            adapter.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        if (item.getItemId() == R.id.action_update_filters) {
            // Update and force update both process every source and may rebuild the engine,
            // storing the auto-download timestamp if a rebuild runs.
            showUpdateFiltersDialog(adapter.getOriginalValues(), false, true, true);
        } else if (item.getItemId() == R.id.action_force_update_filters) {
            showUpdateFiltersDialog(adapter.getOriginalValues(), true, true, true);
        } else if (item.getItemId() == R.id.action_add_filters) {
            showAddOrEditFiltersDialog(-1, null);
        } else if (item.getItemId() == R.id.action_settings) {
            DownloadDialogs.showAutoUpdateSettings(this, parsingRequired);
        } else if (item.getItemId() == R.id.action_tutorial) {
            DbUtils2.openUrl(getApplicationContext(), "https://help.example/idmp/adblocker_tutorial", true, false);
        } else if (item.getItemId() == R.id.action_delete_cache) {
            // Passing false pre-ticks the rebuild checkbox for clearing the cache of all sources.
            showDeleteCacheDialog(adapter.getOriginalValues(), false);
        } else if (item.getItemId() == R.id.action_manage_website_whitelist) {
            intent = new Intent(this, AdblockWhitelistActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_manage_whitelist) {
            intent = new Intent(this, HostsWhitelistManagement.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_manage_disabled_filters) {
            intent = new Intent(this, BadFiltersManagement.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.action_reset_adblocker_default) {
            showResetDialog();
        }
        return true;
    }

    /**
     * Backs the list with two lists: originalValues holds every source and values holds the rows
     * currently shown after search. Row positions given to callers always refer to values, while
     * totals, duplicate checks and rebuilds use originalValues. Both lists hold the same
     * FilterSource objects, so a change made through one row shows in both.
     */
    public class AdblockerSourceListAdapter extends RecyclerView.Adapter<AdblockerSourceListAdapter.ViewHolder> {
        private final List<FilterSource> values;
        private final List<FilterSource> originalValues;
        /**
         * Highest sort id handed out so far; it is set from the database load and then advanced by
         * getNextSortId.
         */
        private int lastSortId = 0;

        public AdblockerSourceListAdapter(List<FilterSource> values) {
            this.values = values;
            // The constructor copies the starting rows into the full list, so the two lists begin
            // with the same sources.
            originalValues = new ArrayList<>(values);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(getLayoutInflater().inflate(R.layout.row_adblocker_source_list, parent, false));
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            FilterSource filterSource = values.get(position);
            holder.icon.setImageResource(DownloadHelper.getSourceIcon(filterSource.getType(), isDarkTheme()));
            holder.name.setText(filterSource.getName());
            holder.date.setText(DownloadHelper.formatDate(AdblockerSourceManagementActivity.this, DbUtils2.toDate(filterSource.getLastUpdated())));
            holder.count.setText(getString(R.string.filters_x, filterSource.getFilterCount()));
            // The manual row shows no size; other rows show the cache size with one decimal, or
            // "N/A" when no cache exists.
            if (filterSource.getType() == SourceType.MANUAL.getValue()) {
                holder.size.setText(null);
            } else if (filterSource.hasCache()) {
                holder.size.setText(getString(R.string.size_x, DbUtils2.formatSizeDecimals(false, filterSource.getCacheSize(), 1)));
            } else {
                holder.size.setText(getString(R.string.size_x, "N/A"));
            }

            // The source is marked as binding only while the switch is set from the stored flag.
            filterSource.setBinding(true);
            holder.toggle.setChecked(filterSource.isEnabled());
            filterSource.setBinding(false);
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Swaps in a different object at the same position in both lists, finding the old one in
         * the full list by indexOf. When the same object was edited in place, only the row and
         * total are refreshed.
         */
        public void update(int position, FilterSource filterSource) {
            FilterSource old = values.get(position);
            if (old != filterSource) {
                values.set(position, filterSource);
                int index = originalValues.indexOf(old);
                if (index != -1) {
                    originalValues.set(index, filterSource);
                }
            }
            notifyItemChanged(position);
            setTotalCount();
        }

        /**
         * Appends to both lists whatever the current search query is, so a new source is shown
         * even if it would not match.
         */
        public void add(FilterSource filterSource) {
            originalValues.add(filterSource);
            values.add(filterSource);
            notifyItemInserted(values.size() - 1);
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
            setTotalCount();
        }

        public void remove(int position) {
            FilterSource item = values.remove(position);
            originalValues.remove(item);
            notifyItemRemoved(position);
            setTotalCount();
        }

        /**
         * Removes rows by their display positions, highest first, so each removal leaves the lower
         * positions valid. For example, positions 1 and 3 are removed as 3 then 1; removing 1
         * first would shift the row at 3 down to 2.
         */
        public void remove(List<IndexedRecord<Integer, FilterSource>> records) {
            if (records == null || records.size() == 0) return;
            Collections.sort(records, (o1, o2) -> o2.getIndex().compareTo(o1.getIndex()));

            for (IndexedRecord<Integer, FilterSource> record : records) {
                int index = record.getIndex().intValue();
                FilterSource item = values.remove(index);
                originalValues.remove(item);
                notifyItemRemoved(index);
            }
            setTotalCount();
        }

        public void clear() {
            int count = values.size();
            values.clear();
            originalValues.clear();
            if (count > 0) notifyItemRangeRemoved(0, count);
            setTotalCount();
        }

        /**
         * Empties both lists without notifying the RecyclerView, as the screen is being destroyed.
         */
        public void destroy() {
            values.clear();
            originalValues.clear();
        }

        /**
         * Returns the live full list, not a copy, so callers iterate and change the adapter's own
         * data.
         */
        public List<FilterSource> getOriginalValues() {
            return originalValues;
        }

        /**
         * Loads a new full list and rebuilds the shown rows by rerunning the current search, so an
         * active filter survives a reload.
         */
        public void replace(List<FilterSource> values) {
            int count = this.values.size();
            this.values.clear();
            this.originalValues.clear();
            if (count > 0) notifyItemRangeRemoved(0, count);
            if (values != null && values.size() > 0) {
                this.originalValues.addAll(values);
            }
            search(lastSearchString);
            setTotalCount();
        }

        public void setLastSortId(int lastSortId) {
            this.lastSortId = lastSortId;
        }

        /**
         * Pre-increments, so a lastSortId of 5 returns 6 and stores 6.
         */
        public int getNextSortId() {
            return ++lastSortId;
        }

        /**
         * True when another source of the same type has an equivalent URL by DbUtils2.isSameUrl.
         * exceptId leaves out the source being edited, and a null exceptId checks every source.
         */
        public boolean exists(String exceptId, String url, int type) {
            for (FilterSource existing : originalValues) {
                if (type == existing.getType() && (exceptId == null || !exceptId.equals(existing.getId())) && DbUtils2.isSameUrl(url, existing.getUrl())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Rebuilds the shown rows from the full list, matching the query as a case-insensitive
         * substring of the name or URL. An empty or null query shows every source. All rows are
         * removed and reinserted through range notifications, and the "no record" text shows when
         * nothing matches.
         */
        public void search(String query) {
            int count = values.size();
            values.clear();
            if (count > 0) notifyItemRangeRemoved(0, count);

            if (TextUtils.isEmpty(query)) {
                values.addAll(originalValues);
            } else {
                query = query.toLowerCase();
                List<FilterSource> filteredValues = new ArrayList<>(originalValues.size());
                for (FilterSource filterSource : originalValues) {
                    if (filterSource.getName() != null && filterSource.getName().toLowerCase().contains(query) || filterSource.getUrl() != null && filterSource.getUrl().toLowerCase().contains(query)) {
                        filteredValues.add(filterSource);
                    }
                }
                values.addAll(filteredValues);
                filteredValues.clear();
            }
            if (values.size() > 0) {
                notifyItemRangeInserted(0, values.size());
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Finds the manual row in the full list and pairs it with its position among the shown
         * rows. The position is null when search hides the row, and the whole result is null if
         * there is no manual row.
         */
        public IndexedRecord<Integer, FilterSource> getManualFilterSource() {
            FilterSource manualFilterSource = null;
            for (FilterSource filterSource : originalValues) {
                if (filterSource.getType() == SourceType.MANUAL.getValue()) {
                    manualFilterSource = filterSource;
                    break;
                }
            }
            if (manualFilterSource != null) {
                int index = values.indexOf(manualFilterSource);
                if (index != -1) {
                    return new IndexedRecord<>(index, manualFilterSource);
                }
                return new IndexedRecord<>(null, manualFilterSource);
            }
            return null;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView name;
            public TextView date;
            public TextView count;
            public TextView size;
            public ESwitch toggle;
            public View action;

            public ViewHolder(View view) {
                super(view);
                icon = (ImageView) view.findViewById(butterknife.R.id.icon);
                name = (TextView) view.findViewById(R.id.name);
                count = (TextView) view.findViewById(R.id.count);
                size = (TextView) view.findViewById(R.id.size);
                date = (TextView) view.findViewById(R.id.date);
                toggle = (ESwitch) view.findViewById(R.id.toggle);
                action = view.findViewById(R.id.action);
                // Switch changes write straight to the source. The manual row toggles the adblock
                // setting, and other sources are saved to the database in a background task.
                // Neither marks parsingRequired; the exit check compares these flags against the
                // snapshot instead.
                toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    int index = getAdapterPosition();
                    // A holder being recycled or removed has no position, so the event is dropped.
                    if (index == RecyclerView.NO_POSITION) return;
                    final FilterSource filterSource = values.get(index);
                    // A locked source ignores the change, and its enabled flag and stored state
                    // stay as they were.
                    if (filterSource.isLocked()) {
                        return;
                    }
                    filterSource.setEnabled(isChecked);
                    setTotalCount();

                    if (filterSource.getType() == SourceType.MANUAL.getValue()) {
                        DbUtils2.setManualEnabled(isChecked);
                    } else {
                        new BackgroundTask3<Void>(AdblockerSourceManagementActivity.this) {
                            @Override
                            public Void doInBackground() {
                                DownloadDatabase helper = DownloadDatabase.getInstance(getApplicationContext());
                                helper.saveSource(filterSource);
                                return null;
                            }

                            @Override
                            public void onSuccess2(Void result) {
                            }
                        }.execute();
                    }
                });
                // The row's action button opens the row menu, while a tap elsewhere on the row
                // opens the details dialog; both anchor any popup to the action button.
                action.setOnClickListener(v -> {
                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) return;
                    showFilterSourceMenu(action, index, values.get(index));
                });
                view.setOnClickListener(v -> {
                    int index = getAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) return;
                    showFilterSourceInfo(action, index, values.get(index));
                });
            }
        }
    }

    /**
     * Loads the source list for the screen. On first use it also applies the auto-update and
     * filter-settings defaults. onPreExecute hides the list and shows progress, and onPostExecute
     * fills the adapter and may open the auto-update settings.
     */
    public class InitData extends BackgroundTask<List<FilterSource>> {
        private final AtomicInteger lastSortId = new AtomicInteger(0);
        private boolean showFilterSettings;

        @Override
        public List<FilterSource> doInBackground() {
            if (!DbUtils2.getPreferences(getApplicationContext()).isAutoUpdateSet()) {
                DbUtils2.getPreferences(getApplicationContext()).setAutoUpdateDefaults(true, true);
            }
            // The assignment inside the condition records whether the filter settings have not
            // been shown yet, and marks them as shown in the same step.
            if (showFilterSettings = !DbUtils2.getPreferences(getApplicationContext()).isFilterSettingsShown()) {
                DbUtils2.getPreferences(getApplicationContext()).setFilterSettings(true, true);
            }

            return getSourcesFromDataBase(lastSortId);
        }

        @Override
        public void onPreExecute() {
            setVisibility(mProgressBar, View.VISIBLE);
            setVisibility(total_count, View.GONE);
            setVisibility(noRecord, View.GONE);
            setVisibility(fab, View.GONE);
            // Clearing the adapter here removes any rows left over from an earlier load before the
            // new list arrives.
            adapter.clear();
        }

        @Override
        public void onPostExecute(List<FilterSource> success) {
            setVisibility(mProgressBar, View.GONE);
            setVisibility(total_count, View.VISIBLE);
            setVisibility(fab, View.VISIBLE);

            // The sort id is set before the rows arrive, so any later add receives an id above
            // every loaded source.
            adapter.setLastSortId(lastSortId.get());
            adapter.replace(success);
            // The settings dialog opens on the first visit or when the launching intent asked for
            // it, and the intent flag is then cleared.
            if (showFilterSettings || forceShowAutoUpdateMessage) {
                forceShowAutoUpdateMessage = false;
                DownloadDialogs.showAutoUpdateSettings(AdblockerSourceManagementActivity.this, parsingRequired);
            }
        }
    }
}
