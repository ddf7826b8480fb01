/*
 * Resolves the page URL in the listener's info into a direct media link in the background,
 * choosing the lookup by LinkSource. Afterwards it either opens a multi-item picker or queues a
 * FetchTask. For Reddit, the lookup can return several items in mediaMap; a single item becomes a
 * LinkInfo and the map is cleared, so the picker opens only when two or more items remain.
 * Otherwise any resolved URL and referrer are written into clickListener.info, and onPostExecute
 * builds a FetchTask from that info and runs it on the listener's executor, after cancelling any
 * fetch already stored.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.FetchTask;
import app.download.LinkInfo;
import app.download.LinkSource;

import idm.clone.internet.download.manager.pro.R;

import java.util.Map;

public class MediaResolveTask extends BackgroundTask<Void> {
    /**
     * Set only on the Reddit path, and passed to the picker as its title resource.
     */
    public int titleResId;
    public final DownloadClickListener2 clickListener;
    public final LinkSource linkSource;
    /**
     * Filled by the Reddit lookup. It becomes the single item's third LinkInfo argument, the
     * picker's text, and a fallback for FetchTask.
     */
    public StringBuilder content = new StringBuilder();
    public Map<String, Integer> mediaMap;

    public MediaResolveTask(DownloadClickListener2 clickListener, LinkSource linkSource) {
        this.clickListener = clickListener;
        this.linkSource = linkSource;
    }

    @Override
    public Void doInBackground () {
        try {
            LinkInfo linkInfo;
            if (linkSource == LinkSource.REDDIT) {
                titleResId = R.string.slide_number_x;
                // findRedditLinks writes text into content alongside the map it returns.
                mediaMap = DbUtils2.findRedditLinks(clickListener.info.getUrl(), clickListener.pendingTask, content);
                if (mediaMap != null && mediaMap.size() > 0) {
                    // A map with one key becomes a LinkInfo for that key; a map with three keys
                    // leaves linkInfo null and keeps the map for the picker.
                    if (mediaMap.size() == 1) {
                        linkInfo = new LinkInfo(mediaMap.keySet().iterator().next(), clickListener.info.getUrl(), content.toString());
                        mediaMap.clear();
                        mediaMap = null;
                    } else {
                        linkInfo = null;
                    }
                } else {
                    linkInfo = null;
                }
            } else
                if (linkSource == LinkSource.PINTEREST) {
                    linkInfo = DbUtils2.findPinterestLink(clickListener.info.getUrl(), clickListener.pendingTask);
                } else if (linkSource == LinkSource.GOOGLE_APP_IMAGE) {
                    linkInfo = DbUtils2.findGoogleImageLink(clickListener.info.getUrl(), clickListener.pendingTask);
                } else {
                    // Any other source uses the generic lookup with its flag set to true.
                    linkInfo = DbUtils2.findGenericLink(clickListener.info.getUrl(), clickListener.pendingTask, true);

                }
            if (linkInfo != null) {
                // The resolved name becomes the download URL.
                clickListener.info.setUrl(linkInfo.getName());
                clickListener.info.setReferer(linkInfo.getUrl());
                // This is the referrer value that is kept: the LinkInfo path, or the listener's
                // referrer when the path is empty.
                clickListener.info.setReferer(DbUtils2.firstNonEmpty(linkInfo.getPath(), clickListener.referrer));
            }
        } catch (Throwable e) {
        }
        // Errors in any lookup are swallowed, so onPostExecute still runs with whatever info and
        // mediaMap hold at that point.
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Cancels any stored fetch before either branch, so it does not keep running next to the
        // picker or the new FetchTask.
        if (clickListener.fetchTask.get() != null) {
            clickListener.fetchTask.get().cancel();
        }
        // The referrer field gets the resolved referrer only when it is empty.
        if (clickListener.pathInput.length() == 0) {
            clickListener.pathInput.setTextProgrammatically(clickListener.info.getReferer());
        }
        if (mediaMap != null && mediaMap.size() != 0) {
            new MultiPostSocialMediaDownloadDialog(clickListener.info.getReferer(), linkSource, clickListener.resumeCheckBox.isChecked(), clickListener.downloader).showDialog(clickListener.downloader, mediaMap, titleResId, content.toString());
        } else {
            // The argument after isWifiOnly() falls back to content when the info's referrer is
            // empty.
            FetchTask task = new FetchTask(clickListener.downloader, null, clickListener.info.getUrl(), clickListener.info.getFolder(), clickListener.info.getFinished(), clickListener.info.getUserName(), clickListener.info.getPassword(), clickListener.downloadListener, clickListener.info.getUserAgent(), clickListener.info.getCookies(), true, clickListener.info.isProxy(), clickListener.info.getReferer(), clickListener.info.getRefererOrig(), clickListener.info.isWifiOnly(), DbUtils2.firstNonEmpty(clickListener.info.getReferer(), content.toString()), clickListener.info.getUseReferer(), clickListener.info.getAdditionalHeaders());
            // Stored before execute, so a later resolve can cancel it through the same reference.
            clickListener.fetchTask.set(task);
            try {
                clickListener.executorService.execute(task);
            } catch (Throwable e) {
                // An execute failure is reported only while the download dialog is not finishing.
                if (!clickListener.downloadDialog.isFinishing()) {
                    DbUtils2.showError(clickListener.downloader.getApplicationContext(), e.getMessage());
                }
            }
        }

    }



}
