/*
 * Copies the file selection edited in a TorrentFileAdapter back onto the torrent's own files, then
 * dismisses the dialog. Deselected files get IGNORE. A selected file that was IGNORE gets NORMAL,
 * and any other selected file keeps its priority. Tree mode matches entries by path through the
 * torrent's file map. Flat mode matches them by index into the files array.
 */
package idm.internet.download.manager;

import android.app.Activity;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.obmerix.jlibtorrent.Priority;

import app.download.DialogAsyncTask;
import app.download.TorrentFileAdapter;

import app.download.n11;

import java.util.Collection;
import java.util.Map;

public class TorrentPriorityTask extends DialogAsyncTask {

    private final TorrentFileAdapter torrentAdapter;
    private final n11 dialog;
    private final DownloadInfo info;

    public TorrentPriorityTask(Activity activity, TorrentFileAdapter torrentAdapter, DownloadInfo info, n11 dialog) {
        super(activity);
        this.torrentAdapter = torrentAdapter;
        this.info = info;
        this.dialog = dialog;
    }

    @Override
    public Void doInBackground() {
        if (torrentAdapter.treeMode) {
            Collection<TorrentFile> collection = info.getTorrent().getFileCollection();
            Map<String, TorrentFile> torrentFileMap = info.getTorrent().getFileMap();
            for (TorrentFile file : collection) {
                // Each file is handled in its own try, so one failing entry does not stop the
                // others.
                try {
                    final TorrentFile file1 = torrentFileMap.get(file.getPath());
                    // Paths with no entry in the map are skipped.
                    if (file1 != null) {
                        file1.setSelected(file.isSelected());
                        // Deselected gives IGNORE. Selected and IGNORE gives NORMAL. Selected with
                        // any other priority keeps it.
                        file1.ۦۗ۫(file.isSelected() ? file.getPriority() == Priority.IGNORE ? Priority.NORMAL : file.getPriority() : Priority.IGNORE);
                    }
                } catch (Throwable ignored) {
                }
            }
            // The path map is cleared after every entry has been matched.
            torrentFileMap.clear();
        } else {
            for (TorrentFile file : torrentAdapter.getAllFiles()) {
                try {
                    // Entries with a negative index have no position in the files array and are
                    // skipped.
                    if (file.getIndex() < 0) {
                        continue;
                    }
                    // An index past the end of the array throws, and that file is then skipped by
                    // the catch.
                    TorrentFile file1 = info.getTorrent().getFiles()[file.getIndex()];
                    file1.setSelected(file.isSelected());
                    file1.ۦۗ۫(file.isSelected() ? file.getPriority() == Priority.IGNORE ? Priority.NORMAL : file.getPriority() : Priority.IGNORE);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // The dialog is dismissed after the priorities are applied.
        dialog.dismiss();
    }
}
