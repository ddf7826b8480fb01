/*
 * Handles the positive button of the add-download prompt in two stages. A first click, while the
 * entry is neither being edited nor fetched and no magnet has been resolved, stores the URL in the
 * shared DownloadInfo and starts a background resolve (a TorrentResolveTask, a FetchTask or a
 * MediaResolveTask) on the shared executor. Unless the torrent branch returns early, that click
 * also switches the dialog's widgets between the torrent and regular layouts. A later click, once
 * one of those three flags holds, checks the name, may ask about the Wi-Fi-only option, and hands
 * every widget to DownloadPrepareTask through prepareDownload. The running resolve and fetch tasks
 * sit in AtomicReferences shared with the creator, and each new task first cancels any task
 * already held.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.download.DbUtils2;
import app.download.DownloadJob;
import app.download.FetchTask;
import app.download.LinkSource;
import app.download.PromptDialog;
import app.download.Sentiment;
import app.download.TorrentFetchCallback;
import app.download.StorageFile;
import app.download.TorrentResolveTask;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class DownloadClickListener2 implements PromptDialog.ButtonClickListener {
    public final DownloadInfo info;
    /**
     * Holds the most recent TorrentResolveTask, so a new resolve can cancel the previous one
     * before replacing it.
     */
    public final AtomicReference<TorrentResolveTask> currentTask;
    public final FileNameView fileNameInput;
    public final Downloader downloader;
    public final String referrer;
    public final boolean autoStart;
    public final List items;
    public final MaterialEditText userInput;
    public final MaterialEditText passwordInput;
    public final TextView errorView;
    public final MaterialEditText nameInput;
    public final MaterialEditText pathInput;
    /**
     * Holds the most recent FetchTask; it is cancelled and replaced on the same pattern as
     * currentTask.
     */
    public final AtomicReference<FetchTask> fetchTask;
    public final MaterialEditText urlInput;
    public final MaterialEditText titleInput;
    public final MaterialEditText descriptionInput;
    public final MaterialBetterSpinner categorySpinner;
    public final CheckBox resumeCheckBox;
    public final CheckBox wifiOnlyCheckBox;
    public final SeekBar chunkSpeed;
    public final SeekBar connectionLimit;
    public final CheckBox optionNotify;
    public final CheckBox optionSuffix;
    public final CheckBox optionSidePreview;
    public final MaterialProgressBar progressBar;
    public final ExecutorService executorService;
    public final AtomicReference pendingTask;
    /**
     * Its text is the base handed to DbUtils2.resolvePath when a torrent or magnet folder is
     * chosen.
     */
    public final StringBuilder stringBuilder;
    public final boolean skipSource;
    /**
     * Set to true once a magnet link is recognised, which makes the next click skip the resolve
     * stage.
     */
    public final AtomicBoolean magnetResolved;
    public final PromptDialog downloadDialog;
    public final TorrentFetchCallback torrentFetchCallback;
    public final SeekBar chunksSeek;
    public final LinearLayout chunksLinear;
    public final CheckBox runInBackground;
    public final DownloadJob.DownloadListener2 downloadListener;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final LinearLayout linear2;
    public final CheckBox doNotRun;
    public final TextView hint1;
    public final LinearLayout linear;

    /**
     * Only stores references; the AtomicReference, AtomicBoolean and DownloadInfo objects are the
     * caller's own instances, so changes made here are seen by the caller and the other way round.
     */
    public DownloadClickListener2(Downloader downloader, MaterialEditText urlInput, MaterialEditText nameInput, DownloadInfo downloadInfo,
                                  FileNameView fileNameInput, TextView textView, AtomicBoolean magnetResolved,
                                  MaterialEditText pathInput, MaterialProgressBar progressBar,
                                  MaterialEditText titleInput, MaterialEditText descriptionInput,
                                  PromptDialog materialDialog, AtomicReference<TorrentResolveTask> torrentResolveTask,
                                  TorrentFetchCallback torrentFetchCallback, ExecutorService executorService, StringBuilder stringBuilder,
                                  SeekBar chunksSeek, LinearLayout chunksLinear, CheckBox runInBackground,
                                  CheckBox runInBackgroundCheckBox, CheckBox doNotRunCheckBox,
                                  TextView hintTextView, MaterialBetterSpinner categorySpinner, LinearLayout linear,
                                  LinearLayout linear2, boolean skipSource, AtomicReference pendingTask,
                                  String referrer, AtomicReference<FetchTask> fetchTask,
                                  DownloadJob.DownloadListener2 downloadListener, CheckBox resumeCheckBox,
                                  CheckBox wifiOnlyCheckBox, CheckBox optionSidePreview, SeekBar chunkSpeed,
                                  SeekBar connectionLimit, MaterialEditText userInput, MaterialEditText passwordInput,
                                  boolean autoStart, List items, CheckBox checkBox1, CheckBox checkBox2,
                                  CheckBox checkBox3) {
        this.downloader = downloader;
        this.urlInput = urlInput;
        this.nameInput = nameInput;
        this.info = downloadInfo;
        this.fileNameInput = fileNameInput;
        this.errorView = textView;
        this.magnetResolved = magnetResolved;
        this.pathInput = pathInput;
        this.progressBar = progressBar;
        this.titleInput = titleInput;
        this.descriptionInput = descriptionInput;
        this.downloadDialog = materialDialog;
        this.currentTask = torrentResolveTask;
        this.torrentFetchCallback = torrentFetchCallback;
        this.executorService = executorService;
        this.stringBuilder = stringBuilder;
        this.chunksSeek = chunksSeek;
        this.chunksLinear = chunksLinear;
        this.runInBackground = runInBackground;
        this.optionNotify = runInBackgroundCheckBox;
        this.optionSuffix = doNotRunCheckBox;
        this.doNotRun = doNotRunCheckBox;
        this.hint1 = hintTextView;
        this.categorySpinner = categorySpinner;
        this.linear = linear;
        this.linear2 = linear2;
        this.skipSource = skipSource;
        this.pendingTask = pendingTask;
        this.referrer = referrer;
        this.fetchTask = fetchTask;
        this.downloadListener = downloadListener;
        this.resumeCheckBox = resumeCheckBox;
        this.wifiOnlyCheckBox = wifiOnlyCheckBox;
        this.optionSidePreview = optionSidePreview;
        this.chunkSpeed = chunkSpeed;
        this.connectionLimit = connectionLimit;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.autoStart = autoStart;
        this.items = items;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
    }

    /**
     * The dialog and sentiment arguments are ignored; the signature fits the positive-button
     * callback of the Wi-Fi warning below.
     */
    public static void uncheckBox(CheckBox checkBox, PromptDialog dialog, Sentiment sentiment) {
        checkBox.setChecked(false);
    }

    /**
     * Creates a DownloadPrepareTask with this listener, the downloader, true and every widget
     * passed in, turns off its error toast, and executes it.
     */
    private void prepareDownload(DownloadInfo downloadInfo, String name, MaterialBetterSpinner categorySpinner, String url, FileNameView suffix,
                                 CheckBox wifiOnlyCheckBox, CheckBox optionNotify, CheckBox optionSuffix,
                                 CheckBox optionSidePreview, CheckBox resumeCheckBox, SeekBar chunkSpeed,
                                 SeekBar connectionLimit, MaterialEditText titleInput,
                                 MaterialEditText descriptionInput, SeekBar chunksSeek, CheckBox runInBackground,
                                 MaterialEditText userInput, MaterialEditText passwordInput,
                                 boolean autoStart, List items,
                                 TextView errorView, PromptDialog dialog,
                                 PromptDialog downloadDialog, CheckBox checkBox1, CheckBox checkBox2, CheckBox checkBox3) {

        new DownloadPrepareTask(this, downloader, true, downloadInfo, name, categorySpinner, url, suffix,
                wifiOnlyCheckBox, optionNotify, optionSuffix, optionSidePreview, resumeCheckBox,
                chunkSpeed, connectionLimit, titleInput, descriptionInput, chunksSeek, runInBackground,
                userInput, passwordInput, autoStart, items, errorView, dialog,
                downloadDialog, checkBox1, checkBox2, checkBox3).setEnableErrorToast(false).execute();
    }

    /**
     * Empty URL: an error is shown and nothing else happens. While info.isEditing(), info.isFetched() and
     * magnetResolved are all false, the click only resolves the link and returns. Otherwise a
     * non-empty name is required before the download is prepared.
     */
    @Override
    public void onClick(PromptDialog dialog, Sentiment sentiment) {
        // Both values are read before any branch, and the name check further down uses the value
        // taken here.
        final String url = DbUtils2.textOf(urlInput);
        final String name = DbUtils2.textOf(nameInput);

        // Re-enabled on every click unless the entry is a torrent and torrents are supported; the
        // torrent layout below disables it again.
        if (!info.isTorrent() || !DbUtils2.isTorrentSupported())
            fileNameInput.setEnabled(true);

        // With an empty URL nothing is stored or started; the error uses the same "title: message"
        // format as the empty-name case.
        if (url.length() == 0) {
            errorView.setText(downloader.getString(R.string.title_error) + ": " + downloader.getString(R.string.err_no_download_link));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
        } else {
            // Resolve stage: entered only while all three flags are false, and every path through
            // it ends in a return, so this click never starts a download.
            if (!info.isEditing() && !info.isFetched() && !magnetResolved.get()) {
                // URL and path are locked while the background lookup runs, so they can't change
                // under it.
                urlInput.setEnabled(false);
                pathInput.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                errorView.setText("");
                errorView.setTag("");
                errorView.setVisibility(View.GONE);

                // The URL has to be stored first, because every task below reads it back through
                // info.getUrl().
                info.setUrl(url);
                // Both values are trimmed before being passed on, so "  a  " becomes "a".
                info.setCredentials(titleInput.getText().toString().trim(), descriptionInput.getText().toString().trim());

                if (DbUtils2.isTorrentSupported()) {
                    if (info.isTorrent()) {
                        // For a torrent entry the buttons are relabelled add and start before
                        // resolving.
                        downloadDialog.setPositiveText(downloader.getString(R.string.add)).setNegativeText(downloader.getString(R.string.start));

                        // Cancels any held resolve task, so currentTask only ever points at the
                        // newest one.
                        if (currentTask.get() != null) {
                            currentTask.get().cancel();
                        }

                        TorrentResolveTask resolveTask = new TorrentResolveTask(downloader, info.getUrl(), info.getReferer(),
                                info.getTorrent().ۦۗۘ(), torrentFetchCallback, info.isProxy());

                        currentTask.set(resolveTask);

                        // execute can throw, for example RejectedExecutionException after the
                        // executor is shut down; the message is toasted only while the dialog is
                        // not finishing.
                        try {
                            executorService.execute(resolveTask);
                        } catch (Throwable e) {
                            if (!downloadDialog.isFinishing()) {
                                DbUtils2.showToast(downloader.getApplicationContext(), e.getMessage());
                            }
                        }

                        // This early return skips the layout switch below, so the widget
                        // visibility stays as it was.
                        return;
                    } else {
                        try {
                            // Non-torrent entries are checked here for a .torrent file or a magnet
                            // link; any throw inside is swallowed by the outer catch.
                            if (!DbUtils2.isEmptyString(info.getUrl())) {
                                StorageFile file = new StorageFile(info.getUrl());

                                if (file.isValid() && file.isSupported()) {
                                    // The name is lowercased first, so "Movie.TORRENT" becomes
                                    // "movie.torrent" and matches.
                                    if (file.getName().toLowerCase().endsWith(".torrent")) {
                                        Torrent torrent = new Torrent();
                                        torrent.setSavePath(DbUtils2.getPrefs(downloader.getApplicationContext()).getPeerId());

                                        // The folder comes from stringBuilder's text resolved with
                                        // 8 and false, and is also shown in the name input.
                                        info.setFolder(DbUtils2.resolvePath(downloader.getApplicationContext(), stringBuilder.toString(), 8, false));
                                        nameInput.setTextProgrammatically(info.getFolder());
                                        // Unlike the magnet branch, this one leaves magnetResolved
                                        // and the button labels unchanged.
                                        info.setTorrent(torrent);

                                        if (currentTask.get() != null) {
                                            currentTask.get().cancel();
                                        }

                                        TorrentResolveTask resolveTask = new TorrentResolveTask(downloader, info.getUrl(), info.getReferer(),
                                                info.getTorrent().ۦۗۘ(), torrentFetchCallback, info.isProxy());
                                        currentTask.set(resolveTask);
                                        try {
                                            executorService.execute(resolveTask);
                                        } catch (Throwable e) {
                                            if (!downloadDialog.isFinishing()) {
                                                DbUtils2.showToast(downloader.getApplicationContext(), e.getMessage());
                                            }
                                        }
                                    }
                                } else {
                                    // A link that StorageFile rejects still gets a chance as a magnet
                                    // URI. The scheme comparison ignores case, so "MAGNET:?..."
                                    // matches.
                                    Uri magnet = Uri.parse(info.getUrl());

                                    if (magnet != null && magnet.getScheme() != null && magnet.getScheme().equalsIgnoreCase("magnet")) {
                                        Torrent torrent = new Torrent();
                                        torrent.setSavePath(DbUtils2.getPrefs(downloader.getApplicationContext()).getPeerId());

                                        info.setFolder(DbUtils2.resolvePath(downloader.getApplicationContext(), stringBuilder.toString(), 8, false));
                                        nameInput.setTextProgrammatically(info.getFolder());
                                        info.setTorrent(torrent);
                                        // With the flag set, the next click fails the check at the
                                        // top of the resolve stage and goes straight to the name
                                        // check.
                                        magnetResolved.set(true);
                                        DbUtils2.markTorrentReady(info);

                                        // The buttons get the same add and start labels as in the
                                        // torrent branch above.
                                        downloadDialog.setPositiveText(downloader.getString(R.string.add)).setNegativeText(downloader.getString(R.string.start));
                                        if (currentTask.get() != null) {
                                            currentTask.get().cancel();
                                        }

                                        TorrentResolveTask resolveTask = new TorrentResolveTask(downloader, info.getUrl(), info.getReferer(),
                                                info.getTorrent().ۦۗۘ(), torrentFetchCallback, info.isProxy());
                                        currentTask.set(resolveTask);
                                        try {
                                            executorService.execute(resolveTask);
                                        } catch (Throwable e) {
                                            if (!downloadDialog.isFinishing()) {
                                                DbUtils2.showToast(downloader.getApplicationContext(), e.getMessage());
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            // ignored; the regular flow below takes over
                        }
                    }
                }

                // Layout switch: re-evaluated after the checks above, because those branches may
                // have attached a torrent to info.
                if (info.isTorrent() && DbUtils2.isTorrentSupported()) {
                    // The upload limit is turned into a seek bar position by
                    // DbUtils2.sizeToProgress with true.
                    chunksSeek.setProgress(DbUtils2.sizeToProgress(info.getTorrentUpLimit(), true));

                    chunksLinear.setVisibility(View.VISIBLE);
                    runInBackground.setVisibility(View.VISIBLE);

                    // Torrent layout: the file name can't be edited and the category, option and
                    // hint widgets are hidden.
                    fileNameInput.setEnabled(false);
                    optionNotify.setVisibility(View.GONE);
                    optionSuffix.setVisibility(View.GONE);
                    hint1.setVisibility(View.GONE);
                    categorySpinner.setVisibility(View.GONE);
                    linear.setVisibility(View.GONE);
                    linear2.setVisibility(View.GONE);
                } else {
                    chunksLinear.setVisibility(View.GONE);
                    runInBackground.setVisibility(View.GONE);

                    // Regular layout: the file name field, options, hint, category and first
                    // linear group become visible again.
                    fileNameInput.setEnabled(true);
                    optionNotify.setVisibility(View.VISIBLE);
                    optionSuffix.setVisibility(View.VISIBLE);
                    hint1.setVisibility(View.VISIBLE);

                    categorySpinner.setVisibility(View.VISIBLE);
                    linear.setVisibility(View.VISIBLE);

                    // linear2 is shown only when info.getUserAgent() is empty.
                    if (!DbUtils2.isEmptyString(info.getUserAgent())) {
                        linear2.setVisibility(View.GONE);
                    } else {
                        linear2.setVisibility(View.VISIBLE);
                    }

                    // The checks run in order and the first match wins, so a URL that passes
                    // isReddit is REDDIT even if a later check would also pass; with no match the
                    // source is NONE.
                    LinkSource linkSource = DbUtils2.isReddit(info.getUrl()) ? LinkSource.REDDIT :
                            DbUtils2.isPinterest(info.getUrl()) ? LinkSource.PINTEREST :
                                    DbUtils2.isGoogleAppImage(info.getUrl()) ? LinkSource.GOOGLE_APP_IMAGE :
                                            DbUtils2.isTikTok(info.getUrl()) ? LinkSource.TIKTOK : LinkSource.NONE;

                    // With skipSource true, even a recognised host goes through the plain
                    // FetchTask path.
                    if (skipSource || linkSource == LinkSource.NONE) {
                        // Cancels any earlier fetch before replacing it, as with currentTask.
                        if (fetchTask.get() != null) {
                            fetchTask.get().cancel();
                        }

                        // The file name hint is passed as null when Downloader.shouldHideReferrer
                        // is true (the name came from the intent's link text); info.getReferer() goes first.
                        FetchTask task = new FetchTask(downloader, null, info.getUrl(), info.getFolder(), info.getFinished(),
                                info.getUserName(), info.getPassword(), downloadListener,
                                info.getUserAgent(), info.getCookies(), true, resumeCheckBox.isChecked(), info.getReferer(),
                                info.getRefererOrig(), info.isWifiOnly(), DbUtils2.firstNonEmpty(info.getReferer(),
                                Downloader.shouldHideReferrer(downloader) ? null : referrer),
                                info.getUseReferer(), info.getAdditionalHeaders());

                        // Stored before execute, so the reference holds the task even if
                        // scheduling then fails.
                        fetchTask.set(task);

                        try {
                            // Failure handling is the same as for the resolve tasks: toast the
                            // message unless the dialog is finishing.
                            executorService.execute(task);
                        } catch (Throwable e) {
                            if (!downloadDialog.isFinishing()) {
                                DbUtils2.showToast(downloader.getApplicationContext(), e.getMessage());
                            }
                        }
                    } else {
                        // Recognised hosts are handed to MediaResolveTask with this listener and
                        // the matched LinkSource.
                        MediaResolveTask mediaResolveTask = new MediaResolveTask(this, linkSource);
                        mediaResolveTask.execute();
                    }
                }

                // Reached by every non-torrent path of the resolve stage, whichever task was
                // started.
                return;
            }


            // Download stage: reached when editing, already fetched or a magnet is resolved; an
            // empty name shows an error instead.
            if (name.length() != 0) {
                // Wrapped in a Runnable so it can run either at once or from the Wi-Fi dialog's
                // dismiss handler.
                Runnable downloadRunnable = () -> prepareDownload(info, name, categorySpinner, url,
                        fileNameInput, wifiOnlyCheckBox, optionNotify, optionSuffix, optionSidePreview, resumeCheckBox, chunkSpeed, connectionLimit,
                        titleInput, descriptionInput, chunksSeek, runInBackground, userInput, passwordInput,
                        autoStart, items, errorView, dialog, downloadDialog, checkBox1, checkBox2, checkBox3);

                // The warning appears only when Wi-Fi-only is checked and the device is not on
                // Wi-Fi; otherwise the download is prepared straight away.
                if (wifiOnlyCheckBox.isChecked() && !DbUtils2.isWifiConnected(downloader.getApplicationContext())) {
                    new PromptDialog.Builder(downloader)
                            .cancelable(false)
                            .content(Html.fromHtml(downloader.getString(R.string.war_wifi_only_but_not_connected,
                                    "<b>" + downloader.getString(R.string.wifi_only) + "</b>")))
                            .positiveText(downloader.getString(R.string.action_yes))
                            .negativeText(downloader.getString(R.string.action_no))
                            .onPositive((dialog1, action) -> uncheckBox(wifiOnlyCheckBox, dialog1, action))
                            .onDismiss(new DismissRunnableListener(this, downloadRunnable))
                            .show();
                } else {
                    downloadRunnable.run();
                }
            } else {
                // Same display steps as the empty-URL error: text set, tag cleared, view shown.
                errorView.setText(downloader.getString(R.string.title_error) + ": " + downloader.getString(R.string.err_no_download_location));
                errorView.setTag("");
                errorView.setVisibility(View.VISIBLE);
            }
        }
    }


}
