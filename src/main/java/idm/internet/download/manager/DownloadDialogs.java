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
import app.download.DownloadTaskManager;
import app.download.MaterialDialog;
import app.download.TaskHost;
import app.download.TileInfo;

import com.aspsine.multithreaddownload.DownloadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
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
        DownloadInfo info = new DownloadInfo(true).ۦۤۖ(folder);
        info.ۦۧۧ(DbUtils2.getDownloadDefaults(app, false).getDefaultThreads()).ۦۨۗ(url)
                .ۦۧۖ(DbUtils2.getDownloadDefaults(app, false).getDefaultSpeedLimit())
                .ۦۦۜ(DbUtils2.getDownloadDefaults(app, false).getDefaultRetries()).ۦۥۤ(privateMode)
                .ۦۨ۠(DbUtils2.getDownloadDefaults(app, false).getDefaultOptions(), true)
                .ۦۤۘ(app);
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
                                          Object extra, Object extra2, Object callback, boolean showDialog, Object listener,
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
        DbUtils2.showToast(context.getApplicationContext(), context.getString(R.string.downloading_file, info.ۦۘۖ()));
    }

    // ------------------------------------------------------------------ a link or file that exists

    /**
     * The link or file of info is already known: asks whether to download it again, runs after
     * once it is started, and closes the add dialog.
     */
    private static void confirmExisting(MaterialDialog parent, DownloadInfo info, boolean fileExists, Runnable after) {
        Context context = parent.getContext();
        new MaterialDialog.Builder(context)
                .title(R.string.information)
                .content(fileExists ? R.string.file_already_exists : R.string.download_link_exists)
                .positiveText(R.string.start)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    startNow(context, info);
                    parent.dismiss();
                    if (after != null) after.run();
                })
                .show();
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

    public static void showUpdateConfirmation(MaterialDialog parent, DownloadInfo info, List threadInfos, boolean fileExists,
                                              boolean fromEditor, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    public static void showDuplicateDialog(MaterialDialog parent, DownloadInfo info, List threadInfos, boolean fileExists,
                                           boolean fromBrowser, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    public static void showPrompt(MaterialDialog parent, DownloadInfo info, boolean fileExists, boolean fromEditor, Runnable after) {
        confirmExisting(parent, info, fileExists, after);
    }

    public static void showUrlExists(MaterialDialog parent, DownloadInfo info, boolean fileExists, boolean fromBrowser, Runnable after) {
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

    /** Shows a download's link, file and folder. */
    public static void showInfo(Activity activity, DownloadInfo info, Object extra, Object extra2) {
        new MaterialDialog.Builder(activity)
                .title(R.string.properties)
                .content(info.ۦۘۖ() + "\n\n" + info.ۦۛۡ() + "\n\n" + info.ۦۗۦ())
                .positiveText(android.R.string.ok)
                .show();
    }

    /** Saves the changed settings of info and closes the dialog they were made in. */
    public static void applyChanges(Activity activity, DialogInterface dialog, DownloadInfo info, View applyButton) {
        DownloadTaskManager.getInstance().getDatabase().updateDownloads(Collections.singletonList(info));
        dialog.dismiss();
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
        String[] trackers = info.trackers == null ? new String[0] : info.trackers;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.edit_trackers)
                .input("", TextUtils.join("\n", trackers), true, (dialog, input) -> {
                    List<String> edited = new ArrayList<>();
                    for (String line : input.toString().split("\n")) {
                        if (!line.trim().isEmpty()) edited.add(line.trim());
                    }
                    info.trackers = edited.toArray(new String[0]);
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

    // ------------------------------------------------------------------ media

    /** Plays a link in a player app, with its request details. */
    public static void openStream(Activity activity, boolean privateMode, String url, String referer, String cookies,
                                  String userAgent, Object headers, String fileName, boolean audio, boolean video,
                                  Object extra, boolean secure, boolean useProxy) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), audio ? "audio/*" : "video/*");
        Bundle requestHeaders = new Bundle();
        if (!TextUtils.isEmpty(referer)) requestHeaders.putString("Referer", referer);
        if (!TextUtils.isEmpty(cookies)) requestHeaders.putString("Cookie", cookies);
        if (!TextUtils.isEmpty(userAgent)) requestHeaders.putString("User-Agent", userAgent);
        intent.putExtra("android.media.intent.extra.HTTP_HEADERS", requestHeaders);
        if (!TextUtils.isEmpty(fileName)) intent.putExtra("title", fileName);
        try {
            activity.startActivity(intent);
        } catch (Throwable t) {
            DbUtils2.showError(activity.getApplicationContext(), activity.getString(R.string.some_error_occurred));
        }
    }

    public static void previewMedia(Activity activity, boolean privateMode, String url, String userAgent, String cookies,
                                    String referer, String linkReferer, String linkUserAgent, boolean audio, boolean secure,
                                    String fileName, boolean secureUrl, boolean resumable) {
        openStream(activity, privateMode, url, TextUtils.isEmpty(linkReferer) ? referer : linkReferer, cookies,
                TextUtils.isEmpty(linkUserAgent) ? userAgent : linkUserAgent, null, fileName, audio, !audio, null, secureUrl, false);
    }

    /** Shows an image link in a viewer app. */
    public static void showImagePreview(Activity activity, boolean privateMode, String url, String referer, String cookies,
                                        String userAgent, Object resolution, Map<String, String> headers, boolean secure,
                                        boolean showDownload, Object extra, boolean fromGrabber, boolean useProxy) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "image/*"));
        } catch (Throwable t) {
            openDownloader(activity, privateMode, url, referer, userAgent, cookies, null, headers, secure, useProxy);
        }
    }

    // ------------------------------------------------------------------ quick-settings tiles

    /** The name of a tile action; def for an action that has none. */
    public static String getTileSummary(Context context, int action, String def) {
        String[] names = context.getResources().getStringArray(R.array.tile_actions);
        return action >= 0 && action < names.length ? names[action] : def;
    }

    /** Lets the user pick the action of tile number tile, saves it and runs onChanged. */
    public static void showTileSelector(Activity activity, int tile, Runnable onChanged) {
        int current = DbUtils2.getInstance(activity).getTileAction(tile);
        new MaterialDialog.Builder(activity)
                .title(R.string.tile_action)
                .items(activity.getResources().getStringArray(R.array.tile_actions))
                .itemsCallbackSingleChoice(current, (dialog, view, which, text) -> {
                    DbUtils2.getInstance(activity).setTileAction(tile, which);
                    if (onChanged != null) onChanged.run();
                    return true;
                })
                .show();
    }

    /** Shows what a tile does. */
    public static void showTileDialog(Activity activity, MaterialDialog parent, TileInfo tile) {
        new MaterialDialog.Builder(activity)
                .title(tile.getTitle())
                .content(tile.getSubtitle())
                .positiveText(android.R.string.ok)
                .show();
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
        if (hasThumbnail) image.setSelected(true);
    }
}
