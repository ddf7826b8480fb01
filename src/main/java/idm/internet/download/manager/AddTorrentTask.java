package idm.internet.download.manager;

import android.app.Activity;

/** Adds a torrent that is not in the list yet; the download service reads its files and starts it. */
public class AddTorrentTask extends AddPreparedDownloadTask {
    public AddTorrentTask(PrepareDownloadTask prepare, Activity activity) {
        super(prepare, activity);
    }
}
