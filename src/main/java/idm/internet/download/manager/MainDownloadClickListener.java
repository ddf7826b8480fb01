/*
 * Handles the confirm button of the new-download dialog. It checks the typed link, sends
 * multi-item links to their own dialogs, and otherwise either starts the download or probes the
 * link first. Each click runs one of two phases, chosen by the DownloadInfo state and the busy
 * flag. Before the link has been probed, onClick locks the link fields, shows progress and runs a
 * TorrentResolveTask, MainMediaResolveTask or FetchTask on the shared executor. After that, a
 * click checks the location and the Wi-Fi setting and hands everything to startDownloadTask. The
 * running tasks are kept in torrentTaskRef and fetchTaskRef so that a repeat click cancels the old
 * task before replacing it.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;
import acr.browser.lightning.view.FileNameView;

import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.Torrent;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.AppDialog;
import app.download.DbUtils2;
import app.download.DownloadTask5;
import app.download.FetchTask;
import app.download.LinkSource;
import app.download.Sentiment;
import app.download.StorageFile;
import app.download.TorrentFetchCallback;
import app.download.TorrentResolveTask;

import idm.clone.internet.download.manager.pro.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainDownloadClickListener implements AppDialog.ButtonClickListener {

    public final MainActivity activity;
    public final DownloadInfo info;
    public final FileNameView fileNameView;
    public final MaterialEditText linkEdit;
    public final MaterialEditText locationEdit;
    public final TextView errorView;
    public final boolean isBatch;
    public final CheckBox optionBox;
    /**
     * Shared flag that the magnet branch of onClick sets to true, so the next click takes the
     * start phase instead of probing again.
     */
    public final AtomicBoolean busy;
    public final MaterialEditText linkEdit2;
    public final MaterialProgressBar progressBar;
    public final MaterialEditText titleEdit;
    public final MaterialEditText descEdit;
    public final AppDialog dialog;
    /**
     * Holds the TorrentResolveTask last started here. It is cast back to TorrentResolveTask on
     * each new resolve so it can be cancelled, which means anything else stored in this raw
     * reference must be of that type.
     */
    public final AtomicReference torrentTaskRef;
    public final TorrentFetchCallback torrentFetchCallback;
    public final ExecutorService executor;
    /**
     * Base path for torrent folders. It goes to makeUniqueName when a torrent gets its own folder,
     * and to the confirm listener built in startDownloadTask.
     */
    public final StringBuilder pathBuilder;
    public final SeekBar progressSeekBar;
    public final LinearLayout progressLayout;
    public final CheckBox progressCheck;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final TextView label;
    public final MaterialBetterSpinner spinner;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    /**
     * Passed to MainMediaResolveTask as the reference its finders read and write content through.
     */
    public final AtomicReference resultRef;
    /**
     * Holds the FetchTask last started. MainMediaResolveTask cancels and replaces it through the
     * same reference, so both classes always cancel the previous probe first.
     */
    public final AtomicReference fetchTaskRef;
    public final DownloadTask5.DownloadListener2 listener;
    /**
     * Fallback referer that resolveReferer merges with info's own referer for the direct
     * FetchTask.
     */
    public final String referer;
    public final CheckBox wifiOnlyBox;
    public final CheckBox recursiveBox;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    public final MaterialEditText extraEdit1;
    public final MaterialEditText extraEdit2;
    public final boolean flagA;
    public final List list;
    public final CheckBox checkBox6;
    /**
     * Not read by onClick. It is only forwarded to startDownloadTask and from there to the start
     * task and the confirm listener.
     */
    public final AtomicBoolean busy2;
    public final CheckBox checkBox7;
    public final CheckBox checkBox8;
    public final boolean flagC;

    /**
     * Only stores the references it is given. The widgets and atomics are shared with the caller,
     * so any state this listener changes through them is visible to whoever passed them in.
     */
    public MainDownloadClickListener(MainActivity activity,
                                 DownloadInfo info,
                                 FileNameView fileNameView,
                                 MaterialEditText linkEdit,
                                 MaterialEditText locationEdit,
                                 TextView errorView,
                                 boolean isBatch,
                                 CheckBox optionBox,
                                 AtomicBoolean busy,
                                 MaterialEditText linkEdit2,
                                 MaterialProgressBar progressBar,
                                 MaterialEditText titleEdit,
                                 MaterialEditText descEdit,
                                 AppDialog dialog,
                                 AtomicReference torrentTaskRef,
                                 TorrentFetchCallback torrentFetchCallback,
                                 ExecutorService executor,
                                 StringBuilder pathBuilder,
                                 SeekBar progressSeekBar,
                                 LinearLayout progressLayout,
                                 CheckBox progressCheck,
                                 CheckBox checkBox2,
                                 CheckBox checkBox3,
                                 TextView label,
                                 MaterialBetterSpinner spinner,
                                 LinearLayout layout1,
                                 LinearLayout layout2,
                                 AtomicReference resultRef,
                                 AtomicReference fetchTaskRef,
                                 DownloadTask5.DownloadListener2 listener2,
                                 String referer,
                                 CheckBox wifiOnlyBox,
                                 CheckBox recursiveBox,
                                 SeekBar seekBar1,
                                 SeekBar seekBar2,
                                 MaterialEditText extraEdit1,
                                 MaterialEditText extraEdit2,
                                 boolean flagA,
                                 List list,
                                 CheckBox checkBox6,
                                 AtomicBoolean flag,
                                 CheckBox checkBox7,
                                 CheckBox checkBox8,
                                 boolean flagC) {
        this.activity = activity;
        this.info = info;
        this.fileNameView = fileNameView;
        this.linkEdit = linkEdit;
        this.locationEdit = locationEdit;
        this.errorView = errorView;
        this.isBatch = isBatch;
        this.optionBox = optionBox;
        this.busy = busy;
        this.linkEdit2 = linkEdit2;
        this.progressBar = progressBar;
        this.titleEdit = titleEdit;
        this.descEdit = descEdit;
        this.dialog = dialog;
        this.torrentTaskRef = torrentTaskRef;
        this.torrentFetchCallback = torrentFetchCallback;
        this.executor = executor;
        this.pathBuilder = pathBuilder;
        this.progressSeekBar = progressSeekBar;
        this.progressLayout = progressLayout;
        this.progressCheck = progressCheck;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.label = label;
        this.spinner = spinner;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.resultRef = resultRef;
        this.fetchTaskRef = fetchTaskRef;
        this.listener = listener2;
        this.referer = referer;
        this.wifiOnlyBox = wifiOnlyBox;
        this.recursiveBox = recursiveBox;
        this.seekBar1 = seekBar1;
        this.seekBar2 = seekBar2;
        this.extraEdit1 = extraEdit1;
        this.extraEdit2 = extraEdit2;
        this.flagA = flagA;
        this.list = list;
        this.checkBox6 = checkBox6;
        this.busy2 = flag;
        this.checkBox7 = checkBox7;
        this.checkBox8 = checkBox8;
        this.flagC = flagC;
    }

    /**
     * Runs MainStartTask (the Start button) with error toasts turned off.
     */
    private void startDownloadTask(DownloadInfo info2,
                                   String location,
                                   MaterialBetterSpinner spinner,
                                   String link,
                                   FileNameView fileNameView,
                                   CheckBox wifiOnlyBox,
                                   CheckBox checkBox2,
                                   CheckBox checkBox3,
                                   CheckBox recursiveBox,
                                   CheckBox optionBox,
                                   SeekBar seekBar1,
                                   SeekBar seekBar2,
                                   MaterialEditText titleEdit,
                                   MaterialEditText descEdit,
                                   SeekBar progressSeekBar,
                                   CheckBox progressCheck,
                                   MaterialEditText extraEdit1,
                                   MaterialEditText extraEdit2,
                                   boolean flagA,
                                   List list,
                                   TextView errorView,
                                   AppDialog clickedDialog,
                                   AppDialog dialog,
                                   CheckBox checkBox6,
                                   AtomicBoolean flag2,
                                   CheckBox checkBox7,
                                   CheckBox checkBox8,
                                   boolean flagC) {
        // The Start button's task is MainStartTask, led by the dialog's confirm listener (whose own task, for Add, is PrepareDownloadTask).
        DownloadConfirmListener confirm = new DownloadConfirmListener(activity, linkEdit, locationEdit, info2, fileNameView, errorView, spinner, wifiOnlyBox, checkBox2, checkBox3, recursiveBox, optionBox, seekBar1, seekBar2, titleEdit, descEdit, progressSeekBar, progressCheck, extraEdit1, extraEdit2, flagA, list, (app.download.MaterialDialog) dialog, checkBox6, flag2, checkBox7, checkBox8, flagC, pathBuilder);
        // clickedDialog is the dialog whose button was pressed, and dialog is the one this
        // listener was built with. Both, like the dialog handed to the confirm listener, are cast
        // to app.download.MaterialDialog, which throws ClassCastException before anything runs if
        // either is a different AppDialog.
        new MainStartTask(confirm, activity, true, info2, location, spinner, link, fileNameView, wifiOnlyBox, checkBox2, checkBox3, recursiveBox, optionBox, seekBar1, seekBar2, titleEdit, descEdit, progressSeekBar, progressCheck, extraEdit1, extraEdit2, flagA, list, errorView, (app.download.MaterialDialog) clickedDialog, (app.download.MaterialDialog) dialog, checkBox6, flag2, checkBox7, checkBox8, flagC).setEnableErrorToast(false).execute();
    }

    /**
     * Clears the Wi-Fi-only box. It is used as the No handler of the Wi-Fi warning, and its dialog
     * and sentiment arguments are ignored.
     */
    public static void uncheck(CheckBox checkBox, AppDialog dialog, Sentiment sentiment) {
        checkBox.setChecked(false);
    }

    @Override
    public void onClick(AppDialog clickedDialog, Sentiment action) {
        // The file name field stays locked only for an online torrent. In every other case it is
        // unlocked before the link is read.
        if (!info.isTorrent() || !DbUtils2.isOnline()) {
            fileNameView.setEnabled(true);
        }
        String link = DbUtils2.readText(linkEdit);
        String location = DbUtils2.readText(locationEdit);
        // An empty link shows an error, clears the error tag and returns. The dialog stays open
        // and info is not touched.
        if (link.length() == 0) {
            errorView.setText(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_link));
            errorView.setTag("");
            errorView.setVisibility(View.VISIBLE);
            return;
        }
        // In single mode, a MEGA_FOLDER link, a Tumblr link or a Twitter link opens its own
        // loader, carrying over optionBox's state, and then closes this dialog. Batch mode skips
        // all three checks, so such links go down the regular path below.
        if (!isBatch && DbUtils2.detectLinkSource(link) == LinkSource.MEGA_FOLDER) {
            new MegaFolderDialog(activity, link, optionBox.isChecked(), activity).loadFiles();
            clickedDialog.dismiss();
            return;
        }
        if (!isBatch && DbUtils2.isTumblr(link)) {
            new MultiPostSocialMediaDownloadDialog(link, LinkSource.TUMBLR, optionBox.isChecked(), activity).load(activity);
            clickedDialog.dismiss();
            return;
        }
        if (!isBatch && DbUtils2.isTwitter(link)) {
            new MultiPostSocialMediaDownloadDialog(link, LinkSource.TWITTER, optionBox.isChecked(), activity).load(activity);
            clickedDialog.dismiss();
            return;
        }
        // Start-phase test. If info is being edited, has already been fetched, or busy was set by
        // the magnet branch, the link counts as probed and this click starts the download.
        // Otherwise this click probes the link. For example, the first click on a magnet link sets
        // busy, so the second click starts it.
        boolean ready = info.isEditing() || info.isFetched() || busy.get();
        if (ready) {
            // A location is required only when starting. The torrent paths fill locationEdit
            // themselves with the torrents folder under pathBuilder.
            if (DbUtils2.isBlank(location)) {
                errorView.setText(activity.getString(R.string.title_error) + ": " + activity.getString(R.string.err_no_download_location));
                errorView.setTag("");
                errorView.setVisibility(View.VISIBLE);
                return;
            }
            // The start is wrapped in a runnable so the Wi-Fi warning can run it later. link and
            // location are the values read at the top of this click.
            Runnable runnable = () -> this.startDownloadTask(info, location, spinner, link, fileNameView, wifiOnlyBox, checkBox2, checkBox3, recursiveBox, optionBox, seekBar1, seekBar2, titleEdit, descEdit, progressSeekBar, progressCheck, extraEdit1, extraEdit2, flagA, list, errorView, clickedDialog, dialog, checkBox6, busy2, checkBox7, checkBox8, flagC);
            // When Wi-Fi only is checked but Wi-Fi is not connected, a non-cancelable warning is
            // shown and the start runnable is handed to its dismiss listener. The No button also
            // unchecks Wi-Fi only. Without the warning, the download starts at once.
            if (wifiOnlyBox.isChecked() && !DbUtils2.isWifiConnected(activity.getApplicationContext())) {
                new AppDialog.DialogBuilder(activity).cancelable(false).content(Html.fromHtml(activity.getString(R.string.war_wifi_only_but_not_connected, "<b>" + activity.getString(R.string.wifi_only) + "</b>"))).positiveText(activity.getString(R.string.action_yes)).negativeText(activity.getString(R.string.action_no)).onNegative((wifiDialog, sentiment) -> {
                    uncheck(wifiOnlyBox, wifiDialog, sentiment);
                }).onDismiss(new RunnableDismissListener(runnable)).show();
                return;
            } else {
                runnable.run();
                return;
            }
        } else {
            // Probe phase. The link fields are locked and progress is shown while a task runs. The
            // error is cleared, and the link and the trimmed title and description texts are
            // written into info as its URL and credentials.
            linkEdit.setEnabled(false);
            linkEdit2.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            errorView.setText("");
            errorView.setTag("");
            errorView.setVisibility(View.GONE);
            info.setUrl(link);
            info.setCredentials(titleEdit.getText().toString().trim(), descEdit.getText().toString().trim());
            // When offline, torrent handling is skipped entirely and torrentMode below is false,
            // so the regular layout and FetchTask path runs.
            if (DbUtils2.isOnline()) {
                // For info already marked as a torrent, the buttons are relabelled Start/Add and
                // the torrent is resolved again after cancelling any earlier resolve. On success
                // the method returns here without changing the layout.
                if (info.isTorrent()) {
                    dialog.setPositiveText(activity.getString(R.string.start)).setNegativeText(activity.getString(R.string.add));
                    if (torrentTaskRef.get() != null) {
                        ((TorrentResolveTask) torrentTaskRef.get()).cancel();
                    }
                    TorrentResolveTask task = new TorrentResolveTask(activity, info.getUrl(), info.getReferer(), info.getTorrent().ۦۗۘ(), torrentFetchCallback, info.isProxy());
                    torrentTaskRef.set(task);
                    try {
                        executor.execute(task);
                        return;
                    } catch (Throwable th2) {
                        // If execute throws, for example with RejectedExecutionException from a
                        // shut-down executor, the message is toasted unless the dialog is already
                        // dismissed.
                        if (dialog.isDismissed()) {
                            return;
                        }
                        DbUtils2.showToast(activity.getApplicationContext(), th2.getMessage());
                        return;
                    }
                }
                // Detects torrents that info does not yet know about: an existing local file
                // ending in .torrent, or a magnet URI. Both cases create a Torrent that saves to
                // the default directory, give info a unique folder under pathBuilder and put that
                // folder in locationEdit, so the location check on the next click has a value.
                try {
                    if (!DbUtils2.isBlank(info.getUrl())) {
                        StorageFile file = new StorageFile(info.getUrl());
                        if (file.exists() && file.isFile()) {
                            // The name is lowercased first, so "Movie.TORRENT" matches. An
                            // existing file with any other extension is left to the regular path.
                            if (file.getFileName().toLowerCase().endsWith(".torrent")) {
                                Torrent torrent = new Torrent();
                                torrent.setSavePath(DbUtils2.getSettings(activity.getApplicationContext()).getDefaultDir());
                                info.setFolder(DbUtils2.makeUniqueName(activity.getApplicationContext(), pathBuilder.toString(), 8, false));
                                locationEdit.setTextProgrammatically(info.getFolder());
                                info.setTorrent(torrent);
                                if (torrentTaskRef.get() != null) {
                                    ((TorrentResolveTask) torrentTaskRef.get()).cancel();
                                }
                                TorrentResolveTask task2 = new TorrentResolveTask(activity, info.getUrl(), info.getReferer(), info.getTorrent().ۦۗۘ(), torrentFetchCallback, info.isProxy());
                                torrentTaskRef.set(task2);
                                try {
                                    executor.execute(task2);
                                } catch (Throwable th22) {
                                    if (!dialog.isDismissed()) {
                                        DbUtils2.showToast(activity.getApplicationContext(), th22.getMessage());
                                    }
                                }
                            }
                        } else {
                            // Anything that is not an existing file is parsed as a URI. Only the
                            // magnet scheme, in any letter case, is handled here: "magnet:?xt=..."
                            // matches, while an http link falls through.
                            Uri parse = Uri.parse(info.getUrl());
                            if (parse != null && parse.getScheme() != null && parse.getScheme().equalsIgnoreCase("magnet")) {
                                Torrent torrent2 = new Torrent();
                                torrent2.setSavePath(DbUtils2.getSettings(activity.getApplicationContext()).getDefaultDir());
                                info.setFolder(DbUtils2.makeUniqueName(activity.getApplicationContext(), pathBuilder.toString(), 8, false));
                                locationEdit.setTextProgrammatically(info.getFolder());
                                info.setTorrent(torrent2);
                                // Only the magnet branch sets busy and relabels the buttons. The
                                // .torrent file branch leaves both unchanged.
                                busy.set(true);
                                DbUtils2.prepareMagnet(info);
                                dialog.setPositiveText(activity.getString(R.string.start)).setNegativeText(activity.getString(R.string.add));
                                if (torrentTaskRef.get() != null) {
                                    ((TorrentResolveTask) torrentTaskRef.get()).cancel();
                                }
                                TorrentResolveTask task3 = new TorrentResolveTask(activity, info.getUrl(), info.getReferer(), info.getTorrent().ۦۗۘ(), torrentFetchCallback, info.isProxy());
                                torrentTaskRef.set(task3);
                                try {
                                    executor.execute(task3);
                                } catch (Throwable th222) {
                                    if (!dialog.isDismissed()) {
                                        DbUtils2.showToast(activity.getApplicationContext(), th222.getMessage());
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    // a failed torrent check leaves the link to the regular handling below
                }
            }
            // Read after the checks above, so a Torrent set on info during this click is taken
            // into account when choosing the layout.
            boolean torrentMode = info.isTorrent() && DbUtils2.isOnline();
            if (!torrentMode) {
                // Regular layout: the torrent progress controls are hidden and the name, options,
                // spinner and both option rows are shown.
                progressLayout.setVisibility(View.GONE);
                progressCheck.setVisibility(View.GONE);
                fileNameView.setEnabled(true);
                checkBox2.setVisibility(View.VISIBLE);
                checkBox3.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                layout1.setVisibility(View.VISIBLE);
                layout2.setVisibility(View.VISIBLE);
                LinkSource linkSource;
                // The checks run in order and the first match wins. A link that matches none gets
                // NONE and is fetched as typed.
                if (DbUtils2.isReddit(info.getUrl())) {
                    linkSource = LinkSource.REDDIT;
                } else if (DbUtils2.isPinterest(info.getUrl())) {
                    linkSource = LinkSource.PINTEREST;
                } else if (DbUtils2.isGoogleImage(info.getUrl())) {
                    linkSource = LinkSource.GOOGLE_APP_IMAGE;
                } else if (DbUtils2.isTikTok(info.getUrl())) {
                    linkSource = LinkSource.TIKTOK;
                } else {
                    linkSource = LinkSource.NONE;
                }
                // In single mode, recognised media pages go to MainMediaResolveTask, which finds
                // the real link and then either fetches it or shows a picker. Batch mode always
                // fetches the typed link.
                if (!isBatch && linkSource != LinkSource.NONE) {
                    new MainMediaResolveTask(activity, linkSource, info, resultRef, fetchTaskRef, linkEdit2, listener, executor, dialog, optionBox).execute();
                    return;
                }
                // Cancels the previous probe so only the newest FetchTask reports to listener.
                if (fetchTaskRef.get() != null) {
                    ((FetchTask) fetchTaskRef.get()).cancel();
                }
                // The link is probed with info's URL, folder, credentials, user agent, cookies and
                // headers. resolveReferer combines info's referer with this listener's referer.
                FetchTask task4 = new FetchTask(activity, null, info.getUrl(), info.getFolder(), info.getFinished(), info.getUserName(), info.getPassword(), listener, info.getUserAgent(), info.getCookies(), true, optionBox.isChecked(), info.getReferer(), info.getRefererOrig(), info.isWifiOnly(), DbUtils2.resolveReferer(info.getReferer(), referer), info.getUseReferer(), info.getAdditionalHeaders());
                fetchTaskRef.set(task4);
                try {
                    executor.execute(task4);
                    return;
                } catch (Throwable th2222) {
                    if (dialog.isDismissed()) {
                        return;
                    }
                    DbUtils2.showToast(activity.getApplicationContext(), th2222.getMessage());
                    return;
                }
            }
            // Torrent layout, reached only when info became a torrent during this click. The
            // upload limit is shown on the seek bar through toPercent, the file name is locked and
            // the regular options are hidden.
            progressSeekBar.setProgress(DbUtils2.toPercent(info.getTorrentUpLimit(), true));
            progressLayout.setVisibility(View.VISIBLE);
            progressCheck.setVisibility(View.VISIBLE);
            fileNameView.setEnabled(false);
            checkBox2.setVisibility(View.GONE);
            checkBox3.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.GONE);
        }
    }
}
