/*
 * Fetches a social media post, pulls out its media links and lets the user queue or start
 * downloads for them. load runs the fetch and parse in a DialogAsyncTask. It reports errors or an
 * empty result in a dialog, and otherwise calls showDialog. For Twitter no HTML is fetched, and
 * the links come from parseTwitterLinks given only the post URL. showDialog hands a single link
 * straight to the callback's add dialog, or builds a checklist dialog whose Download and Add
 * buttons pass the selected URLs to handleUrlDownload, which stores DownloadInfo records in the
 * background. The activity's result listener is set only while the checklist dialog is showing, so
 * the folder picker's answer can fill the path field.
 */
package acr.browser.lightning.dialog;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.download.MediaSelectAdapter;
import app.download.DownloadItem;
import app.download.DialogAsyncTask;
import app.download.IconPopupMenu;
import app.download.Sentiment;
import app.download.AddDialogCallback;
import app.download.AppDialog;
import app.download.LinkSource;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.ActivityResultHost;
import app.download.TaskExecutor;
import app.download.BackgroundTask2;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class MultiPostSocialMediaDownloadDialog {
    /**
     * Normalized in the constructor; it is the page fetched in load and the Referer set on every
     * DownloadInfo this class builds.
     */
    private final String postUrl;
    /**
     * Receives onFinish(false) on cancel, error or an empty result, onFinish with the outcome
     * after handleUrlDownload, and showAddDialog when only one link is found.
     */
    private final AddDialogCallback callback;
    private final boolean useProxy;
    /**
     * Selects the parser in load, the per-site login hint in the empty-result message and the
     * default dialog title in showDialog.
     */
    private final LinkSource type;

    public MultiPostSocialMediaDownloadDialog(String postUrl, LinkSource type, boolean useProxy, AddDialogCallback callback) {
        this.postUrl = DbUtils2.normalizeUrl(postUrl, false);
        this.type = type;
        this.useProxy = useProxy;
        this.callback = callback;
    }

    /**
     * Builds one checklist row per map entry, in the map's iteration order, so that order fixes
     * the numbering. The label is titleRes formatted with a 1-based counter, so the second entry
     * with slide_number_x gets that string formatted with 2. The icon is picked from the media
     * kind and the current theme.
     */
    private List<DownloadItem> convert(Activity activity, int titleRes, Map<String, Integer> extLinks) {
        List<DownloadItem> items = new ArrayList<>(extLinks.size());
        int i = 0;
        for (Map.Entry<String, Integer> entry : extLinks.entrySet()) {
            int image;
            // media kind: 3 = video, 2 = music, 1 = photo, anything else = other
            if (entry.getValue() == 3) {
                image = isDarkTheme(activity) ? R.drawable.ic_action_video_dark : R.drawable.ic_action_video_light;
            } else if (entry.getValue() == 2) {
                image = isDarkTheme(activity) ? R.drawable.ic_action_music_dark : R.drawable.ic_action_music_light;
            } else if (entry.getValue() == 1) {
                image = isDarkTheme(activity) ? R.drawable.ic_action_photo_dark : R.drawable.ic_action_photo_light;
            } else {
                image = isDarkTheme(activity) ? R.drawable.ic_action_other_dark : R.drawable.ic_action_other_light;
            }
            // ++i runs before formatting, so numbering starts at 1, not 0.
            items.add(new DownloadItem(image, entry.getKey(), activity.getString(titleRes, ++i), entry.getValue(), true));
        }
        return items;
    }

    /**
     * Creates and stores one DownloadInfo per selected URL on a background thread, then reports
     * the count on the UI thread. startNow is false for the Add button, which only queues, and
     * true for Download, which also starts the stored entries.
     */
    private void handleUrlDownload(final Activity activity, final List<String> urls, final boolean startNow, final boolean wifi, final boolean skipExisting, final String pageTitle, final String dirPath) {
        new DialogAsyncTask(activity) {

            // Written on the background thread and read in onPostExecute; any Throwable from the
            // loop ends up here.
            private Throwable error;
            // Stays 0 unless at least one entry was accepted by the store, and that count alone
            // picks the success or failure branch after the task.
            private int counter = 0;

            @Override
            public Void doInBackground() {
                try {
                    List<DownloadInfo> entries = new ArrayList<>();
                    // Read once before the loop; a URL is skipped only when this set contains that
                    // exact string.
                    Set<String> urlsList = skipExisting ? DownloadTaskManager.getInstance().getStore().getExistingUrls() : null;
                    // Incremented per stored entry below, so each entry gets a distinct start time
                    // one millisecond after the previous one, in selection order.
                    long date = System.currentTimeMillis();
                    int i = 0;
                    for (String key : urls) {
                        // The index rises before the skip check, so skipped URLs still use up a
                        // number and the file name suffixes match positions in the selected list.
                        i++;
                        if (urlsList != null && urlsList.contains(key)) {
                            continue;
                        }
                        // Left null when no page title was given, in which case no original name
                        // is set on the item.
                        String fileName = null;
                        DownloadInfo item = new DownloadInfo(true).setFolder(dirPath);

                        // Cookies, user agent and headers come from the download config, the proxy
                        // flag from the constructor, and the Referer is the post URL so the media
                        // host sees the request as coming from the post.
                        item.setWifiOnly(wifi)
                                .setUrl(key)
                                .setCookies(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).getCookies())
                                .setUserAgent(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).getUserAgent())
                                .setProxy(useProxy)
                                .setStartTime(date++)
                                .setAdditionalFields(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).getHeaders(), true)
                                .applyDefaults(activity.getApplicationContext())
                                .setReferer(postUrl);

                        if (!TextUtils.isEmpty(pageTitle)) {
                            // Each name gets the URL's 1-based position as a suffix: with title
                            // Trip, the third selected URL is named Trip - 3.
                            fileName = (i > 0 && urls.size() > 0) ? TextUtils.concat(pageTitle, " - ", String.valueOf(i)).toString() : pageTitle;
                            item.setOriginalName(fileName);
                        }
                        // Only entries the store accepts are collected, so rejected ones are
                        // neither counted nor started.
                        if (DownloadTaskManager.getInstance().getStore().addDownload(item, null, false)) {
                            entries.add(item);
                        }
                    }
                    if (entries.size() > 0) {
                        if (startNow) {
                            // Only the stored entries are passed on, sorted by the date_asc id;
                            // with the increasing start times set above they keep the selection
                            // order.
                            DownloadService.startDownloads(activity.getApplicationContext(), entries, false, R.id.date_asc);
                        }
                        counter = entries.size();
                    }

                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // With nothing stored, the message is the caught error's text if it has one, and
                // otherwise the same added or downloaded string formatted with 0.
                if (counter > 0) {
                    DbUtils2.showToast(activity, activity.getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, counter));
                    callback.onFinish(true);
                } else {
                    DbUtils2.showErrorMessage(activity, error != null && !TextUtils.isEmpty(error.getMessage()) ? error.getMessage() : activity.getString(!startNow ? R.string.n_links_added : R.string.n_links_downloaded, 0));
                    callback.onFinish(false);
                }
            }
        }.execute();
    }

    /**
     * Checked again for each row in convert and on each recent-paths click, so the icons follow
     * the theme at that moment.
     */
    private boolean isDarkTheme(Activity activity) {
        return DbUtils2.checkDarkTheme(activity);
    }

    /**
     * Handler for the neutral Add button: stores the selected URLs without starting them. With no
     * selection it shows an error and leaves the dialog open; the dialog only closes by an
     * explicit dismiss, since autoDismiss is off.
     */
    private void onAddClicked(MediaSelectAdapter adapter, final Activity activity, CheckBox enableWifi, CheckBox invalidate, MaterialEditText fileName, final MaterialEditText path, AppDialog dialog, Sentiment w) {
        final List<String> urls = adapter.getSelectedUrls();
        if (urls.size() == 0) {
            new AppDialog.MaterialDialogBuilder(activity)
                    .title(activity.getString(R.string.title_error) + "!")
                    .content(activity.getString(R.string.select_files))
                    .positiveText(activity.getString(R.string.action_ok))
                    .show();
        } else {
            // The title text is passed through sanitizeTitle before it becomes the file-name base,
            // and the path is trimmed of surrounding spaces.
            handleUrlDownload(activity, urls, false, enableWifi.isChecked(), invalidate.isChecked(), DbUtils2.sanitizeTitle(fileName.getText()), path.getText().toString().trim());
            dialog.dismiss();
        }
    }

    /**
     * Fetches and parses the post in the background, then either shows an error dialog, shows an
     * empty-result message with a per-site login hint, or opens showDialog. Every branch except
     * showDialog ends in callback.onFinish(false), either through a dialog's dismiss or on cancel.
     */
    public void load(final Activity activity) {
        new DialogAsyncTask(activity, true, -1) {
            private Map<String, Integer> urlMap;
            private String pageTitle;
            private int titleId;
            // Passed to fetchHtml and parseTwitterLinks, so a call they store here can be
            // cancelled from onCancelled2 while the task is still running.
            private final AtomicReference<BackgroundTask2> callAtomicReference = new AtomicReference<>();
            private Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    StringBuilder errorText = new StringBuilder();
                    AtomicInteger responseCode = new AtomicInteger(0);
                    // Twitter gets an empty string instead of a fetch, since its links are
                    // resolved from postUrl alone below.
                    String html = type == LinkSource.TWITTER ? "" : DbUtils2.fetchHtml(postUrl, null, null, useProxy, 30000, DbUtils2.getUserAgentString(activity), null, null, responseCode, errorText, callAtomicReference, false, null);
                    if (responseCode.get() > 0 && responseCode.get() != 404) {
                        error = new Exception(errorText.toString());
                        return null;
                    }
                    // An empty page for the other sites returns with no error and a null urlMap,
                    // which onPostExecute turns into the no-links message with a login hint.
                    if (TextUtils.isEmpty(html) && type != LinkSource.TWITTER) {
                        return null;
                    }
                    // Turns &quot; entities into plain double quotes before the site parsers run.
                    html = html.replace("&quot;", "\"");
                    errorText = new StringBuilder();
                    StringBuilder sb = new StringBuilder();
                    // Only Tumblr, Reddit and Twitter get a parser; any other source leaves urlMap
                    // null and falls into the empty-result branch.
                    if (type == LinkSource.TUMBLR) {
                        urlMap = DbUtils2.parseTumblrLinks(html, postUrl);
                        titleId = R.string.slide_number_x;
                    } else if (type == LinkSource.REDDIT) {
                        // The Reddit parser also writes the post title into sb, which becomes the
                        // default file-name base.
                        urlMap = DbUtils2.parseRedditLinks(html, postUrl, sb);
                        pageTitle = sb.toString();
                        titleId = R.string.slide_number_x;
                    } else if (type == LinkSource.TWITTER) {
                        urlMap = DbUtils2.parseTwitterLinks(postUrl, callAtomicReference);
                        pageTitle = sb.toString();
                        titleId = R.string.slide_number_x;
                    } else {
                        urlMap = null;
                        titleId = 0;
                    }
                    if ((urlMap == null || urlMap.size() <= 0) && errorText.length() > 0) {
                        throw new Exception(errorText.toString());
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onCancelled2() {

                // Cancels the stored in-flight call, if any, and clears it so it cannot be
                // cancelled twice, then tells the callback the load did not succeed.
                if (callAtomicReference.get() != null) {
                    callAtomicReference.get().cancel();
                    callAtomicReference.set(null);
                }
                super.onCancelled2();
                callback.onFinish(false);
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The error dialog cannot be cancelled, so onFinish(false) is reached through its
                // dismiss listener once OK is pressed.
                if (error != null) {

                    new AppDialog.MaterialDialogBuilder(activity)
                            .title(activity.getString(R.string.title_error) + "!")
                            .cancelable(false)
                            .content(TextUtils.isEmpty(error.getMessage()) ? activity.getString(R.string.no_download_links) : error.getMessage())
                            .positiveText(activity.getString(R.string.action_ok))
                            .onDismiss(new DismissListener() {
                                @Override
                                public void onDialogDismiss(DialogInterface dialog) {
                                    callback.onFinish(false);
                                }
                            })
                            .show();
                } else if (urlMap == null || urlMap.size() == 0) {
                    // Stays empty for a source other than the three sites, so that dialog shows
                    // only the title and OK.
                    CharSequence errorMessage = "";
                    if (type == LinkSource.TUMBLR) {
                        errorMessage = TextUtils.concat(activity.getString(R.string.no_download_links), ". ", DbUtils2.getLoginMessage(activity, R.string.login_website_x, activity.getString(R.string.tumblr), activity.getString(R.string.app_name_browser)));
                    } else if (type == LinkSource.REDDIT) {
                        errorMessage = TextUtils.concat(activity.getString(R.string.no_download_links), ". ", DbUtils2.getLoginMessage(activity, R.string.login_website_x, activity.getString(R.string.reddit), activity.getString(R.string.app_name_browser)));
                    } else if (type == LinkSource.TWITTER) {
                        errorMessage = TextUtils.concat(activity.getString(R.string.no_download_links), ". ", DbUtils2.getLoginMessage(activity, R.string.login_website_x, activity.getString(R.string.twitter), activity.getString(R.string.app_name_browser)));
                    }

                    new AppDialog.MaterialDialogBuilder(activity)
                            .title(activity.getString(R.string.title_error) + "!")
                            .content(errorMessage)
                            .positiveText(activity.getString(R.string.action_ok))
                            .onDismiss(new DismissListener() {
                                @Override
                                public void onDialogDismiss(DialogInterface dialog) {
                                    callback.onFinish(false);
                                }
                            })
                            .show();

                } else {
                    showDialog(activity, urlMap, titleId, pageTitle);
                }
            }
        }.execute();
    }

    /**
     * Opens the selection dialog with the default title for the current source.
     */
    public void showDialog(Activity activity, Map<String, Integer> urlMap, int titleRes, String pageTitle) {
        showDialog(activity, urlMap, titleRes, pageTitle, null);
    }

    public void showDialog(Activity activity, Map<String, Integer> urlMap, int titleRes, String pageTitle, CharSequence title) {
        // A single link skips the checklist: one DownloadInfo is built from the saved folder,
        // Wi-Fi setting, cookies, user agent and headers, and handed to the callback's add dialog
        // with the sanitized page title.
        if (urlMap.size() == 1) {
            String dirPath = DbUtils2.resolveDownloadPath(activity.getApplicationContext(), DbUtils2.getPreferences(activity.getApplicationContext()).getDownloadDirectory(), 7, false);
            DownloadInfo item = new DownloadInfo(true).setFolder(dirPath);
            item.setWifiOnly(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).isWifiOnly())
                    .setUrl(urlMap.keySet().iterator().next())
                    .setCookies(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).getCookies())
                    .setUserAgent(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).getUserAgent())
                    .setProxy(useProxy)
                    .setAdditionalFields(DbUtils2.getDownloadConfig(activity.getApplicationContext(), false).getHeaders(), true)
                    .applyDefaults(activity.getApplicationContext())
                    .setReferer(postUrl);
            // This path calls showAddDialog and returns without calling onFinish here.
            callback.showAddDialog(item, null, DbUtils2.sanitizeTitle(pageTitle), true);
            return;
        }
        // Multi-link path: every entry of urlMap becomes a checklist row, and the adapter reports
        // which URLs are ticked when a button is pressed.
        List<DownloadItem> list = convert(activity, titleRes, urlMap);
        MediaSelectAdapter adapter = new MediaSelectAdapter(activity, useProxy, list);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_multi_post_download, null);
        MaterialEditText fileName = dialogView.findViewById(R.id.title);
        final MaterialEditText path = dialogView.findViewById(R.id.location);
        RecyclerView rv = dialogView.findViewById(R.id.download_list);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setItemAnimator(null);
        rv.setAdapter(adapter);
        CheckBox selectAll = dialogView.findViewById(R.id.select_all);
        CheckBox invalidate = dialogView.findViewById(R.id.skip_existing_url);
        CheckBox enableWifi = dialogView.findViewById(R.id.wifi);
        // Ticking or unticking Select all sets the same state on every row through the adapter.
        selectAll.setOnCheckedChangeListener((compoundButton, b) -> adapter.selectAll(b));
        // The Wi-Fi box and path field start from the saved preferences, and the title field from
        // the page title, which may be empty.
        enableWifi.setChecked(DbUtils2.getPreferences(activity).isWifiOnly());
        fileName.setText(pageTitle);
        path.setText(DbUtils2.getPreferences(activity).getDownloadDirectory());
        // A caller-supplied title wins; otherwise the title names the site, and it is blank for
        // any other source.
        if (TextUtils.isEmpty(title)) {
            title = type == LinkSource.TUMBLR ? activity.getString(R.string.download_x_files, activity.getString(R.string.tumblr)) : type == LinkSource.REDDIT ? activity.getString(R.string.download_x_files, activity.getString(R.string.reddit)) : type == LinkSource.TWITTER ? activity.getString(R.string.download_x_files, activity.getString(R.string.twitter)) : "";
        }
        ((TextView) dialogView.findViewById(R.id.dialog_title)).setText(title);
        (dialogView.findViewById(R.id.action_help)).setOnClickListener(view -> {
            // Help button: explains that tapping a row's icon previews it.
            new AppDialog.MaterialDialogBuilder(activity)
                    .title(R.string.information)
                    .content(R.string.click_on_icon_to_preview)
                    .positiveText(R.string.action_ok)
                    .show();
        });
        (dialogView.findViewById(R.id.fmDestRecent)).setOnClickListener((view) -> {
            // Shows a popup of recent download folders; nothing happens when the store has none,
            // and any failure while reading or showing it is swallowed.
            try {
                List<String> finalPaths = DownloadTaskManager.getInstance().getStore().getRecentPaths();
                if (finalPaths != null && finalPaths.size() > 0) {
                    final Drawable icon = ContextCompat.getDrawable(activity, isDarkTheme(activity) ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light);
                    (new IconPopupMenu(activity, view, finalPaths, icon, new IconPopupMenu.PopupListener() {
                        public void onDismiss(IconPopupMenu popup) {
                        }

                        public void onIconClick(IconPopupMenu popup, int position, CharSequence item) {
                            // The removal runs on TaskExecutor, off the UI thread, while the row
                            // is removed from the popup at once.
                            TaskExecutor.getInstance().execute(() -> DownloadTaskManager.getInstance().getStore().removeRecentPath(item.toString()));
                            popup.removeItem(position);
                        }

                        public void onItemClick(IconPopupMenu popup, int position, CharSequence selectedItem) {
                            // Picking a recent folder enables the path field and puts the folder
                            // in it.
                            path.setEnabled(true);
                            path.setText(selectedItem);
                            try {
                                popup.dismiss();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    })).show();
                }
            } catch (Throwable e) {
            }
        });
        (dialogView.findViewById(R.id.fmDestBrowse)).setOnClickListener((view) -> {
            // Opens the folder picker at the typed path when it is a valid StorageFile, and
            // otherwise at the saved download directory. Request code 123 must match the code
            // checked in the result listener set in onShow.
            activity.startActivityForResult(!TextUtils.isEmpty(path.getText()) && (new StorageFile(path.getText().toString())).isValid() ? (new Intent(activity, FolderPicker.class)).putExtra("ext_disable_finish_anim", true).putExtra("type", 140).putExtra("path", path.getText().toString()) : (new Intent(activity, FolderPicker.class)).putExtra("ext_disable_finish_anim", true).putExtra("type", 140).putExtra("path", DbUtils2.getPreferences(activity).getDownloadDirectory()), 123);
        });
        // autoDismiss(false) keeps the dialog open after a button press, so the Download and Add
        // handlers can show an empty-selection error and still let the user fix the selection.
        // Each handler calls dismiss itself.
        new AppDialog.MaterialDialogBuilder(activity)
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .cancelable(false)
                .customView(dialogView, false)
                .positiveText(activity.getString(R.string.action_download))
                .negativeText(activity.getString(R.string.action_cancel))
                .neutralText(activity.getString(R.string.add))
                .onNegative((dialog, which) -> {
                    // Cancel closes the dialog and reports no downloads to the callback.
                    dialog.dismiss();
                    callback.onFinish(false);
                })
                .onNeutral((dialog, which) -> onAddClicked(adapter, activity, enableWifi, invalidate, fileName, path, dialog, which))
                .onPositive((dialog, which) -> {
                    // Download button: same flow as Add, but handleUrlDownload is told to start
                    // the stored entries.
                    final List<String> urls = adapter.getSelectedUrls();
                    if (urls.size() == 0) {
                        new AppDialog.MaterialDialogBuilder(activity)
                                .title(activity.getString(R.string.title_error) + "!")
                                .content(activity.getString(R.string.select_files_to_download))
                                .positiveText(activity.getString(R.string.action_ok))
                                .show();
                    } else {
                        handleUrlDownload(activity, urls, true, enableWifi.isChecked(), invalidate.isChecked(), DbUtils2.sanitizeTitle(fileName.getText()), path.getText().toString().trim());
                        dialog.dismiss();
                    }
                }).onShow(dialogInterface -> {
                    // The result listener is set only once the dialog is showing, and cleared
                    // again in onDismiss, so folder picker results reach this path field only
                    // while the dialog is open.
                    if (activity instanceof ActivityResultHost) {
                        ActivityResultHost host = (ActivityResultHost) activity;
                        host.setActivityResultListener((requestCode, resultCode, data) -> {
                            // Only request 123 is consumed by returning true, and any other
                            // request code is left to the activity by returning false. An empty or
                            // cancelled result leaves the path as it was.
                            if (requestCode == 123) {
                                if (resultCode == Activity.RESULT_OK) {
                                    String direct = data.getStringExtra("result");
                                    if (!TextUtils.isEmpty(direct)) {
                                        path.setEnabled(true);
                                        path.setText(direct);
                                        path.setSelection(path.length());
                                        // A chosen folder is also saved as a recent path, so it
                                        // shows up in the recent-folders popup next time.
                                        DownloadTaskManager.getInstance().getStore().addRecentPath(direct);
                                    }
                                }
                                return true;
                            }
                            return false;
                        });
                    }
                })
                .onDismiss(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // Clearing the listener stops a later result from writing into the path
                        // field of a dialog that is gone.
                        if (activity instanceof ActivityResultHost) {
                            ActivityResultHost host = (ActivityResultHost) activity;
                            host.setActivityResultListener(null);
                        }
                    }
                })
                .onCancel(dialog -> callback.onFinish(false))
                .show();
    }

}
