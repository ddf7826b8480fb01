/*
 * Turns a tab's WebView download requests into download entries. onDownloadStart cleans up the URL
 * and referer and, unless the tab already has a pending download, asks the ad blocker in the
 * background before it goes on. onDownloadStartInternal then builds a DownloadInfo, treating
 * magnet links and torrent files apart from ordinary files. It may offer to update the tab's
 * pending download, open the add dialog directly, or run a Connect task that probes the link
 * behind a progress dialog. Connect, in turn, either offers the same update choice or calls
 * showAddDialog, which starts the download silently or shows the dialog built by
 * showAddDialogInternal. SaveBlobTask stores blob: content by running script in the page and
 * waiting on the tab's JS interface, while progress and captured links are reported to the
 * WClient.
 */
package acr.browser.lightning.view;

import acr.browser.lightning.utils.UrlUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.obmerix.jlibtorrent.AnnounceEntry;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;
import com.rengwuxian.materialedittext.EImageView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.FetchTask;
import app.download.HiddenCheckListener;
import app.download.DialogAsyncTask;
import app.download.TriState;
import app.download.IconPopupMenu;
import app.download.DialogAction;
import app.download.BackgroundTask;
import app.download.FilterRequest;
import app.download.DownloadTask3;
import app.download.MaterialDialog;
import app.download.DbUtils2;
import app.download.DownloadTaskManager;
import app.download.StorageFile;
import app.download.TagLength;
import app.download.BackgroundTask2;
import app.download.HttpResponse2;
import app.download.ActivityResultHost;
import app.download.AdBlockResponse;
import app.download.BrowserSettings;
import app.download.PreferenceStore2;
import app.download.BackgroundTask3;
import app.download.DialogUtils;
import app.download.TaskExecutor;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.FolderPicker;
import idm.internet.download.manager.MediaScannerService;
import idm.internet.download.manager.DownloadDialogs;
import idm.internet.download.manager.DownloadHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Each instance is tied to one tab through mLightningView, which supplies the activity, the
 * pending DownloadInfo, the WebView, the JS interface and the browser presenter used to close the
 * tab, and to the WClient that is told about started downloads and captured responses.
 */
public class IDMDownloadListener implements DownloadListener {

    /**
     * Handed to DbUtils2.fetchTasks inside Connect.getFileNameOkHttp, so fetched media tasks and
     * unfetched resources found while probing a link are forwarded to the WClient under this tab's
     * id.
     */
    private final FetchTask.FetchListener listener;
    private final WClient mWClient;
    final LightningView mLightningView;

    /**
     * The fields are assigned before the anonymous listener is built; the listener reads mWClient
     * and mLightningView only when a callback fires, so it always reports against the tab this
     * object was constructed for.
     */
    public IDMDownloadListener(WClient wClient, LightningView lightningView){
        this.mWClient = wClient;
        this.mLightningView = lightningView;
        this.listener = new FetchTask.FetchListener() {
            @Override
            public void fetched(String url, String userAgent, String referer, DownloadTask3 task, String contentDisposition, int mediaType, int threadCount, String extension) {
                // A null task is dropped silently; a non-null one is wrapped in a single-element
                // list because onResponse takes a list of tasks.
                if (task != null) {
                    List<DownloadTask3> tasks = new ArrayList<>();
                    tasks.add(task);
                    // Reports the task with status 103 and the text "Connected", taking cookies,
                    // file name, MIME, length and media flag from the task itself and passing the
                    // referer both as request referer and page referer.
                    mWClient.onResponse(mLightningView.getId(), referer, 103, "Connected", url, task.getCookies(false)
                            , userAgent, task.getFileName(), task.getMime(), task.getContentLength(), task.isMedia(), referer,
                            "", tasks, contentDisposition, false, null, -1, mediaType, threadCount, extension,
                            true, null, null);
                }
            }

            @Override
            public void resourcesNotFetched(Set<String> connected, boolean force) {
                // The connected set and the force flag are forwarded unchanged, tagged with the
                // tab id.
                mWClient.onResourcesNotFetched(mLightningView.getId(), connected, force);
            }
        };
    }

    /**
     * Reached only through the runnable built in onDownloadStart, after any ad-block decision.
     * oldDownloadInfo is the tab's pending download and may be null; it supplies the hidden flag
     * for the save folder and is the target of the duplicate check. The method ends in exactly one
     * of three ways: a duplicate-choice dialog, the add dialog opened directly, or a Connect task
     * that probes the link, with isResourceFetched passed on as Connect's cancelOnFailure.
     */
    private void onDownloadStartInternal(String url, String mime, String contentDisposition,
                                 DownloadInfo oldDownloadInfo, String referer,
                                 String userAgent, long contentLength,
                                 Map<String, String> additionalHeaders, boolean isResourceFetched) {
        try {
            // The WClient is told first, and anything it throws is swallowed so a failure there
            // cannot stop the download from being set up.
            mWClient.onDownloadStart(mLightningView.getId(), url);
        } catch (Throwable th) {
            //
        }

        // without a mime type, look for a "mime" parameter in the query of the url
        String rawMime = mime;
        if (TextUtils.isEmpty(mime)) {
            try {
                if (url.contains("?")) {
                    // Only the text after the last '?' is searched, so an earlier '?' inside the
                    // path or an embedded URL does not count as the query start.
                    String query = url.substring(url.lastIndexOf('?') + 1);
                    int qIndex = query.indexOf("&mime=");
                    if (qIndex != -1) {
                        rawMime = query.substring(qIndex + 6);
                        if (rawMime.contains("&")) {
                            rawMime = rawMime.substring(0, rawMime.indexOf('&'));
                        }
                        if (rawMime.contains("#")) {
                            rawMime = rawMime.substring(0, rawMime.indexOf('#'));
                        }
                    } else if (query.startsWith("mime=")) {
                        rawMime = query.substring(5);
                        if (rawMime.contains("&")) {
                            rawMime = rawMime.substring(0, rawMime.indexOf('&'));
                        }
                        if (rawMime.contains("#")) {
                            rawMime = rawMime.substring(0, rawMime.indexOf('#'));
                        }
                    }
                    if (!TextUtils.isEmpty(rawMime)) {
                        try {
                            // If decoding throws, the still-encoded value is kept rather than
                            // discarded.
                            rawMime = URLDecoder.decode(rawMime, "UTF-8");
                        } catch (Exception th) {
                            //
                        }
                    }
                }
            } catch (Exception th) {
                // Any unexpected exception while slicing the URL leaves rawMime empty, so no
                // half-parsed value reaches the checks below.
                rawMime = "";
            }
        }

        // normalizedMime feeds file-name guessing, torrent detection, the stored content type and
        // the duplicate comparison, while rawMime is what the media-type, stream and blocked-MIME
        // checks see.
        String normalizedMime = DbUtils2.normalizeMimeType(rawMime);

        // blob urls may carry the file name in their fragment
        String fileName = "";
        if (url.toLowerCase().startsWith("blob:")) {
            int index = url.indexOf("#");
            if (index != -1) {
                String _url = url.substring(index + 1);
                if (_url.startsWith("filename=")) {
                    fileName = _url.substring(9).trim();
                }
            }
        }

        if (TextUtils.isEmpty(fileName)) {
            // Without a name from a blob fragment, the name is guessed from the URL, the
            // Content-Disposition value and the normalized MIME.
            fileName = DbUtils2.guessFileName(url, contentDisposition, normalizedMime, null);
        }

        // A mutable holder so the torrent branch can replace the detected value with 8 before it
        // is read again for the save folder and the stored type.
        AtomicInteger mediaType = new AtomicInteger(DbUtils2.getMediaType(fileName, rawMime));

        BackgroundTask task;

        // Taken only when torrent support is on and at least one test holds: the URL starts with
        // "magnet:?", the name ends in ".torrent", or the MIME is application/x-bittorrent. Case
        // is ignored in all three, so "MOVIE.TORRENT" also qualifies.
        if (DbUtils2.isTorrentEnabled() && (url.toLowerCase().startsWith("magnet:?")
                || !TextUtils.isEmpty(fileName) && fileName.toLowerCase().endsWith(".torrent")
                || !TextUtils.isEmpty(normalizedMime) && normalizedMime.equalsIgnoreCase("application/x-bittorrent"))) {
            mediaType.set(8);
            // The save folder comes from the browser's download directory and media type 8, and is
            // hidden only if the tab's pending download is hidden; for magnet links the referer is
            // cleared. Settings defaults are applied before the content length and extra headers
            // are set.
            DownloadInfo downloadInfo = new DownloadInfo(true)
                    .setFolder(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDownloadDirectory(), mediaType.get(), oldDownloadInfo != null && oldDownloadInfo.isHidden()))
                    .setFileName(fileName)
                    .setUrl(url)
                    .setReferer(url.toLowerCase().startsWith("magnet:?") ? "" : referer)
                    .setContentType(normalizedMime)
                    .setType(mediaType.get())
                    .setUserAgent(userAgent)
                    .setDefaultUserAgent(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getUserAgent())
                    .setUserAgent(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getProxyHost())
                    .setRetry(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getProxyPort())
                    .setThreadNum(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getProxyType())
                    .setThreadNum(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getThreadCount(), true)
                    .applyDefaults(mLightningView.getAppActivity())
                    .setLength(contentLength)
                    .setAdditionalHeaders(DbUtils2.toHeaders(additionalHeaders));

            // The referer is copied into refererOrig once all fields are set, so duplicate checks
            // can match against either getReferer or getRefererOrig even if the referer is changed
            // later.
            downloadInfo.setRefererOrig(downloadInfo.getReferer());
            DbUtils2.checkInfo(downloadInfo);

            // Magnet URIs are parsed with jlibtorrent; when the error code is non-zero nothing
            // below runs and the info keeps the guessed file name and has no Torrent attached.
            if (url.toLowerCase().startsWith("magnet:?")) {
                error_code ec = new error_code();
                add_torrent_params p = add_torrent_params.parse_magnet_uri(url, ec);
                if (ec.value() == 0) {
                    // The display name carried by the magnet link replaces the guessed file name.
                    downloadInfo.setFileName(p.getName());

                    Torrent torrent = new Torrent();
                    // The Torrent is identified by the hex form of the info hash and saved under
                    // the browser's torrent directory.
                    torrent.setHash(p.getInfo_hash().to_hex());
                    torrent.setSavePath(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getTorrentDir());

                    // The folder is recomputed for type 8 with the hidden flag forced to false,
                    // overriding the pending download's hidden state chosen above.
                    downloadInfo.setFolder(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDownloadDirectory(), 8, false));
                    downloadInfo.setTorrent(torrent);
                    List<String> trackers = new ArrayList<>();
                    // Empty tracker entries are skipped, and an empty result is stored as null
                    // rather than as an empty array.
                    if (p.get_trackers() != null) {
                        for (int i = 0; i < p.get_trackers().size(); i++) {
                            if (!TextUtils.isEmpty(p.get_trackers().get(i))) {
                                trackers.add(p.get_trackers().get(i));
                            }
                        }
                    }
                    downloadInfo.setTrackers(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                }
            }
            // Torrent requests always go through Connect, which reads metadata or probes the link
            // before the add dialog opens.
            task = new Connect(downloadInfo, isResourceFetched);
        } else {
            // The non-torrent branch builds the same settings chain but keeps the referer for
            // every scheme.
            final DownloadInfo downloadInfo = new DownloadInfo(true)
                    .setFolder(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDownloadDirectory(), mediaType.get(), oldDownloadInfo != null && oldDownloadInfo.isHidden()))
                    .setFileName(fileName)
                    .setUrl(url)
                    .setReferer(referer)
                    .setContentType(normalizedMime)
                    .setType(mediaType.get())
                    .setUserAgent(userAgent)
                    .setDefaultUserAgent(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getUserAgent())
                    .setUserAgent(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getProxyHost())
                    .setRetry(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getProxyPort())
                    .setThreadNum(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getProxyType())
                    .setThreadNum(DbUtils2.getAdvancedSettings(mLightningView.getAppActivity(), false).getThreadCount(), true)
                    .applyDefaults(mLightningView.getAppActivity())
                    .setLength(contentLength)
                    .setAdditionalHeaders(DbUtils2.toHeaders(additionalHeaders));

            downloadInfo.setRefererOrig(downloadInfo.getReferer());
            DbUtils2.checkInfo(downloadInfo);

            // The duplicate check needs a pending download on the tab and a known positive length,
            // because equal lengths are part of the match.
            if (oldDownloadInfo != null && contentLength > 0) {
                CharSequence msg;

                // the page's pending download may be the same file as this one
                boolean showShowDuplicate = false;
                // First test: URL, referer and MIME present, the new referer equal to either
                // referer of the pending download, equal lengths and the same MIME. For example
                // two responses of 1048576 bytes with video/mp4 from the same page count as one
                // file and get the short message.
                if (!TextUtils.isEmpty(url)
                        && !TextUtils.isEmpty(referer)
                        && !TextUtils.isEmpty(normalizedMime)
                        && (DbUtils2.isSameUrl(referer, oldDownloadInfo.getReferer())
                        || DbUtils2.isSameUrl(referer, oldDownloadInfo.getRefererOrig())
                )
                        && contentLength == oldDownloadInfo.getLength()
                        && DbUtils2.isSameMime(normalizedMime, oldDownloadInfo.getContentType())
                ) {

                    showShowDuplicate = true;

                    msg = TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link_short), ". "
                            , mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.getShortName(oldDownloadInfo.getFileName()));
                } else {
                    // Otherwise a file already on disk is looked up through TagLength, and it
                    // counts only when that record matches the pending download at this length;
                    // the longer message names the file found on disk.
                    TagLength info = new TagLength();
                    if (downloadInfo.checkFileExists(info, downloadInfo.getLength())) {
                        if (info.matches(oldDownloadInfo, downloadInfo.getLength())) {
                            showShowDuplicate = true;
                            msg = TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link), ". ", mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.getShortName(info.getName()));
                        } else {
                            msg = null;
                        }
                    } else {
                        msg = null;
                    }
                }

                if (showShowDuplicate) {
                    // Not cancelable, so the user must pick OK or Close; Close does nothing
                    // further, and OK acts on the selected list item.
                    new MaterialDialog.MaterialDialogBuilder(mLightningView.getAppActivity())
                            .setCancelable(false)
                            .setTitle(mLightningView.getAppActivity().getString(R.string.files_detected))
                            .setMessage(msg)
                            .setItems(new String[]{mLightningView.getAppActivity().getString(R.string.update_existing_link),
                                    mLightningView.getAppActivity().getString(R.string.add_new_download)})
                            .setItemsCallback(0, (materialDialog, view, i, text) -> false)
                            .setPositiveText(mLightningView.getAppActivity().getString(R.string.action_ok))
                            .setNegativeText(mLightningView.getAppActivity().getString(R.string.close))
                            .setOnPositiveListener(new MaterialDialog.ButtonClickListener() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Item 0 updates the pending download: its URL, audio URI,
                                    // cookies, headers and initial URL are copied from the new
                                    // request on a DialogAsyncTask thread, the record is saved
                                    // under the pending download's tag and the download service is
                                    // started for that tag.
                                    if (dialog.getSelectedIndex() == 0) {
                                        DialogAsyncTask task = new DialogAsyncTask(mLightningView.getAppActivity()) {
                                            @Override
                                            public Void doInBackground() {
                                                oldDownloadInfo.setUrl(downloadInfo.getUrl())
                                                        .setAudioUri(downloadInfo.getAudioUri());
                                                oldDownloadInfo.setCookies(downloadInfo.getCookies());
                                                oldDownloadInfo.setAdditionalHeaders(downloadInfo.getAdditionalHeaders());
                                                oldDownloadInfo.setInitialUrl(downloadInfo.getInitialUrl());
                                                // The pending download's tag is the key, while the
                                                // freshly built info object is what is passed to
                                                // saveOrUpdate.
                                                DownloadTaskManager.getInstance().getDatabase().saveOrUpdate(oldDownloadInfo.getTag(), downloadInfo, null);
                                                DownloadService.start(mLightningView.getAppActivity(), oldDownloadInfo.getTag());
                                                return null;
                                            }

                                            @Override
                                            public void onPostExecute(Void aVoid) {
                                                super.onPostExecute(aVoid);
                                                // Back on the UI thread a toast is shown unless
                                                // stream mode is on, and the tab is closed when the
                                                // close-tab-on-download setting is enabled.
                                                if (!DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isStreamMode()) {
                                                    DbUtils2.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.downloading_file, oldDownloadInfo.getFileName()));
                                                }
                                                if (DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                                                    mLightningView.getBrowserPresenter().deleteTab(mLightningView);
                                                }
                                            }
                                        };
                                        task.execute();
                                    } else if (dialog.getSelectedIndex() == 1) {
                                        // Item 1 adds the file as a separate download; isDuplicate
                                        // true tells showAddDialog to skip its URL duplicate
                                        // lookup.
                                        showAddDialog(downloadInfo, true, null);
                                    }
                                }
                            })
                            .show();
                    // Returning here means no Connect task runs; everything that follows depends
                    // on the user's choice in this dialog.
                    return;
                }
            }

            // For a known name and positive length whose MIME is neither a stream nor blocked and
            // whose name is not an .m3u8 or .mpd playlist, the extension is checked before
            // connecting.
            if (!TextUtils.isEmpty(downloadInfo.getFileName()) && downloadInfo.getLength() > 0 && !DbUtils2.isStreamUrl(rawMime) && !DbUtils2.isBlockedMime(rawMime)
                    && !downloadInfo.getFileName().toLowerCase().endsWith(".m3u8")
                    && !downloadInfo.getFileName().toLowerCase().endsWith(".mpd")) {
                if (downloadInfo.getFileName().contains(".")) {
                    // The extension includes its dot and is taken from the last dot, so "app.apk"
                    // gives ".apk" and "a.tar.gz" gives ".gz".
                    String ext = downloadInfo.getFileName().substring(downloadInfo.getFileName().lastIndexOf('.'));
                    if (!DbUtils2.ALLOWED_EXTENSIONS.contains(ext)) {
                        // An extension outside ALLOWED_EXTENSIONS opens the add dialog right away,
                        // with no connection made first.
                        showAddDialog(downloadInfo, false, null);
                        return;
                    }
                }
                // Every other case creates the same Connect task with the same arguments.
                task = new Connect(downloadInfo, isResourceFetched);
            } else {
                task = new Connect(downloadInfo, isResourceFetched);
            }
        }

        // The single place where a Connect task is started for either branch.
        task.execute();
    }

    /**
     * Builds, fills and shows the add-download dialog for one DownloadInfo; called only from
     * showAddDialog. The controls are loaded from the info, listeners are attached so that the
     * location, thread, speed and hidden choices stay in step, and the Start and Add button
     * listeners are set on the builder after the dialog has been built and shown. blobDownload
     * hides link editing, and torrentInfo, when valid, enables file selection and tracker editing.
     */
    private void showAddDialogInternal(final DownloadInfo downloadInfo,
                                      final boolean blobDownload,
                                      final TorrentInfo torrentInfo,
                                      final boolean isDuplicate) {

        // The fetched flag is cleared whenever the dialog opens.
        downloadInfo.setFetched(false);

        final int primaryColor = DbUtils2.getAccentColor(mLightningView.getAppActivity());

        // Inflated without a parent and handed to the dialog later through setView.
        final View v = mLightningView.getAppActivity().getLayoutInflater().inflate(R.layout.new_download, null, false);
        final TextView location = v.findViewById(R.id.download_location);
        final MaterialEditText linkEditText = v.findViewById(R.id.link);


        final FileNameView fileNameView = v.findViewById(R.id.file_name_layout);

        final MaterialEditText mMessage = v.findViewById(R.id.location);
        final SeekBar threadNumSeekBar = v.findViewById(R.id.sliderThreadNum);
        final SeekBar speedLimitSeekBar = v.findViewById(R.id.sliderSpeed);
        final TextView speedTxtView = v.findViewById(R.id.speedText);
        final SeekBar upSpeedLimitSeekBar = v.findViewById(R.id.sliderUpSpeed);
        final TextView upSpeedTxtView = v.findViewById(R.id.upSpeedText);
        final LinearLayout upLimitLL = v.findViewById(R.id.upLimitLL);

        final LinearLayout threadLL = v.findViewById(R.id.threadLL);
        final CheckBox sequentialCheckbox = v.findViewById(R.id.cbSequential);

        final TextView linkTxt = v.findViewById(R.id.linkText);
        final ImageView fmDestBrowse = v.findViewById(R.id.fmDestBrowse);
        final ImageView fmDestRecent = v.findViewById(R.id.fmDestRecent);
        MaterialBetterSpinner categorySpinner = v.findViewById(R.id.category);
        final TextView threadTxtView = v.findViewById(R.id.threadText);
        final TextView txtContentLength = v.findViewById(R.id.size);
        final AppCompatButton copy2clp = v.findViewById(R.id.select_torrent_files);
        final AppCompatButton addTrackers = v.findViewById(R.id.edit_trackers);
        TextView txtUserName = v.findViewById(R.id.user);
        TextView txtPassword = v.findViewById(R.id.pass);


        final LinearLayout advanceSectionLL = v.findViewById(R.id.advanceSection);
        final LinearLayout metaSectionLL = v.findViewById(com.google.android.material.R.id.content);

        final MaterialProgressBar progressBar = v.findViewById(R.id.progressWheel);

        final EImageView editLinkImg = v.findViewById(R.id.edit_link);
        CheckBox overrideAdvance = v.findViewById(R.id.cbAdvanceOption);
        final CheckBox cbWifi = v.findViewById(R.id.cbWifi);

        final CheckBox cbRetry = v.findViewById(R.id.cbRetry);

        final CheckBox cbAdvanceDownload = v.findViewById(R.id.cbAdvanceDownload);

        final CheckBox cbProxy = v.findViewById(R.id.cbProxy);

        final CheckBox cbHidden = v.findViewById(R.id.cbHidden);
        final View previewBtn = v.findViewById(R.id.preview_audio_video);
        final CheckBox disableFileMoved = v.findViewById(R.id.cbDisableFileMove);

        // The disable-file-move box appears only when a default location is configured, and starts
        // checked when moving files is turned off for this kind of download, torrent or not.
        boolean isDefaultPathVisible = !TextUtils.isEmpty(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDefaultLocation());

        if (isDefaultPathVisible) {
            disableFileMoved.setVisibility(View.VISIBLE);
            disableFileMoved.setChecked(!DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isFileMoveEnabled(downloadInfo.isTorrent()));
        }

        // Preview needs a URL, a non-torrent download and DbUtils2.canPreview's approval for this
        // name, content type and length.
        if (!TextUtils.isEmpty(downloadInfo.getUrl()) && !downloadInfo.isTorrent() && DbUtils2.canPreview(downloadInfo.getFileName(), downloadInfo.getContentType(), downloadInfo.getLength())) {
            previewBtn.setVisibility(View.VISIBLE);
            previewBtn.setOnClickListener(v1 -> previewStream(downloadInfo, cbProxy, v1));
        }

        // For a video with no audio, the Save As label gets an extra note drawn in the no-resume
        // colour.
        if (downloadInfo.hasNoAudio()) {
            ((TextView) v.findViewById(R.id.save_as_label)).setText(DbUtils2.formatText(mLightningView.getAppActivity().getString(R.string.save_as), " " + mLightningView.getAppActivity().getString(R.string.video_with_no_audio), DbUtils2.getNoResumeColor(mLightningView.getAppActivity())));
        }

        v.findViewById(R.id.categoryHead).setVisibility(View.GONE);

        cbWifi.ۦۖ۠(primaryColor).setTextColor(primaryColor);

        // The link field starts disabled; for non-blob links the edit icon enables it and a long
        // press copies the link with its referer, user agent and proxy setting, while blob links
        // never show the icon.
        linkEditText.setEnabled(false);

        if (!blobDownload) {
            editLinkImg.setVisibility(View.VISIBLE);
            editLinkImg.setOnClickListener(view -> linkEditText.setEnabled(true));
            editLinkImg.setOnLongClickListener(view -> {
                DownloadHelper.copyLink(mLightningView.getAppActivity(), DbUtils2.getText(linkEditText), downloadInfo.getReferer(), downloadInfo.getUserAgent(), downloadInfo.isProxy(), downloadInfo.getReferer(), downloadInfo.isSecureUri());
                return true;
            });
        }


        // Category, authentication and user-agent sections of the shared layout are hidden in this
        // dialog.
        categorySpinner.setVisibility(View.GONE);
        v.findViewById(R.id.auth_head).setVisibility(View.GONE);
        v.findViewById(R.id.auth_body_user).setVisibility(View.GONE);
        v.findViewById(R.id.auth_body_pass).setVisibility(View.GONE);
        v.findViewById(R.id.savepassword).setVisibility(View.GONE);
        v.findViewById(R.id.use4Subdomain).setVisibility(View.GONE);
        v.findViewById(R.id.auth_body_user_agent).setVisibility(View.GONE);

        // An empty folder is replaced by the default location, and the location field is editable
        // only if a folder is set afterwards.
        if (TextUtils.isEmpty(downloadInfo.getFolder())) {
            downloadInfo.setFolder(DbUtils2.getDefaultLocation());
        }

        mMessage.setEnabled(!TextUtils.isEmpty(downloadInfo.getFolder()));

        // A shared, mutable base directory: sdCardChecked replaces its contents, while
        // browseFolder and hiddenChecked read it, so all of them use the base currently chosen.
        final StringBuilder path = new StringBuilder(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDownloadDirectory());


        fmDestRecent.setOnClickListener(v1 -> showRecentFolders(mMessage, v1));
        fmDestBrowse.setOnClickListener(v12 -> browseFolder(mMessage, path, v12));

        // Every edit of the location field, typed or set by code, refreshes the location label
        // through DownloadHelper.updateLocation.
        mMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                DownloadHelper.updateLocation(mLightningView.getAppActivity(), location, s);
            }
        });

        fileNameView.setFileName(downloadInfo.getFileName());

        CheckBox cbSdcard = v.findViewById(R.id.cbSdcard);

        // The SD card box appears when a card is available and either the card is the default or
        // the current folder is already on it; it starts checked only in the second case.
        if (DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isSdCardAvailable() && (DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isSdCardDefault() || DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isSdCardPath(downloadInfo.getFolder()))) {
            cbSdcard.setVisibility(View.VISIBLE);
            cbSdcard.setChecked(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isSdCardPath(downloadInfo.getFolder()));
            cbSdcard.setOnCheckedChangeListener((buttonView, isChecked) -> sdCardChecked(path, downloadInfo, mMessage, buttonView, isChecked));
        }


        // In hidden mode the download is forced visible and the box is hidden; otherwise the box
        // reflects the info's hidden flag and its HiddenCheckListener gets the same path builder
        // and location controls that hiddenChecked uses.
        if (DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isHiddenMode()) {
            downloadInfo.setHidden(false);
            cbHidden.setChecked(false);
            cbHidden.setVisibility(View.GONE);
        } else {
            cbHidden.setChecked(downloadInfo.isHidden());
            cbHidden.setOnCheckedChangeListener(new HiddenCheckListener(this, downloadInfo, path, mMessage, fmDestBrowse, fmDestRecent));
        }

        // A valid torrent shows the file-selection and tracker buttons and a summary in x/y form,
        // e.g. a three-file torrent shows 3/3 files and its total size twice; the parsed info and
        // its trackers are then passed to the download's Torrent.
        if (torrentInfo != null && torrentInfo.isValid()) {
            copy2clp.setVisibility(View.VISIBLE);
            addTrackers.setVisibility(View.VISIBLE);
            txtContentLength.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.files) + ": " + "<b>" + torrentInfo.numFiles() + "/" + torrentInfo.numFiles() + "</b>" + "<br />" + mLightningView.getAppActivity().getString(R.string.size_1) + ": " + "<b>" + DbUtils2.formatSize(false, torrentInfo.totalSize(), 1) + "/" + DbUtils2.formatSize(false, torrentInfo.totalSize(), 1) + "</b>"));
            downloadInfo.getTorrent().ۦۙۢ(torrentInfo);
            downloadInfo.getTorrent().ۦۚۜ(torrentInfo.trackers());
        } else {
            // Otherwise the size line shows the formatted length followed by the exact byte count,
            // e.g. 2048 bytes, or the unknown text when the length is zero or negative.
            txtContentLength.setText(downloadInfo.getLength() > 0 ? (DbUtils2.formatFileSize(false, downloadInfo.getLength()) + " (" + mLightningView.getAppActivity().getString(R.string.n_bytes, String.valueOf(downloadInfo.getLength())) + ")") : mLightningView.getAppActivity().getString(R.string.unknown));
        }
        // The resume line is filled only for downloads not handled as torrents: YES in the resume
        // colour, NO in the no-resume colour, N/A for any other state.
        if (!downloadInfo.isTorrent() || !DbUtils2.isTorrentEnabled()) {
            if (downloadInfo.resumeState() == TriState.YES) {

                String link_resume = mLightningView.getAppActivity().getString(R.string.link_resume, "<font color='" + DbUtils2.getResumeColor(mLightningView.getAppActivity()) + "'>" + mLightningView.getAppActivity().getString(R.string.action_yes) + "</font>");
                linkTxt.setText(Html.fromHtml(link_resume));
            } else if (downloadInfo.resumeState() == TriState.NO) {

                String link_resume = mLightningView.getAppActivity().getString(R.string.link_resume, "<font color='" + DbUtils2.getNoResumeColor(mLightningView.getAppActivity()) + "'>" + mLightningView.getAppActivity().getString(R.string.action_no) + "</font>");
                linkTxt.setText(Html.fromHtml(link_resume));
            } else {
                linkTxt.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.link_resume, "N/A")));
            }
        }

        progressBar.setVisibility(View.GONE);

        metaSectionLL.setVisibility(View.VISIBLE);
        // The advanced section follows its checkbox, visible only while checked.
        overrideAdvance.setOnCheckedChangeListener((buttonView, isChecked) -> advanceSectionLL.setVisibility(isChecked ? View.VISIBLE : View.GONE));

        final TextView threadText = threadTxtView;

        // Seek bar progress p means p + 1 parts, so progress 7 shows 8; the label starts from the
        // info's current thread count.
        threadText.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.no_of_parts, "<b>" + downloadInfo.getThreadNum() + "</b>")));
        try {
            threadNumSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                    threadText.setText(Html.fromHtml(mLightningView.getAppActivity().getString(R.string.no_of_parts, "<b>" + (p + 1) + "</b>")));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Throwable th) {
            //
        }

        final TextView speedText = speedTxtView;
        try {
            speedLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                    // The top position of the bar is labelled with the max text instead of a
                    // formatted speed; every lower position is formatted as a download speed.
                    if (p == seekBar.getMax()) {

                        String speedLimit = mLightningView.getAppActivity().getString(R.string.download_speed_limit, "<b>" + mLightningView.getAppActivity().getString(R.string.max) + "</b>");
                        speedText.setText(Html.fromHtml(speedLimit));
                    } else {

                        String speedLimit = mLightningView.getAppActivity().getString(R.string.download_speed_limit, "<b>" + DbUtils2.formatSpeed(mLightningView.getAppActivity(), p, false) + "</b>");
                        speedText.setText(Html.fromHtml(speedLimit));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Throwable th) {
            //
        }

        final TextView upSpeedText = upSpeedTxtView;
        try {
            upSpeedLimitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                    // Same labelling as the download bar, but with formatSpeed's upload flag set.
                    if (p == seekBar.getMax()) {

                        String speedLimit = mLightningView.getAppActivity().getString(R.string.upload_speed_limit, "<b>" + mLightningView.getAppActivity().getString(R.string.max) + "</b>");
                        upSpeedText.setText(Html.fromHtml(speedLimit));
                    } else {

                        String speedLimit = mLightningView.getAppActivity().getString(R.string.upload_speed_limit, "<b>" + DbUtils2.formatSpeed(mLightningView.getAppActivity(), p, true) + "</b>");
                        upSpeedText.setText(Html.fromHtml(speedLimit));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Throwable th) {
            //
        }

        cbWifi.setChecked(downloadInfo.isWifiOnly());
        cbRetry.setChecked(downloadInfo.isRetry());
        cbAdvanceDownload.setChecked(downloadInfo.isAdvanceDownloadMethod());
        cbProxy.setChecked(downloadInfo.isProxy());
        cbProxy.ۦۖۡ(mLightningView.getAppActivity(), false);

        // A thread count outside 1 to max + 1 is replaced by the bar's current progress + 1 before
        // the bar is moved; with a maximum of 31, for example, 1 to 32 are kept.
        if (downloadInfo.getThreadNum() > threadNumSeekBar.getMax() + 1 || downloadInfo.getThreadNum() < 1) {
            downloadInfo.setThreadNum(threadNumSeekBar.getProgress() + 1, true);
        }
        // The seek bar listeners are already attached, so these setProgress calls also refresh the
        // speed and part labels whenever the value changes.
        speedLimitSeekBar.setProgress(DbUtils2.speedToProgress(downloadInfo.getSpeedLimit(), false));
        threadNumSeekBar.setProgress(downloadInfo.getThreadNum() - 1);

        mMessage.setText(downloadInfo.getFolder());

        // The current URL is recorded as the initial URL before the user can edit the link field.
        downloadInfo.setInitialUrl(downloadInfo.getUrl());
        downloadInfo.setLength(downloadInfo.getLength());

        linkEditText.setText(downloadInfo.getUrl());
        // Copy and Share both read the link field at click time, so an edited link is what gets
        // copied or shared; an empty field does nothing.
        v.findViewById(R.id.linkCopy).setOnClickListener(view -> {
            String link = DbUtils2.getText(linkEditText);
            if (!TextUtils.isEmpty(link)) {
                if (DbUtils2.copyText(mLightningView.getAppActivity(), link)) {
                    DbUtils2.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.download_link_copied));
                } else {
                    DbUtils2.showToastError(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.download_link_not_copied));
                }
            }
        });
        v.findViewById(R.id.linkShare).setOnClickListener(view -> {
            String link = DbUtils2.getText(linkEditText);
            if (!TextUtils.isEmpty(link)) {
                DbUtils2.shareText(mLightningView.getAppActivity(), link, null);
            }
        });

        // The stream option appears for stored types 3 and 4 or any audio/ or video/ content type.
        if (downloadInfo.getType() == 3
                || downloadInfo.getType() == 4
                || (downloadInfo.getContentType() != null && (downloadInfo.getContentType().startsWith("audio/") || downloadInfo.getContentType().startsWith("video/")))) {
            View stream = v.findViewById(R.id.linkStream);
            stream.setVisibility(View.VISIBLE);
            stream.setOnClickListener(v1 -> previewStreamMenu(downloadInfo, v1));
        }

        // Torrent downloads get the upload limit and sequential option, a locked file name and no
        // retry, advanced-method or thread controls; every other download gets the reverse.
        if (downloadInfo.isTorrent() && DbUtils2.isTorrentEnabled()) {
            upSpeedLimitSeekBar.setProgress(DbUtils2.speedToProgress(downloadInfo.getTorrentUpLimit(), true));
            upLimitLL.setVisibility(View.VISIBLE);
            sequentialCheckbox.setVisibility(View.VISIBLE);
            Torrent torrent = downloadInfo.getTorrent();
            sequentialCheckbox.setChecked(torrent.isSequential());

            fileNameView.setEnabled(false);

            cbRetry.setVisibility(View.GONE);
            cbAdvanceDownload.setVisibility(View.GONE);
            threadLL.setVisibility(View.GONE);
        } else {
            upLimitLL.setVisibility(View.GONE);
            sequentialCheckbox.setVisibility(View.GONE);
            fileNameView.setEnabled(true);

            cbRetry.setVisibility(View.VISIBLE);
            cbAdvanceDownload.setVisibility(View.VISIBLE);
            threadLL.setVisibility(View.VISIBLE);
        }


        // Auto-dismiss is off, so each button listener decides whether the dialog closes; the
        // Cancel listener dismisses it itself.
        MaterialDialog.MaterialDialogBuilder builder = new MaterialDialog.MaterialDialogBuilder(mLightningView.getAppActivity())
                .setCancelable(false)
                .setPositiveText(mLightningView.getAppActivity().getString(R.string.start))
                .setNegativeText(mLightningView.getAppActivity().getString(R.string.action_cancel))
                .setNeutralText(mLightningView.getAppActivity().getString(R.string.add), blobDownload)
                .setAutoDismiss(false)

                .setOnNegativeListener(new MaterialDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // drop a fetched torrent file that no stored download uses
                        try {
                            // Errors are ignored so that Cancel always dismisses the dialog; the
                            // torrent file is kept while the database still holds this hash and
                            // tag.
                            if (downloadInfo.isTorrent() && DbUtils2.isTorrentEnabled() && !TextUtils.isEmpty(downloadInfo.getTorrent().ۦۗۘ())
                                    && !DownloadTaskManager.getInstance().getDatabase().isTorrentStored(downloadInfo.getHash(), downloadInfo.getTag())) {
                                new StorageFile(downloadInfo.getTorrent().ۦۗۘ()).delete();
                            }
                        } catch (Exception ignored) {
                        }
                        dialog.dismiss();
                    }
                })
                .setView(v, false)
                .setDismissListener(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // Dismissal unregisters the activity-result listener, so folder-picker
                        // results stop reaching this dialog's location field.
                        if (mLightningView.getAppActivity() instanceof ActivityResultHost) {
                            ((ActivityResultHost) mLightningView.getAppActivity()).setActivityResultListener(null);
                        }
                    }
                });

        final MaterialDialog downloadDialog = builder.build();

        // Runs once the dialog is shown, because the file-selection button needs the live dialog
        // instance.
        DialogInterface.OnShowListener onShowListener = dialog -> {

            copy2clp.setOnClickListener(view -> showCopyCancel(dialog, downloadInfo, txtContentLength, view));

            addTrackers.setOnClickListener(v1 -> showEditTrackers(downloadInfo, v1));

            if (mLightningView.getAppActivity() instanceof ActivityResultHost) {
                ((ActivityResultHost) mLightningView.getAppActivity()).setActivityResultListener((requestCode, resultCode, payload) -> {
                    // Request code 123 is the one browseFolder uses; a returned "result" path
                    // fills and enables the location field, moves the cursor to the end and is
                    // saved as a recent location. Other request codes return false and are left to
                    // other handlers.
                    if (requestCode == 123) {
                        if (resultCode == Activity.RESULT_OK) {
                            String result = payload.getStringExtra("result");
                            if (!TextUtils.isEmpty(result)) {
                                mMessage.setEnabled(true);
                                mMessage.setText(result);
                                mMessage.setSelection(mMessage.length());

                                DownloadTaskManager.getInstance().getDatabase().saveLocation(result);
                            }
                        }
                        return true;
                    }
                    return false;
                });
            }

            try {
                // As in Downloader's add dialog: once laid out, the dialog is refitted to its content.
                v.postDelayed(() -> DialogUtils.adjustDialog(downloadDialog), 10);
            } catch (Throwable th) {
                //
            }
        };
        // The show listener must be set before show() so that it fires for this showing.
        downloadDialog.setOnShowListener(onShowListener);
        downloadDialog.show();

        // Start is handled by IDMDownloadListener$11 and Add by ConfirmClickListener; both receive
        // the controls they read the user's choices from, the dialog and isDuplicate.
        builder.setOnPositiveListener(new IDMDownloadListener$11(this, linkEditText, mMessage, blobDownload, downloadInfo, fileNameView, disableFileMoved, downloadDialog, cbWifi, cbRetry, cbAdvanceDownload, cbProxy, threadNumSeekBar, speedLimitSeekBar, upSpeedLimitSeekBar, sequentialCheckbox, isDuplicate))
                .setOnNeutralListener(new ConfirmClickListener(this, linkEditText, mMessage, downloadInfo, fileNameView, cbWifi, cbRetry, cbAdvanceDownload, disableFileMoved, cbProxy, threadNumSeekBar, speedLimitSeekBar, upSpeedLimitSeekBar, sequentialCheckbox, isDuplicate, downloadDialog));
    }

    /**
     * Opens the link in the stream player with the download's referer, cookies, user agent and
     * headers, using the proxy box's current state rather than the stored flag; stored types 3 and
     * 5 set the two player flags.
     */
    private void previewStream(DownloadInfo downloadInfo, CheckBox cbProxy, View view) {
        try {
            DownloadDialogs.openStream(mLightningView.getAppActivity(), mLightningView.isIncognito(),
                    downloadInfo.getUrl(), downloadInfo.getReferer(), downloadInfo.getCookies(),
                    downloadInfo.getUserAgent(), null, downloadInfo.getAdditionalHeaders(),
                    downloadInfo.getType() == 3, downloadInfo.getType() == 5, null, downloadInfo.isSecureUri(),
                    cbProxy.isChecked());
        } catch (Throwable th) {
            // Any failure, including an unchecked one, is shown as an error dialog with the
            // exception's message.
            new MaterialDialog.MaterialDialogBuilder(mLightningView.getAppActivity())
                    .setTitle(mLightningView.getAppActivity().getString(R.string.title_error) + "!")
                    .setMessage(th.getMessage())
                    .setPositiveText(mLightningView.getAppActivity().getString(R.string.action_ok))
                    .show();
        }
    }

    private void previewStreamMenu(DownloadInfo downloadInfo, View view) {
        // Offers external apps to stream the link, with the chooser title and the not-found
        // message taken from string resources; type 3 sets the final flag.
        DbUtils2.streamWith(mLightningView.getAppActivity(), downloadInfo.getUrl(), downloadInfo.getType(), downloadInfo.getContentType(), downloadInfo.getReferer(),
                downloadInfo.getCookies(), downloadInfo.getUserAgent(), downloadInfo.getAdditionalHeaders(),
                mLightningView.getAppActivity().getString(R.string.stream_using),
                mLightningView.getAppActivity().getString(R.string.err_stream_app_not_found), downloadInfo.getType() == 3);
    }

    private void showCopyCancel(DialogInterface dialog, final DownloadInfo downloadInfo, final TextView textView, View view) {
        // The DialogInterface from the show listener is cast to android.app.Dialog for
        // DownloadDialogs.cancelDialog, which also gets the size TextView.
        DownloadDialogs.cancelDialog(mLightningView.getAppActivity(), (android.app.Dialog) dialog, downloadInfo, textView);
    }

    private void showEditTrackers(final DownloadInfo downloadInfo, View v) {
        // Tracker editing is delegated to DownloadDialogs with the download and no further
        // arguments.
        DownloadDialogs.editTrackers(mLightningView.getAppActivity(), downloadInfo, null, null);
    }

    /**
     * The parameter is the location field, despite its name. A null or empty recent-folder list
     * shows no menu, and any failure is ignored.
     */
    private void showRecentFolders(final MaterialEditText linkEditText, View v) {
        try {

            List<String> lastUsedPathList = DownloadTaskManager.getInstance().getDatabase().getRecentFolders();
            if (lastUsedPathList != null && lastUsedPathList.size() > 0) {
                IconPopupMenu helper = new IconPopupMenu(mLightningView.getAppActivity(), v, lastUsedPathList, ContextCompat.getDrawable(mLightningView.getAppActivity(), DbUtils2.isDarkTheme(mLightningView.getAppActivity()) ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light), new IconPopupMenu.PopupListener() {
                    @Override
                    public void onDismiss(IconPopupMenu popupTabMenu) {

                    }

                    @Override
                    public void onItemClick(IconPopupMenu popupTabMenu, int itemId, CharSequence path) {
                        // Choosing a folder enables the location field and writes the path into
                        // it, which also refreshes the location label through its TextWatcher.
                        linkEditText.setEnabled(true);
                        linkEditText.setText(path);
                        try {
                            popupTabMenu.dismiss();
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                    }

                    @Override
                    public void onIconClick(IconPopupMenu popupTabMenu, int itemId, CharSequence path) {
                        // The close icon deletes the folder from the database on TaskExecutor and
                        // removes it from the open menu at once, without waiting for the deletion.
                        TaskExecutor.getInstance().execute(()-> DownloadTaskManager.getInstance().getDatabase().removeFolder(path.toString()));
                        popupTabMenu.removeItem(itemId);
                    }
                });
                helper.show();
            }
        } catch (Throwable th) {
            //
        }
    }

    /**
     * FolderPicker opens at the typed path when it names an existing directory, otherwise at the
     * shared base path; the result comes back under request 123 to the listener registered in the
     * show listener.
     */
    private void browseFolder(final MaterialEditText linkEditText, final StringBuilder path, View view) {
        if (!TextUtils.isEmpty(linkEditText.getText()) && new StorageFile(linkEditText.getText().toString()).isDirectory()) {
            mLightningView.getAppActivity().startActivityForResult(new Intent(mLightningView.getAppActivity(), FolderPicker.class).putExtra("type", 140).
                    putExtra("path", linkEditText.getText().toString()), 123);
        } else {
            mLightningView.getAppActivity().startActivityForResult(new Intent(mLightningView.getAppActivity(), FolderPicker.class).putExtra("type", 140).
                    putExtra("path", path.toString()), 123);
        }
    }

    /**
     * Empties the shared base path and fills it with the SD card or default directory; the
     * location field is then set to the save path under that base for the download's type and
     * hidden flag.
     */
    private void sdCardChecked(StringBuilder path, DownloadInfo downloadInfo, MaterialEditText mMessage, CompoundButton buttonView, boolean checked) {
        path.setLength(0);
        PreferenceStore2<Object, Object> bs = DbUtils2.getBrowserSettings(mLightningView.getAppActivity());
        if (checked) {
            path.append(bs.getSdCardDirectory(true));

            mMessage.setText(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getSdCardDirectory(true), downloadInfo.getType(), downloadInfo.isHidden()));
        } else {
            path.append(bs.getDefaultDirectory(true));

            mMessage.setText(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDefaultDirectory(true), downloadInfo.getType(), downloadInfo.isHidden()));
        }
    }

    /**
     * The hidden flag is stored first and the folder recomputed from the shared base; while
     * hidden, the location field is disabled and the browse and recent buttons are hidden, and
     * unchecking restores all three.
     */
    private void hiddenChecked(DownloadInfo downloadInfo, StringBuilder path, MaterialEditText mMessage,
                               ImageView fmDestBrowse, ImageView fmDestRecent, CompoundButton buttonView, boolean checked) {
        downloadInfo.setHidden(checked);
        mMessage.setText(DbUtils2.getSavePath(mLightningView.getAppActivity(), path.toString(), downloadInfo.getType(), downloadInfo.isHidden()));
        int visibility = View.VISIBLE;
        if (checked) {
            mMessage.setEnabled(false);
            visibility = View.GONE;
        } else {
            mMessage.setEnabled(true);
        }
        fmDestBrowse.setVisibility(visibility);
        fmDestRecent.setVisibility(visibility);
    }

    /**
     * Broadcasts a copy of the download info under the app's download action; any failure is
     * ignored.
     */
    final void sendBroadCast(DownloadInfo downloadInfo) {
        try {
            Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.plus:action_download_broad_cast");
            intent.putExtra("extra_download_info", downloadInfo.copy(true));
            mLightningView.getAppActivity().sendBroadcast(intent);
        } catch (Throwable th) {
            //
        }
    }

    private static String escapeJsString(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslash and both quote characters get a preceding backslash so they cannot end the
            // literal.
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Static entry point into the private hiddenChecked for callers outside this class, with the
     * listener instance passed explicitly.
     */
    public static void onHiddenChecked(IDMDownloadListener downloadListener, DownloadInfo downloadInfo, StringBuilder path,
                                       MaterialEditText mMessage, ImageView fmDestBrowse, ImageView fmDestRecent,
                                       CompoundButton buttonView, boolean checked) {
        downloadListener.hiddenChecked(downloadInfo, path, mMessage, fmDestBrowse, fmDestRecent, buttonView, checked);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, final String mimeType, final long contentLength) {
        // The WebView callback fills in the tab's referer and extra headers for this URL and marks
        // the request as not resource-fetched.
        onDownloadStart(url, mLightningView.getReferer(url), userAgent, contentDisposition, mimeType, contentLength, false, mLightningView.getAdditionalHeaders(url));
    }

    /**
     * Main entry point. The pending download is read once and captured by the runnable; the
     * referer is dropped when blank, about:blank, or a file: or cid: URL. With a pending download,
     * the ad blocker is not asked; otherwise the download goes ahead only if the background
     * ad-block lookup does not report it blocked. Anything thrown here ends in an error toast.
     */
    public void onDownloadStart(final String o_url, final String referer, final String userAgent, final String contentDisposition,
                                final String mime, final long contentLength, final boolean isResourceFetched,
                                final Map<String, String> additionalHeaders) {
        try {
            // The URL may be rewritten by DbUtils2.getUrlFromContent before any further use.
            final String url = DbUtils2.getUrlFromContent(o_url);

            final DownloadInfo downloadInfo = mLightningView.getDownloadInfo();

            final String ref = DbUtils2.isBlankUrl(referer, new CharSequence[]{"about:blank"}) || UrlUtils.isFileOrCidUrl(referer) ? null : referer;

            final Runnable runnable = () -> onDownloadStartInternal(url, mime,
                    contentDisposition, downloadInfo, ref, userAgent, contentLength,
                    additionalHeaders, isResourceFetched);

            if (downloadInfo != null) {
                try {
                    // Builds the filter request from the first non-empty of referer and URL, so a
                    // dropped referer falls back to the URL; failures are ignored and the download
                    // continues.
                    mLightningView.restoreResourceListFromLastAfterDownloadConfirm(new AdBlockResponse()
                            .setFilterRequest(FilterRequest.create(mLightningView.getId(), DbUtils2.getFirstNonEmpty(ref, url), url, null, null, null, null, null, null, Boolean.TRUE, null, null))
                    );
                } catch (Throwable ignore) {
                }
                runnable.run();
            } else {
                BackgroundTask3<AdBlockResponse> task = new BackgroundTask3<AdBlockResponse>(mLightningView.getUIController().getLoadingOverlaySubject()) {
                    @Override
                    public AdBlockResponse doInBackground() {
                        try {
                            // Runs under the tab's loading overlay; any exception maps to null,
                            // which onSuccess2 treats as not blocked, so the download still
                            // starts.
                            return mLightningView.mAdBlock.getDownloadResponse(true, mLightningView.getId(), DbUtils2.getFirstNonEmpty(ref, url)
                                    , url, mLightningView.mAdBlock.isBlockAd(DbUtils2.getFirstNonEmpty(ref, url)));
                        } catch (Throwable th) {
                            return null;
                        }
                    }

                    @Override
                    public void onSuccess2(AdBlockResponse adBlockResponse) {
                        if (adBlockResponse != null) {
                            mLightningView.restoreResourceListFromLastAfterDownloadConfirm(adBlockResponse);
                        }
                        try {
                            // The snackbar appears only for a blocked result and when the ad-block
                            // notify setting for type 2 is on; it lasts 3000 ms and its dismiss
                            // action does nothing.
                            if (adBlockResponse != null && adBlockResponse.isBlocked() && DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isAdBlockNotify(2)) {
                                mLightningView.getUIController().showSnackView(mLightningView.getAppActivity().getString(R.string.x_is_blocked_by_adblocker, mLightningView.getAppActivity().getString(R.string.action_download)), mLightningView.getAppActivity().getString(R.string.dismiss), () -> {

                                }, false, 3000);
                            }
                        } catch (Throwable th) {
                            //
                        }
                        // A blocked download is never started; a null or unblocked result runs the
                        // captured runnable.
                        if (adBlockResponse == null || !adBlockResponse.isBlocked()) {
                            runnable.run();
                        }

                    }
                };

                task.execute();
            }
        } catch (Throwable th) {
            DbUtils2.showToastError(mLightningView.getAppActivity(), th.getMessage());
        }

    }

    public void onMagnetDownloadStart(String url, final String referer, final String userAgent, final String contentDisposition, final String mime, final long contentLength) {

        // Magnet links take the same route with no extra headers and as a normal, not
        // resource-fetched, request.
        onDownloadStart(url, referer, userAgent, contentDisposition, mime, contentLength, false, null);
    }

    /**
     * Decides between the add dialog and a silent start. Blob URLs, and URLs with auto-download
     * off, always get the dialog. Otherwise a background check looks for an existing download with
     * this URL, unless the caller already chose to add a duplicate, and for a matching file on
     * disk. With neither found, the download starts silently and a toast names the file; otherwise
     * the dialog opens.
     */
    public void showAddDialog(final DownloadInfo downloadInfo, final boolean isDuplicate, final TorrentInfo torrentInfo) {

        boolean blobDownload = downloadInfo.getUrl().toLowerCase().startsWith("blob:");

        Runnable add = () -> showAddDialogInternal(downloadInfo, blobDownload, torrentInfo, isDuplicate);

        if (blobDownload || !DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isAutoDownloadEnabled(downloadInfo.getUrl(), true)) {
            add.run();
        } else {
            BackgroundTask3<Boolean> task = new BackgroundTask3<Boolean>(mLightningView.getUIController().getLoadingOverlaySubject()) {
                @Override
                public Boolean doInBackground() {
                    // isDuplicate true means the user already chose to add a new download, so only
                    // the on-disk check can still route to the dialog.
                    boolean duplicate = isDuplicate ? false : DownloadTaskManager.getInstance().isDuplicate(downloadInfo.getUrl());
                    if (!duplicate) {
                        duplicate = downloadInfo.checkFileExists(new TagLength(), downloadInfo.getLength());
                    }
                    if (!duplicate) {
                        try {
                            // Any task stored under the same tag is removed before the silent
                            // start; a failure there is ignored.
                            DownloadTaskManager.getInstance().removeTask(downloadInfo.getTag());
                        } catch (Throwable th) {
                            //
                        }
                        DownloadService.startSilent(mLightningView.getAppActivity(), downloadInfo, true);
                        return true;
                    }
                    return false;
                }

                @Override
                public void onSuccess2(Boolean aBoolean) {
                    if (DbUtils2.isTrue(aBoolean)) {
                        DbUtils2.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.downloading_file, downloadInfo.getFileName()));
                    } else {
                        add.run();
                    }
                }
            };

            task.execute();
        }
    }

    /**
     * Probes a link behind a progress dialog shown in onPreExecute, fills downloadInfo and
     * torrentInfo in doInBackground, then in onPostExecute routes to a duplicate-choice dialog or
     * the add dialog. The cancel and failed flags are the only results besides those fields.
     */
    public class Connect extends BackgroundTask<Void> {

        private MaterialDialog dialog;
        private DownloadInfo downloadInfo;
        private MaterialDialog.MaterialDialogBuilder builder;

        private TorrentInfo torrentInfo;
        private boolean cancelOnFailure = false;

        /**
         * Set by getFileNameOkHttp when the probe fails; it only stops onPostExecute when
         * cancelOnFailure is true, i.e. for resource-fetched requests.
         */
        private AtomicBoolean failed = new AtomicBoolean(false);
        /**
         * Set by the Cancel button and by getFileNameOkHttp once a media list has been captured;
         * it is also passed into fetchTasks, and in either case onPostExecute shows nothing.
         */
        private AtomicBoolean cancel = new AtomicBoolean(false);

        public Connect(DownloadInfo downloadInfo, final boolean cancelOnFailure) {
            this.downloadInfo = downloadInfo;
            this.cancelOnFailure = cancelOnFailure;

            // The dialog cannot be dismissed by touch or back; only the cancel button closes it.
            // The metadata title is shown when getHash() is non-empty, which is also the condition for
            // the torrent-file branch of doInBackground.
            builder = new MaterialDialog.MaterialDialogBuilder(mLightningView.getAppActivity())
                    .setAutoDismiss(false)
                    .setCancelable(false)
                    .setProgress(true, 0)
                    .setTitle(TextUtils.isEmpty(downloadInfo.getHash()) ? mLightningView.getAppActivity().getString(R.string.connecting) : mLightningView.getAppActivity().getString(R.string.downloading_metadata))
                    .setMessage(mLightningView.getAppActivity().getString(R.string.please_wait))
                    .setNegativeText(mLightningView.getAppActivity().getString(R.string.action_cancel))
                    .setOnNegativeListener(new MaterialDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // The flag is raised before the dialog closes and the task is
                            // cancelled, so an onPostExecute that still runs returns at once.
                            cancel.set(true);

                            dialog.dismiss();

                            Connect.this.cancel();
                        }
                    });
        }

        /**
         * Takes one of three sources: stored torrent metadata when getHash is non-empty, a network
         * probe for any scheme other than file or content, or a local torrent file read through
         * the content resolver. The return value is always null.
         */
        @Override
        public Void doInBackground() {

            // A non-empty getHash() means the torrent file is read from the path held by getTorrent(). Parse
            // errors are ignored and the dialog then shows whatever fields were already set.
            if (!TextUtils.isEmpty(downloadInfo.getHash())) {
                try {
                    torrentInfo = new TorrentInfo(new File(downloadInfo.getTorrent().ۦۗۘ()));
                    if (torrentInfo.isValid()) {
                        downloadInfo.setFileName(torrentInfo.name());
                        downloadInfo.setLength(torrentInfo.totalSize());
                        List<String> trackers = new ArrayList<>();
                        for (AnnounceEntry entry : torrentInfo.trackers()) {
                            if (!TextUtils.isEmpty(entry.url())) {
                                trackers.add(entry.url());
                            }
                        }
                        downloadInfo.setTrackers(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                    }
                } catch (Throwable th) {
                    //
                }
            } else {
                Uri uri;
                try {
                    uri = Uri.parse(downloadInfo.getUrl());
                    if (uri == null || uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("file")
                            && !uri.getScheme().equalsIgnoreCase("content")) {
                        torrentInfo = getFileNameOkHttp(downloadInfo, failed);
                        return null;
                    }
                } catch (Exception ignored) {
                    // An unparsable URL ends the work with no torrent info, and showAddDialog then
                    // opens with the info as it was built.
                    return null;
                }
                // a local torrent file
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                try {
                    is = mLightningView.getAppActivity().getContentResolver().openInputStream(uri);
                    baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int len;
                    while (true) {
                        len = is.read(buffer);
                        if (len < 0) {
                            break;
                        }
                        baos.write(buffer, 0, len);
                    }
                    byte[] data = baos.toByteArray();
                    // The bytes are handed to jlibtorrent through a file produced by
                    // DbUtils2.toFile.
                    torrentInfo = new TorrentInfo(DbUtils2.toFile(data));
                    if (torrentInfo.isValid()) {
                        List<String> trackers = new ArrayList<>();
                        for (AnnounceEntry entry : torrentInfo.trackers()) {
                            if (!TextUtils.isEmpty(entry.url())) {
                                trackers.add(entry.url());
                            }
                        }
                        // The cache path is keyed by the info hash, so an existing cached copy is
                        // reused; if the copy is missing and writing fails, torrentInfo is cleared
                        // and the partial file deleted.
                        StorageFile ud = new StorageFile(DbUtils2.getTorrentCachePath(mLightningView.getAppActivity(), torrentInfo.infoHash().toString()));

                        if (!ud.exists() && !ud.writeBytes(data)) {
                            torrentInfo = null;
                            ud.delete();
                        }

                        if (torrentInfo != null) {
                            Torrent torrent = new Torrent();
                            torrent.setHash(torrentInfo.infoHash().toString());

                            downloadInfo.setFileName(torrentInfo.name());
                            downloadInfo.setLength(torrentInfo.totalSize());

                            torrent.setSavePath(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getTorrentDir());

                            // As with magnet links, the folder uses type 8 with the hidden flag
                            // false.
                            downloadInfo.setFolder(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDownloadDirectory(), 8, false));
                            downloadInfo.setTorrent(torrent);

                            downloadInfo.setTrackers(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                        }
                    } else {
                        // Data that does not parse as a valid torrent leaves no torrent info for
                        // the add dialog.
                        torrentInfo = null;
                    }
                } catch (Throwable th) {
                    //
                } finally {
                    DbUtils2.closeQuietly(is);
                    DbUtils2.closeQuietly(baos);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            try {
                // dialog is null if onPreExecute never ran, so the dismiss is guarded.
                dialog.dismiss();
            } catch (Throwable th) {
                //
            }

            if (cancel.get() || (cancelOnFailure && failed.get())) {
                return;
            }

            // The tab's pending download is read again here on the UI thread; pending m3u8
            // downloads and probes of unknown length skip the duplicate check.
            DownloadInfo downloadInfo = mLightningView.getDownloadInfo();

            boolean showShowDuplicate = false;
            CharSequence msg = null;
            if (downloadInfo != null && !downloadInfo.isM3u8() && this.downloadInfo.getLength() > 0) {

                // The same two tests as in onDownloadStartInternal, now using the referer, length
                // and content type known after the probe.
                if (!TextUtils.isEmpty(this.downloadInfo.getUrl())
                        && !TextUtils.isEmpty(this.downloadInfo.getReferer())
                        && !TextUtils.isEmpty(this.downloadInfo.getContentType())
                        && (DbUtils2.isSameUrl(this.downloadInfo.getReferer(), downloadInfo.getReferer())
                        || DbUtils2.isSameUrl(this.downloadInfo.getReferer(), downloadInfo.getRefererOrig())
                )
                        && this.downloadInfo.getLength() == downloadInfo.getLength()
                        && DbUtils2.isSameMime(this.downloadInfo.getContentType(), downloadInfo.getContentType())
                ) {

                    showShowDuplicate = true;

                    msg = TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link_short), ". "
                            , mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.getShortName(downloadInfo.getFileName()));

                } else {
                    TagLength info = new TagLength();
                    if (this.downloadInfo.checkFileExists(info, this.downloadInfo.getLength())) {
                        if (info.matches(downloadInfo, this.downloadInfo.getLength())) {

                            showShowDuplicate = true;

                            msg = TextUtils.concat(mLightningView.getAppActivity().getString(R.string.possible_download_link), ". ", mLightningView.getAppActivity().getString(R.string.file_name), ": ", DbUtils2.getShortName(info.getName()));
                        }
                    }
                }
            }
            // The same update-or-add choice as in onDownloadStartInternal; this dialog also
            // ignores touches outside it.
            if (showShowDuplicate) {

                new MaterialDialog.MaterialDialogBuilder(mLightningView.getAppActivity())
                        .setCancelable(false)
                        .setTitle(mLightningView.getAppActivity().getString(R.string.files_detected))
                        .setCancelOnTouchOutside(false)
                        .setMessage(msg)
                        .setItems(new String[]{mLightningView.getAppActivity().getString(R.string.update_existing_link),
                                mLightningView.getAppActivity().getString(R.string.add_new_download)})
                        .setItemsCallback(0, (materialDialog, view, i, text) -> false)
                        .setPositiveText(mLightningView.getAppActivity().getString(R.string.action_ok))
                        .setNegativeText(mLightningView.getAppActivity().getString(R.string.close))
                        .setOnPositiveListener((dialog, which) -> {
                            if (dialog.getSelectedIndex() == 0) {
                                DialogAsyncTask task = new DialogAsyncTask(mLightningView.getAppActivity()) {
                                    @Override
                                    public Void doInBackground() {
                                        // Item 0 copies the probed URL, audio URI, cookies,
                                        // headers and initial URL into the pending download, then
                                        // saves the record under the pending download's tag and
                                        // starts the service for it.
                                        downloadInfo.setUrl(Connect.this.downloadInfo.getUrl())
                                                .setAudioUri(Connect.this.downloadInfo.getAudioUri());
                                        downloadInfo.setCookies(Connect.this.downloadInfo.getCookies());
                                        downloadInfo.setAdditionalHeaders(Connect.this.downloadInfo.getAdditionalHeaders());
                                        downloadInfo.setInitialUrl(Connect.this.downloadInfo.getInitialUrl());
                                        DownloadTaskManager.getInstance().getDatabase().saveOrUpdate(downloadInfo.getTag(), Connect.this.downloadInfo, null);
                                        DownloadService.start(mLightningView.getAppActivity(), downloadInfo.getTag());
                                        return null;
                                    }

                                    @Override
                                    public void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (!DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isStreamMode()) {
                                            DbUtils2.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.downloading_file, downloadInfo.getFileName()));
                                        }
                                        if (DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                                            mLightningView.getBrowserPresenter().deleteTab(mLightningView);
                                        }
                                    }
                                };
                                task.execute();
                            } else if (dialog.getSelectedIndex() == 1) {
                                // Item 1 opens the add dialog for the probed download, marked as a
                                // known duplicate so the URL lookup is skipped.
                                IDMDownloadListener.this.showAddDialog(Connect.this.downloadInfo, true, null);
                            }
                        }).show();
                return;
            }
            // With no duplicate, the add dialog opens with the probed info and, for torrents, the
            // parsed torrent info, which may be null.
            IDMDownloadListener.this.showAddDialog(this.downloadInfo, false, torrentInfo);
        }

        @Override
        public void onPreExecute() {
            // Shown on the UI thread before the background work, which is why onPostExecute can
            // dismiss it.
            dialog = builder.show();
        }

        /**
         * Sends one request with the range "bytes=0-" and writes the results into the info:
         * length, content type, file name, final URL, resume support, type and, for torrent files,
         * the Torrent. Returns torrent info only when a torrent body was downloaded and parsed.
         * Non-200/206 codes, HTML responses and exceptions set failed.
         */
        private TorrentInfo getFileNameOkHttp(DownloadInfo downloadInfo, final AtomicBoolean failed) {

            HttpResponse2 response = null;
            TorrentInfo torrentInfo = null;
            try {
                DbUtils2.checkInfo(downloadInfo);

                final String cookies = downloadInfo.getCookies();

                String userAgent = downloadInfo.getUserAgent();
                // The default user agent is used only when none is set and DbUtils2.isUrlValid
                // rejects the URL.
                if (TextUtils.isEmpty(userAgent) && !DbUtils2.isUrlValid(downloadInfo.getUrl())) {
                    userAgent = DbUtils2.getDefaultUserAgent(mLightningView.getAppActivity());
                }

                // The browser's max-threads setting is what is passed as the retry limit.
                int maxRetry = DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getMaxThreads();

                String referer;
                // useReferer 13 sends an empty referer; otherwise a missing referer falls back to
                // the URL itself.
                if (downloadInfo.getUseReferer() == 13) {
                    referer = "";
                } else if (TextUtils.isEmpty(downloadInfo.getReferer())) {
                    referer = downloadInfo.getUrl();
                } else {
                    referer = downloadInfo.getReferer();
                }

                // receives the url the request ended up at
                final StringBuilder finalUrl = new StringBuilder();

                // openConnection may set this; when it does, useReferer is set to 13 below, so
                // later requests for this download send no referer under the rule above.
                AtomicBoolean stateChanged = new AtomicBoolean(false);

                // Seeded from getSpecialType and written back after the request, so the count left
                // by openConnection stays on the info.
                AtomicInteger retryCount = new AtomicInteger(downloadInfo.getSpecialType());

                response = DbUtils2.openConnection(null, finalUrl, downloadInfo.getUrl(), downloadInfo.isProxy(), downloadInfo.getCookies(), cookies, downloadInfo.getUserName(), downloadInfo.getPassword(),
                        userAgent, downloadInfo.getUserAgent(), referer, maxRetry, "bytes=0-", DbUtils2.DEFAULT_HEADERS, false, stateChanged,
                        retryCount, null, downloadInfo.getAdditionalHeaders());

                String responseUserAgent = response.getUserAgent(userAgent);

                downloadInfo.setSpecialType(retryCount.get());

                // A 206 response is read as partial content; only a positive length replaces the
                // stored length.
                long length = DbUtils2.getContentLength(response, response.getCode() == 206);
                if (length > 0) {
                    downloadInfo.setLength(length);
                }

                // MIME and file name are worked out from the first non-empty of the redirect
                // target, the response URL and the request URL.
                String mime = DbUtils2.detectMime(DbUtils2.getFirstNonEmpty(finalUrl, response.getUrl(), response.getRequestUrl()), response, downloadInfo.getLength());

                String nameUrl = DbUtils2.getFirstNonEmpty(finalUrl, response.getUrl(), response.getRequestUrl());

                String fileName = DbUtils2.guessFileName(nameUrl, response.getHeader("Content-Disposition"), mime, null);

                downloadInfo.setFileName(fileName);

                // Only a 200 or 206 response that is not HTML is searched for media tasks; any
                // other response marks the probe failed but still fills the fields below.
                if ((response.getCode() == 200 || response.getCode() == 206) && (TextUtils.isEmpty(mime) || !mime.contains("text/html"))) {
                    // the link may point to a list of media streams
                    AtomicBoolean hasMaster = new AtomicBoolean();
                    AtomicReference<BackgroundTask2> mThread2Reference = new AtomicReference<>();

                    List<DownloadTask3> tasks = DbUtils2.fetchTasks(true, true, response, downloadInfo.getUrl(),
                            finalUrl.toString(), mime, length, null, null, null, responseUserAgent, null, referer, downloadInfo.getReferer(),
                            DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getUserAgent(), hasMaster, cancel, listener, retryCount,
                            mThread2Reference, null, downloadInfo.getAdditionalHeaders(), null);

                    // A master list with tasks is reported to the WClient, with 2 passed when any
                    // task is resumable and 0 otherwise plus the retry count; a toast points the
                    // user at the toolbar, and cancel is set so onPostExecute shows no dialog.
                    if (hasMaster.get() && tasks != null && tasks.size() != 0) {
                        try {
                            boolean resumable = false;
                            for (DownloadTask3 task3 : tasks) {
                                if (task3.isResumable()) {
                                    resumable = true;
                                    break;
                                }
                            }
                            mWClient.onResponse(mLightningView.getId(), referer, 103, "Connected", downloadInfo.getUrl(), downloadInfo.getAudioUri()
                                    , responseUserAgent, downloadInfo.getFileName(), mime, length,
                                    true, referer, "", tasks, downloadInfo.getCookies(), false, null, -1, resumable ? 2 : 0, retryCount.get(),
                                    null, false, null, null);
                        } catch (Throwable th) {
                            //
                        }
                        TaskExecutor.getInstance().runOnUiThread(() ->
                                DbUtils2.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.please_check_download_icon_toolbar_for_captured_links)));
                        cancel.set(true);
                        DbUtils2.closeQuietly(response);
                        return null;
                    }
                } else {
                    failed.set(true);
                }

                if (stateChanged.get()) {
                    downloadInfo.setUseReferer(13);
                }

                // A recorded redirect target becomes the download URL, and the WClient is told
                // about the new URL, with errors ignored.
                if (finalUrl.length() > 0) {
                    downloadInfo.setUrl(finalUrl.toString());

                    try {
                        mWClient.onDownloadStart(mLightningView.getId(), finalUrl.toString());
                    } catch (Throwable th) {
                        //
                    }
                }

                if (!TextUtils.isEmpty(mime)) {
                    downloadInfo.setContentType(mime);
                }

                // The request asked for bytes=0-, so 206 means ranges work and 200 means they were
                // ignored, e.g. a server that always sends the whole file gets resume support NO.
                if (response.getCode() == 200 || response.getCode() == 206) {
                    downloadInfo.setResumeSupport(response.getCode() == 200 ? TriState.NO
                            : TriState.YES);
                }

                // Torrent detection is repeated with the name and MIME from the response.
                if (DbUtils2.isTorrentEnabled()
                        && (!TextUtils.isEmpty(downloadInfo.getFileName()) && downloadInfo.getFileName().toLowerCase().endsWith(".torrent")
                        || (!TextUtils.isEmpty(mime)) && mime.equalsIgnoreCase("application/x-bittorrent"))) {

                    Torrent torrentTmp = new Torrent();
                    File file = mLightningView.getAppActivity().getCacheDir();
                    // The body is copied in 16 KB chunks into a temporary file in the cache
                    // directory and then parsed; a valid torrent sets name, size, trackers and
                    // hash, and the file is renamed to the Torrent's path when that path is
                    // non-empty.
                    StorageFile ud = new StorageFile(File.createTempFile("torrent", null, file));
                    InputStream is = null;
                    OutputStream out = null;
                    try {
                        boolean copied = false;
                        try {
                            is = response.getBody().getStream();
                            out = ud.openOutputStream();
                            byte[] buffer = new byte[16384];
                            int read;
                            while ((read = is.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                            DbUtils2.closeQuietly(is);
                            DbUtils2.closeQuietly(out);
                            torrentInfo = new TorrentInfo(ud.getFile());
                            if (torrentInfo.isValid()) {

                                torrentTmp.setHash(torrentInfo.infoHash().toString());

                                downloadInfo.setFileName(torrentInfo.name());
                                downloadInfo.setLength(torrentInfo.totalSize());
                                List<String> trackers = new ArrayList<>();
                                for (AnnounceEntry entry : torrentInfo.trackers()) {
                                    if (!TextUtils.isEmpty(entry.url())) {
                                        trackers.add(entry.url());
                                    }
                                }
                                downloadInfo.setTrackers(trackers.size() > 0 ? trackers.toArray(new String[0]) : null);
                                if (!TextUtils.isEmpty(torrentTmp.ۦۗۘ())) {
                                    ud.renameTo(new File(torrentTmp.ۦۗۘ()));
                                }
                            }
                            copied = true;
                        } catch (Throwable th) {
                            // keeps whatever has been parsed so far
                        }
                        // The temporary file is deleted only when copying or parsing threw; an
                        // invalid but fully copied body keeps its file.
                        if (!copied) {
                            ud.delete();
                        }
                    } finally {
                        DbUtils2.closeQuietly(is);
                        DbUtils2.closeQuietly(out);
                    }
                    // Save path and folder are set and the Torrent attached even when parsing
                    // failed.
                    torrentTmp.setSavePath(DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getTorrentDir());
                    downloadInfo.setFolder(DbUtils2.getSavePath(mLightningView.getAppActivity(), DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).getDownloadDirectory(), 8, false));
                    downloadInfo.setTorrent(torrentTmp);
                }

                // The type is recomputed from the final file name and MIME.
                downloadInfo.setType(DbUtils2.getMediaType(downloadInfo.getFileName(), mime));

                // The response's referer becomes the initial URL unless DbUtils2.isBlankUrl
                // matches the URL against it.
                if (!DbUtils2.isBlankUrl(downloadInfo.getUrl(), new CharSequence[]{response.getReferer()})) {
                    downloadInfo.setInitialUrl(response.getReferer());
                }

                DbUtils2.closeQuietly(response);
                return torrentInfo;
            } catch (Throwable th) {
                // Any failure marks the probe failed and returns whatever torrent info was parsed
                // before it.
                failed.set(true);
                DbUtils2.closeQuietly(response);
                return torrentInfo;
            }
        }

    }

    /**
     * Saves a blob: download. The page fetches the blob and passes it as a data URL to the tab's
     * JS interface, while this task waits on a latch. onPreExecute shows the progress dialog and
     * doInBackground picks the location, stores the record, runs the script and waits. On success
     * it records completion and asks for a media scan; on failure it stores state 108.
     * onPostExecute reports the outcome.
     */
    public class SaveBlobTask extends BackgroundTask<Void> {

        private MaterialDialog dialog;
        private MaterialDialog.MaterialDialogBuilder builder;
        private DownloadInfo downloadInfo;
        private String error;
        private boolean overWrite;

        public SaveBlobTask(DownloadInfo downloadInfo, boolean overWrite) {
            this.overWrite = overWrite;
            this.downloadInfo = downloadInfo;
            builder = new MaterialDialog.MaterialDialogBuilder(mLightningView.getAppActivity())
                    .setAutoDismiss(true)
                    .setCancelable(false)
                    .setProgress(true, 0)
                    .setTitle(mLightningView.getAppActivity().getString(R.string.downloading))
                    .setMessage(mLightningView.getAppActivity().getString(R.string.please_wait));

        }

        @Override
        public Void doInBackground() {

            try {
                // Blob content is written in one piece, so one thread is used.
                downloadInfo.setThreadNum(1, true);

                String oldPath = null;
                // When the download is not flagged to move and a finish path differing from its
                // folder is configured, the file is moved there. If the different-storage
                // preference is off or the move failed, a target path is computed; when it differs
                // from both the file and its parent, the folder changes, the URL is kept as
                // oldPath and a new file name is chosen.
                if (!downloadInfo.isMoveFile()) {
                    String finishLocation = DbUtils2.getPreferences(mLightningView.getAppActivity()).getString("idm_pref_move_files_download_finish_path");
                    if (!TextUtils.isEmpty(finishLocation) && !finishLocation.equals(downloadInfo.getFolder())) {

                        StorageFile fileToMove = new StorageFile(downloadInfo.getFolder(), downloadInfo.getFileName());


                        boolean success = StorageFile.moveTo(fileToMove, new StorageFile(finishLocation));

                        if (!DbUtils2.getPreferences(mLightningView.getAppActivity()).getBoolean("idm_pref_move_files_different_storage", true) || !success) {

                            StorageFile savePath = new StorageFile(DbUtils2.getTargetPath(downloadInfo.getFolder(), finishLocation, DbUtils2.getPreferences(mLightningView.getAppActivity()).getBoolean("idm_pref_move_file_disable_cataloguing", true)));

                            if (!savePath.getFile().equals(fileToMove.getParentFile()) && !savePath.getFile().equals(fileToMove.getFile())) {
                                oldPath = downloadInfo.getUrl();
                                downloadInfo.setFolder(savePath.getAbsolutePath());
                                downloadInfo.setFileName(DbUtils2.getFileName(mLightningView.getAppActivity(), downloadInfo, false));
                            }
                        }
                    }
                }
                // Without a relocation, a fresh name is chosen unless overwriting; after a
                // relocation, overwriting deletes the file at oldPath.
                if (TextUtils.isEmpty(oldPath)) {
                    if (!overWrite) {
                        downloadInfo.setFileName(DbUtils2.getFileName(mLightningView.getAppActivity(), downloadInfo, true));
                    }
                } else {
                    if (overWrite) {
                        DbUtils2.deleteFile(oldPath);
                    }
                }
                try {
                    // Any task under the same tag is removed, ignoring failure, before the record
                    // is inserted again.
                    DownloadTaskManager.getInstance().removeTask(downloadInfo.getTag());
                } catch (Throwable th) {
                    //
                }
                DownloadTaskManager.getInstance().getDatabase().insert(downloadInfo);

                final CountDownLatch signal = new CountDownLatch(1);
                // Keyed by the file path, the listener counts the latch down on error or finish
                // and keeps the error text for the result check.
                mLightningView.getJsInterface().setBlobDownloadListener(new JSInterface.IBlobDownloadListener() {
                    @Override
                    public void onError(String err) {
                        error = err;
                        signal.countDown();
                    }

                    @Override
                    public void onFinished() {
                        signal.countDown();
                    }
                }, downloadInfo.getFilePath());
                // The current time in milliseconds identifies this transfer; it is embedded in the
                // script and polled through hasBlob.
                long blob_hash = System.currentTimeMillis();
                // the page reads the blob and hands it to the JS interface as a data url
                DownloadHelper.evaluateScript(mLightningView.getWebView(), "(function() {\n" +
                        "var xhr = new XMLHttpRequest;\n" +
                        "xhr.responseType = 'blob';\n" +
                        "xhr.onload = function() {\n" +
                        "   var recoveredBlob = xhr.response;\n" +
                        "   var reader = new FileReader;\n" +
                        "   reader.onload = function() {\n" +
                        "     var blobAsDataUrl = reader.result;\n" +
                        "     window.JSInterface.saveBlob(" + blob_hash + ", '" + escapeJsString(downloadInfo.getFilePath()) + "', blobAsDataUrl);\n" +
                        "   };\n" +
                        "   reader.readAsDataURL(recoveredBlob);\n" +
                        "};\n" +
                        "xhr.open('GET', '" + escapeJsString(downloadInfo.getUrl()) + "');\n" +
                        "xhr.send();\n" +
                        "})();");
                boolean hasBlob = false;
                // Up to 200 polls of 50 ms, about ten seconds, for the page to deliver the data;
                // the finish or error signal is then awaited for up to 120 seconds, and a timeout
                // at either stage becomes a download error.
                for (int i = 0; i < 200; i++) {
                    SystemClock.sleep(50);
                    if (mLightningView.getJsInterface().hasBlob(blob_hash)) {
                        hasBlob = true;
                        break;
                    }
                }
                if (hasBlob) {
                    if (!signal.await(120, TimeUnit.SECONDS)) {
                        error = mLightningView.getAppActivity().getString(R.string.download_error, downloadInfo.getFileName());
                    }
                } else {
                    error = mLightningView.getAppActivity().getString(R.string.download_error, downloadInfo.getFileName());
                }
                // The listener is cleared once waiting ends, whichever way it ended.
                mLightningView.getJsInterface().setBlobDownloadListener(null, null);

                if (TextUtils.isEmpty(error)) {


                    // Success replaces the completion time with now and saves one thread record
                    // built from the tag and the full length.
                    downloadInfo.clearCompletedTime();
                    downloadInfo.setCompleteTime(System.currentTimeMillis());
                    List<ThreadInfo> threads = new ArrayList<>();
                    threads.add(new ThreadInfo(0, downloadInfo.getTag(), downloadInfo.getLength(), downloadInfo.getLength()));
                    DownloadTaskManager.getInstance().getDatabase().saveThreads(downloadInfo, threads);

                    // The media scanner service is started with the download's URL as the path
                    // extra.
                    DownloadHelper.scanMedia(mLightningView.getAppActivity(), new Intent(mLightningView.getAppActivity(), MediaScannerService.class).setAction("idm.internet.download.manager.plus:action_media_scanner").putExtra("path", downloadInfo.getUrl()));

                } else {
                    // On failure the record is stored again with state code 108.
                    downloadInfo.setStateCode(108);
                    DownloadTaskManager.getInstance().getDatabase().insert(downloadInfo);
                }
            } catch (Exception e) {
                // An exception without a message falls back to its toString.
                error = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {

            try {
                dialog.dismiss();
            } catch (Throwable th) {
                //
            }

            if (TextUtils.isEmpty(error)) {

                DbUtils2.showToast(mLightningView.getAppActivity(), mLightningView.getAppActivity().getString(R.string.download_complete, downloadInfo.getFileName()));

            } else {

                DbUtils2.showToastError(mLightningView.getAppActivity(), error);

            }

            // The tab is closed after success or failure alike when the close-tab-on-download
            // setting is on.
            if (DbUtils2.getBrowserSettings(mLightningView.getAppActivity()).isCloseTabOnDownload()) {
                mLightningView.getBrowserPresenter().deleteTab(mLightningView);
            }

        }

        @Override
        public void onPreExecute() {

            // Shown before the background work starts; onPostExecute dismisses it inside a guard.
            dialog = builder.show();

        }
    }

}
