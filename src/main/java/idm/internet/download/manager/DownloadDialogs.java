package idm.internet.download.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.download.DbUtils2;
import app.download.MaterialDialog;
import app.download.TaskHost;
import app.download.TileInfo;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The add-download dialogs and the small prompts around them, reached from the main screen, the
 * browser and the settings. A link is added through the add-download screen (Downloader), which
 * gets the link as the intent's data and the request's details as extras; a download that is
 * already prepared is started straight through the download service.
 */
public final class DownloadDialogs {

    /** Receives the download a dialog prepared. */
    public interface OnDownload {
        void onDownload(DownloadInfo info);
    }

    /** Receives the text entered in a dialog. */
    public interface OnText {
        void onText(String text);
    }

    private DownloadDialogs() {
    }

    // ------------------------------------------------------------------ adding a link

    /**
     * Opens the add-download screen for url with the request's details. An empty url opens it
     * empty (the user types the link there).
     */
    public static void openDownloader(Context context, boolean privateMode, String url, String referer, String userAgent,
                                      String cookies, String fileName, Map<String, String> headers, boolean secureUri,
                                      boolean useProxy) {
        Intent intent = new Intent(context, Downloader.class)
                .putExtra("extra_referer", referer)
                .putExtra("extra_useragent", userAgent)
                .putExtra("extra_cookies", cookies)
                .putExtra("extra_filename", fileName)
                .putExtra("secure_uri", secureUri)
                .putExtra("use_proxy", useProxy)
                .putExtra("extra_private_mode", privateMode)
                .putExtra("allow_empty_url", TextUtils.isEmpty(url));
        if (!TextUtils.isEmpty(url)) intent.setData(Uri.parse(url));
        if (headers != null && !headers.isEmpty()) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : headers.entrySet()) bundle.putString(e.getKey(), e.getValue());
            intent.putExtra("extra_headers", bundle);
        }
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The main screen's "add by URL": a download for url, saved to folder, with the download
     * defaults, handed to onDownload, which opens the add dialog. An invalid link is refused
     * with its message.
     */
    public static void showAddDownload(Activity activity, boolean readOnly, String url, String referer, String userAgent,
                                       String folder, String fileName, Object headers, boolean secureUri, boolean useProxy,
                                       Object extra, OnDownload onDownload, boolean silent, boolean privateMode) {
        Context app = activity.getApplicationContext();
        if (DbUtils2.isInvalidUrl(url)) {
            DbUtils2.showError(app, activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_invalid_url));
            return;
        }
        DownloadInfo info = new DownloadInfo(true).setFolder(folder);
        info.setThreadNum(DbUtils2.getDownloadDefaults(app, false).getDefaultThreads()).setUrl(url)
                .setRetry(DbUtils2.getDownloadDefaults(app, false).getDefaultSpeedLimit())
                .setMaxRetries(DbUtils2.getDownloadDefaults(app, false).getDefaultRetries()).setProxy(privateMode)
                .setAdditionalFields(DbUtils2.getDownloadDefaults(app, false).getDefaultOptions(), true)
                .applyDefaults(app);
        onDownload.onDownload(info);
    }

    /** From the main screen's list: opens the add-download screen for a download's link. */
    public static void showDownloadDialog(Activity activity, boolean privateMode, String url, String referer, String cookies,
                                          String userAgent, Object headers, String fileName, boolean secureUri,
                                          boolean useProxy, Object callback, boolean secure, Object extra) {
        openDownloader(activity, privateMode, url, referer, userAgent, cookies, fileName, null, secure || secureUri, useProxy);
    }

    /** From the browser's pop-up menu: opens the add-download screen for the link. */
    public static void showDownloadDialog(Activity activity, boolean privateMode, String url, String pageUrl, Object cookies,
                                          String userAgent, Object headers, Object fileName, Object requestType, boolean audio,
                                          Object extra, Object extra2, Object callback, boolean showDialog, Object listener,
                                          Object adBlock, boolean forceStart, boolean useProxy) {
        openDownloader(activity, privateMode, url, pageUrl, userAgent, null, null, null, false, useProxy);
    }

    /** From a captured link: opens the add-download screen for it. */
    public static void showDownloadDialog(boolean privateMode, String url, String userAgent, String contentDisposition,
                                          String mimeType, String fileName, Object headers, Object requestType,
                                          boolean resumable, String cookies, Object callback, Activity activity,
                                          Object listener, Object adBlock, boolean showDialog, boolean forceStart) {
        openDownloader(activity, privateMode, url, null, userAgent, cookies, fileName, null, false, false);
    }

    /** The same for a link the browser handed over for download. */
    public static void show(boolean privateMode, String url, String userAgent, String contentDisposition, String mimeType,
                            String fileName, Object headers, Object requestType, boolean showFileInfo, String cookies,
                            Object positiveCallback, Object negativeCallback, boolean sniffed, Object listener,
                            Object adBlock, boolean fromSniffer, boolean background, Activity activity) {
        openDownloader(activity, privateMode, url, null, userAgent, cookies, fileName, null, false, false);
    }

    /** A resource of a page (image, media, script ...): opens the add-download screen for it. */
    public static void showResourceDialog(Activity activity, boolean privateMode, String url, String pageUrl, Object cookies,
                                          String userAgent, Object headers, Object fileName, Object type, boolean audio,
                                          Object extra, Object extra2, app.download.DialogCallback<app.download.IndexedRecord<String, String>> callback, boolean showDialog, Object listener,
                                          Object adBlock, boolean forceStart, boolean useProxy) {
        openDownloader(activity, privateMode, url, pageUrl, userAgent, null, null, null, false, useProxy);
    }

    /**
     * The skip-editor path: the download was prepared elsewhere and is started as it is. When its
     * link or file already exists the user is asked first.
     */
    public static void showDownloadDialog(DownloaderForSkipEditor activity, boolean linkExists, DownloadInfo info,
                                          List threadInfos, boolean fileExists, boolean downloadFile) {
        if (linkExists || fileExists) {
            new MaterialDialog.Builder(activity)
                    .title(R.string.information)
                    .content(linkExists ? R.string.download_link_exists : R.string.file_already_exists)
                    .positiveText(R.string.start)
                    .negativeText(android.R.string.cancel)
                    .onPositive((dialog, which) -> {
                        startNow(activity, info);
                        activity.finish();
                    })
                    .onNegative((dialog, which) -> activity.finish())
                    .cancelable(false)
                    .show();
            return;
        }
        startNow(activity, info);
        activity.finish();
    }

    private static void startNow(Context context, DownloadInfo info) {
        DownloadService.startDownload(context.getApplicationContext(), info, false);
        DbUtils2.showToast(context.getApplicationContext(), context.getString(R.string.downloading_file, info.getFileName()));
    }

    // ------------------------------------------------------------------ a link or file that exists

    /**
     * The link or file of info is already known: asks whether to download it again in place of the
     * old entry, started (Start) or not (Add), runs after once it is added, and closes the add dialog.
     */
    private static void confirmExisting(Dialog parent, DownloadInfo info, boolean fileExists, Runnable after) {
        Context context = parent.getContext();
        new MaterialDialog.Builder(context)
                .title(R.string.information)
                .content(fileExists ? R.string.file_already_exists : R.string.download_link_exists)
                .positiveText(R.string.start)
                .neutralText(R.string.add)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> replaceExisting(parent, info, true, after, dialog))
                .onNeutral((dialog, which) -> replaceExisting(parent, info, false, after, dialog))
                .show();
    }

    /**
     * The old entry's files go (DeleteDownloadTask), then info is added in place of the entry
     * (AddDownloadTask2), started or not, and the prompt and the add dialog close.
     */
    private static void replaceExisting(Dialog parent, DownloadInfo info, boolean start, Runnable after, MaterialDialog dialog) {
        TaskHost host = parent instanceof TaskHost ? (TaskHost) parent : null;
        Activity activity = host != null ? host.getActivity() : parent.getOwnerActivity();
        new DeleteDownloadTask(host, info, true, () -> new AddDownloadTask2(host, info, false, false, null, start, after,
                activity != null, activity, dialog, host).execute(), null, null).execute();
    }

    public static void showAlreadyDownloading(MaterialDialog parent, DownloadInfo info, List threadInfos, boolean sameFolder,
                                              boolean overwrite, boolean silent, boolean fromEditor) {
        confirmExisting(parent, info, sameFolder, null);
    }

    public static void showActiveDownloadDialog(MaterialDialog parent, DownloadInfo info, List threadInfos, boolean resumable,
                                                boolean openWhenDone, boolean wifiOnly, boolean fromEditor) {
        confirmExisting(parent, info, false, null);
    }

    public static void startTorrentDownload(MaterialDialog parent, DownloadInfo info, List threadInfos, boolean torrentLink,
                                            boolean openWhenDone, boolean wifiOnly, boolean fromEditor) {
        startNow(parent.getContext(), info);
        parent.dismiss();
    }

    public static void showUpdateConfirmation(Dialog parent, DownloadInfo info, List threadInfos, boolean fileExists,
                                              boolean fromEditor, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    public static void showDuplicateDialog(Dialog parent, DownloadInfo info, List threadInfos, boolean fileExists,
                                           boolean fromBrowser, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    public static void showPrompt(MaterialDialog parent, DownloadInfo info, boolean fileExists, boolean fromEditor, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    public static void showUrlExists(Dialog parent, DownloadInfo info, boolean fileExists, boolean fromBrowser, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    /** Closes the dialog a task ran for, then its host. */
    public static void finish(MaterialDialog dialog, TaskHost host) {
        if (dialog != null) dialog.dismiss();
        if (host != null) host.close();
    }

    public static void closeDialog(Dialog dialog, TaskHost host) {
        if (dialog != null) dialog.dismiss();
        if (host != null) host.close();
    }

    // ------------------------------------------------------------------ a download's details

    /** The add dialog's "Select files": the torrent's file picker, whose summary goes to sizeText. */
    public static void applyChanges(Activity activity, DialogInterface dialog, DownloadInfo info, View sizeText) {
        showTorrentFiles(activity, dialog, info, (android.widget.TextView) sizeText);
    }

    /** Asks for the key that decrypts a download and hands it to onKey. */
    public static void showDecryptionKeyDialog(Activity activity, DownloadInfo info, OnText onKey) {
        new MaterialDialog.Builder(activity)
                .title(R.string.decryption_key)
                .input(activity.getString(R.string.decryption_key), "", false, (dialog, input) -> onKey.onText(input.toString().trim()))
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .show();
    }

    /** Edits a torrent's trackers, one a line; applies them and runs onApply. */
    public static void showEditTrackers(Activity activity, DownloadInfo info, Runnable onApply, DialogInterface.OnDismissListener onDismiss) {
        // A torrent keeps its edited trackers as its new trackers (stored with the download).
        String[] trackers = info.getTorrent() != null && info.getTorrent().getUrls() != null ? info.getTorrent().getUrls()
                : info.trackers == null ? new String[0] : info.trackers;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.edit_trackers)
                .input("", TextUtils.join("\n", trackers), true, (dialog, input) -> {
                    List<String> edited = new ArrayList<>();
                    for (String line : input.toString().split("\n")) {
                        if (!line.trim().isEmpty()) edited.add(line.trim());
                    }
                    if (info.getTorrent() != null) {
                        info.getTorrent().setUrls(edited.toArray(new String[0]));
                    } else {
                        info.trackers = edited.toArray(new String[0]);
                    }
                    if (onApply != null) onApply.run();
                })
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel);
        if (onDismiss != null) builder.dismissListener(onDismiss);
        builder.show();
    }

    public static void editTrackers(Activity activity, DownloadInfo info, Runnable onApply, DialogInterface.OnDismissListener onDismiss) {
        showEditTrackers(activity, info, onApply, onDismiss);
    }

    /** Asks whether to cancel the download the dialog is adding. */
    public static void cancelDialog(Activity activity, Dialog dialog, DownloadInfo info, View anchor) {
        new MaterialDialog.Builder(activity)
                .content(android.R.string.cancel)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((d, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The torrent's files in the picker (tab_torrent_files): ticks, priorities, a search and a
     * folder view; OK copies them onto the torrent's files (TorrentPriorityTask), and on closing
     * sizeText shows the files and size picked (TorrentInfoDismissListener).
     */
    public static void showTorrentFiles(Activity activity, DialogInterface parent, DownloadInfo info, android.widget.TextView sizeText) {
        com.aspsine.multithreaddownload.Torrent torrent = info.getTorrent();
        if (torrent == null || !torrent.hasFiles()) {
            DbUtils2.showToast(activity.getApplicationContext(), activity.getString(R.string.please_wait));
            return;
        }
        View view = activity.getLayoutInflater().inflate(R.layout.tab_torrent_files, null);
        // The add dialog has its own sequential check box; the details page's Reset and Apply are OK here.
        view.findViewById(R.id.sequential_download).setVisibility(View.GONE);
        ((View) view.findViewById(R.id.apply).getParent()).setVisibility(View.GONE);
        com.rengwuxian.materialedittext.MaterialEditText search = view.findViewById(R.id.search);
        android.widget.TextView selectFiles = view.findViewById(R.id.select_files);
        android.widget.ImageView searchIcon = view.findViewById(R.id.search_icon);
        android.widget.ImageView searchClose = view.findViewById(R.id.search_close);
        carbon.widget.CheckBox folderView = view.findViewById(R.id.folder_view);
        carbon.widget.CheckBox selectAll = view.findViewById(R.id.select_all);
        ExistingLinkSelector adapter = new ExistingLinkSelector(torrent.getSortedFileList(), true, search, view.findViewById(R.id.noRecords), info);
        search.addTextChangedListener(new TrimTextWatcher(search, adapter));
        androidx.recyclerview.widget.RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity));
        list.setAdapter(adapter);
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.select_files)
                .customView(view, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .onPositive((d, which) -> new TorrentPriorityTask(activity, adapter, info, d).execute())
                .onNegative((d, which) -> d.dismiss())
                .dismissListener(new TorrentInfoDismissListener(info, sizeText, activity))
                .build();
        searchIcon.setOnClickListener(v -> {
            searchIcon.setVisibility(View.GONE);
            selectFiles.setVisibility(View.GONE);
            search.setVisibility(View.VISIBLE);
            searchClose.setVisibility(View.VISIBLE);
        });
        searchClose.setOnClickListener(v -> app.download.TorrentFilesFragment.closeSearch(searchIcon, selectFiles, search, searchClose, v));
        selectAll.setOnClickListener(v -> selectAll.setChecked(adapter.applySelectAll(activity, selectAll.isChecked()) ? selectAll.isChecked() : adapter.isSelectAll()));
        folderView.setOnClickListener(v -> adapter.reload(activity, dialog, folderView.isChecked()));
        dialog.show();
    }

    /**
     * The refresh of a download's link: lists the finished downloads whose link the new one
     * (info) may replace, matched by hash when useHash, else by size (LoadMatchingLinksTask).
     */
    public static void refreshSecureLink(Downloader activity, app.download.AppDialog dialog, DownloadInfo info, List threads,
                                         boolean useHash) {
        new LoadMatchingLinksTask(activity, activity, info, useHash, threads, (MaterialDialog) dialog).execute();
    }

    /** Previews a link in the preview sheet: an image, or audio or video in a player page. */
    public static void preview(Activity activity, boolean privateMode, String url, String referer, String cookies,
                               String userAgent, Object extra, Map<String, String> headers, boolean audio, boolean image,
                               Object extra2, boolean secure, boolean useProxy) {
        showPreview(activity, privateMode, url, referer, cookies, userAgent, null, headers,
                image ? app.download.RequestType.image : app.download.RequestType.media, audio, null, secure, useProxy);
    }

    /**
     * The preview sheet for a link with its own request details: its download button starts the
     * download as Start does, its open button opens the link in the browser.
     */
    private static void showPreview(Activity activity, boolean privateMode, String url, String referer, String cookies,
                                    String userAgent, String resolution, Map<String, String> headers,
                                    app.download.RequestType type, boolean audio, String title, boolean secure, boolean useProxy) {
        acr.browser.lightning.bottomsheets.PreviewBottomSheet.newInstance(privateMode, url, referer, cookies, userAgent,
                resolution, headers, type, audio, title, info -> {
                    if (!TextUtils.isEmpty(cookies)) info.setCookies(cookies);
                    startNow(activity, info);
                }, record -> {
                    activity.startActivity(new Intent(activity.getApplicationContext(),
                            DownloadHelper.getMainActivityClass(activity.getApplicationContext(), false))
                            .setData(Uri.parse(record.getSecond())).putExtra("reordered", true)
                            .putExtra("extra_called_from_within_app", true).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    if (record.getFirst() != null) record.getFirst().dismiss();
                }, true, null, acr.browser.lightning.app.BrowserApp.getAppComponent().getAdBlock(), secure, useProxy)
                .show((androidx.fragment.app.FragmentActivity) activity);
    }

    // ------------------------------------------------------------------ media

    /** The browser's download dialog's preview: the link in the preview sheet, an image or audio or video. */
    @SuppressWarnings("unchecked")
    public static void openStream(Activity activity, boolean privateMode, String url, String referer, String cookies,
                                  String userAgent, Object headers, String fileName, boolean audio, boolean image,
                                  Object extra, boolean secure, boolean useProxy) {
        showPreview(activity, privateMode, url, referer, cookies, userAgent, null,
                headers instanceof Map ? (Map<String, String>) headers : null,
                image ? app.download.RequestType.image : app.download.RequestType.media, audio, fileName, secure, useProxy);
    }

    public static void previewMedia(Activity activity, boolean privateMode, String url, String userAgent, String cookies,
                                    String referer, String linkReferer, String linkUserAgent, boolean audio, boolean secure,
                                    String fileName, boolean secureUrl, boolean resumable) {
        showPreview(activity, privateMode, url, TextUtils.isEmpty(linkReferer) ? referer : linkReferer, cookies,
                TextUtils.isEmpty(linkUserAgent) ? userAgent : linkUserAgent, null, null, app.download.RequestType.media,
                audio, fileName, secureUrl, false);
    }

    /** Shows an image link in the preview sheet. */
    public static void showImagePreview(Activity activity, boolean privateMode, String url, String referer, String cookies,
                                        String userAgent, Object resolution, Map<String, String> headers, boolean secure,
                                        boolean showDownload, Object extra, boolean fromGrabber, boolean useProxy) {
        showPreview(activity, privateMode, url, referer, cookies, userAgent, resolution == null ? null : String.valueOf(resolution),
                headers, app.download.RequestType.image, false, null, secure, useProxy);
    }

    // ------------------------------------------------------------------ quick-settings tiles

    /** The name of a tile action; def for an action that has none. */
    public static String getTileSummary(Context context, int action, String def) {
        String[] names = context.getResources().getStringArray(R.array.tile_actions);
        return action >= 0 && action < names.length ? names[action] : def;
    }

    /**
     * Lets the user pick the action, label and icon of tile number tile (2 to 5); OK stores them
     * (TileRemoveTask), the tile changes at once, and onChanged runs. Action 16 disables the tile.
     */
    public static void showTileSelector(Activity activity, int tile, Runnable onChanged) {
        int current = DbUtils2.getInstance(activity).getTileAction(tile);
        String infoKey = "tile" + (tile - 1) + "info";
        Class<?> service = tile == 3 ? IDMTileServiceSecondary.class : tile == 4 ? IDMTileServiceTertiary.class
                : tile == 5 ? IDMTileServiceQuaternary.class : IDMTileServicePrimary.class;
        java.util.concurrent.atomic.AtomicReference<TileInfo> tileInfo = new java.util.concurrent.atomic.AtomicReference<>(
                DownloadHelper.loadTileInfo(activity, infoKey, tile, current, null));
        String[] names = activity.getResources().getStringArray(R.array.tile_actions);
        List<app.download.IndexedText> actions = new ArrayList<>();
        for (int i = 0; i < names.length; i++) actions.add(new app.download.IndexedText(i, names[i]));
        actions.add(new app.download.IndexedText(16, activity.getString(R.string.disable)));

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_tile, null);
        android.widget.EditText label = view.findViewById(R.id.tile_label);
        label.setText(tileInfo.get().getLabel());
        android.widget.ImageView defaultIcon = view.findViewById(R.id.default_icon);
        android.widget.ImageView customIcon = view.findViewById(R.id.custom_icon);
        boolean hasIcon = tileInfo.get().getBitmap() != null;
        java.util.concurrent.atomic.AtomicReference<Integer> iconIndex = new java.util.concurrent.atomic.AtomicReference<>(hasIcon ? 1 : 0);
        defaultIcon.setOnClickListener(new app.download.ThumbnailClickListener(iconIndex, 0, defaultIcon, true, tileInfo.get()));
        customIcon.setOnClickListener(new app.download.ThumbnailClickListener(iconIndex, 1, customIcon, true, tileInfo.get()));
        if (hasIcon) {
            customIcon.setImageBitmap(tileInfo.get().getBitmap());
            customIcon.setVisibility(View.VISIBLE);
        }
        (hasIcon ? customIcon : defaultIcon).setSelected(true);

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.tile_action)
                .items(actions)
                .itemsCallbackSingleChoice(Math.min(current, names.length), (d, v, which, text) -> true)
                .customView(view, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .autoDismiss(false)
                .onNegative((d, which) -> d.dismiss())
                .onPositive((d, which) -> {
                    TileInfo info = tileInfo.get();
                    info.setLabel(TextUtils.isEmpty(label.getText().toString().trim()) ? null : label.getText().toString().trim());
                    if (iconIndex.get() == 0) {
                        info.setCustomIconPath(null);
                    } else if (info.getCustomIconPath() == null) {
                        // The icon stored before stays.
                        info.setCustomIconPath(DownloadHelper.tileIconFile(activity, infoKey, false).getPath());
                    }
                    new TileRemoveTask(d, actions, d, activity, infoKey, tileInfo, service, tile, onChanged).execute();
                })
                .build();
        view.findViewById(R.id.select_image).setOnClickListener(v -> {
            ((app.download.ActivityResultHost) activity).setActivityResultListener((requestCode, resultCode, data) -> {
                if (requestCode != FolderPicker.TYPE_PICK_FILE) return false;
                if (resultCode == Activity.RESULT_OK && data != null && !TextUtils.isEmpty(data.getStringExtra("result"))) {
                    int size = DbUtils2.dipToPixels(48.0F);
                    new IconLoadTask(dialog, activity, infoKey, size, size, data.getStringExtra("result"), tileInfo, dialog).execute();
                }
                return true;
            });
            activity.startActivityForResult(new Intent(activity, FolderPicker.class).putExtra("type", FolderPicker.TYPE_PICK_FILE),
                    FolderPicker.TYPE_PICK_FILE);
        });
        dialog.show();
    }

    /** The picture picked for a tile (IconLoadTask) becomes the chosen icon of its dialog. */
    public static void showTileDialog(Activity activity, MaterialDialog parent, TileInfo tile) {
        android.widget.ImageView icon = parent.findViewById(R.id.custom_icon);
        icon.setImageBitmap(tile.getBitmap());
        icon.setVisibility(View.VISIBLE);
        icon.performClick();
    }

    // ------------------------------------------------------------------ settings

    /** Picks the folder finished files are moved to; the result comes back to the activity. */
    public static void showFolderChooser(Activity activity, Runnable onChosen) {
        activity.startActivityForResult(new Intent(activity, FolderPicker.class).putExtra("type", 140), 140);
        if (onChosen != null) onChosen.run();
    }

    /** Asks to confirm an action and runs it on yes. */
    public static void confirmAction(Activity activity, Runnable action) {
        new MaterialDialog.Builder(activity)
                .content(R.string.are_you_sure)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> action.run())
                .show();
    }

    // ------------------------------------------------------------------ settings search

    /** The settings pages searched: each page's preference XML and the fragment (inner class of activity) that shows it. */
    private static final int[] SEARCH_PAGES = {R.xml.pref_general_n, R.xml.pref_automation, R.xml.pref_notification,
            R.xml.pref_retry, R.xml.pref_proxy, R.xml.pref_torrent, R.xml.pref_advanced, R.xml.pref_overlay};
    private static final String[] SEARCH_FRAGMENTS = {"GeneralPreferenceFragment", "AutomationPreferenceFragment",
            "NotificationPreferenceFragment", "RetryPreferenceFragment", "ProxyPreferenceFragment",
            "TorrentPreferenceFragment", "AdvancePreferenceFragment", "OverlayPreferenceFragment"};

    /**
     * The settings search (the settings screen's search item): asks for a text, lists the
     * preferences whose title (matchTitles) or summary (matchSummaries) holds it, and opens the
     * page of the one picked.
     */
    /**
     * The ad-block filter settings dialog (added by main-screen/main-A; AdblockerSourceManagementActivity
     * shows it on the first visit and from its menu): the stored FilterSettings in six switches and
     * the two size fields; save runs SaveSettingsTask, which sets changed when filtering was
     * switched on or off (the screen then parses its filters again).
     */
    public static void showAutoUpdateSettings(acr.browser.lightning.activity.MyAppCompatActivity activity, java.util.concurrent.atomic.AtomicBoolean changed) {
        app.download.FilterSettings settings = DbUtils2.getFilterSettings(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_filter_settings, null);
        com.rengwuxian.materialedittext.ESwitch enabled = view.findViewById(R.id.fs_enabled);
        com.rengwuxian.materialedittext.ESwitch recursive = view.findViewById(R.id.fs_recursive);
        com.rengwuxian.materialedittext.ESwitch skipDuplicates = view.findViewById(R.id.fs_skip_duplicates);
        com.rengwuxian.materialedittext.ESwitch hideCompleted = view.findViewById(R.id.fs_hide_completed);
        com.rengwuxian.materialedittext.ESwitch showHidden = view.findViewById(R.id.fs_show_hidden);
        com.rengwuxian.materialedittext.ESwitch notify = view.findViewById(R.id.fs_notify);
        android.widget.EditText minSize = view.findViewById(R.id.fs_min_size);
        android.widget.EditText maxSize = view.findViewById(R.id.fs_max_size);
        enabled.setChecked(settings.isEnabled());
        recursive.setChecked(settings.isRecursive());
        skipDuplicates.setChecked(settings.isSkipDuplicates());
        hideCompleted.setChecked(settings.isHideCompleted());
        showHidden.setChecked(settings.isShowHidden());
        notify.setChecked(settings.isNotify());
        minSize.setText(String.valueOf(settings.getMinSize()));
        maxSize.setText(String.valueOf(settings.getMaxSize()));
        new MaterialDialog.Builder(activity).title(R.string.filter_settings).customView(view, true).autoDismiss(false)
                .positiveText(R.string.action_ok).negativeText(R.string.action_cancel)
                .onPositive((dialog, which) -> new SaveSettingsTask(activity, settings, enabled, changed, recursive, skipDuplicates,
                        hideCompleted, showHidden, notify, minSize, maxSize, (MaterialDialog) dialog).execute())
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * The tab chooser of the settings (added by main-screen/main-A): the download list's tabs in a
     * reorderable, selectable list; on save their order and shown state are kept as the settings'
     * tabs JSON, then the callback hears of it.
     */
    public static void showReorder(Activity activity, acr.browser.lightning.dialog.ReorderableSelectableDialog.Callback<app.download.SelectableItem2> callback) {
        new acr.browser.lightning.dialog.ReorderableSelectableDialog<>(activity, DownloadHelper.getTabs(activity), DbUtils2.isDarkTheme(activity),
                true, false, false, activity.getString(R.string.select_tabs_desc),
                new acr.browser.lightning.dialog.ReorderableSelectableDialog.Callback<app.download.SelectableItem2>() {
                    @Override
                    public void onSave(List<app.download.SelectableItem2> items) {
                        for (int i = 0; i < items.size(); i++) items.get(i).setOrderId(i);
                        DbUtils2.getSettings(activity).setTabsJson(new com.google.gson.Gson().toJson(items), true);
                        callback.onSave(items);
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }
                }).show();
    }

    public static void showSearch(Activity activity, boolean matchTitles, boolean matchSummaries) {
        new MaterialDialog.Builder(activity)
                .title(R.string.search_hint)
                .input(null, null, false, (dialog, input) -> {
                    final List<String[]> hits = searchSettings(activity, input.toString(), matchTitles, matchSummaries);
                    if (hits.isEmpty()) {
                        DbUtils2.showMessage(activity.getApplicationContext(), activity.getString(R.string.no_records_found));
                        return;
                    }
                    List<CharSequence> titles = new ArrayList<>();
                    for (String[] hit : hits) titles.add(hit[0]);
                    new MaterialDialog.Builder(activity)
                            .title(input)
                            .items(titles)
                            .itemsCallback((d, view, which, text) -> activity.startActivity(new Intent(activity, activity.getClass())
                                    .putExtra(android.preference.PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                                            activity.getClass().getName() + "$" + hits.get(which)[1])))
                            .show();
                })
                .negativeText(android.R.string.cancel)
                .show();
    }

    /** The preferences of the settings pages matching query: {title, fragment} each, in page order. */
    public static List<String[]> searchSettings(Context context, String query, boolean matchTitles, boolean matchSummaries) {
        List<String[]> hits = new ArrayList<>();
        String needle = query == null ? "" : query.trim().toLowerCase(java.util.Locale.ROOT);
        if (needle.isEmpty()) return hits;
        String ns = "http://schemas.android.com/apk/res/android";
        for (int i = 0; i < SEARCH_PAGES.length; i++) {
            try (android.content.res.XmlResourceParser parser = context.getResources().getXml(SEARCH_PAGES[i])) {
                for (int event = parser.getEventType(); event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != org.xmlpull.v1.XmlPullParser.START_TAG) continue;
                    String title = xmlText(context, parser, ns, "title");
                    String summary = xmlText(context, parser, ns, "summary");
                    if (title == null) continue;
                    if ((matchTitles && title.toLowerCase(java.util.Locale.ROOT).contains(needle))
                            || (matchSummaries && summary != null && summary.toLowerCase(java.util.Locale.ROOT).contains(needle))) {
                        hits.add(new String[]{title, SEARCH_FRAGMENTS[i]});
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return hits;
    }

    private static String xmlText(Context context, android.content.res.XmlResourceParser parser, String ns, String name) {
        int res = parser.getAttributeResourceValue(ns, name, 0);
        if (res != 0) return context.getString(res);
        return parser.getAttributeValue(ns, name);
    }

    // ------------------------------------------------------------------ small prompts

    /** OK of a confirm prompt: closes it and hands it to callback (which reads its check box). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onConfirmDialogClick(Activity activity, String title, boolean showDetails, String message,
                                            String confirmText, boolean showCheckBox, app.download.DialogCallback callback,
                                            app.download.ChoiceDialog dialog, app.download.DialogAction action) {
        dialog.dismiss();
        if (callback != null) callback.onResult(dialog);
    }

    /** A tile icon picked in the tile dialog: remembers its position and marks the picked image. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void onThumbnailClick(java.util.concurrent.atomic.AtomicReference indexRef, Integer position,
                                        android.widget.ImageView image, boolean hasThumbnail, TileInfo info, View view) {
        indexRef.set(position);
        // The clicked icon is marked, the others in its row are not.
        if (hasThumbnail) {
            android.view.ViewGroup row = (android.view.ViewGroup) image.getParent();
            for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setSelected(row.getChildAt(i) == image);
        }
    }
}
