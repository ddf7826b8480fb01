/*
 * Turns a social-media page URL held in the click listener's info into a media link, then starts a
 * download or offers a choice of posts. doInBackground picks a lookup by linkSource. Reddit can
 * return a map of several links; a single entry is folded into info. The other sources overwrite
 * info's file name, title and URL when their lookup returns a result. onPostExecute then cancels
 * any earlier fetch, starts a FetchTask when there is no map to choose from, and otherwise opens a
 * multi-post dialog.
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

public class SocialMediaFetchTask extends BackgroundTask<Void> {
    public final LinkSource linkSource;
    public final DownloadClickListener2 clickListener;
    /**
     * Set only in the Reddit branch, which is also the only branch that can leave pages non-empty,
     * so the dialog never receives the unset zero.
     */
    public int titleResId;
    public Map<String, Integer> pages;
    /**
     * Filled by findRedditLinks; no other branch here appends to it, so for other sources it stays
     * empty.
     */
    public StringBuilder urlBuilder = new StringBuilder();

    public SocialMediaFetchTask(DownloadClickListener2 clickListener, LinkSource linkSource) {
        this.clickListener = clickListener;
        this.linkSource = linkSource;
    }

    @Override
    public Void doInBackground() {
        try {
            if (linkSource == LinkSource.REDDIT) {
                titleResId = R.string.slide_number_x;
                pages = DbUtils2.findRedditLinks(clickListener.info.getUrl(), clickListener.pendingTask, urlBuilder);

                if (pages != null && pages.size() > 0) {
                    // With exactly one entry, its key becomes the link, and pages is cleared and
                    // nulled so onPostExecute takes the single-download path. For example, one
                    // Reddit link is downloaded at once, while three open the dialog.
                    if (pages.size() == 1) {
                        LinkInfo linkInfo = new LinkInfo(pages.keySet().iterator().next(), clickListener.info.getUrl(), urlBuilder.toString());

                        pages.clear();
                        pages = null;

                        clickListener.info.setFileName(linkInfo.getFileName());
                        clickListener.info.setTitle(linkInfo.getTitle());
                        clickListener.info.setUrl(linkInfo.getUrl());
                    }
                }
            } else if (linkSource == LinkSource.PINTEREST) {
                LinkInfo linkInfo = DbUtils2.findPinterestLink(clickListener.info.getUrl(), clickListener.pendingTask);
                if (linkInfo != null) {
                    clickListener.info.setFileName(linkInfo.getFileName());
                    clickListener.info.setTitle(linkInfo.getTitle());
                    clickListener.info.setUrl(linkInfo.getUrl());
                }
            } else if (linkSource == LinkSource.GOOGLE_APP_IMAGE) {
                LinkInfo linkInfo = DbUtils2.findGoogleImageLink(clickListener.info.getUrl(), clickListener.pendingTask);
                if (linkInfo != null) {
                    clickListener.info.setFileName(linkInfo.getFileName());
                    clickListener.info.setTitle(linkInfo.getTitle());
                    clickListener.info.setUrl(linkInfo.getUrl());
                }
            } else {
                LinkInfo linkInfo = DbUtils2.findGenericLink(clickListener.info.getUrl(), clickListener.pendingTask, true);
                if (linkInfo != null) {
                    clickListener.info.setFileName(linkInfo.getFileName());
                    clickListener.info.setTitle(linkInfo.getTitle());
                    clickListener.info.setUrl(linkInfo.getUrl());
                }
            }
        } catch (Throwable throwable) {

        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The previous fetch is cancelled before a new one is stored, so only the latest one stays
        // running.
        if (clickListener.fetchTask.get() != null)
            clickListener.fetchTask.get().cancel();

        // The page title fills the title box only when the user left it empty.
        if (clickListener.titleInput.length() == 0)
            clickListener.titleInput.setTextProgrammatically(clickListener.info.getPageTitle());

        if (pages == null || pages.size() == 0) {
            // Besides the referer, the text collected in urlBuilder goes into firstNonEmpty as the
            // other choice.
            FetchTask fetchTask = new FetchTask(clickListener.downloader, null, clickListener.info.getUrl(), clickListener.info.getFolder(), clickListener.info.getFinished(), clickListener.info.getUserName(), clickListener.info.getPassword(), clickListener.downloadListener, clickListener.info.getUserAgent(), clickListener.info.getCookies(), true, clickListener.info.isProxy(), clickListener.info.getReferer(), clickListener.info.getRefererOrig(), clickListener.info.isWifiOnly(), DbUtils2.firstNonEmpty(clickListener.info.getReferer(), urlBuilder.toString()), clickListener.info.getUseReferer(), clickListener.info.getAdditionalHeaders());
            // The task is stored before it runs, so a later run of this method can cancel it.
            clickListener.fetchTask.set(fetchTask);

            try {
                // execute can throw, for example when the executor rejects the task. The message
                // is shown as a toast only while the download dialog is not finishing.
                clickListener.executorService.execute(fetchTask);
            } catch (Throwable throwable) {
                if (!clickListener.downloadDialog.isFinishing())
                    DbUtils2.showToast(clickListener.downloader.getApplicationContext(), throwable.getMessage());
            }
        } else {
            MultiPostSocialMediaDownloadDialog multiPostDownloadDialog = new MultiPostSocialMediaDownloadDialog(clickListener.info.getPageTitle(), linkSource, clickListener.resumeCheckBox.isChecked(), clickListener.downloader);
            multiPostDownloadDialog.showDialog(clickListener.downloader, pages, titleResId, urlBuilder.toString());
        }
    }


}
