/*
 * Takes the result of a link's connection, held in the constructor's values, and applies it on the
 * UI thread to the add-download dialog owned by a DownloadConnectListener. It reads and changes
 * that listener's downloadInfo, views, list, reference and executor. run() first copies the link
 * values into downloadInfo and then branches: a torrent link gets a Torrent and a background
 * TorrentResolveTask and stops there, while any other link has its length, resume state, file name
 * and thread rows written into the dialog. All of this sits in one try, so an exception ends the
 * update with a toast instead of escaping the UI thread.
 */
package idm.internet.download.manager;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import acr.browser.lightning.activity.MyAppCompatActivity;

import app.download.DbUtils2;
import app.download.TorrentResolveTask;

import com.aspsine.multithreaddownload.Torrent;
import com.aspsine.multithreaddownload.db.ThreadInfo;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;

/**
 * Runs on the UI thread once the add-download screen's link answered: the server's details go
 * into the download and the dialog shows them (name, size, whether it resumes). A .torrent link
 * is handed to a TorrentResolveTask instead, and the torrent's own controls are shown. The
 * buttons then read Start / Add. The same work as the main screen's DownloadConnectionListener
 * does, on the add-download screen's views.
 */
public class DownloadStartUpdater implements Runnable {
    /**
     * The listener owning the dialog and its views; run() touches those views, so it has to run on
     * the thread that owns them.
     */
    public final DownloadConnectListener l;
    /**
     * Values captured when the connection answered; to see which downloadInfo setter takes each
     * one, read its call in run(), not the field's name.
     */
    public final String url, contentType, etag, referrer, disposition, folderPath;
    public final int connections, timeout, retryCount;
    public final boolean resumeEnabled;
    public final double autoRetry;
    public final boolean interrupted;
    public final String cookies, userAgent;
    public final boolean readTime;
    public final String authorization, proxy;
    public final boolean writeTime, notEnoughSpaceAlertShown;
    public final int priority;
    public final String fileName, mimeType;
    public final boolean resumable;
    public final long fileLength;
    public final int threadCount;
    /**
     * Per-thread progress rows; run() treats null as no rows.
     */
    public final ArrayList<ThreadInfo> threadInfos;

    /**
     * Only stores the values; threadInfos is kept by reference, so run() stamps and lists the very
     * objects the caller passed.
     */
    public DownloadStartUpdater(DownloadConnectListener listener, String url, String contentType, String etag, String referrer,
                                String disposition, String folderPath, int connections, int timeout, int retryCount,
                                boolean resumeEnabled, double autoRetry, boolean interrupted, String cookies, String userAgent,
                                boolean readTime, String authorization, String proxy, boolean writeTime,
                                boolean notEnoughSpaceAlertShown, int priority, String fileName, String mimeType,
                                boolean resumable, long fileLength, int threadCount, ArrayList<ThreadInfo> threadInfos) {
        this.l = listener;
        this.url = url;
        this.contentType = contentType;
        this.etag = etag;
        this.referrer = referrer;
        this.disposition = disposition;
        this.folderPath = folderPath;
        this.connections = connections;
        this.timeout = timeout;
        this.retryCount = retryCount;
        this.resumeEnabled = resumeEnabled;
        this.autoRetry = autoRetry;
        this.interrupted = interrupted;
        this.cookies = cookies;
        this.userAgent = userAgent;
        this.readTime = readTime;
        this.authorization = authorization;
        this.proxy = proxy;
        this.writeTime = writeTime;
        this.notEnoughSpaceAlertShown = notEnoughSpaceAlertShown;
        this.priority = priority;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.resumable = resumable;
        this.fileLength = fileLength;
        this.threadCount = threadCount;
        this.threadInfos = threadInfos;
    }

    @Override
    public void run() {
        Downloader d = l.downloader;
        try {
            // The answer can arrive after the dialog was closed; updating then would only change
            // views nobody sees.
            if (l.dialog == null || !l.dialog.isShowing()) return;
            l.downloadInfo.setUrl(url).setCookies(contentType);
            l.downloadInfo.setAudioUri(etag);
            l.downloadInfo.setUserAgent(disposition);
            l.downloadInfo.setContentEncoding(referrer);
            // An empty folderPath keeps the current referer value and the text already in
            // editText3.
            if (!TextUtils.isEmpty(folderPath)) {
                l.downloadInfo.setReferer(folderPath);
                l.editText3.setTextProgrammatically(folderPath);
            }
            l.downloadInfo.setUseReferer(connections).setLinkType(timeout).setSpecialType(retryCount).setConversionNeeded(resumeEnabled).setRuntime(autoRetry).setM3u8(interrupted)
                    .setIdentifier(cookies).setAdditionalHeaders(userAgent).setM3u8KeyReq(readTime).setInitialUrl(authorization).setAdditionalFields(proxy);
            l.downloadInfo.setM3u8Encrypted(writeTime).setSplitType(notEnoughSpaceAlertShown).setPartCount(priority);
            l.editText2.setTextProgrammatically(url);
            // view1 shows only when isM3u8KeyReq() is true, and that flag was set a line earlier
            // from readTime.
            MyAppCompatActivity.setVisibility(l.view1, l.downloadInfo.isM3u8KeyReq() ? View.VISIBLE : View.GONE);
            l.button1.setVisibility(View.GONE);
            l.button2.setVisibility(View.GONE);
            // A link counts as torrent when torrents are supported and either the name ends in
            // ".torrent" after lowercasing ("Movie.TORRENT" matches) or the MIME type equals
            // "application/x-bittorrent" ignoring case.
            if (DbUtils2.isTorrentSupported()
                    && ((!DbUtils2.isEmpty(fileName) && fileName.toLowerCase().endsWith(".torrent"))
                    || (!DbUtils2.isEmpty(mimeType) && mimeType.equalsIgnoreCase("application/x-bittorrent")))) {
                // A second run for a link that is already a torrent keeps the earlier Torrent,
                // folder and seek bar value instead of resetting them.
                if (!l.downloadInfo.isTorrent()) {
                    Torrent torrent = new Torrent();
                    torrent.setSavePath(DbUtils2.getTorrentConfig(d.getApplicationContext()).getTrackers());
                    l.downloadInfo.setFolder(DbUtils2.readTorrentName(d.getApplicationContext(), l.builder.toString(), 8, false));
                    l.editText3.setTextProgrammatically(l.downloadInfo.getFolder());
                    l.downloadInfo.setTorrent(torrent);
                    l.seekBar2.setProgress(DbUtils2.toProgress(l.downloadInfo.getTorrentUpLimit(), true));
                    l.layout1.setVisibility(View.VISIBLE);
                    l.checkBox6.setChecked(l.downloadInfo.getTorrent().isSequential());
                    l.checkBox6.setVisibility(View.VISIBLE);
                }
                l.fileNameView.setEnabled(false);
                l.checkBox3.setVisibility(View.GONE);
                l.checkBox5.setVisibility(View.GONE);
                l.textView1.setVisibility(View.GONE);
                l.spinner.setVisibility(View.GONE);
                l.layout2.setVisibility(View.GONE);
                l.layout3.setVisibility(View.GONE);
                // Cancels the task stored by an earlier run before the new one replaces it in
                // reference.
                if (l.reference.get() != null) ((TorrentResolveTask) l.reference.get()).cancel();
                TorrentResolveTask task = new TorrentResolveTask(d, l.downloadInfo.getUrl(), l.downloadInfo.getReferer(),
                        l.downloadInfo.getTorrent().ۦۗۘ(), l.callback, l.downloadInfo.isProxy());
                l.reference.set(task);
                // If the executor refuses the task, the message is shown only while the dialog is
                // still open; either way the return below skips the plain-download setup.
                try {
                    l.executor.execute(task);
                } catch (Throwable t) {
                    if (!l.dialog.isDismissed()) DbUtils2.showToast(d.getApplicationContext(), t.getMessage());
                }
                return;
            }
            // Undoes what an earlier torrent run may have hidden or disabled, so a link that stops
            // being a torrent gets its normal controls back.
            l.layout1.setVisibility(View.GONE);
            l.checkBox6.setVisibility(View.GONE);
            l.fileNameView.setEnabled(true);
            l.checkBox3.setVisibility(View.VISIBLE);
            l.checkBox5.setVisibility(View.VISIBLE);
            l.textView1.setVisibility(View.VISIBLE);
            l.spinner.setVisibility(View.VISIBLE);
            l.layout2.setVisibility(View.VISIBLE);
            l.layout3.setVisibility(View.VISIBLE);
            l.editText2.setEnabled(true);
            l.editText1.setEnabled(true);
            l.downloadInfo.setAutoStart(true, false);
            l.downloadInfo.setFetched(true);
            // The same resumable value sets both the resumable and the range-supported flags.
            l.downloadInfo.setResumable(resumable);
            l.downloadInfo.setLength(fileLength);
            l.downloadInfo.setRangeSupported(resumable);
            l.downloadInfo.setContentType(mimeType);
            l.downloadInfo.setType(threadCount);
            // The coloured yes or no word is placed into the link_resume string and rendered as
            // HTML.
            String word = resumable
                    ? "<font color='" + DbUtils2.getResumeColor(d.getApplicationContext()) + "'>" + d.getString(R.string.action_yes) + "</font>"
                    : "<font color='" + DbUtils2.getNoResumeColor(d.getApplicationContext()) + "'>" + d.getString(R.string.action_no) + "</font>";
            l.textView3.setText(Html.fromHtml(d.getString(R.string.link_resume, word)));
            l.progressBar.setVisibility(View.GONE);
            // Clears the error line, including a "-9999" tag ErrorStateUpdater may have left for
            // its tap handler.
            l.textView4.setText("");
            l.textView4.setTag("");
            l.textView4.setVisibility(View.GONE);
            // Merges the names: an empty field takes the server's name, and a typed name without a
            // dot gets the server's extension, so "report" with "data.pdf" becomes "report.pdf"; a
            // typed name with a dot is kept.
            String name = l.fileNameView.getFileNameWithExtension();
            if (name.length() <= 0) {
                l.fileNameView.setFileName(fileName);
            } else if (!name.contains(".") && fileName != null && fileName.contains(".")) {
                l.fileNameView.setFileName(name + fileName.substring(fileName.lastIndexOf('.')));
            }
            l.downloadInfo.setFileName(DbUtils2.cleanFileName(l.fileNameView.getFileNameWithExtension()));
            // l.list is rebuilt from threadInfos, each row stamped with this download's tag, so
            // preview and progress use only the current link's rows.
            l.list.clear();
            if (threadInfos != null) {
                for (ThreadInfo threadInfo : threadInfos) {
                    threadInfo.ۦۗۦ(l.downloadInfo.getTag());
                    l.list.add(threadInfo);
                }
            }
            // A null threadInfos is shown as zero threads.
            DownloadHelper.showDownloadInfo(l.textView2, l.downloadInfo.getLength(), l.downloadInfo.getDownloadedBytes(threadInfos),
                    threadInfos != null ? threadInfos.size() : 0, l.downloadInfo.getRuntime());
            d.setupPreviewButtons(l.view2, l.view3, l.downloadInfo,
                    threadInfos != null && threadInfos.size() > 0 ? threadInfos.get(0) : null);
            l.dialog.setPositiveText(d.getString(R.string.start)).setNeutralText(d.getString(R.string.add));
        } catch (Throwable t) {
            // l.dialog is checked again because the exception may come from a state where it is
            // null.
            if (l.dialog != null && !l.dialog.isDismissed()) DbUtils2.showToast(d.getApplicationContext(), t.getMessage());
        }
    }
}
