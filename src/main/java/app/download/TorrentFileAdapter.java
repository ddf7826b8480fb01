/*
 * A RecyclerView adapter that lists a torrent's files, either flat or as a folder tree, each row
 * with a checkbox and a priority spinner. visibleFiles holds the rows on screen. filteredFiles,
 * which exists only when a search field is given at construction, holds the full current set that
 * filter copies matches from. In tree mode currentPath tracks the open folder. Moving between
 * folders clears both lists, adds a "../" row below the root and refills them from the torrent's
 * getFilesInDir. Selection and priority changes are written to each TorrentFile and, in tree mode,
 * also passed to the torrent object. Subclasses supply the download through getInfo.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.obmerix.jlibtorrent.Priority;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.MyTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TorrentFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MaterialBetterSpinner.a {
    /**
     * This is the list the diff callback holds, so it is changed in place and never replaced. The
     * caller's list is used directly, so the caller sees every change.
     */
    public final List<TorrentFile> visibleFiles;
    /**
     * Holds the full set for the current listing. It is null when no search field was passed to
     * the constructor; filter then does nothing and getAllFiles falls back to visibleFiles.
     */
    public final List<TorrentFile> filteredFiles;
    public final TorrentFileDiffCallback diffCallback;
    public MaterialEditText searchField;
    public TextView emptyView;
    /**
     * When true, rows show only sizes, the progress bar is hidden, and selection is not blocked
     * while the download runs.
     */
    public boolean selectable;
    /**
     * Holds "" at the root, otherwise folder names joined with "/", such as "a/b".
     */
    public String currentPath = "";
    public boolean treeMode = false;
    public boolean selectAll = false;

    /**
     * Listeners are attached once per inflated row. Each one looks up its file from
     * getAdapterPosition at event time, because recycled views move between positions.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public MyTextView name;
        public View margin;
        public MyTextView progressText;
        public ProgressBar progress;
        public MyTextView priorityText;
        public MaterialBetterSpinner priority;
        public CheckBox selection;

        public FileViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(butterknife.R.id.icon);
            name = itemView.findViewById(R. id.name);
            margin = itemView.findViewById(R. id.margin10);
            progress = itemView.findViewById(R. id.progress);
            progressText = itemView.findViewById(R. id.progressText);
            priorityText = itemView.findViewById(R. id.priorityText);
            priority = itemView.findViewById(R. id.priority);
            Integer textColor = DownloadUtils.getSettings(priority.getContext()).getTextColor();
            // Priority choices in the order normal, medium, high. A picked index is passed to priorityFromCode
            // in this order.
            ColorArrayAdapter adapter = new ColorArrayAdapter(priority.getContext(), textColor,
                    new String[]{priority.getContext().getString(R. string.normal),
                            priority.getContext().getString(R. string.medium),
                            priority.getContext().getString(R. string.high)});
            priority.setAdapter(adapter);
            selection = itemView.findViewById(R. id.selection);
            priority.setMetTextColor(name.getTextColors());

            if (isSelectable(TorrentFileAdapter.this)) {
                progress.setVisibility(View. GONE);
            }

            itemView.setOnClickListener(v -> TorrentFileAdapter.dispatchItemClick(TorrentFileAdapter.this, v, getAdapterPosition()));

            selection.setOnClickListener(v -> {
                int i = getAdapterPosition();
                // A stale position, such as -1 after the row was removed, triggers a full refresh
                // instead of an update.
                if (i >= 0 && i < getFiles(TorrentFileAdapter.this).size()) {
                    TorrentFile torrentFile = (TorrentFile) getFiles(TorrentFileAdapter.this).get(i);
                    // Outside selectable mode, changes are refused while getInfo().isRunning()
                    // is true.
                    if (isSelectable(TorrentFileAdapter.this) || !getInfo().isRunning()) {
                        // This reads the state after the click has already toggled the box.
                        final boolean checked = selection.isChecked();
                        torrentFile.setSelected(checked);
                        if (treeMode) {
                            getInfo().getTorrent()
                                    .ۦۘۙ(currentPath, torrentFile, checked);
                        }
                        notifyItemChanged(i);
                    } else {
                        ((CheckBox) v).setChecked(torrentFile.isSelected());
                        DownloadUtils.showMessage(v.getContext(), v.getContext().getString(R.string.err_pause_torrent));
                    }
                } else {
                    notifyDataSetChanged();
                }
            });

            // Only outside selectable mode does the spinner get this adapter as its callback, so
            // ۦۖ۫ can block it while the download runs.
            if (!isSelectable(TorrentFileAdapter.this)) {
                priority.setCallback(TorrentFileAdapter.this);
            }
            priority.setOnItemClickListener((parent, view, i, id) -> {
                int pos = getAdapterPosition();
                if (pos >= 0 && pos < getFiles(TorrentFileAdapter.this).size()) {
                    final TorrentFile torrentFile = (TorrentFile) getFiles(TorrentFileAdapter.this).get(pos);
                    // The spinner index is turned into a priority by priorityFromCode and set on
                    // the file through ۦۗ۫. This happens before any tree-mode forwarding.
                    torrentFile.ۦۗ۫(torrentFile.priorityFromCode(i));
                    if (treeMode) {
                        String path = torrentFile.getName();
                        // For example, currentPath "a" and name "b.txt" give "a/b.txt"; at the
                        // root the result is just "b.txt".
                        path = currentPath.length() > 0 ? currentPath + "/" + path : path;
                        getInfo().getTorrent()
                                .ۦۚۦ(path, torrentFile.getName(), torrentFile.getPriority());

                    }
                } else {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * A row for the "../" entry, with a fixed label and icon. Its click goes through
     * handleItemClick, which moves up one folder.
     */
    public class UpFolderViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public MyTextView name;

        public UpFolderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(butterknife.R.id.icon);
            name = itemView.findViewById(R. id.name);
            name.setText("../");
            icon.setImageResource(DownloadHelper.getFileIcon(0, DownloadUtils.getThemeMode(icon.getContext()), true, true));
            itemView.setOnClickListener(v -> TorrentFileAdapter.dispatchItemClick(TorrentFileAdapter.this, v, getAdapterPosition()));
        }
    }

    /**
     * Both list sizes read the same list, so the diff compares the list with itself. Each position
     * matches itself, contents never compare equal, and every row is reported as changed with its
     * file as the payload.
     */
    public static class TorrentFileDiffCallback extends DiffUtil.Callback {
        public List<TorrentFile> files;

        public TorrentFileDiffCallback(List<TorrentFile> files) {
            this.files = files;
        }

        @Override
        public int getOldListSize() {
            return files.size();
        }

        @Override
        public int getNewListSize() {
            return files.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldItemPosition == newItemPosition;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return false;
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return files.get(newItemPosition);
        }
    }

    public abstract DownloadInfo getInfo();

    public static boolean isSelectable(TorrentFileAdapter torrentFileAdapter) {
        return torrentFileAdapter.selectable;
    }

    public static List getFiles(TorrentFileAdapter torrentFileAdapter) {
        return torrentFileAdapter.visibleFiles;
    }

    /**
     * These static accessors let the holders' listeners reach adapter state. dispatchItemClick
     * forwards to handleItemClick.
     */
    public static void dispatchItemClick(TorrentFileAdapter torrentFileAdapter, View view, int i) {
        torrentFileAdapter.handleItemClick(view, i);
    }

    /**
     * Accepts a null view, and calls setVisibility only when the value differs from the current
     * one.
     */
    public static void setVisibilityIfChanged(View view, int i) {
        if (view != null) {
            int visibility = view.getVisibility();
            if (visibility != i) {
                view.setVisibility(i);
            }
        }
    }

    /**
     * filteredFiles is a copy taken here only when a search field is given. Passing one later
     * through setSearchViews does not create it.
     */
    public TorrentFileAdapter(List<TorrentFile> visibleFiles, boolean selectable, MaterialEditText searchField,
                              TextView emptyView) {
        this.visibleFiles = visibleFiles;
        this.diffCallback = new TorrentFileDiffCallback(visibleFiles);
        this.selectable = selectable;
        this.searchField = searchField;
        this.emptyView = emptyView;
        this.filteredFiles = this.searchField != null ? new ArrayList<>(visibleFiles) : null;
    }

    /**
     * Keeps both lists in step but sends no notification; callers follow up with updateEmptyState.
     */
    public void addAll(Collection<TorrentFile> torrentFiles) {
        this.visibleFiles.addAll(torrentFiles);
        if (this.filteredFiles != null) {
            this.filteredFiles.addAll(torrentFiles);
        }
    }

    @Override
    public int getItemCount() {
        return this.visibleFiles.size();
    }

    @Override
    public int getItemViewType(int i) {
        // The "../" entry leads to the parent folder and uses its own row layout
        if (this.visibleFiles.get(i).getName().equals("../")) {
            return 1;
        }
        // All other rows get the default type 0, which onCreateViewHolder turns into a file row.
        return super.getItemViewType(i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TorrentFile file = this.visibleFiles.get(position);
        // "../" rows come through here too, but are not file holders, so nothing is bound for
        // them.
        if (holder instanceof FileViewHolder) {
            FileViewHolder fileViewHolder = (FileViewHolder) holder;
            fileViewHolder.name.setText(file.getName());
            fileViewHolder.icon.setImageResource(DownloadHelper.getFileIcon(file.ۦۖۙ(),
                    DownloadUtils.getThemeMode(fileViewHolder.name.getContext()), file.isFolder(), false));
            // Selectable mode shows only the size. Otherwise, when isSelected() is false and isFolder() is
            // true, the size is shown with zero progress. In all other cases text and progress
            // come from the file.
            if (this.selectable) {
                fileViewHolder.progressText.setText(DownloadUtils.formatSize(false, file.getLength()));
            } else if (!file.isSelected() && file.isFolder()) {
                fileViewHolder.progressText.setText(DownloadUtils.formatSize(false, file.getLength()));
                fileViewHolder.progress.setProgress(0);
            } else {
                fileViewHolder.progressText.setText(file.getProgressText());
                fileViewHolder.progress.setProgress(file.getPercent());
            }
            String selectedText = file.getPriorityName(fileViewHolder.name.getContext());
            // The spinner text is replaced only when it differs from the file's priority name.
            if (!DownloadUtils.textEquals(selectedText, fileViewHolder.priority.getText())) {
                fileViewHolder.priority.setSelectedText(selectedText);
            }
            // Priority and progress controls are enabled only while the file's isSelected() state is
            // true.
            fileViewHolder.selection.setChecked(file.isSelected());
            fileViewHolder.priority.setEnabled(file.isSelected());
            fileViewHolder.progress.setEnabled(file.isSelected());
            fileViewHolder.priority.setClickable(file.isSelected());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater from = LayoutInflater.from(parent.getContext());
        // Type 1 comes from getItemViewType for the "../" row.
        if (viewType == 1) {
            return new UpFolderViewHolder(from.inflate(R. layout.tab_torrent_files_row_up, parent, false));
        }
        return new FileViewHolder(from.inflate(R. layout.tab_torrent_files_row, parent, false));
    }

    public void clearSearchText() {
        if (this.searchField != null) {
            this.searchField.setTextProgrammatically(null);
        }
    }

    /**
     * Returns false and shows a message when not selectable and the download is running. Otherwise
     * it sets every file in filteredFiles (or visibleFiles if that is null), including rows hidden
     * by a search, and returns true.
     */
    public boolean applySelectAll(Context context, boolean checked) {
        if (!this.selectable && getInfo().isRunning()) {
            DownloadUtils.showMessage(context, context.getString(R. string.err_pause_torrent));
            return false;
        }
        this.selectAll = checked;
        List<TorrentFile> filesToApply = DownloadUtils.firstNonNull(this.filteredFiles, this.visibleFiles);
        for (int i = 0; i < filesToApply.size(); i++) {
            filesToApply.get(i).setSelected(checked);
        }
        // In tree mode the torrent gets the new state through ۦۘۘ, and the current folder's
        // listing is rebuilt from it.
        if (this.treeMode) {
            getInfo().getTorrent().ۦۘۘ(checked);
            clearFiles();
            clearSearchText();
            if (this.currentPath.length() > 0) {
                // An id of -1 marks the placeholder row that walks up one folder; it is added only
                // below the root.
                addFile(new TorrentFile(-1, "../", "../", 0L, 0L, Priority.NORMAL));
            }
            addAll(getInfo().getTorrent().getFilesInDir(this.currentPath));
        } else {
            // Equal sizes mean no search is narrowing the list, so a refresh is enough. For
            // example, 10 files with 3 shown differ, so the search is cleared and filter(null)
            // shows all 10 again.
            if (this.filteredFiles == null || this.filteredFiles.size() == this.visibleFiles.size()) {
                updateEmptyState();
                return true;
            }
            clearSearchText();
            filter(null);
            return true;
        }
        updateEmptyState();
        return true;
    }

    /**
     * Tree mode takes the torrent's full file list; flat mode takes a copy of getAllFiles.
     */
    public Collection<TorrentFile> collectFiles(boolean treeMode) {
        return (Collection) (treeMode ?
                getInfo().getTorrent().getFileList() : new ArrayList<>(getAllFiles()));
    }

    public void reload(Activity activity, DialogInterface dialogInterface, boolean treeMode) {
        // Does nothing unless the activity or the dialog is a TaskHost; the dialog is preferred
        // when both are.
        if ((activity instanceof TaskHost) || (dialogInterface instanceof TaskHost)) {
            new BackgroundTask3<Collection<TorrentFile>>(
                    (TaskHost) (dialogInterface instanceof TaskHost ? dialogInterface : activity)) {
                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                    // On failure only the empty view and a refresh run, so the lists keep their
                    // previous contents.
                    updateEmptyState();
                }

                @Override
                public Collection<TorrentFile> doInBackground() {
                    // Reads the mode before switching, because treeMode only changes in
                    // onSuccess2. Files are gathered the way the current mode holds them.
                    boolean oldTreeMode = TorrentFileAdapter.this.treeMode;
                    if (treeMode) {
                        // When switching to tree mode, the gathered files are handed to the
                        // torrent through ۦۘۡ, and the root listing is returned.
                        getInfo().getTorrent()
                                .ۦۘۡ(collectFiles(oldTreeMode));
                        return getInfo().getTorrent().getFilesInDir("");
                    }
                    return collectFiles(oldTreeMode);
                }

                @Override
                public void onSuccess2(Collection<TorrentFile> files) {
                    // The new mode and the root path are set only once the background work
                    // succeeds.
                    TorrentFileAdapter.this.treeMode = treeMode;
                    currentPath = "";
                    clearFiles();
                    clearSearchText();
                    addAll(files);
                    updateEmptyState();
                }
            }.execute();
        }
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    /**
     * The empty view is shown when no rows are visible, then a full refresh follows.
     */
    public void updateEmptyState() {
        TorrentFileAdapter.setVisibilityIfChanged(this.emptyView,
                this.visibleFiles.size() > 0 ? View. GONE : View.VISIBLE);
        super.notifyDataSetChanged();
    }

    public List<TorrentFile> getAllFiles() {
        return DownloadUtils.firstNonNull(this.filteredFiles, this.visibleFiles);
    }

    public final void handleItemClick(View view, int position) {
        // An out-of-range position triggers a full refresh instead of a click.
        if (position < 0 || position >= this.visibleFiles.size()) {
            notifyDataSetChanged();
            return;
        }
        TorrentFile file = this.visibleFiles.get(position);
        if (file.getName().equals("../")) {
            String trimmedPath;
            // Drops the last path segment, so "a/b/c" becomes "a/b" and "a" becomes "".
            if (this.currentPath.contains("/")) {
                trimmedPath = this.currentPath.substring(0, this.currentPath.lastIndexOf('/'));
            } else {
                trimmedPath = "";
            }
            this.currentPath = trimmedPath;
            clearFiles();
            clearSearchText();
            if (this.currentPath.length() > 0) {
                addFile(new TorrentFile(-1, "../", "../", 0L, 0L, Priority.NORMAL));
            }
            addAll(getInfo().getTorrent().getFilesInDir(this.currentPath));
            updateEmptyState();
            return;
        }
        onFileClick(view.getContext(), position, file);
    }

    public final void onFileClick(Context context, int position, TorrentFile file) {
        // Any throwable from the body is caught and ignored, so a click never lets an exception
        // escape.
        try {
            // A folder opens only if it has entries, so clicking an empty folder does nothing. The
            // "../" row is always added here because the new path is never empty.
            if (this.treeMode && file.isFolder()) {
                String path = file.getName();
                path = this.currentPath.length() > 0 ? this.currentPath + "/" + path : path;
                List<TorrentFile> folderFiles = getInfo().getTorrent().getFilesInDir(path);
                if (folderFiles.size() > 0) {
                    this.currentPath = path;
                    clearFiles();
                    clearSearchText();
                    addFile(new TorrentFile(-1, "../", "../", 0L, 0L, Priority.NORMAL));
                    addAll(folderFiles);
                    updateEmptyState();
                    return;
                }
                return;
            }
            boolean selected;
            // Selectable mode only flips the selection; it never opens files.
            if (this.selectable) {
                if (file.isSelected()) {
                    selected = false;
                } else {
                    selected = true;
                }
                file.setSelected(selected);
                if (this.treeMode) {
                    getInfo().getTorrent()
                            .ۦۘۙ(this.currentPath, file, selected);
                }
                notifyItemChanged(position);
                return;
            }
            // The file's path is appended under the download folder; for example folder "/dl" and
            // path "x/y.mkv" give "/dl/x/y.mkv".
            String filePath = getInfo().getFolder() + "/" + DownloadUtils.trimStart(file.getPath(),
                    "/");
            // Opens the file when isComplete() is true, or when isSequential() is true and the file exists on
            // disk.
            if (file.isComplete() || (getInfo().getTorrent().isSequential()
                    && DownloadUtils.fileExists(context, filePath))) {
                try {
                    DownloadUtils.openFile(context, filePath);
                } catch (Throwable error) {
                    // A failure to open shows the error's message to the user.
                    DownloadUtils.showMessage(context, error.getMessage());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs the diff callback over visibleFiles and applies the result; every row is reported as
     * changed.
     */
    public void dispatchDiffUpdates() {
        DiffUtil.calculateDiff(this.diffCallback)
                .dispatchUpdatesTo(this);
    }

    public void addFile(TorrentFile file) {
        this.visibleFiles.add(file);
        if (this.filteredFiles != null) {
            this.filteredFiles.add(file);
        }
    }

    /**
     * The removed range is reported before any refill, so the RecyclerView's count matches the
     * emptied list.
     */
    public void clearFiles() {
        int oldCount = this.visibleFiles.size();
        this.visibleFiles.clear();
        if (this.filteredFiles != null) {
            this.filteredFiles.clear();
        }
        if (oldCount > 0) {
            notifyItemRangeRemoved(0, oldCount);
        }
    }

    public int getAllFileCount() {
        return getAllFiles().size();
    }

    /**
     * Does nothing when there is no filteredFiles. Otherwise it shows the files whose names
     * contain the text, ignoring case; empty or null text shows all. For example, "MKV" matches
     * "Movie.mkv", and files with a null name are skipped.
     */
    public void filter(String text) {
        if (this.filteredFiles == null) {
            return;
        }
        int oldCount = this.visibleFiles.size();
        this.visibleFiles.clear();
        if (oldCount > 0) {
            notifyItemRangeRemoved(0, oldCount);
        }
        if (TextUtils.isEmpty(text)) {
            this.visibleFiles.addAll(this.filteredFiles);
        } else {
            text = text.toLowerCase();
            for (TorrentFile tf : this.filteredFiles) {
                if (tf.getName() != null && tf.getName().toLowerCase().contains(text)) {
                    this.visibleFiles.add(tf);
                }
            }
        }
        updateEmptyState();
    }

    @Override
    public boolean ۦۖ۫(View view) {
        if (this.selectable) {
            return false;
        }
        if (!getInfo().isRunning()) {
            return false;
        }
        DownloadUtils.showMessage(view.getContext(), view.getContext().getString(R.string.err_pause_torrent));
        return true;
    }

    /**
     * Replaces the view references only; filteredFiles keeps whatever the constructor made, null
     * included.
     */
    public void setSearchViews(MaterialEditText editText, TextView textView) {
        this.searchField = editText;
        this.emptyView = textView;
    }
}
