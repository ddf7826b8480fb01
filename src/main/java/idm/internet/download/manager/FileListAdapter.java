/*
 * Builds a selectable list of remote files and folders, topped by a header that holds the
 * destination, the Wi-Fi-only, skip-existing and keep-folder-structure options, and the running
 * totals. Row clicks and the select-all box flip each entry's selected flag, then updateTotals
 * rewrites the header counters from the entries. submit reads the header controls on the calling
 * thread. It then uses a background task to turn each passed entry into a DownloadInfo, queue it
 * with the download service and optionally start it, and reports the outcome through the listener.
 * getHeaderView must have built the header before submit, which otherwise returns false.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.DownloadEntry;
import app.download.DownloadTaskManager;
import app.download.IconPopupMenu;
import app.download.StorageFile;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.rengwuxian.materialedittext.HeaderFooterRecyclerView;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Rows are DownloadEntry values held by the base adapter, and getValues and getItem read them; the
 * header view and its controls are created lazily and cached in the public fields below.
 */
public class FileListAdapter extends HeaderFooterRecyclerView.HeaderFooterAdapter<DownloadEntry> {
    public final Activity activity;
    /**
     * totalCount and totalSize are fixed at construction and serve only as the denominators in the
     * header text, so they do not follow later changes to the list.
     */
    public final int totalCount;
    public final boolean darkTheme;
    public final long totalSize;
    public TextView totalSizeView;
    public TextView selectedCountView;

    /**
     * HEADER tells the base adapter to place the view from getHeaderView above the rows, and
     * getFooterView returns null to match.
     */
    public FileListAdapter(Activity activity, List<DownloadEntry> list, int totalCount, long totalSize, boolean darkTheme) {
        super(HeaderFooterRecyclerView.HeaderFooterAdapter.HeaderFooterType.HEADER, list, false);
        this.activity = activity;
        this.darkTheme = darkTheme;
        this.totalCount = totalCount;
        this.totalSize = totalSize;
    }

    // View type 1 marks a folder row
    @Override
    public int getItemViewType(int position) {
        return getItem(position).isFolder() ? 1 : super.getItemViewType(position);
    }

    @Override
    public HeaderFooterRecyclerView.ItemWrapper onCreateViewHolder(HeaderFooterRecyclerView.HeaderFooterAdapter<DownloadEntry> adapter, ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final HeaderFooterRecyclerView.ItemWrapper itemView;
        // Each click listener asks the holder for its adapter position at click time instead of
        // capturing a position, because holders are recycled across rows.
        if (viewType == 1) {
            final FolderViewHolder holder = new FolderViewHolder(inflater.inflate(R.layout.row_mega_folder_name, parent, false), darkTheme);
            itemView = holder;
            itemView.getItemView().setOnClickListener(v -> onFolderRowClick(holder, v));
        } else {
            final FileViewHolder holder = new FileViewHolder(inflater.inflate(R.layout.row_mega_file, parent, false));
            itemView = holder;
            itemView.getItemView().setOnClickListener(v -> onFileRowClick(holder, v));
        }
        return itemView;
    }

    /**
     * The new state is the inverse of the folder's own flag, and it is written to the entries from
     * the folder's position up to, but not including, the index its getItemCount returns. The
     * folder itself is included. For example, a folder at position 3 whose getItemCount is 7
     * updates entries 3 to 6 and refreshes those 4 rows.
     */
    private void onFolderRowClick(FolderViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        DownloadEntry item = getItem(position);
        final boolean checked = !item.isSelected();
        for (int i = position; i < item.getItemCount(); i++) {
            DownloadEntry child = getItem(i);
            child.setSelected(checked);
        }
        updateTotals();
        notifyItemRangeChanged(position, item.getItemCount() - position);
    }

    /**
     * A file row toggles only its own entry, then refreshes the totals and that single row.
     */
    private void onFileRowClick(FileViewHolder holder, View v) {
        int position = holder.getAdapterPosition();
        DownloadEntry item = getItem(position);
        item.setSelected(!item.isSelected());
        updateTotals();
        notifyItemChanged(position);
    }

    /**
     * File rows show the icon and the display name, folder rows show getFileName, and both show
     * the formatted size. Any other holder class returns early before the size is set.
     */
    @Override
    public void onBindViewHolder(HeaderFooterRecyclerView.HeaderFooterAdapter<DownloadEntry> adapter, HeaderFooterRecyclerView.ItemWrapper holder, int position) {
        DownloadEntry item = getItem(position);
        final TextView size;
        if (holder instanceof FileViewHolder) {
            FileViewHolder holder1 = (FileViewHolder) holder;
            holder1.iconView.setImageResource(item.getIconRes());
            holder1.nameView.setText(item.getDisplayName());
            holder1.selectBox.setChecked(item.isSelected());
            size = holder1.sizeView;
        } else if (holder instanceof FolderViewHolder) {
            FolderViewHolder holder1 = (FolderViewHolder) holder;
            holder1.nameView.setText(item.getFileName());
            holder1.selectBox.setChecked(item.isSelected());
            size = holder1.sizeView;
        } else {
            return;
        }
        size.setText(DbUtils2.formatSize(false, item.getSize()));
    }

    @Override
    public View getHeaderView(HeaderFooterRecyclerView.HeaderFooterAdapter<DownloadEntry> adapter, LayoutInflater inflater, ViewGroup parent) {
        // The header is inflated once and cached, so later calls return the same view and the
        // listeners, settings defaults and initial totals are applied only the first time.
        if (headerView == null) {
            headerView = inflater.inflate(R.layout.hedaer_mega_file, parent, false);
            locationEdit = headerView.findViewById(R.id.location);
            final CheckBox selectAll = headerView.findViewById(R.id.select_all);
            skipExistingBox = headerView.findViewById(R.id.skip_existing_url);
            wifiBox = headerView.findViewById(R.id.wifi);
            keepFolderStructureBox = headerView.findViewById(R.id.keep_folder_structure);
            selectAll.setOnCheckedChangeListener((b, v) -> setAllChecked(v));
            wifiBox.setChecked(DbUtils2.getSettings(activity).isWifiOnly());
            locationEdit.setText(DbUtils2.getSettings(activity).getDownloadFolder());
            selectedCountView = headerView.findViewById(R.id.total_selected);
            totalSizeView = headerView.findViewById(R.id.total_size);
            // This must follow the lookup of both counter views, because updateTotals silently
            // skips any view that is still null.
            updateTotals();
            headerView.findViewById(R.id.fmDestRecent).setOnClickListener(v -> onRecentClick(v));
            headerView.findViewById(R.id.fmDestBrowse).setOnClickListener(v -> onBrowseClick(v));
        }
        return headerView;
    }

    @Override
    public View getFooterView(HeaderFooterRecyclerView.HeaderFooterAdapter<DownloadEntry> adapter, LayoutInflater inflater, ViewGroup parent) {
        return null;
    }

    @Override
    public DownloadEntry getItemInstance() {
        return new DownloadEntry();
    }

    /**
     * Every entry is changed, folders included, and a full refresh is used because any row may
     * have changed.
     */
    public void setAllChecked(boolean checked) {
        for (DownloadEntry entry : getValues()) {
            entry.setSelected(checked);
        }
        updateTotals();
        notifyDataSetChanged();
    }

    /**
     * Because of the null checks, this can be called from the constructor's callers or from row
     * clicks before the header exists. With 2 of 5 files selected, the first line is built from
     * total_selected with the arguments 2 and 5. The second line reads label, ": ", the selected
     * size, "/", then the total size.
     */
    public void updateTotals() {
        if (selectedCountView != null) {
            selectedCountView.setText(activity.getString(R.string.total_selected, getSelectedCount(), totalCount));
        }
        if (totalSizeView != null) {
            long selectedSize = getSelectedSize();
            totalSizeView.setText(TextUtils.concat(activity.getString(R.string.total_size), ": ", DbUtils2.formatSize(false, selectedSize), "/", DbUtils2.formatSize(false, totalSize)));
        }

    }

    public MaterialEditText locationEdit;
    public CheckBox wifiBox;
    public CheckBox skipExistingBox;
    public CheckBox keepFolderStructureBox;

    /**
     * Returns false without doing anything if the header was never built, because the option boxes
     * and the location field would still be null. Otherwise it returns true at once, before any
     * task is queued.
     */
    public boolean submit(List<DownloadEntry> items, boolean start, boolean segmentSupported, MegaFolderDialog.FilesLoadedListener menuActionListener) {
        if (headerView == null) {
            return false;
        }

        // The control values are read here on the UI thread and captured as finals for the
        // background task, since Android views must not be read from other threads.
        boolean wifiOnly = wifiBox.isChecked();
        boolean existingOnly = skipExistingBox.isChecked() ;
        boolean keepFolder = keepFolderStructureBox.isChecked();
        // The location text is trimmed, passed through DbUtils2.trimChars with "/", then trimmed
        // again.
        final String folder = DbUtils2.trimChars(locationEdit.getText().toString().trim(), "/").trim();
        new DialogAsyncTask(activity) {
            public int downloadedCount = 0;
            public Throwable error;

            @Override
            public Void doInBackground() {
                try {
                    List<DownloadInfo> downloads = new ArrayList<>();
                    // The set of existing URLs is fetched only when the skip box is checked; null
                    // means no filtering.
                    final Set<String> existingUrls = existingOnly ? DownloadTaskManager.getAppComponent().getService().getExistingUrls() : null;
                    // The start time begins at the current clock and goes up by one per queued
                    // entry, so three entries get t, t+1 and t+2 and keep the list order.
                    long time = System.currentTimeMillis();
                    for (DownloadEntry value : items) {
                        if (existingUrls != null && existingUrls.contains(value.getUrl())) {
                            continue;
                        }
                        String dest = folder;
                        // With keep-structure on, the entry's getFileName becomes a subfolder: a
                        // folder "Downloads" and the name "Photos" give "Downloads/Photos".
                        if (keepFolder) dest += "/" + value.getFileName();
                        DownloadInfo downloadInfo = new DownloadInfo(true)
                                .setFolder(dest);
                        downloadInfo
                                .setWifiOnly(wifiOnly)
                                .setUrl(value.getUrl())
                                .setType(DbUtils2.getTypeOf(value.getDisplayName(), value.getMimeType()))
                                .setRangeSupported(true)
                                .setLength(value.getSize())
                                .setFileName(value.getDisplayName())
                                .setReferer(value.getUrl())
                                .setCookies(DbUtils2.getConfig(activityOf(FileListAdapter.this), false).getUserAgent())
                                .setUserAgent(DbUtils2.getConfig(activityOf(FileListAdapter.this), false).getCookies())
                                .setProxy(segmentSupported)
                                .setStartTime(time)
                                .setProxy(DbUtils2.getConfig(activityOf(FileListAdapter.this), false).getProxy(), true)
                                .applyDefaults(activityOf(FileListAdapter.this))
                                .setAdditionalFields(DbUtils2.encrypt(DbUtils2.toParams("key", value.getKey(), "iv", value.getIv())));
                        time++;
                        // The file name is replaced by resolveTarget only after all other fields
                        // are set, so it can use them.
                        downloadInfo.setFileName(DbUtils2.resolveTarget(activityOf(FileListAdapter.this), downloadInfo, false));
                        // Only the tasks for which addTask returns true are collected, counted
                        // and, if start is set, started.
                        boolean alreadyExists = DownloadTaskManager.getAppComponent().getService().addTask(downloadInfo, null, false);
                        if (alreadyExists) {
                            downloads.add(downloadInfo);
                        }
                    }
                    if (downloads.size() > 0) {
                        if (start) {
                            // The collected tasks are started in one call with R.id.date_asc as
                            // the order argument.
                            DownloadService.start(activityOf(FileListAdapter.this), downloads, false, R.id.date_asc);
                        }
                        downloadedCount = downloads.size();
                    }
                } catch (Throwable e) {
                    error = e;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void result) {
                super.onPostExecute(result);
                // This runs on the UI thread. A count above zero shows the added or downloaded
                // message and reports true. Otherwise it shows the error message if it has one, or
                // else the same message with 0, and reports false.
                if (downloadedCount > 0) {
                    DbUtils2.showMessage(activityOf(FileListAdapter.this), activityOf(FileListAdapter.this).getString(start ? R.string.n_links_downloaded : R.string.n_links_added, downloadedCount));
                    menuActionListener.onFinish(true);
                } else {
                    if (error != null && !TextUtils.isEmpty(error.getMessage())) {
                        DbUtils2.showError(activityOf(FileListAdapter.this), error.getMessage());
                    } else {
                        DbUtils2.showError(activityOf(FileListAdapter.this), activityOf(FileListAdapter.this).getString(start ? R.string.n_links_downloaded : R.string.n_links_added, 0));
                    }
                    menuActionListener.onFinish(false);
                }
            }
        }.execute();
        return true;
    }

    /**
     * Folders are excluded here and in the two methods below, so the counts and sizes cover only
     * files.
     */
    public List<DownloadEntry> getSelectedItems() {
        List<DownloadEntry> items = new ArrayList<>();
        for (DownloadEntry entry : getValues()) {
            if (!entry.isFolder() && entry.isSelected()) {
                items.add(entry);
            }
        }
        return items;
    }

    public final int getSelectedCount() {
        int selected = 0;
        for (DownloadEntry entry : getValues()) {
            if (!entry.isFolder() && entry.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    public final long getSelectedSize() {
        long selected = 0;
        for (DownloadEntry entry : getValues()) {
            if (!entry.isFolder() && entry.isSelected()) {
                selected += entry.getSize();
            }
        }
        return selected;
    }

    public View headerView;

    /**
     * The popup appears only when the service returns a non-empty list of recent folders. Any
     * exception is swallowed, so no menu appears.
     */
    private void onRecentClick(View view) {
        try {
            List<String> recentFolderList = DownloadTaskManager.getAppComponent().getService().getRecentFolders();
            if (recentFolderList != null && recentFolderList.size() > 0) {
                IconPopupMenu menu = new IconPopupMenu(activity, view, recentFolderList, ContextCompat.getDrawable(activity, darkTheme ? R.drawable.ic_action_close_dark : R.drawable.ic_action_close_light), new PopupActionListener(this));
                menu.show();
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * The current location is used as the picker's starting path only if it is non-empty and forms
     * a valid StorageFile path; otherwise the settings download folder is used. The result of
     * request 123 is delivered to the activity, not to this adapter.
     */
    private void onBrowseClick(View view) {
        if (!TextUtils.isEmpty(locationEdit.getText()) && new StorageFile(locationEdit.getText().toString()).isValidPath()) {
            activity.startActivityForResult(new Intent(activity, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140).putExtra("path", locationEdit.getText().toString()), 123);
        } else {
            activity.startActivityForResult(new Intent(activity, FolderPicker.class).putExtra("ext_disable_finish_anim", true).putExtra("type", 140).putExtra("path", DbUtils2.getSettings(activity).getDownloadFolder()), 123);
        }
    }

    public MaterialEditText getLocationEdit() {
        return locationEdit;
    }

    public static class FileViewHolder extends HeaderFooterRecyclerView.ItemWrapper {
        public ImageView iconView;
        public TextView nameView;
        public CheckBox selectBox;
        public TextView sizeView;

        public FileViewHolder(View view) {
            super(view);
            iconView = view.findViewById(butterknife.R.id.icon);
            nameView = view.findViewById(R.id.name);
            selectBox = view.findViewById(R.id.select);
            sizeView = view.findViewById(R.id.size);
        }
    }


    public static class FolderViewHolder extends HeaderFooterRecyclerView.ItemWrapper {
        public TextView nameView;
        public CheckBox selectBox;
        public TextView sizeView;


        public FolderViewHolder(View view, boolean darkTheme) {
            super(view);
            // Folder rows get a theme-dependent background set here, while file rows keep their
            // layout's default.
            view.setBackgroundResource(darkTheme ? R.color.back_dark : R.color.efefef);
            nameView = view.findViewById(R.id.name);
            selectBox = view.findViewById(R.id.select);
            sizeView = view.findViewById(R.id.size);
        }
    }

    /**
     * These static accessors let PopupActionListener reach the activity and the location field.
     */
    public static Activity activityOf(FileListAdapter adapter) {
        return adapter.activity;
    }

    public static MaterialEditText locationOf(FileListAdapter adapter) {
        return adapter.locationEdit;
    }
}
