/*
 * Turns the pending download in the listener's info into a torrent download when url names an
 * existing local file ending in ".torrent" (any case) or parses as a URI with scheme "magnet".
 * Both paths set the info's url, attach a new Torrent with the default save path, and set the
 * download folder, which is also written into locationInput. A valid .torrent file adds its info
 * hash; a magnet goes through prepareMagnet. Every Throwable is caught, so doInBackground always
 * returns null and onPostExecute then runs onFinished.
 */
package idm.internet.download.manager;

import android.app.Activity;
import android.net.Uri;

import app.download.DbUtils2;
import app.download.DialogAsyncTask;
import app.download.StorageFile;

import com.aspsine.multithreaddownload.Torrent;
import com.obmerix.jlibtorrent.TorrentInfo;

public class LoadTorrentTask extends DialogAsyncTask {
    public final DownloadConfirmListener listener;
    public final String url;
    public final Runnable onFinished;

    public LoadTorrentTask(DownloadConfirmListener downloadConfirmListener, Activity activity, String url, Runnable onFinished) {
        super(activity);
        this.listener = downloadConfirmListener;
        this.url = url;
        this.onFinished = onFinished;
    }

    @Override
    public Void doInBackground() {
        try {
            // Nothing happens when url is empty, isTorrent() already holds on listener.info, or torrents
            // are unsupported.
            if (url.length() > 0 && !listener.info.isTorrent() && DbUtils2.isTorrentSupported()) {
                StorageFile sf = new StorageFile(url);
                // An existing local file whose name does not end in ".torrent" changes nothing and
                // is not tried as a magnet link. Only a path that is not an existing file reaches
                // the URI check.
                if (sf.exists() && sf.isFile()) {
                    if (sf.getName().toLowerCase().endsWith(".torrent")) {
                        listener.info.setUrl(url);
                        Torrent torrent = new Torrent();
                        torrent.setSavePath(DbUtils2.getSettings(listener.activity.getApplicationContext()).getTorrentDefaultOption());
                        listener.info.setFolder(DbUtils2.getDownloadFolder(listener.activity.getApplicationContext(), listener.builder.toString(), 8, false));
                        listener.locationInput.setTextProgrammatically(listener.info.getFolder());
                        listener.info.setTorrent(torrent);
                        TorrentInfo torrentInfo = new TorrentInfo(sf.getFile());
                        if (torrentInfo.isValid()) {
                            // When the file is not a valid torrent, the Torrent stays attached to
                            // the info with no hash set here.
                            torrent.setHash(torrentInfo.infoHash().toString());
                        }
                    }
                } else {
                    Uri data = Uri.parse(url);
                    if (data != null) {
                        if (data.getScheme() != null && data.getScheme().equalsIgnoreCase("magnet")) {
                            listener.info.setUrl(url);
                            Torrent torrent = new Torrent();
                            torrent.setSavePath(DbUtils2.getSettings(listener.activity.getApplicationContext()).getTorrentDefaultOption());
                            listener.info.setFolder(DbUtils2.getDownloadFolder(listener.activity.getApplicationContext(), listener.builder.toString(), 8, false));
                            listener.locationInput.setTextProgrammatically(listener.info.getFolder());
                            listener.info.setTorrent(torrent);
                            // Runs after setTorrent, so prepareMagnet gets an info that already
                            // carries the new Torrent and folder.
                            DbUtils2.prepareMagnet(listener.info);
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }
        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Runs whether or not the url was recognised, so the caller's continuation happens in
        // every case.
        onFinished.run();
    }
}
