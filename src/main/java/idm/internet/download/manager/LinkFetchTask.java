/*
 * Resolves a page link into a direct download link, then starts the download or offers several
 * posts for choice. doInBackground picks a resolver by link source and writes map, sb and
 * titleResId; onPostExecute reads them, so it must run after doInBackground. The dl reference
 * holds the current FetchTask, which is cancelled before a new one is stored.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadJob.DownloadListener2;
import app.download.FetchTask;
import app.download.LinkInfo;
import app.download.LinkSource;
import app.download.MaterialDialog;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class LinkFetchTask extends BackgroundTask<Void> {
    public final Downloader downloader;
    public final LinkSource s;
    public final AtomicReference webRef;
    public final AtomicReference dl;
    public final MaterialEditText e;
    public final DownloadInfo info;
    public final String suffix;
    public final ExecutorService executor;
    public final CheckBox cb;
    public final MaterialDialog md;
    public final DownloadListener2 downloadListener;
    /**
     * Set only for Reddit links, where it titles the multi-post dialog.
     */
    public int titleResId;

    /**
     * Filled by the Reddit lookup; later used as dialog text and as a fallback argument to
     * FetchTask.
     */
    public StringBuilder sb = new StringBuilder();
    /**
     * Links found on a Reddit page. A null or empty map sends onPostExecute down the
     * single-download path.
     */
    public Map<String, Integer> map;

    public LinkFetchTask(Downloader downloader, LinkSource s, DownloadInfo info, AtomicReference webRef, String suffix, AtomicReference dl, MaterialEditText e, DownloadListener2 downloadListener, ExecutorService executor, MaterialDialog md, CheckBox cb) {
        this.downloader = downloader;
        this.s = s;
        this.webRef = webRef;
        this.dl = dl;
        this.e = e;
        this.info = info;
        this.suffix = suffix;
        this.executor = executor;
        this.md = md;
        this.cb = cb;
        this.downloadListener = downloadListener;
    }


    @Override
    public Void doInBackground() {
        // On any failure, info keeps its unresolved URL and onPostExecute still runs.
        try {
            LinkInfo linkInfo = null;
            if (s == LinkSource.REDDIT) {
                titleResId = R.string.slide_number_x;
                map = DbUtils2.findRedditLinks(info.getUrl(), webRef, sb);
                // a single post is resolved directly, several are offered in a dialog afterwards
                if (map != null && map.size() > 0 && map.size() == 1) {
                    // With exactly one post, the link is taken directly and map is nulled. For
                    // example, a map with one entry yields a LinkInfo and a single download, while
                    // three entries leave linkInfo null and lead to the dialog.
                    linkInfo = new LinkInfo(map.keySet().iterator().next(), info.getUrl(), sb.toString());
                    map.clear();
                    map = null;
                }
            } else {
                if (s == LinkSource.PINTEREST) {
                    linkInfo = DbUtils2.findPinterestLink(info.getUrl(), webRef);
                } else if (s == LinkSource.GOOGLE_APP_IMAGE) {
                    linkInfo = DbUtils2.findGoogleImageLink(info.getUrl(), webRef);
                } else {
                    linkInfo = DbUtils2.findGenericLink(info.getUrl(), webRef, true);
                }
            }
            if (linkInfo != null) {
                // The resolved name becomes the download URL. The referer finally holds the link's
                // path, or suffix when the path is empty.
                info.setUrl(linkInfo.getName());
                info.setReferer(linkInfo.getUrl());
                info.setReferer(DbUtils2.firstNonEmpty(linkInfo.getPath(), suffix));
            }
        } catch (Throwable fe) {
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Cancelling the earlier fetch keeps only the newest one running.
        if (dl.get() != null) {
            FetchTask task = (FetchTask) dl.get();
            task.cancel();
        }
        // An empty field is filled with the referer value set during resolution.
        if (e.length() == 0) {
            e.setTextProgrammatically(info.getReferer());
        }
        if (map == null || map.size() == 0) {
            FetchTask task = new FetchTask(downloader, null, info.getUrl(), info.getFolder(), info.getFinished(), info.getUserName(), info.getPassword(), downloadListener, info.getUserAgent(), info.getCookies(), true, info.isProxy(), info.getReferer(), info.getRefererOrig(), info.isWifiOnly(), DbUtils2.firstNonEmpty(info.getReferer(), sb.toString()), info.getUseReferer(), info.getAdditionalHeaders());
            // Storing the task lets a later run cancel it.
            dl.set(task);
            try {
                executor.execute(task);
            } catch (Throwable fe) {
                // An error from execute, for example when the executor rejects the task, is shown
                // only when dialog md is not on screen.
                if (!md.isShowing()) {
                    DbUtils2.showError(downloader.getApplicationContext(), fe.getMessage());
                }
            }
        } else {
            // Several posts are listed for choice, and the checkbox state is passed to the dialog.
            new MultiPostSocialMediaDownloadDialog(info.getReferer(), s, cb.isChecked(), downloader).showDialog(downloader, map, titleResId, sb.toString());
        }
    }
}
