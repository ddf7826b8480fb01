/*
 * When the file-selection dialog closes, this listener recomputes a torrent summary and shows it.
 * It counts the files whose priority is not IGNORE and adds up their lengths. It then refreshes
 * the torrent and writes "files: selected/total" and "size: selected/total" into the TextView as
 * bold HTML.
 */
package idm.internet.download.manager;

import acr.browser.lightning.view.DismissListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.TextView;

import com.aspsine.multithreaddownload.DownloadInfo;
import com.aspsine.multithreaddownload.TorrentFile;
import com.obmerix.jlibtorrent.Priority;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

public class TorrentInfoDismissListener extends DismissListener {

    private final DownloadInfo info;
    private final TextView view;
    private final Activity activity;

    public TorrentInfoDismissListener(DownloadInfo info, TextView view, Activity activity) {
        this.info = info;
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onDialogDismiss(DialogInterface dialog) {
        int f = 0;
        long size = 0;
        // For files of 100, 200 and 300 bytes with the 300-byte one ignored, f becomes 2 and size
        // 300, shown as "2/3".
        for (int i = 0; i < info.getTorrent().getFiles().length; i++) {
            TorrentFile torrentFile = info.getTorrent().getFiles()[i];
            if (torrentFile.getPriority() != Priority.IGNORE) {
                f++;
                size += torrentFile.getLength();
            }
        }
        // The counts are taken before refresh. The total file count in the text is read after it.
        info.getTorrent().refresh();

        // The total size comes from info.getLength(), not from adding up every file.
        view.setText(Html.fromHtml(activity.getString(R.string.files) + ": <b>" + f + "/" + info.getTorrent().getFiles().length
                + "</b>" + "<br />"
                + activity.getString(R.string.size_1) + ": <b>"
                + DbUtils2.formatSize(false, size, 1)
                + "/" + DbUtils2.formatSize(false, info.getLength(), 1) + "</b>"));
    }
}
