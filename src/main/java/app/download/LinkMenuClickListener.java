/*
 * Handles the popup menu of one captured-link row: stream or preview the link or its separate
 * audio stream, download it, remove it, copy it, or show its addresses in a small dialog with a
 * download button. Request details such as user agent, cookies and referer come from the outer
 * dialog through holder.adapter.dialog. Subtitle previews use the dialog's subtitle cache first
 * and otherwise run a SubtitlePreviewTask; each preview offers downloading the task.
 * onMenuItemClick returns true for every item, unknown ones included.
 */
package app.download;

import acr.browser.lightning.utils.Utils;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadDialogs;

public class LinkMenuClickListener implements  PopupMenu.OnMenuItemClickListener {

    public final CapturedLinksDialog.LinkListAdapter.LinkViewHolder holder;
    public final DownloadTask3 task;
    /**
     * Index at the time the menu opened; delete removes by this value, not by the holder's current
     * position.
     */
    public final int position;

    public LinkMenuClickListener(CapturedLinksDialog.LinkListAdapter.LinkViewHolder holder,
                                 DownloadTask3 task, int position) {
        this.holder = holder;
        this.task = task;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Audio streaming passes true as the last argument; the plain stream action passes it only
        // for audio-type tasks.
        if (item.getItemId() == R.id.action_stream_audio) {

            DbUtils2.streamUrl(holder.adapter.dialog.activity, task.getAudioUrl(true),task.getCategory(), task.getPageUrl(),
                    holder.adapter.dialog.userAgent, holder.adapter.dialog.cookies, holder.adapter.dialog.referer,
                    task.getUserAgent(), holder.adapter.dialog.activity.getString(R.string.stream_using),
                    holder.adapter.dialog.activity.getString(R.string.err_stream_app_not_found), true);

        } else if (item.getItemId() == R.id.action_preview_audio){
            // Throwable is caught, so even errors from the preview call end in an error dialog
            // with their message rather than escaping the menu callback.
            try {

                DownloadDialogs.previewMedia(holder.adapter.dialog.activity, false,
                        task.getAudioUrl(true), holder.adapter.dialog.userAgent,
                        holder.adapter.dialog.cookies,
                        holder.adapter.dialog.referer, task.getReferer(),
                        task.getUserAgent(), true,  false,
                        holder.adapter.dialog.fileName,
                        holder.adapter.dialog.secureUrl, holder.adapter.dialog.resumable);

            }catch (Throwable e){
                new MaterialDialog.MaterialDialogBuilder(holder.adapter.dialog.activity)
                        .title(holder.adapter.dialog.activity.getString(R.string.title_error) + "!")
                        .content(e.getMessage())
                        .buttonText(holder.adapter.dialog.activity.getString(R.string.action_ok))
                        .show();

            }

        }  else if (item.getItemId() == R.id.action_stream){

            DbUtils2.streamUrl(holder.adapter.dialog.activity, task.getLink(),task.getCategory(), task.getPageUrl(),
                    holder.adapter.dialog.userAgent, holder.adapter.dialog.cookies, holder.adapter.dialog.referer,
                    task.getUserAgent(), holder.adapter.dialog.activity.getString(R.string.stream_using),
                    holder.adapter.dialog.activity.getString(R.string.err_stream_app_not_found), task.getMediaType(false) == DownloadTask3.MediaType.AUDIO);

        }   else if (item.getItemId() == R.id.action_preview){

            // Subtitles are previewed as text rather than through the media preview; a task with
            // an empty link does nothing.
            if(task.getMediaType(false) == DownloadTask3.MediaType.SUBTITLE) {

                String url = task.getLink();

                if (!TextUtils.isEmpty(url)) {

                    byte[] cachedBytes = holder.adapter.dialog.subtitleCache.get(url);

                    // Cache hit: the preview opens at once and its action downloads the task.
                    if (cachedBytes != null) {

                        Utils.showSubtitlePreView(holder.adapter.dialog.activity, cachedBytes, () -> downloadTask(task));
                        return true;
                    }

                    // Cache miss: the bytes are fetched in the background, stored in the cache and
                    // previewed when done; cachedBytes is null at this point.
                    SubtitlePreviewTask subtitlePreviewTask = new SubtitlePreviewTask(this,  holder.adapter.dialog.activity,
                            url, cachedBytes);
                    subtitlePreviewTask.execute();

                }
            } else {
                try {


                    // The audio flag follows the task's media type, and failures end in the same
                    // error dialog as the audio preview.
                    DownloadDialogs.previewMedia(holder.adapter.dialog.activity, false,
                            task.getLink(), holder.adapter.dialog.userAgent, holder.adapter.dialog.cookies,
                            holder.adapter.dialog.referer, task.getReferer(),
                            task.getUserAgent(),  task.getMediaType(false) == DownloadTask3.MediaType.AUDIO,
                            false, holder.adapter.dialog.fileName,
                            holder.adapter.dialog.secureUrl, holder.adapter.dialog.resumable);

                }catch (Throwable e){
                    new MaterialDialog.MaterialDialogBuilder(holder.adapter.dialog.activity)
                            .title(holder.adapter.dialog.activity.getString(R.string.title_error) + "!")
                            .content(e.getMessage())
                            .buttonText(holder.adapter.dialog.activity.getString(R.string.action_ok))
                            .show();
                }
            }
        }  else if (item.getItemId() == R.id.action_download) {
            holder.adapter.dialog.download(task);

        } else if (item.getItemId() == R.id.action_delete) {
            try {
                // Removes by the stored position and then refreshes the whole list; an
                // out-of-range position is reported as an error message.
                holder.adapter.remove(position);
                holder.adapter.notifyDataSetChanged();

            }catch (Exception e){
                DbUtils2.showErrorMessage(holder.adapter.dialog.activity, e.getMessage());
            }

        }  else if (item.getItemId() == R.id.action_copy_link) {
            // The copy result picks the success or failure message.
            if(DbUtils2.copyToClipboard(holder.adapter.dialog.activity, task.getUrl(true))){
                DbUtils2.showMessage(holder.adapter.dialog.activity, holder.adapter.dialog.activity.getString(R.string.download_link_copied));

            }else {
                DbUtils2.showErrorMessage(holder.adapter.dialog.activity, holder.adapter.dialog.activity.getString(R.string.download_link_not_copied));
            }
        } else if (item.getItemId() == R.id.action_show_link) {

            LayoutInflater inflater = holder.adapter.dialog.activity.getLayoutInflater();
            View promptUserView = inflater.inflate(R.layout.dialog_show_link, null);

            TextView primaryLinkView = promptUserView.findViewById(R.id.primary);
            TextView secondaryLinkView = promptUserView.findViewById(R.id.secondary);

            primaryLinkView.setOnClickListener(view -> copyVideoUrl(task, view));
            secondaryLinkView.setOnClickListener(view -> copyAudioUrl(task, view));

            // Experimental tasks that are not muxed list labeled video and audio addresses and
            // show the second view; otherwise only the main address is set. Tapping either view
            // copies that address.
            if(task.isExperimental() && !task.isMuxed()){

                primaryLinkView.setText(TextUtils.concat(
                        DbUtils2.formatLabel(holder.adapter.dialog.activity.getString(R.string.video)), "\n",
                        task.getUrl(true)));

                secondaryLinkView.setText(TextUtils.concat(
                        DbUtils2.formatLabel(holder.adapter.dialog.activity.getString(R.string.audio)), "\n",
                        task.getAudioUrl(true)));

                secondaryLinkView.setVisibility(View.VISIBLE);

            } else {
                primaryLinkView.setText(task.getUrl(true));
            }

            // The positive button downloads the task, the same as the download menu item.
            new MaterialDialog.MaterialDialogBuilder(holder.adapter.dialog.activity)
                    .showTitle(false)
                    .title(R.string.download_link)
                    .customView(promptUserView, false)
                    .negativeText(R.string.close)
                    .positiveText(R.string.action_download)
                    .onPositive((dialog, which) -> onDownloadConfirm(task, dialog, which))
                    .show();

        }

        return true;
    }

    private void onDownloadConfirm(DownloadTask3 task, MaterialDialog dialog, Sentiment which) {
        holder.adapter.dialog.download(task);
    }

    /**
     * Copies the separate audio address and reports whether copying worked.
     */
    private void copyAudioUrl(DownloadTask3 task, View view) {
        if(DbUtils2.copyToClipboard(holder.adapter.dialog.activity, task.getAudioUrl(true))){
            DbUtils2.showMessage(holder.adapter.dialog.activity, holder.adapter.dialog.activity.getString(R.string.download_link_copied));

        }else {
            DbUtils2.showErrorMessage(holder.adapter.dialog.activity, holder.adapter.dialog.activity.getString(R.string.download_link_not_copied));
        }
    }

    private void copyVideoUrl(DownloadTask3 task, View view) {
        if(DbUtils2.copyToClipboard(holder.adapter.dialog.activity, task.getUrl(true))){
            DbUtils2.showMessage(holder.adapter.dialog.activity, holder.adapter.dialog.activity.getString(R.string.download_link_copied));

        }else {
            DbUtils2.showErrorMessage(holder.adapter.dialog.activity, holder.adapter.dialog.activity.getString(R.string.download_link_not_copied));
        }
    }

    /**
     * Used as the subtitle preview's download action.
     */
    private void downloadTask(DownloadTask3 task) {
        holder.adapter.dialog.download(task);
    }
}
