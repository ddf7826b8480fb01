/*
 * Turns a media page link into a direct media link in the background, then probes it or offers a
 * choice of items. doInBackground picks a DbUtils2 finder by linkSource and writes a single result
 * back into info. onPostExecute cancels the FetchTask held in fetchTaskRef, then either starts and
 * stores a new one for info's URL or, when several items were found, lists them in a
 * MultiPostSocialMediaDownloadDialog. mediaMap and dialogTitleRes carry a multi-item result from
 * the first phase to the second.
 */
package idm.internet.download.manager;

import acr.browser.lightning.dialog.MultiPostSocialMediaDownloadDialog;

import app.download.AppDialog;
import app.download.BackgroundTask;
import app.download.DbUtils2;
import app.download.DownloadTask5;
import app.download.FetchTask;
import app.download.LinkInfo;
import app.download.LinkSource;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public class MainMediaResolveTask extends BackgroundTask<Void> {
    public final MainActivity mainActivity;
    public final LinkSource linkSource;
    public final DownloadInfo info;
    public final AtomicReference contentRef;
    public final AtomicReference fetchTaskRef;
    public final MaterialEditText nameEdit;
    public final DownloadTask5.DownloadListener2 progressListener;
    public final ExecutorService executor;
    public final AppDialog dialog;
    public final CheckBox checkBox;
    /**
     * Filled only by findRedditLinks. It is used for the single-item LinkInfo and, through
     * buildLabel, for the fetch label and the picker; for other sources it stays empty.
     */
    public StringBuilder builder = new StringBuilder();
    /**
     * Non-null and non-empty only when the Reddit finder returned two or more items. This is the
     * one case in which onPostExecute shows a picker instead of fetching.
     */
    public Map<String, Integer> mediaMap;
    /**
     * Set only for Reddit links and read only together with mediaMap, so it stays 0 for other
     * sources.
     */
    public int dialogTitleRes;

    public MainMediaResolveTask(MainActivity mainActivity, LinkSource linkSource, DownloadInfo info, AtomicReference contentRef, AtomicReference fetchTaskRef
            , MaterialEditText nameEdit, DownloadTask5.DownloadListener2 progressListener, ExecutorService executor, AppDialog dialog, CheckBox checkBox) {
        this.mainActivity = mainActivity;
        this.linkSource = linkSource;
        this.info = info;
        this.contentRef = contentRef;
        this.fetchTaskRef = fetchTaskRef;
        this.nameEdit = nameEdit;
        this.progressListener = progressListener;
        this.executor = executor;
        this.dialog = dialog;
        this.checkBox = checkBox;
    }

    @Override
    public Void doInBackground() {
        try {
            LinkInfo linkInfo = null;

            if (linkSource == LinkSource.REDDIT) {
                dialogTitleRes = R.string.slide_number_x;
                mediaMap = DbUtils2.findRedditLinks(info.getUrl(), contentRef, builder);

                // A post with a single media item is resolved directly instead of offering a picker
                if (mediaMap != null && mediaMap.size() > 0 && mediaMap.size() == 1) {
                    String link = mediaMap.keySet().iterator().next();

                    linkInfo = new LinkInfo(link, info.getUrl(), builder.toString());

                    // Nulled so that onPostExecute takes the fetch path for the single link
                    // instead of showing a one-item picker.
                    mediaMap.clear();
                    mediaMap = null;
                }
            } else if (linkSource == LinkSource.PINTEREST) {
                linkInfo = DbUtils2.findPinterestLink(info.getUrl(), contentRef);
            } else if (linkSource == LinkSource.GOOGLE_APP_IMAGE) {
                linkInfo = DbUtils2.findGoogleImageLink(info.getUrl(), contentRef);
            } else {
                // TIKTOK, and any other source that is not matched above, uses the generic finder.
                linkInfo = DbUtils2.findGenericLink(info.getUrl(), contentRef, true);
            }

            // With no LinkInfo (no result, or a Reddit map with zero or several items), info keeps
            // its URL and referer.
            if (linkInfo != null) {
                info.setUrl(linkInfo.getTitle());
                info.setReferer(linkInfo.getUrl());
                info.setReferer(linkInfo.getReferer());
            }
        } catch (Throwable e) {

        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The previous probe is cancelled before a new one is started or the picker opens.
        if (fetchTaskRef.get() != null) {
            ((FetchTask) fetchTaskRef.get()).cancel();
        }
        // An empty name field is filled with info's referer after resolving. A name the user has
        // already typed is kept.
        if (nameEdit.length() == 0) {
            nameEdit.setTextProgrammatically(info.getReferer());
        }
        // An empty or null map means a single link, so it is probed with a new FetchTask that is
        // stored in fetchTaskRef for later cancellation.
        if (mediaMap == null || mediaMap.size() == 0) {
            FetchTask fetchTask = new FetchTask(mainActivity, null, info.getUrl(), info.getFolder(),
                    info.getFinished(), info.getUserName(), info.getPassword(), progressListener, info.getUserAgent(), info.getCookies(), true, info.isProxy(),
                    info.getReferer(), info.getRefererOrig(), info.isWifiOnly(), DbUtils2.buildLabel(info.getReferer(), builder),
                    info.getUseReferer(), info.getAdditionalHeaders());
            fetchTaskRef.set(fetchTask);

            try {
                executor.execute(fetchTask);
            } catch (Throwable e) {
                if (!dialog.isAlive()) {
                    DbUtils2.showToast(mainActivity.getApplicationContext(), e.getMessage());
                }
            }
        } else {
            // Several Reddit items: the picker gets the map, the slide title resource and the
            // label built from the collected text, and optionBox's state is passed on.
            new MultiPostSocialMediaDownloadDialog(info.getReferer(), linkSource, checkBox.isChecked(), mainActivity)
                    .showDialog(mainActivity, mediaMap, dialogTitleRes, DbUtils2.buildLabel(info.getReferer(), builder));
        }
    }
}
