/*
 * Shows the network requests and cosmetic rules that the ad blocker recorded for one page, and
 * lets the user filter them, inspect them and act on each one. The records come from a DataHolder
 * entry whose key arrives in the launching intent. onCreate reads the intent and builds
 * PageResourceListAdapter, which keeps an unfiltered copy and a filtered list, then wires the
 * refresh and settings buttons. The options menu and search view store the current status, type,
 * audio and text filters in activity fields and pass them to adapter.search, which rebuilds the
 * visible list; replace reuses the same fields after a refresh broadcast. Row taps open detail
 * dialogs or popup menus that copy, share, preview or open entries, or change blocking rules
 * through AdblockerHelper, AdBlock and a filter database.
 */
package acr.browser.lightning.activity;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.bus.BrowserEvents;
import acr.browser.lightning.dialog.AdblockerHelper;
import acr.browser.lightning.utils.AdBlock;
import acr.browser.lightning.utils.DataHolder;
import acr.browser.lightning.view.ESearchView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AdBlockResponse;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.EventBus;
import app.download.FilterDatabase;
import app.download.FilterQueue;
import app.download.FilterType;
import app.download.MaterialDialog;
import app.download.NetworkFilter;
import app.download.RequestType;
import app.download.Snackbar2;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;
import com.rengwuxian.materialedittext.ERecyclerView;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.MyTextView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class PageResourceListActivity extends MyAppCompatActivity {

    /**
     * View type returned by getItemViewType for entries whose filter type is COSMETIC; every other
     * entry gets view type 0, and onCreateViewHolder picks the row layout from this value.
     */
    private static final int VIEW_TYPE_COSMETIC = 1;
    /**
     * Cap on characters shown for URLs and cosmetic rules. A 600-character resource URL is cut to
     * its first 512 characters and rows then append "..."; the page URL in the header is cut
     * without the suffix.
     */
    private static final int MAX_TEXT_LENGTH_TO_SHOW = 512;

    /**
     * Status choices for the status filter menu; search tests each one against the flags of an
     * AdBlockResponse rather than storing it on the entry.
     */
    public enum StatusType {BLOCKED, REDIRECTED, ALLOWED, WHITELISTED, COSMETIC, FIRST_PARTY, THIRD_PARTY}

    ;

    /**
     * The list view, the adapter and the two notes are assigned in onCreate; the adapter
     * constructor reads noRecord and adblockerNote, so both must be found before the adapter is
     * built.
     */
    private ERecyclerView list;
    private PageResourceListAdapter adapter;
    private MyTextView noRecord;
    private MyTextView adblockerNote;

    /**
     * Current filter state, shared by the options menu, the search view listeners and
     * adapter.replace so that every rebuild applies all four filters together. A null status or
     * type means that filter is off, and an empty or null search string means no text filter.
     */
    private StatusType lastStatusType;
    private RequestType lastFilter;
    /**
     * Only meaningful when lastFilter is RequestType.media: true keeps audio entries, false keeps
     * video entries.
     */
    private boolean lastAudio = false;
    private String lastSearchString;

    @Inject
    AdBlock mAdBlock;

    @Inject
    EventBus mEventBus;

    /**
     * Values read from the launching intent. tabId stays -1 when no tab id was passed, which hides
     * the refresh button; domain stays null when the URL is missing or cannot be parsed, which
     * closes the screen.
     */
    private int tabId;
    private boolean incognito;
    private String dataUUID;
    private String domain;
    private String userAgent;
    private boolean useProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection happens right after super.onCreate so that mAdBlock and mEventBus are set
        // before any listener built below can run.
        super.onCreate(savedInstanceState);
        BrowserApp.getAppComponent().inject(this);
        FilterQueue<AdBlockResponse> originalValues = null;
        String url = null;
        // All extras are read inside one try block, so any failure leaves the later fields at
        // their defaults; a missing domain is then caught by the empty check below.
        if (getIntent() != null) {
            url = getIntent().getStringExtra("extra_url");
            try {
                domain = DbUtils2.extractDomain(url);
                dataUUID = getIntent().getStringExtra("extra_data_holder_uuid");
                tabId = getIntent().getIntExtra("extra_tab_id", -1);
                incognito = getIntent().getBooleanExtra("extra_incognito", false);
                userAgent = getIntent().getStringExtra("extra_useragent");
                // The proxy extra falls back to the stored proxy preference when the intent does
                // not carry it.
                useProxy = getIntent().getBooleanExtra("use_proxy", DbUtils2.getProxyPreference(getApplicationContext(), false).isEnabled());
                // The DataHolder entry keyed by dataUUID holds the recorded responses; a null
                // result gives an empty list rather than an error.
                originalValues = (FilterQueue<AdBlockResponse>) DataHolder.getInstance().retrieve(dataUUID);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
        // An empty or null domain means there is nothing to show, so the screen reports an invalid
        // page and closes before inflating the layout; returning here keeps the code below from
        // using views that were never created.
        if (TextUtils.isEmpty(domain)) {
            DbUtils2.showErrorMessage(this, getString(R.string.invalid_page));
            finish();
            return;
        }
        setContentView(R.layout.activity_page_resource_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        list = (ERecyclerView) findViewById(R.id.list);
        TextView urlTextView = (TextView) findViewById(R.id.url);
        // The header shows at most MAX_TEXT_LENGTH_TO_SHOW characters of the page URL.
        urlTextView.setText(url.length() > MAX_TEXT_LENGTH_TO_SHOW ? url.substring(0, MAX_TEXT_LENGTH_TO_SHOW) : url);
        // Tapping the URL opens a dialog showing the displayed text, and Copy copies that same
        // text, so a URL longer than 512 characters is copied in its shortened form.
        urlTextView.setOnClickListener(v -> new MaterialDialog.MaterialDialogBuilder(this)
                .title(R.string.page_url)
                .negativeText(R.string.close)
                .positiveText(R.string.copy)
                .content(urlTextView.getText())
                .onPositive((dialog, which) -> {
                    if (DbUtils2.copyToClipboard(this, urlTextView.getText())) {
                        DbUtils2.showToast(this, getString(R.string.message_link_copied));
                    } else {
                        DbUtils2.showErrorMessage(this, getString(R.string.unable_to_copy_text));
                    }
                })
                .show());
        noRecord = (MyTextView) findViewById(R.id.noRecord);
        adblockerNote = (MyTextView) findViewById(R.id.adblockerNote);

        noRecord.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        adblockerNote.setTextColor(DbUtils2.getTextColor(getApplicationContext()));

        toolbar.setTitle(getString(R.string.page_resources));
        // A failure while installing the toolbar as the action bar is ignored; the toolbar title
        // and navigation set below are applied either way.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(v -> {
            try {
                finish();
            } catch (Exception e) {
            }
        });
        // noRecord and adblockerNote were found above because this constructor writes to both.
        adapter = new PageResourceListAdapter(originalValues);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Item animations are turned off, so the remove and insert notifications that search sends
        // redraw the list at once.
        list.setItemAnimator(null);
        list.setAdapter(adapter);
        // The refresh button is only offered when a data key and a real tab id were passed;
        // otherwise it is hidden, since there is no entry to reload.
        if (!TextUtils.isEmpty(dataUUID) && adapter != null && tabId != -1) {
            // An ordered broadcast with an action chosen by the incognito flag asks a receiver to
            // refill the DataHolder entry for this tab. The inline receiver runs last, after the
            // other receivers, and reads the result they set.
            findViewById(R.id.fab).setOnClickListener(v -> sendOrderedBroadcast(new Intent(incognito ? "idm.internet.download.manager.plus:action_refresh_page_resources_incognito" : "idm.internet.download.manager.plus:action_refresh_page_resources")
                            .putExtra("extra_data_holder_uuid", dataUUID)
                            .putExtra("extra_tab_id", tabId),
                    null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            try {
                                // The broadcast is sent with initial result code 0. Unless a
                                // receiver sets RESULT_OK (-1), the list is left as it is.
                                if (getResultCode() == Activity.RESULT_OK) {
                                    // On success the adapter reloads from the same DataHolder key
                                    // and re-applies the current filters through replace.
                                    adapter.replace((FilterQueue<AdBlockResponse>) DataHolder.getInstance().retrieve(dataUUID));
                                    DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    }, null, 0, null, null));
        } else {
            findViewById(R.id.fab).setVisibility(View.GONE);
        }
        // The settings button opens the site settings screen for this page's domain, passing a
        // fixed array of keys under ext_highlight_keys.
        findViewById(R.id.fab_settings).setOnClickListener(v -> {
            Intent intent = new Intent(getApplicationContext(), WebSiteSettingsActivity.class);
            intent.putExtra("extra_domain", domain);
            intent.putExtra("ext_highlight_keys", new int[]{31, 33, 32});
            startActivity(intent);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is cleared first so that inflating again on a rebuilt menu does not add
        // duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_page_resources_list, menu);
        Integer iconColor = DbUtils2.getPreferences(getApplicationContext()).getCustomIconColor();
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // A custom icon color, when set, tints the search and both filter items; with no custom
        // color the menu keeps its default tint.
        if (iconColor != null) {
            DownloadHelper.tintMenuItem(searchItem, iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_status_filter), iconColor, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_type_filter), iconColor, true);
        }
        final ESearchView searchView = (ESearchView) searchItem.getActionView();
        EditText searchViewEditText = (EditText) searchView.findViewById(com.google.android.material.R.id.search_src_text);
        Integer textColor = DbUtils2.getPreferences(getApplicationContext()).getCustomEditTextColor();
        if (textColor != null) {
            DbUtils2.setEditTextColor(searchViewEditText, textColor);
        }
        if (iconColor != null) {
            try {
                final ImageView closeBtn = (ImageView) searchView.findViewById(com.google.android.material.R.id.search_close_btn);
                if (closeBtn != null) {
                    closeBtn.setColorFilter(iconColor);
                }
                if (searchViewEditText != null) {
                    searchViewEditText.setTextColor(iconColor);
                    // Masking with 0x80ffffff keeps the RGB bits and caps alpha at 0x80, giving a
                    // half-transparent hint; for example 0xFF202020 becomes 0x80202020.
                    searchViewEditText.setHintTextColor(iconColor & 0x80ffffff);
                }
            } catch (Throwable e) {
            }
        }

        if (searchViewEditText != null) {
            searchViewEditText.setHint(R.string.hint_search);
            // With no custom icon color, the hint is derived the same way from the edit text's
            // current color, so it always reads as a faded version of the text.
            if (iconColor == null) {
                searchViewEditText.setHintTextColor(searchViewEditText.getCurrentTextColor() & 0x80ffffff);
            }
        } else {
            // When the inner edit text cannot be found, the hint is set through the SearchView API
            // instead.
            searchView.setQueryHint(getString(R.string.search_hint));
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes caused by a programmatic collapse are ignored, so closing the
                // search view from code does not re-filter the list.
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                // The list is rebuilt only when the text actually differs from the last term, so
                // repeated callbacks with the same text do nothing.
                if (!DbUtils2.isSameString(newText, lastSearchString)) {
                    lastSearchString = newText;
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!DbUtils2.isSameString(query, lastSearchString)) {
                    lastSearchString = query;
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (searchView.isProgrammaticCollapse()) {
                    return true;
                }
                if (!TextUtils.isEmpty(lastSearchString)) {
                    lastSearchString = "";
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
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
                    adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (adapter != null) {
                adapter.destroy();
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.action_status_filter_group) {
            item.setChecked(true);
            // The status is reset before the switch, so an item in the group that matches no case
            // turns the status filter off.
            lastStatusType = null;
            switch (item.getItemId()) {
                case R.id.type_allowed:
                    lastStatusType = StatusType.ALLOWED;
                    break;
                case R.id.type_blocked:
                    lastStatusType = StatusType.BLOCKED;
                    break;
                case R.id.type_cosmetic:
                    lastStatusType = StatusType.COSMETIC;
                    break;
                case R.id.type_first_party:
                    lastStatusType = StatusType.FIRST_PARTY;
                    break;
                case R.id.type_redirected:
                    lastStatusType = StatusType.REDIRECTED;
                    break;
                case R.id.type_third_party:
                    lastStatusType = StatusType.THIRD_PARTY;
                    break;
                case R.id.type_whitelisted:
                    lastStatusType = StatusType.WHITELISTED;
                    break;
            }
            if (adapter == null) {
                return true;
            }
        } else if (item.getGroupId() == R.id.action_type_filter_group) {
            item.setChecked(true);
            // Type and audio are reset together, so switching away from audio always clears the
            // audio flag.
            lastFilter = null;
            lastAudio = false;
            switch (item.getItemId()) {
                case R.id.type_ajax:
                    lastFilter = RequestType.xhr;
                    break;
                case R.id.type_audio:
                    // Audio has no break and falls through to video, so both select
                    // RequestType.media; only audio leaves lastAudio true, and search then tells
                    // the two apart by isAudio.
                    lastAudio = true;
                case R.id.type_video:
                    lastFilter = RequestType.media;
                    break;
                case R.id.type_css:
                    lastFilter = RequestType.stylesheet;
                    break;
                case R.id.type_download:
                    lastFilter = RequestType.download;
                    break;
                case R.id.type_font:
                    lastFilter = RequestType.font;
                    break;
                case R.id.type_iframe:
                    lastFilter = RequestType.sub_frame;
                    break;
                case R.id.type_image:
                    lastFilter = RequestType.image;
                    break;
                case R.id.type_js:
                    lastFilter = RequestType.script;
                    break;
                case R.id.type_load_url:
                    lastFilter = RequestType.loadUrl;
                    break;
                case R.id.type_new_tab:
                    lastFilter = RequestType.newTab;
                    break;
                case R.id.type_popup:
                    lastFilter = RequestType.popup;
                    break;
                case R.id.type_unknown:
                    lastFilter = RequestType.other;
                    break;
                case R.id.type_webpage:
                    lastFilter = RequestType.document;
                    break;
                case R.id.type_websocket:
                    lastFilter = RequestType.websocket;
                    break;
            }
            if (adapter == null) {
                return true;
            }
        } else {
            return true;
        }
        // Reached only after a change in one of the two groups; the rebuild combines the new value
        // with the other stored filters and the current search term.
        adapter.search(lastStatusType, lastFilter, lastAudio, lastSearchString);
        return true;
    }

    /**
     * Holds two lists: originalValues keeps every recorded entry and values holds the entries that
     * pass the current filters. Positions from the RecyclerView index values, so row clicks always
     * look up the filtered list.
     */
    public class PageResourceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final List<AdBlockResponse> values;
        private final List<AdBlockResponse> originalValues;

        public PageResourceListAdapter(FilterQueue<AdBlockResponse> originalValues) {
            // The queue is copied into values and then into a separate originalValues list; both
            // hold the same entries, so later filtering can clear values without losing the full
            // set.
            if (originalValues != null) {
                List<AdBlockResponse> values2 = new ArrayList<>(originalValues.size());
                values = values2;
                originalValues.forEach(values2::add);
                this.originalValues = new ArrayList<>(values2);
            } else {
                values = new ArrayList<>(0);
                this.originalValues = new ArrayList<>(0);
            }
            // Chooses whether to show the ad blocker note. Site adblock mode 0 shows the
            // site-specific disabled message. Mode 1 never shows a note. Any other mode, or no
            // site settings at all, shows the general disabled message only when the global
            // adblock preference is off.
            WebsiteSettingsInfo websiteSettingsInfo = DbUtils2.getWebsiteSettings(domain);
            if (websiteSettingsInfo != null) {
                if (websiteSettingsInfo.getAdblockMode() == 0) {
                    adblockerNote.setText(getString(R.string.adblocker_disabled_on_x, domain));
                    adblockerNote.setVisibility(View.VISIBLE);
                } else if (websiteSettingsInfo.getAdblockMode() != 1 && !DbUtils2.getPreferences(getApplicationContext()).isAdblockEnabled()) {
                    adblockerNote.setText(R.string.adblocker_disabled);
                    adblockerNote.setVisibility(View.VISIBLE);
                }
            } else if (!DbUtils2.getPreferences(getApplicationContext()).isAdblockEnabled()) {
                adblockerNote.setText(R.string.adblocker_disabled);
                adblockerNote.setVisibility(View.VISIBLE);
            }
            // The empty-state text is visible exactly when no entries were copied.
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Empties both lists without notifying the view; it is only called from onDestroy.
         */
        public void destroy() {
            values.clear();
            originalValues.clear();
        }

        @Override
        public int getItemCount() {
            return values.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Cosmetic entries get their own row layout, and every other filter type uses the
            // network row.
            AdBlockResponse data = values.get(position);
            return data.getFilterType() == FilterType.COSMETIC ? VIEW_TYPE_COSMETIC : 0;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            AdBlockResponse data = values.get(position);
            if (holder instanceof ViewHolder) {
                ViewHolder mainHolder = (ViewHolder) holder;
                // Network rows show time, request type name and a colored status. A blocked entry
                // is labelled redirected or blocked depending on isRedirected, and an allowed
                // entry gets a "(W)" suffix when it is whitelisted.
                mainHolder.time.setText(DownloadHelper.formatDate(PageResourceListActivity.this, DbUtils2.toDate(data.getRequest().getTimestamp())));
                mainHolder.type.setText(data.getRequest().getTypeName());
                if (data.isBlocked()) {
                    if (data.isRedirected()) {
                        mainHolder.status.setText(R.string.redirected);
                        mainHolder.status.setBackgroundResource(R.color.redirected);
                    } else {
                        mainHolder.status.setText(R.string.blocked);
                        mainHolder.status.setBackgroundResource(R.color.blocked);
                    }
                } else {
                    if (data.isWhitelisted()) {
                        mainHolder.status.setText(TextUtils.concat(getString(R.string.allowed), " (W)"));
                    } else {
                        mainHolder.status.setText(R.string.allowed);
                    }
                    mainHolder.status.setBackgroundResource(R.color.allowed);
                }
                // Long URLs are cut to 512 characters with "..." appended; a null URL shows "N/A".
                if (data.getRequest().getUrl() != null && data.getRequest().getUrl().length() > MAX_TEXT_LENGTH_TO_SHOW) {
                    mainHolder.url.setText(data.getRequest().getUrl().substring(0, MAX_TEXT_LENGTH_TO_SHOW));
                    mainHolder.url.append("...");
                } else {
                    mainHolder.url.setText(DbUtils2.firstNonNull(data.getRequest().getUrl(), "N/A"));
                }
            } else if (holder instanceof CosmeticViewHolder) {
                CosmeticViewHolder mainHolder = (CosmeticViewHolder) holder;
                mainHolder.time.setText(DownloadHelper.formatDate(PageResourceListActivity.this, DbUtils2.toDate(data.getRequest().getTimestamp())));
                // Cosmetic rows show the rule text, shortened the same way as network URLs, or
                // "N/A" when the rule is null.
                if (data.getCosmeticRule() != null && data.getCosmeticRule().length() > MAX_TEXT_LENGTH_TO_SHOW) {
                    mainHolder.script.setText(data.getCosmeticRule().substring(0, MAX_TEXT_LENGTH_TO_SHOW));
                    mainHolder.script.append("...");
                } else {
                    mainHolder.script.setText(DbUtils2.firstNonNull(data.getCosmeticRule(), "N/A"));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            if (viewType == VIEW_TYPE_COSMETIC) {
                return new CosmeticViewHolder(getLayoutInflater().inflate(R.layout.row_page_resource_cosmetic_list, parent, false));
            }
            return new ViewHolder(getLayoutInflater().inflate(R.layout.row_page_resource_network_list, parent, false));
        }

        public void replace(FilterQueue<AdBlockResponse> originalValues) {
            // Both lists are cleared and the removal is reported before anything is added, so the
            // view never points at rows that no longer exist.
            int oldSize = values.size();
            values.clear();
            this.originalValues.clear();
            if (oldSize > 0) {
                notifyItemRangeRemoved(0, oldSize);
            }
            // The new entries go into originalValues only; search then fills values from them
            // using the stored filters. Because values was just cleared, search reports no further
            // removal. A null or empty queue leaves the list empty.
            if (originalValues != null && originalValues.size() > 0) {
                originalValues.forEach(this.originalValues::add);
                search(lastStatusType, lastFilter, lastAudio, lastSearchString);
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Rebuilds values from originalValues in three stages: status, then request type, then
         * text. An entry is kept only if it passes every active stage. With no term, no type and
         * no status, everything is copied back without looping.
         */
        public void search(StatusType statusType, RequestType type, boolean AUDIO, String term) {
            int oldSize = values.size();
            values.clear();
            if (oldSize > 0) {
                notifyItemRangeRemoved(0, oldSize);
            }
            boolean clear = TextUtils.isEmpty(term);
            if (clear && type == null && statusType == null) {
                values.addAll(originalValues);
            } else {
                if (!clear) {
                    term = term.toLowerCase();
                }
                List<AdBlockResponse> newValues = new ArrayList<>(originalValues.size());
                STOP:
                for (AdBlockResponse wp : originalValues) {
                    if (statusType != null) {
                        // COSMETIC keeps only cosmetic entries, while any other status drops
                        // cosmetic entries. BLOCKED excludes redirected entries, so the two never
                        // overlap. ALLOWED keeps every entry that is not blocked, whitelisted ones
                        // included.
                        if (statusType == StatusType.COSMETIC && wp.getFilterType() != FilterType.COSMETIC) {
                            continue STOP;
                        } else if (statusType != StatusType.COSMETIC && wp.getFilterType() == FilterType.COSMETIC) {
                            continue STOP;
                        } else if (statusType == StatusType.REDIRECTED && !wp.isRedirected()) {
                            continue STOP;
                        } else if (statusType == StatusType.BLOCKED && (!wp.isBlocked() || wp.isRedirected())) {
                            continue STOP;
                        } else if (statusType == StatusType.WHITELISTED && !wp.isWhitelisted()) {
                            continue STOP;
                        } else if (statusType == StatusType.FIRST_PARTY && !wp.getRequest().isFirstParty()) {
                            continue STOP;
                        } else if (statusType == StatusType.THIRD_PARTY && !wp.getRequest().isThirdParty()) {
                            continue STOP;
                        } else if (statusType == StatusType.ALLOWED && wp.isBlocked()) {
                            continue STOP;
                        }
                    }
                    if (type != null) {
                        // The type must match exactly. For media, the audio flag must also equal
                        // AUDIO: the audio menu item keeps only audio media and the video item
                        // keeps only non-audio media.
                        if (wp.getRequest().getType() != type) {
                            continue STOP;
                        } else if (type == RequestType.media && wp.getRequest().isAudio() != AUDIO) {
                            continue STOP;
                        }
                    }
                    if (!clear) {
                        // Cosmetic entries are searched by their rule text and all others by
                        // request URL; an entry whose field is null never matches a non-empty
                        // term.
                        if (wp.getFilterType() == FilterType.COSMETIC) {
                            if (wp.getCosmeticRule() == null || !wp.getCosmeticRule().toLowerCase().contains(term)) {
                                continue STOP;
                            }
                        } else {
                            if (wp.getRequest().getUrl() == null || !wp.getRequest().getUrl().toLowerCase().contains(term)) {
                                continue STOP;
                            }
                        }
                    }
                    newValues.add(wp);
                }
                values.addAll(newValues);
                newValues.clear();
            }
            // All surviving entries are reported as one insert at the top, matching the single
            // removal reported above.
            if (values.size() > 0) {
                notifyItemRangeInserted(0, values.size());
            }
            setVisibility(noRecord, values.size() == 0 ? View.VISIBLE : View.GONE);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView time;
            public TextView type;
            public TextView status;
            public TextView url;
            public View action;

            /**
             * Both click handlers read the entry from values at the holder's current adapter
             * position and stop when the position is NO_POSITION, which happens while the row is
             * being removed or rebound. The row tap opens details anchored on the action view; the
             * action button opens the menu directly.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                time = (TextView) itemView.findViewById(butterknife.R.id.time);
                status = (TextView) itemView.findViewById(R.id.status);
                type = (TextView) itemView.findViewById(R.id.type);
                url = (TextView) itemView.findViewById(R.id.url);
                action = itemView.findViewById(R.id.action);
                action.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    PageResourceListActivity.this.showMenu(v, position, values.get(position));
                });
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    PageResourceListActivity.this.showInfo(action, position, values.get(position));
                });
            }
        }

        public class CosmeticViewHolder extends RecyclerView.ViewHolder {

            public TextView time;
            public TextView script;
            public View action;

            /**
             * Same click scheme as the network row, but leading to the cosmetic menu and the
             * cosmetic preview dialog.
             */
            public CosmeticViewHolder(View itemView) {
                super(itemView);
                time = (TextView) itemView.findViewById(butterknife.R.id.time);
                script = (TextView) itemView.findViewById(R.id.script);
                action = itemView.findViewById(R.id.action);
                action.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    PageResourceListActivity.this.showCosmeticMenu(v, position, values.get(position));
                });
                itemView.setOnClickListener(v -> {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    PageResourceListActivity.this.showCosmeticInfo(action, position, values.get(position));
                });
            }
        }
    }

    /**
     * Adds the request's domain to the filter database and to the manual hosts engine of the ad
     * blocker, skipping both when the domain is already stored. A database that cannot be opened
     * raises an exception, so the success toast is not the outcome in that case.
     */
    private void blockResourceDomain(final AdBlockResponse value) {
        (new BackgroundTask3<Void>(PageResourceListActivity.this) {
            @Override
            public Void doInBackground() throws Exception {
                FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(getApplicationContext());
                if (filterDatabase == null) {
                    throw new Exception("Unable to open database");
                }
                if (!filterDatabase.contains(value.getRequest().getDomain())) {
                    filterDatabase.insert(value.getRequest().getDomain());
                    mAdBlock.addDomainToManualEngineHosts(value.getRequest().getDomain());
                }
                return null;
            }

            @Override
            public void onSuccess2(Void response) {
                DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action));
            }
        }).execute();
    }

    /**
     * Blocks the exact request URL. The URL is parsed into a NetworkFilter before anything is
     * stored, so an unparseable URL raises "Invalid filter rule" and leaves the database
     * unchanged. A URL already in the database is skipped.
     */
    private void blockResourceUrl(final AdBlockResponse value) {
        (new BackgroundTask3<Void>(PageResourceListActivity.this) {
            @Override
            public Void doInBackground() throws Exception {
                FilterDatabase filterDatabase = DownloadHelper.getFilterDatabase(getApplicationContext());
                if (filterDatabase == null) {
                    throw new Exception("Unable to open database");
                }
                NetworkFilter networkFilter;
                if (!filterDatabase.contains(value.getRequest().getUrl())) {
                    networkFilter = NetworkFilter.parse(value.getRequest().getUrl());
                    if (networkFilter == null) {
                        throw new Exception("Invalid filter rule");
                    }
                    filterDatabase.insert(value.getRequest().getUrl());
                    // The rule built from the URL goes into the temporary engine, alongside the
                    // database insert above.
                    mAdBlock.addFilterToTempEngine(networkFilter.toFilterRule(value.getRequest().getUrl()));
                }
                return null;
            }

            @Override
            public void onSuccess2(Void response) {
                DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action));
            }
        }).execute();
    }

    /**
     * Shows a cosmetic rule in a WebView inside a dialog, with a Copy button. The rule text is
     * HTML-encoded before it is placed in the page body, so it is displayed as text rather than
     * parsed as markup. A null rule leaves the body empty.
     */
    private void showCosmeticInfo(final View anchorView, final int position, final AdBlockResponse value) {
        View dialogView = getLayoutInflater().inflate(R.layout.link_preview, null);
        final WebView preview = (WebView) dialogView.findViewById(R.id.preview);
        final MaterialProgressBar progressBar = (MaterialProgressBar) dialogView.findViewById(R.id.progressWheel);
        try {
            // JavaScript is enabled unless the stored preference blocks it for the current proxy
            // setting; the user agent from the intent is applied only when one was passed. Errors
            // while applying settings are ignored.
            WebSettings s = preview.getSettings();
            s.setJavaScriptEnabled(!DbUtils2.getPreferences(getApplicationContext()).isJavaScriptBlocked(useProxy));
            s.setDomStorageEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setDatabaseEnabled(true);
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
            s.setAllowContentAccess(true);
            s.setAllowFileAccess(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            s.setSupportMultipleWindows(false);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            if (!TextUtils.isEmpty(userAgent)) {
                s.setUserAgentString(userAgent);
            }
        } catch (Throwable e) {
        }
        // The progress bar is hidden by whichever callback comes first, page finished or progress
        // reaching 100, so it does not stay visible if one of them never fires.
        progressBar.setVisibility(View.VISIBLE);
        preview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progressBar.setVisibility(View.GONE);
                } catch (Exception e) {
                }
            }
        });
        preview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    try {
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                    }
                }
            }
        });
        // Downloads started from the preview are ignored.
        preview.setDownloadListener(
                (url, userAgent, contentDisposition, mimetype, contentLength) -> {
                });

        // The page uses an empty base URL and picks its background and text colors from the
        // current theme.
        preview.loadDataWithBaseURL("", TextUtils.concat("<!DOCTYPE html><html><meta name=\"viewport\" content=\"width=device-width, height=device-height, initial-scale=1.0, maximum-scale=1.0, user-scalable=yes\" ><head></head><body style='", isDarkTheme() ? "background-color:#424242; color:white;" : "background-color:#ffffff; color:black;", "'><div style='word-wrap: break-word; font-size:16px; margin-left:10px; margin-right:10px;'>", value.getCosmeticRule() != null ? TextUtils.htmlEncode(value.getCosmeticRule()) : null, "</div></body></html>").toString(), "text/html", "utf-8", "");

        (new MaterialDialog.MaterialDialogBuilder(this))
                .title(R.string.cosmetic_filter)
                .customView(dialogView, false)
                .negativeText(R.string.close)
                .positiveText(R.string.copy)
                .onPositive((dialog, which) -> {
                    if (DbUtils2.copyToClipboard(this, value.getCosmeticRule())) {
                        DbUtils2.showToast(this, getString(R.string.message_text_copied));
                    } else {
                        DbUtils2.showErrorMessage(this, getString(R.string.unable_to_copy_text));
                    }
                })
                .show();
    }

    /**
     * Picks the popup menu resource for cosmetic rows. With no custom text color the dark or light
     * variant follows the theme; with a custom color the dark variant is always used.
     */
    private void showCosmeticMenu(View anchorView, int position, AdBlockResponse value) {
        PopupMenu popup = new PopupMenu(PageResourceListActivity.this, anchorView);
        DownloadHelper.tintMenu(popup.getMenu());
        Integer textColor = DbUtils2.getPreferences(getApplicationContext()).getCustomTextColor();
        MenuInflater inflater;
        if (textColor == null) {
            inflater = getMenuInflater();
            if (isDarkTheme()) {
                inflater.inflate(R.menu.menu_page_resources_cosmetic_row_dark, popup.getMenu());
            } else {
                inflater.inflate(R.menu.menu_page_resources_cosmetic_row_light, popup.getMenu());
            }
        } else {
            inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_page_resources_cosmetic_row_dark, popup.getMenu());
        }

        // Copy and share act on the full rule text, not the shortened row text. Details opens the
        // same preview a row tap does. Any error is shown as a message instead of propagating.
        popup.setOnMenuItemClickListener(item -> {
            try {
                if (item.getItemId() == R.id.action_copy) {
                    if (DbUtils2.copyToClipboard(PageResourceListActivity.this, value.getCosmeticRule())) {
                        DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.message_text_copied));
                    } else {
                        DbUtils2.showErrorMessage(PageResourceListActivity.this, getString(R.string.unable_to_copy_text));
                    }
                } else if (item.getItemId() == R.id.action_share) {
                    DbUtils2.shareText(PageResourceListActivity.this, value.getCosmeticRule(), null);
                } else if (item.getItemId() == R.id.action_details) {
                    showCosmeticInfo(anchorView, position, value);
                }
            } catch (Throwable e) {
                DbUtils2.showErrorMessage(PageResourceListActivity.this, e.getMessage());
            }
            return true;
        });
        popup.show();
    }

    /**
     * Builds and shows the details dialog for a network entry. If the entry's details are not
     * loaded yet, loadDetails runs through BackgroundTask3 and the dialog is built in onSuccess2;
     * otherwise it is built at once. The task wraps everything in one catch that shows the error
     * text.
     */
    private void showInfo(final View anchorView, final int position, final AdBlockResponse value) {
        final Runnable task = () -> {
            try {
                View view = getLayoutInflater().inflate(R.layout.dialog_page_resource, null);
                TextView op1 = (TextView) view.findViewById(R.id.page_url);
                TextView op2 = (TextView) view.findViewById(R.id.resource_url);
                TextView op3 = (TextView) view.findViewById(butterknife.R.id.time);
                TextView op4 = (TextView) view.findViewById(R.id.resource_type);
                TextView op5 = (TextView) view.findViewById(R.id.filter_type);
                TextView op6 = (TextView) view.findViewById(R.id.status);
                TextView op7 = (TextView) view.findViewById(R.id.filter);
                // The page URL and resource URL are cut to 512 characters without a suffix, and a
                // missing resource URL shows "N/A".
                op1.setText(value.getRequest().getPageUrl() != null && value.getRequest().getPageUrl().length() > MAX_TEXT_LENGTH_TO_SHOW ? value.getRequest().getPageUrl().substring(0, MAX_TEXT_LENGTH_TO_SHOW) : value.getRequest().getPageUrl());
                op2.setText(DbUtils2.firstNonNull(value.getRequest().getUrl() != null && value.getRequest().getUrl().length() > MAX_TEXT_LENGTH_TO_SHOW ? value.getRequest().getUrl().substring(0, MAX_TEXT_LENGTH_TO_SHOW) : value.getRequest().getUrl(), "N/A"));
                op3.setText(DownloadHelper.formatDate(PageResourceListActivity.this, DbUtils2.toDate(value.getRequest().getTimestamp())));
                op4.setText(value.getRequest().getTypeName());
                // Filter type text: hosts entries show the hosts label, entries with a network or
                // cosmetic filter show the filter label, and the rest show "N/A".
                if (value.getFilterType() == FilterType.HOSTS) {
                    op5.setText(R.string.network_hosts);
                } else if (value.getNetworkFilter() != null || value.getCosmeticFilter() != null) {
                    op5.setText(R.string.network_filter);
                } else {
                    op5.setText("N/A");
                }

                if (value.isBlocked()) {
                    if (value.isRedirected()) {
                        op6.setText(R.string.redirected);
                    } else {
                        op6.setText(R.string.blocked);
                    }
                } else {
                    if (value.isWhitelisted()) {
                        op6.setText(TextUtils.concat(getString(R.string.allowed), " (", getString(R.string.whitelisted), ")"));
                    } else {
                        op6.setText(R.string.allowed);
                    }
                }
                boolean showFilter = true;
                TextView op8 = (TextView) view.findViewById(R.id.filter_label);
                // For a whitelisted entry that matched a hosts or network blocking rule, the main
                // field shows that blocking rule (the domain for hosts) and the second row, made
                // visible here, shows the filter list; otherwise only the whitelisting filter list
                // is shown.
                if (value.isWhitelisted()) {
                    if (value.getFilterType() == FilterType.HOSTS || value.getNetworkFilter() != null) {
                        TextView op9 = (TextView) view.findViewById(R.id.filter2);
                        op8.setText(getString(R.string.blocking_filter));
                        op7.setText(value.getFilterType() == FilterType.HOSTS ? value.getRequest().getDomain() : value.getFilterText());
                        op9.setText(DbUtils2.firstNonNull(value.getFilterList(), value.getFilterType() == FilterType.HOSTS ? value.getRequest().getDomain() : ""));
                        view.findViewById(R.id.filter2_ll).setVisibility(View.VISIBLE);
                        setOnClickCopyOptionListener(op9, getString(R.string.whitelisting_filter));
                    } else {
                        op8.setText(getString(R.string.whitelisting_filter));
                        op7.setText(DbUtils2.firstNonNull(value.getFilterList(), value.getFilterType() == FilterType.HOSTS ? value.getRequest().getDomain() : ""));
                    }
                } else {
                    // For entries that are not whitelisted, the label switches to blocking filter
                    // only when the entry is blocked. Entries with neither a hosts match nor a
                    // network filter show "N/A" and get no copy option.
                    if (value.getFilterType() == FilterType.HOSTS) {
                        if (value.isBlocked()) {
                            op8.setText(getString(R.string.blocking_filter));
                        }
                        op7.setText(value.getRequest().getDomain());
                    } else if (value.getNetworkFilter() != null) {
                        if (value.isBlocked()) {
                            op8.setText(getString(R.string.blocking_filter));
                        }
                        op7.setText(value.getFilterText());
                    } else {
                        op7.setText("N/A");
                        showFilter = false;
                    }
                }
                setOnClickCopyOptionListener(op1, getString(R.string.page_url));
                if (!TextUtils.isEmpty(value.getRequest().getUrl())) {
                    setOnClickCopyOptionListener(op2, getString(R.string.resource_url));
                }
                if (showFilter) {
                    // The copy option for the filter field is named after whatever label the field
                    // ended up with.
                    setOnClickCopyOptionListener(op7, op8.getText().toString());
                }
                // The dialog cannot be dismissed by tapping outside, so it closes only through its
                // buttons.
                MaterialDialog.MaterialDialogBuilder ab = new MaterialDialog.MaterialDialogBuilder(PageResourceListActivity.this)
                        .cancelable(false)
                        .title(R.string.details);
                // The preview icon follows the theme; the two branches differ only in the
                // drawable. The ad blocker is passed to the resource dialog except for image and
                // media requests, which get null.
                if (isDarkTheme()) {
                    ab = ab.iconButton(R.drawable.ic_action_preview_dark, (dialog, swzxc) -> {
                        RequestType type = value.getRequest().getType();
                        DownloadDialogs.showResourceDialog(
                                PageResourceListActivity.this,
                                false,
                                value.getRequest().getUrl(),
                                value.getRequest().getPageUrl(),
                                null,
                                userAgent,
                                null,
                                null,
                                type,
                                value.getRequest().isAudio(),
                                null,
                                null,
                                ea -> {
                                    // Opening from the preview uses the text returned by the
                                    // dialog when there is one and falls back to the request URL.
                                    mEventBus.post(new BrowserEvents.OpenUrlInNewTab(DbUtils2.firstNonNull(ea != null ? ea.getText() : null, value.getRequest().getUrl()), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                                    Snackbar2.make(DbUtils2.findAnchorView(dialog.getCustomView(), view), getString(R.string.success_action)).show();
                                }, true, null, type == RequestType.image || type == RequestType.media ? null : mAdBlock, false, useProxy);
                    });
                } else {
                    ab = ab.iconButton(R.drawable.ic_action_preview_light, (dialog, swzxc) -> {
                        RequestType type = value.getRequest().getType();
                        DownloadDialogs.showResourceDialog(
                                PageResourceListActivity.this,
                                false,
                                value.getRequest().getUrl(),
                                value.getRequest().getPageUrl(),
                                null,
                                userAgent,
                                null,
                                null,
                                type,
                                value.getRequest().isAudio(),
                                null,
                                null,
                                ea -> {
                                    mEventBus.post(new BrowserEvents.OpenUrlInNewTab(DbUtils2.firstNonNull(ea != null ? ea.getText() : null, value.getRequest().getUrl()), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                                    Snackbar2.make(DbUtils2.findAnchorView(dialog.getCustomView(), view), getString(R.string.success_action)).show();
                                }, true, null, type == RequestType.image || type == RequestType.media ? null : mAdBlock, false, useProxy);
                    });
                }
                // The Options button opens the same popup menu as the row's action button,
                // anchored on that button.
                ab.customView(view, false)
                        .negativeText(R.string.close)
                        .positiveText(R.string.options)
                        .onPositive((dialog, which) -> PageResourceListActivity.this.showMenu(anchorView, position, value))
                        .show();
            } catch (Throwable e) {
                DbUtils2.showErrorMessage(PageResourceListActivity.this, e.getMessage());
            }
        };

        // isLoaded decides whether details must be fetched first; both paths end in the same task,
        // so the dialog content is the same either way.
        if (value.isLoaded()) {
            task.run();
        } else {
            (new BackgroundTask3<Void>(PageResourceListActivity.this) {
                @Override
                public Void doInBackground() {
                    value.loadDetails(getApplicationContext());
                    return null;
                }

                @Override
                public void onSuccess2(Void res) {
                    task.run();
                }
            }).execute();
        }
    }

    /**
     * Attaches a one-item popup to a text view that copies the view's current text, naming the
     * copied value with optionName in the toast and in the error message. Item id 1 is the only
     * item added, so it is the only one acted on.
     */
    private void setOnClickCopyOptionListener(final TextView textView, final String optionName) {
        textView.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(PageResourceListActivity.this, textView);
            popup.getMenu().add(1, 1, 1, getBoldString(R.string.copy_x_clipboard,
                    new CharSequence[]{optionName}));
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == 1) {
                    if (DbUtils2.copyToClipboard(getApplicationContext(), textView.getText())) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.x_copied_to_clipboard,
                                optionName));
                    } else {
                        DbUtils2.showErrorMessage(getApplicationContext(), getString(R.string.unable_to_copy_x,
                                optionName));
                    }
                }
                return true;
            });
            popup.show();
        });
    }

    /**
     * Builds the action popup for a network entry. The menu resource follows the same theme rule
     * as the cosmetic menu, then items are shown or hidden by the entry's blocked or whitelisted
     * state, its request type and the form of its URL.
     */
    private void showMenu(View anchorView, int position, AdBlockResponse value) {
        PopupMenu popup = new PopupMenu(PageResourceListActivity.this, anchorView);
        DownloadHelper.tintMenu(popup.getMenu());
        Integer textColor = DbUtils2.getPreferences(getApplicationContext()).getCustomTextColor();
        MenuInflater inflater;
        if (textColor == null) {
            inflater = getMenuInflater();
            if (isDarkTheme()) {
                inflater.inflate(R.menu.menu_page_resources_network_row_dark, popup.getMenu());
            } else {
                inflater.inflate(R.menu.menu_page_resources_network_row_light, popup.getMenu());
            }
        } else {
            inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_page_resources_network_row_dark, popup.getMenu());
        }
        RequestType type = value.getRequest().getType();

        // A blocked entry offers to disable the matching blocking filter and one allow action. An
        // exception network filter, or a type not listed below, gets the generic allow item;
        // popup, new tab, download and load-URL requests get their own allow items.
        if (value.isBlocked()) {
            popup.getMenu().findItem(R.id.action_disable_blocking_filter).setVisible(true);
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
            if (value.getNetworkFilter() != null && value.getNetworkFilter().isException()) {
                popup.getMenu().findItem(R.id.action_allow_this_resource).setVisible(true);
            } else if (type == RequestType.popup) {
                popup.getMenu().findItem(R.id.action_allow_this_popup).setVisible(true);
            } else if (type == RequestType.newTab) {
                popup.getMenu().findItem(R.id.action_allow_this_new_tab).setVisible(true);
            } else if (type == RequestType.download) {
                popup.getMenu().findItem(R.id.action_allow_this_download).setVisible(true);
            } else if (type == RequestType.loadUrl) {
                popup.getMenu().findItem(R.id.action_allow_this_load_url_request).setVisible(true);
            } else {
                popup.getMenu().findItem(R.id.action_allow_this_resource).setVisible(true);
            }
        } else if (value.isWhitelisted()) {
            popup.getMenu().findItem(R.id.action_disable_whitelisting_filter).setVisible(true);
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
        } else {
            // An entry that is neither blocked nor whitelisted keeps the generic block items,
            // except for popups, new tabs, downloads and load-URL requests, which swap them for a
            // block-by-filter item specific to that type.
            if (type == RequestType.popup) {
                popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_popup_using_filter).setVisible(true);
            } else if (type == RequestType.newTab) {
                popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_new_tab_using_filter).setVisible(true);
            } else if (type == RequestType.download) {
                popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_download_using_filter).setVisible(true);
            } else if (type == RequestType.loadUrl) {
                popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_resource_using_filter).setVisible(false);
                popup.getMenu().findItem(R.id.action_block_load_url_request_using_filter).setVisible(true);
            }
        }
        // These URL checks run after the state rules, so they can hide items shown above. An empty
        // URL removes every link action. A data: URL keeps the open-in-tab items but removes
        // blocking by domain or URL, the download editor, copy and share.
        if (TextUtils.isEmpty(value.getRequest().getUrl())) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_new_tab).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_incognito_tab).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_link_download_editor).setVisible(false);
            popup.getMenu().findItem(R.id.action_copy_link).setVisible(false);
            popup.getMenu().findItem(R.id.action_share_link).setVisible(false);
        } else if (DbUtils2.startsWith(value.getRequest().getUrl(), "data:")) {
            popup.getMenu().findItem(R.id.action_block_resource_domain).setVisible(false);
            popup.getMenu().findItem(R.id.action_block_resource_url).setVisible(false);
            popup.getMenu().findItem(R.id.action_open_link_download_editor).setVisible(false);
            popup.getMenu().findItem(R.id.action_copy_link).setVisible(false);
            popup.getMenu().findItem(R.id.action_share_link).setVisible(false);
        }

        popup.setOnMenuItemClickListener(item -> {
            try {
                switch (item.getItemId()) {
                    case R.id.action_block_new_tab_using_filter:
                    case R.id.action_block_popup_using_filter:
                        // Blocking a popup or new tab is refused for protected URLs; otherwise
                        // these two cases fall through to the shared filter configuration call
                        // below.
                        if (DbUtils2.isProtectedUrl(value.getRequest().getUrl())) {
                            new MaterialDialog.MaterialDialogBuilder(PageResourceListActivity.this)
                                    .title(R.string.title_error)
                                    .cancelable(false)
                                    .content(R.string.action_not_allowed)
                                    .negativeText(R.string.action_ok)
                                    .show();
                            break;
                        }
                    case R.id.action_block_resource_using_filter:
                    case R.id.action_block_download_using_filter:
                    case R.id.action_block_load_url_request_using_filter:
                        // The false flag opens the filter configuration for a blocking rule, while
                        // the allow actions below pass true for an allowing rule.
                        AdblockerHelper.showFilterConfiguration(PageResourceListActivity.this, mAdBlock, value, false, () -> DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action)));
                        break;
                    case R.id.action_block_resource_domain:
                        blockResourceDomain(value);
                        break;
                    case R.id.action_block_resource_url:
                        blockResourceUrl(value);
                        break;
                    case R.id.action_disable_blocking_filter:
                        // The flag chooses which kind of matching filter is disabled: false for
                        // the blocking filter, true for the whitelisting filter.
                        AdblockerHelper.disableMatchingFilter(PageResourceListActivity.this, mAdBlock, value, false, () -> DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action)));
                        break;
                    case R.id.action_disable_whitelisting_filter:
                        AdblockerHelper.disableMatchingFilter(PageResourceListActivity.this, mAdBlock, value, true, () -> DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action)));
                        break;
                    case R.id.action_allow_this_popup:
                    case R.id.action_allow_this_new_tab:
                    case R.id.action_allow_this_download:
                    case R.id.action_allow_this_load_url_request:
                    case R.id.action_allow_this_resource:
                        AdblockerHelper.showFilterConfiguration(PageResourceListActivity.this, mAdBlock, value, true, () -> DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.success_action)));
                        break;
                    case R.id.action_open_new_tab:
                        // Opening in a new or incognito tab is sent as an event on the bus, and a
                        // snackbar on the list confirms the event was posted.
                        mEventBus.post(new BrowserEvents.OpenUrlInNewTab(value.getRequest().getUrl(), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                        Snackbar2.make(list, getString(R.string.success_action)).show();
                        break;
                    case R.id.action_open_incognito_tab:
                        mEventBus.post(new BrowserEvents.OpenUrlInNewTab(value.getRequest().getUrl(), BrowserEvents.OpenUrlInNewTab.Location.INCOGNITO).setFromHistory(true));
                        Snackbar2.make(list, getString(R.string.success_action)).show();
                        break;
                    case R.id.action_open_link_download_editor:
                        DownloadHelper.openDownloadEditor(PageResourceListActivity.this, value.getRequest().getUrl(), value.getRequest().getPageUrl(), userAgent, useProxy, null, false);
                        break;
                    case R.id.action_copy_link:
                        if (DbUtils2.copyToClipboard(PageResourceListActivity.this, value.getRequest().getUrl())) {
                            DbUtils2.showToast(PageResourceListActivity.this, getString(R.string.message_link_copied));
                        } else {
                            DbUtils2.showErrorMessage(PageResourceListActivity.this, getString(R.string.unable_to_copy_text));
                        }
                        break;
                    case R.id.action_share_link:
                        DbUtils2.shareText(PageResourceListActivity.this, value.getRequest().getUrl(), null);
                        break;
                    case R.id.action_preview:
                        // Same resource preview as the details dialog's icon button, with the
                        // snackbar anchored on the list instead of the dialog.
                        RequestType type1 = value.getRequest().getType();
                        DownloadDialogs.showResourceDialog(
                                PageResourceListActivity.this,
                                false,
                                value.getRequest().getUrl(),
                                value.getRequest().getPageUrl(),
                                null,
                                userAgent,
                                null,
                                null,
                                type1,
                                value.getRequest().isAudio(),
                                null,
                                null,
                                ea -> {
                                    mEventBus.post(new BrowserEvents.OpenUrlInNewTab(DbUtils2.firstNonNull(ea != null ? ea.getText() : null, value.getRequest().getUrl()), BrowserEvents.OpenUrlInNewTab.Location.NEW_TAB).setFromHistory(true));
                                    Snackbar2.make(list, getString(R.string.success_action)).show();
                                },
                                true, null,
                                type1 == RequestType.image || type1 == RequestType.media ? null : mAdBlock, false, useProxy);
                        break;
                    case R.id.action_details:
                        showInfo(anchorView, position, value);
                        break;
                }
            } catch (Throwable e) {
                // Any error from an action is shown as a message, and the click still counts as
                // handled.
                DbUtils2.showErrorMessage(PageResourceListActivity.this, e.getMessage());
            }
            return true;
        });

        popup.show();
    }
}
