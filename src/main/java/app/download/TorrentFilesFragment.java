/*
 * Shows a torrent's files in a RecyclerView, as a sorted flat list or a folder tree, with search,
 * select-all, reset and apply controls; the host context must be a TorrentDetails. updateInfo
 * feeds in new DownloadInfo: from the main thread syncFiles runs on a single-thread executor,
 * otherwise it runs inline, and both paths hold lock. syncFiles either copies new values into
 * existing rows or rebuilds the list, and posts the adapter changes to the main thread. Apply runs
 * LoadFilesTask, which turns selections into file priorities, recomputes sizes and stores the
 * info, then saves it, re-syncs the list, refreshes the host and broadcasts a copy.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.aspsine.multithreaddownload.util.LongPair;
import com.obmerix.jlibtorrent.Priority;
import com.rengwuxian.materialedittext.MaterialEditText;

import idm.clone.internet.download.manager.pro.R;
import idm.internet.download.manager.DownloadHelper;
import idm.internet.download.manager.DownloadService;
import idm.internet.download.manager.TorrentDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TorrentFilesFragment extends DownloadFragment {

    /**
     * Built in onCreateView only while it is null, so a recreated view reuses the same adapter and
     * its rows.
     */
    public TorrentFileAdapter adapter;
    /**
     * Snapshot taken in onAttach; the adapters' getInfo falls back to it when getDetails() returns
     * null.
     */
    public DownloadInfo downloadInfo;
    /**
     * Single-thread executor created by getExecutor and shut down in onDestroy.
     */
    public ExecutorService executor;
    /**
     * Set in onAttach and cleared in onDetach; it is read through getDetails, which falls back to
     * the activity.
     */
    public TorrentDetails torrentDetails;
    /**
     * Serializes updateInfo, the syncFiles runs on the executor and the lazy creation of the
     * executor.
     */
    public final Object lock = new Object();

    /**
     * Reverses openSearch and empties the query. Clearing the text also fires any attached
     * SearchTextWatcher with an empty string before the keyboard is hidden.
     */
    public static void closeSearch(ImageView searchIcon, TextView selectFiles, MaterialEditText editText, ImageView searchClose, View view) {
        searchIcon.setVisibility(View.VISIBLE);
        selectFiles.setVisibility(View.VISIBLE);
        editText.setVisibility(View.GONE);
        searchClose.setVisibility(View.GONE);
        editText.setText(null);
        DownloadHelper.hideKeyboard(editText);
    }

    private void openSearch(ImageView searchIcon, TextView selectFiles, MaterialEditText editText, ImageView searchClose, View view) {
        searchIcon.setVisibility(View.GONE);
        selectFiles.setVisibility(View.GONE);
        editText.setVisibility(View.VISIBLE);
        searchClose.setVisibility(View.VISIBLE);

        // Every edit in the search box is passed to the adapter's filter through
        // SearchTextWatcher, and the close icon restores the header through closeSearch.
        editText.addTextChangedListener(new SearchTextWatcher(this,editText));

        searchClose.setOnClickListener(v -> closeSearch(searchIcon, selectFiles, editText, searchClose, v));
    }

    /**
     * Full rebuild, run on the main thread when posted from syncFiles. Search text and currentPath
     * are reset to the root first, so the new rows appear unfiltered from "" instead of inside an
     * old folder or query.
     */
    private void updateItems(Collection list) {
        adapter.clearFiles();
        adapter.clearSearchText();
        adapter.currentPath = "";
        adapter.addAll(list);
        adapter.updateEmptyState();
    }

    private void refreshFolderView()
    {
        // Runs after folder progress values were copied into the existing rows; it only dispatches
        // the diff and replaces no rows.
        adapter.dispatchDiffUpdates();
    }

    private void refreshFileList()
    {
        // Same dispatch for the flat list, after file lengths were copied into the rows in place.
        adapter.dispatchDiffUpdates();
    }

    /**
     * Needs download info. When isRunning() is true it shows the pause-torrent error and applies
     * nothing.
     */
    private void applySelection(CheckBox sequential, View view) {
        if (getDetails().getDownloadInfo() == null) {
            return;
        }
        if (getDetails().getDownloadInfo().isRunning()) {
            DbUtils.showErrorToast(getActivity(), getString(R.string.err_pause_torrent));
            return;
        }

        // The sequential checkbox and the adapter rows are read later, on the task's background
        // thread, not at click time.
        new LoadFilesTask(getActivity(), sequential).execute();

    }

    private void syncFilesAsync(DownloadInfo
                                state) {
        // Runs on the executor thread; taking lock stops it from interleaving with an inline
        // syncFiles that updateInfo starts on another thread.
        synchronized (lock) {
            syncFiles(state);
        }
    }

    private void onFolderViewToggled(CheckBox folderView, View view) {
        // Passes the new checked state to the adapter's reload with a null second argument; no
        // torrent data is re-read here.
        adapter.reload(getActivity(), null, folderView.isChecked());
    }

    private void onReset(CheckBox folderCheckBox, CheckBox sequentialCheckBox, View view) {
        if (getDetails().getDownloadInfo() == null) {
            return;
        }
        if (getDetails().getDownloadInfo().isRunning()) {
            DbUtils.showErrorToast(getActivity(), getString(R.string.err_pause_torrent));
            return;
        }
        // Restores the checkbox from the stored sequential flag, which discards a toggle that was
        // never applied.
        sequentialCheckBox.setChecked(getDetails().getDownloadInfo().getTorrent().isSequential());
        getDetails().getDownloadInfo().getTorrent().ۦۘ۠();

        // Rebuilds the list as updateItems does, but the folder checkbox picks the source: the
        // root directory for folder view, the sorted flat list otherwise.
        adapter.clearFiles();
        adapter.clearSearchText();
        adapter.currentPath = "";
        if (folderCheckBox.isChecked()) {
            adapter.addAll(getDetails().getDownloadInfo().getTorrent().getFilesInDir(""));
        } else {
            adapter.addAll(getDetails().getDownloadInfo().getTorrent().getSortedFileList());
        }
        adapter.updateEmptyState();
    }

    private void onSelectAll(CheckBox selectAll, View view) {
        // When applySelectAll returns false, the checkbox is reset from isSelectAll() instead of
        // keeping the clicked value.
        boolean isChecked = adapter.applySelectAll(view.getContext(), selectAll.isChecked());
        if (!isChecked) {
            selectAll.setChecked(adapter.isSelectAll());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at once if the host is not a TorrentDetails, because every control here reads its
        // data through it.
        if (!(context instanceof TorrentDetails)) {
            throw new RuntimeException(context.toString() + " must extend TorrentDetails");
        }
        torrentDetails = (TorrentDetails) context;
        // Taken after torrentDetails is set, so getDetails() here returns the host itself.
        downloadInfo = getDetails().getDownloadInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.tab_torrent_files, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        CheckBox sequential = view.findViewById(R.id.sequential_download);
        CheckBox folderView = view.findViewById(R.id.folder_view);
        TextView textView = view.findViewById(R.id.select_files);
        ImageView searchIcon = view.findViewById(R.id.search_icon);
        MaterialEditText editText = view.findViewById(R.id.search);
        TextView noRecords = view.findViewById(R.id.noRecords);
        ImageView searchClose = view.findViewById(R.id.search_close);


        noRecords.setTextColor(DbUtils.getEmptyTextColor(getActivity()));
        searchIcon.setOnClickListener(v -> openSearch(searchIcon, textView, editText, searchClose, v));

        // Without DownloadInfo the adapter starts empty and the sequential checkbox keeps its
        // state from the layout.
        if (getDetails().getDownloadInfo() != null) {
            sequential.setChecked(getDetails().getDownloadInfo().getTorrent().isSequential());
            // The adapter is built only the first time; setSearchViews below rebinds an existing
            // adapter to this view's search box and empty-state text.
            if (adapter == null) {
                // There is no file array yet, so the list starts empty; syncFiles also does
                // nothing until getFiles() is non-null.
                if (getDetails().getDownloadInfo().getTorrent().getFiles() == null) {
                    adapter = new TorrentFileAdapter(new ArrayList<>(), false, editText, noRecords) {
                        // Prefers the host's current DownloadInfo and falls back to the onAttach
                        // snapshot when getDetails() is null, as it is after onDetach.
                        @Override
                        public DownloadInfo getInfo() {
                            if (getDetails() == null) return downloadInfo;
                            return getDetails().getDownloadInfo();
                        }
                    };
                } else if (folderView.isChecked()) {
                    // folderView still holds its layout state here, because the folder-view
                    // preference is applied further down; both branches start from the sorted flat
                    // list.
                    adapter = new TorrentFileAdapter(getDetails().getDownloadInfo().getTorrent().getSortedFileList(), false, editText, noRecords) {
                        @Override
                        public DownloadInfo getInfo() {
                            if (getDetails() == null) return downloadInfo;
                            return getDetails().getDownloadInfo();
                        }
                    };
                } else {
                    adapter = new TorrentFileAdapter(getDetails().getDownloadInfo().getTorrent().getSortedFileList(), false, editText, noRecords) {
                        @Override
                        public DownloadInfo getInfo() {
                            if (getDetails() == null) return downloadInfo;
                            return getDetails().getDownloadInfo();
                        }
                    };
                }
            }
        } else {
            if (adapter == null) {
                adapter = new TorrentFileAdapter(new ArrayList<>(), false, editText, noRecords) {
                    @Override
                    public DownloadInfo getInfo() {
                        if (getDetails() == null) return downloadInfo;
                        return getDetails().getDownloadInfo();
                    }
                };
            }
        }

        adapter.setSearchViews(editText, noRecords);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // No item animator, so frequent in-place progress updates redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        CheckBox selectAll = view.findViewById(R.id.select_all);
        selectAll.setOnClickListener(v -> onSelectAll(selectAll, v));

        folderView.setOnClickListener(v -> onFolderViewToggled(folderView, v));
        // The folder-view preference checks the box and reloads the adapter after it was filled,
        // which replaces the initial flat list.
        if (DbUtils.getPreferences(getActivity()).isFolderViewEnabled()) {
            folderView.setChecked(true);
            adapter.reload(getActivity(), null, folderView.isChecked());
        }

        view.findViewById(R.id.reset).setOnClickListener(v -> onReset(folderView, sequential, v));
        view.findViewById(R.id.apply).setOnClickListener(v -> applySelection(sequential, v));

        return view;
    }

    @Override
    public void onDestroy() {
        try {
            if (executor != null) {
                // shutdownNow interrupts a running sync and drops queued ones; any error is
                // printed and swallowed so that super.onDestroy still runs.
                executor.shutdownNow();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // After this, getDetails falls back to getActivity(), which is null once the fragment is
        // detached, so getDetails returns null.
        torrentDetails = null;
        super.onDetach();
    }

    @Override
    public void updateInfo(DownloadInfo downloadInfo) {
        synchronized (lock) {
            if (adapter != null && downloadInfo != null) {
                // From the main thread the sync moves to the single-thread executor, so syncs run
                // one at a time in submission order. Here lock covers only the hand-off;
                // syncFilesAsync takes it again when the task runs.
                if (TaskExecutor.getInstance().isMainThread()) {
                    getExecutor().execute(() -> syncFilesAsync(downloadInfo));
                } else {
                    // Off the main thread the sync runs inline while lock is still held.
                    syncFiles(downloadInfo);
                }
            }
        }
    }

    /**
     * Does nothing when there is no adapter or getFiles() is null. Rows are updated in place when the
     * shape still matches, and the list is rebuilt otherwise. All adapter changes are posted to
     * the main thread. A failure is logged and leaves the list unchanged.
     */
    public final void syncFiles(DownloadInfo info) {
        if (info.getTorrent().getFiles() != null && adapter != null) {

            try {
                Collection list = null;
                if (adapter.treeMode) {
                    // Folder rows are refreshed in place only when the adapter already has rows
                    // and hasGroups() holds; otherwise the tree is rebuilt from the root (""). Only
                    // positive values are copied, so a zero or missing pair keeps the old value.
                    if (adapter.getAllFileCount() > 0 && info.getTorrent().hasGroups()) {

                        for (TorrentFile item : adapter.getAllFiles()) {
                            // Progress is looked up by the current folder path and the row's name,
                            // so only the rows of the folder on screen are refreshed.
                            LongPair longPair = info.getTorrent().getGroupProgress(adapter.currentPath, item.getName());
                            if (longPair != null && longPair.getFirst() > 0) {
                                item.ۦۖۗ(longPair.getFirst());
                            }
                        }
                        TaskExecutor.getInstance().runOnMainThread(() -> refreshFolderView());
                    } else {
                        list = info.getTorrent().getFilesInDir("");
                    }
                } else {
                    // In flat mode, a count mismatch rebuilds the list: 5 rows against 7 files
                    // posts the sorted list to updateItems. Equal counts update each row in place,
                    // matched by path.
                    if (adapter.getAllFileCount() != info.getTorrent().getFiles().length) {
                        list = info.getTorrent().getSortedFileList();
                    } else {

                        for (TorrentFile item : adapter.getAllFiles()) {
                            TorrentFile torrentFile = info.getTorrent().getFile(item.getPath());
                            // Only positive lengths are copied, so a file that is not found or has
                            // zero length keeps the row's old value.
                            if (torrentFile != null && torrentFile.getLength() > 0) {
                                item.ۦۖۗ(torrentFile.getLength());
                            }
                        }
                        TaskExecutor.getInstance().runOnMainThread(() ->  refreshFileList());
                    }
                }
                // Effectively final copy: list is reassigned above, and a lambda may capture only
                // effectively final locals.
                Collection list1 = list;

                if (list1 != null) {
                    TaskExecutor.getInstance().runOnMainThread(() -> updateItems(list1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Created lazily on first use, which only happens under lock in updateInfo.
     */
    public final ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public final TorrentDetails getDetails() {
        // Prefers the reference from onAttach, then the activity if it is a TorrentDetails, and
        // otherwise returns null; onPostExecute and the adapters' getInfo check for that null.
        TorrentDetails details = torrentDetails;
        if (details == null) {

            if (getActivity() instanceof TorrentDetails) {
                details = (TorrentDetails) getActivity();
            }
        }
        return details;
    }

    /**
     * Background job started by applySelection. doInBackground changes and stores the torrent's
     * priorities and sizes, then onPostExecute updates the screen and notifies other receivers.
     */
    public class LoadFilesTask extends DialogAsyncTask {

        private final CheckBox sequential;

        public LoadFilesTask(Activity activity, CheckBox sequential) {
            super(activity);
            this.sequential = sequential;
        }

        @Override
        public Void doInBackground() {
            // The sequential flag is stored first, so it is kept even when no file is selected.
            getDetails().getDownloadInfo().getTorrent().setSequential(sequential.isChecked());
            // Both totals add up the lengths of selected files only, so they end equal. For
            // example, selecting files of 100 and 250 bytes but not a third gives length 350 and
            // finished 350.
            long totalSize = 0;
            long downloadSize = 0;
            if (adapter.treeMode) {
                // Tree mode walks the torrent's full file list, not the adapter rows, and finds
                // each file's counterpart by path in getFileMap(); paths absent from the map are
                // skipped.
                Collection<TorrentFile> torrentFiles = getDetails().getDownloadInfo().getTorrent().getFileList();
                Map<String, TorrentFile> map = getDetails().getDownloadInfo().getTorrent().getFileMap();
                for (TorrentFile torrentFile : torrentFiles) {
                    try {
                        TorrentFile localFile = map.get(torrentFile.getPath());
                        if (localFile != null) {
                            Priority priority;
                            if (torrentFile.isSelected()) {
                                totalSize += localFile.getLength();
                                downloadSize += localFile.getLength();
                                // A selected file keeps its priority, except that IGNORE becomes
                                // NORMAL so the file is still downloaded; an unselected file
                                // always gets IGNORE.
                                priority = torrentFile.getPriority() == Priority.IGNORE ? Priority.NORMAL : torrentFile.getPriority();
                            } else {
                                priority = Priority.IGNORE;
                            }
                            localFile.ۦۗ۫(priority);
                        }
                    } catch (Throwable ignore) {
                    }
                }
                map.clear();
            } else {
                for (TorrentFile torrentFile : adapter.getAllFiles()) {
                    try {
                        // Entries with a negative getIndex() have no slot in the file array.
                        if (torrentFile.getIndex() < 0) continue;

                        // The row's index points into getFiles(); an out-of-range index throws,
                        // and the catch below skips only that row.
                        TorrentFile localFile = getDetails().getDownloadInfo().getTorrent().getFiles()[torrentFile.getIndex()];
                        Priority priority;
                        if (torrentFile.isSelected()) {
                            totalSize += localFile.getLength();
                            downloadSize += localFile.getLength();
                            priority = torrentFile.getPriority() == Priority.IGNORE ? Priority.NORMAL : torrentFile.getPriority();
                        } else {
                            priority = Priority.IGNORE;
                        }
                        localFile.ۦۗ۫(priority);
                    } catch (Throwable ignore) {
                    }
                }
            }

            // Length and finished are both set to the same selected total.
            getDetails().getDownloadInfo().setLength(totalSize).setFinished(downloadSize);
            // 106 is written only when something is selected and isRunning() is false.
            if(totalSize > 0 && !getDetails().getDownloadInfo().isRunning()) {
                getDetails().getDownloadInfo().setStateCode(106);
            }
            // Stored before onPostExecute reads the same info back for saving and broadcasting.
            DownloadTaskManager.getInstance().getStore().update(getDetails().getDownloadInfo());
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The fragment may have detached while the task ran; then no save, refresh or
            // broadcast happens, although the store update in doInBackground has already taken
            // place.
            if (getDetails() == null || TorrentFilesFragment.this.getActivity() == null) {
                return;
            }

            DownloadService.saveDownloadInfo(TorrentFilesFragment.this.getActivity(), getDetails().getDownloadInfo(), true);

            // Re-syncs the list from the saved info; since this runs on the main thread, the sync
            // goes to the executor.
            updateInfo(getDetails().getDownloadInfo());
            getDetails().postRefreshFragment();
            Intent intent = new Intent();
            intent.setAction("idm.internet.download.manager.plus:action_download_broad_cast");
            // The broadcast carries copy(true) instead of the live DownloadInfo object.
            intent.putExtra("extra_download_info", getDetails().getDownloadInfo().copy(true));
            TorrentFilesFragment.this.getActivity().sendBroadcast(intent);
            DbUtils.showSuccessToast(TorrentFilesFragment.this.getActivity(), getString(R.string.success_action));
        }
    }

    /**
     * A new instance is created on each openSearch call, holding the fragment and its search box.
     */
    public class SearchTextWatcher implements TextWatcher {

        private final TorrentFilesFragment fragment;
        private final MaterialEditText text;


        public SearchTextWatcher(TorrentFilesFragment fragment, MaterialEditText text) {
            this.fragment = fragment;
            this.text = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Filters after each edit using the trimmed text, so "  mp4 " filters by "mp4".
            // Nothing happens while the adapter is null or text.ۦۗ۠() is true.
            if (fragment.adapter != null && !text.ۦۗ۠()) {
                fragment.adapter.filter(s.toString().trim());
            }
        }
    }
}
