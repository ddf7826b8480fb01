/*
 * Presents captured media links in a dialog where rows can be swiped away, opened in a per-row
 * menu, or tapped to start a download. The constructor sorts the tasks, may undo TS renaming to
 * match settings, prepends an empty placeholder task that the adapter draws as the header at
 * position 0, and stores the download options. A tap or the menu's download action reaches
 * download, which builds a DownloadInfo from the task and those options and hands it to the
 * callback. Dismissal runs destroy, which drops the listener, subtitle cache, callback and
 * activity, after which download does nothing.
 */
package app.download;

import acr.browser.lightning.view.CircularTextView;
import acr.browser.lightning.view.DismissListener;
import acr.browser.lightning.view.OnRecyclerViewItemClickListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.db.ThreadInfo;
import com.rengwuxian.materialedittext.ETextView;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapturedLinksDialog {

    /**
     * Used for every inflation, resource and settings lookup here and by the adapter and menu
     * code; destroy sets it to null, so nothing may reach the UI through it after dismissal.
     */
    public Activity activity;

    /**
     * These options are copied into each DownloadInfo built by download, except referer, which
     * only the row menu's stream and preview actions and SubtitlePreviewTask use. A non-empty
     * fileName also replaces the name of whichever link is chosen.
     */
    public String fileName;
    public String referer;
    public String userAgent;
    public boolean resumable;
    public boolean autoStart;
    public boolean showNotification;
    public boolean verifyMedia;
    public boolean mediaOnly;
    public int threadCount;
    public int connections;
    public String cookies;
    public int timeoutMs;
    /**
     * When true, rows show a fixed notice instead of the URL, and the row menu hides the copy,
     * share and show-link items.
     */
    public boolean secureUrl;
    public int retryCount;

    /**
     * Receives the built DownloadInfo and the cancel and dismiss events; it is null after destroy,
     * which turns download into a no-op.
     */
    public AddDialogCallback addDialogCallback;

    /**
     * Holds the sorted tasks behind a placeholder at index 0, so its item count is one more than
     * the number of links listed.
     */
    public final LinkListAdapter adapter;
    /**
     * Created once by HeaderListAdapter.createHeaderView and returned on every later request, so
     * checkbox state and listeners survive view recycling.
     */
    public View headerView;

    /**
     * Subtitle bytes keyed by subtitle URL, filled by SubtitlePreviewTask and read by the preview
     * menu action so a repeated preview skips the network; only non-empty results are stored, and
     * destroy clears it.
     */
    public final Map<String, byte[]> subtitleCache = new HashMap<>();

    /**
     * Mind the parameter order: connections comes before threadCount and retryCount before
     * secureUrl, unlike the field order; both pairs share a type, so swapped arguments still
     * compile.
     */
    public CapturedLinksDialog(Activity activity, List<DownloadTask3> tasks,
                               String fileName, String referer, String userAgent, boolean resumable,
                               boolean autoStart, boolean showNotification, boolean verifyMedia,
                               boolean mediaOnly, int connections, int threadCount, String cookies, int timeoutMs,
                               int retryCount, boolean secureUrl, AddDialogCallback addDialogCallback) {
        // Must be set before the adapter is built, since the LinkListAdapter constructor converts
        // its padding with this activity.
        this.activity = activity;

        Collections.sort(tasks, new TaskOrderComparator());

        // With TS conversion off, converted tasks are switched back to .ts names and mp2t types so
        // the list matches the unchecked header box; with it on, tasks are left as they arrive.
        if(!DbUtils2.getSettings(activity).isTsConversionEnabled()){
            convertTsFiles(tasks, false);
        }

        // Capacity is one more than the tasks to fit the placeholder; the empty task at index 0 is
        // not bound as a link because getItemViewType maps position 0 to the header type.
        List<DownloadTask3> updatedTasks = new ArrayList<>(tasks.size() + 1);
        updatedTasks.add(new DownloadTask3(""));
        updatedTasks.addAll(tasks);

        this.secureUrl = secureUrl;
        adapter = new HeaderListAdapter(this, updatedTasks,activity);
        this.fileName = fileName;
        this.referer = referer;
        this.userAgent = userAgent;
        this.resumable = resumable;
        this.autoStart = autoStart;
        this.showNotification = showNotification;
        this.verifyMedia = verifyMedia;
        this.mediaOnly = mediaOnly;
        this.connections = connections;
        this.threadCount = threadCount;
        this.cookies = cookies;
        this.timeoutMs = timeoutMs;
        this.retryCount = retryCount;
        this.addDialogCallback = addDialogCallback;
    }


    public void showLinks() {
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View promptUserView = layoutInflater.inflate(R.layout.download_option, null);

        ((ETextView) promptUserView.findViewById(butterknife.R.id.title)).setTextColor(ContextCompat.getColor(activity, DbUtils2.isDarkTheme(activity) ? R.color.white : R.color.black));
        promptUserView.findViewById(R.id.download_settings).setVisibility(View.GONE);

        RecyclerView linksView = promptUserView.findViewById(R.id.download_list);
        linksView.setFocusable(false);
        linksView.setItemAnimator(null);

        linksView.setLayoutManager(new LinearLayoutManager(activity));
        linksView.setAdapter(adapter);


        // autoDismiss is off, so onNegativeClick dismisses the dialog itself after telling the
        // callback.
        MaterialDialog linkDialog = new MaterialDialog.MaterialDialogBuilder(activity)
                .autoDismiss(false)
                .cancelable(true)
                .showTitle(false)
                .customView(promptUserView, false)
                .buttonText(activity.getString(R.string.close))
                .onNegative(this::onNegativeClick)
                .onCancel(this::onDialogCancel)
                .onDismiss(new DismissListener() {
                    @Override
                    public void onDialogDismiss(DialogInterface dialog) {
                        // The callback hears of the dismissal before destroy clears it.
                        if (addDialogCallback != null) {
                            addDialogCallback.onDismiss();
                        }
                        CapturedLinksDialog.this.destroy();
                    }
                })
                .build();

        // Rows can be swiped left or right to drop a link; no drag directions are given and onMove
        // refuses moves.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                    @Override
                    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // The header row reports no swipe directions, so it cannot be swiped out.
                        if (viewHolder instanceof LinkListAdapter.HeaderViewHolder) {
                            return 0;
                        }
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int viewHolders) {
                        int position = viewHolder.getAdapterPosition();
                        adapter.remove(position);
                        // A count of 1 means only the header is left. For example, swiping the
                        // last link from a list of header plus one link drops the count from 2 to
                        // 1 and closes the dialog.
                        if (adapter.getItemCount() <= 1) {
                            linkDialog.dismiss();
                        }
                    }
                });

        itemTouchHelper.attachToRecyclerView(linksView);


        adapter.setOnItemClickListener((this::onItemClick));

        linkDialog.show();


    }


    /**
     * Any exception from building or handing over the download is shown as a message instead of
     * propagating out of the click handler.
     */
    private void onItemClick(int position, DownloadTask3 download) {

        try {
            download(download);
        } catch (Exception e) {
            DbUtils2.showErrorMessage(activity, e.getMessage());
        }

    }

    /**
     * Sets each eligible task's name and MIME type to the converted form (.aac with audio/aac, or
     * .mp4 with video/mp4) or the transport stream form (.ts with audio or video mp2t), as
     * isConvert says, and returns true if any task changed so the caller can redraw. Experimental,
     * locked and non-convertible tasks, and tasks that are neither audio nor video, are left
     * alone. Example: an unconverted video task with isConvert true gets video/mp4, its title with
     * a .mp4 extension as file name, and the converted flag.
     */
    public final boolean convertTsFiles(List<DownloadTask3> tasks, boolean isConvert) {

        boolean isUpdated = false;

        for (DownloadTask3 task : tasks) {

            if (task.isExperimental() || task.isLocked() || !task.needsConversion()) {
                continue;
            }

            // Only tasks whose converted flag differs from the request change, so a second call
            // with the same flag changes nothing and returns false.
            if (task.isConverted() != isConvert) {

                String mimeType;
                String extension;

                if (task.getMediaType(false) == DownloadTask3.MediaType.AUDIO) {

                    // If the conversion is valid means convert to aac or mp2t(.ts)
                    extension = isConvert ? ".aac" : ".ts";

                    mimeType = isConvert ? "audio/aac" : "audio/mp2t";

                } else if (task.getMediaType(false) == DownloadTask3.MediaType.VIDEO) {

                    // If the conversion is valid means convert to mp4 or mp2t(.ts)
                    extension = isConvert ? ".mp4" : ".ts";

                    mimeType = isConvert ? "video/mp4" : "video/mp2t";
                } else {
                    continue;
                }

                task.setMimeType(mimeType);
                // The name is rebuilt from the title, not from the current file name.
                task.setFileName(DbUtils2.replaceExtension(task.getTitle(), extension));

                task.setConverted(isConvert);

                isUpdated = true;
            }
        }

        return isUpdated;
    }


    /**
     * The close button counts as a cancel for the callback; the dialog is dismissed here because
     * autoDismiss is off.
     */
    private void onNegativeClick(MaterialDialog dialog, Sentiment action) {
        if (addDialogCallback != null) {
            addDialogCallback.onCancel();
        }
        dialog.dismiss();
    }

    /**
     * Runs when the cancelable dialog is cancelled; it only notifies the callback.
     */
    private void onDialogCancel(DialogInterface dialog) {
        if (addDialogCallback != null) {
            addDialogCallback.onCancel();
        }
    }

    /**
     * After this, download does nothing and showLinks cannot be used, because both rely on fields
     * set to null here.
     */
    public final void destroy() {
        adapter.destroy();
        subtitleCache.clear();

        addDialogCallback = null;
        activity = null;
    }

    /**
     * Does nothing when the callback is null. Otherwise it works out the final file name, builds a
     * DownloadInfo from the task and the dialog options, re-points the task's thread records to
     * the new download id and passes everything to the callback; the dialog is not dismissed here.
     */
    public final void download(DownloadTask3 downloadTask3) {
        if (addDialogCallback != null) {

            String tempFileName;

            // A non-empty fileName replaces the task's name but keeps the task's extension, taken
            // from the last dot. For example, fileName movie with task name clip.mp4 gives
            // movie.mp4, fileName movie.mp4 with clip.mp4 stays movie.mp4, and a task name with no
            // dot gives plain movie.
            if (!TextUtils.isEmpty(fileName)) {
                tempFileName = downloadTask3.getFileName();
                int index = tempFileName.lastIndexOf('.');
                if (index != -1) {
                    String extension = tempFileName.substring(index);
                    if (!fileName.endsWith(extension)) {
                        tempFileName = fileName + extension;
                    } else {
                        tempFileName = fileName;
                    }
                } else {
                    tempFileName = fileName;
                }
            } else {
                tempFileName = downloadTask3.getFileName();
            }

            // URLs, size, MIME type, category, page URL and media flags come from the task, while
            // user agent, cookies, threads, timeout and retries come from the dialog; the task's
            // own file name is kept as the original name beside the custom name.
            DownloadInfo downloadInfo = (new DownloadInfo(true)).
                    setUrl(downloadTask3.getUrl(true)).
                    setAudioUrl(downloadTask3.getAudioUrl(true)).
                    setFileName(tempFileName).
                    setFileSize(downloadTask3.getFileSize()).
                    setMimeType(downloadTask3.getMimeType()).
                    setFolder(getFolder(downloadTask3.getCategory())).
                    setCategory(downloadTask3.getCategory()).
                    setPageUrl(downloadTask3.getPageUrl()).
                    setUserAgent(userAgent).setAutoStart(autoStart).
                    setShowNotification(showNotification)
                    .setVerifyMedia(verifyMedia).setMediaOnly(mediaOnly)
                    .setThreadCount(threadCount).setResumable(resumable).
                            setCookies(cookies).
                            setConnections(connections, true).setSecureUrl(secureUrl).
                            setRequestHeaders(DbUtils2.getRequestConfig(activity, false).getUserAgent())
                    .setContext(activity).setOriginalName(downloadTask3.getFileName()).
                            setCustomName(fileName).
                            setNoAudio(downloadTask3.hasNoAudio()).
                            setTimeout(timeoutMs).setRetryCount(retryCount)
                    .setConverted(downloadTask3.isConverted())
                    .setTaskCookies(downloadTask3.getCookies())
                    .setFromCapture(true).setDownloadType(downloadTask3.getDownloadType())
                    .setThumbnail(downloadTask3.getThumbnail())
                    .setHasLinkNote(downloadTask3.hasLinkNote())
                    .setSubtitleFormat(downloadTask3.getSubtitleFormat())
                    .setExperimental(downloadTask3.isExperimental())
                    .setPartCount(downloadTask3.getPartCount());

            //set priority
            downloadInfo.setPriority(downloadTask3.getQueuePosition());

            //Re-set threads thread id's to download info
            for (ThreadInfo threadInfo : downloadTask3.getThreads()) {
                threadInfo.setDownloadId(downloadInfo.getId());
            }

            addDialogCallback.showAddDialog(downloadInfo, downloadTask3.getThreads(), fileName, false);
        }
    }


    // Phone storage folder when enabled, otherwise the folder of the storage settings
    public final String getFolder(int type) {
        String folder = null;
        // Settings are read on each call, so a change to the phone-storage checkbox in the header
        // applies to later downloads from the same dialog.
        if (!DbUtils2.getSettings(activity).isExternalStorage() && DbUtils2.getSettings(activity).isDownloadOnPhoneStorage()) {
            folder = DbUtils2.getFilePath(activity, DbUtils2.getSettings(activity).getStorageDirectory(true), type, verifyMedia);
        }
        // An empty result from the phone-storage lookup also falls back to the storage-info path.
        if (TextUtils.isEmpty(folder)) {
            folder = DbUtils2.getFilePath(activity, DbUtils2.getSettings(activity).getStorageInfo(), type, verifyMedia);
        }

        return folder;
    }


    /**
     * Returns true only when the visibility actually changed; a null view or an unchanged value
     * does nothing.
     */
    public static boolean setVisibilityIfChanged(View view, int visibility) {
        if (view == null || view.getVisibility() == visibility) {
            return false;
        }
        view.setVisibility(visibility);
        return true;
    }

    /**
     * Non-static inner adapter, so each instance is tied to a CapturedLinksDialog and reads its
     * activity and secureUrl; subclasses supply only the header view. Position 0 is the header
     * type and all other positions are link rows.
     */
    public abstract class LinkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        // Outer dialog, used by the row menu and the subtitle preview
        public final CapturedLinksDialog dialog = CapturedLinksDialog.this;

        /**
         * The list built in the dialog constructor, with the placeholder at index 0; rows are
         * removed from it in place.
         */
        public final List<DownloadTask3> items;
        public final int padding;
        public OnRecyclerViewItemClickListener<DownloadTask3> listener;

        public abstract View createHeaderView(LinkListAdapter adapter, LayoutInflater inflater, ViewGroup parent);

        public LinkListAdapter(List<DownloadTask3> items) {
            this.items = items;
            this.padding = DbUtils2.dpToPx(activity, 6);
        }

        /**
         * Removes one entry and notifies only that slot; a position outside the list makes
         * List.remove throw IndexOutOfBoundsException.
         */
        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns 1 for position 0 and the base default (0) otherwise; onCreateViewHolder relies
         * on this value to build the header.
         */
        public int getItemViewType(int position) {
            return position == 0 ? 1 : super.getItemViewType(position);
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 1) {
                return new HeaderViewHolder(this.createHeaderView(this, inflater, parent));
            } else {
                return new LinkViewHolder(inflater.inflate(R.layout.download_link_row, parent, false));
            }
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Header holders need no binding, since the shared header view is set up once when
            // created.
            if (holder instanceof LinkViewHolder) {
                LinkViewHolder lvh = (LinkViewHolder) holder;
                DownloadTask3 task = items.get(position);

                lvh.name.setText(task.getDisplayName());

                lvh.icon.setImageDrawable(activity.getResources()
                        .getDrawable(DownloadHelper.getIconResource(task.getCategory(), DbUtils2.isDarkTheme(activity), false, false)));

                // The 6dp padding goes on the icon's top and right only while the match badge
                // shows, and is set only when it differs from the current value.
                boolean visible = task.isMatch();

                if (visible) {
                    lvh.match.setVisibility(View.VISIBLE);
                    if (lvh.icon.getPaddingTop() != padding) {
                        lvh.icon.setPadding(0, padding, padding, 0);
                    }
                } else {
                    lvh.match.setVisibility(View.GONE);
                    if (lvh.icon.getPaddingTop() != 0) {
                        lvh.icon.setPadding(0, 0, 0, 0);
                    }
                }

                // Subtitles never show a tag; for other types no-audio wins over experimental when
                // both hold.
                if (task.getMediaType(false) != DownloadTask3.MediaType.SUBTITLE) {

                    //Tag links without audio or experimental ones
                    if (task.hasNoAudio()) {
                        lvh.noAudio.setText(R.string.no_audio);
                        lvh.noAudio.setVisibility(View.VISIBLE);
                    } else if (!task.isExperimental()) {
                        lvh.noAudio.setVisibility(View.GONE);
                    } else {
                        lvh.noAudio.setText(R.string.experimental);
                        lvh.noAudio.setVisibility(View.VISIBLE);
                    }

                } else {
                    lvh.noAudio.setVisibility(View.GONE);
                }

                int partCount = task.getPartCount();

                // An estimate is asked for only when no real size is known. A real size with parts
                // gives ~size and the part count on a second line; a real size alone gives the
                // size; an estimate gives ~estimate and the part count even when that is 0; no
                // size gives unknown, plus parts when there are any.
                long estimatedSize = task.getFileSize() > 0 ? 0 : task.getEstimatedSize(false);

                if (task.getFileSize() > 0) {
                    //If task contain filesize bytes
                    lvh.size.setText(partCount > 0 ? TextUtils.concat("~",
                            DbUtils2.formatSize(false, task.getFileSize(), 1), "\n",
                            activity.getString(R.string.n_parts, partCount)) :
                            DbUtils2.formatSize(false, task.getFileSize(), 1));

                } else if (estimatedSize > 0) {
                    //Only an estimated size is known
                    lvh.size.setText(TextUtils.concat("~",
                            DbUtils2.formatSize(false, estimatedSize, 1), "\n",
                            activity.getString(R.string.n_parts, partCount)));

                } else {
                    lvh.size.setText(partCount > 0 ? TextUtils.concat(activity.getString(R.string.unknown),
                            "\n", activity.getString(R.string.n_parts, partCount)) :
                            activity.getString(R.string.unknown));
                }

                // Secure links show a fixed notice instead of the address.
                lvh.link.setText(secureUrl ? activity.getString(R.string.this_is_secure_url) : task.getUrl(true));

                setVisibilityIfChanged(lvh.linkNote,
                        task.hasLinkNote() ? View.VISIBLE : View.GONE);


                lvh.additionalInfo.setTextWithVisibility(DownloadHelper.
                        getInfoText(activity, task.getLanguage(), task.getReferer(), task.getCookies()));

            }
        }

        public void destroy() {
            listener = null;
        }

        /**
         * True as soon as any listed task needs conversion; the header uses it to decide whether
         * to show the TS checkbox.
         */
        public boolean isConversionNeeded() {
            for (DownloadTask3 task : items) {
                if (task.needsConversion()) {
                    return true;
                }
            }
            return false;
        }

        public void setOnItemClickListener(OnRecyclerViewItemClickListener<DownloadTask3> onItemClickListener) {
            this.listener = onItemClickListener;
        }

        /**
         * Applies or undoes TS renaming on every item and redraws the whole list only when
         * something changed.
         */
        public void setTSConversionAndNotify(boolean enable) {
            if (CapturedLinksDialog.this.convertTsFiles(this.items, enable)) {
                notifyDataSetChanged();
            }

        }

        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Looks up row views once and wires the row tap and the more button; both handlers read
         * the adapter position at click time, so they follow the list after removals.
         */
        public class LinkViewHolder extends RecyclerView.ViewHolder {
            // Owning adapter, used by the row menu
            public final LinkListAdapter adapter = LinkListAdapter.this;

            public CircularTextView match;
            public TextView name;
            public TextView noAudio;
            public TextView linkNote;
            public TextView size;
            public TextView link;
            public ETextView additionalInfo;
            public ImageView icon;
            public LinearLayout moreLayout;

            public LinkViewHolder(View itemView) {
                super(itemView);

                // Tag texts use the accent color and the match badge uses the theme color from
                // settings.
                int accentColor = DbUtils2.getAccentColor(activity);

                this.match = itemView.findViewById(R.id.match);
                this.name = itemView.findViewById(R.id.name);
                this.noAudio = itemView.findViewById(R.id.no_audio);
                this.linkNote = itemView.findViewById(R.id.link_note);
                this.additionalInfo = itemView.findViewById(R.id.additional_info);

                this.size = itemView.findViewById(R.id.size);
                this.link = itemView.findViewById(R.id.link);
                this.icon = itemView.findViewById(butterknife.R.id.icon);
                this.moreLayout = itemView.findViewById(R.id.moreLayout);


                this.noAudio.setTextColor(accentColor);
                this.linkNote.setTextColor(accentColor);

                match.setStrokeWidth(1);
                int color = DbUtils2.toThemeColor(DbUtils2.getSettings(activity).getThemeIndex());
                match.setStrokeColor(color);
                match.setSolidColor(color);

                this.itemView.setOnClickListener(view -> {
                    if (listener != null) {
                        // The position can be -1 (RecyclerView.NO_POSITION) or stale while the
                        // list is changing; then the tap is dropped and the whole list is
                        // refreshed instead.
                        int position = getAdapterPosition();
                        if (position >= 0 && position < items.size()) {
                            listener.onItemClick(position, items.get(position));
                        } else {
                            LinkListAdapter.this.notifyDataSetChanged();
                        }
                    }
                });

                this.moreLayout.setOnClickListener(view -> {
                    int position = getAdapterPosition();
                    if (position >= 0 && position < items.size()) {
                        DownloadTask3 task = items.get(position);
                        final PopupMenu menu = new PopupMenu(activity, view);
                        activity.getMenuInflater().inflate(R.menu.captured_download_row, menu.getMenu());

                        // Secure links hide the items that reveal the address and offer preview
                        // only; for experimental tasks that are not muxed, an audio preview
                        // appears too and both previews are titled video and audio.
                        if (secureUrl) {

                            menu.getMenu().findItem(R.id.action_copy_link).setVisible(false);

                            menu.getMenu().findItem(R.id.action_share_link).setVisible(false);

                            menu.getMenu().findItem(R.id.action_show_link).setVisible(false);

                            MenuItem previewItem = menu.getMenu().findItem(R.id.action_preview);
                            previewItem.setVisible(true);

                            if (task.isExperimental() && !task.isMuxed()) {
                                MenuItem previewAudioItem = menu.getMenu().findItem(R.id.action_preview_audio);
                                previewAudioItem.setVisible(true);

                                previewItem.setTitle(TextUtils.concat(activity.getString(R.string.preview),
                                        " ", activity.getString(R.string.video)));
                                previewAudioItem.setTitle(TextUtils.concat(activity.getString(R.string.preview),
                                        " ", activity.getString(R.string.audio)));
                            }

                        } else {

                            MenuItem streamItem = menu.getMenu().findItem(R.id.action_stream);
                            MenuItem previewItem = menu.getMenu().findItem(R.id.action_preview);

                            // Other links offer streaming except for subtitles, and preview
                            // always; unmuxed experimental tasks get separate video and audio
                            // stream and preview items.
                            if (task.getMediaType(false) != DownloadTask3.MediaType.SUBTITLE) {
                                streamItem.setVisible(true);
                            }

                            previewItem.setVisible(true);

                            if (task.isExperimental() && !task.isMuxed()) {
                                MenuItem streamAudioItem = menu.getMenu().findItem(R.id.action_stream_audio);
                                MenuItem previewAudioItem = menu.getMenu().findItem(R.id.action_preview_audio);

                                streamAudioItem.setVisible(true);
                                previewAudioItem.setVisible(true);

                                streamItem.setTitle(TextUtils.concat(activity.getString(R.string.action_stream),
                                        " ", activity.getString(R.string.video)));

                                streamAudioItem.setTitle(TextUtils.concat(activity.getString(R.string.action_stream),
                                        " ", activity.getString(R.string.audio)));

                                previewItem.setTitle(TextUtils.concat(activity.getString(R.string.preview),
                                        " ", activity.getString(R.string.video)));
                                previewAudioItem.setTitle(TextUtils.concat(activity.getString(R.string.preview),
                                        " ", activity.getString(R.string.audio)));
                            }
                        }

                        // The listener keeps this holder, the task and the position as they are
                        // now; the delete action later removes by this stored position.
                        menu.setOnMenuItemClickListener(new LinkMenuClickListener(this, task, position));

                        menu.show();

                    } else {
                        LinkListAdapter.this.notifyDataSetChanged();
                    }

                });
            }
        }
    }
}
