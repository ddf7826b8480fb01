/*
 * Lets the user view and edit the per-website settings of one domain and passes the edited
 * settings object back to the caller. onCreate takes the domain from the intent and loads its
 * stored WebsiteSettingsInfo through DbUtils2, or builds a blank one for a usable domain. It then
 * hands that object to SettingAdapter, whose init turns each setting into a Data row that pairs
 * stored option codes with their labels. Tapping a row opens a single-choice dialog, and OK writes
 * the chosen code into the shared settings object through a switch on the row id. The shared dirty
 * flag decides whether finish, onDestroy or the view-all action save it. The search box filters
 * the rows by title, and a return from the list screen reloads the domain's record from storage.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.view.ESearchView;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.IndexedRecord;
import app.download.MaterialDialog;
import app.download.TaskExecutor;
import app.download.Triple;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.MyTextView;
import idm.internet.download.manager.MyToolbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the intent extras "extra_domain", "ext_highlight_keys", "ext_position" and "ext_selected".
 * When something was changed, it returns the edited settings object under "extra_return_object".
 */
public class WebSiteSettingsActivity extends MyAppCompatActivity {

    /**
     * Set to true by any user edit: a row dialog's OK, the subdomain checkbox, or a confirmed
     * reset. Each save path clears it before saving, so one edit is written only once even though
     * finish, onDestroy and the view-all action can all save. The view-all action also reads and
     * clears it inside BackgroundTask3.doInBackground.
     */
    private AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Ids of the rows to highlight, taken from "ext_highlight_keys". onBindViewHolder removes each
     * id the first time its row is bound, so a row flashes only once.
     */
    private final Set<Integer> highlightSettingsIds = new HashSet<>();
    /**
     * Snapshot of the requested highlight ids that is never shrunk. onBindViewHolder uses it to
     * tell rows that were never requested apart, so a recycled view from a highlighted row can
     * have its animator stopped.
     */
    private final Set<Integer> highlightSettingsIdsCopy = new HashSet<>();
    /**
     * Request code for the list activity. onActivityResult acts on this code whatever the result
     * code is.
     */
    private static final int VIEW_ALL = 1;
    /**
     * Option code that means "custom" in the additional-sniffer row (id 27). It is also the index
     * of that row's IndexedRecord, so a value of 2 makes the row show the custom summary.
     */
    private static final int CUSTOM_ADDITIONAL_RESOURCE_SNIFFER_VALUE = 2;
    /**
     * Option code that means "custom" in the user-agent row (id 6), whose codes are {-1, 0, 1, 2,
     * 3}. A value of 3 makes the row show the custom agent string.
     */
    private static final int CUSTOM_USERAGENT_VALUE = 3;

    /**
     * Created in onCreate only after the domain check passes. finish's non-dirty branch never
     * touches it, because finish can run from onCreate before it exists.
     */
    private SettingAdapter adapter;
    private MyToolbar toolbar;
    private CheckBox use4Subdomain;
    /**
     * Last query handed to adapter.search; it starts as null. The search listeners compare new
     * text with it, so the list is not rebuilt for the same text twice.
     */
    private String lastSearchString;
    /**
     * Shown only when a search leaves zero rows. init hides it, so it must be looked up before the
     * adapter is built.
     */
    private MyTextView noRecord;
    /**
     * Collapses the search field before the row list is rebuilt in code, without letting the
     * collapse run a search of its own.
     */
    private void resetSearchSilent() {
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_search);
        if (menuItem != null) {
            ESearchView searchView = (ESearchView) menuItem.getActionView();
            // The programmatic flag is raised only around collapseActionView. While it is set,
            // onMenuItemActionCollapse and the query-text callbacks return at once instead of
            // filtering the list that is about to be rebuilt.
            if (menuItem.isActionViewExpanded()) {
                searchView.setProgrammaticCollapse(true);
                menuItem.collapseActionView();
                searchView.setProgrammaticCollapse(false);
            }
        }
    }
    /**
     * When there are unsaved edits, clears the flag and then saves synchronously. Clearing first
     * stops onDestroy from saving again. It then returns RESULT_OK with the settings object. If
     * saveSettings throws, the error is printed, setResult is skipped and the flag stays cleared.
     * With no edits the result is RESULT_CANCELED.
     */
    @Override
    public void finish() {
        if (dirty.get()) {
            try {
                dirty.set(false);
                DbUtils2.saveSettings(adapter.getSettingsInfo());
                final Intent intent = new Intent().putExtra("extra_return_object", adapter.getSettingsInfo());
                setResult(Activity.RESULT_OK, intent);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }

    /**
     * Runs after the settings list screen closes, where the stored record may have changed. It
     * reloads this domain from storage and rebuilds the rows. Position and selected state come
     * from the intent, not storage, so they are copied across to the reloaded object.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VIEW_ALL) {
                if(adapter.settingsInfo!=null) {
                    int position = adapter.settingsInfo.getPosition();
                    boolean selected = adapter.settingsInfo.isSelected();
                    // Replaces the adapter's settings object, so later edits and saves act on the
                    // freshly loaded record.
                    adapter.settingsInfo = DbUtils2.loadSettings(adapter.settingsInfo.getDomain());
                    // A null reload is handled like a missing record: the else branch clears the
                    // flag and closes the screen.
                    if(adapter.settingsInfo!=null) {
                        // The rows are rebuilt from the full set, so any open filter is collapsed
                        // without triggering a search.
                        resetSearchSilent();
                        adapter.settingsInfo.setPosition(position);
                        adapter.settingsInfo.setSelected(selected);
                        // Set programmatically so the checkbox listener neither marks the screen
                        // dirty nor writes the value back.
                        use4Subdomain.setCheckedProgrammatically(adapter.settingsInfo.isUseForSubDomain());
                        // Removes every row and reports the removal, then init appends fresh rows
                        // built from the reloaded settings and resets originalValues.
                        int count = adapter.values.size();
                        adapter.values.clear();
                        if (count > 0) {
                            adapter.notifyItemRangeRemoved(0, count);
                        }
                        adapter.init();
                        adapter.notifyDataSetChanged();
                    }else {
                        // Clearing the flag first sends finish down the RESULT_CANCELED branch.
                        // The in-memory settings are then not saved back for a domain whose record
                        // was not found.
                        dirty.set(false);
                        finish();
                    }
                }else {
                    // Same path when the adapter had no settings object: close without saving or
                    // returning a result.
                    dirty.set(false);
                    finish();
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the screen for the domain in the intent. When there is no stored record and the
     * domain is empty or starts with "data:", it shows an error toast and finishes before any view
     * or adapter is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String domain;
        WebsiteSettingsInfo settingsInfo = null;

        if (getIntent() != null) {
            try {
                // A missing extra gives null and adds nothing. Any failure while reading the extra
                // is swallowed, which leaves the highlight set empty.
                int[] ids = getIntent().getIntArrayExtra("ext_highlight_keys");
                if(ids!=null){
                    for (int item : ids) {
                        highlightSettingsIds.add(item);
                    }
                }
            }catch (Throwable ignored){}
            // The copy is taken before any row is bound, because binding removes ids from the
            // original set.
            highlightSettingsIdsCopy.clear();
            highlightSettingsIdsCopy.addAll(highlightSettingsIds);
            domain = getIntent().getStringExtra("extra_domain");
            // A null result means no stored record was found, and the blank-object path below
            // applies.
            settingsInfo = DbUtils2.findSettings(domain, false);
        }else {
            domain = null;
        }
        if(settingsInfo==null) {
            // Example: "data:text/html,…" or an empty domain ends the activity here. The return
            // keeps the rest of onCreate from running with a null adapter.
            if (TextUtils.isEmpty(domain) || DbUtils2.startsWith(domain, "data:")) {
                DbUtils2.showErrorToast(this, getString(R.string.err_invalid_url));
                finish();
                return;
            }
            // A new blank object for the domain. It is saved only if the user later edits
            // something and sets the dirty flag.
            settingsInfo = new WebsiteSettingsInfo();
            settingsInfo.setDomain(domain);
        }
        // The defaults -1 and false apply when the extras are missing. These values ride along in
        // the returned object and are restored after a reload in onActivityResult.
        settingsInfo.setPosition(getIntent().getIntExtra("ext_position",-1));
        settingsInfo.setSelected(getIntent().getBooleanExtra("ext_selected",false));
        setContentView(R.layout.activity_web_site_settings);
        toolbar = findViewById(R.id.toolbar);
        noRecord=findViewById(R.id.noRecord);
        noRecord.setTextColor(DbUtils2.getThemeTextColor(getApplicationContext()));
        toolbar.setTitle(getString(R.string.site_settings_x, settingsInfo.getDomain()));
        toolbar.setTitleTextSize(Dimension.SP,18);
        // A failure here is ignored. The toolbar is still set up directly below, so the title and
        // back arrow keep working.
        try {
            setSupportActionBar(toolbar);
        }catch (Exception ignored){}
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception ignored) {
            }
        });
        adapter=new SettingAdapter(settingsInfo);
        RecyclerView recyclerView = findViewById(R.id.list);
        // No item animator is set because the whole list is often removed and re-added, on reset,
        // reload and each search keystroke.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        try {
            // Only one id from the set is used for scrolling. HashSet iteration order is
            // unspecified, so with several ids it is not defined which row is scrolled to.
            // Negative ids are skipped.
            if(highlightSettingsIds.size()>0) {
                int id = highlightSettingsIds.iterator().next();
                if (id >= 0) {
                    adapter.scrollToItemById(recyclerView, id);
                }
            }
        }catch (Throwable t){
            t.printStackTrace();
        }

        use4Subdomain=findViewById(R.id.use4Subdomain);
        // Set programmatically so the listener below ignores this initial state.
        use4Subdomain.setCheckedProgrammatically(settingsInfo.isUseForSubDomain());
        use4Subdomain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only user taps pass this check. They mark the screen dirty and store the subdomain
            // flag in the settings object.
            if(!use4Subdomain.isCheckedProgrammatically()){
                dirty.set(true);
                adapter.setUseForSubDomain(isChecked);
            }
        });

        findViewById(R.id.reset).setOnClickListener(v -> {
            // When isCustomized reports stored customisations, reset asks first and marks the
            // screen dirty so the defaults get saved. Otherwise it resets at once without setting
            // the dirty flag, so on its own it leads to no save and a RESULT_CANCELED result.
            if(adapter.isValid()) {
                new MaterialDialog.MaterialDialogBuilder(this).cancelable(false).title(R.string.confirm)
                        .content(R.string.q_reset_options)
                        .negativeText(R.string.action_no)
                        .positiveText(R.string.action_yes)
                        .onPositive((d, which) -> {
                            dirty.set(true);
                            // Unchecked programmatically so the checkbox listener does not fire a
                            // second settings write.
                            use4Subdomain.setCheckedProgrammatically(false);
                            adapter.reset();
                            DbUtils2.showToast(WebSiteSettingsActivity.this, getString(R.string.success_action));
                        }).show();
            }else {
                use4Subdomain.setCheckedProgrammatically(false);
                adapter.reset();
                DbUtils2.showToast(WebSiteSettingsActivity.this, getString(R.string.success_action));
            }
        });


    }

    /**
     * Inflates the search menu, recolours the SearchView's internal text field and close button to
     * the theme colours, and wires the search listeners that drive adapter.search.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_site_settings, menu);
        Context appContext=getApplicationContext();
        // The theme may give no primary colour. In that case every tint that depends on it is
        // skipped and the hint colour is derived from the current text colour instead.
        Integer primaryColor = DbUtils2.getThemeColors(appContext).getPrimaryColor();
        MenuItem item = menu.findItem(R.id.action_search);
        if(primaryColor!=null) {
            DownloadHelper.tintMenuItem(item, primaryColor, true);
        }
        ESearchView searchView = (ESearchView) item.getActionView();
        // Resource id of the EditText inside the material SearchView, used to style the text and
        // hint directly.
        int id = com.google.android.material.R.id.search_src_text;

        EditText searchTextView = searchView.findViewById(id);
        Integer textColor = DbUtils2.getThemeColors(appContext).getTextColor();
        if(textColor!=null){
            DbUtils2.setEditTextColor(searchTextView,textColor);
        }
        if(primaryColor!=null) {
            try {
                ImageView closeButton = searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if(closeButton!=null) {
                    closeButton.setColorFilter(primaryColor);
                }
                if(searchTextView!=null) {
                    searchTextView.setTextColor(primaryColor);
                    // The AND keeps the RGB bits and leaves only the top alpha bit. Example:
                    // 0xFF336699 becomes 0x80336699, a half-transparent hint. Any colour with
                    // alpha below 0x80 ends up fully transparent.
                    searchTextView.setHintTextColor(primaryColor&0x80ffffff);
                }
            }catch (Throwable ignored){}
        }
        // If the internal text field is not found, the hint is set through the SearchView API with
        // a different string resource.
        if(searchTextView!=null) {
            searchTextView.setHint(R.string.hint_search);
            if(primaryColor==null){
                searchTextView.setHintTextColor(searchTextView.getCurrentTextColor()&0x80ffffff);
            }
        }else{
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        // Both callbacks follow the same rule: they do nothing during a programmatic collapse, and
        // they re-filter only when the text differs from lastSearchString as judged by
        // DbUtils2.isSameText. They always return true, which marks the event as handled.
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if(searchView.isProgrammaticCollapse()){
                            return true;
                        }
                        if (!DbUtils2.isSameText(newText, lastSearchString)) {
                            lastSearchString = newText;
                            adapter.search(lastSearchString);
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        if(searchView.isProgrammaticCollapse()){
                            return true;
                        }
                        if (!DbUtils2.isSameText(query, lastSearchString)) {
                            lastSearchString = query;
                            adapter.search(lastSearchString);
                        }
                        return true;
                    }
                }
        );
        // Expanding or collapsing the search field clears any remembered query and restores the
        // full list. Both callbacks return true so the action view is allowed to expand or
        // collapse.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if(searchView.isProgrammaticCollapse()){
                    return true;
                }
                // The list is rebuilt only when a filter was actually active, so an empty or null
                // query skips the work.
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if(searchView.isProgrammaticCollapse()){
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
     * Covers a destroy that did not go through a saving finish. The save runs on TaskExecutor with
     * the settings object reference taken here. A normal finish has already cleared the flag, so
     * it is not saved twice.
     */
    @Override
    public void onDestroy() {
        if(dirty.get()){
            dirty.set(false);
            final WebsiteSettingsInfo settingsInfo=adapter.getSettingsInfo();
            TaskExecutor.getInstance().execute(() -> {
                try {
                    DbUtils2.saveSettings(settingsInfo);
                }catch (Throwable t){
                    t.printStackTrace();
                }
            });
        }
        super.onDestroy();
    }
    /**
     * The view-all action saves pending edits first and opens the list screen only afterwards, so
     * the list shows the current values. This method returns true for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if(id==R.id.action_view_all){
            if(dirty.get()){
                new BackgroundTask3<Void>(this, false) {
                    @Override
                    public Void doInBackground() {
                        // The flag is checked again inside the task, and the save is skipped if
                        // another path has already saved and cleared it.
                        if(dirty.get()) {
                            dirty.set(false);
                            DbUtils2.saveSettings(adapter.getSettingsInfo());
                        }
                        return null;
                    }

                    @Override
                    public void onSuccess2(Void result) {
                        // Started from the success callback so the list opens only after the save
                        // has returned.
                        startActivityForResult(new Intent(WebSiteSettingsActivity.this, WebsiteSettingsListActivity.class), VIEW_ALL);
                    }
                }.execute();
            }else {
                startActivityForResult(new Intent(WebSiteSettingsActivity.this, WebsiteSettingsListActivity.class), VIEW_ALL);
            }
        }
        return true;
    }

    /**
     * One row of the settings list. id selects the settingsInfo setter in the click handler.
     * options holds the stored codes and optionTexts holds their labels at the same positions.
     * value is the current code. customValue pairs the code that means "custom" with its stored
     * texts and the summary shown for it.
     */
    public class Data {
        int id;
        int[] options;
        CharSequence[] optionTexts;
        /**
         * title comes from the activity's resources and titleEnglish from the application
         * context's resources. Search matches against both.
         */
        CharSequence title,titleEnglish,dialogNotes;
        int value;
        IndexedRecord<Integer, Triple<String, String, CharSequence>> customValue;

        /**
         * Three-way row with codes {-1, 1, 0}, labelled "use browser setting", yes and no.
         */
        public Data(int id, int title, int value) {
            this(id, getString(title), getApplicationContext().getString(title), new int[]{-1, 1, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.action_yes),getString(R.string.action_no)},value,null);
        }
        /**
         * Returns this so it can be chained onto a constructor. The notes become the dialog's
         * content text.
         */
        public Data setDialogNotes(CharSequence dialogNotes) {
            this.dialogNotes = dialogNotes;
            return this;
        }

        /**
         * Same as the main constructor, but the two titles are looked up from a string resource
         * id.
         */
        public Data(int id, int title, int[]options, CharSequence[] optionTexts, int value, IndexedRecord<Integer, Triple<String, String, CharSequence>> customValue) {
            this(id, getString(title), getApplicationContext().getString(title), options,optionTexts,value,customValue);
        }
        /**
         * Three-way row like the first constructor, but with titles that were already built.
         */
        public Data(int id, CharSequence title,CharSequence titleEnglish, int value) {
            this(id, title,titleEnglish, new int[]{-1, 1, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.action_yes),getString(R.string.action_no)},value,null);
        }

        public Data(int id, CharSequence title, CharSequence titleEnglish,int[] options, CharSequence[] optionTexts, int value, IndexedRecord<Integer, Triple<String, String, CharSequence>> customValue) {
            this.id = id;
            this.title = title;
            this.titleEnglish = titleEnglish;
            this.options=options;
            this.optionTexts=optionTexts;
            this.value = value;
            this.customValue=customValue;
        }

        /**
         * Maps the stored code to its position in options. A negative value gives position 0, and
         * so does a code that is not in the array. Example: options {-1, 0, 1, 2, 3} with value 2
         * gives 3.
         */
        public int getSelectedIndex(){
            int ret=0;
            if(value<0){
                return 0;
            }
            for (int i = 0; i < options.length; i++) {
                if(options[i]==value){
                    ret=i;
                    break;
                }
            }
            return ret;
        }

        /**
         * Example: the user-agent row with value 3 matches its custom record index 3, so it shows
         * the typed agent string instead of the "custom" label.
         */
        public CharSequence getSelectedText(){
            // The custom option shows its own summary instead of the option label
            if(customValue!=null && customValue.getIndex() == value){
                return customValue.getValue().third;
            }
            int index = getSelectedIndex();
            return optionTexts[index];
        }
    }
    /**
     * values is the list on screen, which may be filtered. originalValues is the full list from
     * the last init. Both hold the same Data objects, so an edit made in a filtered view is kept
     * when the filter is cleared. Every row writes into the one settingsInfo object that the
     * activity saves and returns.
     */
    public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> {
        private final List<Data> values;
        private List<Data> originalValues;
        private WebsiteSettingsInfo settingsInfo;
        /**
         * Collapses the search without filtering, restores the settings object's defaults, and
         * rebuilds every row from the new values.
         */
        public void reset() {
            resetSearchSilent();
            settingsInfo.resetToDefaults();
            int count = values.size();
            values.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }
            init();
            notifyDataSetChanged();
        }
        public WebsiteSettingsInfo getSettingsInfo() {
            return settingsInfo;
        }

        /**
         * Only changes the settings object. The caller marks the screen dirty.
         */
        public void setUseForSubDomain(boolean b) {
            settingsInfo.setUseForSubDomain(b);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView title,summary;
            public ViewHolder(View v) {
                super(v);
                title=v.findViewById(R.id.title);
                summary=v.findViewById(R.id.summary);
                // The position is read when the row is clicked. NO_POSITION occurs while the list
                // is changing, and such clicks are ignored.
                itemView.setOnClickListener(v1 -> {
                    final int position=getAdapterPosition();
                    if(position==RecyclerView.NO_POSITION){
                        return;
                    }
                    // Indexes the displayed, possibly filtered, list, so the dialog edits the row
                    // the user tapped.
                    final Data data=values.get(position);
                    new MaterialDialog.MaterialDialogBuilder(WebSiteSettingsActivity.this)
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .title(data.title)
                            .items(data.optionTexts)
                            .content(data.dialogNotes)
                            .itemsCallbackSingleChoice(data.getSelectedIndex(),
                                    (dialog, view, _which, _info) -> {
                                        // Returning true lets the radio selection change. The
                                        // chosen index is read from the dialog only when OK is
                                        // pressed.
                                        return true;
                                    }
                            )
                            .positiveText(R.string.action_ok)
                            .negativeText(R.string.action_cancel)
                            .onNegative((d, w) -> d.dismiss())
                            .onPositive((d, w) -> {
                                // Nothing changes when no option is selected
                                if (d.getSelectedIndex() != -1) {
                                    dirty.set(true);
                                    // Converts the chosen position into the stored code. Example:
                                    // in the popup row, options {-1, 0, 1, 2, 3, 4, 5}, position 2
                                    // stores 1.
                                    data.value=data.options[d.getSelectedIndex()];
                                    // Each id created in init has a case here that copies the code
                                    // into the matching settings field. A new row needs both an
                                    // init entry and a case.
                                    switch (data.id){
                                        case 1:
                                            settingsInfo.setBlockAds(data.value);
                                            break;
                                        case 2:
                                            settingsInfo.setJava(data.value);
                                            break;
                                        case 3:
                                            settingsInfo.setWindow(data.value);
                                            break;
                                        case 4:
                                            settingsInfo.setAskNewTabs(data.value);
                                            break;
                                        case 5:
                                            settingsInfo.setOpenNewTabsBackground(data.value);
                                            break;
                                        case 6:
                                            settingsInfo.setUserAgent(data.value);
                                            // Choosing the custom agent code opens a second dialog
                                            // pre-filled with the current custom string. The code
                                            // itself is already stored at this point.
                                            if (data.customValue != null && data.customValue.getIndex() == data.value) {
                                                new MaterialDialog.MaterialDialogBuilder(WebSiteSettingsActivity.this)
                                                        .cancelable(false)
                                                        .title(R.string.title_user_agent)
                                                        .input(null, data.customValue.getValue().first, (dialog, input) -> {

                                                        }).positiveText(R.string.action_ok)
                                                        .onPositive((dialog, which) -> {
                                                            if (dialog.getInputEditText() != null) {
                                                                // The trimmed text becomes both the stored value and
                                                                // the row summary. If the field has no text, null is
                                                                // stored.
                                                                String s = dialog.getInputEditText().getText() == null ? null : dialog.getInputEditText().getText().toString().trim();
                                                                data.customValue.setValue(new Triple<>(s, null, s));
                                                                settingsInfo.setCustomUserAgent(s);
                                                                // Uses the position captured by the outer click to
                                                                // refresh this row's summary.
                                                                adapter.notifyItemChanged(position);
                                                            }
                                                        }).show();
                                            }
                                            break;
                                        case 7:
                                            settingsInfo.setRequestDesktopSite(data.value);
                                            break;
                                        case 8:
                                            settingsInfo.setPopupHandling(data.value);
                                            break;
                                        case 9:
                                            settingsInfo.setWebviewDarkMode(data.value);
                                            break;
                                        case 10:
                                            settingsInfo.setBlock(data.value);
                                            break;
                                        case 11:
                                            settingsInfo.setIgnoreSslErrors(data.value);
                                            break;
                                        case 12:
                                            settingsInfo.setSaveData(data.value);
                                            break;
                                        case 13:
                                            settingsInfo.setRemoveIdentifyingHeaders(data.value);
                                            break;
                                        case 14:
                                            settingsInfo.setDoNotTrack(data.value);
                                            break;
                                        case 15:
                                            settingsInfo.setDrmHandling(data.value);
                                            break;
                                        case 16:
                                            settingsInfo.setPlayVideoLandscape(data.value);
                                            break;
                                        case 17:
                                            settingsInfo.setForceZoom(data.value);
                                            break;
                                        case 18:
                                            settingsInfo.setForceTextSelection(data.value);
                                            break;
                                        case 19:
                                            settingsInfo.setForceContextMenu(data.value);
                                            break;
                                        case 20:
                                            settingsInfo.setCaptureAudioVideo(data.value);
                                            break;
                                        case 21:
                                            settingsInfo.setDisablePullRefresh(data.value);
                                            break;
                                        case 22:
                                            settingsInfo.setSkipEditorRowClicked(data.value);
                                            break;
                                        case 23:
                                            settingsInfo.setSkipEditorDownloadClicked(data.value);
                                            break;
                                        case 24:
                                            settingsInfo.setCapturePageTitle(data.value);
                                            break;
                                        case 25:
                                            settingsInfo.setShowFloatingDownloadButton(data.value);
                                            break;
                                        case 26:
                                            settingsInfo.setShowFloatingSwitchButton(data.value);
                                            break;
                                        case 27:
                                            settingsInfo.setCaptureAdditionalSniffer(data.value);
                                            // Choosing the custom sniffer code opens an editor for
                                            // file extension and content type. Its disable control
                                            // is hidden. Cancel leaves the code set to 2 and keeps
                                            // the earlier text.
                                            if (data.customValue != null && data.customValue.getIndex() == data.value) {
                                                View view = getLayoutInflater().inflate(R.layout.dialog_additional_file_type_sniffer, null);
                                                View disableIt = view.findViewById(R.id.disable);
                                                disableIt.setVisibility(View.GONE);
                                                EditText fileExtension = view.findViewById(R.id.file_extension);
                                                EditText contentType = view.findViewById(R.id.content_type);
                                                TextView textView = view.findViewById(R.id.note_ignore_custom_type);
                                                textView.setTextColor(DbUtils2.getThemeTextColor(WebSiteSettingsActivity.this));
                                                fileExtension.setHint(TextUtils.concat(getString(R.string.sniffer_extension_note), "\n", getString(R.string.custom_sniffer_ignore_extension)));
                                                contentType.setHint(TextUtils.concat(getString(R.string.sniffer_content_type_note), "\n", getString(R.string.custom_sniffer_ignore_content_type)));
                                                fileExtension.setText(data.customValue.getValue().first);
                                                contentType.setText(data.customValue.getValue().second);
                                                new MaterialDialog.MaterialDialogBuilder(WebSiteSettingsActivity.this)
                                                        .cancelable(false)
                                                        .canceledOnTouchOutside(false)
                                                        .title(R.string.capture_additional_file_type_sniffer)
                                                        .customView(view, false)
                                                        .neutralText(R.string.clear)
                                                        .negativeText(R.string.action_cancel)
                                                        .positiveText(R.string.action_save)
                                                        .onNeutral((dialog, which) -> {
                                                            // Clear only empties the two fields. Nothing is
                                                            // stored until Save.
                                                            fileExtension.setText("");
                                                            contentType.setText("");
                                                        })
                                                        .onNegative((dialog, which) -> {
                                                            dialog.dismiss();
                                                        })
                                                        .onPositive((dialog, which) -> {
                                                            // Both inputs are trimmed and lower-cased before
                                                            // storage. The row summary is rebuilt from the
                                                            // settings object with localized labels.
                                                            final String fileExtensionText = fileExtension.getText().toString().trim().toLowerCase();
                                                            final String contentTypeText = contentType.getText().toString().trim().toLowerCase();
                                                            settingsInfo.setSnifferExtension(fileExtensionText);
                                                            settingsInfo.setSnifferContentType(contentTypeText);
                                                            data.customValue.setValue(new Triple<>(fileExtensionText, contentTypeText, settingsInfo.getSnifferSummary(getString(R.string.file_extension), getString(R.string.content_type_mime_type), getString(R.string.ignore), getString(R.string.capture))));
                                                            adapter.notifyItemChanged(position);
                                                            dialog.dismiss();
                                                        }).show();
                                            }
                                            break;
                                        case 28:
                                            settingsInfo.setOpenExternalApp(data.value);
                                            break;
                                        case 29:
                                            settingsInfo.setDisableAutoSubtitleCapture(data.value);
                                            break;
                                        case 30:
                                            settingsInfo.setDisableDownloadLinkExtraction(data.value);
                                            break;
                                        case 31:
                                            settingsInfo.setEnableCosmeticFilters(data.value);
                                            break;
                                        case 32:
                                            settingsInfo.setEnableCacheIframeUrls(data.value);
                                            break;
                                        case 33:
                                            settingsInfo.setEnableGenericCosmeticFilters(data.value);
                                            break;
                                        case 34:
                                            settingsInfo.setWideViewPort(data.value);
                                            break;
                                        case 35:
                                            settingsInfo.setOverViewMode(data.value);
                                            break;
                                        case 36:
                                            settingsInfo.setDisableDarkModePreview(data.value);
                                            break;
                                        case 37:
                                            settingsInfo.setShowWebpageTitleCaptureFileList(data.value);
                                            break;
                                        case 38:
                                            settingsInfo.setOpenPreviewDialog(data.value);
                                            break;
                                        case 39:
                                            settingsInfo.setThirdParty(data.value);
                                            break;
                                        case 40:
                                            settingsInfo.setSkipEditorOnDownloadByWebsite(data.value);
                                            break;
                                        case 41:
                                            // Rows 41 to 43 pass false and rows 44 to 46 pass
                                            // true. In init the false rows carry the
                                            // normal-browser label and the true rows the
                                            // incognito-browser label.
                                            settingsInfo.setCameraAccess(false,data.value);
                                            break;
                                        case 42:
                                            settingsInfo.setMicrophoneAccess(false,data.value);
                                            break;
                                        case 43:
                                            settingsInfo.setLocationAccess(false,data.value);
                                            break;
                                        case 44:
                                            settingsInfo.setCameraAccess(true,data.value);
                                            break;
                                        case 45:
                                            settingsInfo.setMicrophoneAccess(true,data.value);
                                            break;
                                        case 46:
                                            settingsInfo.setLocationAccess(true,data.value);
                                            break;
                                        case 47:
                                            settingsInfo.setSkipDownloadEditorImage(data.value);
                                            break;
                                        case 48:
                                            settingsInfo.setUseServerFilename(data.value);
                                            break;
                                        case 49:
                                            settingsInfo.setEnableSocialMediaDownload(data.value);
                                            break;
                                        case 50:
                                            settingsInfo.setBlockWebsite(data.value);
                                            break;
                                    }
                                    // Refreshes the summary so it shows the new label or custom
                                    // text.
                                    adapter.notifyItemChanged(position);
                                }
                                // The option dialog is closed whether or not a choice was made.
                                d.dismiss();
                            }).show();
                });
            }
        }
        /**
         * Scrolls to the first row in the displayed list with this id. If no row matches, nothing
         * scrolls.
         */
        public void scrollToItemById(RecyclerView recyclerView, int id) {
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).id == id) {
                    recyclerView.scrollToPosition(i);
                    break;
                }
            }
        }
        /**
         * The list starts with room for 50 rows, and init fills it from the settings object.
         */
        public SettingAdapter(WebsiteSettingsInfo settingsInfo) {
            this.settingsInfo = settingsInfo;

            values=new ArrayList<>(50);
            init();
        }

        /**
         * Builds one Data row per setting in display order; the ids are not in order. Rows 9 and
         * 36 are added only when the FORCE_DARK feature is enabled, so the row count varies. The
         * method ends by copying the rows into originalValues, which search filters from.
         */
        private void init() {
            values.add(new Data(1, R.string.block_ads, settingsInfo.getBlockAds()));
            // Labels its "inherit" code -1 with the default-agent string instead of "use browser
            // setting".
            values.add(new Data(50, R.string.block_website,
                    new int[]{-1, 1, 0},
                    new CharSequence[]{getString(R.string.agent_default),getString(R.string.action_yes),getString(R.string.action_no)},
                    settingsInfo.getBlockWebsite(),null));
            // Permission rows use four codes, {-1, 1, 2, 0}: browser setting, always ask, allow
            // and block. The title names which browser kind the row applies to.
            values.add(new Data(41, TextUtils.concat(getString(R.string.camera_access),
                    " (",
                    DbUtils2.getBrowserLabel(getString(R.string.normal_browser)),
                    ")"),
                    TextUtils.concat(getApplicationContext().getString(R.string.camera_access),
                            " (",
                            DbUtils2.getBrowserLabel(getApplicationContext().getString(R.string.normal_browser)),
                            ")"), new int[]{-1, 1, 2, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.always_ask),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getCameraAccess(false), null));
            values.add(new Data(42, TextUtils.concat(getString(R.string.microphone_access),
                    " (",
                    DbUtils2.getBrowserLabel(getString(R.string.normal_browser)),
                    ")"),
                    TextUtils.concat(getApplicationContext().getString(R.string.microphone_access),
                            " (",
                            DbUtils2.getBrowserLabel(getApplicationContext().getString(R.string.normal_browser)),
                            ")"), new int[]{-1, 1, 2, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.always_ask),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getMicrophoneAccess(false), null));
            values.add(new Data(43, TextUtils.concat(getString(R.string.location),
                    " (",
                    DbUtils2.getBrowserLabel(getString(R.string.normal_browser)),
                    ")"),
                    TextUtils.concat(getApplicationContext().getString(R.string.location),
                            " (",
                            DbUtils2.getBrowserLabel(getApplicationContext().getString(R.string.normal_browser)),
                            ")"),new int[]{-1, 1, 2, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.always_ask),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getLocationAccess(false), null));
            values.add(new Data(44, TextUtils.concat(getString(R.string.camera_access),
                    " (",
                    DbUtils2.getBrowserLabel(getString(R.string.incognito_browser)),
                    ")"),
                    TextUtils.concat(getApplicationContext().getString(R.string.camera_access),
                            " (",
                            DbUtils2.getBrowserLabel(getApplicationContext().getString(R.string.incognito_browser)),
                            ")"), new int[]{-1, 1, 2, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.always_ask),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getCameraAccess(true), null));
            values.add(new Data(45, TextUtils.concat(getString(R.string.microphone_access),
                    " (",
                    DbUtils2.getBrowserLabel(getString(R.string.incognito_browser)),
                    ")"),
                    TextUtils.concat(getApplicationContext().getString(R.string.microphone_access),
                            " (",
                            DbUtils2.getBrowserLabel(getApplicationContext().getString(R.string.incognito_browser)),
                            ")"), new int[]{-1, 1, 2, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.always_ask),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getMicrophoneAccess(true), null));
            values.add(new Data(46, TextUtils.concat(getString(R.string.location),
                    " (",
                    DbUtils2.getBrowserLabel(getString(R.string.incognito_browser)),
                    ")"),
                    TextUtils.concat(getApplicationContext().getString(R.string.location),
                            " (",
                            DbUtils2.getBrowserLabel(getApplicationContext().getString(R.string.incognito_browser)),
                            ")"),new int[]{-1, 1, 2, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.always_ask),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getLocationAccess(true), null));

            values.add(new Data(2, R.string.java, settingsInfo.getJava()));

            values.add(new Data(3, R.string.window, settingsInfo.getWindow()));
            values.add(new Data(4, R.string.ask_new_tabs_open_title, settingsInfo.getAskNewTabs()));
            values.add(new Data(5, R.string.open_new_tabs_background, settingsInfo.getOpenNewTabsBackground()));
            values.add(new Data(28, R.string.allow_website_open_external_app,
                    new int[]{-1, 1, 0},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.action_allow),getString(R.string.action_block)},
                    settingsInfo.getOpenExternalApp(), null));
            values.add(new Data(38, R.string.allow_website_open_preview_dialog, settingsInfo.getOpenPreviewDialog()));
            // The custom record holds the stored custom agent in both the text and summary slots,
            // with index 3, the custom code.
            values.add(new Data(6, R.string.title_user_agent, new int[]{-1, 0, 1, 2, 3},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.agent_default),getString(R.string.agent_desktop),getString(R.string.agent_mobile),getString(R.string.agent_custom)},settingsInfo.getUserAgent(),
                    new IndexedRecord<>(CUSTOM_USERAGENT_VALUE,new Triple<>(settingsInfo.getCustomUserAgent(),null,settingsInfo.getCustomUserAgent()))));
            values.add(new Data(7, R.string.request_desktop_site, settingsInfo.getRequestDesktopSite()));
            // Seven codes: -1 inherits, 0 is default, and 1 to 5 are the five popup blocker
            // options.
            values.add(new Data(8, R.string.popup_handling,new int[]{-1, 0, 1, 2,
                    3,
                    4,
                    5},
                    new CharSequence[]{getString(R.string.use_browser_setting),
                            getString(R.string.agent_default),
                            getString(R.string.popup_blocker_option_1),
                            getString(R.string.popup_blocker_option_2),
                            getString(R.string.popup_blocker_option_3),
                            getString(R.string.popup_blocker_option_4),
                            getString(R.string.popup_blocker_option_5)},
                    settingsInfo.getPopupHandling(), null));
            if (DownloadHelper.isFeatureEnabled("FORCE_DARK")) {
                values.add(new Data(9, R.string.webview_dark_mode, settingsInfo.getWebviewDarkMode()));
                values.add(new Data(36, R.string.disable_dark_mode_preview_dialog, settingsInfo.getDisableDarkModePreview()));
            }
            values.add(new Data(39, R.string.third_party, settingsInfo.getThirdParty()));
            values.add(new Data(10, R.string.block, settingsInfo.getBlock()));

            values.add(new Data(11, R.string.ignore_ssl_errors,  settingsInfo.getIgnoreSslErrors()));
            values.add(new Data(12, R.string.save_data, settingsInfo.getSaveData()));
            values.add(new Data(13, R.string.remove_identifying_headers, settingsInfo.getRemoveIdentifyingHeaders()));
            values.add(new Data(14, R.string.do_not_track, settingsInfo.getDoNotTrack()));

            // DRM row with six codes, -1 to 4.
            values.add(new Data(15, R.string.drm_protected_video_handling, new int[]{-1, 0, 1, 2, 3, 4},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.action_block),getString(R.string.action_allow),getString(R.string.always_ask),getString(R.string.ask_session),getString(R.string.ask_persistent)}, settingsInfo.getDrmHandling(), null));
            values.add(new Data(16, R.string.play_video_landscape_mode, settingsInfo.getPlayVideoLandscape()));
            values.add(new Data(17, R.string.force_enable_zoom_pages, settingsInfo.getForceZoom()));
            values.add(new Data(34, R.string.wideViewPort, settingsInfo.getWideViewPort()));
            values.add(new Data(35, R.string.overViewMode, settingsInfo.getOverViewMode()));

            values.add(new Data(18, R.string.force_enable_text_selection_copy_paste_pages, settingsInfo.getForceTextSelection()));
            values.add(new Data(19, R.string.force_enable_context_menu, settingsInfo.getForceContextMenu()));
            values.add(new Data(20, R.string.capture_audio_video, settingsInfo.getCaptureAudioVideo()));
            values.add(new Data(29, R.string.disable_automatic_subtitle_capture_browser, settingsInfo.getDisableAutoSubtitleCapture()));
            values.add(new Data(21, R.string.disable_pull_refresh_browser_desc, settingsInfo.getDisablePullRefresh()));
            values.add(new Data(22, R.string.skip_editor_row_clicked_captured_list, settingsInfo.getSkipEditorRowClicked()));
            // The download action's label is passed as the format argument, in both resource
            // variants of the title.
            values.add(new Data(23, getString(R.string.skip_editor_download_clicked_captured_list, getString(R.string.action_download)), getApplicationContext().getString(R.string.skip_editor_download_clicked_captured_list, getApplicationContext().getString(R.string.action_download)), settingsInfo.getSkipEditorDownloadClicked()));

            values.add(new Data(47, getString(R.string.skip_download_editor_download_image_option), getApplicationContext().getString(R.string.skip_download_editor_download_image_option), settingsInfo.getSkipDownloadEditorImage()));
            values.add(new Data(48, getString(R.string.use_filename_returned_from_server_for_image_download), getApplicationContext().getString(R.string.use_filename_returned_from_server_for_image_download), settingsInfo.getUseServerFilename()));
            values.add(new Data(40, getString(R.string.skip_editor_download_on_download_by_website), getApplicationContext().getString(R.string.skip_editor_download_on_download_by_website), settingsInfo.getSkipEditorOnDownloadByWebsite()));

            values.add(new Data(24, R.string.capture_page_title_title, settingsInfo.getCapturePageTitle()));
            values.add(new Data(37, R.string.show_webpage_title_capture_file_list, settingsInfo.getShowWebpageTitleCaptureFileList()));
            values.add(new Data(25, R.string.show_floating_download_button_bottom_right, settingsInfo.getShowFloatingDownloadButton()));
            values.add(new Data(26, R.string.show_floating_button_to_switch_to_download_list, settingsInfo.getShowFloatingSwitchButton()));

            // Custom code 2 stores the extension and content type. The summary comes from the
            // settings object, with localized field labels.
            values.add(new Data(27, R.string.capture_additional_file_type_sniffer, new int[]{-1, 1, 0, CUSTOM_ADDITIONAL_RESOURCE_SNIFFER_VALUE},
                    new CharSequence[]{getString(R.string.use_browser_setting),getString(R.string.action_yes),getString(R.string.action_no),getString(R.string.agent_custom)},settingsInfo.getCaptureAdditionalSniffer(),
                    new IndexedRecord<>(CUSTOM_ADDITIONAL_RESOURCE_SNIFFER_VALUE,new Triple<>(settingsInfo.getSnifferExtension(),settingsInfo.getSnifferContentType(),settingsInfo.getSnifferSummary(getString(R.string.file_extension),getString(R.string.content_type_mime_type),getString(R.string.ignore),getString(R.string.capture))))));
            // These shared arrays are reused by rows 30, 31, 33 and 32. Data never writes into
            // them, so the sharing does not leak edits between rows.
            final int[] optionIndexes2={-1, 1, 0};
            final CharSequence[] optionLabels2={getString(R.string.agent_default),getString(R.string.action_yes),getString(R.string.action_no)};
            values.add(new Data(30, R.string.disable_download_link_extraction_webpage_html, optionIndexes2,
                    optionLabels2, settingsInfo.getDisableDownloadLinkExtraction(), null));

            // Two-option row with no inherit code. Codes 1 and 0 sit at positions 0 and 1.
            final int[] optionIndexes3={1, 0};
            final CharSequence[] optionLabels3={getString(R.string.action_yes),getString(R.string.action_no)};
            values.add(new Data(49, R.string.enable_download_button_social_media_posts, optionIndexes3,
                    optionLabels3, settingsInfo.getEnableSocialMediaDownload(), null));

            values.add(new Data(31, R.string.enable_cosmetic_filters, optionIndexes2,
                    optionLabels2, settingsInfo.getEnableCosmeticFilters(), null));
            values.add(new Data(33, R.string.enable_generic_cosmetic_filters, optionIndexes2,
                    optionLabels2, settingsInfo.getEnableGenericCosmeticFilters(), null));
            values.add(new Data(32, R.string.enable_cache_iframe_urls, optionIndexes2,
                    optionLabels2, settingsInfo.getEnableCacheIframeUrls(), null));
            // The same list object is kept and refilled, so each init replaces the full set that
            // search filters from.
            if (originalValues == null) {
                originalValues = new ArrayList<>();
            }else {
                originalValues.clear();
            }
            originalValues.addAll(values);
            // The full list is showing, so the empty-result message is hidden.
            MyAppCompatActivity.setVisibility(noRecord,View.GONE);
        }


        @NonNull
        @Override
        public SettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Rows are inflated from one layout; the adapter uses a single view type.
            return new ViewHolder(layoutInflater.inflate(R.layout.row_site_settings, parent, false));
        }

        /**
         * Fills the title and the summary of the current choice, and runs or stops the highlight
         * effect.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Data item = values.get(position);
            // Requested settings are highlighted once; leftover highlight animations on reused rows are stopped
            if (highlightSettingsIds.remove(item.id)) {
                DownloadHelper.applyHighlight(getTheme(), holder.itemView);
            }else if(highlightSettingsIdsCopy.size()>0 && !highlightSettingsIdsCopy.contains(item.id) && (holder.itemView.getTag() instanceof ObjectAnimator)){
                try {
                    ObjectAnimator animator = (ObjectAnimator)holder.itemView.getTag();
                    holder.itemView.setTag(null);
                    animator.end();
                }catch (Throwable ignored){
                }
            }
            holder.title.setText(item.title);
            holder.summary.setText(item.getSelectedText());
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        /**
         * Returns whether the settings object has any customisation. The reset button asks for
         * confirmation only in that case.
         */
        public boolean isValid() {
            return settingsInfo.isCustomized();
        }

        /**
         * Rebuilds the displayed list from originalValues. A null or empty query restores every
         * row. Any other query keeps rows whose title or titleEnglish contains it, ignoring case.
         * Example: "Zoom" becomes "zoom" and keeps the zoom row.
         */
        public void search(String query) {
            int count = values.size();
            values.clear();
            if (count > 0) {
                notifyItemRangeRemoved(0, count);
            }

            // The full set is restored here, which also covers the empty string passed when the
            // search field opens or closes.
            if (TextUtils.isEmpty(query)) {
                values.addAll(originalValues);
            } else {
                String lowercaseQuery = query.toLowerCase();
                List<Data> filteredList = new ArrayList<>(originalValues.size());
                for (Data item : originalValues) {
                    if ((item.title != null && item.title.toString().toLowerCase().contains(lowercaseQuery)) ||
                            (item.titleEnglish != null && item.titleEnglish.toString().toLowerCase().contains(lowercaseQuery))) {
                        filteredList.add(item);
                    }
                }
                values.addAll(filteredList);
                // Only empties the temporary list; its rows were already copied into values.
                filteredList.clear();
            }

            // Reports the insertion only when there is at least one row to insert.
            if (values.size() > 0) {
                notifyItemRangeInserted(0, values.size());
            }
            // The empty-result message shows only when no row matched.
            MyAppCompatActivity.setVisibility(noRecord,values.size()!=0?View.GONE:View.VISIBLE);
        }
    }
}
