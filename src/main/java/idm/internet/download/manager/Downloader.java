/*
 * Takes an incoming view or share intent and turns the links in it into downloads. It gathers
 * headers, cookie, user agent, referrer and file names from the extras, then takes one of three
 * paths. It can hand every link straight to DownloadService, or open a multi-link selection dialog
 * (LinkPreviewTask, then LinkImportTask), or open the detailed add dialog for a single link
 * (showDownloadDialogInternal, then buildDownloadDialog). The add dialog binds its views to one
 * DownloadInfo and keeps its background resolve and fetch tasks in AtomicReferences, so the cancel
 * button and the dismiss listener can stop them. Activity-wide state links these flows:
 * folderPicked and locationEdittext for folder results, activityResultListener for dialogs that
 * take results over, and pendingIntent for clipboard reads that must wait for window focus.
 */
package idm.internet.download.manager;

import acr.browser.lightning.app.BrowserApp;
import acr.browser.lightning.app.IDMContextWrapper;
import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.FileNameView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.ETextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.ActivityResultHost;
import app.download.ActivityResultListener;
import app.download.AppDialog;
import app.download.MaterialDialog;
import app.download.BackgroundTask;
import app.download.BackgroundTask2;
import app.download.ColorArrayAdapter;
import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DialogButton;
import app.download.DialogHost;
import app.download.DialogUtils;
import app.download.DownloadDatabase;
import app.download.DownloadEntry;
import app.download.DownloadItem;
import app.download.DownloadRowWriter;
import app.download.DownloadTaskManager;
import app.download.FetchTask;
import app.download.HttpResponse2;
import app.download.IconPopupMenu;
import app.download.LinkSource;
import app.download.NaturalOrderComparator;
import app.download.ServerAccount;
import app.download.StorageFile;
import app.download.TaskExecutor;
import app.download.TaskHost;
import app.download.TorrentResolveTask;
import app.download.TriState;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class Downloader extends AppCompatActivity implements TaskHost, MegaFolderDialog.FilesLoadedListener, ActivityResultHost, DialogHost {
    /**
     * Lazily filled by isDarkTheme from the settings. Null means the setting has not been read
     * yet, so it is read at most once per activity instance and later settings changes are not
     * picked up here.
     */
    public Boolean darkThemeCache;
    /**
     * When non-null, onActivityResult forwards every result here and skips its own folder-picker
     * handling. LinkPreviewTask installs one when its dialog is shown and clears it on dismiss.
     */
    public ActivityResultListener activityResultListener;
    /**
     * A clipboard-driven intent parked by handleIntent until the window has focus.
     * onWindowFocusChanged replays it, and handleIntent resets it to null once it actually reads
     * the clipboard.
     */
    public Intent pendingIntent;
    /**
     * Location field of the most recently built add dialog. onActivityResult writes a picked
     * folder into it when no activityResultListener is installed.
     */
    public MaterialEditText locationEdittext;
    /**
     * Becomes true once the user picks a folder through the picker. After that, category and
     * file-name changes stop rewriting the save path, so a manual choice is not overwritten.
     */
    public final AtomicBoolean folderPicked = new AtomicBoolean(false);
    /**
     * Created with only the running-state query action. onCreate adds the foreground, media and
     * location actions to the same filter just before it registers stateReceiver.
     */
    public final IntentFilter runningStateFilter = new IntentFilter("idm.internet.download.manager.plus:action_check_app_running_state");
    /**
     * Volatile because receivers and background callbacks read it. It is set first in onDestroy,
     * so finish calls and the running-state reply can see that the activity is going away.
     */
    public volatile boolean activityDestroyed = false;
    public volatile boolean intentActive = true;
    /**
     * Mirrors the last onWindowFocusChanged value. Clipboard intents are deferred until this is
     * true.
     */
    public boolean windowFocused = false;
    /**
     * Read from the hide_browser_option extra, and it keeps its previous value when the extra is
     * absent. While true, buildDownloadDialog leaves the open-in-browser button hidden.
     */
    public boolean noBrowserOption = false;
    /**
     * True only when the intent asks for link text as the file name and also carries a non-empty
     * extra_filename. The add dialog then shows the use-link-text toggle, and the plain fetch gets
     * no file-name hint.
     */
    public boolean filenameFromIntent = false;
    public String intentFileName = null;
    /**
     * While true, onBackPressed swallows the press. Hosted dialogs change it through
     * setDisableBackPress.
     */
    public final AtomicBoolean disableBackPress = new AtomicBoolean(false);
    /**
     * Replies to ordered broadcasts through setResultCode. For the running-state query it answers
     * 0 once the activity is destroyed, otherwise -1. Actions that DbUtils2 treats as app-running
     * start database init on TaskExecutor and set no result. The foreground action answers 0 when
     * DownloadHelper.running is false, else -1. Any other action returns without a reply, and
     * every exception is swallowed so a malformed broadcast cannot crash the activity.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (DbUtils2.isEmpty(action)) {
                    return;
                }
                // -1 is the reply by default; only the branches below lower it to 0.
                int resultCode = -1;
                if (action.compareTo("idm.internet.download.manager.plus:action_check_app_running_state") == 0) {
                    if (activityDestroyed) {
                        setResultCode(0);
                        return;
                    }
                } else {
                    // Checked before the foreground action so these broadcasts only trigger a
                    // background database init, off the main thread, and return before any result
                    // code is set.
                    if (DbUtils2.isAppRunningAction(action)) {
                        TaskExecutor.getInstance().execute(() -> DbUtils2.initDatabase(context));
                        return;
                    }
                    if (action.compareTo("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND") != 0) {
                        return;
                    }
                    if (!DownloadHelper.running.get()) {
                        resultCode = 0;
                    }
                }
                setResultCode(resultCode);
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * Changes visibility only when it differs and reports whether it did. A null view or an
     * unchanged value returns false, e.g. GONE to GONE gives false, VISIBLE to GONE gives true.
     */
    public static boolean setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
            return true;
        }
        return false;
    }

    /**
     * Click handler for the dialog's error line. The view's tag chooses the action. Tag "-9999"
     * copies every field of the dialog into info and hands that entry to the main activity. Tag
     * "119" opens MainActivity. Any other tag, or an exception in those branches, falls through to
     * a popup that shows the error text. Both tag branches dismiss the add dialog.
     */
    private void onErrorClicked(TextView errorView, DownloadInfo info, MaterialEditText locationText,
            MaterialBetterSpinner categorySpinner, MaterialEditText linkText, FileNameView fileNameView,
            CheckBox wifiOnly, CheckBox retry, CheckBox advanceDownload, CheckBox disableFileMove, CheckBox proxy,
            SeekBar threadSlider, SeekBar speedSlider, MaterialEditText userText, MaterialEditText passText,
            AppDialog dialog, View view) {
        try {
            String tag;
            if (errorView.getTag() != null) {
                tag = String.valueOf(errorView.getTag());
            } else {
                tag = "";
            }
            // Every field is read back into info here so the main activity gets the user's current
            // edits rather than the values the dialog opened with.
            if (tag.equals("-9999")) {
                info.setSavePath(DbUtils2.textOf(locationText));
                // The category comes from the spinner's tag, which the selection and file-name
                // listeners keep as an Integer. 7 is the fallback when the tag cannot be read as a
                // number.
                info.setCategory(DbUtils2.toInt(categorySpinner.getTag(), 7));
                info.setUrl(linkText.getText().toString());
                info.setFileName(DbUtils2.sanitizeFileName(fileNameView.getFileNameWithExtension()));
                info.setWifiOnly(wifiOnly.isChecked());
                info.setRetry(retry.isChecked());
                info.setAdvanceDownload(advanceDownload.isChecked());
                info.setDisableFileMove(disableFileMove.ۦۖۢ());
                info.setUseProxy(proxy.isChecked());
                // Slider progress is zero-based, so the part count is progress + 1; progress 3
                // gives 4 parts.
                info.setThreadCount(threadSlider.getProgress() + 1, true);
                info.setSpeedLimit(DbUtils2.speedFromProgress(speedSlider.getProgress(), false));
                info.setCredentials(userText.getText().toString().trim(), passText.getText().toString().trim());
                // Flag 131072 is the platform's reorder-to-front value, so an existing main
                // activity is brought forward rather than stacked again. The entry travels as a
                // one-element ArrayList under extra_download_info_list.
                startActivity(new Intent(getApplicationContext(),
                        DownloadHelper.getMainActivityClass(getApplicationContext(), false))
                        .putExtra("reordered", true).addFlags(131072).putExtra("extra_called_from_within_app", true)
                        .putExtra("extra_download_info_list",
                        new ArrayList(Collections.singletonList(info.copy(true)))));
                dialog.dismiss();
                return;
            }
            if (tag.equals(String.valueOf(119))) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                dialog.dismiss();
                return;
            }
        } catch (Exception ignored) {
        }
        // Reached when the tag matched neither action or those branches threw. The text is shown
        // only when it is non-empty.
        String message;
        if (errorView.getText() != null) {
            message = errorView.getText().toString();
        } else {
            message = null;
        }
        // Drops a leading title_error string followed by ": " because the popup's title already
        // says error. For example, a message of that prefix plus "Timeout" shows just "Timeout".
        if (!DbUtils2.isEmpty(message)) {
            new AppDialog.Builder(this).title(getString(R.string.title_error) + "!")
                    .content(message.startsWith(getString(R.string.title_error) + ": ")
                    ? message.substring((getString(R.string.title_error) + ": ").length()) : message)
                    .positiveText(getString(R.string.action_ok)).show();
        }
    }

    /**
     * Negative-button handler of the add dialog. Each of the three task references is cancelled
     * and then cleared, so a late callback finds nothing to act on. A torrent file at the
     * torrent's path is then deleted when torrent support is on and the DAO reports no other
     * active download with the same info hash. Deletion errors are ignored, and the dialog is
     * dismissed in every case.
     */
    public static void cancelAndDismiss(AtomicReference<BackgroundTask2> resolveTaskRef,
            AtomicReference<TorrentResolveTask> torrentTaskRef, AtomicReference<FetchTask> fetchTaskRef,
            DownloadInfo info, AppDialog dialog, DialogButton action) {
        // The get and set pairs are not atomic with each other; cancelling before clearing keeps a
        // running task from being dropped without being stopped.
        if (resolveTaskRef.get() != null) {
            resolveTaskRef.get().cancel();
            resolveTaskRef.set(null);
        }
        if (torrentTaskRef.get() != null) {
            torrentTaskRef.get().cancel();
            torrentTaskRef.set(null);
        }
        if (fetchTaskRef.get() != null) {
            fetchTaskRef.get().cancel();
            fetchTaskRef.set(null);
        }
        try {
            // Remove a copied torrent file that no active download uses
            if (info.isTorrent() && DbUtils2.isTorrentEnabled() && !DbUtils2.isEmpty(info.getTorrent().getFilePath())
                    && !DownloadTaskManager.getInstance().getDownloadDao().isActive(info.getInfoHash(), info.getId())) {
                new StorageFile(info.getTorrent().getFilePath()).deleteFile();
            }
        } catch (Exception ignored) {
        }
        // Dismissal happens after cleanup so the dismiss listener sees references that are already
        // cleared.
        dialog.dismiss();
    }

    /**
     * Thin wrapper over DialogUtils.adjustDialog, posted from onDialogShown once the dialog is on
     * screen.
     */
    public static void refreshDialog(AppDialog dialog) {
        DialogUtils.adjustDialog(dialog);
    }

    /**
     * Show listener of the add dialog. The torrent-files, trackers and open-in-browser buttons are
     * wired here because their handlers need the DialogInterface, which only exists once the
     * dialog is shown.
     */
    private void onDialogShown(AppCompatButton selectTorrentFiles, DownloadInfo info, TextView sizeText,
            AppCompatButton editTrackers, View openBrowser, MaterialEditText linkText, View root, AppDialog dialog,
            DialogInterface dialogInterface) {
        selectTorrentFiles.setOnClickListener(v -> showTorrentFiles(dialogInterface, info, sizeText, v));
        editTrackers.setOnClickListener(v -> editTrackers(info, v));
        openBrowser.setOnClickListener(v -> openInBrowser(linkText, dialogInterface, v));
        try {
            // Posted 10 ms later so the adjustment runs after show returns and the custom view is
            // attached. Failures are ignored because adjustment is cosmetic.
            root.postDelayed(() -> refreshDialog(dialog), 10L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Image preview for photo entries. It passes the same request data as previewMedia, with the
     * isAudio slot false and the flag after it true.
     */
    private void previewImage(DownloadInfo info, View view) {
        DownloadDialogs.preview(this, false, info.getUrl(), info.getReferrer(), info.getCookie(), info.getUserAgent(),
                null, info.getHeaders(), false, true, null, info.isSecureUri(), info.isUseProxy());
    }

    /**
     * Shares the link field's text through DbUtils2; an empty field does nothing.
     */
    private void shareLink(MaterialEditText linkText, View view) {
        String link = DbUtils2.textOf(linkText);
        if (!TextUtils.isEmpty(link)) {
            DbUtils2.shareText(this, link, null);
        }
    }

    /**
     * Audio or video preview with the entry's referrer, cookie, user agent, headers and proxy
     * choice; isAudio comes from setupPreviewButtons.
     */
    private void previewMedia(DownloadInfo info, boolean isAudio, View view) {
        DownloadDialogs.preview(this, false, info.getUrl(), info.getReferrer(), info.getCookie(), info.getUserAgent(),
                null, info.getHeaders(), isAudio, false, null, info.isSecureUri(), info.isUseProxy());
    }

    /**
     * Opens the link typed in the dialog (trimmed) in the main activity class DownloadHelper
     * picks, bringing an existing instance forward, then closes the add dialog.
     */
    private void openInBrowser(MaterialEditText linkText, DialogInterface dialogInterface, View view) {
        startActivity(new Intent(getApplicationContext(),
                DownloadHelper.getMainActivityClass(getApplicationContext(), false))
                .setData(Uri.parse(linkText.getText().toString().trim())).putExtra("reordered", true)
                .putExtra("extra_called_from_within_app", true).addFlags(131072));
        dialogInterface.dismiss();
    }

    /**
     * Delegates to DownloadDialogs, passing the size view so the selection can update the shown
     * size.
     */
    private void showTorrentFiles(DialogInterface dialogInterface, DownloadInfo info, TextView sizeText, View view) {
        DownloadDialogs.showTorrentFiles(this, dialogInterface, info, sizeText);
    }

    private void editTrackers(DownloadInfo info, View view) {
        DownloadDialogs.editTrackers(this, info, null, null);
    }

    /**
     * Picks the URL to stream. The thread's URL is used only when the entry has link type 1 or is
     * segmented and a first thread exists; otherwise the entry URL is used. Link type 0, not
     * segmented, streams info.getUrl(); link type 1 with a thread streams threadInfo.getUrl(); a
     * null thread always falls back to info.getUrl().
     */
    private void streamMedia(DownloadInfo info, ThreadInfo threadInfo, boolean isAudio, View view) {
        DbUtils2.stream(this, info.getLinkType() != 1 && !info.isSegmented() || threadInfo == null ? info.getUrl()
                : threadInfo.getUrl(),
                info.getCategory(), info.getMimeType(), info.getReferrer(), info.getCookie(), info.getUserAgent(),
                info.getHeaders(), getString(R.string.stream_using), getString(R.string.err_stream_app_not_found),
                isAudio);
    }

    /**
     * Copies the link field to the clipboard and toasts success or failure; an empty field shows
     * nothing.
     */
    private void copyLink(MaterialEditText linkText, View view) {
        String link = DbUtils2.textOf(linkText);
        if (!TextUtils.isEmpty(link)) {
            if (DbUtils2.copyToClipboard(getApplicationContext(), link)) {
                DbUtils2.showToast(getApplicationContext(), getString(R.string.download_link_copied));
            } else {
                DbUtils2.showToastError(getApplicationContext(), getString(R.string.download_link_not_copied));
            }
        }
    }

    /**
     * Opens FolderPicker at the typed location when it names an existing folder, otherwise at the
     * entry's save path. The result comes back through onActivityResult with request code 123.
     */
    private void browseFolder(MaterialEditText locationText, DownloadInfo info, View view) {
        startActivityForResult(!DbUtils2.isEmptyObject(locationText.getText())
                && new StorageFile(locationText.getText().toString()).isFolder()
                ? new Intent(this, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140)
                .putExtra("path", locationText.getText().toString())
                : new Intent(this, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140)
                .putExtra("path", info.getSavePath()), 123);
    }

    /**
     * When the entry's details are already fetched the secure link is refreshed at once. Otherwise
     * a wait dialog is shown whose force-update button runs the refresh anyway through
     * forceRefreshSecureLink.
     */
    private void refreshSecureLink(DownloadInfo info, AtomicReference<AppDialog> dialogRef, List<ThreadInfo> threads,
            View view) {
        if (info.isDetailsFetched()) {
            DownloadDialogs.refreshSecureLink(this, dialogRef.get(), info, threads, true);
        } else {
            // dialogRef is read only when a button is pressed, since it is filled after this
            // listener is created.
            new AppDialog.Builder(this).canceledOnTouchOutside(false).titleRes(R.string.fetching_file_details)
                    .contentRes(R.string.please_wait).negativeTextRes(R.string.force_update)
                    .positiveTextRes(R.string.action_ok)
                    .onNegative((dialog, action) -> forceRefreshSecureLink(dialogRef, info, threads, dialog, action))
                    .show();
        }
    }

    /**
     * Shows the DAO's recent entries in a popup anchored to the tapped button, with a close icon
     * matching the theme. DialogItemListener gets the location field so a choice can fill it. An
     * empty or null list shows nothing, and errors are ignored.
     */
    private void onFetchLinks(MaterialEditText locationText, View view) {
        try {
            List<String> recent = DownloadTaskManager.getInstance().getDownloadDao().getRecentLinks();
            if (recent != null && recent.size() > 0) {
                IconPopupMenu popupMenu = new IconPopupMenu(this, view, recent,
                        ContextCompat.getDrawable(this,
                        isDarkTheme() ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light),
                        new DialogItemListener(this, locationText));
                popupMenu.show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Spinner selection handler. The position indexes the categories array, which is built in the
     * same order as the visible names, so with torrents enabled position 7 gives category 8 and
     * position 8 gives 7.
     */
    private void onCategorySelected(Integer[] categories, MaterialBetterSpinner categorySpinner,
            StringBuilder currentRoot, StringBuilder downloadPath, DownloadInfo info, MaterialEditText locationText,
            AdapterView parent, View view, int position, long id) {
        // The category is kept as the spinner tag because the spinner shows names while other code
        // reads the numeric value.
        int category = categories[position];
        categorySpinner.setTag(Integer.valueOf(category));
        // The save path follows the category only while the user has not picked a folder and the
        // current root equals the default download path. Once the path points elsewhere, a
        // category change leaves it alone.
        if (!folderPicked.get() && currentRoot.toString().equals(downloadPath.toString())) {
            info.setSavePath(DbUtils2.buildSavePath(getApplicationContext(), downloadPath.toString(), category,
                    info.isHiddenFile()));
            if (!DbUtils2.samePath(info.getSavePath(), locationText.getText())) {
                locationText.setTextProgrammatically(info.getSavePath());
            }
        }
    }

    /**
     * Runs when the file name changes. Torrent entries are skipped when torrent support is on,
     * because their name and category come from the torrent. Otherwise the category is derived
     * from the name and MIME type, the save path follows it under the same rule as
     * onCategorySelected, and the spinner text is updated.
     */
    private void onFileNameChanged(DownloadInfo info, MaterialBetterSpinner categorySpinner, StringBuilder currentRoot,
            StringBuilder downloadPath, MaterialEditText locationText, String fileName) {
        try {
            if (info.isTorrent() && DbUtils2.isTorrentEnabled()) {
                return;
            }
            // For example, a name like "song.mp3" may map to category 3, which the switch below
            // labels music; the mapping itself lives in DbUtils2.getTypeOf.
            int category = DbUtils2.getTypeOf(fileName, info.getMimeType());
            categorySpinner.setTag(Integer.valueOf(category));
            if (!folderPicked.get() && currentRoot.toString().equals(downloadPath.toString())) {
                info.setSavePath(DbUtils2.buildSavePath(getApplicationContext(), downloadPath.toString(), category,
                        info.isHiddenFile()));
                if (!DbUtils2.samePath(info.getSavePath(), locationText.getText())) {
                    locationText.setTextProgrammatically(info.getSavePath());
                }
            }
            String label;
            // Cases 1 to 6 and 9 have their own labels. Case 8 falls through to the default
            // "other" label when torrent support is off, and 7 or any unknown value also gets
            // "other".
            switch (category) {
                case 1:
                    label = getString(R.string.compressed);
                    break;
                case 2:
                    label = getString(R.string.document);
                    break;
                case 3:
                    label = getString(R.string.music);
                    break;
                case 4:
                    label = getString(R.string.video);
                    break;
                case 5:
                    label = getString(R.string.photo);
                    break;
                case 6:
                    label = getString(R.string.program);
                    break;
                // The break sits inside the if, so without torrent support control falls into
                // default.
                case 8:
                    if (DbUtils2.isTorrentEnabled()) {
                        label = getString(R.string.torrent);
                        break;
                    }
                default:
                    label = getString(R.string.other);
                    break;
                case 9:
                    label = getString(R.string.subtitle);
                    break;
            }
            categorySpinner.setText(label);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds and shows the add-download dialog for one entry. It inflates new_download, copies
     * info into the fields, attaches listeners that write changes back, and builds a dialog with
     * neutral Add, positive Connect and negative Cancel. When autoConnect is set and a URL is
     * present it starts resolving at once: a torrent resolve, a site-specific LinkFetchTask, or a
     * plain FetchTask. Null threads becomes an empty list. Each call makes its own cached thread
     * pool, handed to the dismiss listener with the task references.
     */
    private void buildDownloadDialog(DownloadInfo info, List<ThreadInfo> threads, boolean editMode,
            AtomicBoolean dialogActive, String fileName, AtomicBoolean magnetLink, boolean quickAdd,
            boolean skipLinkResolve, AtomicBoolean autoConnect) {
        // Filled after the dialog is built; earlier lambdas such as the secure-link refresh read
        // it only when clicked.
        AtomicReference<AppDialog> dialogRef = new AtomicReference<>();
        // Torrent URLs are left as given; cleaning applies only to ordinary links or when torrent
        // support is off.
        if (!info.isTorrent() || !DbUtils2.isTorrentEnabled()) {
            info.setUrl(DbUtils2.cleanUrl(info.getUrl()));
        }
        // StringBuilders give the listeners and lambdas that capture them one shared, mutable
        // value instead of a copied string.
        StringBuilder downloadPath = new StringBuilder(DbUtils2.getSettings(getApplicationContext()).getDownloadPath());
        List<ThreadInfo> threadList;
        if (threads != null) {
            threadList = threads;
        } else {
            threadList = new ArrayList<>();
        }
        // An empty root when the folder has no known root, so it only equals downloadPath when the
        // save path really lies under the default location.
        String rootFolder = DbUtils2.getRootFolder(getApplicationContext(), info.getSavePath());
        StringBuilder currentRoot = new StringBuilder(rootFolder == null ? "" : rootFolder);
        // Main-thread handler passed to callbacks that run on the executor and must touch views.
        Handler handler = new Handler(Looper.getMainLooper());
        // A fresh pool per dialog, so background tasks of one dialog can be stopped with it
        // without touching other dialogs.
        ExecutorService executor = Executors.newCachedThreadPool();
        // Both flags are reset here, and editMode sets editing again below, so a reused info never
        // carries editing state from an earlier dialog.
        info.setEditing(false);
        info.setFetched(false);
        View view = getLayoutInflater().inflate(R.layout.new_download, null, false);
        TextView downloadLocation = (TextView) view.findViewById(R.id.download_location);
        MaterialEditText linkText = (MaterialEditText) view.findViewById(R.id.link);
        View decryptionLayout = view.findViewById(R.id.decryption_key_layout);
        MaterialEditText decryptionKeyText = (MaterialEditText) view.findViewById(R.id.decryption_key);
        MaterialEditText decryptionIvText = (MaterialEditText) view.findViewById(R.id.decryption_iv);
        MaterialEditText referrerText = (MaterialEditText) view.findViewById(R.id.referrer);
        FileNameView fileNameView = (FileNameView) view.findViewById(R.id.file_name_layout);
        MaterialEditText locationText = (MaterialEditText) view.findViewById(R.id.location);
        SeekBar threadSlider = (SeekBar) view.findViewById(R.id.sliderThreadNum);
        SeekBar speedSlider = (SeekBar) view.findViewById(R.id.sliderSpeed);
        TextView speedText = (TextView) view.findViewById(R.id.speedText);
        SeekBar upSpeedSlider = (SeekBar) view.findViewById(R.id.sliderUpSpeed);
        TextView upSpeedText = (TextView) view.findViewById(R.id.upSpeedText);
        TextView linkLabel = (TextView) view.findViewById(R.id.linkText);
        ImageView browseButton = (ImageView) view.findViewById(R.id.fmDestBrowse);
        ImageView recentButton = (ImageView) view.findViewById(R.id.fmDestRecent);
        locationEdittext = locationText;
        MaterialBetterSpinner categorySpinner = (MaterialBetterSpinner) view.findViewById(R.id.category);
        MaterialBetterSpinner userAgentSpinner = (MaterialBetterSpinner) view.findViewById(R.id.userAgent);
        TextView threadText = (TextView) view.findViewById(R.id.threadText);
        TextView sizeText = (TextView) view.findViewById(R.id.size);
        AppCompatButton selectTorrentFiles = (AppCompatButton) view.findViewById(R.id.select_torrent_files);
        AppCompatButton editTrackers = (AppCompatButton) view.findViewById(R.id.edit_trackers);
        View openBrowser = view.findViewById(R.id.open_browser);
        MaterialEditText userText = (MaterialEditText) view.findViewById(R.id.user);
        MaterialEditText passText = (MaterialEditText) view.findViewById(R.id.pass);
        CheckBox savePassword = (CheckBox) view.findViewById(R.id.savepassword);
        CheckBox useForSubdomain = (CheckBox) view.findViewById(R.id.use4Subdomain);
        LinearLayout upLimitLayout = (LinearLayout) view.findViewById(R.id.upLimitLL);
        LinearLayout threadLayout = (LinearLayout) view.findViewById(R.id.threadLL);
        TextView categoryHead = (TextView) view.findViewById(R.id.categoryHead);
        LinearLayout userAgentLayout = (LinearLayout) view.findViewById(R.id.auth_body_user_agent);
        CheckBox sequential = (CheckBox) view.findViewById(R.id.cbSequential);
        LinearLayout advanceSection = (LinearLayout) view.findViewById(R.id.advanceSection);
        TextView errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        // OR-ing paint flag 8, the platform's underline flag, underlines the error text because it
        // is clickable through onErrorClicked.
        errorMessage.setPaintFlags(errorMessage.getPaintFlags() | 8);
        errorMessage.setTextColor(DbUtils2.themeTextColor(getApplicationContext()));
        // Secure links use a different progress view, since their link row is hidden below.
        MaterialProgressBar progressBar = (MaterialProgressBar) view.findViewById(info.isSecureUri()
                ? R.id.progressWheel2 : R.id.progressWheel);
        CheckBox useWebpageTitle = (CheckBox) view.findViewById(R.id.cbUseWebpageTitle);
        CheckBox advanceOption = (CheckBox) view.findViewById(R.id.cbAdvanceOption);
        CheckBox wifiOnly = (CheckBox) view.findViewById(R.id.cbWifi);
        CheckBox retry = (CheckBox) view.findViewById(R.id.cbRetry);
        CheckBox advanceDownload = (CheckBox) view.findViewById(R.id.cbAdvanceDownload);
        CheckBox proxy = (CheckBox) view.findViewById(R.id.cbProxy);
        CheckBox hidden = (CheckBox) view.findViewById(R.id.cbHidden);
        CheckBox sdcard = (CheckBox) view.findViewById(R.id.cbSdcard);
        CheckBox disableFileMove = (CheckBox) view.findViewById(R.id.cbDisableFileMove);
        // The disable-move checkbox appears only when a move folder is configured. It starts
        // checked when moving is off for this kind of download (torrent or not).
        if (!TextUtils.isEmpty(DbUtils2.getSettings(getApplicationContext()).getMoveFolder())) {
            disableFileMove.setVisibility(0);
            disableFileMove.setChecked(!DbUtils2.getSettings(getApplicationContext())
                    .isFileMoveEnabled(info.isTorrent()));
        }
        ((TextView) view.findViewById(R.id.userAgentHead)).setText(getString(R.string.title_user_agent) + ":");
        // The empty tag means onErrorClicked shows the message text until something stores one of
        // its action tags.
        errorMessage.setTag("");
        // Key and IV fields are shown only when the entry needs decryption.
        if (info.needsDecryption()) {
            decryptionLayout.setVisibility(0);
        }
        if (info.isVideoWithoutAudio()) {
            ((TextView) view.findViewById(R.id.save_as_label))
                    .setText(DbUtils2.coloredText(getString(R.string.save_as),
                    " " + getString(R.string.video_with_no_audio), DbUtils2.accentColor(getApplicationContext())));
        }
        // In edit mode the link is locked so the edited entry keeps its URL; fetched is cleared so
        // details are fetched again.
        if (editMode) {
            info.setEditing(true);
            info.setFetched(false);
            linkText.setEnabled(false);
        }
        // Secure links hide the link row and its copy and share buttons and show a refresh button
        // instead. Ordinary links may show open-in-browser, and only new downloads show the
        // referrer field.
        if (info.isSecureUri()) {
            view.findViewById(R.id.linkLL).setVisibility(8);
            view.findViewById(R.id.linkCopy).setVisibility(8);
            view.findViewById(R.id.linkShare).setVisibility(8);
            ((TextView) view.findViewById(R.id.secureUri))
                    .setText(Html.fromHtml("<u>" + getString(R.string.this_is_secure_url) + "</u>"));
            view.findViewById(R.id.secureUriLL).setVisibility(0);
            View secureUriRefresh = (EButton) view.findViewById(R.id.secureUriRefresh);
            secureUriRefresh.setVisibility(0);
            // Gets the full thread list so a refresh can cover every part of a segmented download.
            secureUriRefresh.setOnClickListener(v -> refreshSecureLink(info, dialogRef, threadList, v));
        } else {
            // noBrowserOption comes from the intent; the button stays hidden when it is true.
            if (!noBrowserOption) {
                openBrowser.setVisibility(0);
            }
            if (!editMode) {
                referrerText.setVisibility(0);
                view.findViewById(R.id.referrer_label).setVisibility(0);
            }
        }
        // When the intent supplied the name, the webpage-title toggle is reused as a use-link-text
        // toggle, checked by default.
        if (filenameFromIntent) {
            useWebpageTitle.setText(R.string.use_link_text_title);
            useWebpageTitle.setChecked(true);
            useWebpageTitle.setOnClickListener(new FileNameToggleListener(this, useWebpageTitle, fileNameView, info));
            useWebpageTitle.setVisibility(0);
        }
        // Watches the location field to keep downloadLocation and info in step with what the user
        // types.
        locationText.addTextChangedListener(new UrlTextWatcher(this, downloadLocation, locationText, info));
        int textColor = DbUtils2.themeTextColor(getApplicationContext());
        wifiOnly.ۦۖ۠(textColor).setTextColor(textColor);
        locationText.setTextProgrammatically(info.getSavePath());
        // When the hidden option is disabled in settings, the entry is forced visible and the
        // checkbox removed. Otherwise the checkbox mirrors info and its listener can rebuild the
        // path.
        if (DbUtils2.getSettings(getApplicationContext()).isHiddenOptionDisabled()) {
            info.setHiddenFile(false);
            hidden.setChecked(false);
            hidden.setVisibility(8);
        } else {
            hidden.setChecked(info.isHiddenFile());
            hidden.setOnCheckedChangeListener(new TemplateToggleListener(this, info, currentRoot, downloadPath,
                    categorySpinner, locationText, browseButton, recentButton));
        }
        // The SD card switch appears only when a card exists and either it is the default location
        // or the current save path is already on it; it starts checked in the second case.
        if (DbUtils2.getSettings(getApplicationContext()).hasSdcard()
                && (DbUtils2.getSettings(getApplicationContext()).isSdcardDefault()
                || DbUtils2.getSettings(getApplicationContext()).isSdcardPath(info.getSavePath()))) {
            sdcard.setVisibility(0);
            sdcard.setChecked(DbUtils2.getSettings(getApplicationContext()).isSdcardPath(info.getSavePath()));
            sdcard.setOnCheckedChangeListener(new ModeToggleListener(this, categorySpinner, info, downloadPath,
                    currentRoot, locationText));
        }
        fileNameView.setFileName(info.getFileName());
        recentButton.setOnClickListener(v -> onFetchLinks(locationText, v));
        browseButton.setOnClickListener(v -> browseFolder(locationText, info, v));
        // User agent choices are default, desktop and mobile, plus custom only when a custom
        // string is configured, so the item count is 3 or 4.
        Integer listTextColor = DbUtils2.getSettings(getApplicationContext()).getListTextColor();
        ArrayAdapter agentAdapter = new ColorArrayAdapter(this, listTextColor, new ArrayList());
        agentAdapter.add(getString(R.string.agent_default));
        agentAdapter.add(getString(R.string.agent_desktop));
        agentAdapter.add(getString(R.string.agent_mobile));
        if (!DbUtils2.isEmpty(DbUtils2.getSettings(getApplicationContext()).getCustomUserAgent())) {
            agentAdapter.add(getString(R.string.agent_custom));
        }
        userAgentSpinner.setAdapter(agentAdapter);
        // Only an entry without its own user agent gets a choice. The settings index picks both
        // the spinner text and the string stored in info.
        if (DbUtils2.isEmpty(info.getUserAgent())) {
            userAgentSpinner.setOnItemClickListener(new ItemSelectListener(this, info));
            int agentIndex = DbUtils2.getSettings(getApplicationContext()).getDefaultUserAgentIndex();
            // An index past the list falls back to the first item and an empty user agent. For
            // example, a saved index 3 with no custom agent (3 items) gives item 0.
            if (agentIndex < agentAdapter.getCount()) {
                userAgentSpinner.setText((CharSequence) agentAdapter.getItem(agentIndex));
                info.setUserAgent(DbUtils2.getSettings(getApplicationContext())
                        .getUserAgent(getApplicationContext(), agentIndex));
            } else {
                userAgentSpinner.setText((CharSequence) agentAdapter.getItem(0));
                info.setUserAgent("");
            }
        }
        // Parallel to categoryNames position by position; onCategorySelected relies on that.
        // Category 8 is present only with torrent support, and 7 is always last.
        Integer[] categories = DbUtils2.isTorrentEnabled()
                ? new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4),
                Integer.valueOf(9), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(8), Integer.valueOf(7)}
                : new Integer[]{Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4),
                Integer.valueOf(9), Integer.valueOf(5), Integer.valueOf(6), Integer.valueOf(7)};
        // Order must match categories exactly: subtitle (9) sits between video (4) and photo (5),
        // and the label for 7 is "other".
        String[] categoryNames = DbUtils2.isTorrentEnabled()
                ? new String[]{getString(R.string.compressed), getString(R.string.document), getString(R.string.music),
                getString(R.string.video), getString(R.string.subtitle), getString(R.string.photo),
                getString(R.string.program), getString(R.string.torrent), getString(R.string.other)}
                : new String[]{getString(R.string.compressed), getString(R.string.document), getString(R.string.music),
                getString(R.string.video), getString(R.string.subtitle), getString(R.string.photo),
                getString(R.string.program), getString(R.string.other)};
        categorySpinner.setAdapter(new ColorArrayAdapter(this, listTextColor, categoryNames));
        categorySpinner.setOnItemClickListener((parent, itemView, position, id) -> onCategorySelected(categories,
                categorySpinner, currentRoot, downloadPath, info, locationText, parent, itemView, position, id));
        // The tag starts from the entry's category so the save action sees a valid value even if
        // the user never touches the spinner.
        categorySpinner.setTag(Integer.valueOf(info.getCategory()));
        String categoryLabel;
        switch (info.getCategory()) {
            case 1:
                categoryLabel = getString(R.string.compressed);
                break;
            case 2:
                categoryLabel = getString(R.string.document);
                break;
            case 3:
                categoryLabel = getString(R.string.music);
                break;
            case 4:
                categoryLabel = getString(R.string.video);
                break;
            case 5:
                categoryLabel = getString(R.string.photo);
                break;
            case 6:
                categoryLabel = getString(R.string.program);
                break;
            case 8:
                if (DbUtils2.isTorrentEnabled()) {
                    categoryLabel = getString(R.string.torrent);
                    break;
                }
            default:
                categoryLabel = getString(R.string.other);
                break;
            case 9:
                categoryLabel = getString(R.string.subtitle);
                break;
        }
        categorySpinner.setText(categoryLabel);
        // Every file-name edit runs onFileNameChanged, which may re-derive the category and the
        // save path.
        fileNameView.setListener(name -> onFileNameChanged(info, categorySpinner, currentRoot, downloadPath,
                locationText, name));
        // Toggling advanced options shows or hides the advanced section.
        advanceOption.setOnCheckedChangeListener(new AdvanceToggleListener(this, advanceSection));
        threadText.setText(Html.fromHtml(getString(R.string.no_of_parts, "<b>" + info.getThreadCount() + "</b>")));
        // Each slider listener is attached in its own try so a failure on one slider does not stop
        // the others.
        try {
            threadSlider.setOnSeekBarChangeListener(new PartsSeekListener(this, threadText));
        } catch (Throwable ignored) {
        }
        try {
            speedSlider.setOnSeekBarChangeListener(new SpeedSeekListener(this, speedText));
        } catch (Throwable ignored) {
        }
        try {
            upSpeedSlider.setOnSeekBarChangeListener(new SpeedLimitListener(this, upSpeedText));
        } catch (Throwable ignored) {
        }
        wifiOnly.setChecked(info.isWifiOnly());
        retry.setChecked(info.isRetry());
        advanceDownload.setChecked(info.isAdvanceDownload());
        proxy.setChecked(info.isUseProxy());
        // With no credentials on the entry, a saved account matching the URL fills user, password
        // and the subdomain box. Otherwise the entry's own credentials are shown and the box
        // reflects whether the URL has a subdomain account.
        if (TextUtils.isEmpty(info.getUserName()) && TextUtils.isEmpty(info.getPassword())) {
            ServerAccount account = DbUtils2.findAccount(info.getUrl());
            if (account != null) {
                userText.setTextProgrammatically(account.getUser());
                passText.setTextProgrammatically(account.getPassword());
                useForSubdomain.setChecked(account.isUseForSubdomains());
            }
        } else {
            userText.setTextProgrammatically(info.getUserName());
            passText.setTextProgrammatically(info.getPassword());
            useForSubdomain.setChecked(DbUtils2.isSubdomainAccount(info.getUrl()));
        }
        // Keeps the part count inside what the slider can show, 1 to max + 1. A count of 0, or 40
        // with a max of 31, is replaced by the slider's current progress + 1.
        if (info.getThreadCount() > threadSlider.getMax() + 1 || info.getThreadCount() < 1) {
            info.setThreadCount(threadSlider.getProgress() + 1, true);
        }
        // The slider is set after the clamp so progress and count agree: a count of 4 becomes
        // progress 3.
        speedSlider.setProgress(DbUtils2.speedToProgress(info.getSpeedLimit(), false));
        threadSlider.setProgress(info.getThreadCount() - 1);
        linkText.setText(info.getUrl());
        referrerText.setText(info.getReferrer());
        view.findViewById(R.id.linkCopy).setOnClickListener(v -> copyLink(linkText, v));
        view.findViewById(R.id.linkShare).setOnClickListener(v -> shareLink(linkText, v));
        View linkStream = view.findViewById(R.id.linkStream);
        View previewButton = view.findViewById(R.id.preview_audio_video);
        // Only the first part's info is given for streaming, or null when there are no threads.
        setupPreviewButtons(linkStream, previewButton, info, threadList.size() > 0 ? threadList.get(0) : null);
        // Torrent entries show the upload limit and sequential mode and lock the name. They hide
        // retry, advanced download, category, parts and user agent, which apply to ordinary links
        // only. The user agent row is shown for other links only when the entry has none.
        if (info.isTorrent() && DbUtils2.isTorrentEnabled()) {
            upSpeedSlider.setProgress(DbUtils2.speedToProgress(info.getUploadLimit(), true));
            upLimitLayout.setVisibility(0);
            sequential.setVisibility(0);
            sequential.setChecked(info.getTorrent().isSequential());
            fileNameView.setEnabled(false);
            retry.setVisibility(8);
            advanceDownload.setVisibility(8);
            categoryHead.setVisibility(8);
            categorySpinner.setVisibility(8);
            threadLayout.setVisibility(8);
            userAgentLayout.setVisibility(8);
        } else {
            upLimitLayout.setVisibility(8);
            sequential.setVisibility(8);
            fileNameView.setEnabled(true);
            retry.setVisibility(0);
            advanceDownload.setVisibility(0);
            categoryHead.setVisibility(0);
            categorySpinner.setVisibility(0);
            threadLayout.setVisibility(0);
            if (DbUtils2.isEmpty(info.getUserAgent())) {
                userAgentLayout.setVisibility(0);
            } else {
                userAgentLayout.setVisibility(8);
            }
        }
        // Shared by the cancel handler, the dismiss listener, the positive button and the
        // auto-connect path, so any of them can stop the task another started.
        AtomicReference<BackgroundTask2> resolveTaskRef = new AtomicReference<>();
        AtomicReference<TorrentResolveTask> torrentTaskRef = new AtomicReference<>();
        AtomicReference<FetchTask> fetchTaskRef = new AtomicReference<>();
        // autoDismiss is off so button handlers decide when the dialog closes, and cancelable is
        // off so only the buttons close it.
        AppDialog.Builder builder = new AppDialog.Builder(this).cancelable(false).stackButtons(true)
                .neutralTextRes(R.string.add).positiveText(getString(R.string.connect))
                .negativeText(getString(R.string.action_cancel)).autoDismiss(false).customView(view, false);
        // The dismiss listener receives the executor and task references, so closing the dialog by
        // any route can stop background work.
        builder.dismissListener(new CancelOnDismissListener(this, resolveTaskRef, torrentTaskRef, fetchTaskRef,
                executor, dialogActive));
        // dialogRef is set right after build so lambdas created before this point can reach the
        // dialog.
        MaterialDialog dialog = builder.build();
        dialogRef.set(dialog);
        // The show listener wires the buttons that need the DialogInterface.
        dialog.setOnShowListener(dialogInterface -> onDialogShown(selectTorrentFiles, info, sizeText, editTrackers,
                openBrowser, linkText, view, dialog, dialogInterface));
        dialog.show();
        // Bound after show so the click handler receives the live dialog to dismiss.
        errorMessage.setOnClickListener(v -> onErrorClicked(errorMessage, info, locationText, categorySpinner, linkText,
                fileNameView, wifiOnly, retry, advanceDownload, disableFileMove, proxy, threadSlider, speedSlider,
                userText, passText, dialog, v));
        // One callback object handles torrent resolves from both auto-connect and the Connect
        // button, updating the same views.
        TorrentFetchCallback resolveCallback = new TorrentFetchCallback(this, info, handler, dialog, linkText,
                referrerText, threadList, selectTorrentFiles, editTrackers, sizeText, progressBar, errorMessage,
                fileNameView, linkStream, previewButton);
        // The negative handler is registered through dialog.getBuilder() on the already built
        // dialog.
        dialog.getBuilder().onNegative((d, action) -> cancelAndDismiss(resolveTaskRef, torrentTaskRef, fetchTaskRef,
                info, d, action));
        // Receives fetch results and updates most of the dialog. The torrent reference and
        // resolveCallback let it switch to a torrent resolve when a fetched link proves to be a
        // torrent.
        DownloadConnectListener fetchCallback = new DownloadConnectListener(this, info, dialog, dialogActive, handler,
                fileName, proxy, wifiOnly, retry, hidden, advanceDownload, threadSlider, referrerText, linkText,
                decryptionLayout, downloadPath, locationText, upSpeedSlider, upLimitLayout, sequential, fileNameView,
                categoryHead, categorySpinner, threadLayout, userAgentLayout, torrentTaskRef, resolveCallback, executor,
                threadList, sizeText, linkLabel, progressBar, errorMessage, useWebpageTitle, linkStream, previewButton,
                selectTorrentFiles, editTrackers);
        // Reacts to link edits; magnetLink and the credential fields are included so a new link
        // can update torrent controls and saved credentials.
        linkText.addTextChangedListener(new LinkTextWatcher(this, linkText, info, magnetLink, threadList,
                decryptionLayout, linkLabel, selectTorrentFiles, editTrackers, dialog, sizeText, fileNameView, userText,
                passText, useForSubdomain));
        referrerText.addTextChangedListener(new FileNameTextWatcher(this, referrerText, info));
        userText.addTextChangedListener(new AutoCheckTextWatcher(this, userText, savePassword));
        passText.addTextChangedListener(new AutoCheckTextWatcherAlt(this, passText, savePassword));
        // Add saves the entry from the current fields. quickAdd, the thread list and the
        // save-password choice are passed on with them.
        builder.onNeutral(new DownloadClickListener(this, linkText, locationText, info, fileNameView, errorMessage,
                categorySpinner, wifiOnly, retry, advanceDownload, disableFileMove, proxy, threadSlider, speedSlider,
                userText, passText, upSpeedSlider, sequential, decryptionKeyText, decryptionIvText, quickAdd,
                threadList, dialog, savePassword, advanceOption, useForSubdomain, downloadPath));
        // Connect may start the same resolve or fetch as the auto-connect path below, and it uses
        // the same references so one cancel stops either.
        builder.onPositive(new DownloadClickListener2(this, linkText, locationText, info, fileNameView, errorMessage,
                magnetLink, referrerText, progressBar, userText, passText, dialog, torrentTaskRef, resolveCallback,
                executor, downloadPath, upSpeedSlider, upLimitLayout, sequential, retry, advanceDownload, categoryHead,
                categorySpinner, threadLayout, userAgentLayout, skipLinkResolve, resolveTaskRef, fileName,
                fetchTaskRef, fetchCallback, proxy, wifiOnly, disableFileMove, threadSlider, speedSlider,
                decryptionKeyText, decryptionIvText, quickAdd, threadList, savePassword, advanceOption,
                useForSubdomain));
        // With an empty URL the neutral text becomes null and nothing is started. With a URL and
        // autoConnect set, a resolve starts and each branch returns, so the final neutral-text
        // line is skipped. Without autoConnect only the size, button labels and neutral Add are
        // set.
        String neutralText;
        if (!TextUtils.isEmpty(info.getUrl())) {
            // Fields are locked and the progress shown before the task starts, so the user cannot
            // edit the link while it is being resolved.
            if (autoConnect.get()) {
                linkText.setEnabled(false);
                referrerText.setEnabled(false);
                progressBar.setVisibility(0);
                errorMessage.setText("");
                errorMessage.setTag("");
                errorMessage.setVisibility(8);
                dialog.setNeutralButtonText(getString(R.string.add)).setPositiveButtonText(getString(R.string.start));
                // Torrent entries go to TorrentResolveTask with the stored torrent file path, not
                // to the HTTP fetch.
                if (DbUtils2.isTorrentEnabled() && info.isTorrent()) {
                    dialog.setNeutralButtonText(getString(R.string.add))
                            .setPositiveButtonText(getString(R.string.start));
                    // A previous task in the same reference is cancelled before being replaced, so
                    // at most one resolve per reference updates the dialog.
                    if (torrentTaskRef.get() != null) {
                        torrentTaskRef.get().cancel();
                    }
                    TorrentResolveTask torrentTask = new TorrentResolveTask(this, info.getUrl(), info.getReferrer(),
                            info.getTorrent().getFilePath(), resolveCallback, info.isUseProxy());
                    torrentTaskRef.set(torrentTask);
                    // A rejected execution is reported only while the dialog is still open, and
                    // the dialog stays for the user to retry.
                    try {
                        executor.execute(torrentTask);
                        return;
                    } catch (Throwable e) {
                        if (!dialog.isDismissed()) {
                            DbUtils2.showToastError(getApplicationContext(), e.getMessage());
                        }
                        return;
                    }
                }
                // Links from the sources checked below get a dedicated LinkFetchTask first, unless
                // skipLinkResolve asks for the direct fetch.
                LinkSource source;
                if (DbUtils2.isRedditLink(info.getUrl())) {
                    source = LinkSource.REDDIT;
                } else if (DbUtils2.isPinterestLink(info.getUrl())) {
                    source = LinkSource.PINTEREST;
                } else if (DbUtils2.isGoogleAppImageLink(info.getUrl())) {
                    source = LinkSource.GOOGLE_APP_IMAGE;
                } else if (DbUtils2.isTikTokLink(info.getUrl())) {
                    source = LinkSource.TIKTOK;
                } else {
                    source = LinkSource.NONE;
                }
                // LinkFetchTask gets the fetch references and fetchCallback so it can continue
                // into the normal fetch after resolving the link.
                if (!skipLinkResolve && source != LinkSource.NONE) {
                    new LinkFetchTask(this, source, info, resolveTaskRef, fileName, fetchTaskRef, referrerText,
                            fetchCallback, executor, dialog, proxy).execute();
                    return;
                }
                if (fetchTaskRef.get() != null) {
                    fetchTaskRef.get().cancel();
                }
                // The name hint is the page title when present, otherwise fileName, except that a
                // name taken from link text is not passed. With an empty title, fileName "clip"
                // and filenameFromIntent false, the hint is "clip".
                FetchTask fetchTask = new FetchTask(this, null, info.getUrl(), info.getSavePath(),
                        info.getSize(), info.getUserName(), info.getPassword(), fetchCallback,
                        info.getUserAgent(), info.getCookie(), true, info.isUseProxy(), info.getReferrer(),
                        info.getRefererOrig(), info.isWifiOnly(),
                        DbUtils2.firstNonEmpty(info.getPageTitle(), filenameFromIntent ? null : fileName),
                        info.getUseReferer(), info.getAdditionalHeaders());
                // Stored before execute so a cancel arriving while it starts can still reach it.
                fetchTaskRef.set(fetchTask);
                try {
                    executor.execute(fetchTask);
                    return;
                } catch (Throwable e) {
                    if (!dialog.isDismissed()) {
                        DbUtils2.showToastError(getApplicationContext(), e.getMessage());
                    }
                    return;
                }
            }
            // An edited entry with known parts shows its progress as downloaded bytes over size.
            if (threadList.size() > 0) {
                DownloadHelper.updateSizeText(sizeText, info.getSize(), info.getDownloadedBytes(threadList),
                        threadList.size(), info.getStatus());
            }
            if (editMode) {
                dialog.setPositiveButtonText(getString(R.string.start));
            }
            neutralText = getString(R.string.add);
        } else {
            neutralText = null;
        }
        // Add appears only when a URL exists; null text for an empty URL.
        dialog.setNeutralButtonText(neutralText);
    }

    /**
     * Force-update from the wait dialog; the refresh runs with the current fetched state instead
     * of waiting for details.
     */
    private void forceRefreshSecureLink(AtomicReference<AppDialog> dialogRef, DownloadInfo info,
            List<ThreadInfo> threads, AppDialog dialog, DialogButton action) {
        DownloadDialogs.refreshSecureLink(this, dialogRef.get(), info, threads, info.isDetailsFetched());
    }

    /**
     * Wraps the base context with the locale from settings, so resources load in the chosen
     * language before any view is created.
     */
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(IDMContextWrapper.wrap(context, DbUtils2.getSettings(context).getLocaleCode()));
    }

    /**
     * Host hooks used by tasks and dialogs: close finishes the activity, and the anchors point at
     * the content view and window decor.
     */
    @Override
    public void close() {
        finish();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public View getAnchorView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public View getDecorView() {
        return getWindow().getDecorView();
    }

    /**
     * There is no elevated anchor or fragment here; callers get null.
     */
    @Override
    public View getElevatedAnchorView() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return null;
    }

    @Override
    public boolean isActivityDestroyed() {
        return activityDestroyed;
    }

    /**
     * Reads the dark-theme setting once and serves the cached value afterwards.
     */
    @Override
    public boolean isDarkTheme() {
        if (darkThemeCache == null) {
            darkThemeCache = DbUtils2.getSettings(this).isDarkThemeEnabled();
        }
        return darkThemeCache;
    }

    /**
     * A registered listener takes every result. Without one, only a folder-picker result with
     * request 123 and RESULT_OK (-1) is handled, and only when a location field exists and the
     * result is non-empty. It marks folderPicked, fills and enables the field, moves the cursor to
     * the end and saves the folder to the recent list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = activityResultListener;
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 123 && locationEdittext != null && resultCode == -1) {
            String result = data.getStringExtra("result");
            if (!DbUtils2.isEmpty(result)) {
                folderPicked.set(true);
                locationEdittext.setEnabled(true);
                locationEdittext.setText(result);
                locationEdittext.setSelection(locationEdittext.length());
                DownloadTaskManager.getInstance().getDownloadDao().saveRecent(result);
            }
        }
    }

    /**
     * Dialogs can block back navigation while they run.
     */
    @Override
    public void onBackPressed() {
        if (disableBackPress.get()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Cancel, dismiss and finish callbacks from hosted dialogs all end the activity, but never
     * call finish after onDestroy.
     */
    @Override
    public void onCancel() {
        try {
            if (!activityDestroyed) {
                finish();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Helper and app init come first because isDarkTheme reads settings; the dialog theme must be
     * set before super.onCreate so the window uses it. Then the intent is handled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DownloadHelper.initOnce();
        BrowserApp.initApp(getApplication(), getApplicationContext());
        if (isDarkTheme()) {
            setTheme(R.style.DialogDark);
        }
        super.onCreate(savedInstanceState);
        activityDestroyed = false;
        // The receiver and the started notice are set up only while no other screen of the app is
        // counted as open.
        if (DownloadHelper.openCount.get() <= 0) {
            runningStateFilter.addAction("idm.internet.download.manager.plus:ACTION_APP_IN_FOREGROUND");
            runningStateFilter.addAction("android.intent.action.MEDIA_MOUNTED");
            runningStateFilter.addAction("android.intent.action.MEDIA_REMOVED");
            runningStateFilter.addAction("android.intent.action.MEDIA_EJECT");
            runningStateFilter.addAction("intent.action.ACTION_DOWNLOAD_LOCATION_SELECTED");
            runningStateFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
            runningStateFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
            // Registered here with the full action list; onDestroy unregisters inside a try since
            // registration may not have happened.
            registerReceiver(stateReceiver, runningStateFilter);
            // A running service is told that the app has started.
            if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                DownloadHelper.sendServiceIntent(getApplicationContext(),
                        new Intent(getApplicationContext(), DownloadService.class)
                        .setAction("idm.internet.download.manager.plus:action_main_app_started"));
            }
            DbUtils2.markStarted(getApplicationContext());
        }
        // The window title is cleared because this activity mainly shows dialogs.
        setTitle("");
        DbUtils2.saveLastOpen(System.currentTimeMillis());
        handleIntent(getIntent());
    }

    /**
     * The destroyed flag is set before super so callbacks racing with teardown already see it.
     * When no other screen is open and the app is not closing, a running service is told the app
     * stopped.
     */
    @Override
    public void onDestroy() {
        activityDestroyed = true;
        super.onDestroy();
        try {
            // This also throws when the receiver was never registered, which is why the error is
            // ignored.
            unregisterReceiver(stateReceiver);
        } catch (Throwable ignored) {
        }
        if (DownloadHelper.openCount.get() <= 0 && !DownloadHelper.closing) {
            try {
                if (DownloadHelper.isServiceRunning(getApplicationContext())) {
                    DownloadHelper.sendServiceIntent(getApplicationContext(),
                            new Intent(getApplicationContext(), DownloadService.class)
                            .setAction("idm.internet.download.manager.plus:action_main_app_stopped"));
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDismiss() {
        try {
            if (!activityDestroyed) {
                finish();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onFilesLoaded(List<DownloadEntry> list) {
    }

    @Override
    public void onFinish(boolean force) {
        try {
            if (!activityDestroyed) {
                finish();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The activity may be reused for a new link; each new intent goes through the same handling as
     * at creation.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Focus is needed before the clipboard is read, so a parked intent is replayed as soon as the
     * window gains it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        if (hasFocus) {
            Intent intent = pendingIntent;
            if (intent != null) {
                handleIntent(intent);
            }
        }
    }

    @Override
    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    public void setDisableBackPress(boolean disable) {
        disableBackPress.set(disable);
    }

    /**
     * Opens the dialog in edit mode with autoConnect on and quickAdd off, so a resolve starts at
     * once for the given entry and its parts.
     */
    @Override
    public void showAddDialog(DownloadInfo info, List<ThreadInfo> list, String fileName, boolean skipLinkResolve) {
        showDownloadDialogInternal(info, list, new AtomicBoolean(true), false, fileName, true, new AtomicBoolean(true),
                skipLinkResolve);
    }

    /**
     * Turns an array or List extra into strings. Null items are dropped and any other value type
     * gives an empty list, so ["a", null, 3] becomes ["a", "3"].
     */
    public final List<String> toStringList(Object value) {
        List<String> values = new ArrayList<>();
        // Object arrays are read as Object[]; string arrays from bundles fit this cast.
        if (value.getClass().isArray()) {
            Object[] objects = (Object[]) value;
            for (int i = 0; i < objects.length; i++) {
                Object item = objects[i];
                if (item != null) {
                    values.add(item.toString());
                }
            }
        } else if (List.class.isAssignableFrom(value.getClass())) {
            List objects = (List) value;
            for (int i = 0; i < objects.size(); i++) {
                Object item = objects.get(i);
                if (item != null) {
                    values.add(item.toString());
                }
            }
        }
        return values;
    }

    /**
     * Returns a sanitized, percent-decoded name from the first matching extra. A value equal to the
     * link itself or one that holds a link is rejected, because text extras often carry the URL. Any
     * failure yields null.
     */
    public final String findFirstFileName(Map<String, Object> extras, String url, String... keys) {
        // Container keys are null here, so only top-level extras are searched, in the order the
        // keys are given.
        try {
            String value = findValue(extras, null, keys);
            if (!TextUtils.isEmpty(value) && !DbUtils2.equalsAny(url, value) && DbUtils2.isInvalidUrl(value)) {
                return DbUtils2.sanitizeFileName(DbUtils2.decodeFileName(value));
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Routes an intent to one of several flows and finishes the activity for every flow except
     * those that open a dialog. It handles a missing intent or link, clipboard read-aloud, a
     * clipboard list of URLs, theme URIs, batch handoff to the service, the multi-link picker,
     * MEGA_FOLDER links, multi-post links and the single add dialog. Any exception ends in a toast
     * (under the same conditions as a missing link) and finish.
     */
    public final void handleIntent(Intent intent) {
        String subsNameKey = "subs.filename";
        String videoNameKey = "video_list.filename";
        boolean forceEditor = false;
        try {
            intentActive = true;
            // Read before any other step so the catch block can use it when deciding whether to
            // show the error.
            forceEditor = intent != null && intent.getBooleanExtra("force_editor", false);
            // No intent: wait briefly if busy, toast only when downloads are off or there is no
            // internet, then finish.
            if (intent == null) {
                if (DbUtils2.getSettings(getApplicationContext()).isBusy(true)) {
                    DbUtils2.pause(getApplicationContext(), 200L);
                }
                if (!DbUtils2.getSettings(getApplicationContext()).isDownloadEnabled()
                        || !DbUtils2.getSettings(getApplicationContext()).isInternetAvailable()) {
                    DbUtils2.showToastError(getApplicationContext(), getString(R.string.err_invalid_url));
                }
                finish();
                return;
            }
            // Read-aloud reads the clipboard and opens a web reader page for it; an unreadable
            // clip is reported as an invalid URL.
            if (intent.getBooleanExtra("extra_read_aloud_url_from_clipboard", false)) {
                // Wait for window focus before reading the clipboard
                if (!windowFocused && pendingIntent == null) {
                    pendingIntent = intent;
                    return;
                }
                try {
                    pendingIntent = null;
                    String clip = DbUtils2.getClipboardText(this);
                    // The clip is URL-encoded into the url parameter, and flag 268435456 is the
                    // platform's new-task value.
                    if (DbUtils2.isGoogleReadable(clip)) {
                        startActivity(new Intent("android.intent.action.VIEW")
                                .setData(Uri.parse("https://www.google.com/readit?url=" + URLEncoder.encode(clip)))
                                .addFlags(268435456));
                    } else {
                        DbUtils2.showToastError(this, getString(R.string.invalid_url));
                    }
                } catch (Throwable e) {
                    // If even the toast fails, the activity finishes and the error propagates to
                    // the outer catch.
                    try {
                        DbUtils2.showToastError(this, e.getMessage());
                    } catch (Throwable e2) {
                        finish();
                        throw e2;
                    }
                }
                finish();
                return;
            }
            // data is the link handled from here on, and urlList collects every link for batch
            // paths.
            Uri data;
            ArrayList<String> urlList;
            // Normal intents are processed in place by DbUtils2 and their data read afterwards; a
            // failure leaves data null.
            if (!intent.getBooleanExtra("extra_url_list_from_clipboard", false)) {
                urlList = new ArrayList<>();
                try {
                    DbUtils2.processIntent(intent, null, false, true);
                    data = intent.getData();
                } catch (Exception e) {
                    data = null;
                }
            } else {
                // A clipboard URL list also waits for focus; afterwards every extracted URL goes
                // into urlList and the first one becomes data.
                if (!windowFocused && pendingIntent == null) {
                    pendingIntent = intent;
                    return;
                }
                pendingIntent = null;
                Collection<String> urls = DbUtils2.extractUrls(DbUtils2.getClipboardText(this), true, true, true);
                urlList = (ArrayList<String>) urls;
                if (urlList.size() > 0) {
                    data = Uri.parse(urlList.get(0));
                } else {
                    data = null;
                }
            }
            // Without a link, the error is shown when the editor was forced or downloads cannot
            // run, then the activity finishes.
            if (data == null) {
                if (DbUtils2.getSettings(getApplicationContext()).isBusy(true)) {
                    DbUtils2.pause(getApplicationContext(), 200L);
                }
                if (forceEditor || !DbUtils2.getSettings(getApplicationContext()).isDownloadEnabled()
                        || !DbUtils2.getSettings(getApplicationContext()).isInternetAvailable()) {
                    DbUtils2.showToastError(getApplicationContext(), getString(R.string.err_invalid_url));
                }
                finish();
                return;
            }
            // Theme URIs go to the preview screen instead of being downloaded.
            if (DbUtils2.isCustomThemeUri(data)) {
                startActivity(new Intent(getApplicationContext(), CustomThemePreviewActivity.class).setData(data));
                finish();
                return;
            }
            if (!intent.getBooleanExtra("extra_read_aloud_url_from_clipboard", false)) {
                // When isLegacyRoute is true and the links did not come from the clipboard, the
                // intent is copied to the named component and this activity finishes.
                if (!intent.getBooleanExtra("extra_url_list_from_clipboard", false) && isLegacyRoute()) {
                    Intent forwarded = new Intent(intent);
                    forwarded.setComponent(new ComponentName("idm.internet.download.manager.plus",
                            "idm.internet.download.manager.Downloader"));
                    startActivity(forwarded);
                    finish();
                    return;
                }
            }
            // Case-insensitive maps so "Referer" and "referer" in extras or headers resolve to the
            // same entry.
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Map<String, Object> intentExtras = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            List<String> videoList = new ArrayList<>();
            List<String> videoNameList = new ArrayList<>();
            List<String> subtitleList = new ArrayList<>();
            List<String> subtitleNameList = new ArrayList<>();
            List<String> urlArrayList = new ArrayList<>();
            List<String> nameArrayList = new ArrayList<>();
            ArrayList<String> fileNames = new ArrayList<>();
            try {
                BaseBundle extras = intent.getExtras();
                if (extras != null) {
                    // The default is the Java string backslash-backslash-n. split reads it as a
                    // regex matching a backslash followed by n, so "a\nb" written with a literal
                    // backslash splits into "a" and "b".
                    String delimiter = DbUtils2.firstNonEmpty(extras.getString("url_list_delimited.delimiter"),
                            "\\\\n");
                    // Name lists use the ".filename" keys when present, otherwise the ".name"
                    // keys.
                    if (!extras.containsKey("video_list.filename")) {
                        videoNameKey = "video_list.name";
                    }
                    if (!extras.containsKey("subs.filename")) {
                        subsNameKey = "subs.name";
                    }
                    // Every non-null extra is kept for the later lookups, whether or not it is
                    // also parsed here.
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        if (value == null) {
                            continue;
                        }
                        intentExtras.put(key, value);
                        // Header extras can be a Bundle, an array or List of name then value, or a
                        // Map. None of these are further checked for link lists.
                        if ("android.media.intent.extra.HTTP_HEADERS".equalsIgnoreCase(key)
                                || "extra_headers".equalsIgnoreCase(key) || "headers".equalsIgnoreCase(key)) {
                            // Each bundle key becomes a header through getString; empty names are
                            // skipped.
                            if (value instanceof Bundle) {
                                BaseBundle bundle = (Bundle) value;
                                for (String headerName : bundle.keySet()) {
                                    if (!TextUtils.isEmpty(headerName)) {
                                        headers.put(headerName, bundle.getString(headerName));
                                    }
                                }
                                continue;
                            }
                            if (value.getClass().isArray()) {
                                Object[] objects = (Object[]) value;
                                String headerName = "";
                                for (int i = 0; i < objects.length; i++) {
                                    Object item = objects[i];
                                    if (item != null) {
                                        if (i % 2 == 0) {
                                            headerName = item.toString();
                                        } else if (!TextUtils.isEmpty(headerName)) {
                                            headers.put(headerName, item.toString());
                                            headerName = "";
                                        }
                                    }
                                }
                                continue;
                            }
                            if (List.class.isAssignableFrom(value.getClass())) {
                                List objects = (List) value;
                                String headerName = "";
                                for (int i = 0; i < objects.size(); i++) {
                                    Object item = objects.get(i);
                                    if (item != null) {
                                        if (i % 2 == 0) {
                                            headerName = item.toString();
                                        } else if (!TextUtils.isEmpty(headerName)) {
                                            headers.put(headerName, item.toString());
                                            headerName = "";
                                        }
                                    }
                                }
                                continue;
                            }
                            // Map entries with an empty key are skipped, and a null value becomes
                            // "".
                            if (Map.class.isAssignableFrom(value.getClass())) {
                                for (Map.Entry entry : (Set<Map.Entry>) ((Map) value).entrySet()) {
                                    if (!DbUtils2.isEmptyObject(entry.getKey())) {
                                        headers.put(entry.getKey().toString(),
                                                entry.getValue() != null ? entry.getValue().toString() : "");
                                    }
                                }
                            }
                            continue;
                        }
                        // Link lists and their name lists go to separate buckets and are paired by
                        // index below.
                        if ("video_list".equalsIgnoreCase(key)) {
                            videoList.addAll(toStringList(value));
                        } else if ("subs".equalsIgnoreCase(key)) {
                            subtitleList.addAll(toStringList(value));
                        } else if ("url_list".equalsIgnoreCase(key)) {
                            urlArrayList.addAll(toStringList(value));
                        } else if (videoNameKey.equalsIgnoreCase(key)) {
                            videoNameList.addAll(toStringList(value));
                        } else if (subsNameKey.equalsIgnoreCase(key)) {
                            subtitleNameList.addAll(toStringList(value));
                        } else if ("url_list.filename".equalsIgnoreCase(key)) {
                            nameArrayList.addAll(toStringList(value));
                        } else if ("url_list_delimited".equalsIgnoreCase(key)) {
                            Collections.addAll(urlArrayList, value.toString().split(delimiter));
                        } else if ("url_list_delimited.filename".equalsIgnoreCase(key)) {
                            Collections.addAll(nameArrayList, value.toString().split(delimiter));
                        }
                    }
                    // Links are appended as videos, then subtitles, then general URLs, and each
                    // group adds one name slot per link. Missing names become null: 3 videos with
                    // 1 name give [name, null, null].
                    if (videoList.size() > 0) {
                        urlList.addAll(videoList);
                        for (int i = 0; i < videoList.size(); i++) {
                            fileNames.add(i < videoNameList.size() ? videoNameList.get(i) : null);
                        }
                        videoList.clear();
                        videoNameList.clear();
                    }
                    if (subtitleList.size() > 0) {
                        urlList.addAll(subtitleList);
                        for (int i = 0; i < subtitleList.size(); i++) {
                            fileNames.add(i < subtitleNameList.size() ? subtitleNameList.get(i) : null);
                        }
                        subtitleList.clear();
                        subtitleNameList.clear();
                    }
                    // Names come from nameArrayList by the same index, whichever key filled it.
                    if (urlArrayList.size() > 0) {
                        urlList.addAll(urlArrayList);
                        for (int i = 0; i < urlArrayList.size(); i++) {
                            fileNames.add(i < nameArrayList.size() ? nameArrayList.get(i) : null);
                        }
                        urlArrayList.clear();
                        nameArrayList.clear();
                    }
                }
            } catch (Throwable ignored) {
            }
            // For a clipboard list this is the first extracted URL.
            String url = data.toString();
            // Extras that may hold header containers; findValue searches them after the top-level
            // keys.
            List<String> headerKeys = Arrays.asList(new String[]{"headers", "header", "request",
                    "android.media.intent.extra.HTTP_HEADERS", "extra_headers"});
            // Each value is taken from the first non-empty source: top-level extras, then header
            // containers, then the parsed header map, whose case-insensitive keys match "Referer"
            // too.
            String referrer = DbUtils2.firstNonEmpty(
                    findValue(intentExtras, headerKeys, "extra_referer", "referer", "referrer"),
                    headers.get("extra_referer"), headers.get("referrer"), headers.get("referer"));
            String cookie = DbUtils2.firstNonEmpty(
                    findValue(intentExtras, headerKeys, "extra_cookies", "cookie", "cookies"),
                    headers.get("extra_cookies"), headers.get("cookie"), headers.get("cookies"));
            String userAgent = DbUtils2.firstNonEmpty(
                    findValue(intentExtras, headerKeys, "extra_useragent", "user-agent", "useragent"),
                    headers.get("extra_useragent"), headers.get("user-agent"), headers.get("useragent"));
            // Keeps the earlier value when the extra is missing, so a setting from a previous
            // intent survives.
            noBrowserOption = intent.getBooleanExtra("hide_browser_option", noBrowserOption);
            // An intent that asks for link text as the name but gives no extra_filename falls back
            // to normal naming.
            filenameFromIntent = intent.getBooleanExtra("link_text_used_as_filename", false);
            if (filenameFromIntent) {
                intentFileName = intent.getStringExtra("extra_filename");
                filenameFromIntent = !TextUtils.isEmpty(intentFileName);
            }
            // The extra overrides the proxy setting only when present.
            boolean useProxy = intent.getBooleanExtra("use_proxy",
                    DbUtils2.getSettingsOrDefault(getApplicationContext(), false).isUseProxy());
            boolean secureUri = intent.getBooleanExtra("secure_uri", false);
            // With downloads enabled and no forced editor, links go straight to the service. A
            // single link gets its name from the common name extras, and the activity then
            // finishes.
            if (!forceEditor && DbUtils2.getSettings(getApplicationContext()).isDownloadEnabled()) {
                // A single link replaces any names gathered from lists, so the name list has
                // exactly one slot.
                if (urlList.size() == 0) {
                    urlList.add(url);
                    fileNames.clear();
                    fileNames.add(findFirstFileName(intentExtras, url, "extra_filename",
                            "com.android.extra.filename", "filename", "song", "title",
                            "android.intent.extra.TEXT", "android.intent.extra.SUBJECT", "text"));
                }
                DownloadService.startBatch(getApplicationContext(), urlList, fileNames, cookie, userAgent, referrer,
                        headers, secureUri);
                // For batches the activity waits briefly when busy, then tells the user the links
                // are queued when offline.
                if (urlList.size() > 1) {
                    if (DbUtils2.getSettings(getApplicationContext()).isBusy(false)) {
                        DbUtils2.pause(getApplicationContext(), 200L);
                    }
                    if (!DbUtils2.getSettings(getApplicationContext()).isInternetAvailable()) {
                        DbUtils2.showToast(getApplicationContext(), getString(R.string.links_added_for_processing));
                    }
                }
                finish();
                return;
            }
            // Several links in editor mode open the selection list instead of the single add
            // dialog.
            if (urlList.size() > 1) {
                new LinkPreviewTask(urlList, fileNames, cookie, userAgent, referrer, headers, secureUri, useProxy)
                        .execute();
                return;
            }
            // A link is handled if it is non-empty or the intent allows an empty one.
            boolean allowEmptyUrl = intent.getBooleanExtra("allow_empty_url", false);
            if (!DbUtils2.isEmpty(url) || allowEmptyUrl) {
                boolean torrentFile;
                // file URIs use their path and content URIs a resolved path; either is a torrent
                // when it ends in ".torrent" in any case. Other schemes keep the URL and are never
                // torrent files here.
                String scheme = data.getScheme();
                if (scheme != null) {
                    if (data.getScheme().equalsIgnoreCase("file")) {
                        url = data.getPath();
                        torrentFile = !DbUtils2.isEmpty(url) && url.toLowerCase().endsWith(".torrent");
                    } else if (!data.getScheme().equalsIgnoreCase("content")) {
                        torrentFile = false;
                    } else {
                        // The resolved path may be empty, and then the check below ends the flow
                        // without a dialog.
                        url = StorageFile.resolvePath(getApplicationContext(), data);
                        torrentFile = !DbUtils2.isEmpty(url) && url.toLowerCase().endsWith(".torrent");
                    }
                } else {
                    torrentFile = false;
                }
                // Checked again because resolving a file or content URI may have emptied the link.
                if (!DbUtils2.isEmpty(url) || allowEmptyUrl) {
                    // MEGA_FOLDER links open MegaFolderDialog with this activity as its
                    // files-loaded listener.
                    if (DbUtils2.getLinkSource(url) == LinkSource.MEGA_FOLDER) {
                        new MegaFolderDialog(this, url, useProxy, this).loadFiles();
                        return;
                    }
                    MultiPostSocialMediaDownloadDialog dialog;
                    // Links from multi-post sources (the TUMBLR and TWITTER checks) load through
                    // MultiPostSocialMediaDownloadDialog; everything else gets a new DownloadInfo
                    // and the add dialog.
                    if (DbUtils2.isTumblrLink(url)) {
                        dialog = new MultiPostSocialMediaDownloadDialog(url, LinkSource.TUMBLR, useProxy, this);
                    } else {
                        if (!DbUtils2.isTwitterLink(url)) {
                            // The save path starts as category 7 under the default download path.
                            // Settings supply wifi-only, retry, extra option and part count, while
                            // the proxy choice comes from the intent.
                            DownloadInfo info = new DownloadInfo(true)
                                    .setSavePath(DbUtils2.buildSavePath(getApplicationContext(),
                                    DbUtils2.getSettings(getApplicationContext()).getDownloadPath(), 7, false));
                            info.setCookie(cookie).setSecureUri(secureUri);
                            info.setUserAgent(userAgent);
                            info.setReferrer(referrer);
                            info.setHeaders(DbUtils2.mapToHeaders(headers));
                            info.setWifiOnly(DbUtils2.getSettingsOrDefault(getApplicationContext(), false).isWifiOnly())
                                    .setUrl(url)
                                    .setRetry(DbUtils2.getSettingsOrDefault(getApplicationContext(), false).isRetry())
                                    .setExtraOption(DbUtils2.getSettingsOrDefault(getApplicationContext(), false)
                                    .getExtraOption())
                                    .setUseProxy(useProxy)
                                    .setThreadCount(DbUtils2.getSettingsOrDefault(getApplicationContext(), false)
                                    .getThreadCount(), true)
                                    .applyDefaults(getApplicationContext());
                            // A .torrent file gets a Torrent in the torrent directory and a
                            // category 8 save path.
                            if (torrentFile) {
                                Torrent torrent = new Torrent();
                                torrent.setSavePath(DbUtils2.getSettings(getApplicationContext()).getTorrentDirectory());
                                info.setSavePath(DbUtils2.buildSavePath(getApplicationContext(),
                                        DbUtils2.getSettings(getApplicationContext()).getDownloadPath(), 8, false));
                                info.setTorrent(torrent);
                            }
                            // The name hint is looked up in extras, skipping values that equal or
                            // contain the link.
                            String fileName = findFirstFileName(intentExtras, info.getUrl(), "extra_filename",
                                    "com.android.extra.filename", "filename", "song", "title",
                                    "android.intent.extra.TEXT", "android.intent.extra.SUBJECT", "text");
                            showDownloadDialog(info, new AtomicBoolean(true), false, fileName);
                            return;
                        }
                        dialog = new MultiPostSocialMediaDownloadDialog(url, LinkSource.TWITTER, useProxy, this);
                    }
                    dialog.load(this);
                    return;
                }
            }
            // Reached with an empty link that was not allowed.
            finish();
        } catch (Exception e) {
            if (DbUtils2.getSettings(getApplicationContext()).isBusy(true)) {
                DbUtils2.pause(getApplicationContext(), 200L);
            }
            if (forceEditor || !DbUtils2.getSettings(getApplicationContext()).isDownloadEnabled()
                    || !DbUtils2.getSettings(getApplicationContext()).isInternetAvailable()) {
                DbUtils2.showToastError(getApplicationContext(), e.getMessage());
            }
            finish();
        }
    }

    /**
     * Looks up the first textual value for any of the keys. Top-level entries are checked first,
     * in key order; then each container. List and array containers are searched pair by pair. The
     * first Map container ends the search, its result returned even if null. Non-text values are
     * ignored, so a key holding a Bundle is skipped.
     */
    public final String findValue(Map<String, Object> map, List<String> containerKeys, String... keys) {
        // map.get uses the map's own comparator; for the case-insensitive extras map, "Referer"
        // finds "referer".
        for (String key : keys) {
            try {
                Object value = map.get(key);
                if (value != null && CharSequence.class.isAssignableFrom(value.getClass())) {
                    return value.toString();
                }
            } catch (Throwable ignored) {
            }
        }
        // Reached only when no top-level key held text.
        if (containerKeys != null && containerKeys.size() > 0) {
            for (String containerKey : containerKeys) {
                try {
                    Object value = map.get(containerKey);
                    if (value != null) {
                        Class<?> valueClass = value.getClass();
                        if (List.class.isAssignableFrom(valueClass)) {
                            // Lists hold alternating name/value pairs
                            List list = (List) value;
                            // Stops one short of the end so a trailing name without a value is
                            // ignored and i + 1 stays in range; only even indices are names.
                            for (int i = 0; i < list.size() - 1; i++) {
                                if (i % 2 == 0) {
                                    try {
                                        if (DbUtils2.equalsAny(list.get(i).toString(), keys)) {
                                            Object next = list.get(i + 1);
                                            if (next != null && CharSequence.class.isAssignableFrom(next.getClass())) {
                                                return next.toString();
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                            continue;
                        }
                        // Searched with no container keys, and its result is returned as is, so
                        // later containers are not searched.
                        if (Map.class.isAssignableFrom(valueClass)) {
                            return findValue((Map) value, null, keys);
                        }
                        // Same pairing as for lists, applied to an object array.
                        if (valueClass.isArray()) {
                            Object[] objects = (Object[]) value;
                            for (int i = 0; i < objects.length - 1; i++) {
                                if (i % 2 == 0) {
                                    try {
                                        if (DbUtils2.equalsAny(objects[i].toString(), keys)) {
                                            Object next = objects[i + 1];
                                            if (next != null && CharSequence.class.isAssignableFrom(next.getClass())) {
                                                return next.toString();
                                            }
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // No key matched anywhere.
        return null;
    }

    /**
     * Fills in an entry's details from the network and returns it with any part info. Known link
     * sources other than NONE return early, and only MEGA_FILE is resolved there. Otherwise one
     * request is made, the final URL, size, name and MIME type are taken, torrents are detected,
     * and resolveLinks supplies the part details. Errors leave info as far as it was filled, and
     * the response is closed on every path.
     */
    public final DownloadItem resolveDownload(DownloadInfo info, String folder, AtomicBoolean connected,
            AtomicBoolean cancelled, AtomicReference<BackgroundTask2> taskRef) {
        HttpResponse2 response = null;
        List threads = null;
        try {
            LinkSource source = DbUtils2.getLinkSource(info.getUrl());
            // Sources other than MEGA_FILE return info unchanged with no threads, leaving
            // resolution to later steps.
            if (source != LinkSource.NONE) {
                if (source == LinkSource.MEGA_FILE) {
                    DownloadEntry file = DbUtils2.resolveMegaFile(this, info.getUrl(), info.isUseProxy(), taskRef);
                    if (file != null) {
                        info.setUrl(file.getUrl());
                        info.setReferrer(file.getReferrer());
                        // The resolved name is sanitized and truncated. Key and IV are packed into
                        // one header-style string stored as the decryption info.
                        String name = DbUtils2.truncateFileName(DbUtils2.sanitizeFileName(file.getName()));
                        String keys = DbUtils2.mapToHeaders(DbUtils2.mapOf("key", file.getKey(), "iv", file.getIv()));
                        if (TextUtils.isEmpty(info.getFileName())) {
                            info.setFileName(name);
                            info.setFileName(DbUtils2.fixFileName(getApplicationContext(), info, false));
                        } else if (!info.getFileName().contains(".")) {
                            String extension = DbUtils2.getExtension(name, false);
                            if (!TextUtils.isEmpty(extension)) {
                                info.setFileName(info.getFileName() + extension);
                                info.setFileName(DbUtils2.fixFileName(getApplicationContext(), info, false));
                            }
                        }
                        info.setDecryptionInfo(keys);
                    }
                }
                DbUtils2.closeQuietly(response);
                return new DownloadItem(info, null);
            }
            // A stored cookie for the URL is used when the entry has none; failures keep the empty
            // value.
            String cookie = info.getCookie();
            try {
                if (TextUtils.isEmpty(cookie)) {
                    cookie = DbUtils2.getCookieFor(info.getUrl());
                }
            } catch (Throwable ignored) {
            }
            String authorization = info.getAuthorization();
            info.setCookie(cookie);
            String infoUserAgent = info.getUserAgent();
            // The default user agent applies only when the entry has none and the URL does not use
            // its own.
            String userAgent = DbUtils2.isEmpty(infoUserAgent) && !DbUtils2.hasOwnUserAgent(info.getUrl())
                    ? DbUtils2.getDefaultUserAgent(getApplicationContext()) : infoUserAgent;
            // Number of request attempts, from settings.
            int retries = DbUtils2.getSettings(getApplicationContext()).getRetryCount();
            // Source type 13 sends no referrer. Otherwise the entry's referrer is used, or the URL
            // itself when that is empty.
            String referrer = info.getSourceType() == 13 ? "" : !DbUtils2.isEmpty(info.getReferrer())
                    ? info.getReferrer() : info.getUrl();
            StringBuilder finalUrl = new StringBuilder();
            AtomicBoolean sourceFlag = new AtomicBoolean(false);
            // Seeded with the stored redirect count and written back after each step, so redirects
            // count across calls.
            AtomicInteger redirects = new AtomicInteger(info.getRedirectCount());
            response = DbUtils2.openConnection(null, finalUrl, info.getUrl(), info.isUseProxy(), cookie,
                    authorization, info.getUserName(), info.getPassword(), userAgent, info.getUserAgent(), referrer,
                    retries, "bytes=0-", DbUtils2.DEFAULT_HEADERS, false, sourceFlag, redirects, taskRef,
                    info.getAdditionalHeaders());
            String responseCookie = response.getUserAgent(userAgent);
            info.setRedirectCount(redirects.get());
            // The connection reports through this flag that the link must be treated as source
            // type 13 from now on.
            if (sourceFlag.get()) {
                info.setSourceType(13);
            }
            // Connected means the server answered 200 or 206 to the open range "bytes=0-".
            if (connected != null) {
                connected.set(response.getResponseCode() == 200 || response.getResponseCode() == 206);
            }
            // Only a positive length replaces the size, so an unknown length keeps the previous
            // value.
            long length = DbUtils2.getContentLength(response, response.getResponseCode() == 206);
            if (length > 0L) {
                info.setSize(length);
            }
            // A non-empty final URL from redirects replaces the entry's URL.
            if (finalUrl.length() > 0) {
                info.setUrl(finalUrl.toString());
            }
            // hasExtension is captured before the name is changed. The entry below checks the name
            // again, so the extension is added at most once.
            boolean hasExtension = DbUtils2.hasExtension(info.getFileName());
            String mimeType = DbUtils2.detectMime(DbUtils2.firstNonEmpty(finalUrl.toString(), response.getRedirectUrl(),
                    response.getRequestUrl()), response, info.getSize());
            // The name is guessed from the same URL the MIME type used, together with any
            // Content-Disposition header.
            String nameSource = DbUtils2.firstNonEmpty(finalUrl.toString(), response.getRedirectUrl(), response.getRequestUrl());
            String disposition = response.getHeaderField("Content-Disposition");
            String fileName = DbUtils2.guessFileName(nameSource, disposition, mimeType, null);
            if (!TextUtils.isEmpty(info.getFileName())) {
                // 46 is '.', so the extension starts at the last dot: "report" with a guessed
                // "file.tar.gz" becomes "report.gz".
                if (!hasExtension && fileName.contains(".")) {
                    info.setFileName(info.getFileName() + fileName.substring(fileName.lastIndexOf(46)));
                }
            } else {
                info.setFileName(fileName);
            }
            // A .torrent name or a BitTorrent MIME type turns the entry into a torrent with a
            // category 8 path and returns without part details.
            if (DbUtils2.isTorrentEnabled()) {
                if ((!DbUtils2.isEmpty(info.getFileName()) && info.getFileName().toLowerCase().endsWith(".torrent"))
                        || (!DbUtils2.isEmpty(mimeType) && mimeType.equalsIgnoreCase("application/x-bittorrent"))) {
                    Torrent torrent = new Torrent();
                    torrent.setSavePath(DbUtils2.getSettings(getApplicationContext()).getTorrentDirectory());
                    info.setSavePath(DbUtils2.buildSavePath(getApplicationContext(), folder, 8, false));
                    info.setTorrent(torrent);
                    DownloadItem item = new DownloadItem(info, null);
                    DbUtils2.closeQuietly(response);
                    return item;
                }
            }
            // Resolves the response into candidate entries, passing the same redirect counter and
            // cancel flag so a cancelled import stops here.
            List<DownloadEntry> entries = DbUtils2.resolveLinks(false, false, response, info.getUrl(),
                    finalUrl.toString(), mimeType, info.getSize(), authorization, info.getUserName(),
                    info.getPassword(), responseCookie, null, info.getReferrer(), null, info.isUseProxy(),
                    new AtomicBoolean(), cancelled, null, redirects, taskRef, null, info.getHeaders(),
                    info.getAudioUrl());
            // The best candidate replaces size, resume support, validators, headers and MIME type;
            // a multi-part entry gets link type 2. Each part is tagged with this entry's id.
            if (entries != null && entries.size() > 0) {
                DownloadEntry entry = DbUtils2.pickBest(entries);
                info.setRedirectCount(redirects.get());
                info.setSize(entry.getSize());
                info.setResumeSupport(entry.isResumable() ? TriState.YES : TriState.NO);
                info.setLastModified(entry.getLastModified());
                info.setEtag(entry.getEtag());
                info.setCharset(entry.getCharset());
                info.setHeaders(entry.getHeaders());
                info.setContentEncoding(entry.getContentEncoding());
                info.setFetchedInfo(true);
                // Otherwise the entry's own link type is kept.
                info.setLinkType(!entry.isMultiPart() ? info.getLinkType() : 2);
                String entryName = entry.getFileName();
                if (TextUtils.isEmpty(info.getFileName())) {
                    info.setFileName(entryName);
                } else if (!DbUtils2.hasExtension(info.getFileName()) && entryName.contains(".")) {
                    info.setFileName(info.getFileName() + entryName.substring(entryName.lastIndexOf(46)));
                }
                info.setMimeType(entry.getMimeType());
                threads = entry.getThreads();
                if (threads != null) {
                    for (ThreadInfo threadInfo : (List<ThreadInfo>) threads) {
                        threadInfo.setDownloadId(info.getId());
                    }
                }
            } else {
                // With no candidates, resume support follows the status: 200 means NO, 206 means
                // YES, and any other code leaves it unchanged.
                if (!DbUtils2.isEmpty(mimeType)) {
                    info.setMimeType(mimeType);
                }
                // A 206 reply to the open range shows the server honours ranges.
                if (response.getResponseCode() == 200) {
                    info.setResumeSupport(TriState.NO);
                } else if (response.getResponseCode() == 206) {
                    info.setResumeSupport(TriState.YES);
                }
                threads = null;
            }
            // The category is derived last, from the final name and MIME type.
            info.setCategory(DbUtils2.getTypeOf(info.getFileName(), info.getMimeType()));
            // Records the response URL when it differs from the entry URL.
            if (!DbUtils2.samePath(info.getUrl(), response.getUrl())) {
                info.setRedirectedUrl(response.getUrl());
            }
        } catch (Throwable ignored) {
        }
        // Closes the response on the normal path and after errors; threads may be null.
        DbUtils2.closeQuietly(response);
        return new DownloadItem(info, threads);
    }

    /**
     * Opens the add dialog, preparing local torrents and magnet links first. For a non-HTTP URL
     * with torrent support on, a background step turns a .torrent file or magnet link into a
     * torrent entry and sets autoConnect, and the dialog opens afterwards. Other URLs open the
     * dialog at once.
     */
    public void showDownloadDialogInternal(DownloadInfo info, List<ThreadInfo> threads, AtomicBoolean autoConnect,
            boolean quickAdd, String fileName, boolean editMode, AtomicBoolean dialogActive, boolean skipLinkResolve) {
        AtomicBoolean magnetLink = new AtomicBoolean(false);
        // The dialog is built through this runnable so both paths build it on the main thread.
        Runnable showDialog = () -> buildDownloadDialog(info, threads, editMode, dialogActive, fileName, magnetLink,
                quickAdd, skipLinkResolve, autoConnect);
        // Only non-HTTP URLs can be local files or magnet links.
        if (DbUtils2.isTorrentEnabled() && !TextUtils.isEmpty(info.getUrl()) && !DbUtils2.isHttpUrl(info.getUrl())) {
            // Local torrent files and magnet links are prepared before the dialog opens
            new DialogAsyncTask(this) {
                @Override
                public Void doInBackground() {
                    try {
                        // Entries that are already torrents are left as they are.
                        if (!DbUtils2.isEmpty(info.getUrl()) && !info.isTorrent() && DbUtils2.isTorrentEnabled()) {
                            StorageFile file = new StorageFile(info.getUrl());
                            // A torrent file whose name lacks ".torrent" returns without change,
                            // so the dialog opens for it as an ordinary entry.
                            if (file.isFile() && file.isTorrentFile()) {
                                // The suffix check ignores case.
                                if (!file.getName().toLowerCase().endsWith(".torrent")) {
                                    return null;
                                }
                                Torrent torrent = new Torrent();
                                torrent.setSavePath(DbUtils2.getSettings(Downloader.this.getApplicationContext())
                                        .getTorrentDirectory());
                                info.setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(),
                                        DbUtils2.getSettings(Downloader.this.getApplicationContext()).getDownloadPath(),
                                        8, false));
                                info.setTorrent(torrent);
                            } else {
                                // Anything that is neither a torrent file nor a magnet URI is left
                                // untouched, and autoConnect stays as given.
                                Uri uri = Uri.parse(info.getUrl());
                                if (uri == null || uri.getScheme() == null
                                        || !uri.getScheme().equalsIgnoreCase("magnet")) {
                                    return null;
                                }
                                magnetLink.set(true);
                                Torrent torrent = new Torrent();
                                info.setTorrent(torrent);
                                DbUtils2.loadMagnet(info.getUrl(), info);
                                torrent.setSavePath(DbUtils2.getSettings(Downloader.this.getApplicationContext())
                                        .getTorrentDirectory());
                                info.setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(),
                                        DbUtils2.getSettings(Downloader.this.getApplicationContext()).getDownloadPath(),
                                        8, false));
                            }
                            // Prepared torrents start resolving as soon as the dialog opens.
                            autoConnect.set(true);
                        }
                    } catch (Throwable ignored) {
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // Runs on the main thread after the background step, even if preparation
                    // failed.
                    showDialog.run();
                }
            }.execute();
        } else {
            showDialog.run();
        }
    }

    /**
     * Opens a new-entry dialog: no parts, not in edit mode, dialog marked active, link resolve
     * allowed.
     */
    public void showDownloadDialog(DownloadInfo info, AtomicBoolean autoConnect, boolean quickAdd, String fileName) {
        showDownloadDialogInternal(info, null, autoConnect, quickAdd, fileName, false, new AtomicBoolean(true), false);
    }

    /**
     * Shows stream and preview buttons by media type. Audio or video, by category 3 or 4 or an
     * audio/ or video/ MIME, gets both, except that stream is hidden for secure links. Category 5
     * gets only an image preview, and the stream button is left as it was. Anything else hides
     * both.
     */
    public final void setupPreviewButtons(View streamButton, View previewButton, DownloadInfo info,
            ThreadInfo threadInfo) {
        View.OnClickListener listener;
        // For example, category 7 with MIME "video/mp4" still counts as media, since either test
        // is enough.
        if (info.getCategory() != 3 && info.getCategory() != 4
                && (info.getMimeType() == null || !info.getMimeType().startsWith("audio/")
                && !info.getMimeType().startsWith("video/"))) {
            // Category 5 shows the photo label in the switches above.
            if (info.getCategory() != 5) {
                streamButton.setVisibility(8);
                previewButton.setVisibility(8);
                return;
            }
            previewButton.setVisibility(0);
            listener = v -> previewImage(info, v);
        } else {
            // Streaming passes the plain link, so secure links cannot offer it.
            streamButton.setVisibility(!info.isSecureUri() ? 0 : 8);
            previewButton.setVisibility(0);
            // Audio when the category is 3 or the MIME starts with "audio/"; otherwise the preview
            // runs as video.
            boolean isAudio = info.getCategory() == 3
                    || info.getMimeType() != null && info.getMimeType().startsWith("audio/");
            streamButton.setOnClickListener(v -> streamMedia(info, threadInfo, isAudio, v));
            listener = v -> previewMedia(info, isAudio, v);
        }
        previewButton.setOnClickListener(listener);
    }

    /**
     * Returns false, so handleIntent does not take its forwarding branch.
     */
    public final boolean isLegacyRoute() {
        return false;
    }

    /**
     * Builds the multi-link selection dialog. The progress dialog shows first, then the background
     * step loads existing URLs and builds the link-to-name map. Afterwards the list opens with
     * sort, duplicate and destination controls, or an error toast ends the activity. Download and
     * Add both hand checked items to LinkImportTask.
     */
    public class LinkPreviewTask extends BackgroundTask<Void> {
        public Set<String> urlSet;
        public AppDialog progressDialog;
        public String errorMessage;
        /**
         * Insertion-ordered, so the list keeps the intent's order. A repeated URL keeps its first
         * position and takes the later name: [a, b, a] with names [x, y, z] gives a=z, b=y.
         */
        public Map<String, String> urlMap = new LinkedHashMap<>();
        public ArrayList<String> urlList;
        public ArrayList<String> nameList;
        public String cookie;
        public String userAgent;
        public String referrer;
        public Map<String, String> headers;
        public boolean secureUri;
        public boolean useProxy;
        public AppDialog.Builder builder;

        public LinkPreviewTask(ArrayList<String> urlList, ArrayList<String> nameList, String cookie, String userAgent,
                String referrer, Map<String, String> headers, boolean secureUri, boolean useProxy) {
            this.urlList = urlList;
            this.nameList = nameList;
            this.cookie = cookie;
            this.userAgent = userAgent;
            this.referrer = referrer;
            this.headers = headers;
            this.secureUri = secureUri;
            this.useProxy = useProxy;
            // Built in the constructor and shown in onPreExecute, so the progress dialog appears
            // before the background step starts.
            builder = new AppDialog.Builder(Downloader.this).autoDismiss(false).cancelable(false).progress(true, 0)
                    .title(Downloader.this.getString(R.string.working))
                    .content(Downloader.this.getString(R.string.please_wait));
        }

        /**
         * Opens the folder picker at the typed folder when it exists, else at the default download
         * path; the result comes back with request 123.
         */
        private void browseFolder(MaterialEditText locationText, View view) {
            if (!TextUtils.isEmpty(locationText.getText()) && new StorageFile(locationText.getText().toString()).isFolder()) {
                Downloader.this.startActivityForResult(new Intent(Downloader.this.getApplicationContext(),
                        FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140)
                        .putExtra("path", locationText.getText().toString()), 123);
            } else {
                Downloader.this.startActivityForResult(new Intent(Downloader.this.getApplicationContext(),
                        FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140)
                        .putExtra("path", DbUtils2.getSettings(Downloader.this.getApplicationContext())
                        .getDownloadPath()), 123);
            }
        }

        /**
         * Consumes request 123 whether or not a folder was chosen, returning true; other requests
         * return false. A chosen folder fills the field and is saved as recent, but unlike the
         * activity's own handler it does not set folderPicked.
         */
        public static boolean handleFolderResult(MaterialEditText locationText, int requestCode, int resultCode,
                Intent data) {
            if (requestCode == 123) {
                if (resultCode == -1) {
                    String result = data.getStringExtra("result");
                    if (!TextUtils.isEmpty(result)) {
                        locationText.setEnabled(true);
                        locationText.setText(result);
                        locationText.setSelection(locationText.length());
                        DownloadTaskManager.getInstance().getDownloadDao().saveRecent(result);
                    }
                }
                // A cancelled picker still counts as handled.
                return true;
            }
            return false;
        }

        /**
         * Installed when the list dialog shows, so picker results go to this dialog's field; the
         * dismiss listener removes it.
         */
        private void listenFolderResult(MaterialEditText locationText, DialogInterface dialogInterface) {
            Downloader.this.setActivityResultListener((requestCode, resultCode, data) ->
                    handleFolderResult(locationText, requestCode, resultCode, data));
        }

        /**
         * Lists recent entries for the destination field; empty lists and errors show nothing.
         */
        private void recentFolder(MaterialEditText locationText, View view) {
            try {
                List<String> recent = DownloadTaskManager.getInstance().getDownloadDao().getRecentLinks();
                if (recent != null && recent.size() > 0) {
                    IconPopupMenu popupMenu = new IconPopupMenu(Downloader.this, view, recent,
                            ContextCompat.getDrawable(Downloader.this,
                            Downloader.this.isDarkTheme() ? R.drawable.ic_action_close_dark
                            : R.drawable.ic_action_close_light), new SuggestionMenuCallback(this, locationText));
                    popupMenu.show();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Six single-choice options with the adapter's clamped index preselected. The choice is
         * applied only on OK through applySort, since the item callback returns false.
         */
        private void showSortMenu(LinkAdapter adapter, AppDialog dialog, View view) {
            new AppDialog.Builder(Downloader.this).title(Downloader.this.getString(R.string.sort))
                    .items(Downloader.this.getString(R.string.date_desc), Downloader.this.getString(R.string.date_asc),
                    Downloader.this.getString(R.string.name_desc), Downloader.this.getString(R.string.name_asc),
                    Downloader.this.getString(R.string.size_desc), Downloader.this.getString(R.string.size_asc))
                    .itemsCallbackSingleChoice(adapter.getSortIndex(), (d, itemView, which, text) -> false)
                    .positiveText(Downloader.this.getString(R.string.action_ok))
                    .negativeText(Downloader.this.getString(R.string.action_cancel))
                    .onPositive((d, action) -> applySort(adapter, d, action))
                    .show();
        }

        /**
         * Download button: at least one checked item is required. The task gets the raw sort
         * index, the duplicate-hiding state as its skip-existing rule, and the folder, and starts
         * the downloads.
         */
        private void downloadSelected(LinkAdapter adapter, AtomicBoolean hideDuplicates, CheckBox skipServerConnection,
                MaterialEditText locationText, AppDialog dialog, DialogButton action) {
            List<LinkItem> items = adapter.getCheckedItems();
            if (items.size() == 0) {
                new AppDialog.Builder(Downloader.this).title(Downloader.this.getString(R.string.title_error) + "!")
                        .content(Downloader.this.getString(R.string.no_link_selected))
                        .positiveText(Downloader.this.getString(R.string.action_ok)).show();
            } else {
                new LinkImportTask(false, adapter.getSortIndexRaw(), urlSet, items, hideDuplicates.get(),
                        skipServerConnection.isChecked(), DbUtils2.textOf(locationText), true, cookie, userAgent,
                        referrer, headers, secureUri, useProxy).execute();
                dialog.dismiss();
            }
        }

        /**
         * getSelectedIndex may be negative; getSortIndex clamps it for the menu, and
         * LinkImportTask skips sorting for negative modes.
         */
        public static void applySort(LinkAdapter adapter, AppDialog dialog, DialogButton action) {
            adapter.setSortIndex(dialog.getSelectedIndex());
        }

        /**
         * Cancel closes both the dialog and the activity.
         */
        private void finishDialog(AppDialog dialog, DialogButton action) {
            dialog.dismiss();
            Downloader.this.finish();
        }

        /**
         * Same as downloadSelected but the entries are only added, with startDownload false.
         */
        private void addSelected(LinkAdapter adapter, AtomicBoolean hideDuplicates, CheckBox skipServerConnection,
                MaterialEditText locationText, AppDialog dialog, DialogButton action) {
            List<LinkItem> items = adapter.getCheckedItems();
            if (items.size() == 0) {
                new AppDialog.Builder(Downloader.this).title(Downloader.this.getString(R.string.title_error) + "!")
                        .content(Downloader.this.getString(R.string.no_link_selected))
                        .positiveText(Downloader.this.getString(R.string.action_ok)).show();
            } else {
                new LinkImportTask(false, adapter.getSortIndexRaw(), urlSet, items, hideDuplicates.get(),
                        skipServerConnection.isChecked(), DbUtils2.textOf(locationText), false, cookie, userAgent,
                        referrer, headers, secureUri, useProxy).execute();
                dialog.dismiss();
            }
        }

        /**
         * setAllChecked covers only items currently in the adapter, so hidden duplicates keep
         * their state.
         */
        public static void toggleAll(LinkAdapter adapter, CheckBox selectAll, View view) {
            adapter.setAllChecked(selectAll.isChecked());
            adapter.notifyDataSetChanged();
        }

        /**
         * Rebuilds the visible list from allItems and flips the hide flag. When hiding, items
         * whose URL already exists are left out. LinkItem objects are shared, so check marks
         * survive the toggle. An empty result shows the no-record text and hides the list,
         * select-all and skip-connection controls.
         */
        private void toggleDuplicates(LinkAdapter adapter, AtomicBoolean hideDuplicates, Button toggleButton,
                TextView noRecordText, ListView listView, CheckBox selectAll, CheckBox skipServerConnection,
                View view) {
            adapter.clear();
            hideDuplicates.set(!hideDuplicates.get());
            if (!hideDuplicates.get()) {
                toggleButton.setText(Downloader.this.getString(R.string.hide_duplicate));
                for (LinkItem item : adapter.allItems) {
                    adapter.add(item);
                }
            } else {
                toggleButton.setText(Downloader.this.getString(R.string.show_duplicate));
                for (LinkItem item : adapter.allItems) {
                    if (!urlSet.contains(item.url)) {
                        adapter.add(item);
                    }
                }
            }
            if (adapter.getCount() == 0) {
                noRecordText.setVisibility(0);
                listView.setVisibility(8);
                selectAll.setVisibility(8);
                skipServerConnection.setVisibility(8);
            } else {
                noRecordText.setVisibility(8);
                listView.setVisibility(0);
                selectAll.setVisibility(0);
                skipServerConnection.setVisibility(0);
            }
            adapter.notifyDataSetChanged();
        }

        /**
         * Loads the set of known URLs for duplicate marking and builds urlMap from non-empty
         * links. Errors are kept for onPostExecute.
         */
        @Override
        public Void doInBackground() {
            try {
                urlSet = DownloadTaskManager.getInstance().getDownloadDao().getExistingUrls();
                for (int i = 0; i < urlList.size(); i++) {
                    if (!TextUtils.isEmpty(urlList.get(i))) {
                        urlMap.put(urlList.get(i), i < nameList.size() ? nameList.get(i) : null);
                    }
                }
            } catch (Exception e) {
                errorMessage = e.getMessage();
            }
            return null;
        }

        /**
         * Cancelling the preview ends the activity.
         */
        @Override
        public void onCancelled(Void result, Throwable error) {
            super.onCancelled(result, error);
            Downloader.this.finish();
        }

        /**
         * Dismisses the progress dialog, then shows the list, or an error toast followed by
         * finish. A stored error beats an empty map, and an empty map reports an invalid URL.
         */
        @Override
        public void onPostExecute(Void result) {
            progressDialog.dismiss();
            Context context;
            String message;
            if (!DbUtils2.isEmpty(errorMessage)) {
                context = Downloader.this.getApplicationContext();
                message = errorMessage;
            } else {
                if (urlMap.size() != 0) {
                    View view = Downloader.this.getLayoutInflater().inflate(R.layout.import_urls, null, false);
                    ListView listView = (ListView) view.findViewById(R.id.urlList);
                    TextView noRecordText = (TextView) view.findViewById(R.id.noRecord);
                    noRecordText.setTextColor(DbUtils2.themeTextColor(Downloader.this.getApplicationContext()));
                    CheckBox selectAll = (CheckBox) view.findViewById(R.id.cbSelectAll);
                    CheckBox skipServerConnection = (CheckBox) view.findViewById(R.id.cbSkipServerConnection);
                    Button hideDuplicateButton = (Button) view.findViewById(R.id.cbHideDuplicate);
                    MaterialEditText locationText = (MaterialEditText) view.findViewById(R.id.location);
                    locationText.setText(DbUtils2.getSettings(Downloader.this.getApplicationContext()).getDownloadPath());
                    AtomicBoolean hasDuplicates = new AtomicBoolean(false);
                    LinkAdapter adapter = new LinkAdapter(Downloader.this.getApplicationContext(),
                            buildItems(hasDuplicates), secureUri);
                    AtomicBoolean hideDuplicates = new AtomicBoolean(false);
                    listView.setAdapter(adapter);
                    // More than 15 links preselect skipping the server connection.
                    if (adapter.getCount() > 15) {
                        skipServerConnection.setChecked(true);
                    }
                    view.findViewById(R.id.fmDestRecent).setOnClickListener(v -> recentFolder(locationText, v));
                    view.findViewById(R.id.fmDestBrowse).setOnClickListener(v -> browseFolder(locationText, v));
                    selectAll.setOnClickListener(v -> toggleAll(adapter, selectAll, v));
                    hideDuplicateButton.setOnClickListener(v -> toggleDuplicates(adapter, hideDuplicates,
                            hideDuplicateButton, noRecordText, listView, selectAll, skipServerConnection, v));
                    // The duplicate toggle appears only when at least one link already exists.
                    if (hasDuplicates.get()) {
                        hideDuplicateButton.setVisibility(0);
                    }
                    AppDialog.Builder dialogBuilder = new AppDialog.Builder(Downloader.this)
                            .title(Downloader.this.getString(R.string.download_files) + "!").autoDismiss(false)
                            .cancelable(false)
                            .iconAction(Downloader.this.isDarkTheme() ? R.drawable.ic_action_sort_dark
                            : R.drawable.ic_action_sort_light, (d, v) -> showSortMenu(adapter, d, v))
                            .customView(view, false).positiveText(Downloader.this.getString(R.string.action_download))
                            .negativeText(Downloader.this.getString(R.string.action_cancel))
                            .neutralText(Downloader.this.getString(R.string.add));
                    dialogBuilder.onPositive((d, action) -> downloadSelected(adapter, hideDuplicates,
                            skipServerConnection, locationText, d, action))
                            .onNegative((d, action) -> finishDialog(d, action))
                            .onNeutral((d, action) -> addSelected(adapter, hideDuplicates, skipServerConnection,
                            locationText, d, action))
                            .showListener(dialogInterface -> listenFolderResult(locationText, dialogInterface))
                            .dismissListener(new DismissListener() {
                        @Override
                        public void onDialogDismiss(DialogInterface dialogInterface) {
                            Downloader.this.setActivityResultListener(null);
                        }
                    }).show();
                    return;
                }
                context = Downloader.this.getApplicationContext();
                message = Downloader.this.getString(R.string.err_invalid_url);
            }
            DbUtils2.showToastError(context, message);
            Downloader.this.finish();
        }

        @Override
        public void onPreExecute() {
            progressDialog = builder.show();
        }

        /**
         * Every item starts unchecked; the flag is set once any URL is already known.
         */
        public final List<LinkItem> buildItems(AtomicBoolean hasDuplicates) {
            List<LinkItem> items = new ArrayList<>();
            for (Map.Entry<String, String> entry : urlMap.entrySet()) {
                if (!hasDuplicates.get() && urlSet.size() > 0 && urlSet.contains(entry.getKey())) {
                    hasDuplicates.set(true);
                }
                items.add(new LinkItem(entry.getKey(), entry.getValue(), false));
            }
            return items;
        }

        /**
         * Adapter over LinkItem rows. ArrayAdapter works on the list it receives, and clear()
         * empties it, so allItems keeps a separate copy from which toggleDuplicates rebuilds the
         * rows.
         */
        public class LinkAdapter extends ArrayAdapter<LinkItem> {
            public int sortIndex = 1;
            public List<LinkItem> allItems;
            public boolean secureUri;

            public LinkAdapter(Context context, List<LinkItem> list, boolean secureUri) {
                super(context, 0, list);
                allItems = new ArrayList<>();
                this.secureUri = secureUri;
                allItems.clear();
                allItems.addAll(list);
            }

            /**
             * Flips the item's flag with XOR and mirrors the new value on the row checkbox.
             */
            public static void toggleItem(LinkItem item, ViewHolder holder, View view) {
                boolean checked = item.checked ^= true;
                holder.checkBox.setChecked(checked);
            }

            /**
             * Reuses rows through ViewHolder. The click listener is set again on every bind
             * because a reused row may now show a different item. Secure links show a placeholder
             * instead of the URL.
             */
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                LinkItem item = getItem(position);
                ViewHolder holder;
                if (view == null) {
                    view = Downloader.this.getLayoutInflater().inflate(R.layout.import_link_row, parent, false);
                    holder = new ViewHolder();
                    holder.selection = view.findViewById(R.id.selection);
                    holder.checkBox = (CheckBox) view.findViewById(com.google.android.material.R.id.checkbox);
                    holder.urlView = (ETextView) view.findViewById(R.id.url);
                    holder.fileNameView = (ETextView) view.findViewById(R.id.file_name);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                ViewHolder rowHolder = holder;
                holder.selection.setOnClickListener(v -> toggleItem(item, rowHolder, v));
                holder.checkBox.setChecked(item.checked);
                holder.urlView.setText(secureUri ? Downloader.this.getString(R.string.this_is_secure_url) : item.url);
                holder.fileNameView.setTextWithVisibility(item.name);
                return view;
            }

            /**
             * Clamps negative indices to 0 for the single-choice menu.
             */
            public int getSortIndex() {
                return Math.max(sortIndex, 0);
            }

            /**
             * Unclamped value; LinkImportTask sorts only when it is zero or more.
             */
            public int getSortIndexRaw() {
                return sortIndex;
            }

            /**
             * Covers only the rows in the adapter; errors are ignored.
             */
            public void setAllChecked(boolean checked) {
                try {
                    for (int i = 0; i < getCount(); i++) {
                        getItem(i).checked = checked;
                    }
                } catch (Exception ignored) {
                }
            }

            public void setSortIndex(int index) {
                sortIndex = index;
            }

            /**
             * Checked items in display order, visible rows only.
             */
            public List<LinkItem> getCheckedItems() {
                List<LinkItem> list = new ArrayList<>();
                for (int i = 0; i < getCount(); i++) {
                    if (getItem(i).checked) {
                        list.add(getItem(i));
                    }
                }
                return list;
            }
        }

        public class ViewHolder {
            public ETextView fileNameView;
            public CheckBox checkBox;
            public View selection;
            public ETextView urlView;

            public ViewHolder() {
            }
        }
    }

    /**
     * One selectable link; the name is sanitized on construction and may be null.
     */
    public static class LinkItem {
        public String url;
        public String name;
        public boolean checked;

        public LinkItem(String url, String name, boolean checked) {
            this.url = url;
            this.name = DbUtils2.sanitizeFileName(name);
            this.checked = checked;
        }
    }

    /**
     * Mode 1 sorts by created time, newest first. 2 sorts by name and 3 by name reversed, both in
     * natural order. 4 sorts by size ascending, 5 by size descending, and any other value by
     * created time oldest first. Any exception makes the pair compare equal.
     */
    public static class SortComparator implements Comparator<DownloadItem> {
        public int mode = 2;
        public final NaturalOrderComparator naturalOrder = new NaturalOrderComparator();

        public SortComparator(int mode) {
            this.mode = mode;
        }

        @Override
        public int compare(DownloadItem first, DownloadItem second) {
            try {
                int sortMode = mode;
                if (sortMode != 1) {
                    if (sortMode != 2) {
                        if (sortMode != 3) {
                            if (sortMode != 4) {
                                if (sortMode != 5) {
                                    return Double.compare(first.getEntry().getCreatedTime(),
                                            second.getEntry().getCreatedTime());
                                }
                                return Double.compare(second.getEntry().getSize(), first.getEntry().getSize());
                            }
                            return Double.compare(first.getEntry().getSize(), second.getEntry().getSize());
                        }
                        return naturalOrder.compare(second.getEntry().getFileName(), first.getEntry().getFileName());
                    }
                    return naturalOrder.compare(first.getEntry().getFileName(), second.getEntry().getFileName());
                }
                return Double.compare(second.getEntry().getCreatedTime(), first.getEntry().getCreatedTime());
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Imports selected links. For each link it builds an entry, handles local torrents and
     * magnets, and optionally resolves the rest over the network. Names are then made unique per
     * folder, the entries sorted and timestamped, and all rows written in one transaction. Started
     * entries go to the service and the activity finishes with a toast.
     */
    public class LinkImportTask extends BackgroundTask<Void> {
        public String errorText;
        public String successText;
        public AppDialog dialog;
        /**
         * Holds the network task of the link being resolved, so Cancel can stop it mid-request.
         */
        public final AtomicReference<BackgroundTask2> taskRef = new AtomicReference<>();
        public int importedCount = 0;
        public int sortMode;
        public boolean silent;
        public List<LinkItem> items;
        public Set<String> existingUrls;
        public boolean skipExisting;
        public boolean skipServerConnection;
        public String folder;
        public boolean startDownload;
        public String cookie;
        public String userAgent;
        public String referrer;
        public Map<String, String> headers;
        public boolean secureUri;
        public boolean useProxy;
        public AppDialog.Builder builder;

        public LinkImportTask(boolean silent, int sortMode, Set<String> existingUrls, List<LinkItem> items,
                boolean skipExisting, boolean skipServerConnection, String folder, boolean startDownload,
                String cookie, String userAgent, String referrer, Map<String, String> headers, boolean secureUri,
                boolean useProxy) {
            this.sortMode = sortMode;
            this.silent = silent;
            this.items = items;
            this.existingUrls = existingUrls;
            this.skipExisting = skipExisting;
            this.skipServerConnection = skipServerConnection;
            // Falls back to the default download path when no folder is given.
            this.folder = DbUtils2.firstNonEmpty(folder,
                    DbUtils2.getSettings(Downloader.this.getApplicationContext()).getDownloadPath());
            this.startDownload = startDownload;
            this.cookie = cookie;
            this.userAgent = userAgent;
            this.referrer = referrer;
            this.headers = headers;
            this.secureUri = secureUri;
            this.useProxy = useProxy;
            // The progress dialog's only button cancels the import.
            builder = new AppDialog.Builder(Downloader.this).autoDismiss(false).cancelable(false).progress(true, 0)
                    .title(Downloader.this.getString(startDownload ? R.string.downloading : R.string.working))
                    .content(Downloader.this.getString(R.string.please_wait))
                    .positiveText(Downloader.this.getString(R.string.action_cancel))
                    .onPositive((d, action) -> onCancelClicked(d, action));
        }

        /**
         * Marks the task cancelled, stops the in-flight network task, then closes the progress
         * dialog.
         */
        private void onCancelClicked(AppDialog progressDialog, DialogButton action) {
            cancel();
            try {
                BackgroundTask2 task = taskRef.get();
                if (task != null) {
                    task.cancel();
                }
            } catch (Throwable ignored) {
            }
            progressDialog.dismiss();
        }

        /**
         * skipExisting drops links already in existingUrls; otherwise every link is processed.
         * Each entry gets a created time one more than the last. Torrent files and magnets skip
         * hashes already in this batch and reuse an existing download only when starting. Cancel
         * checks keep items out of the batch.
         */
        @Override
        public Void doInBackground() {
            try {
                List<DownloadItem> downloads = new ArrayList<>();
                long createdTime = System.currentTimeMillis();
                if (skipExisting) {
                    for (LinkItem item : items) {
                        if (isCancelled()) {
                            break;
                        }
                        if (!existingUrls.contains(item.url)) {
                            DownloadInfo info = new DownloadInfo(true).setUrl(item.url).setFileName(item.name)
                                    .setSecureUri(secureUri)
                                    .setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(), folder,
                                    7, false));
                            info.setWifiOnly(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(), false)
                                    .isWifiOnly())
                                    .setRetry(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(), false)
                                    .isRetry())
                                    .setExtraOption(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(),
                                    false).getExtraOption())
                                    .setUseProxy(useProxy).setCreatedTime(createdTime)
                                    .setThreadCount(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(),
                                    false).getThreadCount(), true)
                                    .applyDefaults(Downloader.this.getApplicationContext());
                            // Consecutive links get distinct times even when created in the same
                            // millisecond.
                            createdTime += 1L;
                            info.setCookie(cookie);
                            info.setReferrer(referrer);
                            info.setUserAgent(userAgent);
                            info.setHeaders(DbUtils2.mapToHeaders(headers));
                            // Torrent handling runs only with torrent support on; a failure falls
                            // through to the normal path below.
                            if (DbUtils2.isTorrentEnabled()) {
                                try {
                                    StorageFile file = new StorageFile(item.url);
                                    // A valid torrent file with a new hash becomes a category 8
                                    // entry named and sized from the torrent, and the file is
                                    // moved to the torrent's path. Invalid files and repeated
                                    // hashes are skipped.
                                    if (file.isFile() && file.isTorrentFile()) {
                                        TorrentInfo torrentInfo = new TorrentInfo(new File(item.url));
                                        if (torrentInfo.isValid()
                                                && !containsHash(downloads, torrentInfo.infoHash().toString())) {
                                            DownloadInfo existing = DownloadTaskManager.getInstance().getDownloadDao()
                                                    .findByHash(torrentInfo.infoHash().toString());
                                            // A download that already has this hash is reused only
                                            // when starting; adding it again is skipped.
                                            if (existing != null) {
                                                if (startDownload && !isCancelled()) {
                                                    downloads.add(new DownloadItem(existing, null));
                                                }
                                                continue;
                                            }
                                            Torrent torrent = new Torrent();
                                            torrent.setInfoHash(torrentInfo.infoHash().toString());
                                            info.setFileName(torrentInfo.name());
                                            info.setSize(torrentInfo.totalSize());
                                            torrent.setSavePath(DbUtils2.getSettings(Downloader.this.getApplicationContext())
                                                    .getTorrentDirectory());
                                            info.setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(),
                                                    folder, 8, false));
                                            info.setTorrent(torrent);
                                            if (isCancelled()) {
                                                continue;
                                            }
                                            downloads.add(new DownloadItem(info, null));
                                            DbUtils2.moveTorrentFile(file, torrent.getFilePath());
                                        }
                                        continue;
                                    }
                                    // Magnet links get their hash from prepareMagnet and follow
                                    // the same rules as torrent files.
                                    Uri uri = Uri.parse(item.url);
                                    if (uri != null && uri.getScheme() != null
                                            && uri.getScheme().equalsIgnoreCase("magnet")) {
                                        Torrent torrent = new Torrent();
                                        info.setTorrent(torrent);
                                        DbUtils2.prepareMagnet(info);
                                        if (!containsHash(downloads, info.getInfoHash())) {
                                            DownloadInfo existing = DownloadTaskManager.getInstance().getDownloadDao()
                                                    .findByHash(info.getInfoHash());
                                            DownloadItem resolved;
                                            if (existing != null) {
                                                if (!startDownload || isCancelled()) {
                                                    continue;
                                                }
                                                resolved = new DownloadItem(existing, null);
                                            } else {
                                                torrent.setSavePath(DbUtils2.getSettings(Downloader.this
                                                        .getApplicationContext()).getTorrentDirectory());
                                                info.setSavePath(DbUtils2.buildSavePath(
                                                        Downloader.this.getApplicationContext(), folder, 8, false));
                                                if (isCancelled()) {
                                                    continue;
                                                }
                                                resolved = new DownloadItem(info, null);
                                            }
                                            downloads.add(resolved);
                                        }
                                        continue;
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            DownloadItem resolved;
                            // Skipping the connection keeps the entry as built; otherwise
                            // resolveDownload fetches details and honours the task's cancel flag.
                            if (skipServerConnection) {
                                resolved = new DownloadItem(info, null);
                            } else {
                                resolved = resolveDownload(info, folder, new AtomicBoolean(), getCancelledFlag(),
                                        taskRef);
                            }
                            // Unless the hidden option is disabled, the save path is rebuilt from
                            // the resolved category.
                            if (!DbUtils2.getSettings(Downloader.this.getApplicationContext()).isHiddenOptionDisabled()) {
                                resolved.getEntry().setSavePath(DbUtils2.buildSavePath(
                                        Downloader.this.getApplicationContext(), folder,
                                        resolved.getEntry().getCategory(), false));
                            }
                            if (!isCancelled()) {
                                downloads.add(resolved);
                            }
                        }
                    }
                } else {
                    for (LinkItem item : items) {
                        if (isCancelled()) {
                            break;
                        }
                        // Same entry setup as the skipExisting branch, without the existing-URL
                        // filter.
                        DownloadInfo info = new DownloadInfo(true).setUrl(item.url).setFileName(item.name)
                                .setSecureUri(secureUri)
                                .setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(), folder, 7,
                                false));
                        info.setWifiOnly(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(), false)
                                .isWifiOnly())
                                .setRetry(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(), false)
                                .isRetry())
                                .setExtraOption(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(),
                                false).getExtraOption())
                                .setUseProxy(useProxy).setCreatedTime(createdTime)
                                .setThreadCount(DbUtils2.getSettingsOrDefault(Downloader.this.getApplicationContext(),
                                false).getThreadCount(), true)
                                .applyDefaults(Downloader.this.getApplicationContext());
                        createdTime += 1L;
                        info.setCookie(cookie);
                        info.setReferrer(referrer);
                        info.setUserAgent(userAgent);
                        info.setHeaders(DbUtils2.mapToHeaders(headers));
                        // Same torrent and magnet handling as above.
                        if (DbUtils2.isTorrentEnabled()) {
                            try {
                                StorageFile file = new StorageFile(item.url);
                                if (file.isFile() && file.isTorrentFile()) {
                                    TorrentInfo torrentInfo = new TorrentInfo(new File(item.url));
                                    if (torrentInfo.isValid()
                                            && !containsHash(downloads, torrentInfo.infoHash().toString())) {
                                        DownloadInfo existing = DownloadTaskManager.getInstance().getDownloadDao()
                                                .findByHash(torrentInfo.infoHash().toString());
                                        if (existing != null) {
                                            if (startDownload && !isCancelled()) {
                                                downloads.add(new DownloadItem(existing, null));
                                            }
                                            continue;
                                        }
                                        Torrent torrent = new Torrent();
                                        torrent.setInfoHash(torrentInfo.infoHash().toString());
                                        info.setFileName(torrentInfo.name());
                                        info.setSize(torrentInfo.totalSize());
                                        torrent.setSavePath(DbUtils2.getSettings(Downloader.this.getApplicationContext())
                                                .getTorrentDirectory());
                                        info.setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(),
                                                folder, 8, false));
                                        info.setTorrent(torrent);
                                        if (!isCancelled()) {
                                            downloads.add(new DownloadItem(info, null));
                                            DbUtils2.moveTorrentFile(file, torrent.getFilePath());
                                        }
                                    }
                                    continue;
                                }
                                Uri uri = Uri.parse(item.url);
                                if (uri != null && uri.getScheme() != null
                                        && uri.getScheme().equalsIgnoreCase("magnet")) {
                                    Torrent torrent = new Torrent();
                                    info.setTorrent(torrent);
                                    DbUtils2.prepareMagnet(info);
                                    if (containsHash(downloads, info.getInfoHash())) {
                                        continue;
                                    }
                                    DownloadInfo existing = DownloadTaskManager.getInstance().getDownloadDao()
                                            .findByHash(info.getInfoHash());
                                    if (existing != null) {
                                        if (startDownload && !isCancelled()) {
                                            downloads.add(new DownloadItem(existing, null));
                                        }
                                        continue;
                                    }
                                    torrent.setSavePath(DbUtils2.getSettings(Downloader.this.getApplicationContext())
                                            .getTorrentDirectory());
                                    try {
                                        info.setSavePath(DbUtils2.buildSavePath(Downloader.this.getApplicationContext(),
                                                folder, 8, false));
                                        if (!isCancelled()) {
                                            downloads.add(new DownloadItem(info, null));
                                        }
                                        continue;
                                    } catch (Throwable ignored) {
                                    }
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                        // Same resolve step as in the skipExisting branch.
                        DownloadItem resolved;
                        if (skipServerConnection) {
                            resolved = new DownloadItem(info, null);
                        } else {
                            resolved = resolveDownload(info, folder, new AtomicBoolean(), getCancelledFlag(), taskRef);
                        }
                        if (!DbUtils2.getSettings(Downloader.this.getApplicationContext()).isHiddenOptionDisabled()) {
                            resolved.getEntry().setSavePath(DbUtils2.buildSavePath(
                                    Downloader.this.getApplicationContext(), folder, resolved.getEntry().getCategory(),
                                    false));
                        }
                        if (!isCancelled()) {
                            downloads.add(resolved);
                        }
                    }
                }
                if (!isCancelled()) {
                    // Give every file a name that is unique inside its folder
                    TreeMap<String, Set<String>> namesByFolder = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    try {
                        // Names in each folder are loaded once from the database and the folder's
                        // files. Every assigned name is added, so two links named "a.mp4" for one
                        // folder get different names. The map ignores case, so paths differing
                        // only in case share a set.
                        for (DownloadItem item : downloads) {
                            Set<String> names = namesByFolder.get(item.getEntry().getSavePath());
                            if (names == null) {
                                names = DownloadDatabase.getInstance(Downloader.this.getApplicationContext())
                                        .getNamesFor(item.getEntry().getSavePath(), null);
                                namesByFolder.put(item.getEntry().getSavePath(), names);
                                names.addAll(new StorageFile(item.getEntry().getSavePath()).listFileNames());
                            }
                            item.getEntry().setFileName(DbUtils2.uniqueName(Downloader.this.getApplicationContext(),
                                    item.getEntry(), false, names));
                            names.add(DbUtils2.baseName(item.getEntry().getFileName()));
                        }
                    } finally {
                        namesByFolder.clear();
                    }
                    // Negative modes keep the import order.
                    if (sortMode >= 0) {
                        Collections.sort(downloads, new SortComparator(sortMode));
                    }
                    // Times are reassigned after sorting, 1 ms apart, so created time follows the
                    // sorted order: t, t+1, t+2 for three items.
                    try {
                        long timestamp = System.currentTimeMillis();
                        for (DownloadItem item : downloads) {
                            item.getEntry().setCreatedTime(timestamp);
                            timestamp += 1L;
                        }
                    } catch (Throwable ignored) {
                    }
                    // Sized for the batch only when downloads will start.
                    List<DownloadInfo> started = new ArrayList<>(startDownload ? downloads.size() : 0);
                    SQLiteDatabase database = null;
                    // All rows go in one transaction committed only if not cancelled. A failure
                    // ends the transaction uncommitted, clears the batch and rethrows into
                    // errorText.
                    try {
                        database = DownloadDatabase.getInstance(Downloader.this.getApplicationContext())
                                .getWritableDb();
                        database.beginTransaction();
                        DownloadRowWriter writer = new DownloadRowWriter(true, this);
                        try {
                            for (DownloadItem item : downloads) {
                                writer.write(item);
                                if (startDownload) {
                                    started.add(item.getEntry());
                                }
                            }
                        } finally {
                            // The writer is closed in finally even when a write throws.
                            writer.close();
                        }
                        if (!isCancelled()) {
                            database.setTransactionSuccessful();
                        }
                        importedCount = downloads.size();
                    } catch (Throwable e) {
                        if (database != null) {
                            try {
                                database.endTransaction();
                            } catch (Throwable ignored) {
                            }
                        }
                        downloads.clear();
                        throw e;
                    }
                    // Ends the transaction on the normal path; it commits only if marked
                    // successful above.
                    try {
                        database.endTransaction();
                    } catch (Throwable ignored) {
                    }
                    downloads.clear();
                    // Started entries go to the service; otherwise a row-inserted broadcast tells
                    // listeners when rows were added.
                    if (started.size() > 0) {
                        DownloadService.notifyInserted(Downloader.this.getApplicationContext(), started, false,
                                R.id.date_asc);
                        started.clear();
                    } else if (importedCount > 0) {
                        try {
                            Downloader.this.sendBroadcast(
                                    new Intent("idm.internet.download.manager.plus:ACTION_DOWNLOAD_ROW_INSERTED"));
                        } catch (Throwable ignored) {
                        }
                    }
                }
                // Zero imports report no_link_imported unless cancelled. Otherwise the message
                // names the count, for downloaded or for added.
                int count = importedCount;
                if (count == 0) {
                    errorText = isCancelled() ? null : Downloader.this.getString(R.string.no_link_imported);
                } else {
                    successText = Downloader.this.getString(startDownload ? R.string.n_links_downloaded
                            : R.string.n_links_added, Integer.valueOf(count));
                }
            } catch (Throwable e) {
                errorText = e.getMessage();
            }
            return null;
        }

        /**
         * Shows the same messages as onPostExecute unless silent, then ends the activity.
         */
        @Override
        public void onCancelled(Void result, Throwable error) {
            if (!silent) {
                if (!DbUtils2.isEmpty(errorText)) {
                    DbUtils2.showToastError(Downloader.this.getApplicationContext(), errorText);
                } else if (!DbUtils2.isEmpty(successText)) {
                    DbUtils2.showToast(Downloader.this.getApplicationContext(), successText);
                } else if (!isCancelled()) {
                    DbUtils2.showToast(Downloader.this.getApplicationContext(),
                            Downloader.this.getString(R.string.import_complete));
                }
            }
            Downloader.this.finish();
        }

        /**
         * The progress dialog is dismissed inside a try. One message is shown, an error before
         * success, with import_complete when neither is set and the task was not cancelled. The
         * activity always finishes.
         */
        @Override
        public void onPostExecute(Void result) {
            try {
                dialog.dismiss();
            } catch (Throwable ignored) {
            }
            if (!silent) {
                if (!DbUtils2.isEmpty(errorText)) {
                    DbUtils2.showToastError(Downloader.this.getApplicationContext(), errorText);
                } else if (!DbUtils2.isEmpty(successText)) {
                    DbUtils2.showToast(Downloader.this.getApplicationContext(), successText);
                } else if (!isCancelled()) {
                    DbUtils2.showToast(Downloader.this.getApplicationContext(),
                            Downloader.this.getString(R.string.import_complete));
                }
            }
            Downloader.this.finish();
        }

        @Override
        public void onPreExecute() {
            dialog = builder.show();
        }

        /**
         * True when a torrent entry in the batch has the same info hash; used to skip repeats
         * within one import.
         */
        public final boolean containsHash(List<DownloadItem> list, String infoHash) {
            for (DownloadItem item : list) {
                if (item.getEntry() != null && item.getEntry().isTorrent()
                        && DbUtils2.equalsAny(item.getEntry().getInfoHash(), infoHash)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Set once the user changed the link of the add dialog. */
    public final AtomicBoolean linkChanged = new AtomicBoolean(false);
    /** The link resolve or fetch running for the add dialog, if any. */
    public Object pendingTask;

    /**
     * Static accessor to the shared link-changed flag.
     */
    public static AtomicBoolean getChangedFlag(Downloader downloader) {
        return downloader.linkChanged;
    }

    /** Whether the file name came from the intent's link text (then it is no name hint for the fetch). */
    public static boolean shouldHideReferrer(Downloader downloader) {
        return downloader.filenameFromIntent;
    }

    /**
     * Stores the running resolve or fetch task of the add dialog.
     */
    public static void setPendingTask(Downloader downloader, Object task) {
        downloader.pendingTask = task;
    }

    /** Shows the stream and preview buttons for a download's first part. */
    public static void updateDownloadView(Downloader downloader, View streamButton, View previewButton, DownloadInfo info, ThreadInfo threadInfo) {
        // Delegates to setupPreviewButtons.
        downloader.setupPreviewButtons(streamButton, previewButton, info, threadInfo);
    }
}
