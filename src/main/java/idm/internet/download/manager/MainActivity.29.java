package idm.internet.download.manager;
import acr.browser.lightning.activity.MyAppCompatActivity;
import acr.browser.lightning.fragment.MyFragment;
import acr.browser.lightning.utils.ProxyUtils;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import carbon.widget.CheckBox;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.obmerix.jlibtorrent.TorrentInfo;
import com.google.android.material.tabs.TabLayout;
import com.rengwuxian.materialedittext.EButton;
import com.rengwuxian.materialedittext.ETextView;
import app.download.Sentiment;
import app.download.BackgroundTask;
import app.download.MaterialDialog;
import app.download.NaturalOrderComparator;
import app.download.DbUtils2;
import app.download.BackgroundTask2;
import app.download.DownloadService2;

import idm.clone.internet.download.manager.pro.R;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MainActivity extends MyAppCompatActivity implements NavigationListener, FilesLoadedListener {
    public String currentText;
    public TabLayout tabLayout;
    public Toolbar toolbar;
    public DownloadPagerAdapter pagerAdapter;
    public ViewPager viewPager;
    public NavigationHolder navigationHolder;
    public androidx.appcompat.app.a drawerToggle;
    public View rootView;
    public DrawerLayout drawerLayout;
    public EFloatingActionButton fab;

    public ExecutorService downloadExecutor;

    @Inject
    public ProxyUtils proxyUtils;

    public ETextView infoTextView;
    public final DownloadReceiver downloadReceiver = new DownloadReceiver();
    public final ConcurrentHashMap<String, DownloadInfo> downloadInfos = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, IntegerPair> pairsByIndex = new ConcurrentHashMap<>();
    public volatile int sortOrder = R.id.date_desc;
    public boolean loading = false;
    public final AtomicInteger counter = new AtomicInteger(0);
    /**
     * Tasks submitted here run one at a time, in submission order.
     */
    public final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean refreshRunning = new AtomicBoolean(false);
    public final AtomicBoolean updateRunning = new AtomicBoolean(false);

    public static class LinkItem {
        public String title;
        public String url;
        public boolean checked;

        public LinkItem(String title, String url, boolean checked) {
            this.title = title;
            // The url is always stored in its DbUtils2.normalize form.
            this.url = DbUtils2.normalize(url);
            this.checked = checked;
        }
    }

    public static class DownloadListFragment extends MyFragment {
        public String categoryName;
        public EButton actionButton;
        public String searchText;
        public int sortOrder = R.id.date_desc;

        public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ItemHolder> {
            public final LinkedHashMap<String, DownloadInfo> selectedItems = new LinkedHashMap<>();

            public class ItemHolder extends RecyclerView.ViewHolder {
                public ProgressView progressView;
                public ImageView iconView;

                private void askRedownload(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    // An outside touch does not close this dialog. Only the positive answer acts,
                    // starting the download with the flag set to true.
                    new MaterialDialog.Builder(DownloadListFragment.this.getActivity()).canceledOnTouchOutside(false)
                            .title(DownloadListFragment.this.getString(R.string.confirm))
                            .content(DownloadListFragment.this.getString(R.string.q_redownload_selected_files))
                            .positiveText(DownloadListFragment.this.getString(R.string.action_yes))
                            .negativeText(DownloadListFragment.this.getString(R.string.action_no))
                            .onPositive((positiveDialog, positiveWhich) -> onRedownloadAccepted(info, positiveDialog, positiveWhich))
                            .show();
                }

                private void askRedownloadAgain(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    new MaterialDialog.Builder(DownloadListFragment.this.getActivity()).canceledOnTouchOutside(false)
                            .title(DownloadListFragment.this.getString(R.string.confirm))
                            .content(DownloadListFragment.this.getString(R.string.q_redownload_selected_files))
                            .positiveText(DownloadListFragment.this.getString(R.string.action_yes))
                            .negativeText(DownloadListFragment.this.getString(R.string.action_no))
                            .onPositive((positiveDialog, positiveWhich) -> onRedownloadAgainAccepted(info, positiveDialog, positiveWhich))
                            .show();
                }

                private boolean onItemLongClick(View view) {
                    int adapterPosition = getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION. The upper bound also rejects a position that
                    // no longer exists after the data shrank.
                    if (adapterPosition != -1 && adapterPosition < DownloadAdapter.this.getItemCount()) {
                        int size = DownloadAdapter.selectedOf(DownloadAdapter.this).size();
                        if (size > 0) {
                            try {
                                DownloadInfo info = DownloadAdapter.this.getDownload(adapterPosition);
                                // Range selection runs only when both ۦ۠ۥ() and ۦ۠ۙ() are false
                                // for this row and it is not already the sole selected item.
                                // Otherwise the long click is consumed with no change.
                                if (!info.ۦ۠ۥ() && !info.ۦ۠ۙ()
                                        && (size != 1 || !DownloadAdapter.selectedOf(DownloadAdapter.this).containsKey(info.ۦۛ۟()))) {
                                    // Extend the selection from the last selected item to this one
                                    String lastKey = DownloadAdapter.this.getLastSelectedKey();
                                    // Look backward first for the last selected key. A match at
                                    // index k gives the range k..adapterPosition, so a long click
                                    // at 7 with the last selection at 3 selects 3..7.
                                    int anchor = adapterPosition - 1;
                                    int end;
                                    while (true) {
                                        if (anchor < 0) {
                                            anchor = -1;
                                            end = -1;
                                            break;
                                        }
                                        if (DownloadAdapter.this.getDownload(anchor).ۦۛ۟().equals(lastKey)) {
                                            end = adapterPosition;
                                            break;
                                        }
                                        anchor--;
                                    }
                                    // The forward search runs only when the backward one fails. A
                                    // match at index i gives adapterPosition..i, so a click at 2
                                    // with the last selection at 6 selects 2..6. If neither search
                                    // matches, the start becomes -1 and nothing is selected.
                                    searchForward: {
                                        if (anchor == -1) {
                                            for (int i = adapterPosition + 1; i < DownloadAdapter.this.getItemCount(); i++) {
                                                if (DownloadAdapter.this.getDownload(i).ۦۛ۟().equals(lastKey)) {
                                                    end = i;
                                                    break searchForward;
                                                }
                                            }
                                        }
                                        // This is reached on a backward match, where the start
                                        // moves to the anchor, or when the forward search also
                                        // fails, where the start becomes -1.
                                        adapterPosition = anchor;
                                    }
                                    if (adapterPosition != -1 && end != -1) {
                                        // Rows in the range that fail the same two checks are
                                        // taken out of the selection rather than skipped, so a
                                        // range never leaves them selected.
                                        for (int i = adapterPosition; i <= end; i++) {
                                            DownloadInfo item = DownloadAdapter.this.getDownload(i);
                                            if (!item.ۦ۠ۥ() && !item.ۦ۠ۙ()) {
                                                DownloadAdapter.selectedOf(DownloadAdapter.this).put(item.ۦۛ۟(), item);
                                            } else {
                                                DownloadAdapter.selectedOf(DownloadAdapter.this).remove(item.ۦۛ۟());
                                            }
                                        }
                                        DownloadAdapter.selectedOf(DownloadAdapter.this).put(info.ۦۛ۟(), info);
                                        // The count is inclusive, so the range 3..7 refreshes 5
                                        // rows.
                                        DownloadAdapter.this.notifyItemRangeChanged(adapterPosition, end - adapterPosition + 1);
                                        DownloadListFragment.updateSelectionState(DownloadListFragment.this, true, false);
                                    }
                                    return true;
                                }
                                return true;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            return true;
                        }
                        // With nothing selected, the outcome depends on ۦ۠ۥ() and ۦ۠ۙ(): the long
                        // click is ignored, the download is opened, or a selection starts with
                        // this single row.
                        DownloadInfo info = DownloadAdapter.this.getDownload(adapterPosition);
                        if (info.ۦ۠ۥ()) {
                            return true;
                        }
                        if (info.ۦ۠ۙ()) {
                            DownloadListFragment.openDownload(DownloadListFragment.this, info, false);
                            return true;
                        }
                        DownloadAdapter.this.selectItem(adapterPosition, info.ۦۛ۟(), info);
                        DownloadListFragment.updateSelectionState(DownloadListFragment.this, true, false);
                    }
                    // Every path returns true, including after a caught failure.
                    return true;
                }

                private void onStartAccepted(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    // The false flag here differs from both redownload paths, which pass true.
                    DownloadListFragment.startDownload(DownloadListFragment.this, info, false);
                }

                private void onRedownloadAgainAccepted(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    DownloadListFragment.startDownload(DownloadListFragment.this, info, true);
                }

                private void onOpenClicked(DownloadInfo info, MaterialDialog dialog, View view) {
                    DownloadListFragment.openDownload(DownloadListFragment.this, info, false);
                }

                private void onRedownloadAccepted(DownloadInfo info, MaterialDialog dialog, Sentiment which) {
                    DownloadListFragment.startDownload(DownloadListFragment.this, info, true);
                }
            }
        }
    }

    public class DownloadServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                // The old reference is cleared before the new binding is stored, so if converting
                // the binder throws, no earlier service reference remains.
                MainActivity.setDownloadService(MainActivity.this, null);
                MainActivity.setDownloadService(MainActivity.this, DownloadService2.Stub.asService(iBinder));
                // A failed remote list fetch is ignored and leaves the service in place. Only
                // other failures reach the outer handler.
                try {
                    MainActivity activity = MainActivity.this;
                    MainActivity.setDownloadList(activity, MainActivity.getDownloadService(activity).getDownloadList());
                } catch (RemoteException ignore) {
                    //Ignore
                }
            } catch (Throwable e) {
                e.getMessage();
                // After a connection failure the activity closes only while the device is
                // connected. Offline, it stays open with no service.
                if (AppUtils.isConnected(MainActivity.this.getApplicationContext())) {
                    DbUtils2.showToast(MainActivity.this.getApplicationContext(),
                            MainActivity.this.getString(R.string.some_error_occurred));
                    MainActivity.this.finish();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("PollServiceConnection", "onServiceDisconnected");
            // Cleared so later callers see null instead of a dead binder.
            MainActivity.setDownloadService(MainActivity.this, null);
        }

    }

    /**
     * Lists torrent files and folders under path off the UI thread and fills the adapter. The path
     * builder is shared with the caller and may be rewritten in place. The task drops its view
     * references when done, so each instance runs once.
     */
    public class FolderLoadTask extends BackgroundTask<Void> {

        public List<FileEntry> entries = new ArrayList<>();
        public boolean useStorageRoot;
        public View rootView;
        public FolderAdapter adapter;
        public MaterialProgressBar progressBar;
        public StringBuilder path;

        public FolderLoadTask(StringBuilder path, boolean useStorageRoot,
                              View rootView,
                              FolderAdapter adapter) {
            this.useStorageRoot = useStorageRoot;
            this.rootView = rootView;
            this.adapter = adapter;
            this.progressBar = rootView.findViewById(R.id.progressWheel);
            this.path = path;
        }

        public static boolean isTorrentOrFolder(File file) {
            // The extension check ignores case, so "A.TORRENT" passes. Folders pass whatever their
            // name.
            return file.isDirectory() || file.isFile() && file.getName().toLowerCase().endsWith(".torrent");
        }

        /**
         * A comparison failure counts as equal. Since Collections.sort is stable, such entries
         * keep their listing order.
         */
        public static int compareByName(NaturalOrderComparator comparator, FileEntry first, FileEntry second) {
            try {
                return comparator.compare(first.getName(), second.getName());
            } catch (Exception ignore) {
                return 0;
            }
        }

        @Override
        public Void doInBackground() {
            //Generate file list
            final List<FileEntry> files = new ArrayList<>();

            FileFilter fileFilter = pathname -> isTorrentOrFolder(pathname);

            File[] childFiles = new File(path.toString()).listFiles(fileFilter);

            // An empty listing is handled the same way as a failed one, where listFiles returns
            // null.
            if (childFiles == null || (childFiles.length == 0)) {
                // "/storage/emulated" is rewritten in place to "/storage" or "/storage/emulated/0"
                // depending on useStorageRoot. The caller's builder then holds the new path, which
                // is also the one shown.
                if (path.toString().equals("/storage/emulated")) {
                    path.setLength(0);
                    if (useStorageRoot) {
                        path.append("/storage");
                    } else {
                        path.append("/storage/emulated/0");
                    }
                    //List the replacement path
                    childFiles = new File(path.toString()).listFiles(fileFilter);

                } else {
                    try {
                        // For "/" a fixed set of roots stands in for the listing: /cache and /data
                        // always, and /mnt and /storage only if they exist. These entries do not
                        // pass through the file filter.
                        if (path.toString().equals("/")) {
                            final List<File> roots = new ArrayList<>();
                            roots.add(new File("/cache"));
                            roots.add(new File("/data"));
                            final File mnt = new File("/mnt");
                            if (mnt.exists()) {
                                roots.add(mnt);
                            }
                            final File storage = new File("/storage");
                            if (storage.exists()) {
                                roots.add(storage);
                            }
                            childFiles = roots.toArray(new File[0]);
                            try {
                                roots.clear();
                            } catch (Throwable e) {
                                e.getMessage();
                            }
                        }
                    } catch (Throwable e) {
                        e.getMessage();
                    }
                }
            }


            if ((childFiles != null) && (childFiles.length != 0)) {
                for (File file : childFiles) {
                    // A file is kept only if libtorrent parses it as valid and DbUtils2.isListed
                    // is false for its info hash. Unreadable or invalid torrents are dropped
                    // silently.
                    if (file.isFile()) {
                        //First ensure valid torrents
                        boolean legit = true;
                        try {
                            TorrentInfo torrentInfo = new TorrentInfo(file);
                            if (torrentInfo.isValid()) {
                                if (DbUtils2.isListed(torrentInfo.infoHash().toString())) {
                                    legit = false;
                                }
                                if (legit) {
                                    final FileEntry fileEntry =
                                            new FileEntry(file.getName(), torrentInfo.infoHash().toString(), true, false);
                                    files.add(fileEntry);
                                }
                            }
                        } catch (Throwable ignore) {
                            //Ignore
                        }

                    } else if (file.isDirectory()) {
                        // Folders carry an empty info hash.
                        final FileEntry fileEntry = new FileEntry(file.getName(), "", false, false);
                        files.add(fileEntry);
                    }
                }
            }

            //Now sort list
            final NaturalOrderComparator noc = new NaturalOrderComparator();
            Collections.sort(files, (first, second) -> compareByName(noc, first, second));

            // The final order is "../" first, then torrents by natural name order, then folders by
            // natural name order. The "../" entry is left out when the path, with a trailing "/",
            // is listed.
            if (!DbUtils2.isListed(DbUtils2.withSuffix(path.toString(), "/"))) {
                final FileEntry folderUp = new FileEntry("../", "", false, false);
                entries.add(folderUp);
            }

//Now add torrent files in order
            for (FileEntry item : files) {
                try {
                    if (item.isTorrent()) {
                        entries.add(new FileEntry(item.getName(), item.getInfoHash(), true, false));
                    }
                } catch (Exception ignore) {
                    //Ignore
                }
            }

//Now add folders in order
            for (FileEntry item : files) {
                try {
                    if (!item.isTorrent()) {
                        entries.add(new FileEntry(item.getName(), item.getInfoHash(), false, false));
                    }
                } catch (Exception ignore) {
                    //Ignore
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The adapter is emptied and refilled from entries. Then entries is cleared so the
            // list is not held twice.
            adapter.clear();
            for (FileEntry item : entries) {
                adapter.add(item);
            }
            entries.clear();

            ((MyTextView) rootView.findViewById(R.id.folderPath)).
                    setText(getString(R.string.path) + ": " + path.toString());

            adapter.notifyDataSetChanged();

            rootView.findViewById(R.id.dummy).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            rootView.findViewById(R.id.folder_list_container).setVisibility(View.VISIBLE);

            // References are dropped after use. Running onPreExecute or onPostExecute again on
            // this instance would throw NullPointerException, so each listing needs a new task.
            adapter = null;
            rootView = null;
            path = null;
            progressBar = null;
        }

        @Override
        public void onPreExecute() {
            // Progress is shown and the list hidden until onPostExecute reverses both.
            progressBar.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.dummy).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.folder_list_container).setVisibility(View.GONE);
        }
    }

    public static class FolderRowHolder {
        public ImageView icon;
        public MyTextView nameView;
        public CheckBox checkBox;
    }

    public class FolderAdapter extends ArrayAdapter<FileEntry> {

        public FolderAdapter(Context context, List<FileEntry> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final FileEntry item = getItem(position);
            final FolderRowHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.torrent_picker_row, null, false);
                holder = new FolderRowHolder();
                holder.nameView = convertView.findViewById(R.id.folderName);
                holder.icon = convertView.findViewById(R.id.folderIcon);
                holder.checkBox = convertView.findViewById(R.id.selection);
                // The checkbox takes no taps itself; it only displays FileEntry.isSelected().
                holder.checkBox.setClickable(false);
                convertView.setTag(holder);
            } else {
                holder = (FolderRowHolder) convertView.getTag();
            }
            // Recycled rows keep their old state, so the checkbox visibility, checked state and
            // icon are set on every call.
            holder.nameView.setText(item.getName());

            if (item.isTorrent()) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            // Folders get their checked state set too, though their checkbox is hidden.
            holder.checkBox.setChecked(item.isSelected());

            if (isDarkTheme()) {
                // The "../" name is tested before isTorrent, so the up entry always gets the up
                // icon.
                if (item.getName().equals("../")) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_up_dark));
                } else if (item.isTorrent()) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.torrent_file_dark));
                } else {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_dark));
                }
            } else {
                if (item.getName().equals("../")) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_up_light));
                } else if (item.isTorrent()) {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.torrent_file_light));
                } else {
                    holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.folder_light));
                }
            }

            return convertView;
        }

        /**
         * Only torrents are counted; folders and "../" never count, even if marked selected.
         */
        public int countSelectedFiles() {
            int count = 0;
            for (int i = 0; i < getCount(); i++) {
                final FileEntry file = getItem(i);
                if (file.isTorrent() && file.isSelected()) {
                    count++;
                }
            }
            return count;
        }

        public List<FileEntry> getSelectedFiles() {
            final List<FileEntry> result = new LinkedList<>();
            for (int i = 0; i < getCount(); i++) {
                final FileEntry file = getItem(i);
                if (file.isTorrent() && file.isSelected()) {
                    result.add(file);
                }
            }
            return result;
        }

        /**
         * Only torrents change. With an empty list no change notification is sent.
         */
        public void setAllSelected(boolean selected) {
            if (getCount() > 0) {
                for (int i = 0; i < getCount(); i++) {
                    final FileEntry file = getItem(i);
                    if (file.isTorrent()) {
                        file.setSelected(selected);
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Row model for the folder picker. infoHash is empty for folders and "../".
     */
    public static class FileEntry {

        public String name;
        public String infoHash;
        public boolean torrent;
        public boolean selected;

        public FileEntry(String name, String infoHash, boolean torrent, boolean selected) {
            this.name = name;
            this.infoHash = infoHash;
            this.torrent = torrent;
            this.selected = selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }

        public String getName() {
            return name;
        }

        public String getInfoHash() {
            return infoHash;
        }

        public boolean isTorrent() {
            return torrent;
        }
    }

    public class ImportTask extends BackgroundTask<Void> {
        public String url;
        public String label;
        public MaterialDialog progressDialog;
        public final AtomicReference<BackgroundTask2> pendingTask = new AtomicReference<>();
        public int progress = 0;
        public int category;
        public boolean folderMode;
        public List<LinkItem> items;
        public Set<String> selectedKeys;
        public boolean overwrite;
        public boolean autoStart;
        public String folderPath;
        public boolean downloadMode;
        public MaterialDialog.Builder builder;


        public ImportTask(boolean folderMode, int category, Set<String> selectedKeys, List<LinkItem> items,
                          boolean overwrite, boolean autoStart, String folderPath, boolean downloadMode) {
            this.category = category;
            this.folderMode = folderMode;
            this.items = items;
            this.selectedKeys = selectedKeys;
            this.overwrite = overwrite;
            this.autoStart = autoStart;
            // The folderPath argument is resolved against the download directory from the current
            // settings before it is stored.
            this.folderPath = DbUtils2.resolveDownloadPath(folderPath,
                    DbUtils2.getDownloadSettings(getApplicationContext()).getDownloadDirectory());
            this.downloadMode = downloadMode;
            // The dialog cannot be dismissed by back or an outside touch, so its button is the
            // only way to close it.
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(MainActivity.this).cancelable(false).indeterminate(false).progress(true, 0);

            this.builder = dialogBuilder.title(getString(downloadMode ? R.string.downloading : R.string.importing))
                    .content(getString(R.string.please_wait))
                    .positiveText(getString(R.string.action_cancel))
                    .onPositive((dialog, which) -> {
                        // Cancels this task and any pending follow-up task. A failure while
                        // cancelling the follow-up is ignored, and the dialog is dismissed either
                        // way.
                        ImportTask.this.cancel();
                        try {
                            BackgroundTask2 task = pendingTask.get();
                            if (task != null) {
                                task.cancel();
                            }
                        } catch (Throwable ignore) {
                            //ignore
                        }
                        dialog.dismiss();
                    });
        }

    }
}
