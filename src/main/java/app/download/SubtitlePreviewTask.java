/*
 * Fetches a subtitle in the background for preview, caches it in the dialog under its URL and then
 * shows either the preview or an error. A task with more than one thread record is fetched part by
 * part from each thread's URL and joined in order; otherwise the single key URL is fetched. When a
 * fetch returns null and the dialog has no user agent, it is tried once more with the task's URL
 * in the user-agent position.
 */
package app.download;

import acr.browser.lightning.utils.Utils;

import android.app.Activity;
import android.text.TextUtils;

import idm.clone.internet.download.manager.pro.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class SubtitlePreviewTask extends DialogAsyncTask {

    public final LinkMenuClickListener listener;
    public final String key;
    public final byte[] cachedBytes;
    /**
     * Passed to every fetch and used as the join limit; the size is checked after each write, so a
     * joined result can go past it. For example, 3000-byte parts give 3000 after the first and
     * 6000 after the second, which exceeds 5000 and stops the loop.
     */
    public int maxBytes = 5000;

    public byte[] subtitle;


    public SubtitlePreviewTask(LinkMenuClickListener listener, Activity activity,
                        String key, byte[] cachedBytes) {
        super(activity);
        this.listener = listener;
        this.key = key;
        this.cachedBytes = cachedBytes;
    }

    @Override
    public Void doInBackground() throws DownloadException, IOException {

        if (listener.task.getThreads() != null && listener.task.getThreads().size() > 1) {

            //Subtitle split into several parts: join them until maxBytes is exceeded.
            ByteArrayOutputStream subtitleStream = new ByteArrayOutputStream();

            try {
                for (int i = 0; i < listener.task.getThreads().size(); i++) {

                    // Each call gets a fresh AtomicInteger, so every part fetch starts with the
                    // dialog's full retry count.
                    byte[] tempSubtitle = DbUtils2.fetchSubtitle
                            (listener.task.getThreads().get(i).getUrl(),
                                    listener.holder.adapter.dialog.referer, null, listener.holder.adapter.dialog.userAgent,
                                    listener.holder.adapter.dialog.resumable, new AtomicInteger(listener.holder.adapter.dialog.retryCount), null, maxBytes,
                                    listener.task.getUserAgent());

                    if (tempSubtitle == null && TextUtils.isEmpty(listener.holder.adapter.dialog.userAgent)) {

                        tempSubtitle = DbUtils2.fetchSubtitle
                                (listener.task.getThreads().get(i).getUrl(),
                                        listener.holder.adapter.dialog.referer, null, listener.task.getUrl(true),
                                        listener.holder.adapter.dialog.resumable, new AtomicInteger(listener.holder.adapter.dialog.retryCount), null, maxBytes,
                                        listener.task.getUserAgent());
                    }

                    // Null or empty parts are skipped, so a failed part leaves a gap rather than
                    // ending the join.
                    if (tempSubtitle != null && tempSubtitle.length > 0) {

                        subtitleStream.write(tempSubtitle);
                    }

                    if (subtitleStream.size() > maxBytes) {
                        break;
                    }

                }

                // If every part failed, subtitle stays null and onPostExecute reports an error.
                if (subtitleStream.size() > 0)
                    subtitle = subtitleStream.toByteArray();

            } finally {
                subtitleStream.close();
            }


        } else {

            subtitle = DbUtils2.fetchSubtitle
                    (key, listener.holder.adapter.dialog.referer, null, listener.holder.adapter.dialog.userAgent,
                            listener.holder.adapter.dialog.resumable, new AtomicInteger(listener.holder.adapter.dialog.retryCount), null, maxBytes,
                            listener.task.getUserAgent());

            if (subtitle == null && TextUtils.isEmpty(listener.holder.adapter.dialog.userAgent)) {
                subtitle = DbUtils2.fetchSubtitle
                        (key, listener.holder.adapter.dialog.referer, null, listener.task.getUrl(true),
                                listener.holder.adapter.dialog.resumable, new AtomicInteger(listener.holder.adapter.dialog.retryCount), null, maxBytes,
                                listener.task.getUserAgent());
            }

        }
        // Only non-empty results are cached, so a failed fetch is tried again on the next preview.
        if (subtitle != null && subtitle.length > 0) {
            listener.holder.adapter.dialog.subtitleCache.put(key, subtitle);
        }


        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Null or empty bytes mean the fetch failed; the user sees a generic error and no preview.
        if (subtitle == null || subtitle.length == 0) {

            DbUtils2.showErrorMessage(listener.holder.adapter.dialog.activity, listener.holder.adapter.dialog.activity.getString(R.string.some_error_occurred));
            return;
        }

        DownloadTask3 task = listener.task;
        // The preview's action downloads the task through the dialog.
        Utils.showSubtitlePreView(listener.holder.adapter.dialog.activity, subtitle, () -> downloadTask(task));


    }

    private void downloadTask(DownloadTask3 task) {
        listener.holder.adapter.dialog.download(task);
    }
}
