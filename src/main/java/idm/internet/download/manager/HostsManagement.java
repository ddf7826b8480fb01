/*
 * Manages the domain lists used for blocking. One default list ships as the asset hosts.txt. The
 * user can add more lists by importing a picked file or by downloading every configured source
 * URL. HostsLoadTask reads the asset and each stored file off the UI thread, counts each list's
 * entries and the unique domains across all of them, then refills HostsAdapter. Each adapter row
 * offers view, share, edit or delete depending on the list's type. A successful import, a delete,
 * a rebuild that wrote a file, and the default-list toggle each start a new HostsLoadTask, so the
 * rows and totals are recomputed from the files. Settings live behind DbUtils2.getSettings, and
 * destroying the screen posts an AdBlockRefreshEvent.
 */
package idm.internet.download.manager;

import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.utils.AdBlockRefreshEvent;
import acr.browser.lightning.utils.Utils;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.download.DbUtils2;
import app.download.BackgroundTask;
import app.download.DialogAsyncTask;
import app.download.DownloadDatabase;
import app.download.HttpRequest;
import app.download.HttpResponse2;
import app.download.HostsSource;
import app.download.MaterialDialog;
import app.download.PreferenceStore2;
import app.download.Sentiment;
import app.download.StorageFile;

import idm.clone.internet.download.manager.pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class HostsManagement extends MyAppCompatActivity {

    /**
     * Overrides the base activity's flag so that it is true for this screen.
     */
    @Override
    public boolean isMenuMultiLine() {
        return true;
    }

    /**
     * Binds HostsSource rows to the hosts_row layout. Each row has a "more" area that opens a
     * popup whose actions depend on the source type, so the adapter needs the activity's files
     * directory, assets and dialogs.
     */
    public class HostsAdapter extends ArrayAdapter<HostsSource> {

        /**
         * Captured once at construction. It is prefixed to the stored relative path of every
         * non-internal source when the path is shown.
         */
        private String internalPath;

        /**
         * Passes 0 as the resource id because getView inflates its own layout and never uses
         * ArrayAdapter's default view.
         */
        public HostsAdapter(List<HostsSource> data) {
            super(HostsManagement.this, 0, data);
            this.internalPath = getFilesDir().getAbsolutePath();
        }

        /**
         * Reuses a recycled row when one is given, then rebinds every field and a fresh click
         * listener. Without the rebind, a recycled row would keep the previous item's text and
         * popup target.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder; // view lookup cache stored in tag
            final HostsSource source = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.hosts_row, null, false);
                viewHolder.serial = (MyTextView) convertView.findViewById(R.id.serial);
                viewHolder.added = (MyTextView) convertView.findViewById(R.id.added);
                viewHolder.name = (MyTextView) convertView.findViewById(R.id.name);
                viewHolder.count = (MyTextView) convertView.findViewById(R.id.count);
                viewHolder.path = (MyTextView) convertView.findViewById(R.id.path);
                viewHolder.moreLayout = (LinearLayout) convertView.findViewById(R.id.moreLayout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // The serial is one-based, so the first row, which HostsLoadTask always adds as the
            // internal default list, shows 1.
            viewHolder.serial.setText(String.valueOf(position+1));
            viewHolder.name.setText(Html.fromHtml(source.getName()));
            viewHolder.added.setText(Html.fromHtml(getString(R.string.added)
                    + ": <b>" + DbUtils2.formatTimestamp(source.getDate(), false) + "</b>"));
            // INTERNAL rows show the stored path string as is. Every other type shows filesDir +
            // "/" + path, because imported and online lists store only a file name; for example
            // "hosts-online.txt" becomes "<filesDir>/hosts-online.txt".
            viewHolder.path.setText(Html.fromHtml((source.getType() == HostsSource.SourceType.INTERNAL
                    ? getString(R.string.path) + ": <b>"
                    : getString(R.string.path) + ": <b>" + this.internalPath + "/") + source.getPath() + "</b>"));
            // The count was computed by HostsLoadTask. The database rows are saved with 0, so the
            // number shown here always comes from reading the file.
            viewHolder.count.setText(Html.fromHtml(getString(R.string.total_domains,
                    "<b>" + source.getCount() + "</b>")));

            // add on click listener
            viewHolder.moreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new popup is built on each tap, so the menu visibility below always
                    // reflects the row's current source.
                    PopupMenu popup = new PopupMenu(HostsManagement.this, view);
                    getMenuInflater().inflate(R.menu.menu_hosts_row, popup.getMenu());
                    // INTERNAL lists can only be viewed and shared. ONLINE lists lose only edit.
                    // FILE lists keep all four actions.
                    if (source.getType() == HostsSource.SourceType.INTERNAL) {
                        popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                        popup.getMenu().findItem(R.id.action_delete).setVisible(false);
                    } else if (source.getType() == HostsSource.SourceType.ONLINE) {
                        popup.getMenu().findItem(R.id.action_edit).setVisible(false);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Viewing the internal list first copies the asset out to a real file,
                            // because the openFile call is given an absolute file path and an
                            // asset has none.
                            if (item.getItemId() == R.id.action_view) {

                                try {
                                    // The copy runs in a DialogAsyncTask so the disk work stays
                                    // off the UI thread. Errors are carried in the field and
                                    // reported in onPostExecute on the UI thread.
                                    if (source.getType() == HostsSource.SourceType.INTERNAL) {
                                        new DialogAsyncTask(HostsManagement.this) {
                                            private File file = new File(getFilesDir(), "hosts.txt");
                                            private Throwable error = null;

                                            @Override
                                            public Void doInBackground() {
                                                try {
                                                    copyAssetFile("hosts.txt", file);
                                                } catch (Throwable e) {
                                                    this.error = e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Void result) {
                                                if (error != null) {
                                                    DbUtils2.showError(getApplicationContext(), error.getMessage());
                                                } else {
                                                    try {
                                                        DbUtils2.openFile(HostsManagement.this, file.getAbsolutePath());
                                                    } catch (Exception e) {
                                                        DbUtils2.showError(getApplicationContext(), e.getMessage());
                                                    }
                                                }
                                                super.onPostExecute(result);
                                            }
                                        }.execute();
                                    } else {
                                        // Stored lists already sit in the files directory, so they
                                        // are opened directly without a copy.
                                        DbUtils2.openFile(HostsManagement.this,
                                                new StorageFile(getFilesDir(), source.getPath()).getAbsolutePath());
                                    }
                                    // Returns true once the open or the task has been started. If
                                    // it throws, the error is shown and control falls to the final
                                    // return true.
                                    return true;
                                } catch (Exception e) {
                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                }
                            } else if (item.getItemId() == R.id.action_share) {

                                // Share follows the same path as view: the internal asset is
                                // copied to filesDir/hosts.txt first, and other lists are shared
                                // straight from their stored file.
                                try {
                                    if (source.getType() == HostsSource.SourceType.INTERNAL) {
                                        new DialogAsyncTask(HostsManagement.this) {
                                            private File file = new File(getFilesDir(), "hosts.txt");
                                            private Throwable error = null;

                                            @Override
                                            public Void doInBackground() {
                                                try {
                                                    copyAssetFile("hosts.txt", file);
                                                } catch (Throwable e) {
                                                    this.error = e;
                                                }
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Void result) {
                                                if (error != null) {
                                                    DbUtils2.showError(getApplicationContext(), error.getMessage());
                                                } else {
                                                    try {
                                                        // The share subject is "Checkout " plus the list's
                                                        // display name, and the body text is empty.
                                                        DbUtils2.shareFile(HostsManagement.this, "Checkout " + source.getName(), "",
                                                                file.getAbsolutePath());
                                                    } catch (Exception e) {
                                                        DbUtils2.showError(getApplicationContext(), e.getMessage());
                                                    }
                                                }
                                                super.onPostExecute(result);
                                            }
                                        }.execute();
                                    } else {
                                        DbUtils2.shareFile(HostsManagement.this, "Checkout " + source.getName(), "",
                                                new StorageFile(getFilesDir(), source.getPath()).getAbsolutePath());
                                    }
                                    return true;
                                } catch (Exception e) {
                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                }
                            } else if (item.getItemId() == R.id.action_edit) {

                                // Editing opens the stored file with the same openFile call used
                                // for viewing. This branch is reachable only for FILE rows,
                                // because the popup hides edit for the other types.
                                try {
                                    StorageFile file = new StorageFile(getFilesDir(), source.getPath());
                                    DbUtils2.openFile(HostsManagement.this, file.getAbsolutePath());
                                    return true;
                                } catch (Throwable e) {
                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                }
                            } else if (item.getItemId() == R.id.action_delete) {

                                // Deletion asks first. Only the positive button starts the
                                // background removal.
                                new MaterialDialog.Builder(HostsManagement.this)
                                        .title(R.string.confirm)
                                        .content(Html.fromHtml(getString(R.string.delete_hosts_file,
                                                "\"<b>" + source.getName() + "</b>\"")))
                                        .positiveText(getString(R.string.action_yes))
                                        .negativeText(getString(R.string.action_no))
                                        .onPositive(new MaterialDialog.ButtonClickListener() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, Sentiment which) {
                                                try {
                                                    new DialogAsyncTask(HostsManagement.this) {

                                                        @Override
                                                        public Void doInBackground() {
                                                            // The file delete and the database delete are
                                                            // wrapped separately, so a failure in one still lets
                                                            // the other run.
                                                            try {
                                                                StorageFile file = new StorageFile(
                                                                    getFilesDir(), source.getPath());
                                                                file.delete();
                                                            } catch (Throwable e) {
                                                            }
                                                            // The row is removed by both id and path, using the
                                                            // values taken from the HostsSource bound to this
                                                            // row.
                                                            try {
                                                                DownloadDatabase.getInstance(getApplicationContext())
                                                                        .deleteHostsFile(source.getId(), source.getPath());
                                                            } catch (Throwable e) {
                                                            }
                                                            return null;
                                                        }

                                                        @Override
                                                        public void onPostExecute(Void result) {
                                                            // Reloads and shows success unconditionally, because
                                                            // both background steps swallow their errors.
                                                            new HostsLoadTask().execute();
                                                            DbUtils2.showMessage(getApplicationContext(), getString(R.string.success_action));
                                                            super.onPostExecute(result);
                                                        }
                                                    }.execute();
                                                } catch (Exception e) {
                                                    DbUtils2.showError(getApplicationContext(), e.getMessage());
                                                }
                                            }
                                        }).show();
                            }
                            // Every menu click, including failed ones, is reported as handled.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            return convertView;
        }

        /**
         * Streams an asset into destinationFile in 1 KB chunks until read returns -1. It is used
         * before viewing or sharing the internal list. Any failure propagates to the caller after
         * both streams are closed.
         */
        private void copyAssetFile(String assetFilePath, File destinationFile) throws IOException {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try{
                AssetManager assetManager = getAssets();
                inputStream = assetManager.open(assetFilePath);
                outputStream = new StorageFile(destinationFile).openOutputStream();

                int read = 0;
                // With a 1024-byte buffer, a 2500-byte asset is written as 1024 + 1024 + 452
                // bytes.
                byte[] bytes = new byte[1024];

                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }
                outputStream.flush();
            } catch (Exception e) {
                throw e;
            } finally {
                // Each stream is closed in its own try so that a failure closing the input still
                // lets the output be closed.
                try {
                    inputStream.close();
                } catch (Exception e1) {
                }
                try {
                    outputStream.close();
                } catch (Exception e1) {
                }
            }
        }
    }

    /**
     * Caches the row's child views in the row tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        MyTextView serial;
        MyTextView added;
        MyTextView name;
        MyTextView count;
        MyTextView path;
        LinearLayout moreLayout;
    }

    // methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles the file picked after the floating button launches FolderPicker. The file is
        // normalised into a new list in the files directory and registered in the database.
        super.onActivityResult(requestCode, resultCode, intent);
        // 117 is the request code the floating button passes to startActivityForResult. A result
        // with RESULT_OK and no usable file reaches the invalid_file error below; a cancelled pick
        // shows nothing.
        if (requestCode == 117) {
            if (resultCode == RESULT_OK) {
                // FolderPicker returns the chosen path in the "result" extra.
                String filePath = intent.getStringExtra("result");

                // An empty path or a missing file falls through to the invalid_file error. Only an
                // existing file starts the import and returns early.
                if (!DbUtils2.isEmpty(filePath)) {
                    final StorageFile hostsFile = new StorageFile(filePath);
                    if (hostsFile.exists()) {
                        new DialogAsyncTask(this) {
                            private Throwable error;

                            @Override
                            public Void doInBackground() {
                                Set<String> hosts = new HashSet<>();
                                if (!DbUtils2.getSettings(getApplicationContext()).isDefaultHostsDisabled()) {
                                    // read default domains
                                    BufferedReader br = null;
                                    try {
                                        AssetManager assetManager = getAssets();
                                        br = new BufferedReader(new InputStreamReader(assetManager.open("hosts.txt")));
                                        String line;
                                        while ((line = br.readLine()) != null) {
                                            line = line.trim();
                                            if (!DbUtils2.isEmpty(line)) {
                                                hosts.add(line);
                                            }
                                        }
                                    } catch(Exception e){
                                    } finally { Utils.close(br); }
                                }

                                BufferedReader br = null;
                                OutputStream os = null;
                                try {
                                    // The name is "hosts-" plus the current epoch milliseconds, so
                                    // repeated imports each get their own file and none overwrites
                                    // an earlier one.
                                    String fileName = "hosts-" + System.currentTimeMillis() + ".txt";
                                    StorageFile file = new StorageFile(getFilesDir(), fileName);
                                    os = file.openOutputStream();
                                    // Reads the user's file and writes each usable line back as a
                                    // bare host, one per line, for HostsLoadTask to count later.
                                    br = new BufferedReader(new InputStreamReader(hostsFile.openInputStream2()));
                                    String line;
                                    while((line = br.readLine()) != null){
                                        // The try sits inside the loop, so a line that makes
                                        // extractHost throw is skipped and the rest of the file is
                                        // still imported.
                                        try {
                                            // Lines for which extractHost yields nothing usable
                                            // are dropped rather than written as blank lines.
                                            line = DbUtils2.extractHost(line);
                                            if(!DbUtils2.isEmpty(line)){
                                                os.write(line.getBytes());
                                                os.write("\n".getBytes());
                                            }
                                        } catch (Exception e){}
                                    }
                                    // After the flush, a FILE-type row is saved. The picked file's
                                    // name becomes the display name and the new file's name
                                    // becomes the stored path. The count is 0 because
                                    // HostsLoadTask recounts the file.
                                    os.flush();

                                    // success
                                    DownloadDatabase.getInstance(getApplicationContext())
                                            .saveHostsFile(new HostsSource(HostsSource.SourceType.FILE, -1,
                                                    hostsFile.getName(), file.getName(),
                                                    0, System.currentTimeMillis()));
                                } catch (Throwable e) {
                                    // Any failure while opening, writing or saving skips the
                                    // success path. onPostExecute then shows the message and does
                                    // not reload.
                                    error = e;
                                } finally {

                                    // Streams are closed whether the import succeeded or failed.
                                    Utils.close(br);
                                    Utils.close(os);
                                    hosts.clear();
                                }
                                return null;
                            }

                            @Override
                            public void onPostExecute(Void result) {
                                // On success the list is reloaded so the new file's count and the
                                // unique total appear; on failure the current rows stay as they
                                // are.
                                if (error != null) {
                                    DbUtils2.showError(getApplicationContext(), error.getMessage());
                                } else {
                                    new HostsLoadTask().execute();
                                    DbUtils2.showMessage(getApplicationContext(), getString(R.string.success_action));
                                }
                                super.onPostExecute(result);
                            }
                        }.execute();
                        return;
                    }
                }
                // Reached for an empty path or a path to a file that does not exist.
                DbUtils2.showError(getApplicationContext(), getString(R.string.invalid_file));
            }
        }
    }

    /**
     * Binds the views, sets up the toolbar and the import button, then starts the first
     * HostsLoadTask. The task's onPreExecute hides the content until the counts are ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hosts_management);
        this.progressWheel = (MaterialProgressBar) findViewById(R.id.progressWheel);
        // The progress bar is visible from the start and is hidden only by
        // HostsLoadTask.onPostExecute.
        this.progressWheel.setVisibility(View.VISIBLE);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.hostsList = (ListView) findViewById(R.id.hosts_list);
        this.totalCount = (MyTextView) findViewById(R.id.totalCount);
        this.totalCount.setTextColor(DbUtils2.getTextColor(getApplicationContext()));
        this.note = (MyTextView) findViewById(R.id.note);
        this.line = findViewById(R.id.line);
        // Any trailing period is removed from hosts_note before ". " and the extra text are
        // appended, so exactly one period joins them; for example "Note." becomes "Note" + ". " +
        // extra.
        this.note.setText(DbUtils2.removeSuffix(getString(R.string.hosts_note).trim(), ".").trim()
                + ". " + getString(R.string.hosts_note_extra, getString(R.string.my_app_name)));
        this.note.setTextColor(DbUtils2.getTextColor(getApplicationContext()));

        // fab
        this.fab = (FloatingActionButton) findViewById(R.id.fab);

        // initialize adapter
        this.adapter = new HostsAdapter(new ArrayList<HostsSource>());
        // The adapter starts empty. HostsLoadTask clears and refills it on each load.
        this.hostsList.setAdapter(this.adapter);

        // tool bar
        toolbar.setTitle(getString(R.string.hosts_management));
        try
        {
            // A failure here is swallowed. The toolbar's title, icon and navigation listener are
            // still set on the view itself.
            setSupportActionBar(toolbar);
        }
        catch (Exception ex)
        {

        }
        // The back arrow closes this screen.
        toolbar.setNavigationIcon(R.drawable.ic_action_back_arrow);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {finish();} catch (Exception e){}
            }
        });

        this.fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens FolderPicker at the default download path. The 117 passed both as the
                    // "type" extra and as the request code is what onActivityResult checks for.
                    startActivityForResult(new Intent(getApplicationContext(), FolderPicker.class)
                            .putExtra("type", 117)
                            .putExtra("path", DbUtils2.getDefaultPath()), 117);
                } catch (Exception e){}
            }
        });

        // load hosts
        new HostsLoadTask().execute();
    }

    /**
     * Rebuilds the menu from scratch, then syncs the check marks and the auto-rebuild title with
     * the stored settings.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps the items from being added twice when the menu is created again.
        menu.clear();
        getMenuInflater().inflate(R.menu.host_management, menu);

        // The null checks let the method run even when a menu item is absent from the inflated
        // layout.
        MenuItem item = menu.findItem(R.id.action_use_hosts_to_block_website);
        if(item != null) item.setChecked(DbUtils2.getSettings(getApplicationContext()).isHostsBlockingEnabled());

        item = menu.findItem(R.id.action_disable_default_hosts_file);
        if(item != null) item.setChecked(DbUtils2.getSettings(getApplicationContext()).isDefaultHostsDisabled());

        item = menu.findItem(R.id.action_download_rebuild_hosts_auto);
        if(item != null) {
            // A period of 0 or less is shown as "(never)" instead of a day count; 3 shows as "3".
            int hostsRebuildDays = DbUtils2.getSettings(getApplicationContext()).getHostsRebuildDays();
            item.setTitle(DbUtils2.formatStringRes(HostsManagement.this, R.string.auto_download_rebuild_hosts_every_x_days,
                    hostsRebuildDays > 0 ? String.valueOf(hostsRebuildDays)
                    : "(" + getString(R.string.never) + ")"));
        }
        return true;
    }

    /**
     * Posts an AdBlockRefreshEvent on the app bus whenever the screen is destroyed. Any failure is
     * swallowed so that super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        // post event bus
        try{BrowserApp.getBus(getApplicationContext()).post(new AdBlockRefreshEvent());}catch (Throwable e){}
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Every branch that does not return early falls through to return
     * true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_use_hosts_to_block_website) {
            // Checkable items are not toggled automatically, so the state is flipped here and the
            // new value is saved.
            item.setChecked(!item.isChecked());
            DbUtils2.getSettings(getApplicationContext()).setHostsBlockingEnabled(getApplicationContext(), item.isChecked());
        }

        else if (item.getItemId() == R.id.action_disable_default_hosts_file) {
            // Changing the default-list setting changes both the internal row's count and the
            // unique total, so the list is reloaded.
            item.setChecked(!item.isChecked());
            DbUtils2.getSettings(getApplicationContext()).setDefaultHostsDisabled(getApplicationContext(), item.isChecked());

            // reload hosts
            new HostsLoadTask().execute();



        }

        else if (item.getItemId() == R.id.action_manage_whitelist) {
            // The whitelist and sources screens are opened without waiting for a result.
            startActivity(new Intent(this, HostsWhitelistManagement.class));
            return true;
        }

        else if (item.getItemId() == R.id.action_hosts_sources) {
            startActivity(new Intent(this, HostsSourceManagement.class));
            return true;
        }

        else if (item.getItemId() == R.id.action_download_rebuild_hosts_auto) {

            // The current period pre-fills the input only when it is positive. Otherwise the field
            // starts empty, and allowEmptyInput(false) requires the user to type a value.
            int hostsRebuildDays = DbUtils2.getSettings(getApplicationContext()).getHostsRebuildDays();
            new MaterialDialog.Builder(this)
                .autoDismiss(true)
                .title(getString(R.string.auto_download_rebuild_hosts_every_x_days, "n"))
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(null, hostsRebuildDays > 0 ? String.valueOf(hostsRebuildDays) : null, true,
                        new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {}
                })
                .allowEmptyInput(false)
                .positiveText(getString(R.string.action_save))
                .negativeText(getString(R.string.action_cancel))
                .onPositive(new MaterialDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MaterialDialog dialog, Sentiment which) {
                        // Input that cannot be parsed becomes 0. For example "7" gives 7, while
                        // "abc" gives 0 and turns automatic rebuilding off.
                        int days = DbUtils2.parseIntOrDefault(dialog.getInputField().getText().toString().trim(), 0);
                        DbUtils2.getSettings(getApplicationContext()).setHostsRebuildDays(days);

                        // save to pref store
                        PreferenceStore2 pref = DbUtils2.getPrefsStore(getApplicationContext());
                        // A positive period is stored under hosts_auto_download_period. A value of
                        // 0 or less removes the key rather than storing it.
                        if(days > 0){
                            pref.putInt("hosts_auto_download_period", days);
                        } else {
                            pref.remove("hosts_auto_download_period");
                        }

                        // update menu item
                        MenuItem mi = toolbar.getMenu().findItem(R.id.action_download_rebuild_hosts_auto);
                        // Updates the visible title right away without rebuilding the menu. The
                        // null check covers a menu that lacks the item.
                        if(mi != null) {
                            mi.setTitle(DbUtils2.formatStringRes(HostsManagement.this, R.string.auto_download_rebuild_hosts_every_x_days,
                                    days > 0 ? String.valueOf(days)
                                    : "(" + getString(R.string.never) + ")"));
                        }
                    }
                }).show();
        }

        else if (item.getItemId() == R.id.action_download_rebuild_hosts) {
            // Downloads every configured source URL and merges the domains into a single
            // deduplicated set. The result is written to hosts-online.txt and registered as an
            // ONLINE list, with a progress dialog counting the URLs.
            new DialogAsyncTask(this, true, 0) {
                // Holds the most recent failure. A later failing URL replaces an earlier one, so
                // only the last message is shown.
                private Throwable error = null;
                // Merged across all URLs, so a domain listed by several sources is written once.
                private final Set<String> hosts = new HashSet<>();
                // Set just before the output file is opened. It tells onPostExecute whether an
                // error came with a file that was at least started.
                private boolean wroteFile = false;

                @Override
                public Void doInBackground() {
                    // All work is delegated to loadHosts, which records failures in error instead
                    // of throwing.
                    return loadHosts();
                }

                @Override
                public void onPostExecute(Void result) {
                    // super runs first, then a cancelled task stops without reloading or showing
                    // any message.
                    super.onPostExecute(result);
                    if(isCancelled()) {
                        return;
                    }
                    // Reloads on full success, and also on partial success when a file was written
                    // despite a per-URL error.
                    if (error == null|| wroteFile) {
                        new HostsLoadTask().execute();
                    }
                    if (error != null) {
                        // With wroteFile true the error is shown in a dialog as a partial success,
                        // because some sources were merged. Without a file it is a plain error
                        // message.
                        if(wroteFile){
                            new MaterialDialog.Builder(HostsManagement.this)
                                .title(R.string.information)
                                .cancelable(false)
                                .content(getBoldString(R.string.partial_success_action_error_message_x,
                                        error.getMessage()))
                                .positiveText(R.string.action_ok)
                                .show();
                        } else {
                            DbUtils2.showError(getApplicationContext(), error.getMessage());
                        }
                    }
                    else {
                        DbUtils2.showMessage(getApplicationContext(), getString(R.string.success_action));
                    }
                }

                // Sets the dialog's maximum to the number of URLs. Any failure reaching the dialog
                // is swallowed so that the download continues.
                private void setupProgress(List<String> urls){
                    try{
                        getDialog().setMax(urls.size()); getDialog().setProgress(0);
                    } catch (Throwable e){}
                }

                // Shows the number of URLs processed so far; failures are swallowed as in
                // setupProgress.
                private void updateProgress(AtomicInteger progress){
                    try{
                        getDialog().setProgress(progress.get());
                    } catch (Throwable e){}
                }

                // Fetches each URL in order, adds the extracted hosts to the set, then writes the
                // set and saves the database row only when at least one host was found. Any error
                // thrown outside the per-URL handler, including the empty-sources case, ends up in
                // error.
                private Void loadHosts() {
                    try {
                        List<String> hostUrls = DownloadDatabase.getInstance(getApplicationContext()).getSourceHosts();
                        // With no configured sources the method fails before any network work, and
                        // wroteFile stays false.
                        if(hostUrls.size() == 0){
                            throw new Exception(getString(R.string.err_no_hosts_sources));
                        }

                        // The dialog belongs to the UI thread, so its setup is posted there from
                        // this background method.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupProgress(hostUrls);
                            }
                        });

                        // The counter is final so the posted Runnables can capture it. Each
                        // Runnable reads its current value when it runs.
                        final AtomicInteger atomicInteger = new AtomicInteger(0);
                        for(String hostUrl: hostUrls){
                            // Checked before each URL, so a cancel stops the loop before the next
                            // request begins.
                            if(isCancelled()) break;

                            // open connection & get input stream
                            HttpResponse2 response = null;
                            BufferedInputStream input = null;
                            try {
                                // create builder
                                URL url = DbUtils2.toUrl(hostUrl);
                                // Each URL gets its own request. The client is created per call
                                // and uses the proxy only when the proxy setting is on.
                                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder()
                                        .url(url);

                                // add custom headers
                                builder.header("Accept-Encoding", "gzip, deflate");
                                builder.header("CONNECT_TIMEOUT", "120000");
                                builder.header("READ_TIMEOUT", "120000");

                                // make the request
                                response = DbUtils2.createHttpClient(DbUtils2.getSettings(getApplicationContext()).isProxyEnabled())
                                        .newCall(builder.build()).execute();

                                // check status code
                                int statusCode = response.getStatusCode();
                                // A cancel that arrives during the request ends the loop without
                                // reading the body.
                                if(isCancelled()) break;

                                // Only 200 and 206 responses are parsed. Any other status still
                                // counts toward progress but adds no hosts.
                                if(statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_PARTIAL){
                                    // The content type is resolved from the header, the encoding
                                    // and the response charset; only an HTML result is skipped
                                    // below.
                                    String cType = DbUtils2.buildContentType(response.getContentType(), response.getEncoding());
                                    String contentType = DbUtils2.resolveContentType(cType, response,
                                            DbUtils2.getResponseCharset(response, statusCode == HttpURLConnection.HTTP_PARTIAL));

                                    // html responses are skipped and not counted in the progress
                                    if(contentType.contains("text/html")){
                                        continue;
                                    }

                                    // open connection
                                    input = new BufferedInputStream(response.getBody(), 8192);
                                    // The body is read line by line and each line goes through the
                                    // same extractHost step used for imports.
                                    BufferedReader br = new BufferedReader(new InputStreamReader(input));

                                    String line;
                                    while((line = br.readLine()) != null){
                                        // cancelled while reading: stop without writing the hosts file
                                        if(isCancelled()) return null;
                                        // extractHost turns each raw line into a host. Empty
                                        // results are dropped, and duplicates merge in the set.
                                        line = DbUtils2.extractHost(line);
                                        if(!DbUtils2.isEmpty(line)){
                                            hosts.add(line);
                                        }
                                    }
                                }

                                // update progress
                                atomicInteger.incrementAndGet();
                                // Progress advances once per URL that ends without an exception;
                                // failing URLs and skipped HTML responses do not advance it.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateProgress(atomicInteger);
                                    }
                                });
                            } catch(Throwable e){
                                // When the proxy is enabled in settings and the proxy info is
                                // present and enabled, the error is rebuilt as a proxy error whose
                                // messages depend on the kind of exception. Otherwise the raw
                                // exception is kept. The loop then moves on to the next URL.
                                try {
                                    if(DbUtils2.getSettings(getApplicationContext()).isProxyEnabled()
                                            && DbUtils2.getProxyInfo() != null && DbUtils2.getProxyInfo().isEnabled()){
                                        if(e instanceof ProtocolException){
                                            error = DbUtils2.createProxyError(HostsManagement.this, DbUtils2.getProxyInfo(), e, 109,
                                            getString(R.string.protocol_error), getString(R.string.protocol_error_proxy));
                                        } else if(e instanceof UnknownHostException){
                                            error = DbUtils2.createProxyError(HostsManagement.this, DbUtils2.getProxyInfo(), e, 109,
                                            getString(R.string.unable_resolve_host), getString(R.string.unable_resolve_host_proxy));
                                        } else {
                                            error = DbUtils2.createProxyError(HostsManagement.this, DbUtils2.getProxyInfo(), e, 109,
                                            getString(R.string.unable_connect_host), getString(R.string.unable_connect_host_proxy));
                                        }
                                    } else {
                                        error = e;
                                    }
                                } catch (Throwable ex) {
                                    // If building the proxy error itself throws, the original
                                    // exception is kept.
                                    error = e;
                                }
                                e.printStackTrace();
                            }
                            finally {
                                // Closed after every URL, whether it succeeded, failed or was
                                // skipped.
                                DbUtils2.closeQuietly(input);
                                DbUtils2.closeQuietly(response);
                            }
                        }

                        // No hosts and no recorded error means every source answered with nothing
                        // usable, so a "no host" error is raised. No hosts with an error keeps
                        // that error.
                        if(hosts.size() == 0){
                            if(error == null){
                                throw new Exception(getString(R.string.err_no_host_url));
                            }
                        }
                        else {
                            // write hosts to file
                            OutputStream os = null;
                            try {
                                // Because the flag is set before the write, a failure while
                                // writing or saving is reported through the partial-success
                                // dialog.
                                wroteFile = true;

                                // The name is fixed, so each rebuild writes hosts-online.txt
                                // again.
                                StorageFile file = new StorageFile(getFilesDir(), "hosts-online.txt");
                                os = file.openOutputStream();
                                for(String line : hosts) {
                                    os.write(line.getBytes());
                                    os.write("\n".getBytes());
                                }
                                // After the flush, an ONLINE row is saved with id -1 and count 0.
                                // Its display name comes from a string resource and its path is
                                // the file name.
                                os.flush();

                                // success
                                DownloadDatabase.getInstance(getApplicationContext())
                                        .saveHostsFile(new HostsSource(HostsSource.SourceType.ONLINE, -1,
                                                getString(R.string.online_hosts_repository), file.getName(),  0,
                                                System.currentTimeMillis()));
                            } finally {
                                // Only the output stream is closed here. A write error still
                                // reaches the outer catch and is stored in error.
                                DbUtils2.closeQuietly(os);
                            }
                        }
                    } catch (Throwable e) {
                        // Catches the empty-sources exception, the no-host exception and any write
                        // or save failure.
                        error = e;
                    } finally {
                        // The merged set is emptied however the method ends. The counts shown next
                        // come from HostsLoadTask reading the file.
                        hosts.clear();
                    }
                    return null;
                }
            }.execute();
        }

        else if (item.getItemId() == R.id.action_help) {
            // The help text is built with bold formatting from string resources and shown in a
            // dialog that must be dismissed with OK.
            SpannableString helpMessage = new SpannableString(
                    getBoldString(R.string.note_adblock_hosts_false_positives,
                            getString(R.string.hosts_management),
                            getString(R.string.disable_adblocker_website), "https://www.app-support.example/contact"));
            // Turns any web addresses in the text into tappable links.
            Linkify.addLinks(helpMessage, Linkify.WEB_URLS);
            new MaterialDialog.Builder(this)
                    .title(R.string.information)
                    .cancelable(false)
                    .content(helpMessage)
                    .positiveText(R.string.action_ok)
                    .show();
        }

        // Reports every item as handled, including ids not matched above.
        return true;
    }

    // async stuff
    private class HostsLoadTask extends BackgroundTask<Void> {

        /**
         * Filled in the background with one entry per stored list, each carrying a freshly counted
         * size. onPostExecute copies it into the adapter and then clears it. Each load uses a new
         * task, so the lists are never shared between runs.
         */
        List<HostsSource> sources;
        /**
         * The size of the set merging the default list and every stored file. A domain found in
         * several lists counts once.
         */
        long uniqueDomains;
        /**
         * Stays 0 while the default list is disabled, because it is assigned only inside that
         * branch.
         */
        long internalDomains;

        /**
         * Starts every counter at zero so a failure partway through the background work still
         * leaves defined values.
         */
        HostsLoadTask(){
            this.sources = new ArrayList<>();
            this.uniqueDomains = 0;
            this.internalDomains = 0;
        }

        /**
         * Reads the default asset, if enabled, then each stored file into one set. Each stored
         * file gets its own line count. All errors are swallowed, so a failure shows whatever was
         * gathered up to that point.
         */
        @Override
        public Void doInBackground() {
            try {
                Set<String> hosts = new HashSet<>();
                // The asset is read only when the default list is enabled, so turning it off
                // removes its domains from the unique total.
                if (!DbUtils2.getSettings(getApplicationContext()).isDefaultHostsDisabled()) {
                    // read default domains
                    AssetManager assetManager = getAssets();
                    BufferedReader br = null;
                    try {
                        br = new BufferedReader(new InputStreamReader(assetManager.open("hosts.txt")));
                        String line;
                        while ((line = br.readLine()) != null) {
                            line = line.trim();
                            if (!DbUtils2.isEmpty(line)) {
                                hosts.add(line);
                            }
                        }
                    } catch(Exception e){
                    } finally { Utils.close(br); }
                    // Taken from the set, so duplicate lines in the asset count once. For example,
                    // asset lines a, b, a give 2.
                    internalDomains = hosts.size();
                }

                // read other hosts file domains
                List<HostsSource> sources = DownloadDatabase.getInstance(getApplicationContext()).getHostsFiles();
                // The local sources list from the database hides the field of the same name.
                // Results go into this.sources, and the later clear() empties only the database
                // list.
                for (HostsSource source : sources) {

                    // read
                    BufferedReader br = null;
                    // Counts every non-empty trimmed line, duplicates included, unlike the unique
                    // total. A file with b, c, c counts 3. A read error keeps the count reached so
                    // far.
                    long count = 0;
                    try {
                        // sources without an existing file are still listed, with a count of 0
                        if(!DbUtils2.isEmpty(source.getPath())) {
                            StorageFile file = new StorageFile(getFilesDir(), source.getPath());
                            if(file.exists()){
                                br = new BufferedReader(new InputStreamReader(file.openInputStream2()));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    line = line.trim();
                                    if (!DbUtils2.isEmpty(line)) {
                                        hosts.add(line);
                                        count += 1;
                                    }
                                }
                            }
                        }
                    } catch(Exception e){
                    } finally { Utils.close(br); }

                    // add
                    this.sources.add(new HostsSource(source.getType(), source.getId(), source.getName(),
                            source.getPath(), count, source.getDate()));
                }

                // unique domains
                sources.clear();
                // With the default list a, b and one file b, c, c, the total is 3 (a, b, c).
                this.uniqueDomains = hosts.size();
                hosts.clear();
            } catch (Throwable e){
            }
            // The outer catch swallows every error, so onPostExecute always runs with whatever
            // counts were reached.
            return null;
        }

        /**
         * The default list is always added first, even when it is disabled; in that case its name
         * gets a warning-colored disabled marker and its count is 0. The stored lists follow, and
         * then the hidden views are shown again.
         */
        @Override
        public void onPostExecute(Void result) {
            progressWheel.setVisibility(View.GONE);
            // Clearing first stops rows from an earlier load from being duplicated.
            adapter.clear();

            // add internal
            adapter.add(new HostsSource(HostsSource.SourceType.INTERNAL, -1,
                    getString(R.string.agent_default) + (DbUtils2.getSettings(getApplicationContext()).isDefaultHostsDisabled()
                    ? " <font color='" + DbUtils2.getWarningColor(getApplicationContext()) + "'>("
                    + getString(R.string.state_disabled) + ")</font>" : ""), getString(R.string.internal),
                    internalDomains, 1503989302000L));

            // add others
            for(HostsSource source2:sources) {
                // Rows keep the order in which the database returned them.
                adapter.add(source2);
            }
            // The task's list is cleared once its entries have been handed to the adapter.
            sources.clear();

            totalCount.setText(Html.fromHtml(getString(R.string.total_unique_domains,
                            "<b>" + this.uniqueDomains + "</b>")));
            note.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            totalCount.setVisibility(View.VISIBLE);
            fab.setVisibility(View.VISIBLE);
            hostsList.setVisibility(View.VISIBLE);

            // Refreshes the ListView after the clear and all the adds.
            adapter.notifyDataSetChanged();
        }

        /**
         * Hides the list, totals, note, divider and import button while loading and shows the
         * progress bar. onPostExecute reverses this.
         */
        @Override
        public void onPreExecute() {
            progressWheel.setVisibility(View.VISIBLE);
            note.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
            totalCount.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            hostsList.setVisibility(View.GONE);
        }

    }

    /*---------------------------------Variables-----------------------------------*/
    private HostsAdapter adapter;
    /**
     * These views are bound in onCreate and then shown, hidden and refilled by HostsLoadTask on
     * the UI thread.
     */
    private MaterialProgressBar progressWheel;
    private MyTextView totalCount;
    private MyTextView note;
    private ListView hostsList;
    private View line;
    private FloatingActionButton fab;
    private Toolbar toolbar;
}
