package idm.internet.download.manager;

import android.app.Activity;
import android.net.Uri;

import app.download.DbUtils2;

import com.obmerix.jlibtorrent.swig.add_torrent_params;
import com.obmerix.jlibtorrent.swig.error_code;

import idm.clone.internet.download.manager.pro.R;

/**
 * Adds a torrent that is not in the list yet (PrepareRestartTask); for Start (start set) the
 * download service then reads its files and starts it. A magnet link the binding cannot read, or a .torrent that gave no info hash, is refused with
 * its message in the add dialog instead.
 */
public class AddTorrentTask extends PrepareRestartTask {
    private final boolean start;

    public AddTorrentTask(PrepareDownloadTask prepare, Activity activity, boolean start) {
        super(prepare, activity);
        this.start = start;
    }

    @Override
    public Void doInBackground() {
        String url = prepare.downloadInfo.getUrl();
        if (url != null && "magnet".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            error_code ec = new error_code();
            add_torrent_params.parse_magnet_uri(url, ec);
            if (ec.value() != 0) throw new IllegalArgumentException(ec.message());
        } else if (DbUtils2.isEmpty(prepare.downloadInfo.getTorrent().ۦۗۡ())) {
            throw new IllegalArgumentException(prepare.listener.activity.getString(R.string.err_invalid_torrent));
        }
        super.doInBackground();
        if (start) DownloadService.startDownload(prepare.listener.activity.getApplicationContext(), prepare.downloadInfo, false);
        return null;
    }

    /** The refusal goes to the add dialog's error line, as the preparing step's own errors do. */
    @Override
    public void onError(Throwable error) {
        prepare.onError(error);
    }
}
