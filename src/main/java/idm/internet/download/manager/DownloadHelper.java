/*
 * Static helpers shared by the download manager's screens, its download service and the embedded
 * browser. The atomic and volatile fields at the top hold process-wide running state: the
 * open-screen count and foreground flag, stop and close requests, and the startup mode. Activities
 * write that state through trackActivityResumed and trackActivityStopped, and the service helpers
 * (shouldStartService, finishAllDownloads, releaseResources) read it. Most public methods are thin
 * aliases that funnel into a few workers: startService, startActivityIntent, tintMenuItem,
 * showDownloadInfo, getBrowserActivityClass, configureWebView and reloadSettings. The heavier
 * methods run synchronously on the caller's thread and block it while they wait on the network:
 * createDownload probes a URL and splits it into ranged parts, downloadSourceTracked fetches a
 * filter list into a zipped cache file, and loadBitmap and getFavicon fetch images.
 */
package idm.internet.download.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * App-wide helpers of the download manager: the app's running state (which screens are open,
 * whether the service runs), starting the services, menu tinting, keyboards, date formatting,
 * component switches, and the download-state maps the service broadcasts.
 */
public class DownloadHelper {

    /**
     * Reuses DownloadService's id, so the channel that getChannelId creates on demand is
     * registered under the same id the service uses.
     */
    public static final String CHANNEL_ID = DownloadService.CHANNEL_ID;
    /**
     * Key in the default shared preferences under which saveSortOrder writes the sort order and
     * resolveSortOrder reads it.
     */
    public static final String PREF_SORT_ORDER = "idm_sort_order";
    /** Screens named by class name, so this class builds before them. */
    public static final String MAIN_ACTIVITY = "idm.internet.download.manager.MainActivity";
    /**
     * The add-download screen, opened by startDownloadDialog through setClassName with this name,
     * so no compile-time reference to the class is needed.
     */
    public static final String DOWNLOADER = "idm.internet.download.manager.Downloader";

    /**
     * Turns a missing class into an unchecked IllegalStateException, so callers need no try block;
     * getBrowserActivityClass relies on it only for its fallback to the main screen.
     */
    public static Class<?> classFor(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // App state shared by the screens and services
    public static final AtomicInteger launchCount = new AtomicInteger();
    /**
     * True while at least one tracked screen is resumed. trackActivityResumed sets it and
     * trackActivityStopped clears it once the open count reaches zero.
     */
    public static final AtomicBoolean inForeground = new AtomicBoolean(false);
    /**
     * These three names refer to the same AtomicBoolean as inForeground, not copies, so a set
     * through any of them is seen through all four.
     */
    public static final AtomicBoolean appInForeground = inForeground;
    public static final AtomicBoolean foreground = inForeground;
    public static final AtomicBoolean isForeground = inForeground;
    public static final AtomicBoolean running = new AtomicBoolean(false);
    public static final AtomicBoolean serviceStarted = new AtomicBoolean(false);
    /**
     * Tracked resumes minus tracked stops, clamped so it never stays below zero; activityCount and
     * activeClients below point to this same counter.
     */
    public static final AtomicInteger openCount = new AtomicInteger();
    public static final AtomicInteger activityCount = openCount;
    public static final AtomicInteger activeClients = openCount;
    /**
     * Read by shouldStartService and releaseResources to decide whether the service is needed;
     * activeDownloads is the same object.
     */
    public static final AtomicInteger activeDownloadCount = new AtomicInteger();
    public static final AtomicInteger activeDownloads = activeDownloadCount;
    public static final AtomicInteger notificationIds = new AtomicInteger(1000);
    /**
     * Set by shutdown before it pauses every transfer.
     */
    public static volatile boolean closing = false;
    public static volatile boolean stopped = false;
    /**
     * Set by finishAllDownloads and cleared again by finishImportCleanup.
     */
    public static volatile boolean stopRequested = false;
    public static volatile boolean keepAlive = false;
    /**
     * Cleared by refreshVpnState when the VPN setting change has been handled.
     */
    public static volatile boolean vpnRestartPending = false;
    public static volatile boolean vpnPageOpened = false;
    public static volatile boolean shopperEnabled = false;
    public static volatile boolean telegramEnabled = false;
    /**
     * Set by init; initOnce checks it so a second call does nothing more.
     */
    public static volatile boolean initialized = false;
    /** 0 first start, 2 restore the last session, 3 restore it and reopen the tabs. */
    public static volatile int startupState = 0;
    /**
     * Written together with incognitoOpen by updateBrowserState.
     */
    public static volatile boolean browserStopped = false;
    public static volatile boolean incognitoOpen = false;
    /**
     * Used as a concurrent set keyed by screen name, with each name mapped to itself. Two screens
     * reported under one name share a single entry here while openCount counts both.
     */
    public static final Map<String, String> resumedActivities = new ConcurrentHashMap<>();
    /**
     * Page URL to certificate state, typed as Object so getSslState checks the type on the way
     * out; ConcurrentHashMap refuses null keys and values, which is why storeSslState skips nulls.
     */
    public static final Map<String, Object> sslStates = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------------------------------
    // Running state
    // ---------------------------------------------------------------------------------------

    public static void init() {
        // Only raises the flag, so running it more than once has the same effect as running it
        // once.
        initialized = true;
    }

    /**
     * Runs init only while the flag is still false.
     */
    public static void initOnce() {
        if (!initialized) {
            init();
        }
    }

    public static void initialize() {
        initOnce();
    }

    public static int getStartupState() {
        return startupState;
    }

    /**
     * The parameter named stopped shadows the static field of that name, so this writes
     * browserStopped and leaves the static stopped untouched.
     */
    public static void updateBrowserState(boolean stopped, boolean incognito) {
        browserStopped = stopped;
        incognitoOpen = incognito;
    }

    /**
     * Adds one to openCount on every call, even when name is already in the map, so each resume
     * must be matched by trackActivityStopped or the count never returns to zero and the app stays
     * marked as in the foreground.
     */
    public static void trackActivityResumed(Activity activity, String name) {
        resumedActivities.put(name, name);
        openCount.incrementAndGet();
        inForeground.set(true);
    }

    /**
     * The count is decremented before the test. From 1 it drops to 0 and clears the foreground
     * flag; a stop with no earlier resume gives -1, which is reset to 0 so the next resume counts
     * from zero again.
     */
    public static void trackActivityStopped(Activity activity, String name) {
        resumedActivities.remove(name);
        if (openCount.decrementAndGet() <= 0) {
            openCount.set(0);
            inForeground.set(false);
        }
    }

    /**
     * Delegates to the service's own check, so this answer and startService's choice of a
     * foreground start agree.
     */
    public static boolean isServiceRunning(Context context) {
        return DownloadService.isServiceRunning(context);
    }

    /** Whether the download service should be kept running by the screens (a download is active or smart download is on). */
    /**
     * The drawer's rows (for main-screen's NavigationAdapter): the download location, the file-type
     * filters, the date filters and exit, each header followed by its rows, all shown.
     */
    public static List<PreferenceItem> getPreferenceItems(Context context) {
        // The theme is read once here and picks the dark or light variant of every icon below.
        boolean dark = app.download.DbUtils2.isDarkTheme(context);
        List<PreferenceItem> items = new ArrayList<>();
        items.add(PreferenceItem.header("idm_pref_show_download_location", context.getString(R.string.title_download_location), null));
        // The row's title is the name of the current download folder, read from the preferences
        // through getSelectionTitle.
        items.add(PreferenceItem.text("nav_download_location_selection", getSelectionTitle(context), dark ? R.drawable.ic_action_browse_folder_dark : R.drawable.ic_action_browse_folder_light));
        items.add(PreferenceItem.header("idm_pref_show_file_types_filter", context.getString(R.string.filter), null));
        // Each row is a triple of key, string resource and drawable resource. The array is read
        // positionally below, so the order of the three fields must not change.
        Object[][] types = {{"nav_all_selection", R.string.everything, dark ? R.drawable.ic_download_dark : R.drawable.ic_download_light},
                {"nav_torrent_selection", R.string.torrents, dark ? R.drawable.ic_action_torrent_file_format_dark : R.drawable.ic_action_torrent_file_format_light},
                {"nav_compressed_selection", R.string.compressed, dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light},
                {"nav_document_selection", R.string.documents, dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light},
                {"nav_music_selection", R.string.music, dark ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light},
                {"nav_video_selection", R.string.videos, dark ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light},
                {"nav_subtitle_selection", R.string.subtitles, dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light},
                {"nav_photo_selection", R.string.photos, dark ? R.drawable.ic_action_photo_dark : R.drawable.ic_action_photo_light},
                {"nav_program_selection", R.string.programs, dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light},
                {"nav_other_selection", R.string.others, dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light}};
        for (Object[] t : types) {
            // Only the torrent row is conditional: it is left out while torrents are disabled, and
            // every other type row is always added.
            if (!"nav_torrent_selection".equals(t[0]) || app.download.DbUtils2.isTorrentEnabled()) {
                items.add(PreferenceItem.text((String) t[0], context.getString((Integer) t[1]), (Integer) t[2]));
            }
        }
        items.add(PreferenceItem.header("idm_pref_show_time_filter", context.getString(R.string.all_time), null));
        // The time-filter rows carry 0 as their icon instead of a drawable id.
        Object[][] times = {{"nav_all_time_selection", R.string.all_time}, {"nav_today_selection", R.string.today},
                {"nav_week_selection", R.string.this_week}, {"nav_month_selection", R.string.this_month}, {"nav_year_selection", R.string.this_year}};
        for (Object[] t : times) items.add(PreferenceItem.text((String) t[0], context.getString((Integer) t[1]), 0));
        items.add(PreferenceItem.header("idm_pref_show_exit", context.getString(R.string.exit), null));
        items.add(PreferenceItem.text("nav_exit_selection", context.getString(R.string.exit), dark ? R.drawable.ic_action_exit_dark : R.drawable.ic_action_exit_light));
        // Every header and row is marked selected and open before the list is returned; nothing in
        // this method reads a preference to hide one.
        for (PreferenceItem item : items) item.setSelected(true).setOpen(true);
        return items;
    }

    /** The drawer's rows again after the download location changed (added by main-screen; MainActivity.LocationTask). */
    public static List<PreferenceItem> loadLinks(Activity activity, app.download.ParamMap params) {
        // Rebuilds the whole list. The new download location reaches it through getSelectionTitle,
        // which reads it back from the preferences.
        return getPreferenceItems(activity);
    }

    /**
     * The batch dialog (added by main-screen; MainActivity.showBatchDownloadDialog): links, one or
     * more in a text, and the folder they go to. Download takes every link of the text (a text
     * without one is refused with its message) and runs them as one BatchDownloadTask; busy is set
     * while the dialog is up. Returns the links field.
     */
    public static com.rengwuxian.materialedittext.MaterialEditText createBatchDialog(acr.browser.lightning.activity.MyAppCompatActivity activity, String text,
            AtomicBoolean busy, android.content.DialogInterface.OnDismissListener onDismiss, Runnable onCancel) {
        // Inflated with no parent because the dialog builder attaches the view itself through
        // customView.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_batch_links, null);
        final com.rengwuxian.materialedittext.MaterialEditText linksEdit = view.findViewById(R.id.batch_links);
        final com.rengwuxian.materialedittext.MaterialEditText folderEdit = view.findViewById(R.id.batch_folder);
        // Text handed in, such as a shared or pasted block, prefills the links field; with null
        // the field starts empty.
        if (text != null) linksEdit.setText(text);
        // The folder field starts with the download folder from the settings, and the user may
        // replace it.
        folderEdit.setText(app.download.DbUtils2.getSettings(activity).getDownloadFolder());
        // Raised before the dialog shows and lowered only in the dismiss listener, so it stays
        // true however the dialog ends: download, cancel or back press.
        busy.set(true);
        // autoDismiss(false) keeps the dialog open after a button press, which lets the positive
        // button reject an empty text; because of it, each button has to dismiss the dialog
        // itself.
        new app.download.MaterialDialog.Builder(activity).title(R.string.batch_download).customView(view, true).autoDismiss(false)
                .positiveText(R.string.action_download).negativeText(R.string.action_cancel)
                .onPositive((dialog, which) -> {
                    // Links are extracted from the whole text, so a text with prose around several
                    // links still yields all of them.
                    List<String> links = app.download.DbUtils2.extractLinks(String.valueOf(linksEdit.getText()), true, false, true);
                    if (links.isEmpty()) {
                        // Returning without dismissing leaves the dialog up with the error on the
                        // links field, so the user can correct the text.
                        linksEdit.setError(activity.getString(R.string.no_link_found));
                        return;
                    }
                    String folder = String.valueOf(folderEdit.getText()).trim();
                    // A blank folder field falls back to defaultLocation rather than to the
                    // settings folder that was used to prefill it.
                    if (TextUtils.isEmpty(folder)) folder = defaultLocation(activity);
                    // Dismissing first runs the dismiss listener, which lowers busy before the
                    // batch task starts.
                    dialog.dismiss();
                    // The chosen folder is passed twice, and the retry flag and thread count come
                    // from the settings at the moment of the press.
                    new BatchDownloadTask(activity, links, folder, folder, false, false, false, false, true, false,
                            app.download.DbUtils2.getSettings(activity).isRetry(), true, app.download.DbUtils2.getSettings(activity).getDefaultThreadCount(),
                            0, null, null, null, true, false, true, false, false, null).execute();
                })
                .onNegative((dialog, which) -> {
                    // onCancel runs before the dismiss, so a caller's onDismiss callback always
                    // runs after it.
                    if (onCancel != null) onCancel.run();
                    dialog.dismiss();
                })
                .dismissListener(d -> {
                    // Lowers busy before the caller's own listener runs, so that listener already
                    // sees the dialog as closed.
                    busy.set(false);
                    if (onDismiss != null) onDismiss.onDismiss(d);
                })
                .show();
        // Returns the links field so the caller can still reach the text while the dialog is
        // shown.
        return linksEdit;
    }

    public static boolean shouldStartService(Context context) {
        // True when any download is counted as active, or when smart download is switched on (the
        // same preference that startSmartDownload writes).
        return activeDownloadCount.get() > 0 || prefs(context).getBoolean("idm_pref_smart_download", false);
    }

    public static boolean isServiceEnabled(Context context) {
        // isServiceRunning is tested first, so the preference read is skipped when the service is
        // already up.
        return isServiceRunning(context) || shouldStartService(context);
    }

    public static void finishAllDownloads() {
        // Raised before the loop, so it is set even when no service instance exists and nothing is
        // paused.
        stopRequested = true;
        DownloadService service = DownloadService.instance;
        if (service != null) {
            // Iterates over a copy of the keys, so the loop does not depend on transfers staying
            // unchanged while pause runs.
            for (String tag : new ArrayList<>(service.transfers.keySet())) {
                service.pause(tag);
            }
        }
    }

    public static void shutdown() {
        // Marked as closing before the downloads are paused.
        closing = true;
        finishAllDownloads();
    }

    public static void releaseResources(Context context) {
        // Stops the service unless it is running with at least one active download. For example,
        // with the service running and 2 active downloads it is kept; running with 0 active, it is
        // stopped.
        if (!DownloadService.isServiceRunning(context) || activeDownloadCount.get() <= 0) {
            context.stopService(new Intent(context, DownloadService.class));
        }
    }

    public static void showActiveDownloads(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is added every time because the context may be a service or the
        // application, which Android requires for launching an activity from outside one.
        context.startActivity(new Intent().setClassName(context, MAIN_ACTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    // ---------------------------------------------------------------------------------------
    // Starting services and activities
    // ---------------------------------------------------------------------------------------

    public static void startService(Context context, Intent intent) {
        try {
            // A foreground start is used only on API 26 and later, only while the service is not
            // yet running, and only for an intent whose explicit component is DownloadService. An
            // intent with only an action, or with another target, takes the plain startService
            // path.
            if (Build.VERSION.SDK_INT >= 26 && !isServiceRunning(context)
                    && DownloadService.class.getName().equals(intent.getComponent() != null ? intent.getComponent().getClassName() : null)) {
                // startForegroundService obliges the started service to call startForeground
                // shortly afterwards, or Android stops it with an error.
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            // Failures such as a background-start refusal are only printed, so callers get no
            // signal that the service did not start.
            t.printStackTrace();
        }
    }

    public static void startServiceSafely(Context context, Intent intent) {
        // This and the alias methods below forward the intent to startService unchanged.
        startService(context, intent);
    }

    public static void startServiceCompat(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void sendServiceIntent(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void sendToService(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void startCheckService(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void scanMedia(Context context, Intent intent) {
        startService(context, intent);
    }

    public static void startActivitySafely(Context context, Intent intent) {
        startService(context, intent);
    }

    public static boolean startActivityIntent(Object host, Intent intent, boolean newTask) {
        // A host that is not a Context, Fragment or View, or a Fragment that is detached, gives
        // null here and the launch reports false.
        Context context = contextOf(host);
        if (context == null) {
            return false;
        }
        try {
            // NEW_TASK is added when the caller asks for it, and also whenever the context is not
            // an Activity, because Android refuses a launch from such a context without it. The
            // flag is added to the caller's intent object itself.
            if (newTask || !(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static void startIntentWithAction(Object host, Intent intent, boolean newTask, Runnable onFailure) {
        // onFailure runs only when the launch failed and a callback was given.
        if (!startActivityIntent(host, intent, newTask) && onFailure != null) {
            onFailure.run();
        }
    }

    public static Context contextOf(Object host) {
        // The checks go from most to least direct: a Context is used as is, a Fragment through its
        // activity, a View through its own context.
        if (host instanceof Context) {
            return (Context) host;
        }
        if (host instanceof androidx.fragment.app.Fragment) {
            return ((androidx.fragment.app.Fragment) host).getActivity();
        }
        if (host instanceof View) {
            return ((View) host).getContext();
        }
        return null;
    }

    public static void openUrl(Context context, String url) {
        // The result of the launch is dropped, so a URL that no app can open fails silently.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityIntent(context, intent, !(context instanceof Activity));
    }

    public static boolean tryOpenCustomTab(Context context, String url) {
        // The try also covers building the intent, so a malformed or null url gives false as well.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            return startActivityIntent(context, intent, !(context instanceof Activity));
        } catch (Throwable t) {
            return false;
        }
    }

    public static void openGoogleLens(Context context, String url, String userAgent, String packageName) {
        // With an Activity the image is saved to a file first and shared as a stream; any other
        // context shares only the URL as text.
        if (context instanceof Activity) {
            // The image itself is saved first (SaveImageTask) and handed over as a stream.
            new SaveImageTask((Activity) context, true, (Activity) context, url, userAgent, null) {
                @Override
                public void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // The FileProvider authority is the package name plus ".provider", which must
                    // match a provider declared in the app's manifest or getUriForFile throws.
                    Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").setPackage(packageName)
                            .putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(context,
                                    context.getPackageName() + ".provider", savedFile.getFile()))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // newTask is false because this branch only runs with an Activity context; if
                    // no app in packageName takes the image, the Lens web upload page opens with
                    // the URL encoded.
                    if (!startActivityIntent(context, intent, false)) {
                        openUrl(context, "https://lens.google.com/uploadbyurl?url=" + Uri.encode(url));
                    }
                }
            }.execute();
            return;
        }
        // Without an activity there is nothing to save the image with, so the app named by
        // packageName receives only the URL as plain text.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url).setPackage(packageName);
        if (!startActivityIntent(context, intent, false)) {
            openUrl(context, "https://lens.google.com/uploadbyurl?url=" + Uri.encode(url));
        }
    }

    /** Opens the add-download screen for the URL. */
    public static void startDownloadDialog(Context context, String url, String referer, String userAgent, boolean useProxy, String title, boolean secureUri) {
        // The extras carry the page's referer, user agent, proxy flag, title and secure-URI flag,
        // plus a flag marking that the request came from inside the app.
        Intent intent = new Intent().setClassName(context, DOWNLOADER).setData(Uri.parse(url))
                .putExtra("extra_referer", referer).putExtra("extra_user_agent", userAgent)
                .putExtra("extra_use_proxy", useProxy).putExtra("extra_title", title)
                .putExtra("secure_uri", secureUri).putExtra("extra_called_from_within_app", true);
        // NEW_TASK is requested only when the context is not an Activity.
        startActivityIntent(context, intent, !(context instanceof Activity));
    }

    public static void openDownloadEditor(Context context, String url, String pageUrl, String userAgent, boolean useProxy, String title, boolean secureUri) {
        // The page URL is passed on as the referer of the download.
        startDownloadDialog(context, url, pageUrl, userAgent, useProxy, title, secureUri);
    }

    public static void copyLink(Context context, String url, String referer, String userAgent, boolean useProxy, String cookies, boolean secureUri) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // Only the URL is placed on the clipboard, as plain text labelled "url".
            clipboard.setPrimaryClip(ClipData.newPlainText("url", url));
        }
    }

    public static Intent getStorageAccessIntent(Uri initial) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The starting-folder extra is used only from API 26; on older versions the picker opens
        // at its own default place.
        if (initial != null && Build.VERSION.SDK_INT >= 26) {
            intent.putExtra("android.provider.extra.INITIAL_URI", initial);
        }
        return intent;
    }

    // ---------------------------------------------------------------------------------------
    // Activity classes the screens open
    // ---------------------------------------------------------------------------------------

    public static Class<?> getMainActivityClass(Context context, boolean reordered) {
        // This method and the four after it return the main download screen whatever the arguments
        // are.
        return classFor(MAIN_ACTIVITY);
    }

    public static Class<?> getMainClass(Context context, boolean reordered) {
        return classFor(MAIN_ACTIVITY);
    }

    public static Class<?> getDownloadsClass(Context context, boolean reordered) {
        return classFor(MAIN_ACTIVITY);
    }

    public static Class<?> getDownloadListClass(Context context, boolean reordered) {
        return classFor(MAIN_ACTIVITY);
    }

    public static Class<?> getTargetActivity(Context context, boolean reordered) {
        return classFor(MAIN_ACTIVITY);
    }

    public static Class<?> getBrowserActivity(Context context, boolean incognito) {
        // This alias and the ones below choose between the normal and the incognito browser screen
        // through getBrowserActivityClass.
        return getBrowserActivityClass(context, incognito);
    }

    public static Class<?> getSearchActivity(Context context, boolean incognito) {
        return getBrowserActivityClass(context, incognito);
    }

    public static Class<?> getActivityClass(Context context, boolean incognito) {
        return getBrowserActivityClass(context, incognito);
    }

    public static Class<?> getBrowserActivityClass(Context context, boolean incognito) {
        try {
            // Picks the incognito browser screen or the normal one by name at runtime.
            return Class.forName(incognito ? "acr.browser.lightning.activity.IncognitoActivity"
                    : "acr.browser.lightning.activity.MainActivity");
        } catch (ClassNotFoundException e) {
            // When the browser class cannot be found, the main download screen is opened instead
            // of failing.
            return classFor(MAIN_ACTIVITY);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Components
    // ---------------------------------------------------------------------------------------

    /** Enables or disables a component; true when its state changed. */
    public static boolean setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        ComponentName name = new ComponentName(context, component);
        PackageManager pm = context.getPackageManager();
        // Only the explicit enabled or disabled state is ever written.
        int wanted = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        // A component that is still in COMPONENT_ENABLED_STATE_DEFAULT never equals the wanted
        // state, so the first call writes the explicit state and returns true even when the
        // manifest default already matched.
        if (pm.getComponentEnabledSetting(name) == wanted) {
            return false;
        }
        // DONT_KILL_APP keeps the running process alive while the change is applied.
        pm.setComponentEnabledSetting(name, wanted, PackageManager.DONT_KILL_APP);
        return true;
    }

    public static boolean updateService(Context context, Class<?> service, boolean enabled) {
        // Returns true only when the service's enabled state actually changed.
        return setComponentEnabled(context, service, enabled);
    }

    /** Applies the wanted state of a component named by class and answers the state it now has. */
    public static boolean resolveComponentState(Context context, String className, boolean enabled) {
        // Builds the component from the package name and a class name, so a class that cannot be
        // referenced at compile time can still be switched.
        ComponentName name = new ComponentName(context.getPackageName(), className);
        PackageManager pm = context.getPackageManager();
        try {
            // Writes the state every time, even when it already holds, and then reads it back.
            pm.setComponentEnabledSetting(name, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            // Any state except an explicit DISABLED counts as enabled, so a component left at its
            // manifest default reads as true.
            return pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (Throwable t) {
            // When the package manager refuses, the state that was asked for is reported as if it
            // had been applied.
            return enabled;
        }
    }

    public static boolean canOverlay(Context context) {
        // Before API 23 there is no overlay permission to grant, so drawing over other apps counts
        // as allowed.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }

    public static boolean isOverlayAllowed(Context context) {
        return canOverlay(context);
    }

    public static boolean isTablet(Context context) {
        // The masked size class is LARGE or XLARGE on tablets, which compare as greater than or
        // equal to LARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean supportsHomescreenShortcut(Context context) {
        // Asks the launcher, through the compat library, whether it accepts pin-shortcut requests;
        // on older launchers this is false.
        return androidx.core.content.pm.ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public static boolean isHomescreenShortcutAdded(Context context) {
        // Reads a stored flag only; it does not ask the launcher whether the shortcut still
        // exists.
        return prefs(context).getBoolean("idm_home_shortcut_added", false);
    }

    // ---------------------------------------------------------------------------------------
    // Notifications
    // ---------------------------------------------------------------------------------------

    public static String getChannelId(Context context) {
        // Channels exist only from API 26; on older versions the id is returned without creating
        // anything.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so a channel that already exists
            // keeps its current settings.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.my_app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        return CHANNEL_ID;
    }

    public static String channelId(Context context) {
        return getChannelId(context);
    }

    public static void cancelNotification(Context context, DownloadInfo info) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && info != null) {
            // Notifications are identified by the pair of tag and id, so this clears only the
            // notification posted under this download's tag with its id.
            manager.cancel(info.getTag(), info.getId());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Download state broadcasts
    // ---------------------------------------------------------------------------------------

    /** The id to (state, progress) map of an "action_download_state_broad_cast" intent. */
    public static HashMap<Integer, IntegerPair> stateMapFrom(Intent intent) {
        HashMap<Integer, IntegerPair> map = new HashMap<>();
        // The three int arrays are parallel: entry i of each describes one download.
        int[] ids = intent.getIntArrayExtra("extra_ids");
        int[] states = intent.getIntArrayExtra("extra_states");
        int[] progress = intent.getIntArrayExtra("extra_progress");
        if (ids != null && states != null && progress != null) {
            // The loop stops at the shortest array. For example, ids [7, 9], states [1] and
            // progress [50, 60] give {7 = (1, 50)}; a repeated id keeps its last pair, and a
            // missing array gives an empty map.
            for (int i = 0; i < ids.length && i < states.length && i < progress.length; i++) {
                map.put(ids[i], new IntegerPair(states[i], progress[i]));
            }
        }
        return map;
    }

    public static HashMap<Integer, IntegerPair> getStateMap(Intent intent) {
        return stateMapFrom(intent);
    }

    /** Puts the download back to its first state: no progress, not finished. */
    public static void resetDownload(Context context, DownloadInfo info) {
        // The in-memory object is reset first, so the update below writes the cleared finished
        // size, progress and stopped state.
        info.setFinished(0L);
        info.progress = 0;
        info.setStateCode(DownloadInfo.STATE_STOPPED);
        app.download.DownloadDatabase database = app.download.DownloadDatabase.getInstance(context);
        // Deleting the stored thread rows for the tag makes the next start split the file anew
        // from byte zero instead of resuming the old parts.
        database.deleteThreadsByTag(info.getTag());
        database.update(info);
    }

    // ---------------------------------------------------------------------------------------
    // Preferences
    // ---------------------------------------------------------------------------------------

    public static SharedPreferences prefs(Context context) {
        // The app's default SharedPreferences file; the sort order, smart download, home-shortcut
        // flag, imported settings and the per-host scripts and styles in this class are all kept
        // there.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveSortOrder(Context context, int sortOrder) {
        prefs(context).edit().putInt(PREF_SORT_ORDER, sortOrder).apply();
    }

    public static int resolveSortOrder(Context context, int current) {
        // The value passed as current is returned only when no sort order has been saved yet.
        return prefs(context).getInt(PREF_SORT_ORDER, current);
    }

    public static boolean isDarkThemeEnabled(Context context) {
        return app.download.DbUtils2.isDarkTheme(context);
    }

    public static void applyGlobalTheme() {
        // Makes the app follow the system's dark mode; refreshTheme instead forces light or dark
        // from the app's own theme setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void refreshTheme(Context context) {
        // setDefaultNightMode recreates started AppCompat activities whose mode changes, so
        // calling this can restart the screens on the spot.
        AppCompatDelegate.setDefaultNightMode(isDarkThemeEnabled(context)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Tells the open screens to reload their settings. */
    public static void reloadSettings(Context context) {
        // setPackage keeps the broadcast inside this app; only receivers registered for this exact
        // action reload their settings.
        context.sendBroadcast(new Intent("idm.internet.download.manager.plus:action_refresh_settings").setPackage(context.getPackageName()));
    }

    public static void applySettings(Context context) {
        reloadSettings(context);
    }

    public static void applyDownloadSettings(Context context) {
        // The service is restarted only if it is already running, so changing download settings
        // never starts it.
        if (isServiceRunning(context)) {
            DownloadService.restart(context);
        }
        reloadSettings(context);
    }

    public static void refreshHome(Context context) {
        reloadSettings(context);
    }

    public static void refresh(Activity activity) {
        // Recreating the activity rebuilds it, so the new theme or settings take effect.
        activity.recreate();
    }

    /** Restarts the app's screens (theme or language changed). */
    public static void restart(Context context) {
        // NEW_TASK together with CLEAR_TASK removes every open screen of the task before the main
        // screen starts fresh.
        Intent intent = new Intent().setClassName(context, MAIN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void startSmartDownload(Context context) {
        // The preference is written before the service is told, so shouldStartService already sees
        // smart download as on.
        prefs(context).edit().putBoolean("idm_pref_smart_download", true).apply();
        DownloadService.setSmartDownload(context, true);
    }

    public static void onSmartDownloadAllEnabled(Context context) {
        startSmartDownload(context);
    }

    public static String getLocalizedString(Context context, int resId) {
        return context.getString(resId);
    }

    // ---------------------------------------------------------------------------------------
    // Menus and views
    // ---------------------------------------------------------------------------------------

    public static void tintMenuItem(MenuItem item, int color, boolean alsoTitle) {
        if (item == null) {
            return;
        }
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate gives this item its own drawable state, so the colour filter does not spread
            // to other users of the same icon resource.
            icon = icon.mutate();
            // SRC_IN replaces every opaque pixel's colour with the given one while keeping the
            // icon's shape and transparency.
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }

    public static void tintMenuItem(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    public static void setIconTint(MenuItem item, int color, boolean alsoTitle) {
        tintMenuItem(item, color, alsoTitle);
    }

    public static void setIconTint(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    public static void setMenuItemColor(MenuItem item, int color, boolean alsoTitle) {
        tintMenuItem(item, color, alsoTitle);
    }

    public static void tintIcon(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    public static void tintItem(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    public static void setItemTint(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    public static void tintMenuItemIcon(MenuItem item, int color) {
        tintMenuItem(item, color, false);
    }

    /** Tints every icon of the menu with the text colour. */
    public static void tintMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                // Each icon is mutated and filtered in place without setIcon, so the filter lands
                // on the drawable the item already holds.
                item.getIcon().mutate().setColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public static void styleMenu(Menu menu) {
        tintMenu(menu);
    }

    /** Shows the pending count in the item's title, e.g. "Delete all (3)". */
    public static void setMenuItemCount(MenuItem item, int count) {
        if (item == null) {
            return;
        }
        String title = String.valueOf(item.getTitle());
        // Strips a count added by an earlier call, so repeated calls replace the number instead of
        // stacking, for example "Delete all (3)" becomes "Delete all (5)".
        int bracket = title.lastIndexOf(" (");
        // The suffix is stripped only when it starts after position 0, so a title that begins with
        // " (" is kept whole.
        if (bracket > 0) {
            title = title.substring(0, bracket);
        }
        // A count of 0 or less leaves the bare title and disables the item, for example "Delete
        // all (3)" with count 0 becomes a disabled "Delete all".
        item.setTitle(count > 0 ? title + " (" + count + ")" : title);
        item.setEnabled(count > 0);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The keyboard is closed for the window the view belongs to; the 0 flag hides it
            // however it was opened.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the toggle call with the forced-show flag, since the method gets only a context
            // and has no view to focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void applyStatusBarColor(Activity activity, View root, int color) {
        Window window = activity.getWindow();
        if (window != null) {
            // setStatusBarColor is an API 21 method, and the window is checked for null first.
            window.setStatusBarColor(color);
            // The colour is the status bar's alone: the content root is not painted, it only sets
            // light or dark status-bar icons to suit the colour.
            if (root != null)
                app.download.WindowCompat.getInsetsController(window, root).setAppearanceLightStatusBars(app.download.DbUtils2.isLightColor(color, false));
        }
    }

    public static void applyHighlight(Resources.Theme theme, View view) {
        TypedValue value = new TypedValue();
        // resolveRefs is true so resourceId holds the final drawable; if the theme lacks the
        // attribute the background is left as it was.
        if (theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
    }

    public static void showCustomView(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        if (view != null) {
            // Only makes the view visible; a missing id does nothing.
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void refreshViews(Activity activity) {
        if (activity != null) {
            // Invalidating redraws the whole window and requestLayout measures it again, which
            // picks up changed sizes and not just colours.
            View root = activity.getWindow().getDecorView();
            root.invalidate();
            root.requestLayout();
        }
    }

    public static void updateStatus(TextView view, long length, long downloaded, int parts, double runtime) {
        // Forwards every value unchanged to showDownloadInfo.
        showDownloadInfo(view, length, downloaded, parts, runtime);
    }

    /** "downloaded / size" with the number of parts. */
    public static void showDownloadInfo(TextView view, long length, long downloaded, int parts, double runtime) {
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        // A negative downloaded size is shown as 0. For example, 1.5 MB downloaded of a 10 MB file
        // in 4 parts reads "1.5 MB / 10 MB · 4"; sizes follow the platform's file-size formatting.
        String text = android.text.format.Formatter.formatFileSize(context, Math.max(0, downloaded));
        // When the total is unknown (0 or less) only the downloaded size is shown.
        if (length > 0) {
            text += " / " + android.text.format.Formatter.formatFileSize(context, length);
        }
        // The part count is appended only when there is at least one part.
        if (parts > 0) {
            text += " · " + parts;
        }
        view.setText(text);
    }

    public static void updateSizeText(TextView view, long length, long downloaded, int parts, int state) {
        // Passes 0 as the runtime value.
        showDownloadInfo(view, length, downloaded, parts, 0);
    }

    public static void bindDate(DownloadInfo info, TextView view) {
        long time = info.getCompleteTime();
        // A completion time of 0 or less, that is a download that has not finished, leaves the
        // text blank.
        view.setText(time > 0 ? formatDate(view.getContext(), new Date(time)) : "");
    }

    // ---------------------------------------------------------------------------------------
    // Dates
    // ---------------------------------------------------------------------------------------

    public static String formatDate(Context context, Date date) {
        if (date == null) {
            return "";
        }
        // The medium date and the time, in the user's 12- or 24-hour setting, joined by one space;
        // a null date gives "".
        return android.text.format.DateFormat.getMediumDateFormat(context).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static CharSequence formatDateTime(Context context, Calendar calendar) {
        // Shows date, time and year together, in the device locale's order.
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static CharSequence formatTime(Context context, Calendar calendar) {
        // Time only, following the user's 12- or 24-hour setting.
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME);
    }

    public static CharSequence formatShortTime(Context context, Calendar calendar) {
        return formatTime(context, calendar);
    }

    /** "Today", "Yesterday" or the date, as the header of a history day. */
    public static CharSequence formatHeader(Context context, Calendar calendar, Calendar now) {
        // The same day is matched by comparing year and day of year in each calendar's own time
        // zone.
        if (calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
            // With day resolution and equal days, this gives the relative string for today.
            return DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis(), now.getTimeInMillis(), DateUtils.DAY_IN_MILLIS);
        }
        // Any other day, including the one before, gets the absolute date with weekday and year.
        return DateUtils.formatDateTime(context, calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    public static CharSequence formatTimestamp(Context context, Calendar calendar) {
        // Always uses the default locale's medium date and time, and appends a newline so entries
        // can be joined one per line.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
                .format(calendar.getTime()) + "\n";
    }

    public static String localizeDate(Context context, String date) {
        // Returns the text unchanged.
        return date;
    }

    // ---------------------------------------------------------------------------------------
    // Web views
    // ---------------------------------------------------------------------------------------

    public static void evaluateJs(WebView view, String script) {
        if (view != null) {
            // The result callback is null, so whatever the script returns is dropped; WebView
            // calls like this must be made on its UI thread.
            view.evaluateJavascript(script, null);
        }
    }

    public static void evaluateScript(WebView view, String script) {
        evaluateJs(view, script);
    }

    public static void runScript(WebView view, String script) {
        evaluateJs(view, script);
    }

    public static void applyContextMenuPolicy(WebView view, boolean disabled) {
        // When disabled, a listener that returns true consumes the long press, so the WebView's
        // own long-press handling (selection, context menu) does not run; enabling removes the
        // listener again.
        view.setLongClickable(!disabled);
        view.setOnLongClickListener(disabled ? v -> true : null);
    }

    public static void configureWebView(WebView view, boolean javascript, String url, boolean load) {
        view.getSettings().setJavaScriptEnabled(javascript);
        // DOM storage is switched on in every case, whatever the JavaScript setting is.
        view.getSettings().setDomStorageEnabled(true);
        // Loads only when asked and the URL is non-empty, so the settings can be applied to a view
        // without navigating it.
        if (load && !TextUtils.isEmpty(url)) {
            view.loadUrl(url);
        }
    }

    public static boolean isFeatureEnabled(String feature) {
        // The WebView feature checks of androidx.webkit are not on the class path: only the
        // features every supported WebView has are reported.
        return "SAFE_BROWSING_ENABLE".equals(feature) && Build.VERSION.SDK_INT >= 26
                || "FORCE_DARK".equals(feature) && Build.VERSION.SDK_INT >= 29;
    }

    public static String randomTagName(int length) {
        // Lower-case ASCII letters only, so the result is a valid HTML id or element name; a
        // length of 0 gives "".
        String letters = "abcdefghijklmnopqrstuvwxyz";
        // A plain Random is enough here because the string only needs to be unlikely to clash with
        // names on the page.
        Random random = new Random();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(letters.charAt(random.nextInt(letters.length())));
        }
        return builder.toString();
    }

    public static List<Integer> getSslErrorReasons(SslError error) {
        List<Integer> reasons = new ArrayList<>();
        // Tests each primary error code below SSL_MAX_ERROR, so the list comes out in ascending
        // code order and holds every error the certificate check raised.
        for (int code = 0; code < SslError.SSL_MAX_ERROR; code++) {
            if (error.hasError(code)) {
                reasons.add(code);
            }
        }
        return reasons;
    }

    // ---------------------------------------------------------------------------------------
    // Files and images
    // ---------------------------------------------------------------------------------------

    /** Loads a bitmap from a URL (null on failure). */
    public static Bitmap loadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 15 seconds, so one slow server holds the caller
            // for at most about 30 seconds plus decoding.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data that is not an image, and the caller gets
                // that null.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Throwable t) {
            // Any failure, from a malformed URL to a network error, gives null rather than an
            // exception.
            return null;
        } finally {
            if (connection != null) {
                // Disconnected in finally, on both success and failure.
                connection.disconnect();
            }
        }
    }

    public static Bitmap getFavicon(String pageUrl) {
        try {
            Uri uri = Uri.parse(pageUrl);
            // Asks for the favicon at the root of the page's host. A URL without a host builds a
            // request to the host "null", which fails and gives null.
            return loadBitmap(uri.getScheme() + "://" + uri.getHost() + "/favicon.ico");
        } catch (Throwable t) {
            return null;
        }
    }

    public static Bitmap getIcon(Context context, String url, boolean useProxy, Bitmap defaultBitmap) {
        Bitmap bitmap = getFavicon(url);
        // Falls back to defaultBitmap when the site has no favicon or cannot be reached.
        return bitmap != null ? bitmap : defaultBitmap;
    }

    public static String formatPath(String path, boolean dark) {
        // A null path gives "" so callers can show the result directly.
        return path == null ? "" : path.replace(File.separatorChar, '/');
    }

    public static List<String> getDownloadFileNames(Context context) {
        List<String> names = new ArrayList<>();
        // Loads every stored download just to read its file name; the names come in the order the
        // database returns them.
        for (DownloadInfo info : app.download.DownloadDatabase.getInstance(context).getAllDownloads()) {
            names.add(info.getFileName());
        }
        return names;
    }

    /**
     * Icon of a download category (3 music, 4 video, 5 photo, 7 torrent, as the category folders
     * General, Compressed, Documents, Music, Videos, Photos, Programs, Torrents... are numbered),
     * in the dark or light variant (themeMode 1 is dark).
     */
    public static int getFileIcon(int type, int themeMode, boolean folder, boolean selected) {
        // Only themeMode 1 selects the dark variants; any other value gives the light ones.
        boolean dark = themeMode == 1;
        // The folder flag wins over the type.
        if (folder) {
            return dark ? R.drawable.folder_dark : R.drawable.folder_light;
        }
        // For example, type 4 with themeMode 1 gives the dark video icon; any type not listed,
        // such as 1, gets the generic icon.
        switch (type) {
            case 3:
                return dark ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light;
            case 4:
                return dark ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light;
            case 5:
                return dark ? R.drawable.ic_action_photo_dark : R.drawable.ic_action_photo_light;
            case 7:
                return dark ? R.drawable.torrent_file_dark : R.drawable.torrent_file_light;
            default:
                return dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light;
        }
    }

    public static int getFileIcon(int type, boolean dark, boolean folder, boolean selected) {
        // Maps the boolean to themeMode 1 for dark and 0 for light.
        return getFileIcon(type, dark ? 1 : 0, folder, selected);
    }

    public static int getIconRes(int type, boolean dark, boolean selected, boolean small) {
        // Never asks for the folder icon.
        return getFileIcon(type, dark ? 1 : 0, false, selected);
    }

    public static int getIconResource(int type, boolean dark, boolean selected, boolean small) {
        return getIconRes(type, dark, selected, small);
    }
    // ---------------------------------------------------------------------------------------
    // Quick-settings tiles
    // ---------------------------------------------------------------------------------------

    /** A tile's icon: icons/<name>.png in the files folder (icons/.tmp/<name>.png while being picked). */
    public static File tileIconFile(Context context, String infoKey, boolean staged) {
        // For example, key "tile1" staged gives files/icons/.tmp/tile1.png, and unstaged gives
        // files/icons/tile1.png.
        File icons = new File(context.getFilesDir(), "icons");
        return new File(staged ? new File(icons, ".tmp") : icons, infoKey + ".png");
    }

    /**
     * The tile's stored look (JSON under its info key), with the icon the user picked for it when
     * there is one; a new TileInfo for the action and slot otherwise.
     */
    public static app.download.TileInfo loadTileInfo(Context context, String infoKey, int slot, int action, String json) {
        app.download.TileInfo info = null;
        // JSON passed in is used instead of the stored row, so a caller can rebuild a tile from
        // unsaved data.
        String stored = json != null ? json : app.download.DownloadDatabase.getInstance(context).getTile(infoKey);
        if (!TextUtils.isEmpty(stored)) {
            try {
                // Broken JSON is swallowed and leaves info null, so a new default tile is built
                // below.
                info = app.download.TaskExecutor.getGson().fromJson(stored, app.download.TileInfo.class);
            } catch (Throwable ignored) {
            }
        }
        if (info == null) {
            // action and slot are used only for a tile with nothing stored.
            info = new app.download.TileInfo(action, slot);
        }
        // The name is always replaced with the info key, even when the stored JSON carried another
        // name.
        info.setName(infoKey);
        // Only the committed icon is read here; an icon that is still staged in .tmp is not picked
        // up.
        File icon = tileIconFile(context, infoKey, false);
        if (icon.exists()) {
            info.setBitmap(BitmapFactory.decodeFile(icon.getAbsolutePath()));
        }
        // A tile with no icon resource gets the white notification icon as its fallback.
        if (info.getIconResId() == 0) {
            info.setIconResId(R.drawable.idm_notification_white);
        }
        return info;
    }

    /**
     * Loads the picture at path as the tile's icon (scaled to width x height) and stages it in
     * icons/.tmp until the tile is saved; null when it is no picture.
     */
    public static app.download.TileInfo loadTileIcon(Activity activity, String infoKey, int width, int height, String path) {
        // A path that is not a decodable picture gives null, and nothing is written.
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null) {
            return null;
        }
        // Scaled to exactly width by height, so a picture with another aspect ratio is stretched.
        Bitmap icon = Bitmap.createScaledBitmap(source, width, height, true);
        File file = tileIconFile(activity, infoKey, true);
        // The .tmp folder is created before writing, since it may not exist on the first pick.
        file.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable t) {
            // A write failure returns null, so the caller sees the same result as for a
            // non-picture.
            return null;
        }
        // Starts from the tile's stored data; the slot and action zeros matter only when nothing
        // is stored yet.
        app.download.TileInfo info = loadTileInfo(activity, infoKey, 0, 0, null);
        // The freshly scaled icon replaces any committed bitmap that loadTileInfo put in.
        info.setBitmap(icon);
        info.setCustomIconPath(path);
        return info;
    }

    // ---------------------------------------------------------------------------------------
    // Server settings and filter lists
    // ---------------------------------------------------------------------------------------

    /** Stores settings received from the server as string preferences. */
    public static void updateSettings(Context context, Map<String, String> settings) {
        // A null or empty map returns before an editor is opened.
        if (settings == null || settings.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Empty keys and keys reported as read-only are skipped, so the server cannot
            // overwrite those settings.
            if (!TextUtils.isEmpty(entry.getKey()) && !app.download.DbUtils2.isReadOnlyKey(entry.getKey())) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // All accepted values are written in a single asynchronous apply.
        editor.apply();
    }

    /**
     * Downloads a filter list to its file (source.getPath(true), or under folder when it has no
     * path), sending If-Modified-Since unless forced. True when new content was stored.
     */
    public static boolean downloadSource(Context context, app.download.FilterSource source, boolean force, Object folder, app.CancelSignal signal) {
        // Same as the tracked version without an error flag.
        return downloadSourceTracked(context, source, force, folder, signal, null);
    }

    public static boolean downloadSourceTracked(Context context, app.download.FilterSource source, boolean force, Object folder,
                                                app.CancelSignal signal, AtomicBoolean error) {
        String url = source.getUrl();
        String path = source.getPath(true);
        // A source with no stored path gets one here.
        if (TextUtils.isEmpty(path)) {
            // folder is used only when it is a String; anything else falls back to the app's files
            // folder.
            String dir = folder instanceof String ? (String) folder : context.getFilesDir().getAbsolutePath();
            // The file is named by the source's UUID, or by the URL's hash code when there is
            // none; for example, a hash of -12345 gives "-12345.txt".
            path = new File(dir, (TextUtils.isEmpty(source.getUuid()) ? String.valueOf(url.hashCode()) : source.getUuid()) + ".txt").getAbsolutePath();
            // The chosen path is saved on the source, so later runs reuse the same file and the
            // conditional request below can apply.
            source.setLocalPath(path);
        }
        File target = new File(path);
        // Written beside the target, so the rename below stays within one folder.
        File temp = new File(path + ".tmp");
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so a run cancelled beforehand makes no request.
            if (signal != null && signal.isCancelled()) {
                return false;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // The conditional request is sent only when not forced, the cached file exists and a
            // modified time is known.
            if (!force && target.exists() && source.getLastModified() > 0) {
                connection.setIfModifiedSince(source.getLastModified());
            }
            int code = connection.getResponseCode();
            // 304 means the cached copy is current: the check time is recorded, the file is left
            // untouched and the error flag is not set.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                source.setLastUpdated(System.currentTimeMillis());
                return false;
            }
            // Any status other than 200 and 304 counts as an error, and the source shows it, for
            // example "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK) {
                if (error != null) {
                    error.set(true);
                }
                source.setStatus("HTTP " + code);
                return false;
            }
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            // Stored zipped, one entry, as FilterManager.parseSource reads the cache file.
            try (InputStream in = connection.getInputStream(); java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(temp))) {
                // The single zip entry is named after the target file.
                out.putNextEntry(new java.util.zip.ZipEntry(target.getName()));
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Cancellation is checked before each 16 KB chunk is written, and the partial
                    // temp file is deleted.
                    if (signal != null && signal.isCancelled()) {
                        temp.delete();
                        return false;
                    }
                    out.write(buffer, 0, read);
                }
            }
            // The rename is tried only after an existing target has been deleted or when there was
            // none. If either step fails, the exception leads to the catch block, which deletes
            // the temp file and reports an error.
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                throw new java.io.IOException("Cannot replace " + target);
            }
            // The server's Last-Modified is stored when present; otherwise the current time stands
            // in, so the next If-Modified-Since still has a value.
            long modified = connection.getLastModified();
            source.setLength(target.length()).setModified(modified > 0 ? modified : System.currentTimeMillis())
                    .setLastUpdated(System.currentTimeMillis()).setFileExists(true).setUpdated(true);
            return true;
        } catch (Throwable t) {
            temp.delete();
            if (error != null) {
                error.set(true);
            }
            // Exceptions without a message give the status "null".
            source.setStatus(String.valueOf(t.getMessage()));
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    // ---------------------------------------------------------------------------------------
    // Bookmarks
    // ---------------------------------------------------------------------------------------

    public static List<acr.browser.lightning.database.BookMarkItem> loadBookmarks(Context context) {
        // Opens a new manager for each call and returns the full bookmark list.
        return new acr.browser.lightning.database.BookmarkManager().getAllBookmarks(context);
    }

    /**
     * Stores the bookmark's thumbnail as "b_" + url.hashCode() + ".png" in the cache folder: the
     * given picture, or else the site's icon. False when there is nothing to store.
     */
    public static boolean saveThumbnail(Context context, String url, String folder, Bitmap picture) {
        // A given picture is preferred; otherwise the site's favicon is fetched over the network,
        // which blocks the caller.
        Bitmap bitmap = picture != null ? picture : getFavicon(url);
        if (bitmap == null) {
            return false;
        }
        // Written to the cache folder, which Android may clear, so callers must handle a missing
        // thumbnail.
        File file = new File(context.getCacheDir(), "b_" + url.hashCode() + ".png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            // Returns the result of compress, so a failed encode also gives false.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Throwable t) {
            return false;
        }
    }
    // ---------------------------------------------------------------------------------------
    // Events, pickers and small screen helpers
    // ---------------------------------------------------------------------------------------

    /** Posts an event on the app's event bus. */
    public static void postEvent(Context context, Object event) {
        // Posts on the bus the browser app holds for this context.
        acr.browser.lightning.app.BrowserApp.getBus(context).post(event);
    }

    public static void sendEvent(Context context, Object event) {
        postEvent(context, event);
    }

    /** Receives the path the user picked, or null when nothing was picked. */
    public interface PathCallback {
        void onPath(String path);
    }

    /** Opens FolderPicker (type 114 picks a file, 140 a folder) and hands the result to the callback. */
    public static void pick(androidx.activity.ComponentActivity activity, int type, PathCallback callback) {
        // The launcher is held in a one-slot array because the callback lambda must reach it, and
        // a local variable cannot be captured before it is assigned.
        @SuppressWarnings("unchecked")
        final androidx.activity.result.ActivityResultLauncher<Intent>[] launcher = new androidx.activity.result.ActivityResultLauncher[1];
        // Registered directly with the registry and not with a lifecycle owner, so it may be
        // called at any time. The key adds nanoTime so that several picks of the same type do not
        // collide.
        launcher[0] = activity.getActivityResultRegistry().register("pick_" + type + "_" + System.nanoTime(),
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
                    // The launcher is unregistered as soon as its one result arrives, so
                    // registrations do not pile up in the registry.
                    launcher[0].unregister();
                    Intent data = result.getData();
                    // The callback receives the "result" extra only on RESULT_OK with data; a
                    // cancel or an empty result gives null.
                    callback.onPath(result.getResultCode() == Activity.RESULT_OK && data != null ? data.getStringExtra("result") : null);
                });
        launcher[0].launch(new Intent(activity, FolderPicker.class).putExtra("type", type));
    }

    public static void pickFolder(androidx.activity.ComponentActivity activity, PathCallback callback) {
        pick(activity, 140, callback);
    }

    public static void pickFile(androidx.activity.ComponentActivity activity, PathCallback callback) {
        pick(activity, 114, callback);
    }

    /** The folder picker opened at the file's folder. */
    public static Intent createIntent(app.download.StorageFile file) {
        // An explicit component built from R's package name and FolderPicker's class name,
        // carrying the file's path.
        return new Intent().setClassName(R.class.getPackage().getName(), FolderPicker.class.getName())
                .putExtra("path", file.getPath());
    }

    /** The numbers (options) a picker returned as its "extra_return_object" (a list, an array of them or one). */
    public static List<Integer> getOptions(Object returnObject) {
        List<Integer> options = new ArrayList<>();
        // An array is wrapped as a list, so it goes through the same loop as a collection.
        if (returnObject instanceof Object[]) returnObject = java.util.Arrays.asList((Object[]) returnObject);
        if (returnObject instanceof java.util.Collection) {
            for (Object item : (java.util.Collection<?>) returnObject) {
                // Elements that are not Integers are skipped, for example {1, "x", 3} gives [1,
                // 3].
                if (item instanceof Integer) {
                    options.add((Integer) item);
                }
            }
        } else if (returnObject instanceof int[]) {
            for (int item : (int[]) returnObject) {
                options.add(item);
            }
        } else if (returnObject instanceof Integer) {
            // A single Integer gives a one-element list; null or any other type gives an empty
            // list.
            options.add((Integer) returnObject);
        }
        return options;
    }

    /** The default download folder. */
    public static String defaultLocation(Context context) {
        // The user's chosen folder is stored under "download_folder_new".
        String folder = prefs(context).getString("download_folder_new", null);
        if (TextUtils.isEmpty(folder)) {
            // getExternalFilesDir returns null when external storage is not available, and the
            // app's internal files/Download folder is used then.
            File external = context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
            folder = (external != null ? external : new File(context.getFilesDir(), "Download")).getAbsolutePath();
        }
        return folder;
    }

    /** The title of the download-location entry: the folder's name. */
    public static String getSelectionTitle(Context context) {
        // The last path element, for example "Download" for a folder ending in /Download.
        return new File(defaultLocation(context)).getName();
    }

    /** Creates the given download folders. */
    public static void prepareFolders(Context context, java.util.Collection<String> paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            // Empty entries are skipped, and folders that already exist are left as they are.
            if (!TextUtils.isEmpty(path)) {
                new File(path).mkdirs();
            }
        }
    }

    /** Shows under a location field where the download will go (the folder's free space). */
    public static void updateLabel(Activity activity, TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        File folder = new File(String.valueOf(text));
        // Walks up to the nearest existing ancestor. For example, a typed folder that does not
        // exist yet, inside Download, shows Download's free space.
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        // A path with no existing ancestor, such as a relative name, runs out of parents and shows
        // an empty label.
        view.setText(folder == null ? "" : android.text.format.Formatter.formatFileSize(activity, folder.getUsableSpace()));
    }

    public static void updateLocation(Activity activity, TextView view, CharSequence text) {
        updateLabel(activity, view, text);
    }

    public static void updateLocationLabel(Activity activity, TextView view, CharSequence text) {
        updateLabel(activity, view, text);
    }

    /** Shows the host of the URL being typed. */
    public static void updateUrlPreview(Activity activity, TextView view, CharSequence text) {
        if (view == null) {
            return;
        }
        // Text without a scheme, such as "example.com/x", has no host when parsed and shows
        // nothing.
        String host = Uri.parse(String.valueOf(text).trim()).getHost();
        view.setText(host == null ? "" : host);
    }

    public static int getSourceIcon(int type, boolean dark) {
        return dark ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light;
    }

    /** The VPN setting changed: the open screens reload their settings. */
    public static void refreshVpnState(Context context) {
        // The pending-restart flag is cleared before the screens are told to reload.
        vpnRestartPending = false;
        reloadSettings(context);
    }

    /** Stores an imported "key=value" setting. */
    public static void applyImportedValue(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // The split is at the first '=', so the value may contain more: "a = b=c" stores key "a"
        // with value "b=c". eq > 0 rejects a text that starts with '='.
        int eq = value.indexOf('=');
        // Keys reported as read-only are ignored, as updateSettings does.
        if (eq > 0 && !app.download.DbUtils2.isReadOnlyKey(value.substring(0, eq).trim())) {
            prefs(context).edit().putString(value.substring(0, eq).trim(), value.substring(eq + 1).trim()).apply();
        }
    }

    public static void finishImport(Context context) {
        reloadSettings(context);
    }

    public static void finishImportCleanup() {
        // Lowers the stop request that finishAllDownloads raised.
        stopRequested = false;
    }

    public static void applyScripts(WebView view, String url) {
        // Scripts are kept per host under "user_script_" plus the host.
        String script = prefs(view.getContext()).getString("user_script_" + Uri.parse(url).getHost(), null);
        if (!TextUtils.isEmpty(script)) {
            evaluateJs(view, script);
        }
    }

    public static void applyPageStyles(WebView view, String url) {
        // Styles are kept per host under "user_css_" plus the host.
        String css = prefs(view.getContext()).getString("user_css_" + Uri.parse(url).getHost(), null);
        if (!TextUtils.isEmpty(css)) {
            // JSONObject.quote turns the CSS into a quoted, escaped string literal, so quotes or
            // line breaks in it cannot end the script early.
            evaluateJs(view, "(function(){var s=document.createElement('style');s.innerHTML="
                    + org.json.JSONObject.quote(css) + ";document.head.appendChild(s);})();");
        }
    }

    public static void loadPreview(WebView view, boolean javascript, String url, boolean load) {
        // Same as configureWebView.
        configureWebView(view, javascript, url, load);
    }
    // ---------------------------------------------------------------------------------------
    // Shared stores and more screen helpers
    // ---------------------------------------------------------------------------------------

    private static volatile app.download.FilterDatabase filterDatabase;

    /** The ad-block filter database, opened once. */
    public static app.download.FilterDatabase getFilterDatabase(Context context) {
        // Double-checked locking: the volatile field lets readers skip the lock once it is set,
        // and the second check inside the lock keeps two threads from opening two databases.
        if (filterDatabase == null) {
            synchronized (DownloadHelper.class) {
                if (filterDatabase == null) {
                    // Built on the application context so that the long-lived database holds no
                    // activity.
                    filterDatabase = new app.download.FilterDatabase(context.getApplicationContext());
                }
            }
        }
        return filterDatabase;
    }

    /** The bookmarks by URL. */
    public static acr.browser.lightning.view.BookmarksMap getBookmarks(Context context) {
        acr.browser.lightning.view.BookmarksMap map = new acr.browser.lightning.view.BookmarksMap();
        for (acr.browser.lightning.database.BookMarkItem item : loadBookmarks(context)) {
            // Bookmarks without a URL are skipped, and a later bookmark with the same URL replaces
            // the earlier one.
            if (item.getUrl() != null) {
                map.put(item.getUrl(), item);
            }
        }
        return map;
    }

    public static Class<?> getBrowserClass(Context context, boolean incognito) {
        return getBrowserActivityClass(context, incognito);
    }

    public static void setupWebView(WebView view, boolean javascript, String url, boolean load) {
        configureWebView(view, javascript, url, load);
    }

    /** A date as a history header, relative to now ("Today", ...). */
    public static String formatDate(Context context, Calendar calendar, Calendar now) {
        // A null now is replaced with the current time.
        return String.valueOf(formatHeader(context, calendar, now != null ? now : Calendar.getInstance()));
    }

    /** The shareable address of a custom theme from its link id (a full URL is kept). */
    public static String buildThemeUrl(Context context, String link) {
        // Null, empty or full http/https links come back unchanged; a bare id such as "abc"
        // becomes the server URL plus "/theme/id/abc".
        if (TextUtils.isEmpty(link) || link.startsWith("http://") || link.startsWith("https://")) {
            return link;
        }
        return app.download.DbUtils2.getServerUrl(context) + "/theme/id/" + link;
    }
    // ---------------------------------------------------------------------------------------
    // Adding downloads in bulk
    // ---------------------------------------------------------------------------------------

    /**
     * Reaches the download's URL to learn what it is (length, range support, type, file name),
     * fills the download in and splits it into its parts. The call is published in callRef so it
     * can be cancelled; reached is set when the server answered with the file, and the item tells
     * whether a download of the same URL is already stored.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static app.download.DownloadItem2 createDownload(Context context, DownloadInfo info, String folder,
                                                            AtomicBoolean reached, AtomicBoolean cancelled,
                                                            java.util.concurrent.atomic.AtomicReference callRef) {
        // The folder is used only when the download has none of its own yet.
        if (!TextUtils.isEmpty(folder) && TextUtils.isEmpty(info.getFolder())) {
            info.setFolder(folder);
        }
        boolean existing = false;
        // Reads every stored download to look for the same URL, so the cost grows with the size of
        // the list.
        for (DownloadInfo stored : app.download.DownloadDatabase.getInstance(context).getAllDownloads()) {
            if (info.getUrl() != null && info.getUrl().equals(stored.getUrl())) {
                existing = true;
                break;
            }
        }
        List<com.aspsine.multithreaddownload.db.ThreadInfo> threads = new ArrayList<>();
        // A batch cancelled before the request returns the item with no parts and its state
        // untouched.
        if (cancelled != null && cancelled.get()) {
            return new app.download.DownloadItem2(info, threads);
        }
        app.download.HttpResponse2 call = null;
        try {
            app.download.HttpRequest.HttpRequestBuilder builder = new app.download.HttpRequest.HttpRequestBuilder().url(info.getUrl());
            // Asking for bytes=0- makes a server that supports ranges answer 206 with a
            // Content-Range, which is how range support is detected below.
            builder.header("Range", "bytes=0-");
            // Identity encoding keeps the reported length equal to the file's byte count rather
            // than a compressed size.
            builder.header("Accept-Encoding", "identity");
            if (!TextUtils.isEmpty(info.getUserAgent())) builder.header("User-Agent", info.getUserAgent());
            if (!TextUtils.isEmpty(info.getReferer())) builder.header("Referer", info.getReferer());
            if (!TextUtils.isEmpty(info.getCookies())) builder.header("Cookie", info.getCookies());
            // Always connects directly, with no proxy.
            call = new app.download.ProxyConnectionFactory(java.net.Proxy.NO_PROXY).newCall(builder.build());
            // Published before execute, so another thread can reach the call and cancel it while
            // it waits.
            if (callRef != null) {
                callRef.set(call);
            }
            call.execute();
            int code = call.getCode();
            boolean ranges = code == HttpURLConnection.HTTP_PARTIAL;
            long length = -1;
            String range = call.getContentRange();
            // "bytes 0-999/5000" gives 5000; a total of "*" fails to parse and leaves the length
            // at -1.
            if (ranges && range != null && range.contains("/")) {
                try {
                    length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            } else {
                // Without a partial response the Content-Length is used, which can be -1 when the
                // server sends none.
                length = call.getContentLength();
            }
            // Any 2xx answer counts as reached; only then is the download filled in and split.
            if (code >= 200 && code < 300) {
                reached.set(true);
                info.setLength(length);
                info.setAcceptRanges(ranges);
                if (call.getContentType() != null) {
                    info.setContentType(call.getContentType());
                }
                if (TextUtils.isEmpty(info.getFileName())) {
                    // The file name is guessed only when none was set, from the final URL,
                    // Content-Disposition and type.
                    String name = android.webkit.URLUtil.guessFileName(call.getUrl(), call.getHeader("Content-Disposition"), call.getContentType());
                    info.setFileName(name);
                }
                // One part per 256 KB, capped by the thread setting. For example, 10 MB with 8
                // threads gives min(8, 40) = 8 parts; 600 KB gives 2; no range support or an
                // unknown length gives 1.
                int parts = ranges && length > 0 ? Math.max(1, Math.min(info.getThreadNum(), (int) Math.max(1, length / (256 * 1024)))) : 1;
                long size = length > 0 ? length / parts : 0;
                for (int i = 0; i < parts; i++) {
                    long start = i * size;
                    // The last part takes the remainder: length 1000 in 3 parts gives 0-332,
                    // 333-665 and 666-999. An unknown length gives a single part with end -1.
                    long end = length > 0 ? (i == parts - 1 ? length - 1 : start + size - 1) : -1;
                    threads.add(new com.aspsine.multithreaddownload.db.ThreadInfo(i, info.getTag(), start, end, 0, length));
                }
            } else {
                // A non-2xx answer marks the download failed and leaves reached false.
                info.setStateCode(DownloadInfo.STATE_FAILED);
            }
        } catch (Throwable t) {
            info.setStateCode(DownloadInfo.STATE_FAILED);
        } finally {
            if (call != null) {
                // Closed in finally, so the connection is released on success, failure and cancel
                // alike.
                call.close();
            }
        }
        // The item records whether the URL was already stored, so the caller can warn about
        // duplicates.
        return new app.download.DownloadItem2(info, threads).setExisting(existing);
    }

    @SuppressWarnings("rawtypes")
    public static app.download.DownloadItem2 create(Context context, DownloadInfo info, String folder, AtomicBoolean existing,
                                                    AtomicBoolean cancelled, java.util.concurrent.atomic.AtomicReference callRef) {
        // Forwards all arguments unchanged and in the same order.
        return createDownload(context, info, folder, existing, cancelled, callRef);
    }
    // ---------------------------------------------------------------------------------------
    // Pages: certificate states and the ad-block cosmetic filters
    // ---------------------------------------------------------------------------------------

    /** Remembers the certificate state of a page. */
    public static void storeSslState(String url, acr.browser.lightning.view.SslState state) {
        if (url != null && state != null) {
            // Null URLs and states are skipped, since the concurrent map refuses nulls.
            sslStates.put(url, state);
        }
    }

    /** The remembered certificate state of the page, or fallback. */
    public static acr.browser.lightning.view.SslState getSslState(String url, acr.browser.lightning.view.SslState fallback) {
        Object state = url == null ? null : sslStates.get(url);
        // A missing URL or a stored value of another type gives the fallback.
        return state instanceof acr.browser.lightning.view.SslState ? (acr.browser.lightning.view.SslState) state : fallback;
    }

    /**
     * The page's cosmetic filters as two scripts: first one that adds the element-hiding CSS in a
     * style element with the given id, second the page's scriptlets (either may be empty).
     */
    public static com.aspsine.multithreaddownload.StringPair getCssInjection(acr.browser.lightning.utils.AdBlock adBlock, String url, int mode, String tagName) {
        // Both parts are looked up for the page URL; without an AdBlock both come back as empty
        // strings.
        String css = adBlock == null ? null : adBlock.getCosmeticCss(url);
        String script = adBlock == null ? null : adBlock.getCosmeticScript(url);
        String cssScript = "";
        if (!TextUtils.isEmpty(css)) {
            // The id check stops a second injection on the same page from adding the style twice.
            cssScript = "(function(){if(document.getElementById(" + org.json.JSONObject.quote(tagName) + "))return;"
                    + "var s=document.createElement('style');s.id=" + org.json.JSONObject.quote(tagName) + ";"
                    + "s.innerHTML=" + org.json.JSONObject.quote(css) + ";"
                    + "(document.head||document.documentElement).appendChild(s);})();";
        }
        return new com.aspsine.multithreaddownload.StringPair(cssScript, script == null ? "" : script);
    }

    /** A captured link's extra details, one "label: value" line for each of language, referer and cookies that is set; empty when none is. */
    public static CharSequence getInfoText(Activity activity, String language, String referer, String cookies) {
        StringBuilder text = new StringBuilder();
        // Labels and values are parallel arrays, read in order: language, referer, cookies.
        String[] labels = {activity.getString(R.string.language), activity.getString(R.string.referer), activity.getString(R.string.cookies)};
        String[] values = {language, referer, cookies};
        for (int i = 0; i < values.length; i++) {
            if (!TextUtils.isEmpty(values[i])) {
                // A newline goes only between lines, so there is none at the start or end. For
                // example, language "en" and cookies "a=1" give two lines, with the referer line
                // left out.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(labels[i]).append(": ").append(values[i]);
            }
        }
        return text;
    }

    /**
     * Sets the tab's user agent and settings for url: the page's site settings first (desktop
     * site; its user agent: 0 the WebView's own, 1 desktop, 2 mobile, 3 its custom one), else the
     * desktop one when the tab (or, with checkSite, the page) or the settings ask for desktop
     * pages, else the WebView's own (the download manager's agent setting is for downloads); an
     * incognito tab loads nothing from the cache.
     */
    public static void setUserAgentAndSettings(acr.browser.lightning.view.LightningView view, String url, boolean incognito, boolean checkSite) {
        app.download.PreferenceStore2<Object, Object> prefs = app.download.DbUtils2.getPreferences(view.getAppActivity());
        android.webkit.WebSettings settings = view.getWebView().getSettings();
        // An incognito tab never reads from the HTTP cache; a normal tab uses the default caching.
        settings.setCacheMode(incognito ? android.webkit.WebSettings.LOAD_NO_CACHE : android.webkit.WebSettings.LOAD_DEFAULT);
        // The site's settings are applied before the user agent is chosen.
        view.applySiteSettings(url);
        com.aspsine.multithreaddownload.WebsiteSettingsInfo site = TextUtils.isEmpty(url) ? null : app.download.DbUtils2.getWebsiteSettings(url);
        int siteDesktop = site == null ? -1 : site.getRequestDesktopSite();
        int siteAgent = site == null ? -1 : site.getUserAgent();
        // A site's own agent wins unless the site forces desktop mode.
        if (siteDesktop != 1 && siteAgent >= 0) {
            // 0 sets null, which restores the WebView's own agent; 3 uses the site's custom
            // string; any other value is looked up in the preferences.
            settings.setUserAgentString(siteAgent == 3 ? site.getCustomUserAgent() : siteAgent == 0 ? null : prefs.getUserAgent(view.getAppActivity(), siteAgent));
            return;
        }
        // Reads as siteDesktop == 1, or else (not explicitly off and the tab, the page or the
        // settings ask for desktop). A site with desktop set to 0 therefore always skips desktop
        // mode.
        if (siteDesktop == 1 || siteDesktop != 0 && (view.isDesktopMode(url, checkSite) || prefs.isDesktopMode())) {
            view.setDesktopMode(true);
            return;
        }
        // null restores the WebView's default agent string.
        settings.setUserAgentString(null);
    }

    /**
     * Reopens the last browsing session in the browser activity from its saved tabs (the
     * browser_tab_urls rows, in their order): every tab with restoreAll, else only the tab whose
     * page the history shows as visited last. Each page goes to the activity as a view intent,
     * the way a link opened from outside arrives.
     */
    public static void restoreSession(String tag, Activity activity, acr.browser.lightning.database.HistoryDatabase db, boolean restoreAll) {
        try {
            List<app.download.BrowserTab> tabs = app.download.DownloadDatabase.getInstance(activity).getBrowserTabs();
            // With no saved tabs nothing is opened.
            if (tabs.isEmpty()) {
                return;
            }
            List<String> pages = new ArrayList<>();
            if (restoreAll) {
                for (app.download.BrowserTab tab : tabs) {
                    pages.add(tab.getUrl());
                }
            } else {
                // If no history record matches a saved tab, the last saved tab is used.
                String last = tabs.get(tabs.size() - 1).getUrl();
                // The first record, in the order the history database returns them, whose URL
                // belongs to any saved tab is the one reopened.
                for (acr.browser.lightning.database.HistoryRecord record : db.getAllHistoryRecords(activity, null, 0, 0, 0, 0, () -> false)) {
                    boolean saved = false;
                    for (app.download.BrowserTab tab : tabs) {
                        // |= keeps scanning every tab but only needs one match to mark the URL as
                        // saved.
                        saved |= TextUtils.equals(tab.getUrl(), record.getUrl());
                    }
                    if (saved) {
                        last = record.getUrl();
                        break;
                    }
                }
                pages.add(last);
            }
            for (String url : pages) {
                // Each page is sent to this activity's own class as a view intent, one
                // startActivity for each page.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, activity.getClass()));
            }
        } catch (Throwable e) {
            // Any failure is logged under the caller's tag; pages already started stay open.
            android.util.Log.w(tag, "session not restored", e);
        }
    }

    /**
     * The download list's tabs for the tab chooser: the main screen's pages (all, downloading,
     * queued, completed, not completed), each shown unless the saved tab list (the settings'
     * tabs JSON) hides it, in the saved order.
     */
    public static List<app.download.SelectableItem2> getTabs(Activity activity) {
        // Keys and names are parallel arrays, so "6" is Completed and "5" is Not completed by
        // position.
        String[] keys = {"0", "1", "2", "6", "5"};
        int[] names = {R.string.all, R.string.downloading, R.string.queued, R.string.completed, R.string.not_completed};
        Map<String, app.download.SelectableItem2> saved = new HashMap<>();
        String json = app.download.DbUtils2.getSettings(activity).getTabsJson();
        if (!TextUtils.isEmpty(json)) {
            try {
                List<app.download.SelectableItem2> items = new com.google.gson.Gson().fromJson(json,
                        new com.google.gson.reflect.TypeToken<List<app.download.SelectableItem2>>() {}.getType());
                // The saved tabs are indexed by key; broken JSON is ignored and every tab gets its
                // defaults.
                for (app.download.SelectableItem2 item : items) {
                    saved.put(item.getKey(), item);
                }
            } catch (Throwable ignored) {
            }
        }
        List<app.download.SelectableItem2> tabs = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            app.download.SelectableItem2 item = saved.get(keys[i]);
            // A tab not saved is shown, with its index as its order. For example, if only "2" is
            // saved with order 0, the stable sort gives 0, 2, 1, 6, 5.
            tabs.add(new app.download.SelectableItem2(keys[i], item == null ? i : item.getOrderId(),
                    item == null || item.isSelected(), activity.getString(names[i])));
        }
        tabs.sort((a, b) -> Integer.compare(a.getOrderId(), b.getOrderId()));
        return tabs;
    }

    /** The browser settings key the address bar's shortcuts are kept under, as JSON. */
    public static final String PREF_ADDRESS_BAR_SHORTCUTS = "address_bar_shortcuts";

    /** The address bar's saved shortcuts, in their order (their exposed fields: action, url, order...). */
    public static List<app.download.DownloadEntry2> getAllShortcutItems() {
        // The JSON is read from the browser settings under the address-bar shortcuts key.
        String json = app.download.DbUtils2.getBrowserSettings(app.download.DbUtils2.getAppContext()).getString(PREF_ADDRESS_BAR_SHORTCUTS);
        List<app.download.DownloadEntry2> items = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // Only fields marked with @Expose are read, the same rule saveAddressBarShortcuts
                // uses when writing.
                items = new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json,
                        new com.google.gson.reflect.TypeToken<List<app.download.DownloadEntry2>>() {}.getType());
            } catch (Throwable ignored) {
            }
        }
        // Missing or unreadable JSON gives a new empty list, so callers can add to it.
        return items == null ? new ArrayList<>() : items;
    }

    /** Saves the address bar's shortcuts, each taking its place in the list as its order. */
    public static void saveAddressBarShortcuts(List<app.download.DownloadEntry2> shortcuts) {
        for (int i = 0; i < shortcuts.size(); i++) {
            // Overwrites the order of each shortcut in the caller's list with its current index
            // before saving.
            shortcuts.get(i).setOrderId(i);
        }
        app.download.DbUtils2.getBrowserSettings(app.download.DbUtils2.getAppContext()).putString(PREF_ADDRESS_BAR_SHORTCUTS,
                new com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(shortcuts));
    }

    /** The address bar's shortcuts, which the settings export writes with the menu strip's. */
    public static List<app.download.DownloadEntry2> getEntries() {
        // Reads the same stored list as getAllShortcutItems.
        return getAllShortcutItems();
    }
}
