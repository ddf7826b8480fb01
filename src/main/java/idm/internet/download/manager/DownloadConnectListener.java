/*
 * Receives the connect-phase callbacks of a download task for the add-download dialog. It moves
 * each outcome onto the UI by posting a runnable built with this listener on uiHandler:
 * ConnectingStateUpdater on pause, DownloadStartUpdater on success and ErrorStateUpdater on
 * failure. A stream playlist result first flags streams that are already saved, then posts
 * DownloadSettingsRunnable. applyDownloadSettings gives outside code access to the private
 * startDownload, which opens the captured-links dialog and closes the given dialog.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.FileNameView;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import app.download.CapturedLinksDialog;
import app.download.DbUtils2;
import app.download.DownloadDatabase;
import app.download.DownloadSettingsRunnable;
import app.download.DownloadTask3;
import app.download.DownloadTask5;
import app.download.TorrentFetchCallback;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import app.download.DownloadException;
import app.download.MaterialDialog;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Connect-step listener for the add-download dialog. It keeps the dialog's widgets so the UI
 * runnables it posts can read and change them. Every callback that ends a connect attempt calls
 * setSecureUri(false), undoing the setSecureUri(true) set in onConnecting.
 */
public class DownloadConnectListener implements DownloadTask5.DownloadListener2 {

    public final Downloader downloader;
    public final DownloadInfo downloadInfo;
    public final MaterialDialog dialog;
    public final CheckBox checkBox1;
    public final CheckBox checkBox2;
    public final CheckBox checkBox3;
    public final CheckBox checkBox4;
    public final CheckBox checkBox5;
    public final SeekBar seekBar1;
    public final SeekBar seekBar2;
    public final MaterialEditText editText1;
    public final MaterialEditText editText2;
    /**
     * Set false in onM3u8Connected before the settings runnable is posted. It is also passed on to
     * that runnable and, through startDownload, to DownloadDialogAdapter.
     */
    public final AtomicBoolean connecting;
    public final CheckBox checkBox6;
    public final LinearLayout layout1;
    public final TextView textView1;
    public final FileNameView fileNameView;
    public final MaterialBetterSpinner spinner;
    public final AppCompatButton button1;
    public final AppCompatButton button2;
    public final View view3;
    public final View view1;
    public final LinearLayout layout2;
    public final LinearLayout layout3;
    public final CheckBox checkBox7;
    public final View view2;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final MaterialProgressBar progressBar;

    public final AtomicReference reference;
    public final MaterialEditText editText3;
    public final List list;
    /**
     * Callbacks post their widget updates here instead of changing views inside the callback.
     */
    public final Handler uiHandler;
    public final ExecutorService executor;
    public final String url;
    public final StringBuilder builder;
    public final TorrentFetchCallback callback;

    /**
     * Stores each argument as given. Parameter order differs from field order, so callers must
     * pass the widgets in the order shown here.
     */
    public DownloadConnectListener(Downloader downloader, final DownloadInfo downloadInfo, final MaterialDialog dialog, final AtomicBoolean connecting, final Handler handler, final String url, final CheckBox checkBox1, final CheckBox checkBox2, final CheckBox checkBox3, final CheckBox checkBox4, final CheckBox checkBox5, final SeekBar seekBar1, final MaterialEditText editText1, final MaterialEditText editText2, final View view1, final StringBuilder builder, final MaterialEditText editText3, final SeekBar seekBar2, final LinearLayout layout1, final CheckBox checkBox6, final FileNameView fileNameView, final TextView textView1, final MaterialBetterSpinner spinner, final LinearLayout layout2, final LinearLayout layout3, final AtomicReference reference, final TorrentFetchCallback callback, final ExecutorService executor, final List list, final TextView textView2, final TextView textView3, final MaterialProgressBar progressBar, final TextView textView4, final CheckBox checkBox7, final View view2, final View view3, final AppCompatButton button1, final AppCompatButton button2) {
        super();
        this.downloader = downloader;
        this.downloadInfo = downloadInfo;
        this.dialog = dialog;
        this.connecting = connecting;
        this.uiHandler = handler;
        this.url = url;
        this.checkBox1 = checkBox1;
        this.checkBox2 = checkBox2;
        this.checkBox3 = checkBox3;
        this.checkBox4 = checkBox4;
        this.checkBox5 = checkBox5;
        this.seekBar1 = seekBar1;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.reference = reference;
        this.list = list;
        this.executor = executor;
        this.builder = builder;
        this.callback = callback;
        this.editText3 = editText3;
        this.checkBox6 = checkBox6;
        this.layout1 = layout1;
        this.textView1 = textView1;
        this.fileNameView = fileNameView;
        this.spinner = spinner;
        this.button1 = button1;
        this.button2 = button2;
        this.view1 = view1;
        this.layout2 = layout2;
        this.layout3 = layout3;
        this.progressBar = progressBar;
        this.view2 = view2;
        this.seekBar2 = seekBar2;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.checkBox7 = checkBox7;
        this.view3 = view3;
        this.textView4 = textView4;
    }

    /**
     * Handles a stream playlist result. After flagging duplicates, it ends the connect attempt and
     * posts DownloadSettingsRunnable with the stream list and the four int and string values
     * received.
     */
    @Override
    public void onM3u8Connected(final List<DownloadTask3> list, final long size, final int proxyType, final String proxyServer, int proxyPort, int usernameLen) {

        // Mark the streams whose URL is already among the saved downloads
        try {
            // The saved-download check runs only when isSecureUri() is true and the stream list is
            // non-empty. Any failure in it, a database error included, is swallowed so the dialog
            // still gets updated below.
            if (downloadInfo.isSecureUri() && list != null && list.size() > 0) {
                // All saved downloads are loaded once before the loops, so every stream is
                // compared with the same list.
                final List<DownloadInfo> list2 = DownloadDatabase.getInstance(downloader.getApplicationContext()).getAll();
                final Iterator<DownloadTask3> iterator = list.iterator();
                while (iterator.hasNext()) {
                    final DownloadTask3 mq = iterator.next();
                    // Each stream is compared with every saved download. The inner loop stops at
                    // the first match, so a stream is flagged at most once. Saved entries whose
                    // getIdentifier() is empty are never compared.
                    final Iterator<DownloadInfo> iterator2 = list2.iterator();
                    while (iterator2.hasNext()) {
                        final DownloadInfo info = iterator2.next();
                        if (!TextUtils.isEmpty(info.getIdentifier())) {
                            if (DbUtils2.isSameUrl(info.getIdentifier(), mq.getUrl(false))) {
                                mq.setExisting(true);
                                break;
                            }
                            continue;
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }

        // The reset runs even when the duplicate check above was skipped or failed.
        downloadInfo.setSecureUri(false);
        // The flag is cleared before posting, so it already reads false when the runnable runs.
        connecting.set(false);
        uiHandler.post(new DownloadSettingsRunnable(this, list, downloadInfo, url, checkBox1, checkBox2, checkBox3, checkBox4, checkBox5, seekBar1, proxyType, proxyServer, proxyPort, usernameLen, connecting, dialog));
    }

    /**
     * Opens a CapturedLinksDialog for the streams with the chosen options, then closes the given
     * dialog. The referer argument is DbUtils2.firstNonEmpty of the download's referer and s. The
     * seek bar value passed is its progress plus one, so progress 0 gives 1 and progress 7 gives
     * 8. isSecureUri() is read at call time.
     */
    private void startDownload(final List list, final DownloadInfo downloadInfo, final String s, final CheckBox checkBox, final CheckBox checkBox2, final CheckBox checkBox3, final CheckBox checkBox4, final CheckBox checkBox5, final SeekBar seekBar, final int n, final String s2, final int n2, final int n3, final AtomicBoolean atomicBoolean, final MaterialDialog materialDialog) {
        new CapturedLinksDialog(this.downloader, list, DbUtils2.firstNonEmpty(downloadInfo.getReferer(), s), downloadInfo.getUserAgent(), downloadInfo.getReferer(), checkBox.isChecked(), checkBox2.isChecked(), checkBox3.isChecked(), checkBox4.isChecked(), checkBox5.isChecked(), seekBar.getProgress() + 1, n, s2, n2, n3, downloadInfo.isSecureUri(), new DownloadDialogAdapter(this, atomicBoolean)).showLinks();
        // A null dialog is allowed. A failure in dismiss is ignored, so the links dialog stays
        // open.
        if (materialDialog != null) {
            try {
                materialDialog.dismiss();
            } catch (Throwable t) {
            }
        }
    }

    @Override
    public void onConnecting() {
        this.downloadInfo.setSecureUri(true);
        // The positive button is relabelled start and the neutral one add. This runs directly on
        // the calling thread, not through uiHandler.
        this.dialog.setPositiveText(this.downloader.getString(R.string.start)).setNeutralText(this.downloader.getString(R.string.add));
    }

    @Override
    public void onConnectPaused() {
        this.downloadInfo.setSecureUri(false);
        // The updater gets this listener so it can reach the dialog's widgets.
        this.uiHandler.post(new ConnectingStateUpdater(this));
    }

    @Override
    public void onConnected(final String s, final String s2, final String s3, final long n, final long n2, final boolean b, final String s4, final int n3, final String s5, final String s6, final ArrayList<ThreadInfo> list, final boolean b2, final String s7, final int n4, final String s8, final int n5, final int n6, final String s9, final boolean b3, final double n7, final boolean b4, final boolean b5, final boolean b6, final int n8, final String s10, final String s11, final boolean b7, final String s12, final String s13) {
        this.downloadInfo.setSecureUri(false);
        // The arguments are reordered on the way, for example s8 comes second and s2 third, so a
        // change to either signature needs a matching change here.
        this.uiHandler.post(new DownloadStartUpdater(this, s, s8, s2, s6, s3, s7, n4, n5, n6, b3, n7, b2, s10, s11, b7, s12, s13, b5, b6, n8, s4, s5, b, n2, n3, list));
    }

    /**
     * Has no effect here: no dialog state changes for this event.
     */
    @Override
    public void onConnectTorrent(final String s) {
    }

    /**
     * Has no effect here.
     */
    @Override
    public void onCreateFile(final long n, final long n2) {
    }

    @Override
    public void onConnectFailed(final DownloadException ex, final int n, final long n2) {
        this.downloadInfo.setSecureUri(false);
        // The updater receives the code, the exception and the long value in the order n, ex, n2.
        this.uiHandler.post(new ErrorStateUpdater(this, n, ex, n2));
    }

    @Override
    public void onConnectCanceled() {
        // Unlike the other ending callbacks, a cancel posts nothing to the UI.
        this.downloadInfo.setSecureUri(false);
    }

    @Override
    public boolean isLowBattery(final Context context) {
        // Returns false whatever the context.
        return false;
    }

    @Override
    public boolean isDataUsageExceededLimitInCurrentSession() {
        // Returns false in every case.
        return false;
    }

    /**
     * Has no effect here.
     */
    @Override
    public void onPotentialM3u8AesKey(final int n, final String s, final String s2, final String s3, final String s4) {
    }

    /**
     * Has no effect here.
     */
    @Override
    public void onResourcesNotFetched(final int n, final Set<String> set, final boolean b) {
    }

    /**
     * Has no effect here: the response data is not used by this listener.
     */
    @Override
    public void onResponse(final String s, final int n, final int n2, final int n3, final String s2, final String s3, final String s4, final String s5, final String s6, final String s7, final long n4, final boolean b, final String s8, final String s9, final List<DownloadTask3> list, final String s10, final boolean b2, final String s11, final int n5, final int n6, final int n7, final String s12, final boolean b3, final String s13, final String s14) {
    }

    /**
     * Static entry to the private startDownload with the same arguments. Its parameter list
     * matches the values onM3u8Connected passes to DownloadSettingsRunnable.
     */
    public static void applyDownloadSettings(final DownloadConnectListener downloadConnectListener, final List list, final DownloadInfo downloadInfo, final String s, final CheckBox checkBox, final CheckBox checkBox2, final CheckBox checkBox3, final CheckBox checkBox4, final CheckBox checkBox5, final SeekBar seekBar, final int n, final String s2, final int n2, final int n3, final AtomicBoolean atomicBoolean, final MaterialDialog materialDialog) {
        downloadConnectListener.startDownload(list, downloadInfo, s, checkBox, checkBox2, checkBox3, checkBox4, checkBox5, seekBar, n, s2, n2, n3, atomicBoolean, materialDialog);
    }
}
