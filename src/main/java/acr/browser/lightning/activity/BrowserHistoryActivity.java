/*
 * Shows the browser's saved history as a scrolling list and lets the user search it, filter it by
 * date, sort it, cap how many rows show, select rows, and open, copy, share or delete them. Every
 * change of query, dates, sort or limit goes through initiateLoad, which cancels the running
 * LoadDataTask and starts a new one. That task fills the shared originalValues map from
 * HistoryDatabase, filters and sorts either in memory or by a fresh database query, then hands the
 * rows to onDataLoaded, which refills the adapter and the record-count line. The adapter's
 * selection map drives toggleMultiSelect, which swaps the toolbar between browse and selection
 * actions. Deletions set originalValues to null and historyCount to 0, or adjust them, so the next
 * load rereads the database.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.database.HistoryDatabase;
import acr.browser.lightning.database.HistoryRecord;
import acr.browser.lightning.utils.WebUtils;
import acr.browser.lightning.view.ESearchView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.RadioButton;

import com.aspsine.multithreaddownload.StringPair;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.LTextView;

import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.EventBus;
import app.download.HistoryClearListener;
import app.download.IndexedRecord;
import app.download.LetterIconDrawable;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.Snackbar2;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

public class BrowserHistoryActivity extends MyAppCompatActivity {

    /**
     * Filled by the inject call at the start of onCreate, so it can be used from the first
     * initiateLoad onward, including by LoadDataTask through its weak reference.
     */
    @Inject
    HistoryDatabase mHistoryDatabase;
    @Inject
    EventBus mEventBus;

    /**
     * Request code for the share chooser; onActivityResult matches it to clear the selection once
     * sharing reports success.
     */
    private static final int INTENT_SHARE_TEXT = 1;

    /**
     * Text line under the list built by updateRecordText; LoadDataTask hides it while a full
     * database read runs.
     */
    private TextView record_count;
    private View loading;
    private Toolbar toolbar;
    private RecyclerView list;
    private HistoryAdapter adapter;
    /**
     * Current search text; null until the user first types, and LoadDataTask turns null into an
     * empty query, so null and "" both mean no search.
     */
    private String lastSearchString;
    /**
     * Sort code shared by the menu, the preferences and LoadDataTask: 0 date newest first, 1 date
     * oldest first, 2 title descending, 3 title ascending; any other value falls back to date
     * newest first.
     */
    private int lastSort;
    /**
     * Maximum rows to show; 0 or less means no cap, since LoadDataTask only trims when the limit
     * is above 0 and the limit dialog stores 0 for "All".
     */
    private int lastLimit;
    /**
     * Lower and upper date bounds in epoch milliseconds for the filter; 0 means that side is open,
     * and both start at 0, so the first load is unfiltered.
     */
    private long lastStartDate;
    private long lastEndDate;
    /**
     * Icons keyed by full domain, by subdomain variants, by "name.co." / "name.com." stems and by
     * single lower-case characters; filled once by loadIconCacheIfEmpty and read by getIcon during
     * binding.
     */
    private final Map<String, Drawable> iconCache = new HashMap<>(40);
    /**
     * Fallback "--" letter icon, created on the first fill of iconCache; getIcon returns it for
     * empty domains and for domains whose first character has no letter icon.
     */
    private Drawable defaultIcon;
    /**
     * Total number of history rows in the database as last counted; 0 means unknown. LoadDataTask
     * compares it with originalValues.size() to decide whether the in-memory map holds the whole
     * history.
     */
    private int historyCount = 0;
    /**
     * Records from the last full database read, keyed by record id. Null forces the next
     * LoadDataTask to read the database again; it is written from the load task and from UI
     * callbacks, and remove() swaps in a new copy rather than editing the map in place.
     */
    private volatile LinkedHashMap<Long, HistoryRecord> originalValues;
    /**
     * The load in flight, kept so initiateLoad and onDestroy can cancel it before a new one starts
     * or the screen goes away.
     */
    private LoadDataTask task;
    /**
     * Circle behind a row's icon; rows in the selection get selectedDrawable and a check mark
     * instead of the site icon.
     */
    private Drawable normalDrawable;
    private Drawable selectedDrawable;

    @Override
    public EditText getEditTextForHidingKeyBoard() {
        // Looks up the search field inside the search action view; if the item is missing or any
        // lookup fails, the exception is swallowed and null is returned.
        try {
            MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_search);
            if (menuItem != null) {
                return menuItem.getActionView().findViewById(com.google.android.material.R.id.search_src_text);
            }
        } catch (Throwable e) {
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful share clears the selection, so a cancelled chooser leaves the rows
        // selected for another action.
        if (requestCode == INTENT_SHARE_TEXT && resultCode == RESULT_OK) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onBackPressed() {
        // While rows are selected, Back leaves selection mode instead of closing the screen; the
        // toolbar's up arrow below does the same.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to come before the first initiateLoad, because LoadDataTask reads
        // mHistoryDatabase.
        BrowserApp.getAppComponent().inject(this);

        setContentView(R.layout.activity_browser_history);

        toolbar = findViewById(R.id.toolbar);
        list = findViewById(R.id.list);
        record_count = findViewById(R.id.record_count);
        loading = findViewById(R.id.progressWheel);

        toolbar.setTitle(getString(R.string.action_history));

        // A failure to install the toolbar as action bar is ignored, and the navigation icon and
        // listener are still set on the toolbar directly.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(view -> {
            try {
                if (adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception ex) {
                DbUtils2.showMessage(this, ex.getMessage());
            }
        });

        // The adapter keeps this list object for its whole life; replace() and remove() change it
        // in place, so no other list may be handed in later.
        adapter = new HistoryAdapter(new ArrayList<>());
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Sort and limit are restored from preferences before the first load; search text and
        // dates are not, so each visit starts with no search and no date filter.
        lastSort = DbUtils2.getAppPreferences(this).getHistorySort();
        lastLimit = DbUtils2.getAppPreferences(this).getHistoryLimit();
        normalDrawable = ContextCompat.getDrawable(this, R.drawable.selected_circle_light);
        selectedDrawable = ContextCompat.getDrawable(this, R.drawable.selected_circle_selection);

        // First load with null query and 0 dates, which LoadDataTask treats as an unfiltered read,
        // sorted and capped by the restored values.
        initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
        // An intent carrying this extra as true opens the clear-browsing-data dialog on top of the
        // list as soon as the screen is created.
        if (getIntent() != null && getIntent().getBooleanExtra("extra_clear_browsing_data", false)) {
            showClearDialog();
        }
    }

    /**
     * The clear-browsing-data dialog (the browser's shortcut strip opens this screen with
     * "extra_clear_browsing_data"): history, cookies, cache, saved passwords and form data, all
     * ticked at first; the buttons go through HistoryClearListener to onClearDialogClick.
     */
    private void showClearDialog() {
        // One counter per checkbox, in the order of names below; 1 means ticked, and every box
        // starts ticked, so all five start at 1. AtomicInteger lets the checkbox lambdas change a
        // value the listener also holds.
        AtomicInteger[] counts = {new AtomicInteger(1), new AtomicInteger(1), new AtomicInteger(1), new AtomicInteger(1), new AtomicInteger(1)};
        int[] names = {R.string.action_history, R.string.cookies, R.string.cache, R.string.saved_passwords, R.string.form_data};
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView summary = new TextView(this), status = new TextView(this);
        summary.setText(R.string.clear_browsing_data_summary);
        layout.addView(summary);
        for (int i = 0; i < names.length; i++) {
            CheckBox box = new CheckBox(this);
            box.setText(names[i]);
            box.setChecked(true);
            AtomicInteger count = counts[i];
            // Each lambda captures its own counter through the local copy, so toggling a box
            // changes only the matching kind of data.
            box.setOnCheckedChangeListener((button, checked) -> count.set(checked ? 1 : 0));
            layout.addView(box);
        }
        layout.addView(status);
        // The second counter is a fresh AtomicInteger with no checkbox, so it always stays 0; the
        // status and summary views are passed so the dialog text can change after clearing.
        HistoryClearListener listener = new HistoryClearListener(this, counts[0], new AtomicInteger(), counts[1], counts[2], counts[3], counts[4], status, summary);
        new MaterialDialog.Builder(this).title(R.string.clear_browsing_data).customView(layout, true)
                .positiveText(R.string.clear).negativeText(R.string.action_cancel)
                .onPositive(listener).onNegative(listener).show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing first lets this method run again without duplicating items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_browser_history, menu);
        DownloadHelper.tintMenu(menu);
        // A user-chosen icon colour tints only the four icons that show in the toolbar in
        // selection mode and for search.
        Integer icon_color = DbUtils2.getAppPreferences(getApplicationContext()).getIconColor();
        if (icon_color != null) {
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_search), icon_color, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_select_all), icon_color, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_share), icon_color, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_delete), icon_color, true);
        }
        // With no menu tint preference and a light theme, overflow items get black at 54% alpha so
        // they stay visible on light backgrounds.
        if (DbUtils2.getAppPreferences(getApplicationContext()).getMenuTint() == null && !isDarkTheme()) {
            final Integer iconColor = DbUtils2.getAlphaTint(0.54F, 0, 0, 0);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_filter), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_sort), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_limit), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_new_tab), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_background_tab), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_new_incognito_tab), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_copy), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_delete_all), iconColor, true);
        }
        // Ticks the radio item that matches the stored sort code; codes outside 0 to 3 show as
        // date newest first, matching LoadDataTask's default branch.
        switch (lastSort) {
            case 2:
                menu.findItem(R.id.name_desc).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.name_asc).setChecked(true);
                break;
            case 1:
                menu.findItem(R.id.date_asc).setChecked(true);
                break;
            case 0:
            default:
                menu.findItem(R.id.date_desc).setChecked(true);
                break;
        }
        Integer icon_color_search = DbUtils2.getAppPreferences(getApplicationContext()).getIconColor();
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        // The inner text field may be absent, in which case the hint goes through setQueryHint
        // instead and the colour steps that need the field are skipped.
        EditText editText = searchView.findViewById(com.google.android.material.R.id.search_src_text);
        Integer textColor = DbUtils2.getAppPreferences(getApplicationContext()).getTextColor();
        if (textColor != null) {
            DbUtils2.tintSearchText(editText, textColor);
        }
        if (icon_color_search != null) {
            try {
                ImageView v = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (v != null) {
                    v.setColorFilter(icon_color_search);
                }
                if (editText != null) {
                    editText.setTextColor(icon_color_search);
                    // ANDing with 0x80ffffff keeps the RGB part and cuts alpha to at most 0x80, so
                    // 0xFF000000 becomes 0x80000000, a half-transparent hint in the same colour.
                    editText.setHintTextColor(icon_color_search & 0x80ffffff);
                }
            } catch (Throwable e) {
            }
        }
        if (editText != null) {
            editText.setHint(R.string.hint_search);
            if (icon_color_search == null) {
                editText.setHintTextColor(editText.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        // Submit and every keystroke both reload, but only when DbUtils2.isSameQuery says the text
        // changed, so repeated events for the same text start no new task.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Collapses, expands and setQuery calls made by toggleMultiSelect set this flag,
                // so the search text survives selection mode instead of being cleared and
                // reloaded.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameQuery(query, lastSearchString)) {
                    lastSearchString = query;
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameQuery(newText, lastSearchString)) {
                    lastSearchString = newText;
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }
        });
        // Opening or closing the search box by the user drops any previous search text and reloads
        // the unsearched list; nothing reloads when the text is already empty.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Runs for both a normal finish and an error of LoadDataTask; on error data can still be null,
     * which replace() turns into an empty list.
     */
    public void onDataLoaded(Collection<HistoryRecord> data, boolean scroll2Top) {
        MyAppCompatActivity.setVisibility(loading, View.GONE);
        adapter.replace(data, scroll2Top);
    }

    @Override
    public void onDestroy() {
        // Cancelling clears the task's weak reference, so a load that finishes late does not touch
        // this activity; the icon map is cleared so its drawables are dropped with the screen.
        if (task != null) {
            task.cancel();
        }
        iconCache.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays -1 for any item outside the sort group; the other branches do not read it.
        int sort = -1;
        // Any item in the sort group other than date oldest first and the two title orders counts
        // as date newest first, code 0.
        if (item.getGroupId() == R.id.action_sort_group) {
            if (item.getItemId() == R.id.date_asc) {
                sort = 1;
            } else if (item.getItemId() == R.id.name_desc) {
                sort = 2;
            } else if (item.getItemId() == R.id.name_asc) {
                sort = 3;
            } else {
                sort = 0;
            }
            // Flips the checked state of the tapped sort item.
            item.setChecked(!item.isChecked());
            // A new sort is stored and reloaded with scrolling to the top, the only reload that
            // forces it, so the user sees the start of the newly ordered list.
            if (sort != lastSort) {
                lastSort = sort;
                DbUtils2.getAppPreferences(this).setHistorySort(lastSort, true);
                initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, true);
            }
        } else if (item.getItemId() == R.id.action_limit) {
            // Builds the limit dialog with six fixed choices and a custom count field.
            View view = getLayoutInflater().inflate(R.layout.dialog_browser_history_limit, null);
            RadioButton rb100 = view.findViewById(R.id.rb100);
            RadioButton rb500 = view.findViewById(R.id.rb500);
            RadioButton rb1000 = view.findViewById(R.id.rb1000);
            RadioButton rb5000 = view.findViewById(R.id.rb5000);
            RadioButton rb10000 = view.findViewById(R.id.rb10000);
            RadioButton rbAll = view.findViewById(R.id.rbAll);
            RadioButton rbCustom = view.findViewById(R.id.rbCustom);
            EditText ed = view.findViewById(R.id.edCount);
            // Picks the radio for the current limit: exact 100, 500, 1000, 5000 or 10000 match
            // their buttons, 0 or less means All, and any other value such as 250 selects Custom
            // with the number filled in.
            if (lastLimit == 100) {
                rb100.setChecked(true);
            } else if (lastLimit == 500) {
                rb500.setChecked(true);
            } else if (lastLimit == 1000) {
                rb1000.setChecked(true);
            } else if (lastLimit == 5000) {
                rb5000.setChecked(true);
            } else if (lastLimit == 10000) {
                rb10000.setChecked(true);
            } else if (lastLimit <= 0) {
                rbAll.setChecked(true);
            } else {
                rbCustom.setChecked(true);
            }
            if (rbCustom.isChecked()) {
                ed.setText(String.valueOf(lastLimit));
                ed.setEnabled(true);
            }
            // The count field is editable only while Custom is chosen.
            rbCustom.setOnCheckedChangeListener((buttonView, isChecked) -> ed.setEnabled(isChecked));
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .title(item.getTitle())
                    .customView(view, true)
                    .positiveText(getString(R.string.action_ok))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onPositive((dialog, which) -> {
                        // The button checks run in order and the first checked one wins; if none
                        // matches, the current limit is kept.
                        int retValue = 0;
                        // An empty custom count shows an error and returns before dismiss, so the
                        // dialog stays open for correction.
                        if (rbCustom.isChecked() && ed.getText().length() == 0) {
                            ed.setError(getString(R.string.please_enter_valid_x, getString(R.string.limit)));
                            return;
                        }
                        if (rb100.isChecked()) {
                            retValue = 100;
                        } else if (rb500.isChecked()) {
                            retValue = 500;
                        } else if (rb1000.isChecked()) {
                            retValue = 1000;
                        } else if (rb5000.isChecked()) {
                            retValue = 5000;
                        } else if (rb10000.isChecked()) {
                            retValue = 10000;
                        } else if (rbAll.isChecked()) {
                            retValue = 0;
                        } else {
                            if (rbCustom.isChecked()) {
                                // Text that DbUtils2 cannot parse gives 0, which means no cap;
                                // typing 250 gives a limit of 250.
                                retValue = DbUtils2.parseIntOrDefault(ed.getText().toString(), 0);
                            } else {
                                retValue = lastLimit;
                            }
                        }
                        // Only a changed limit is saved and reloaded; picking the same value just
                        // closes the dialog.
                        if (retValue != lastLimit) {
                            lastLimit = retValue;
                            DbUtils2.getAppPreferences(BrowserHistoryActivity.this).setHistoryLimit(lastLimit, true);
                            initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                        }
                        dialog.dismiss();
                    })
                    .show();
        } else if (item.getItemId() == R.id.action_filter) {
            // Date filter dialog, prefilled with the current bounds; year 0 in the holders below
            // means no date chosen for that side.
            View view = getLayoutInflater().inflate(R.layout.dialog_browser_history_filter, null);
            TextView start_date = view.findViewById(R.id.start_date);
            TextView end_date = view.findViewById(R.id.end_date);
            Calendar startDate = null;
            Calendar endDate = null;
            // Stored bounds become Calendars only when above 0, so an open side shows "N/A" and
            // starts with year, month and day at 0.
            if (lastStartDate > 0) {
                startDate = Calendar.getInstance();
                startDate.setTimeInMillis(lastStartDate);
            }
            if (lastEndDate > 0) {
                endDate = Calendar.getInstance();
                endDate.setTimeInMillis(lastEndDate);
            }
            setDateText(start_date, R.string.start_date_x, startDate);
            setDateText(end_date, R.string.end_date_x, endDate);
            // The picker and button lambdas must change these values after this method returns, so
            // they live in AtomicInteger holders rather than local ints.
            final AtomicInteger start_year = new AtomicInteger(startDate != null ? startDate.get(Calendar.YEAR) : 0);
            final AtomicInteger start_month = new AtomicInteger(startDate != null ? startDate.get(Calendar.MONTH) : 0);
            final AtomicInteger start_day = new AtomicInteger(startDate != null ? startDate.get(Calendar.DAY_OF_MONTH) : 0);
            final AtomicInteger end_year = new AtomicInteger(endDate != null ? endDate.get(Calendar.YEAR) : 0);
            final AtomicInteger end_month = new AtomicInteger(endDate != null ? endDate.get(Calendar.MONTH) : 0);
            final AtomicInteger end_day = new AtomicInteger(endDate != null ? endDate.get(Calendar.DAY_OF_MONTH) : 0);
            // Tapping the start row opens a date picker whose reset button clears the start date
            // back to "N/A".
            view.findViewById(R.id.select_start_date).setOnClickListener(v -> {
                CalendarDatePickerDialogFragment datePickerDialog = new CalendarDatePickerDialogFragment()
                        .setResetText(getString(R.string.reset))
                        .showResetButton(true);
                datePickerDialog.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        start_year.set(year);
                        start_month.set(monthOfYear);
                        start_day.set(dayOfMonth);
                        setDateText(start_date, R.string.start_date_x, DbUtils2.toCalendar(year, monthOfYear, dayOfMonth));
                    }

                    @Override
                    public void onReset(CalendarDatePickerDialogFragment dialog) {
                        start_year.set(0);
                        start_month.set(0);
                        start_day.set(0);
                        setDateText(start_date, R.string.start_date_x, null);
                    }
                });
                // A chosen start date is preselected; otherwise the picker opens on today minus
                // one month, for example 15 March shows 15 February.
                if (start_year.get() > 0) {
                    datePickerDialog.setPreselectedDate(start_year.get(), start_month.get(), start_day.get());
                } else {
                    // Without a chosen start date, preselect one month back
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH, -1);
                    datePickerDialog.setPreselectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                // A random tag gives each picker show call its own fragment tag.
                datePickerDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
            });
            view.findViewById(R.id.select_end_date).setOnClickListener(v -> {
                CalendarDatePickerDialogFragment datePickerDialog = new CalendarDatePickerDialogFragment()
                        .setResetText(getString(R.string.reset))
                        .showResetButton(true);
                datePickerDialog.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                    @Override
                    public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                        end_year.set(year);
                        end_month.set(monthOfYear);
                        end_day.set(dayOfMonth);
                        setDateText(end_date, R.string.end_date_x, DbUtils2.toCalendar(year, monthOfYear, dayOfMonth));
                    }

                    @Override
                    public void onReset(CalendarDatePickerDialogFragment dialog) {
                        end_year.set(0);
                        end_month.set(0);
                        end_day.set(0);
                        setDateText(end_date, R.string.end_date_x, null);
                    }
                });
                // With no end date chosen, the end picker gets no preselected date.
                if (end_year.get() > 0) {
                    datePickerDialog.setPreselectedDate(end_year.get(), end_month.get(), end_day.get());
                }
                datePickerDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
            });
            new MaterialDialog.Builder(this)
                    .canceledOnTouchOutside(false)
                    .cancelable(false)
                    .title(item.getTitle())
                    .customView(view, false)
                    .neutralText(R.string.reset)
                    .positiveText(getString(R.string.action_ok))
                    .negativeText(getString(R.string.action_cancel))
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .onNeutral((dialog, which) -> {
                        // Reset clears both sides in the holders and labels; the stored filter
                        // changes only when OK is pressed.
                        start_year.set(0);
                        start_month.set(0);
                        start_day.set(0);
                        end_year.set(0);
                        end_month.set(0);
                        end_day.set(0);
                        setDateText(start_date, R.string.start_date_x, null);
                        setDateText(end_date, R.string.end_date_x, null);
                    })
                    .onPositive((dialog, which) -> {
                        // A side left unset stays 0, which LoadDataTask reads as no bound on that
                        // side.
                        long startDate1 = 0;
                        long endDate1 = 0;
                        if (start_year.get() > 0) {
                            startDate1 = DbUtils2.toCalendar(start_year.get(), start_month.get(), start_day.get()).getTimeInMillis();
                        }
                        if (end_year.get() > 0) {
                            // The end day goes through DbUtils2.toMillis with false, while the
                            // start day uses the Calendar's own time, so the two bounds are built
                            // by different calls.
                            endDate1 = DbUtils2.toMillis(DbUtils2.toCalendar(end_year.get(), end_month.get(), end_day.get()), false);
                        }
                        // The order check runs only when an end date exists; a start after the end
                        // shows a short snackbar and keeps the dialog open.
                        if (endDate1 > 0 && startDate1 > endDate1) {
                            Snackbar2.make(dialog.getView(), getString(R.string.err_start_date_greater_than_end_date), -1).show();
                        } else {
                            // Reloads only when at least one bound changed; dismissing happens in
                            // both cases.
                            if (startDate1 != lastStartDate || endDate1 != lastEndDate) {
                                lastStartDate = startDate1;
                                lastEndDate = endDate1;
                                initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                            }
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else if (item.getItemId() == R.id.action_select_all) {
            adapter.selectAll();
        } else if (item.getItemId() == R.id.action_share) {
            shareHistory(adapter.getSelected());
        } else if (item.getItemId() == R.id.action_delete) {
            deleteHistory(adapter.getSelected(), true);
        } else if (item.getItemId() == R.id.action_new_tab) {
            openHistoryNewTab(adapter.getSelected(), false);
        } else if (item.getItemId() == R.id.action_background_tab) {
            openHistoryNewTab(adapter.getSelected(), true);
        } else if (item.getItemId() == R.id.action_new_incognito_tab) {
            openHistoryIncognitoTab(adapter.getSelected());
        } else if (item.getItemId() == R.id.action_copy) {
            copyHistoryLink(adapter.getSelected());
        } else if (item.getItemId() == R.id.action_delete_all) {
            // Offers the dialog when rows are shown, when the database count is known to be above
            // 0, or when no load has completed yet; otherwise it reports there is nothing to
            // delete.
            if ((adapter.getItemCount() > 0 || historyCount > 0) || originalValues == null) {
                View view = getLayoutInflater().inflate(R.layout.dialog_browser_history_delete, null);
                TextView start_date = view.findViewById(R.id.start_date);
                TextView end_date = view.findViewById(R.id.end_date);
                // Same year, month and day holders as the filter dialog, but they always start
                // empty, so the current filter is not preselected.
                final AtomicInteger start_year = new AtomicInteger(0);
                final AtomicInteger start_month = new AtomicInteger(0);
                final AtomicInteger start_day = new AtomicInteger(0);
                final AtomicInteger end_year = new AtomicInteger(0);
                final AtomicInteger end_month = new AtomicInteger(0);
                final AtomicInteger end_day = new AtomicInteger(0);
                setDateText(start_date, R.string.start_date_x, null);
                setDateText(end_date, R.string.end_date_x, null);
                view.findViewById(R.id.select_start_date).setOnClickListener(v -> {
                    CalendarDatePickerDialogFragment datePickerDialog = new CalendarDatePickerDialogFragment()
                            .setResetText(getString(R.string.reset))
                            .showResetButton(true);
                    datePickerDialog.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                        @Override
                        public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                            start_year.set(year);
                            start_month.set(monthOfYear);
                            start_day.set(dayOfMonth);
                            setDateText(start_date, R.string.start_date_x, DbUtils2.toCalendar(year, monthOfYear, dayOfMonth));
                        }

                        @Override
                        public void onReset(CalendarDatePickerDialogFragment dialog) {
                            start_year.set(0);
                            start_month.set(0);
                            start_day.set(0);
                            setDateText(start_date, R.string.start_date_x, null);
                        }
                    });
                    if (start_year.get() > 0) {
                        datePickerDialog.setPreselectedDate(start_year.get(), start_month.get(), start_day.get());
                    } else {
                        // Without a chosen start date, preselect one month back
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.MONTH, -1);
                        datePickerDialog.setPreselectedDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    datePickerDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                });
                view.findViewById(R.id.select_end_date).setOnClickListener(v -> {
                    CalendarDatePickerDialogFragment datePickerDialog = new CalendarDatePickerDialogFragment()
                            .setResetText(getString(R.string.reset))
                            .showResetButton(true);
                    datePickerDialog.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
                        @Override
                        public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                            end_year.set(year);
                            end_month.set(monthOfYear);
                            end_day.set(dayOfMonth);
                            setDateText(end_date, R.string.end_date_x, DbUtils2.toCalendar(year, monthOfYear, dayOfMonth));
                        }

                        @Override
                        public void onReset(CalendarDatePickerDialogFragment dialog) {
                            end_year.set(0);
                            end_month.set(0);
                            end_day.set(0);
                            setDateText(end_date, R.string.end_date_x, null);
                        }
                    });
                    if (end_year.get() > 0) {
                        datePickerDialog.setPreselectedDate(end_year.get(), end_month.get(), end_day.get());
                    }
                    datePickerDialog.show(getSupportFragmentManager(), UUID.randomUUID().toString());
                });
                // The positive button reads as yes plus clear, joined with a comma, to make the
                // delete confirmation plain.
                new MaterialDialog.Builder(this)
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .title(item.getTitle())
                        .customView(view, false)
                        .neutralText(R.string.reset)
                        .positiveText(TextUtils.concat(getString(R.string.action_yes), ", ", getString(R.string.clear)))
                        .negativeText(getString(R.string.action_cancel))
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .onNeutral((dialog, which) -> {
                            start_year.set(0);
                            start_month.set(0);
                            start_day.set(0);
                            end_year.set(0);
                            end_month.set(0);
                            end_day.set(0);
                            setDateText(start_date, R.string.start_date_x, null);
                            setDateText(end_date, R.string.end_date_x, null);
                        })
                        .onPositive((dialog, which) -> {
                            long startDate1 = 0;
                            long endDate1 = 0;
                            if (start_year.get() > 0) {
                                startDate1 = DbUtils2.toCalendar(start_year.get(), start_month.get(), start_day.get()).getTimeInMillis();
                            }
                            if (end_year.get() > 0) {
                                endDate1 = DbUtils2.toMillis(DbUtils2.toCalendar(end_year.get(), end_month.get(), end_day.get()), false);
                            }
                            // Same order check as the filter dialog; an invalid range keeps the
                            // dialog open and deletes nothing.
                            if (endDate1 > 0 && startDate1 > endDate1) {
                                Snackbar2.make(dialog.getView(), getString(R.string.err_start_date_greater_than_end_date), -1).show();
                            } else {
                                // Copies into final locals so the anonymous task can capture them.
                                final long startMillis = startDate1;
                                final long endMillis = endDate1;
                                // WebUtils.clearHistory receives the chosen range with 0 for an
                                // open side; the dialog object is handed to the task's
                                // constructor.
                                BackgroundTask3<Void> otherTask = new BackgroundTask3<Void>(dialog) {
                                    @Override
                                    public Void doInBackground() {
                                        WebUtils.clearHistory(BrowserHistoryActivity.this, mHistoryDatabase, startMillis, endMillis);
                                        // After deleting, the cached map and count are reset so
                                        // the next load reads the database again rather than
                                        // reusing removed rows.
                                        originalValues = null;
                                        historyCount = 0;
                                        return null;
                                    }

                                    @Override
                                    public void onError2(Throwable e) {
                                        super.onError2(e);
                                        originalValues = null;
                                        historyCount = 0;
                                        initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                                        dialog.dismiss();
                                    }

                                    @Override
                                    public void onSuccess2(Void v) {
                                        DbUtils2.showMessage(BrowserHistoryActivity.this, getString(R.string.success_action));
                                        initiateLoad(lastSearchString, lastStartDate, lastEndDate, lastSort, lastLimit, false);
                                        dialog.dismiss();
                                    }
                                };
                                otherTask.execute();
                            }
                        })
                        .show();
            } else {
                DbUtils2.showMessage(this, getString(R.string.nothing_to_delete));
            }
        }
        return true;
    }

    /**
     * A null Calendar shows "N/A" after the label; otherwise the date goes through
     * DownloadHelper.formatDate with no reference Calendar.
     */
    private void setDateText(TextView date, int text, Calendar calendar) {
        date.setText(calendar != null ? getBoldString(text, DownloadHelper.formatDate(this, calendar, null)) : getBoldString(text, "N/A"));
    }

    /**
     * Opens the system chooser for plain text and waits for a result, so onActivityResult can
     * clear the selection; any failure shows its message instead.
     */
    public void shareText(String content) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
            startActivityForResult(Intent.createChooser(sharingIntent, "Share"), INTENT_SHARE_TEXT);
        } catch (Throwable e) {
            DbUtils2.showError(this, e.getMessage());
        }
    }

    /**
     * Registers one icon under the domain and its m., in., mobile. and amp. forms; with a stem
     * such as "google" it also adds "google.co." and "google.com." plus m., mobile. and amp. forms
     * of each, which getIcon matches for country domains like google.co.in.
     */
    private void addDomainIconsToCache(String domain, String core_domain, Drawable drawable) {
        iconCache.put(domain, drawable);
        iconCache.put("m." + domain, drawable);
        iconCache.put("in." + domain, drawable);
        iconCache.put("mobile." + domain, drawable);
        iconCache.put("amp." + domain, drawable);
        if (!TextUtils.isEmpty(core_domain)) {
            iconCache.put(core_domain + ".co.", drawable);
            iconCache.put("m." + core_domain + ".co.", drawable);
            iconCache.put("mobile." + core_domain + ".co.", drawable);
            iconCache.put("amp." + core_domain + ".co.", drawable);
            iconCache.put(core_domain + ".com.", drawable);
            iconCache.put("m." + core_domain + ".com.", drawable);
            iconCache.put("mobile." + core_domain + ".com.", drawable);
            iconCache.put("amp." + core_domain + ".com.", drawable);
        }
    }

    /**
     * Fills iconCache only while it is empty, so the bundled icons, letter icons and stored
     * favicons are read once per screen; onDestroy empties it again. LoadDataTask.doInBackground
     * calls it each time it has a record map.
     */
    private void loadIconCacheIfEmpty() {
        if (iconCache.size() == 0) {
            int icon_size = DbUtils2.dpToPx(20.0F);
            defaultIcon = new LetterIconDrawable("--", Color.BLACK, icon_size);
            // Sites with their own bundled icon; a null stem skips the .co./.com. keys, as with
            // accounts.google.com, which only adds its direct variants.
            addDomainIconsToCache("google.com", "google", ContextCompat.getDrawable(this, R.drawable.favicon_google));
            addDomainIconsToCache("accounts.google.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_google));
            addDomainIconsToCache("play.google.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_google_play));
            addDomainIconsToCache("appgallery.huawei.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_appgallery_huawei));
            addDomainIconsToCache("drive.google.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_google_drive));
            addDomainIconsToCache("youtube.com", "youtube", ContextCompat.getDrawable(this, R.drawable.favicon_youtube));
            addDomainIconsToCache("accounts.youtube.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_youtube));
            addDomainIconsToCache("baidu.com", "baidu", ContextCompat.getDrawable(this, R.drawable.favicon_baidu));
            addDomainIconsToCache("facebook.com", "facebook", ContextCompat.getDrawable(this, R.drawable.favicon_facebook));
            addDomainIconsToCache("yahoo.com", "yahoo", ContextCompat.getDrawable(this, R.drawable.favicon_yahoo));
            addDomainIconsToCache("search.yahoo.com", "yahoo", ContextCompat.getDrawable(this, R.drawable.favicon_yahoo));
            addDomainIconsToCache("yahoo.co.jp", "yahoo", ContextCompat.getDrawable(this, R.drawable.favicon_yahoo_jp));
            addDomainIconsToCache("search.yahoo.co.jp", "yahoo", ContextCompat.getDrawable(this, R.drawable.favicon_yahoo_jp));
            addDomainIconsToCache("wikipedia.org", "wikipedia", ContextCompat.getDrawable(this, R.drawable.favicon_wikipedia));
            addDomainIconsToCache("weibo.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_weibo));
            addDomainIconsToCache("weibo.cn", null, ContextCompat.getDrawable(this, R.drawable.favicon_weibo));
            addDomainIconsToCache("reddit.com", "reddit", ContextCompat.getDrawable(this, R.drawable.favicon_reddit));
            addDomainIconsToCache("microsoft.com", "microsoft", ContextCompat.getDrawable(this, R.drawable.favicon_microsoft));
            addDomainIconsToCache("apple.com", "apple", ContextCompat.getDrawable(this, R.drawable.favicon_apple));
            addDomainIconsToCache("vk.com", "vk", ContextCompat.getDrawable(this, R.drawable.favicon_vk));
            addDomainIconsToCache("instagram.com", "instagram", ContextCompat.getDrawable(this, R.drawable.favicon_instagram));
            addDomainIconsToCache("twitch.tv", "twitch", ContextCompat.getDrawable(this, R.drawable.favicon_twitch));
            addDomainIconsToCache("bing.com", "bing", ContextCompat.getDrawable(this, R.drawable.favicon_bing));
            addDomainIconsToCache("twitter.com", "twitter", ContextCompat.getDrawable(this, R.drawable.favicon_twitter));
            addDomainIconsToCache("pinterest.com", "pinterest", ContextCompat.getDrawable(this, R.drawable.favicon_pinterest));
            addDomainIconsToCache("flipkart.com", "flipkart", ContextCompat.getDrawable(this, R.drawable.favicon_flipkart));
            addDomainIconsToCache("amazon.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_amazon));
            addDomainIconsToCache("amazon.in", null, ContextCompat.getDrawable(this, R.drawable.favicon_amazon));
            addDomainIconsToCache("ask.com", "ask", ContextCompat.getDrawable(this, R.drawable.favicon_ask));
            addDomainIconsToCache("duckduckgo.com", "duckduckgo", ContextCompat.getDrawable(this, R.drawable.favicon_duckduckgo));
            addDomainIconsToCache("yandex.ru", null, ContextCompat.getDrawable(this, R.drawable.favicon_yandex_ru));
            addDomainIconsToCache("yandex.com", null, ContextCompat.getDrawable(this, R.drawable.favicon_yandex));
            // Fallback letter icons for domains with no site icon, keyed by the lower-cased first
            // character; letters and digits cycle through a small set of colours.
            iconCache.put("a", new LetterIconDrawable("A", Color.parseColor("#4CAF50"), icon_size));
            iconCache.put("b", new LetterIconDrawable("B", Color.parseColor("#E91E63"), icon_size));
            iconCache.put("c", new LetterIconDrawable("C", Color.parseColor("#9C27B0"), icon_size));
            iconCache.put("d", new LetterIconDrawable("D", Color.parseColor("#673AB7"), icon_size));
            iconCache.put("e", new LetterIconDrawable("E", Color.parseColor("#3F51B5"), icon_size));
            iconCache.put("f", new LetterIconDrawable("F", Color.parseColor("#009688"), icon_size));
            iconCache.put("g", new LetterIconDrawable("G", Color.parseColor("#795548"), icon_size));
            iconCache.put("h", new LetterIconDrawable("H", Color.parseColor("#4CAF50"), icon_size));
            iconCache.put("i", new LetterIconDrawable("I", Color.parseColor("#E91E63"), icon_size));
            iconCache.put("j", new LetterIconDrawable("J", Color.parseColor("#9C27B0"), icon_size));
            iconCache.put("k", new LetterIconDrawable("K", Color.parseColor("#673AB7"), icon_size));
            iconCache.put("l", new LetterIconDrawable("L", Color.parseColor("#3F51B5"), icon_size));
            iconCache.put("m", new LetterIconDrawable("M", Color.parseColor("#009688"), icon_size));
            iconCache.put("n", new LetterIconDrawable("N", Color.parseColor("#795548"), icon_size));
            iconCache.put("o", new LetterIconDrawable("O", Color.parseColor("#4CAF50"), icon_size));
            iconCache.put("p", new LetterIconDrawable("P", Color.parseColor("#E91E63"), icon_size));
            iconCache.put("q", new LetterIconDrawable("Q", Color.parseColor("#9C27B0"), icon_size));
            iconCache.put("r", new LetterIconDrawable("R", Color.parseColor("#673AB7"), icon_size));
            iconCache.put("s", new LetterIconDrawable("S", Color.parseColor("#3F51B5"), icon_size));
            iconCache.put("t", new LetterIconDrawable("T", Color.parseColor("#009688"), icon_size));
            iconCache.put("u", new LetterIconDrawable("U", Color.parseColor("#795548"), icon_size));
            iconCache.put("v", new LetterIconDrawable("V", Color.parseColor("#4CAF50"), icon_size));
            iconCache.put("w", new LetterIconDrawable("W", Color.parseColor("#E91E63"), icon_size));
            iconCache.put("x", new LetterIconDrawable("X", Color.parseColor("#9C27B0"), icon_size));
            iconCache.put("y", new LetterIconDrawable("Y", Color.parseColor("#673AB7"), icon_size));
            iconCache.put("z", new LetterIconDrawable("Z", Color.parseColor("#3F51B5"), icon_size));
            iconCache.put("0", new LetterIconDrawable("0", Color.parseColor("#009688"), icon_size));
            iconCache.put("1", new LetterIconDrawable("1", Color.parseColor("#795548"), icon_size));
            iconCache.put("2", new LetterIconDrawable("2", Color.parseColor("#4CAF50"), icon_size));
            iconCache.put("3", new LetterIconDrawable("3", Color.parseColor("#E91E63"), icon_size));
            iconCache.put("4", new LetterIconDrawable("4", Color.parseColor("#9C27B0"), icon_size));
            iconCache.put("5", new LetterIconDrawable("5", Color.parseColor("#673AB7"), icon_size));
            iconCache.put("6", new LetterIconDrawable("6", Color.parseColor("#3F51B5"), icon_size));
            iconCache.put("7", new LetterIconDrawable("7", Color.parseColor("#009688"), icon_size));
            iconCache.put("8", new LetterIconDrawable("8", Color.parseColor("#795548"), icon_size));
            iconCache.put("9", new LetterIconDrawable("9", Color.parseColor("#795548"), icon_size));
            // Favicons stored on disk are read only for records in originalValues at the time of
            // the first fill; records with an empty domain or an already cached domain are
            // skipped.
            if (originalValues != null) {
                File cacheDir = getCacheDir();
                for (HistoryRecord historyRecord : originalValues.values()) {
                    try {
                        if (TextUtils.isEmpty(historyRecord.getDomain())) {
                            continue;
                        }
                        if (iconCache.containsKey(historyRecord.getDomain())) {
                            continue;
                        }
                        Uri uri = Uri.parse(historyRecord.getUrl());
                        if (uri.getHost() == null) {
                            continue;
                        }
                        // The file name is the host string's hashCode plus ".png" in the app cache
                        // dir; if that file is missing and the domain hashes differently, the
                        // domain's file is tried instead.
                        int host_hashcode = uri.getHost().hashCode();
                        File favicon_file = new File(cacheDir, host_hashcode + ".png");
                        if (!favicon_file.exists()) {
                            int domain_hashcode = historyRecord.getDomain().hashCode();
                            if (domain_hashcode != host_hashcode) {
                                favicon_file = new File(cacheDir, domain_hashcode + ".png");
                            }
                        }
                        if (favicon_file.exists()) {
                            // A file that cannot be decoded gives null and is skipped; any
                            // exception for one record is ignored so the rest still load.
                            Bitmap bitmap = BitmapFactory.decodeFile(favicon_file.getPath());
                            if (bitmap != null) {
                                addDomainIconsToCache(historyRecord.getDomain(), null, new BitmapDrawable(bitmap));
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }

    /**
     * Lookup order: exact domain, then for names whose text up to the last dot ends in ".co." or
     * ".com.", that stem (google.co.in finds "google.co."), then the first character lower-cased
     * (example.org finds "e"), then defaultIcon.
     */
    private Drawable getIcon(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return defaultIcon;
        } else {
            Drawable drawable = iconCache.get(domain);
            if (drawable == null) {
                int index = domain.lastIndexOf('.');
                if (index != -1) {
                    index++;
                    String core = domain.substring(0, index);
                    if (core.endsWith(".co.") || core.endsWith(".com.")) {
                        drawable = iconCache.get(core);
                        if (drawable != null) {
                            return drawable;
                        }
                    }
                }
                drawable = iconCache.get(String.valueOf(domain.charAt(0)).toLowerCase());
                if (drawable == null) {
                    return defaultIcon;
                }
            }
            return drawable;
        }
    }

    /**
     * Joins the selected URLs with newlines and no trailing newline, so two rows give
     * "url1\nurl2"; an empty selection shares an empty string.
     */
    private void shareHistory(Collection<IndexedRecord<Integer, HistoryRecord>> selected) {
        StringBuilder urls = new StringBuilder();
        for (IndexedRecord<Integer, HistoryRecord> record : selected) {
            if (urls.length() > 0) {
                urls.append("\n");
            }
            urls.append(record.getRecord().getUrl());
        }
        shareText(urls.toString());
    }

    /**
     * Builds the same newline list as sharing; a successful copy also leaves selection mode, while
     * a failure keeps the rows selected.
     */
    private void copyHistoryLink(Collection<IndexedRecord<Integer, HistoryRecord>> selected) {
        StringBuilder urls = new StringBuilder();
        for (IndexedRecord<Integer, HistoryRecord> record : selected) {
            if (urls.length() > 0) {
                urls.append("\n");
            }
            urls.append(record.getRecord().getUrl());
        }
        if (DbUtils2.copyText(this, urls)) {
            DbUtils2.showMessage(this, getString(R.string.message_link_copied));
            adapter.clearSelection();
        } else {
            DbUtils2.showError(this, getString(R.string.unable_to_copy_text));
        }
    }

    /**
     * Switches the toolbar between browse actions (search, filter, sort, limit, delete all) and
     * selection actions; any selected row means selection mode.
     */
    private void toggleMultiSelect() {
        boolean isMultiSelect = adapter.getSelectedCount() > 0;
        Menu menu = toolbar.getMenu();
        MenuItem action_search = menu.findItem(R.id.action_search);
        MenuItem action_filter = menu.findItem(R.id.action_filter);
        MenuItem action_sort = menu.findItem(R.id.action_sort);
        MenuItem action_limit = menu.findItem(R.id.action_limit);
        MenuItem action_new_tab = menu.findItem(R.id.action_new_tab);
        MenuItem action_background_tab = menu.findItem(R.id.action_background_tab);
        MenuItem action_new_incognito_tab = menu.findItem(R.id.action_new_incognito_tab);
        MenuItem action_copy = menu.findItem(R.id.action_copy);
        MenuItem action_select_all = menu.findItem(R.id.action_select_all);
        MenuItem action_share = menu.findItem(R.id.action_share);
        MenuItem action_delete = menu.findItem(R.id.action_delete);
        MenuItem action_delete_all = menu.findItem(R.id.action_delete_all);
        // The two groups are always shown opposite to each other, so exactly one group is visible.
        action_search.setVisible(!isMultiSelect);
        action_filter.setVisible(!isMultiSelect);
        action_sort.setVisible(!isMultiSelect);
        action_limit.setVisible(!isMultiSelect);
        action_delete_all.setVisible(!isMultiSelect);
        action_new_tab.setVisible(isMultiSelect);
        action_background_tab.setVisible(isMultiSelect);
        action_new_incognito_tab.setVisible(isMultiSelect);
        action_copy.setVisible(isMultiSelect);
        action_select_all.setVisible(isMultiSelect);
        action_share.setVisible(isMultiSelect);
        action_delete.setVisible(isMultiSelect);
        ESearchView searchView = (ESearchView) action_search.getActionView();
        if (isMultiSelect) {
            // An open search box is collapsed on entering selection mode, with the flag set so the
            // collapse listener keeps lastSearchString and no reload starts.
            if (action_search.isActionViewExpanded()) {
                searchView.setProgrammaticCollapse(true);
                action_search.collapseActionView();
                searchView.setProgrammaticCollapse(false);
            }
            // The title shows the count of selected rows, updated on every toggle.
            toolbar.setTitle(getString(R.string.x_selected, adapter.getSelectedCount()));
        } else {
            // On leaving selection mode, a search that was active is reopened after layout with
            // its old text; the flag keeps the expand and text listeners from clearing or
            // reloading.
            if (!TextUtils.isEmpty(lastSearchString)) {
                if (!action_search.isActionViewExpanded()) {
                    DbUtils2.runWhenLaidOut(searchView, () -> {
                        searchView.setProgrammaticCollapse(true);
                        if (action_search.expandActionView()) {
                            searchView.setQuery(lastSearchString, false);
                        }
                        searchView.setProgrammaticCollapse(false);
                    });
                }
            }
            toolbar.setTitle(R.string.action_history);
        }
    }

    /**
     * The single entry point for loads: the running task is cancelled first, so only the newest
     * task's result normally reaches onDataLoaded.
     */
    private void initiateLoad(String lastSearchString, long startDate, long endDate, int sort, int limit, boolean forceScroll2Top) {
        if (task != null) {
            task.cancel();
        }
        task = new LoadDataTask(this, lastSearchString, startDate, endDate, sort, limit, forceScroll2Top);
        task.execute();
    }

    private void openHistoryNewTab(Collection<IndexedRecord<Integer, HistoryRecord>> selected, boolean background) {
        openTab(selected, BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB, background);
    }

    /**
     * Turns each record into a StringPair of URL and title, posts one event for all of them,
     * marked as coming from history, and then closes this screen.
     */
    private void openTab(Collection<IndexedRecord<Integer, HistoryRecord>> items, BrowserEvents.OpenUrlInNewTab.Location location, boolean background) {
        ArrayList<StringPair> items2 = new ArrayList<>(items.size());
        for (IndexedRecord<Integer, HistoryRecord> item : items) {
            items2.add(new StringPair(item.getRecord().getUrl(), item.getRecord().getTitle()));
        }
        mEventBus.post(new BrowserEvents.OpenUrlInNewTab(items2, location)
                .setFromHistory(true)
                .setOpenInBackgroundTab(background));
        finish();
    }

    private void openHistoryIncognitoTab(Collection<IndexedRecord<Integer, HistoryRecord>> selected) {
        openTab(selected, BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO, false);
    }

    /**
     * Asks for confirmation; isMulti picks the question text and whether the selection is cleared
     * after removal, so a row popup delete leaves any other selection untouched.
     */
    private void deleteHistory(Collection<IndexedRecord<Integer, HistoryRecord>> selected, boolean isMulti) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.confirm)
                .cancelable(false);
        builder.content(isMulti ? R.string.q_delete_selected_records : R.string.q_delete_this_record)
                .positiveText(getString(R.string.action_yes))
                .negativeText(getString(R.string.action_no))
                .onPositive((dialog, which) -> {
                    BackgroundTask3<Void> task = new BackgroundTask3<Void>(this) {
                        @Override
                        public Void doInBackground() {
                            // Ids go to the database in batches: when the set reaches 100 it is
                            // sent and cleared, so 250 rows become calls of 100, 100 and 50. The
                            // last call runs even with an empty set, as with exactly 100 rows.
                            Set<String> ids = new HashSet<>(selected.size());
                            for (IndexedRecord<Integer, HistoryRecord> record : selected) {
                                ids.add(String.valueOf(record.getRecord().getId()));
                                if (ids.size() > 99) {
                                    mHistoryDatabase.deleteHistoryItems(ids);
                                    ids.clear();
                                }
                            }
                            mHistoryDatabase.deleteHistoryItems(ids);
                            return null;
                        }

                        @Override
                        public void onSuccess2(Void aVoid) {
                            DbUtils2.showMessage(BrowserHistoryActivity.this, getString(R.string.success_action));
                            //Remove from adapter
                            historyCount -= selected.size();
                            // The total count drops by the number deleted, the rows are removed
                            // from the list without a reload, and the count line is redrawn.
                            adapter.remove(selected, isMulti);
                            updateRecordText();
                        }
                    };
                    task.execute();
                })
                .show();
    }

    /**
     * Holds the shown rows in the activity's list and a selection keyed by record id; each
     * selected entry also remembers the row index it had when selected, which remove() checks.
     */
    public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

        private final List<HistoryRecord> values;
        /**
         * LinkedHashMap keeps selection order, which getLatestSelectedId uses for range selection;
         * putting an id already present keeps its old place.
         */
        private final Map<Long, IndexedRecord<Integer, HistoryRecord>> selection = new LinkedHashMap<>();

        /**
         * Walks the keys in insertion order and returns the last one, or -1 when nothing is
         * selected.
         */
        public long getLatestSelectedId() {
            long id = -1;
            for (long l : selection.keySet()) {
                id = l;
            }
            return id;
        }

        public HistoryAdapter(List<HistoryRecord> list) {
            values = list;
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        @Override
        public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.history_row, parent, false);
            HistoryAdapter.ViewHolder holder = new HistoryAdapter.ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final HistoryAdapter.ViewHolder holder, int position) {
            // Rows with a header start a new day group; rows without one hide the header view.
            HistoryRecord item = values.get(position);
            if (!TextUtils.isEmpty(item.getHeader())) {
                setText(holder.header, item.getHeader());
                setVisibility(holder.header, View.VISIBLE);
            } else {
                setVisibility(holder.header, View.GONE);
            }
            setText(holder.title, DbUtils2.getDisplayTitle(item.getTitle(), item.getUrl()));
            setText(holder.url, item.getUrl());
            setText(holder.time, item.getTime());
            // Selected rows show a check mark on the selected circle; others show the site icon
            // from getIcon.
            if (selection.containsKey(item.getId())) {
                holder.icon_layout.setBackgroundDrawable(selectedDrawable);
                holder.icon.setBackgroundDrawable(ContextCompat.getDrawable(BrowserHistoryActivity.this, R.drawable.ic_action_done));
            } else {
                holder.icon_layout.setBackgroundDrawable(normalDrawable);
                holder.icon.setBackgroundDrawable(BrowserHistoryActivity.this.getIcon(item.getDomain()));
            }
            // The per-row menu button is hidden on every row while any row is selected, which is
            // why entering or leaving selection rebinds all rows.
            setVisibility(holder.action, selection.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        }

        public void clearSelection() {
            clearSelection(0);
        }

        /**
         * Does nothing when the selection is already empty. With a delay, the full rebind is
         * posted through the toolbar after that many milliseconds, while the menu switches back at
         * once.
         */
        public void clearSelection(int delay) {
            if (selection.size() > 0) {
                selection.clear();
                if (delay > 0) {
                    toolbar.postDelayed(() -> notifyDataSetChanged(), delay);
                } else {
                    notifyDataSetChanged();
                }
                toggleMultiSelect();
            }
        }

        public int getSelectedCount() {
            return selection.size();
        }

        /**
         * Returns the map's live values view, so later selection changes show through it; callers
         * read it at once.
         */
        public Collection<IndexedRecord<Integer, HistoryRecord>> getSelected() {
            return selection.values();
        }

        /**
         * Refills the shared list in place; null or empty input leaves it empty. Scrolling to the
         * top happens only when asked and when rows exist.
         */
        public void replace(Collection<HistoryRecord> list, boolean forceScroll2Top) {
            values.clear();
            if (list != null && list.size() > 0) {
                values.addAll(list);
            }
            notifyDataSetChanged();
            if (forceScroll2Top && values.size() > 0) {
                BrowserHistoryActivity.this.list.scrollToPosition(0);
            }
            updateRecordText();
        }

        /**
         * Each selected entry carries the index it had when selected; if any of those positions
         * now holds a different id, the whole list is scanned by id instead.
         */
        public void remove(final Collection<IndexedRecord<Integer, HistoryRecord>> selected, boolean clearAfter) {
            //Idea here is to verify if selected indexes are still the same in the list
            // else to find & remove the items.
            List<Integer> indices_to_be_removed = new ArrayList<>(selected.size());
            // Stops at the first mismatch, since one stale index means the kept indices cannot be
            // trusted.
            boolean unchanged = true;
            for (IndexedRecord<Integer, HistoryRecord> item : selected) {
                if (values.get(item.getIndex()).getId() != item.getRecord().getId()) {
                    unchanged = false;
                    break;
                }
                indices_to_be_removed.add(item.getIndex());
            }

            // Fallback: collects every position whose id is in the selection by comparing against
            // each selected record.
            if (!unchanged) {
                indices_to_be_removed.clear();
                for (int i = 0; i < values.size(); i++) {
                    HistoryRecord item = values.get(i);
                    for (IndexedRecord<Integer, HistoryRecord> item2 : selected) {
                        if (item2.getRecord().getId() == item.getId()) {
                            indices_to_be_removed.add(i);
                            break;
                        }
                    }
                }
            }
            //Always sort items in descending order to prevent the position mismatch
            Collections.sort(indices_to_be_removed, (lhs, rhs) -> rhs.compareTo(lhs));
            // Works on a copy of originalValues and swaps it in at the end, so a load task reading
            // the field sees either the old map or the finished new one.
            LinkedHashMap<Long, HistoryRecord> remaining = originalValues != null ? new LinkedHashMap<>(originalValues) : null;
            for (int index : indices_to_be_removed) {
                // The following row is read before removal; after the removal it sits at the same
                // index.
                HistoryRecord next = index < values.size() - 1 ? values.get(index + 1) : null;
                HistoryRecord record = values.remove(index);
                if (remaining != null) {
                    remaining.remove(record.getId());
                }
                notifyItemRemoved(index);
                // If the removed row started a day group and the next row had no header, the next
                // row now starts the group and gets the date header, rebound at index, which is
                // now its position.
                if (next != null && !TextUtils.isEmpty(record.getHeader()) && TextUtils.isEmpty(next.getHeader())) {
                    Calendar currentCalender = Calendar.getInstance();
                    Calendar dateCalendar = (Calendar) currentCalender.clone();
                    dateCalendar.setTimeInMillis(next.getModifiedDate());
                    next.setHeader(DownloadHelper.formatDate(BrowserHistoryActivity.this, dateCalendar, currentCalender));
                    notifyItemChanged(index);
                }
            }
            // With no cached map there is nothing to trim, and the field stays null.
            if (remaining != null) {
                originalValues = remaining;
            }
            if (clearAfter) {
                clearSelection(500);
            }
        }

        /**
         * Finds the row views and attaches the click, long-click and menu-button handlers;
         * handlers read the live adapter position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ETextView header;
            public ImageView icon;
            public ETextView title;
            public LTextView url;
            public ETextView time;
            public View icon_layout;
            public EImageView action;

            public ViewHolder(View view) {
                super(view);
                View item_layout = view.findViewById(R.id.item_layout);
                header = view.findViewById(R.id.header);
                icon_layout = view.findViewById(R.id.icon_layout);
                // Some ids come from the butterknife R class; the layout has to use those ids for
                // the lookups to succeed.
                icon = view.findViewById(butterknife.R.id.icon);
                title = view.findViewById(butterknife.R.id.title);
                url = view.findViewById(R.id.url);
                time = view.findViewById(butterknife.R.id.time);
                action = view.findViewById(R.id.action);
                // The row menu acts on this one row only, wrapped as a single-item selection,
                // whatever else is selected.
                action.setOnClickListener(view1 -> {

                    int index = getAdapterPosition();
                    // -1 means the row is no longer bound to a position, for example while being
                    // removed, and the tap is ignored.
                    if (index == -1) {
                        return;
                    }
                    HistoryRecord item = values.get(index);
                    List<IndexedRecord<Integer, HistoryRecord>> selected = Collections.singletonList(new IndexedRecord<>(index, item));
                    PopupMenu popup = new PopupMenu(BrowserHistoryActivity.this, view1);
                    getMenuInflater().inflate(R.menu.menu_history_row, popup.getMenu());
                    DownloadHelper.tintMenu(popup.getMenu());
                    if (DbUtils2.getAppPreferences(getApplicationContext()).getMenuTint() == null && !isDarkTheme()) {
                        final Integer iconColor = DbUtils2.getAlphaTint(0.54F, 0, 0, 0);
                        DownloadHelper.tintMenuItem(popup.getMenu().findItem(R.id.action_new_tab), iconColor, true);
                        DownloadHelper.tintMenuItem(popup.getMenu().findItem(R.id.action_background_tab), iconColor, true);
                        DownloadHelper.tintMenuItem(popup.getMenu().findItem(R.id.action_new_incognito_tab), iconColor, true);
                        DownloadHelper.tintMenuItem(popup.getMenu().findItem(R.id.action_copy), iconColor, true);
                        DownloadHelper.tintMenuItem(popup.getMenu().findItem(R.id.action_share), iconColor, true);
                        DownloadHelper.tintMenuItem(popup.getMenu().findItem(R.id.action_delete), iconColor, true);
                    }
                    popup.setOnMenuItemClickListener(item1 -> {
                        if (item1.getItemId() == R.id.action_new_tab) {
                            openHistoryNewTab(selected, false);
                        } else if (item1.getItemId() == R.id.action_background_tab) {
                            openHistoryNewTab(selected, true);
                        } else if (item1.getItemId() == R.id.action_new_incognito_tab) {
                            openHistoryIncognitoTab(selected);
                        } else if (item1.getItemId() == R.id.action_copy) {
                            copyHistoryLink(selected);
                        } else if (item1.getItemId() == R.id.action_share) {
                            shareHistory(selected);
                        } else if (item1.getItemId() == R.id.action_delete) {
                            deleteHistory(selected, false);
                        }
                        return true;
                    });
                    popup.show();
                });
                // In selection mode a tap toggles the row; otherwise it opens the row in a new
                // foreground tab and closes this screen.
                item_layout.setOnClickListener(view1 -> {
                    int index = getAdapterPosition();
                    if (index == -1) {
                        return;
                    }
                    HistoryRecord item = values.get(index);
                    if (selection.size() > 0) {
                        if (selection.containsKey(item.getId())) {
                            selection.remove(item.getId());
                        } else {
                            selection.put(item.getId(), new IndexedRecord<>(index, item));
                        }
                        // If rows remain selected only this row is redrawn; when the last one is
                        // deselected, all rows rebind so their menu buttons come back.
                        if (selection.size() > 0) {
                            notifyItemChanged(index);
                        } else {
                            notifyDataSetChanged();
                        }
                        toggleMultiSelect();
                    } else {
                        openHistoryNewTab(Collections.singletonList(new IndexedRecord<>(index, item)), false);
                    }
                });
                // With nothing selected, a long press selects the row and starts selection mode.
                // With a selection, it selects every row between the last-selected row and the
                // pressed one, both included.
                item_layout.setOnLongClickListener(view1 -> {
                    int index1 = -1, index2 = -1;
                    int position = getAdapterPosition();
                    if (position == -1 || position >= getItemCount()) {
                        return true;
                    }
                    if (selection.size() > 0) {
                        // The range end is found by id, looking above the pressed row first and
                        // then below; with the last selection at row 2 and a press on row 5 the
                        // range is 2 to 5.
                        long selected_id = getLatestSelectedId();
                        for (int i = position - 1; i >= 0; i--) {
                            if (selected_id == getItem(i).getId()) {
                                index1 = i;
                                index2 = position;
                                break;
                            }
                        }
                        if (index1 == -1) {
                            for (int i = position + 1; i < getItemCount(); i++) {
                                if (selected_id == getItem(i).getId()) {
                                    index1 = position;
                                    index2 = i;
                                    break;
                                }
                            }
                        }
                        // If the last-selected id is no longer in the list, the press changes
                        // nothing.
                        if (index1 == -1 || index2 == -1) {
                            return true;
                        }
                        for (int i = index1; i <= index2; i++) {
                            HistoryRecord item1 = getItem(i);
                            selection.put(item1.getId(), new IndexedRecord<>(i, item1));
                        }
                        // Put again so the pressed row's entry is fresh; the range loop already
                        // holds it, so the map's order does not change.
                        HistoryRecord selected = values.get(position);
                        selection.put(selected.getId(), new IndexedRecord<>(position, selected));
                        notifyItemRangeChanged(index1, index2 - index1 + 1);
                    } else {
                        // First selection: every row must rebind so all menu buttons hide.
                        HistoryRecord selected = values.get(position);
                        selection.put(selected.getId(), new IndexedRecord<>(position, selected));
                        notifyDataSetChanged();
                    }
                    toggleMultiSelect();
                    return true;
                });
            }
        }

        public HistoryRecord getItem(int position) {
            return values.get(position);
        }

        /**
         * Replaces any earlier selection with every row at its current index; the first row ends
         * up first in the map, and the last row becomes the range anchor for long presses.
         */
        public void selectAll() {
            selection.clear();
            for (int i = 0; i < values.size(); i++) {
                HistoryRecord item = values.get(i);
                selection.put(item.getId(), new IndexedRecord<>(i, item));
            }
            notifyDataSetChanged();
            toggleMultiSelect();
        }

    }

    /**
     * Loads, filters, sorts and labels history rows for the activity. It holds the activity only
     * weakly, and every step checks that the reference is still set.
     */
    public static class LoadDataTask extends BackgroundTask<Void> {
        private final WeakReference<BrowserHistoryActivity> callBack;
        private String query;
        private long startDate;
        private long endDate;
        private int limit;
        private int sort;
        private boolean scroll2Top;
        private List<HistoryRecord> data;

        public LoadDataTask(BrowserHistoryActivity activity, String query, long startDate, long endDate, int sort, int limit, boolean scroll2Top) {
            callBack = new WeakReference<>(activity);
            // The query is upper-cased once here; titles and URLs are upper-cased too in the
            // memory filter, so matching ignores case.
            this.query = query == null ? "" : query.toUpperCase();
            this.startDate = startDate;
            this.endDate = endDate;
            this.limit = limit;
            this.sort = sort;
            this.scroll2Top = scroll2Top;
        }

        @Override
        public Void doInBackground() {
            if (callBack.get() != null) {
                // A full read happens only when nothing is cached, and it already applies the
                // query, dates, sort and limit in the database call.
                boolean load_from_db = callBack.get().originalValues == null;
                if (load_from_db) {
                    callBack.get().originalValues = callBack.get().mHistoryDatabase.getAllHistoryRecordMap(callBack.get(), query, startDate, endDate, sort, limit, this);
                }
                // Each load fills the icon cache if it is empty, after originalValues is set, so
                // stored favicons for those records can be found.
                callBack.get().loadIconCacheIfEmpty();
                // The database count is read when the map holds more rows than the last known
                // total, as on the first load, where the total is still 0.
                if (callBack.get().historyCount < callBack.get().originalValues.size()) {
                    callBack.get().historyCount = callBack.get().mHistoryDatabase.getHistoryItemsCount();
                }
                // Memory filtering is used only when the cached map holds exactly the whole
                // history. Example: a first read capped at 100 of 500 rows gives 500 != 100, so
                // that load and later ones query the database instead.
                boolean do_data_filter = callBack.get().historyCount > 0 && callBack.get().historyCount == callBack.get().originalValues.size();
                if (do_data_filter) { //do memory method data filter
                    boolean filter = false;
                    boolean hasQuery = !TextUtils.isEmpty(query);
                    // With no dates and no query, every cached record is kept before sorting.
                    if ((startDate <= 0 && endDate <= 0 && !hasQuery)) {
                        data = new ArrayList<>(callBack.get().originalValues.values());
                    } else {
                        data = new ArrayList<>(callBack.get().originalValues.size());
                        for (HistoryRecord item : callBack.get().originalValues.values()) {
                            filter = false;
                            // A record is dropped if it is before the start, after the end, or
                            // contains the query in neither title nor URL; a bound of 0 or less is
                            // skipped.
                            if (startDate > 0 && item.getModifiedDate() < startDate) {
                                filter = true;
                            } else if (endDate > 0 && item.getModifiedDate() > endDate) {
                                filter = true;
                            } else if (hasQuery && !item.getTitle().toUpperCase().contains(query) && !item.getUrl().toUpperCase().contains(query)) {
                                filter = true;
                            }
                            if (!filter) {
                                data.add(item);
                            }
                        }
                    }
                    NaturalOrderComparator comparator = new NaturalOrderComparator();
                    // Titles compare in natural order through NaturalOrderComparator; dates
                    // compare as longs, with the arguments swapped for descending order.
                    Collections.sort(data, (lhs, rhs) -> {
                        switch (sort) {
                            case 1: //Date Asc
                                return Long.compare(lhs.getModifiedDate(), rhs.getModifiedDate());
                            case 2: //Name Desc
                                return comparator.compare(rhs.getTitle(), lhs.getTitle());
                            case 3: //Name Asc
                                return comparator.compare(lhs.getTitle(), rhs.getTitle());
                            default: //Date Desc
                                return Long.compare(rhs.getModifiedDate(), lhs.getModifiedDate());
                        }
                    });
                    // The cap applies after sorting, so a limit of 100 with 350 matches keeps the
                    // first 100 in the chosen order.
                    if (limit > 0 && limit < data.size()) {
                        data = data.subList(0, limit);
                    }
                    Calendar calendar = Calendar.getInstance();
                    // Title orders mix days, so no headers are set and each row shows full date
                    // and time.
                    if (sort == 3 || sort == 2) { //Name Asc or Name Desc
                        Calendar dateCalendar = (Calendar) calendar.clone();
                        for (HistoryRecord item : data) {
                            item.setHeader(null);
                            dateCalendar.setTimeInMillis(item.getModifiedDate());
                            item.setTime(DownloadHelper.formatDateTime(callBack.get(), dateCalendar));
                        }
                    } else {
                        Calendar prevDateCalendar = null;
                        Context context = callBack.get();
                        for (HistoryRecord item : data) {
                            Calendar dateCalendar = (Calendar) calendar.clone();
                            dateCalendar.setTimeInMillis(item.getModifiedDate());
                            // A header starts each new calendar day: a row gets none only when it
                            // shares both day of year and year with the row before, so rows at
                            // 23:50 and 00:10 on the next day end up in different groups.
                            boolean same = prevDateCalendar != null;
                            if (same && prevDateCalendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) {
                                same = prevDateCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR);
                            } else {
                                same = false;
                            }
                            if (same) {
                                item.setHeader(null);
                            } else {
                                item.setHeader(DownloadHelper.formatDate(context, dateCalendar, calendar));
                            }
                            // Date orders show only the time on each row, since the day appears in
                            // the group header.
                            item.setTime(DownloadHelper.formatTime(callBack.get(), dateCalendar));
                            prevDateCalendar = dateCalendar;
                        }
                    }
                } else { //do database filter
                    // After a fresh database read, those rows are used as they are; otherwise the
                    // database is queried again with the current query, dates, sort and limit.
                    data = load_from_db ? new ArrayList<>(callBack.get().originalValues.values()) : callBack.get().mHistoryDatabase.getAllHistoryRecords(callBack.get(), query, startDate, endDate, sort, limit, this);
                }
            }
            return null;
        }

        @Override
        public void onCancelled(Void aVoid, Throwable t) {
            // Clearing the reference makes the error and finish callbacks skip the activity after
            // cancellation.
            callBack.clear();
        }

        @Override
        public void onError(Throwable ex) {
            // Errors show a message only for tasks that were not cancelled, and still pass
            // whatever data exists so the spinner goes away.
            if (callBack.get() != null) {
                if (!isCancelled()) {
                    DbUtils2.showError(callBack.get(), ex.getMessage());
                }
                callBack.get().onDataLoaded(data, scroll2Top);
            }
        }

        @Override
        public void onPostExecute(Void result) {
            if (callBack.get() != null) {
                callBack.get().onDataLoaded(data, scroll2Top);
            }
        }

        @Override
        public void onPreExecute() {
            // The spinner shows only when a full database read will follow; loads served from the
            // cached map leave the current rows in view.
            if (callBack.get() != null) {
                if (callBack.get().originalValues == null) {
                    setVisibility(callBack.get().loading, View.VISIBLE);
                    setVisibility(callBack.get().record_count, View.GONE);
                }
            }
        }
    }

    /**
     * The "showing x of y" line uses historyCount as the total when known, otherwise the row count
     * for both numbers; a second line with the date range is added when either bound is set.
     */
    private void updateRecordText() {
        int count1 = adapter.getItemCount();
        String showing = String.valueOf(count1);
        int count2 = historyCount;
        if (count2 > 0) {
            if (lastStartDate > 0 || lastEndDate > 0) {
                record_count.setText(TextUtils.concat(getBoldString(R.string.showing_x_of_y_records, showing, String.valueOf(count2)), "\n", DbUtils2.toSpannable(getBoldString(R.string.date_range_x_y, DownloadHelper.formatDate(BrowserHistoryActivity.this, DbUtils2.toCalendarFromMillis(lastStartDate), null), DownloadHelper.formatDate(BrowserHistoryActivity.this, DbUtils2.toCalendarFromMillis(lastEndDate), null)))));
            } else {
                record_count.setText(DbUtils2.toSpannable(getBoldString(R.string.showing_x_of_y_records, showing, String.valueOf(count2))));
            }
        } else if (adapter.getItemCount() > 0) {
            // The count is still unknown but rows exist, so shown and total are both the row
            // count, for example "42 of 42".
            if (lastStartDate > 0 || lastEndDate > 0) {
                record_count.setText(TextUtils.concat(getBoldString(R.string.showing_x_of_y_records, showing, showing), "\n", DbUtils2.toSpannable(getBoldString(R.string.date_range_x_y, DownloadHelper.formatDate(BrowserHistoryActivity.this, DbUtils2.toCalendarFromMillis(lastStartDate), null), DownloadHelper.formatDate(BrowserHistoryActivity.this, DbUtils2.toCalendarFromMillis(lastEndDate), null)))));
            } else {
                record_count.setText(DbUtils2.toSpannable(getBoldString(R.string.showing_x_of_y_records, showing, showing)));
            }
        } else {
            // With no rows and no known total, a "no records found" message in the secondary
            // colour is shown instead.
            record_count.setText(DbUtils2.styleMessage(getString(R.string.no_records_found), DbUtils2.getSecondaryColor(getApplicationContext())));
        }
        setVisibility(record_count, View.VISIBLE);
    }

    /**
     * The clear-browsing-data dialog's buttons: on OK every kind whose counter is above 0 is
     * cleared (history, cookies, cache, saved logins, form data; bookmarks are kept, as this
     * screen holds none), the counters go back to 0 and the status line says it is done.
     */
    public static void onClearDialogClick(BrowserHistoryActivity activity, AtomicInteger historyCount, AtomicInteger bookmarkCount,
                                          AtomicInteger cookieCount, AtomicInteger cacheCount, AtomicInteger passwordCount,
                                          AtomicInteger formCount, TextView statusView, TextView summaryView,
                                          app.download.ChoiceDialog dialog, app.download.DialogAction action) {
        // Any button other than the positive one only closes the dialog.
        if (action != app.download.DialogAction.POSITIVE) {
            dialog.dismiss();
            return;
        }
        // History is cleared over its full range, with 0 for both bounds, through TaskExecutor;
        // afterward, on the UI thread, the cache is reset again and the list reloads.
        if (historyCount.get() > 0) {
            final HistoryDatabase database = activity.mHistoryDatabase;
            app.download.TaskExecutor.getInstance().execute(() -> {
                WebUtils.clearHistory(activity, database, 0, 0);
                activity.runOnUiThread(() -> {
                    activity.originalValues = null;
                    activity.historyCount = 0;
                    activity.initiateLoad(activity.lastSearchString, activity.lastStartDate, activity.lastEndDate, activity.lastSort, activity.lastLimit, false);
                });
            });
            // The cache and count are reset at once as well, so a load that starts before the
            // clear finishes reads the database rather than the old map.
            activity.originalValues = null;
            activity.historyCount = 0;
        }
        if (cookieCount.get() > 0) {
            // Removes every cookie in the WebView cookie store; the null callback means no result
            // is reported back.
            android.webkit.CookieManager.getInstance().removeAllCookies(null);
        }
        if (cacheCount.get() > 0) {
            // A short-lived WebView is made only to clear the shared WebView cache, disk files
            // included by the true argument, and is destroyed straight after.
            android.webkit.WebView webView = new android.webkit.WebView(activity);
            webView.clearCache(true);
            webView.destroy();
        }
        if (passwordCount.get() > 0) {
            // Clears the WebView HTTP authentication usernames and passwords stored on the device.
            android.webkit.WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
        }
        if (formCount.get() > 0) {
            android.webkit.WebViewDatabase.getInstance(activity).clearFormData();
        }
        // All counters go back to 0, so pressing the positive button again clears nothing more
        // unless boxes are ticked again.
        historyCount.set(0);
        bookmarkCount.set(0);
        cookieCount.set(0);
        cacheCount.set(0);
        passwordCount.set(0);
        formCount.set(0);
        statusView.setText(activity.getString(R.string.success_action));
        summaryView.setText("");
        dialog.dismiss();
    }
}
