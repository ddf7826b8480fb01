package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.utils.ProxyUtils;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import app.download.IconPopupMenu;
import app.download.Sentiment;
import app.download.BackgroundTask;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.ParamMap;

import idm.clone.internet.download.manager.pro.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;
import toan.android.floatingactionmenu.FloatingActionsMenu;

public class MainActivity extends MyAppCompatActivity implements NavigationMenu.NavigationListener, MegaFolderDialog.FilesLoadedListener {

    public androidx.appcompat.app.a actionBar;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public MaterialProgressBar progressBar;
    public EFloatingActionButton fab;
    public FloatingActionsMenu fabMenu;
    public MaterialEditText pathEditText;
    public MaterialEditText searchEditText;
    public DownloadPagerAdapter pagerAdapter;

    public View rootView;
    public TextView titleText;
    public ETextView emptyText;
    public DrawerLayout drawerLayout;

    public Toolbar toolbar;

    public final DownloadReceiver downloadReceiver = new DownloadReceiver();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<String, DownloadInfo>();
    public final ConcurrentHashMap<Integer, IntegerPair> pendingCounts = new ConcurrentHashMap<Integer, IntegerPair>();

    /**
     * volatile because sortMode is read off the UI thread.
     */
    public volatile int sortMode = R.id.date_desc;

    public final AtomicBoolean reloading = new AtomicBoolean(false);

    public boolean pendingFetch = false;
    public boolean pendingImport = false;
    public boolean hasRefreshed = false;

    public final AtomicInteger requestCounter = new AtomicInteger(0);
    /**
     * Each executor runs one task at a time in the order submitted.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService secondaryExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public boolean navigating = false;
    public final UpdateReceiver updateReceiver = new UpdateReceiver(null);
    public final Timer refreshTimer = new Timer();

    public final AtomicBoolean menuOpen = new AtomicBoolean(false);
    public ExecutorService ioExecutor;
    @Inject
    public ProxyUtils proxyUtils;
    public boolean paused = false;

    public final AtomicBoolean scanning = new AtomicBoolean(false);
    public final AtomicBoolean importing = new AtomicBoolean(false);

    public final Map<Integer, MenuItem> menuItems = new HashMap<Integer, MenuItem>();

    public final AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * Copies or moves the downloads named by paths into destination in two passes: sizes are
     * summed first to set the progress maximum, then entries are transferred.
     */
    public class FileTransferTask extends BackgroundTask<Void> {

        public List<String> paths;
        public StorageFile destination;
        public boolean move;

        public boolean finished = false;

        public MaterialDialog dialog;

        public MaterialDialog.MaterialDialogBuilder builder;

        public String errorMessage;

        /**
         * This per-task flag hides the activity's cancelled field. It is set by the dialog button
         * or cancel listener.
         */
        public AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * copiedBytes is in bytes and covers the whole batch; the dialog shows it divided by 1024.
         */
        public long copiedBytes = 0;
        public long lastUpdate = 0;

        public FileTransferTask(List<String> paths, StorageFile destination, boolean move) {
            this.paths = paths;
            this.destination = destination;
            this.move = move;

            // The dialog cannot be dismissed by back or touch. Its only button is labelled cancel
            // and starts the cancel, and the title reads scanning while sizes are counted.
            builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).cancelable(false).cancelableOnTouchOutside(
                    false).positiveText(getString(R.string.action_cancel)).title(
                    getString(R.string.scanning) + "!").progressIndeterminate(true).cancelListener(
                    di -> onDialogCancel(di))
                    .onPositive((n, s) -> onNegativeClick(n, s)).progress(false, 0, true).content(
                    getString(R.string.please_wait) + "...");
            dialog = builder.show();
        }

        private void onNegativeClick(MaterialDialog n, Sentiment s) {
            if (finished) {
                n.dismiss();
            } else {
                cancelled.set(true);

                // The button is removed so cancel cannot be pressed again while the loop waits to
                // see the flag.
                n.setPositiveText(null);
                n.setMessage(getString(R.string.canceling) + "...");
            }
        }

        private void updateTitle() {
            dialog.setTitle(getString(move ? R.string.moving : R.string.copying) + "!");
        }

        private void onDialogCancel(DialogInterface di) {
            cancelled.set(true);
        }

        @Override
        public Void doInBackground() {
            try {
                // Get the download infos for the selected files
                List<DownloadInfo> infos = DownloadTaskManager.getInstance().getInfosByIds(paths);

                long bytes = 0;

                for (DownloadInfo info : infos) {
                    bytes +=
                            new StorageFile(info.ۦۗۦ(), info.ۦۘۖ()).countBytes(this);
                }

                // Update dialog title
                runOnUiThread(() -> updateTitle());

                // The maximum is in KiB so large batches fit an int; 3 GiB is 3,221,225,472 bytes,
                // above Integer.MAX_VALUE (2,147,483,647), but only 3,145,728 KiB. A batch under 1
                // KiB gets a maximum of 0.
                dialog.setMax((int) (bytes / 1024));

                copiedBytes = 0;

                for (DownloadInfo info : infos) {
                    if (cancelled.get()) {
                        break;
                    }

                    StorageFile source = new StorageFile(info.ۦۗۦ(), info.ۦۘۖ());

                    if (!source.getFile().getAbsolutePath().equals(destination.getPath())) {
                        StorageFile target = new StorageFile(destination.getLocation(), info.ۦۘۖ());

                        // This local list hides the paths field. It is filled before anything
                        // moves, so it still names the source entries when it is passed to
                        // DbUtils2.deleteFiles afterwards.
                        List<String> paths = new ArrayList<String>();

                        DbUtils2.listFiles(source.getLocation(), paths);

                        // The && order matters: canMoveTo is only reached for a move whose target
                        // passes canOverwrite. When this branch runs, no bytes pass through
                        // copyFile, so the whole source size is added to progress at once.
                        if (move && StorageFile.canOverwrite(source,
                                target) && source.canMoveTo(target.getPath())) {

                            copiedBytes += source.countBytes(this);

                            // The new location is set on info before updateLocation, because the
                            // repository call reads the values back from info; reversing the two
                            // would persist the old location.
                            info.ۦۤۖ(destination.getPath());

                            DownloadTaskManager.getInstance().getRepository().updateLocation(
                                    info.ۦۛ۟(), info.ۦۗۦ(), info.ۦۘۖ());

                            DbUtils2.deleteFiles(paths);

                        } else {

                            // This path handles plain copies and moves that cannot be done
                            // directly. move doubles as copyAttributes, so modification times are
                            // carried over only when moving.
                            copyFile(source, target, move);

                            // On cancel the partial target is removed, delete failures are ignored
                            // and the batch stops. Entries finished earlier stay where they were
                            // put.
                            if (cancelled.get()) {
                                try {
                                    target.delete();
                                } catch (Throwable t) {
                                }

                                break;
                            }

                            // The source is deleted only after copyFile returned without cancel,
                            // so an interrupted move never loses the source.
                            if (move) {
                                source.delete();

                                DbUtils2.deleteFiles(paths);

                                target.release();

                                info.ۦۤۖ(destination.getPath());

                                DownloadTaskManager.getInstance().getRepository().updateLocation(
                                        info.ۦۛ۟(), info.ۦۗۦ(), info.ۦۘۖ());

                                // The target was already released above, so continue skips the
                                // second release at the end of the loop body.
                                continue;
                            }
                        }

                        target.release();
                    } else {
                        // An entry already at the destination is not copied, but its size is still
                        // counted so progress can reach the maximum.
                        copiedBytes += source.countBytes(this);
                    }
                }

                // finished is set even after a cancel, so a later press on the positive button
                // only dismisses the dialog.
                finished = true;

                // Because updates are throttled, the last shown value can lag behind; forcing it
                // to the maximum makes a completed run read full.
                if (!cancelled.get()) {
                    dialog.setProgress(dialog.getMaxProgress());
                }
            } catch (Throwable t) {

                // Any failure, including an IOException from copyFile, ends the whole batch.
                // finished stays false, and the message is shown in onPostExecute.
                errorMessage = t.getMessage();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // A cancel wins over an error. A list refresh via FetchTask runs after every outcome.
            if (cancelled.get()) {
                dialog.dismiss();
            } else if (!DbUtils2.isBlank(errorMessage)) {

                dialog.dismiss();

                MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(
                        getString(R.string.title_error) + "!").content(
                        errorMessage).positiveText(getString(R.string.action_ok));

                builder.show();
            } else {
                // On success the dialog stays open but can now be dismissed, and its button closes
                // it.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                dialog.setMessage(getString(R.string.completed));
                dialog.setPositiveText(getString(R.string.close));
            }

            new FetchTask(false).execute();
        }

        public final void copyFile(StorageFile input, StorageFile output,
                boolean copyAttributes) throws IOException {
            // Returning on equal canonical paths is required, not an optimisation: the file branch
            // deletes the output before opening the input, so copying a file onto itself would
            // destroy it.
            if (input.getCanonical().equals(output.getCanonical())) {
                return;
            }

            if (input.isDirectory()) {
                output.makeDirectories();

                if (copyAttributes) {
                    DbUtils2.copyModified(output, input.getFileInfo(false));
                }

                // List files inside directory
                List<StorageFile> children = input.listChildren();

                // A null child list is treated as an empty directory.
                if (children != null) {
                    for (StorageFile child : children) {

                        // Copy the file
                        copyFile(child,
                                new StorageFile(output.getLocation(), child.getName()),
                                copyAttributes);
                    }
                }
            } else {
                // Remove any existing destination file
                output.delete();

                InputStream inputStream = null;
                OutputStream outputStream = null;

                try {
                    inputStream = input.openInputStream2();
                    outputStream = output.openOutputStream();

                    byte[] buffer = new byte[16384];
                    int bytesRead;

                    while (true) {
                        // Stop if requested and drop the partial file
                        if (cancelled.get()) {
                            DbUtils2.closeQuietly(outputStream);

                            output.delete();
                            break;
                        }

                        // Read to buffer
                        bytesRead = inputStream.read(buffer);

                        // Stop if reached EOF
                        if (bytesRead == -1) {
                            break;
                        }

                        // Write bytes to the file
                        outputStream.write(buffer, 0, bytesRead);

                        copiedBytes += bytesRead;

                        long millis = System.currentTimeMillis();

                        // Progress is throttled to one dialog update per 500 ms. lastUpdate is
                        // shared by all files of the task, so many small files do not flood the
                        // dialog.
                        if (millis - lastUpdate > 500) {
                            lastUpdate = millis;

                            dialog.setProgress((int) (copiedBytes / 1024));
                        }
                    }

                    // The streams are closed before copying the modification time, so no later
                    // flush or close on the output can change the timestamp. The finally block
                    // closes them again, which closeQuietly must tolerate.
                    if (copyAttributes) {
                        DbUtils2.closeQuietly(inputStream);
                        DbUtils2.closeQuietly(outputStream);

                        DbUtils2.copyModified(output, input.getFileInfo(false));
                    }
                } finally {
                    // Close the streams
                    DbUtils2.closeQuietly(inputStream);
                    DbUtils2.closeQuietly(outputStream);
                }
            }
        }
    }

    /**
     * The url is normalised on construction; the title is kept as given.
     */
    public static class LinkItem {

        public String title;

        public String url;
        public boolean selected;

        public LinkItem(String title, String url, boolean selected) {
            this.title = title;
            this.url = DbUtils2.normalizeUrl(url);

            this.selected = selected;
        }
    }

    /**
     * loadItems saves settings and refreshAll reloads links and the pager. prepareFolders always
     * runs, and errors in either phase are swallowed.
     */
    public class LocationTask extends BackgroundTask<Void> {
        public final boolean loadItems;
        public final boolean refreshAll;

        public List<PreferenceItem> items;

        public LocationTask(boolean loadItems, boolean refreshAll) {
            this.loadItems = loadItems;
            this.refreshAll = refreshAll;
        }

        @Override
        public Void doInBackground() {
            try {

                ParamMap params = DbUtils2.loadParams(getApplicationContext());

                DownloadHelper.prepareFolders(getApplicationContext(), params.getPaths());

                if (loadItems) {

                    DbUtils2.getDownloadDb(getApplicationContext()).saveSettings(
                            getApplicationContext(), params);
                }

                if (refreshAll) {

                    items = DownloadHelper.loadLinks(MainActivity.this, params);
                }
            } catch (Throwable t) {

            }

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            try {
                if (refreshAll) {

                    // Items are set before downloads reload and the current page is re-applied, so
                    // both see the new list.
                    getPagerAdapter(MainActivity.this).setItems(items);

                    reloadDownloads(MainActivity.this, false, true, null);

                    setNavigationTitle();

                    getDownloadFragment(MainActivity.this).setInteractive(false);

                    MainActivity activity = MainActivity.this;
                    setCurrentPage(activity, getViewPager(activity).getCurrentItem());
                }
            } catch (Throwable t) {

            }
        }
    }

    /**
     * Exactly one of url or urls is set, depending on the constructor; the other stays null.
     */
    public class ImportLinksTask extends BackgroundTask<Void> {

        public String url;
        public Collection<String> urls;
        public Map<String, String> linkMap = new LinkedHashMap<String, String>();

        public MaterialDialog dialog;
        public Set<String> knownUrls;
        public MaterialDialog.MaterialDialogBuilder builder;
        public String importHint;

        public ImportLinksTask(String url) {

            this.url = url;

            builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).cancelableOnTouchOutside(
                    false).cancelable(false).progress(true, 0).title(
                    getString(R.string.importing)).content(getString(R.string.please_wait));
        }

        public ImportLinksTask(Collection<String> urls) {
            this.urls = urls;

            builder = new MaterialDialog.MaterialDialogBuilder(MainActivity.this).cancelableOnTouchOutside(
                    false).cancelable(false).progress(true, 0).title(
                    getString(R.string.importing)).content(getString(R.string.please_wait));
        }

        /**
         * Falls back to the default folder when the field is empty or names a missing path.
         * Request code 123 must match handleFolderResult.
         */
        private void onPickFolder(MaterialEditText editText, View v) {

            if (TextUtils.isEmpty(editText.getText()) || !new StorageFile(
                    editText.getText().toString()).exists()) {
                startActivityForResult(new Intent(getApplicationContext(),
                        FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type",
                                140).putExtra("path", DbUtils2.getDownloadDb(
                        getApplicationContext()).getDefaultFolder()), 123);
            } else {
                startActivityForResult(new Intent(getApplicationContext(),
                        FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type",
                                140).putExtra("path", editText.getText().toString()), 123);
            }
        }

        /**
         * Returns true for request code 123 even when the picker was cancelled, so the result is
         * consumed. Only a non-empty folder is applied and saved.
         */
        public static boolean handleFolderResult(MaterialEditText editText, int requestCode,
                int resultCode, Intent data) {
            if (requestCode == 123) {

                if (resultCode == Activity.RESULT_OK) {

                    String folder = data.getStringExtra("result");

                    if (!TextUtils.isEmpty(folder)) {

                        editText.setEnabled(true);
                        editText.setText(folder);
                        editText.setSelection(editText.length());

                        // Save recent folder
                        DownloadTaskManager.getInstance().getRepository().saveFolder(folder);
                    }
                }

                return true;
            }

            return false;
        }

        private void registerResultListener(MaterialEditText editText, DialogInterface di) {
            setActivityResultListener(
                    (requestCode, resultCode, data) -> handleFolderResult(editText,
                            requestCode, resultCode, data));
        }

        /**
         * No menu is shown when the repository has no links. Errors are ignored, so a failure just
         * shows nothing.
         */
        private void showSuggestions(MaterialEditText pathEditText, View v) {
            try {

                List<String> links = DownloadTaskManager.getInstance().getRepository().getLinks();

                if (links != null && links.size() > 0) {

                    IconPopupMenu menu = new IconPopupMenu(MainActivity.this, v, links,
                            ContextCompat.getDrawable(MainActivity.this,
                                    isDarkTheme() ? R.drawable.ic_action_close_dark
                                            : R.drawable.ic_action_close_light),
                            new SuggestionItemListener(this, pathEditText));

                    menu.show();
                }
            } catch (Throwable t) {

            }
        }

        public static void updateDuplicateView(ImportLinksTask task, LinkListAdapter adapter, AtomicBoolean showDuplicate, Button hideShowButton, TextView emptyTextView, ListView listView, CheckBox selectAllCheckBox, CheckBox dashLineView, View buttonsSeparator) {
            task.toggleDuplicates(adapter, showDuplicate, hideShowButton, emptyTextView, listView,
                    selectAllCheckBox, dashLineView, buttonsSeparator);
        }

        private void showSortDialog(LinkListAdapter adapter, MaterialDialog dialog, View v) {

            // Items are listed in this order, and the initial choice comes from
            // adapter.getSelectedIndex; the choice is applied only on positive.
            new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(getString(
                    R.string.sort)).items(getString(R.string.date_desc),
                            getString(R.string.date_asc), getString(R.string.name_desc),
                            getString(R.string.name_asc), getString(R.string.size_desc),
                            getString(R.string.size_asc)).itemsCallbackSingleChoice(adapter.getSelectedIndex(),
                                    (n, v1, which, s) -> false).positiveText(getString(
                    R.string.action_ok)).negativeText(getString(R.string.action_cancel)).onPositive(
                    (n, s) -> applySort(adapter, n, s)).show();
        }

        private void importSelected(LinkListAdapter adapter, AtomicBoolean showDuplicate, CheckBox createFolderView, MaterialEditText pathEditText, MaterialDialog dialog, Sentiment type) {

            List<LinkItem> selectedItems = adapter.getCheckedItems();

            // With nothing checked, an error is shown and the dialog stays open for another try.
            if (selectedItems.size() == 0) {

                new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(
                        getString(R.string.title_error) + "!").content(
                        getString(R.string.no_link_selected)).positiveText(
                        getString(R.string.action_ok)).show();

            } else {

                // Import the selected links
                new ImportTask(false, adapter.isFolderMode(), knownUrls,
                        selectedItems, showDuplicate.get(), createFolderView.isChecked(),
                        getPathOf(pathEditText), true).execute();

                dialog.dismiss();
            }
        }

        public static void applySort(LinkListAdapter adapter, MaterialDialog dialog, Sentiment type) {
            adapter.setFilter(dialog.getSelectedPath());
        }

        public static void dismissDialog(MaterialDialog dialog, Sentiment type) {
            dialog.dismiss();
        }

        private void importSelectedToDefault(LinkListAdapter adapter, AtomicBoolean showDuplicate, CheckBox createFolderView, MaterialEditText pathEditText, MaterialDialog dialog, Sentiment type) {

            List<LinkItem> selectedItems = adapter.getCheckedItems();

            if (selectedItems.size() == 0) {

                new MaterialDialog.MaterialDialogBuilder(MainActivity.this).title(
                        getString(R.string.title_error) + "!").content(
                        getString(R.string.no_link_selected)).positiveText(
                        getString(R.string.action_ok)).show();

            } else {

                // Import the selected links
                new ImportTask(false, adapter.isFolderMode(), knownUrls,
                        selectedItems, showDuplicate.get(), createFolderView.isChecked(),
                        getTextPathOf(pathEditText), false).execute();

                dialog.dismiss();
            }
        }

        public static void toggleSelectAll(LinkListAdapter adapter, CheckBox checkBox, View checkedView) {
            adapter.setSelectAll(checkBox.isChecked());

            adapter.notifyDataSetChanged();
        }

        /**
         * The flag is flipped before the list is rebuilt. After the flip, false shows every item
         * and true drops items whose title is in knownUrls; titles are matched, not urls.
         */
        private void toggleDuplicates(LinkListAdapter linkAdapter, AtomicBoolean showDuplicate, Button hideShowButton, TextView emptyTextView, ListView listView, CheckBox selectAllCheckBox, CheckBox dashLineView, View buttonsSeparator) {

            // Clear runs first, so getAllItems must keep the full list apart from the adapter's
            // shown items, or nothing would be left to re-add.
            linkAdapter.clear();

            showDuplicate.set(!showDuplicate.get());

            if (!showDuplicate.get()) {

                hideShowButton.setText(getString(R.string.hide_duplicate));

                for (LinkItem item : (List<LinkItem>) LinkListAdapter.getAllItems(linkAdapter)) {

                    linkAdapter.add(item);
                }
            } else {

                hideShowButton.setText(getString(R.string.show_duplicate));

                for (LinkItem item : (List<LinkItem>) LinkListAdapter.getAllItems(linkAdapter)) {

                    if (!knownUrls.contains(item.title)) {

                        linkAdapter.add(item);
                    }
                }
            }

            // An empty result hides the list and the selection controls and shows the empty text
            // instead.
            if (linkAdapter.getCount() == 0) {

                emptyTextView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                selectAllCheckBox.setVisibility(View.GONE);
                dashLineView.setVisibility(View.GONE);

            } else {

                emptyTextView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                selectAllCheckBox.setVisibility(View.VISIBLE);
                dashLineView.setVisibility(View.VISIBLE);
            }

            linkAdapter.notifyDataSetChanged();
        }
    }
}
