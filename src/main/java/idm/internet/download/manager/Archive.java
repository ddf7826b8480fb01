/*
 * Shows the saved web pages stored in the app database as a list, with per-row actions,
 * multi-selection and bulk actions from the toolbar. LoadRecordsTask reads the pages and their
 * thumbnails and fills SavedPagesAdapter. Selection lives in the adapter's selectedItems, and
 * toggleMultiSelect keeps the toolbar title and menu items in step with it. Opening a saved copy
 * goes through prepareArchivedPages, which copies unreadable files into the cache, records them in
 * archivedFiles and hands file URIs to a callback that opens a preview, the browser screen or a
 * list of links. Each launch of the browser screen uses request code 120, so returning from it
 * reloads the list, and the cached copies are scheduled for deletion when the activity is
 * destroyed.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.activity.ReadingActivity;
import acr.browser.lightning.bottomsheets.PreviewBottomSheet;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.BackgroundTask3;
import app.download.DbUtils2;
import app.download.DialogCallback;
import app.download.DownloadTaskManager;
import app.download.IndexedRecord;
import app.download.SavedPage;
import app.download.Sentiment;
import app.download.StorageFile;
import app.download.TaskExecutor;

import com.aspsine.multithreaddownload.StringPair;
import com.rengwuxian.materialedittext.ERecyclerView;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class Archive extends MyAppCompatActivity {

    /**
     * Shown while LoadRecordsTask runs and hidden when its results arrive.
     */
    public MaterialProgressBar progressBar;
    public Toolbar toolbar;
    /**
     * Made visible only when a finished load leaves the list empty.
     */
    public MyTextView noRecordView;

    /**
     * Maps each original saved-page path to the path of its readable copy in the cache, so a page
     * opened twice is copied once while that copy still exists. It is a concurrent map because
     * onDestroy iterates it from a Runnable handed to TaskExecutor.
     */
    public final Map<String, String> archivedFiles = new ConcurrentHashMap<>();

    /**
     * Holds both the list rows and the current selection; the delete and rename tasks reach into
     * it after their work finishes.
     */
    public SavedPagesAdapter adapter;

    /**
     * Builds the screen with an empty adapter and starts the first load; rows arrive later through
     * LoadRecordsTask. The item animator is removed so the frequent notifyDataSetChanged and
     * notifyItemChanged calls made on selection changes redraw rows without change animations.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        progressBar = (MaterialProgressBar) findViewById(R.id.progressWheel);
        progressBar.setVisibility(View.VISIBLE);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ERecyclerView archiveList = (ERecyclerView) findViewById(R.id.archive_list);
        noRecordView = (MyTextView) findViewById(R.id.noRecord);
        noRecordView.setTextColor(DbUtils2.getTextColor(getApplicationContext()));

        adapter = new SavedPagesAdapter(new ArrayList<SavedPage>());
        archiveList.setLayoutManager(new LinearLayoutManager(this));
        archiveList.setItemAnimator(null);
        archiveList.setAdapter(adapter);

        toolbar.setTitle(getString(R.string.saved_pages));
        // A failure to install the toolbar as action bar is ignored; the toolbar still gets its
        // title, icon and click handler below.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);

        // The back arrow behaves like onBackPressed: the first press only leaves selection mode,
        // the next one closes the screen.
        toolbar.setNavigationOnClickListener(v -> {
            try {
                if (adapter.getSelectedCount() > 0) {
                    adapter.clearSelection();
                } else {
                    finish();
                }
            } catch (Exception e) {
            }
        });

        new LoadRecordsTask().execute();
    }


    /**
     * The menu is rebuilt from scratch on each call; the select-all and delete icons are tinted
     * only when settings supply a menu icon color.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_saved_pages, menu);
        Integer color = DbUtils2.getSettings(getApplicationContext()).getMenuIconColor();

        if (color != null) {
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_select_all), color, true);
            DownloadHelper.tintMenuItem(menu.findItem(R.id.action_delete), color, true);
        }
        return true;
    }

    // Copies pages that cannot be read directly into the cache and turns every path into a file URI.
    public final synchronized void prepareArchivedPages(DialogCallback<ArrayList<StringPair>> callback, StringPair... pairs) {
        // Only creating and starting the task is synchronized; the copying itself happens in
        // doInBackground, and the callback receives the list in onSuccess2. The StringPair objects
        // passed in are changed in place, so callers holding them see the new first values as
        // well.
        final BackgroundTask3<ArrayList<StringPair>> copyingTask = new BackgroundTask3<ArrayList<StringPair>>(this) {

            @Override
            public ArrayList<StringPair> doInBackground() {
                // If the cache folder cannot be made, createTempFile below throws for each
                // unreadable page, the inner catch swallows it and that page keeps its own path.
                File destinationDir = null;
                try {
                    destinationDir = new File(Archive.this.getCacheDir(), "archived_pages");
                    destinationDir.mkdirs();
                } catch (Throwable e) {
                }
                try {

                    for (StringPair pair : pairs) {
                        try {

                            File source = new File(pair.getFirst());
                            // Only unreadable sources are copied; readable ones go straight to URI
                            // conversion. A cached copy is reused unless the map has none or its
                            // file has gone, e.g. a second open of /x/a.html finds the earlier
                            // copy and skips copyFile.
                            if (!source.canRead()) {
                                String copied = archivedFiles.get(pair.getFirst());
                                if (TextUtils.isEmpty(copied) || !new File(copied).exists()) {
                                    // Each copy gets its own cache file whose name ends with the
                                    // source's file name, so sources with the same name in
                                    // different folders do not share a cache path.
                                    File destination = File.createTempFile("page", "_" + source.getName(), destinationDir);
                                    DbUtils2.copyFile(source, destination);
                                    copied = destination.getAbsolutePath();
                                    archivedFiles.put(pair.getFirst(), copied);
                                }

                                if (!TextUtils.isEmpty(copied)) {
                                    pair.setFirst(copied);
                                }
                            }
                        } catch (Throwable e) {
                        }

                        // Runs for every pair whether or not copying worked, so a failed copy
                        // still yields a file URI for the original path. If this conversion
                        // throws, the outer catch ends the loop and the remaining pairs keep raw
                        // paths.
                        pair.setFirst(Uri.fromFile(new File(pair.getFirst())).toString());
                    }
                } catch (Throwable e) {

                }


                // The result holds the same pair objects in the order given, which is why callers
                // can take element 0 as the page for a single-page request.
                ArrayList<StringPair> res = new ArrayList<>(pairs.length);
                Collections.addAll(res, pairs);
                return res;
            }

            @Override
            public void onSuccess2(ArrayList<StringPair> pairs) {
                callback.onResult(pairs);
            }
        };
        copyingTask.execute();
    }

    /**
     * Opens the browser screen on the first prepared URI only. Request code 120 makes
     * onActivityResult reload the list on return.
     */
    private void openRecordsInBrowser(ArrayList<StringPair> pairs) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getBrowserClass(getApplicationContext(), false))
                .putExtra("reordered", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("extra_called_from_within_app", true)
                .setData(Uri.parse(pairs.get(0).getFirst())), 120);
    }

    /**
     * Opens the page's original URL, not the saved file, in the browser screen.
     */
    private void openPreviewedPage(SavedPage pg, IndexedRecord record) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getBrowserClass(getApplicationContext(), false))
                .putExtra("reordered", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("extra_called_from_within_app", true)
                .setData(Uri.parse(pg.getUrl())), 120);
    }

    /**
     * Hands the whole list of URI and title pairs to the browser as an extra, then leaves
     * selection mode, since this is reached from the selection menu.
     */
    private void openLinksLive(ArrayList<StringPair> pairs) {
        startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getBrowserClass(getApplicationContext(),
                false))
                .putExtra("reordered", true)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("extra_called_from_within_app", true)
                .putExtra("extra_url_title_list", pairs), 120);

        adapter.clearSelection();
    }

    /**
     * Prepares the single saved file and shows it in a preview once its URI is ready. The catch
     * only covers errors thrown before the task starts, and reports them in an error dialog
     * showing the exception message.
     */
    public void showRecord(final SavedPage pg) {
        try {
            prepareArchivedPages(new DialogCallback<ArrayList<StringPair>>() {
                @Override
                public void onResult(ArrayList<StringPair> list) {
                    showLinkPreview(pg, list);
                }
            }, new StringPair(pg.getFilePath()));
        } catch (Throwable e) {
            new AppDialog.Builder(this)
                    .title(getString(R.string.title_error) + "!")
                    .content(e.getMessage())
                    .positiveText(getString(R.string.action_ok))
                    .show();
        }
    }

    /**
     * Chooses between two preview styles by setting: a bottom sheet given the prepared file URI
     * and thumbnail, or a dialog with its own WebView. Both show the cached or original file
     * rather than the live URL; the bottom sheet's open action leads to openPreviewedPage.
     */
    private void showLinkPreview(final SavedPage pg, final ArrayList<StringPair> pairs) {

        if (!DbUtils2.getSettings(getApplicationContext()).useDialogPreview()) {

            PreviewBottomSheet.newInstance(pairs.get(0).getFirst(), null, pg.getThumbnail(), new DialogCallback<IndexedRecord<Dialog, String>>() {

                @Override
                public void onResult(IndexedRecord<Dialog, String> record) {
                    openPreviewedPage(pg, record);
                }
            }, true, DbUtils2.getSettings(getApplicationContext()).isDesktopMode()).show(this);
        } else {
            // The inflated view has no parent yet; the dialog built below becomes its container.
            View previewView = getLayoutInflater().inflate(R.layout.link_preview, null);


            final WebView webView = (WebView) previewView.findViewById(R.id.preview);
            DownloadHelper.setupWebView(webView, true, pg.getUrl(), true);
            final MaterialProgressBar progressWheel = (MaterialProgressBar) previewView.findViewById(R.id.progressWheel);
            webView.setWebChromeClient(new WebChromeClient());
            try {
                if (isDarkTheme()) {
                    previewView.findViewById(R.id.previewLayout).setBackgroundColor(getResources().getColor(R.color.background_dark));

                }
            } catch (Exception ignored) {
            }
            try {
                WebSettings settings = webView.getSettings();
                // Scripts follow the app-wide JavaScript setting. Any failure while applying these
                // settings is ignored, leaving the remaining ones at WebView defaults, and the
                // page still loads.
                settings.setJavaScriptEnabled(!DbUtils2.getSettings(getApplicationContext()).isJavaScriptDisabled(false));

                settings.setDomStorageEnabled(true);
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                settings.setDatabaseEnabled(true);
                settings.setUserAgentString(DbUtils2.buildUserAgent(this, DbUtils2.getDefaultUserAgent(this)));

            } catch (Throwable ignored) {

            }

            // The wheel is hidden at once, so no loading progress is shown for the preview.
            progressWheel.setVisibility(View.GONE);


            // Dismissing the dialog hands the WebView to WebPreviewDismissListener, which stops
            // and destroys it.
            new AppDialog.Builder(this)
                    .customView(previewView, false)
                    .title(pg.getDisplayName())
                    .negativeText(getString(R.string.close))
                    .onDismiss(new WebPreviewDismissListener(this, webView))
                    .show();

            // The download listener is attached before loadUrl, so a download started by the page
            // is routed to handleDownload.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> handleDownload(url, userAgent, contentDisposition, mimetype, contentLength));
            webView.loadUrl(pairs.get(0).getFirst());
        }

    }

    // Downloads started from the preview are ignored.
    public static void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
    }

    /**
     * Any browser launch made with request code 120 reloads the whole list on return; other codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 120:
                new LoadRecordsTask().execute();
                break;
        }
    }

    /**
     * While rows are selected, Back clears the selection instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The toolbar actions work on the current selection, except select all, which builds it. Every
     * branch returns true, and any error is logged rather than thrown.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        try {
            if (item.getItemId() == R.id.action_select_all) {
                adapter.selectAll();
            } else if (item.getItemId() == R.id.action_delete) {
                // autoDismiss(false) keeps the confirmation open while DeleteAllTask runs; the
                // task dismisses it when done.
                new AppDialog.Builder(this)
                        .titleRes(R.string.confirm)
                        .autoDismiss(false)
                        .contentRes(R.string.q_delete_selected_records)
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive((n, hr) -> deleteAllRecords(n, hr))
                        .show();
            } else if (item.getItemId() == R.id.action_view_browser) {
                // Uses the saved file paths, in selection order, which prepareArchivedPages turns
                // into file URIs before openLinksLive sends them.
                ArrayList<StringPair> pairs = new ArrayList<>(adapter.getSelectedCount());

                for (SavedPage pg : adapter.selectedItems.values()) {
                    pairs.add(new StringPair(pg.getFilePath(), pg.getTitle()));
                }

                prepareArchivedPages(new DialogCallback<ArrayList<StringPair>>() {
                    @Override
                    public void onResult(ArrayList<StringPair> list) {
                        openLinksLive(list);
                    }
                }, pairs.toArray(new StringPair[0]));

            } else if (item.getItemId() == R.id.action_view_live) {
                // Unlike the browser action above, this one sends the original URLs with titles,
                // so the pages are opened from the web rather than from the saved copies.
                ArrayList<StringPair> pairs = new ArrayList<>(adapter.getSelectedCount());

                for (SavedPage pg : adapter.selectedItems.values()) {
                    pairs.add(new StringPair(pg.getUrl(), pg.getTitle()));
                }

                startActivityForResult(new Intent(getApplicationContext(), DownloadHelper.getBrowserClass(getApplicationContext(),
                        false))
                        .putExtra("reordered", true)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra("extra_called_from_within_app", true)
                        .putExtra("extra_url_title_list", pairs), 120);
                adapter.clearSelection();

            } else if (item.getItemId() == R.id.action_reading_mode) {
                // Reading mode takes the earliest selected page still selected, since the
                // selection map keeps insertion order; toggleMultiSelect shows this item only for
                // a single selection.
                if (adapter.selectedItems.size() > 0) {
                    openReadingMode(adapter.selectedItems.values().iterator().next());
                }
                adapter.clearSelection();
            } else if (item.getItemId() == R.id.action_share) {
                // One selected file is shared as a single link, several as a list. With none
                // selected nothing is shared, and the selection is cleared in every case.
                if (adapter.getSelectedCount() == 1) {
                    DbUtils2.shareLink(this, getString(R.string.action_share), null, adapter.selectedItems.values().iterator().next().getFilePath());
                } else if (adapter.getSelectedCount() > 1) {
                    List<String> pairs = new ArrayList<>(adapter.getSelectedCount());
                    for (SavedPage pg : adapter.selectedItems.values()) {
                        pairs.add(pg.getFilePath());
                    }
                    DbUtils2.shareLinks(this, getString(R.string.action_share), null, pairs);
                }
                adapter.clearSelection();
            }
        } catch (Throwable e) {
            DbUtils2.logError(this, e);
        }
        return true;
    }


    /**
     * Cached copies are deleted in a TaskExecutor task so file removal does not run inside
     * onDestroy; with an empty map no task is scheduled.
     */
    @Override
    public void onDestroy() {
        if (archivedFiles.size() > 0) {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    deleteArchivedFiles();
                }
            });
        }
        super.onDestroy();
    }

    /**
     * Deletes each cached copy but leaves the map entries in place. A throw ends the loop and is
     * printed.
     */
    private void deleteArchivedFiles() {
        try {
            for (String filePath : archivedFiles.values()) {
                new File(filePath).delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Paths that isInvalidPath rejects are skipped and delete errors are swallowed, so a failed
     * file delete does not stop the caller from going on to delete the record.
     */
    public final void deleteLocalFile(String filePath) {
        try {
            if (!DbUtils2.isInvalidPath(filePath)) {
                new StorageFile(filePath).delete();
            }
        } catch (Throwable e) {
        }
    }

    public static void onTitleInputChanged(AppDialog dialog, CharSequence charSequence) {

    }

    /**
     * Deletion runs in DeleteRecordTask, which removes the row at this position and closes the
     * dialog afterwards; the dialog serves both as task host and as the dialog to dismiss.
     */
    private void deleteRecord(SavedPage pg, int position, AppDialog dialog, Sentiment sentiment) {
        new DeleteRecordTask(this, dialog, pg, position, dialog).execute();
    }

    /**
     * The trimmed input is written to the same SavedPage object the adapter holds before the task
     * stores it, so the list entry already carries the new title when RenameRecordTask rebinds its
     * row. The edit dialog allows an empty title.
     */
    private void renameRecord(SavedPage pg, int position, AppDialog dialog, Sentiment sentiment) {
        pg.setTitle(dialog.getInputView().getText().toString().trim());

        new RenameRecordTask(this, dialog, pg, position, dialog).execute();
    }

    /**
     * Deletes every selected page through DeleteAllTask, which then dismisses the dialog and
     * reloads the list.
     */
    private void deleteAllRecords(AppDialog dialog, Sentiment sentiment) {
        new DeleteAllTask(this, dialog, dialog).execute();
    }

    /**
     * Reading mode is given the page's original URL, not the saved file.
     */
    public final void openReadingMode(SavedPage pg) {
        Intent readingIntent = new Intent(this, ReadingActivity.class);
        readingIntent.putExtra("ReadingUrl", pg.getUrl());
        startActivity(readingIntent);
    }

    /**
     * Select all, delete, browser and live actions are shown while at least one row is selected,
     * and reading mode only when exactly one is. The title shows the count, e.g. 3 selected rows
     * give the x_selected string filled with 3, and returns to the saved-pages text with no
     * selection. The null checks turn early calls into a no-op.
     */
    public final void toggleMultiSelect() {
        if (toolbar != null && adapter != null) {
            boolean isMultiSelect = adapter.getSelectedCount() > 0;
            Menu menu = toolbar.getMenu();

            MenuItem item = menu.findItem(R.id.action_select_all);
            MenuItem delete = menu.findItem(R.id.action_delete);
            MenuItem viewBrowser = menu.findItem(R.id.action_view_browser);
            MenuItem viewLive = menu.findItem(R.id.action_view_live);
            MenuItem readingModeItem = menu.findItem(R.id.action_reading_mode);
            menu.findItem(R.id.action_share);

            if (item != null) {
                item.setVisible(isMultiSelect);
            }

            if (delete != null) {
                delete.setVisible(isMultiSelect);
            }
            if (viewBrowser != null) {
                viewBrowser.setVisible(isMultiSelect);
            }

            if (viewLive != null) {
                viewLive.setVisible(isMultiSelect);
            }

            if (readingModeItem != null) {
                readingModeItem.setVisible(adapter.getSelectedCount() == 1);
            }
            toolbar.setTitle(isMultiSelect ? getString(R.string.x_selected,
                            adapter.getSelectedCount()) :
                    getString(R.string.saved_pages));
        }
    }

    /**
     * Single dispatch point for per-row actions, reached both from a row's popup menu and from a
     * plain tap as action_view. The position is captured when the action starts and later used by
     * the rename and delete tasks to update that row.
     */
    public final void handleRecordAction(final int id, final int position, final SavedPage pg) {
        try {
            if (id == R.id.action_edit) {
                new AppDialog.Builder(this)
                        .cancelable(false)
                        .title(getString(R.string.edit_title) + "!")
                        .input(getString(R.string.hint_title),
                                pg.getTitle(), false, (dialog, input) -> onTitleInputChanged(dialog, input))
                        .allowEmptyInput(true)
                        .positiveText(getString(R.string.action_save))
                        .negativeText(getString(R.string.action_cancel))
                        .onPositive((dialog, sentiment) -> renameRecord(pg, position, dialog, sentiment))
                        .show();
            } else if (id == R.id.action_view) {
                showRecord(pg);
            } else if (id == R.id.action_view_browser) {
                prepareArchivedPages(new DialogCallback<ArrayList<StringPair>>() {
                    @Override
                    public void onResult(ArrayList<StringPair> list) {
                        openRecordsInBrowser(list);
                    }
                }, new StringPair(pg.getFilePath()));
            } else if (id == R.id.action_view_live) {
                startActivityForResult(new Intent(getApplicationContext(),
                                DownloadHelper.getBrowserClass(getApplicationContext(), false))
                                .putExtra("reordered", true)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                .putExtra("extra_called_from_within_app", true)
                                .setData(Uri.parse(pg.getUrl())),
                        120);
            } else if (id == R.id.action_reading_mode) {
                openReadingMode(pg);
            } else if (id == R.id.action_share) {
                DbUtils2.shareLink(this, getString(R.string.action_share), null, pg.getFilePath());
            } else if (id == R.id.action_delete) {
                // As with bulk delete, the dialog stays open until DeleteRecordTask finishes and
                // dismisses it.
                new AppDialog.Builder(this)
                        .titleRes(R.string.confirm)
                        .autoDismiss(false)
                        .contentRes(R.string.delete_record)
                        .positiveText(getString(R.string.action_yes))
                        .negativeText(getString(R.string.action_no))
                        .onPositive((dialog, sentiment) -> deleteRecord(pg, position, dialog, sentiment))
                        .show();
            }
        } catch (Throwable e) {
            DbUtils2.logError(this, e);
        }
    }

    /**
     * The adapter owns the page list and the selection set. Selection mode is on whenever
     * selectedItems is non-empty: rows then toggle on tap and hide their more button, and every
     * selection change ends in toggleMultiSelect.
     */
    public class SavedPagesAdapter extends RecyclerView.Adapter<SavedPagesAdapter.RecordHolder> {

        /**
         * Keyed by page id, so the same page cannot be selected twice; insertion order gives the
         * first-selected page used by reading mode and the order used by bulk actions.
         */
        public final LinkedHashMap<Integer, SavedPage> selectedItems = new LinkedHashMap<>();
        /**
         * The list passed in is used directly, not copied; addRecords and clear change it in
         * place.
         */
        public final List<SavedPage> items;


        public SavedPagesAdapter(List<SavedPage> items) {
            this.items = items;
        }

        /**
         * Appends and notifies only the new range, e.g. 4 existing rows plus 3 new ones notify
         * positions 4 to 6. Null or empty input leaves the list untouched.
         */
        public void addRecords(List<SavedPage> items) {
            if (items != null && items.size() > 0) {
                int startPos = this.items.size();
                this.items.addAll(items);
                notifyItemRangeInserted(startPos, items.size());
            }
        }


        /**
         * Drops rows and selection together. Removal is only notified when there were rows, and
         * toggleMultiSelect resets the toolbar because the selection is now empty.
         */
        public void clear() {
            final int prevCount = items.size();
            items.clear();
            selectedItems.clear();
            if (prevCount > 0) {
                notifyItemRangeRemoved(0, prevCount);
            }
            toggleMultiSelect();
        }

        @Override
        public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecordHolder(
                    getLayoutInflater().inflate(R.layout.archive_row, parent, false));
        }

        /**
         * The more button is made INVISIBLE rather than GONE during selection, so the row layout
         * does not shift. Selected rows get the overlay colour for the current theme, and other
         * rows have their background reset, since a recycled view can carry an old selection
         * background.
         */
        @Override
        public void onBindViewHolder(final RecordHolder holder, final int position) {
            final SavedPage pg = items.get(position);
            if (pg.getThumbnail() != null) {
                holder.icon.setImageBitmap(pg.getThumbnail());
            } else {
                holder.icon.setImageResource(R.drawable.ic_webpage);
            }
            holder.domain.setText(DbUtils2.getDomain(pg.getUrl()));
            holder.title.setText(pg.getDisplayName());

            setVisibility(holder.moreLayout, adapter.getSelectedCount() > 0 ? View.INVISIBLE : View.VISIBLE);

            final boolean isSelected = adapter.isSelected(pg);

            if (isSelected) {
                holder.itemView.setBackgroundResource(isDarkTheme() ? R.color.selection_overlay_dark :
                        R.color.selection_overlay_light);
            } else {
                holder.itemView.setBackgroundResource(0);
            }
        }

        public void clearSelection() {
            clearSelection(0);
        }


        /**
         * Does nothing when nothing is selected. With a delay, the row refresh is posted on the
         * toolbar, but the toolbar state is updated at once.
         */
        public void clearSelection(int delay) {
            if (selectedItems.size() > 0) {
                selectedItems.clear();
                if (delay > 0) {
                    toolbar.postDelayed((Runnable) () -> notifyDataSetChanged(), delay);
                } else {
                    notifyDataSetChanged();
                }
                toggleMultiSelect();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public int getSelectedCount() {
            return selectedItems.size();
        }

        /**
         * Only the list and its row are updated; the selection map is left as it is.
         */
        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Replaces any selection with every row, keyed by id, then redraws all rows and updates
         * the toolbar.
         */
        public void selectAll() {
            selectedItems.clear();
            for (int i = 0; i < items.size(); i++) {
                final SavedPage pg = items.get(i);
                selectedItems.put(pg.getId(), pg);
            }
            notifyDataSetChanged();
            toggleMultiSelect();
        }

        public final boolean isSelected(final SavedPage pg) {
            return selectedItems.containsKey(pg.getId());
        }

        /**
         * Holds a row's views plus the click handlers that drive selection and actions. Each
         * handler reads getAdapterPosition at click time and ignores the click while the row has
         * no position, e.g. during removal.
         */
        public class RecordHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView domain, title;
            public LinearLayout moreLayout;

            public RecordHolder(View view) {
                super(view);
                icon = view.findViewById(butterknife.R.id.icon);
                domain = view.findViewById(R.id.domain);
                title = view.findViewById(butterknife.R.id.title);
                moreLayout = (LinearLayout) view.findViewById(R.id.moreLayout);

                // The popup menu is built on each click; the chosen item goes to
                // handleRecordAction together with the row's page.
                moreLayout.setOnClickListener(v -> {

                    PopupMenu popup = new PopupMenu(Archive.this, v);
                    getMenuInflater().inflate(R.menu.menu_archive_row, popup.getMenu());
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    final SavedPage link = items.get(position);

                    popup.setOnMenuItemClickListener(item -> onMenuItemSelected(position, link, item));
                    popup.show();
                });

                // In selection mode a tap toggles the row. While others remain selected, only this
                // row is redrawn; when the last one is removed, all rows are redrawn so their more
                // buttons reappear. Outside selection mode a tap opens the preview.
                view.setOnClickListener(v -> {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    final SavedPage pg = (SavedPage) items.get(position);


                    if (selectedItems.size() > 0) {


                        if (selectedItems.containsKey(pg.getId())) {
                            selectedItems.remove(pg.getId());
                        } else {
                            selectedItems.put(pg.getId(), pg);
                        }
                        if (selectedItems.size() > 0) {
                            notifyItemChanged(position);
                        } else {
                            notifyDataSetChanged();
                        }

                        toggleMultiSelect();

                    } else {
                        handleRecordAction(R.id.action_view, position, pg);
                    }
                });


                // A long press starts selection mode with this row. When a selection is already
                // active it returns false, leaving the event unconsumed, and taps do the toggling
                // instead. A full redraw is needed because every row must hide its more button.
                view.setOnLongClickListener(v -> {
                    if (selectedItems.size() > 0) return false;
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return true;
                    final SavedPage pg = (SavedPage) items.get(position);
                    selectedItems.put(pg.getId(), pg);
                    notifyDataSetChanged();

                    toggleMultiSelect();
                    return true;
                });
            }

            /**
             * Always reports the popup item as handled, whether or not handleRecordAction knows
             * the id.
             */
            private boolean onMenuItemSelected(int position, SavedPage link, MenuItem item) {

                handleRecordAction(item.getItemId(), position, link);

                return true;
            }

        }
    }

    /**
     * Loads saved pages from the database and replaces the adapter's contents with them. It runs
     * on start, after returning from the browser and after a bulk delete.
     */
    public class LoadRecordsTask extends BackgroundTask<List<SavedPage>> {

        /**
         * Each page's thumbnail is loaded in this step, before any row is bound.
         */
        @Override
        public List<SavedPage> doInBackground() {
            List<SavedPage> items = DownloadTaskManager.getInstance().getDatabase().getSavedPages();
            for (SavedPage pg : items) {
                pg.loadThumbnail();
            }
            return items;
        }

        /**
         * Clearing again keeps addRecords, which appends, from adding to rows placed by an
         * overlapping load. The empty-state text shows only when the result had no pages.
         */
        @Override
        public void onPostExecute(List<SavedPage> result) {
            progressBar.setVisibility(View.GONE);
            adapter.clear();
            adapter.addRecords(result);

            setVisibility(noRecordView, adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Clearing here also empties the selection and resets the toolbar before loading starts.
         */
        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            noRecordView.setVisibility(View.GONE);
            adapter.clear();
        }
    }


}
